package com.ixdatia.android.alfa.marketstore.data;

import com.ixdatia.android.alfa.marketstore.BaseActivitySlider;
import com.ixdatia.android.alfa.marketstore.views.Screenshot;

import java.util.ArrayList;

/**
 * Pages of the app details' screenshots pager, one Screenshot view per screenshot URL.
 */
public class ScreenshotsViewPagerAdapter extends ViewsPagerAdapter {
	
	public ScreenshotsViewPagerAdapter(BaseActivitySlider parentActivity, ArrayList<String> list){
		for(String src : list){
			// One new view per URL, in list order; an empty list gives a pager with no pages.
			Screenshot screenshot = new Screenshot(parentActivity);
			// The image downloads now and is shown through the UI handler.
			screenshot.fillView(Environment.getAppHandler(), src);
			views.add(screenshot);
		}
	}
}
