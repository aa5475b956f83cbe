package com.zenretor.android.agilialib;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls always take the duration given at construction, whatever duration
 * the caller asks for. ViewPager passes its own computed duration, which is ignored here.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * In milliseconds, Scroller's unit. Set once at construction and used for every scroll started
	 * through startScroll.
	 */
	private int					duration;
	
	public FixedSpeedScroller (Context context, int duration){
		super(context);
		this.duration=duration;
	}
	
	@Override
	public void					startScroll (int startX, int startY, int dx, int dy, int ignoredDuration){
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
