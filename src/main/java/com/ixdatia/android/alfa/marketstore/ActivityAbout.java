/*
 * Supplies the About screen's title, its content layout and the shared market-store frame layout
 * to the slider base class, reports the ABOUT slider state and does no setup.
 */
package com.ixdatia.android.alfa.marketstore;

public class ActivityAbout extends BaseActivitySlider {
	
	

	@Override
	protected int getResCurrentViewTitle() {
		return R.string.tabtitle_about;
	}


	@Override
	protected int getXMLContentView() {
		return R.layout.activity_about;
	}


	@Override
	protected int getMainXMLContentView() {
		return R.layout.activity_marketstore;
	}
	
	@Override
	protected void onODPRegistered() {
	}
	
	
	@Override
	protected SLIDERSTATE getSliderState() {
		return SLIDERSTATE.ABOUT;
	}
	
	

	@Override
	protected void initialize() {
	}


}
