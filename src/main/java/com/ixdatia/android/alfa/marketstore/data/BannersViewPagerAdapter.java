package com.ixdatia.android.alfa.marketstore.data;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixdatia.android.alfa.marketstore.views.Banner;

import java.util.ArrayList;

/**
 * Pages of the top banners pager. Each Banner view is filled with the banner at its position;
 * there are as many pages as there are both views and banners, e.g. 5 views and 3 banners give
 * 3 pages.
 */
public class BannersViewPagerAdapter extends PagerAdapter {
	
	private ArrayList<Banner> views = null;
	
	public BannersViewPagerAdapter(ArrayList<Banner> views, ArrayList<BannerInfo> list){
		this.views = new ArrayList<Banner>();
		for(int i = 0; i < views.size() && i < list.size(); i++){
			Banner banner = views.get(i);
			// The image downloads now and is shown through the UI handler.
			banner.fillView(Environment.getAppHandler(), list.get(i));
			this.views.add(banner);
		}
	}
	
	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Banner banner = views.get(position);
		container.addView(banner);
		return banner;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
