package com.ixdatia.android.alfa.marketstore.data;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixdatia.android.alfa.marketstore.BaseActivitySlider;
import com.ixdatia.android.alfa.marketstore.views.Screenshot;

import java.util.ArrayList;

/**
 * Pages of the app details' screenshots pager, one Screenshot view per screenshot URL.
 */
public class ScreenshotsViewPagerAdapter extends PagerAdapter {
	
	private ArrayList<Screenshot> views = null;
	
	public ScreenshotsViewPagerAdapter(BaseActivitySlider parentActivity, ArrayList<String> list){
		views = new ArrayList<Screenshot>();
		for(String src : list){
			Screenshot screenshot = new Screenshot(parentActivity);
			// The image downloads now and is shown through the UI handler.
			screenshot.fillView(Environment.getAppHandler(), src);
			views.add(screenshot);
		}
	}
	
	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Screenshot screenshot = views.get(position);
		container.addView(screenshot);
		return screenshot;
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
