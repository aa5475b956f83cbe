/*
 * Shows one application tile: an icon, a name cut to at most 20 characters and a five-star rating,
 * all filled in by populateView from an ApplicationInfo. Every constructor inflates the view_app
 * layout and turns 65dp into the icon's width and height in pixels. The constructors taking a
 * BaseActivitySlider also make the icon area open that activity's details screen for the
 * application last passed to populateView. The icon is either downloaded through a Worker queued
 * on DataLayer or set from a resource id. The aInfo field is shared by populateView, the download
 * callback and the click listener, so both the callback and the click act on the application the
 * tile holds when they run.
 */
package com.ixdatia.android.alfa.marketstore.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.Size;
import com.zenretor.android.agilialib.Worker;
import com.ixdatia.android.alfa.marketstore.BaseActivitySlider;
import com.ixdatia.android.alfa.marketstore.R;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;

public class App extends RelativeLayout
{
	
	/**
	 * The application last given to populateView; while it is still null, a click on the icon does
	 * nothing.
	 */
	private ApplicationInfo aInfo = null;	
	/**
	 * Icon size in pixels asked of the download; set from 65dp when the view is built.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	public App(Context context) 
	{
		super(context);
		InflateComponent(context);
	}
	
	public App(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		InflateComponent(context);
	}

	public App(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		InflateComponent(context);
	}
	
	public App(final BaseActivitySlider parentActivity) 
	{
		super(parentActivity);
		InflateComponent(parentActivity);
	}
	
	public App(final BaseActivitySlider parentActivity, AttributeSet attrs) 
	{
		super(parentActivity, attrs);
		InflateComponent(parentActivity);
	}

	public App(final BaseActivitySlider parentActivity, AttributeSet attrs, int defStyle) 
	{
		super(parentActivity, attrs, defStyle);
		InflateComponent(parentActivity);
	}

	/**
	 * Expects a non-null appInfo; the stars are reset to red before those above the rating are
	 * grayed, so a reused tile shows the new rating.
	 */
	public void populateView(final ApplicationInfo appInfo)
	{				
		aInfo = appInfo;
		
		final ImageView ivApp = (ImageView) findViewById(R.id.ivApp);		
		// Clears any icon left from an earlier application, so a reused tile shows no old image
		// while its new download runs, or when it has neither an image URL nor a resource id.
		ivApp.setImageBitmap(null);
		final TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
				
		final ImageView ivStar1 = (ImageView) findViewById(R.id.ivStar1);
		final ImageView ivStar2 = (ImageView) findViewById(R.id.ivStar2);
		final ImageView ivStar3 = (ImageView) findViewById(R.id.ivStar3);
		final ImageView ivStar4 = (ImageView) findViewById(R.id.ivStar4);
		final ImageView ivStar5 = (ImageView) findViewById(R.id.ivStar5);
				
		if(appInfo.getImageURL() != null && appInfo.getImageURL().length() > 0)
		{			
			// The download runs through a Worker on the app handler; imageWidth and imageHeight
			// are read when doWork runs, after a constructor has set them.
			DataLayer.getInstance().addImagesWorker(
					new Worker(Environment.getAppHandler(), new Worker.IThreadFunction()
					{					
						@Override
						public Object doWork() 
						{
							// Fetches the image of the application this worker was queued for.
							Bitmap b = DataLayer.getInstance().downloadImageFromWeb(appInfo.getImageURL(), 
									ImageCacheProvider.CacheTime.TWODAYS, new Size(imageWidth, imageHeight), Environment.THUMB);
				        	
							return b;				        	
						}
					}, new Worker.ICallBack()
					{												
						@Override
						public void onWorkDone(Object retVal) 
						{
							// A failed download returns null and leaves the icon blank; so does
							// one for an application the tile no longer shows.
							if(retVal != null && retVal instanceof Bitmap && aInfo == appInfo)
							{
								ivApp.setImageBitmap((Bitmap)retVal);
							}						
						}

						// Left empty; this view reacts only in onWorkDone.
						@Override
						public void onUIWorkDone(Object retVal, View view,
								Object key) {
							
						}
					}
			));
		}
		else if(appInfo.getImageResID() != -1)
		{
			ivApp.setImageResource(appInfo.getImageResID());
		}
		
		String name = appInfo.getName();
		// Names longer than 20 characters become their first 17 characters plus "...", so a
		// 25-character name is shown as exactly 20 characters.
		if(name != null && name.length() > 20)
		{
			name = new StringBuilder(name.substring(0,17)).append("...").toString();
		}
		
		txtAppName.setText(name);
		
		// Each star above the rating is grayed; a rating of 3 grays stars 4 and 5.
		ivStar5.setImageResource(R.drawable.starred);
		ivStar4.setImageResource(R.drawable.starred);
		ivStar3.setImageResource(R.drawable.starred);
		ivStar2.setImageResource(R.drawable.starred);
		ivStar1.setImageResource(R.drawable.starred);
		if(appInfo.getRating() < 5) ivStar5.setImageResource(R.drawable.stargray);
		if(appInfo.getRating() < 4) ivStar4.setImageResource(R.drawable.stargray);
		if(appInfo.getRating() < 3) ivStar3.setImageResource(R.drawable.stargray);
		if(appInfo.getRating() < 2) ivStar2.setImageResource(R.drawable.stargray);
		if(appInfo.getRating() < 1) ivStar1.setImageResource(R.drawable.stargray);
	}
	
	private void InflateComponent(Context context)
	{		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		inflater.inflate(R.layout.view_app, this);
		
		// 65dp converted for the display; at density 1.5 that is 97.5, which the int cast cuts to
		// 97 pixels.
		int dpDimension = 65;	
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
        		dpDimension, context.getResources().getDisplayMetrics());
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, context.getResources().getDisplayMetrics());				
	}
	
	/**
	 * Chosen by the constructors whose argument is typed as BaseActivitySlider; it does what the
	 * Context overload does and also makes the icon area open the application's details.
	 */
	private void InflateComponent(final BaseActivitySlider parentActivity)
	{		
		LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		inflater.inflate(R.layout.view_app, this);
		
		int dpDimension = 65;
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, getResources().getDisplayMetrics());
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, getResources().getDisplayMetrics());
        
		RelativeLayout rlAppPic = (RelativeLayout) findViewById(R.id.rlAppPic);
		
		rlAppPic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// aInfo is read when the click happens, so it follows any later populateView call.
				if(aInfo != null)
				{
					parentActivity.openAppDetailsActivity(aInfo);
				}
			}
		});
	}
}
