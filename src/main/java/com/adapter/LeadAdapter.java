/*
 * Serves a fixed list of prebuilt views to a ViewPager. instantiateItem attaches the view for a
 * position to the container and returns that same view as the page key, and isViewFromObject then
 * matches pages by identity.
 */
package com.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a ViewPager, one ready-made view per page (the mobile and WLAN lists of
 * RateOptimizeActivity).
 */
public class LeadAdapter extends PagerAdapter {

	private List<View> mViews;

	public LeadAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// A page is only ever in one container; drop it from an old one first.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view. It stays in the list and is attached again when the pager asks
		// for that position.
		container.removeView((View) object);
	}
}
