package com.galreno.toastic.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * ListView with sideways-swipeable rows. A row let go far or fast enough slides off screen, and
 * the listener is then asked to remove it.
 */
public class SlideListView extends ListView {

    /**
     * Fling speed in pixels per second, the unit getScrollVelocity returns.
     */
    private static final int VELOCITY_THRESHOLD = 600;
    private int downX;
    private int downY;
    private int downPosition;
    private View swipingView;
    private int screenWidth;
    private Scroller scroller;
    private OnItemRemoveListener removeListener;

    /**
     * Set in dispatchTouchEvent once a move qualifies. onTouchEvent handles the swipe only while
     * this is true and clears it on up; a cancel clears it in dispatchTouchEvent.
     */
    public boolean swiping = false;
    private int touchSlop;

    private VelocityTracker velocityTracker;
    private SwipeDirection swipeDirection;

    public enum SwipeDirection {
        RIGHT,
        LEFT
    }

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideListView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        // Read once here. Slide-out distances use the display width, not the view's own width.
        WindowManager wM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wM.getDefaultDisplay()
                .getWidth();

        scroller = new Scroller(context);

        // Touch slop used to determine if we want to intercept the
        // scroll(swipe) event or just let the event go to child views.
        // ListView intercept the scroll event at some distant.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }

    public void setRemoveListener(OnItemRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    // Records the touched item on down and decides on move whether
    // the gesture becomes a swipe; the event always goes on to the ListView.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                trackVelocity(ev);

                // NOTE: we can't intercept the event at DOWN case,
                // or our ListView can't response click event.

                if (!scroller.isFinished()) {
                    // A slide-out is still animating, so this down picks no new row. swipingView
                    // and downPosition keep the item that computeScroll finishes.
                    return super.dispatchTouchEvent(ev);
                }

                downX = (int) ev.getX();
                downY = (int) ev.getY();
                downPosition = pointToPosition(downX, downY);

                // The down is not on any row, so onTouchEvent will not swipe.
                if (downPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev);
                }

                // Child index counts from the first visible row; for example, position 12 with
                // first visible 10 gives child 2.
                swipingView = getChildAt(downPosition - getFirstVisiblePosition());

                break;

            case MotionEvent.ACTION_UP:


                // A swipe's up still goes to onTouchEvent, which reads the velocity and then
                // releases the tracker.
                if (!swiping) {
                    releaseVelocityTracker();
                }

                break;

            case MotionEvent.ACTION_CANCEL:

                // A cancelled swipe puts its row back, so the next gesture starts afresh.
                if (swiping) {
                    swipingView.scrollTo(0, 0);
                    swiping = false;
                }
                releaseVelocityTracker();

                break;

            case MotionEvent.ACTION_MOVE:

                trackVelocity(ev);

                // Start swiping on a fast fling or on a mostly horizontal move past the touch slop.
                if ((Math.abs(getScrollVelocity()) > VELOCITY_THRESHOLD) ||
                        ((Math.abs(ev.getX() - downX) > touchSlop) &&
                                (Math.abs(ev.getY() - downY) < touchSlop))) {

                    swiping = true;

                }

                break;

            default:

                break;
        }


        return super.dispatchTouchEvent(ev);

    }

    private void slideOutRight() {
        swipeDirection = SwipeDirection.RIGHT;
        // Ends at scrollX -screenWidth, so the row leaves to the right. Duration in ms equals the
        // distance: width 1080 at scrollX -200 gives 880 px over 880 ms.
        int deltaX = screenWidth + swipingView.getScrollX();
        scroller.startScroll(swipingView.getScrollX(), 0, -deltaX, 0,
                Math.abs(deltaX));
        postInvalidate(); // Trigger computeScroll()
    }

    private void slideOutLeft() {
        swipeDirection = SwipeDirection.LEFT;
        // Ends at scrollX +screenWidth, so the row leaves to the left. Width 1080 at scrollX 200
        // gives 880 px over 880 ms.
        int deltaX = screenWidth - swipingView.getScrollX();
        scroller.startScroll(swipingView.getScrollX(), 0, deltaX, 0, Math.abs(deltaX));
        postInvalidate(); // Trigger computeScroll()
    }

    /**
     * Past a third of the width either way the row slides out; otherwise it snaps back without
     * animation. At width 1080 the limit is 360.
     */
    private void settleSwipe() {

        // scroll back
        if (swipingView.getScrollX() >= screenWidth / 3) {
            slideOutLeft();
        } else if (swipingView.getScrollX() <= -screenWidth / 3) {
            slideOutRight();
        } else {
            swipingView.scrollTo(0, 0);
        }

    }

    // implement model: swiping the item
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Not swiping, or no row under the down: plain ListView scrolling and clicks apply.
        if (!swiping || downPosition == AdapterView.INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }

        trackVelocity(ev);

        int action = ev.getAction();
        int x = (int) ev.getX();

        switch (action) {
            case MotionEvent.ACTION_MOVE:

                // A positive delta moves content left. downX advances so each move applies only
                // its own step.
                int deltaX = downX - x;
                downX = x;

                // The delta < 0 means to slide out right
                swipingView.scrollBy(deltaX, 0);


                break;

            case MotionEvent.ACTION_UP:

                int scrollVelocityX = getScrollVelocity();

                // Positive velocity means the finger moved right.
                if (scrollVelocityX > VELOCITY_THRESHOLD) {
                    slideOutRight();
                } else if (scrollVelocityX < -VELOCITY_THRESHOLD) {
                    slideOutLeft();
                } else {
                    settleSwipe();
                }

                releaseVelocityTracker();

                swiping = false;

                break;

            default:
                break;
        }

        // Consumed so the ListView does not also scroll while a row is dragged.
        return true;

    }

    // Animate the slide-out and notify the listener when it ends
    @Override
    public void computeScroll() {
        // Fires the listener once, when the scroller finishes, after putting the row back at
        // offset 0.
        if (scroller.computeScrollOffset()) {
            swipingView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished()) {
                if (removeListener == null) {
                    // Any finished slide-out needs setRemoveListener to have been called.
                    throw new NullPointerException(
                            "RemoveListener is null, we should called setRemoveListener()");
                }

                swipingView.scrollTo(0, 0);
                removeListener.removeItem(swipeDirection, downPosition);
            }
        }
    }

    // Velocity tracker helper methods
    private void trackVelocity(MotionEvent ev) {
        // Obtained lazily on first use and recycled on up, so each gesture starts empty.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

    }

    // Get current scroll velocity from the VelocityTracker class.
    // Notice the the X axis velocity unit is pixel per second,
    // So the return value is pixel per second.
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getXVelocity();

    }

    /**
     * position is the adapter position taken at the down; direction is the way the row left.
     */
    public interface OnItemRemoveListener {
        public void removeItem(SwipeDirection direction, int position);
    }


}
