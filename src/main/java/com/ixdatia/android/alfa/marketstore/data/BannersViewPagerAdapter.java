package com.ixdatia.android.alfa.marketstore.data;

import com.ixdatia.android.alfa.marketstore.views.Banner;

import java.util.ArrayList;

/**
 * Pages of the top banners pager. Each Banner view is filled with the banner at its position;
 * there are as many pages as there are both views and banners, e.g. 5 views and 3 banners give
 * 3 pages.
 */
public class BannersViewPagerAdapter extends ViewsPagerAdapter {
	
	public BannersViewPagerAdapter(ArrayList<Banner> views, ArrayList<BannerInfo> list){
		// The loop stops at the shorter list. Views beyond the banner count are never added, so
		// they stay unfilled and outside the pager.
		for(int i = 0; i < views.size() && i < list.size(); i++){
			Banner banner = views.get(i);
			// The image downloads now and is shown through the UI handler.
			banner.fillView(Environment.getAppHandler(), list.get(i));
			this.views.add(banner);
		}
	}
}
