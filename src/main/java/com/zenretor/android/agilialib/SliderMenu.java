package com.zenretor.android.agilialib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A menu that lies under the screen's content. slideMenu moves the content to the right so the
 * menu shows, leaving a strip of the content at the right edge; hideMenu moves it back. The
 * layout is agilialib's slidermenuview: the menu goes into fanView, the content into appView.
 */
public class SliderMenu extends FrameLayout {

	public interface iSlider {
		public void onSliderOpened();
		
		public void onSliderClosed();
	}
	
	/**
	 * Share of the screen width the content moves aside; with a 480 px screen the content moves
	 * 384 px and a 96 px strip of it stays visible.
	 */
	private static final float	OPENRATIO=0.8f;
	/**
	 * Milliseconds, for both the content and the drop shadow slides.
	 */
	private static final int	ANIMATIONDURATION=250;
	
	/**
	 * Stays 0 until setScreenWidth is called; slideMenu then moves the content by 0 px.
	 */
	private int					screenWidth=0;
	private boolean				open=false;
	/**
	 * Kept so setViews, which finds the shadow view, applies a choice made before it ran.
	 */
	private boolean				includeDropshadow=true;
	
	private View				fanView=null;
	private View				appView=null;
	private View				dropshadow=null;
	
	
	public SliderMenu (Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void					setScreenWidth (int width){
		screenWidth=width;
	}
	
	/**
	 * Inflates slidermenuview into this view, then the menu layout into fanView and the content
	 * layout into appView, so findViewById on the activity reaches the views of both.
	 */
	public void					setViews (int contentLayout, int menuLayout){
		LayoutInflater			inflater=LayoutInflater.from(getContext());
		
		// attachToRoot true: the layout's children become children of this FrameLayout.
		inflater.inflate(R.layout.slidermenuview, this, true);
		
		fanView=findViewById(R.id.fanView);
		appView=findViewById(R.id.appView);
		dropshadow=findViewById(R.id.dropshadow);
		
		// fanView and appView must be FrameLayouts in slidermenuview, or these casts throw.
		inflater.inflate(menuLayout, (FrameLayout)fanView, true);
		inflater.inflate(contentLayout, (FrameLayout)appView, true);
		
		// Closed: the menu is hidden under the content.
		fanView.setVisibility(View.INVISIBLE);
		setIncludeDropshadow(includeDropshadow);
	}
	
	public void					setIncludeDropshadow (boolean flag){
		includeDropshadow=flag;
		if (dropshadow!=null)
			dropshadow.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
	
	public boolean				isOpen (){
		return open;
	}
	
	/**
	 * Shows the menu. With immediately the content is moved at once, otherwise it slides; the
	 * listener, which may be null, is called when the content is in place.
	 */
	public void					slideMenu (boolean immediately, final iSlider listener){
		// setViews must have run, or fanView is null. open flips before the slide ends, so isOpen
		// is already true during the animation.
		open=true;
		fanView.setVisibility(View.VISIBLE);
		moveContent((int)(screenWidth*OPENRATIO), immediately, new Runnable() {
			@Override
			public void run() {
				if (listener!=null)
					listener.onSliderOpened();
			}
		});
	}
	
	/**
	 * Hides the menu, the content moving back over it, then calls the listener (may be null).
	 */
	public void					hideMenu (boolean immediately, final iSlider listener){
		open=false;
		moveContent(0, immediately, new Runnable() {
			@Override
			public void run() {
				// Hidden only once the content covers it again. If the slide is cancelled, this
				// does not run and the menu stays visible.
				fanView.setVisibility(View.INVISIBLE);
				if (listener!=null)
					listener.onSliderClosed();
			}
		});
	}
	
	
	/**
	 * The drop shadow travels with the content's left edge. A slide still running is cancelled,
	 * and its end action is then not run.
	 */
	private void				moveContent (int x, boolean immediately, Runnable endAction){
		// Cancelling first stops two animations from driving translationX at once.
		appView.animate().cancel();
		dropshadow.animate().cancel();
		
		if (immediately){
			appView.setTranslationX(x);
			// The shadow sits just left of the content, e.g. content at 384 and a 20 px wide
			// shadow put it at 364.
			dropshadow.setTranslationX(x-dropshadow.getWidth());
			// Runs synchronously, so the listener fires before slideMenu or hideMenu returns.
			endAction.run();
		}
		else {
			dropshadow.animate().translationX(x-dropshadow.getWidth()).setDuration(ANIMATIONDURATION);
			appView.animate().translationX(x).setDuration(ANIMATIONDURATION).withEndAction(endAction);
		}
	}
}
