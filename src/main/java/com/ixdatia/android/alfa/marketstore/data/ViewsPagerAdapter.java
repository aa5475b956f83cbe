package com.ixdatia.android.alfa.marketstore.data;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager whose pages are the views it holds, in order; the banners and screenshots pagers fill
 * them.
 */
public class ViewsPagerAdapter extends PagerAdapter {
	
	protected ArrayList<View> views = new ArrayList<View>();
	
	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view can have only one parent, so destroyItem must remove it before the pager can add
		// it again.
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The view itself is the page key, which is why instantiateItem returns it.
		return view == object;
	}
}
