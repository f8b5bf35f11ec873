/*
 * Supplies a ViewPager with one centred, white-text TextView for each string of the intro_pages
 * array, built in code rather than inflated. The page count follows the array, so adding a string
 * adds a page.
 */
package com.galreno.toastic.intro;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galreno.morningdj.R;

/** The intro's pages: one line each on what the app does (intro_pages), on a colour of its own. */
public class IntroPagerAdapter extends PagerAdapter {

	/**
	 * Page backgrounds repeat in this order when there are more pages than colours.
	 */
	private static final int[] COLORS = { 0xFF2AA7E8, 0xFFFB8C00, 0xFF43A047 };

	private final Activity activity;
	private final String[] pages;

	public IntroPagerAdapter(Activity activity) {
		this.activity = activity;
		this.pages = activity.getResources().getStringArray(R.array.intro_pages);
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView page = new TextView(activity);
		page.setText(pages[position]);
		page.setTextColor(Color.WHITE);
		page.setTextSize(24);
		page.setGravity(Gravity.CENTER);
		page.setPadding(48, 48, 48, 48);
		// The modulo wraps the colour index: with three colours, page 3 gets COLORS[0] and page 4
		// gets COLORS[1].
		page.setBackgroundColor(COLORS[position % COLORS.length]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
