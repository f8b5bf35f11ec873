// Stand-in for ArcMenu (outside code that no registry serves), written from the app's calls: a
// "+" button that opens its items in an arc above it; tapping an item or the button again
// closes it, and each open or close tells the callback just before it happens.
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ArcMenu extends FrameLayout {

    /** Told before each open or close. */
    public interface Callback {
        void setAlpha();
    }

    private final List<View> items = new ArrayList<View>();
    private final Button hint;
    private boolean expanded;
    private Callback callback;

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        hint = new Button(context);
        hint.setText("+");
        hint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchState();
            }
        });
        addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** true while the items are open. */
    public boolean getState() {
        return expanded;
    }

    /** Adds an item; a tap runs the listener and closes the menu. */
    public void addItem(View item, final OnClickListener listener) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        item.setVisibility(GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchState();
                listener.onClick(v);
            }
        });
        items.add(item);
        addView(item, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        requestLayout();
    }

    /** Opens or closes the menu; the callback hears first, while getState() is still the old state. */
    public void switchState() {
        if (callback != null) {
            callback.setAlpha();
        }
        expanded = !expanded;
        layoutArc();
    }

    /** The items on a half circle above the button, left to right. */
    private void layoutArc() {
        float radius = 100 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            double angle = Math.PI * (i + 0.5) / items.size();
            View item = items.get(i);
            item.setTranslationX((float) (-radius * Math.cos(angle)));
            item.setTranslationY((float) (-radius * Math.sin(angle)));
            item.setVisibility(expanded ? VISIBLE : GONE);
        }
    }
}
