/*
 * Shows a banner image that is downloaded, scaled to a 132dp square and given rounded corners,
 * with a progress bar visible while it loads. fillView stores the BannerInfo, hides the image
 * behind the spinner and queues a Worker on DataLayer. The Worker's doWork downloads the image and
 * rounds its corners, and its onWorkDone swaps the spinner for the result. Each constructor
 * inflates view_featuredapp and computes the image size and the corner radius. Only the
 * constructors taking a BaseActivitySlider add a click that opens the banner's link.
 */
package com.ixdatia.android.alfa.marketstore.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.Size;
import com.zenretor.android.agilialib.Worker;
import com.ixdatia.android.alfa.marketstore.BaseActivitySlider;
import com.ixdatia.android.alfa.marketstore.R;
import com.ixdatia.android.alfa.marketstore.data.BannerInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;

public class Banner extends LinearLayout
{
	
	/**
	 * Banner last passed to fillView; the click listener reads it at click time.
	 */
	private BannerInfo bInfo = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Corner radius in pixels for the downloaded image, derived from 3dp.
	 */
	private int cornerRadius = 0;
	
	public Banner(Context context) 
	{
		super(context);
		InflateComponent(context);		
	}	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Banner(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		InflateComponent(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Banner(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		InflateComponent(context);
	}

    public Banner(final BaseActivitySlider parentActivity) 
    {
        super(parentActivity);
        InflateComponent(parentActivity);
    }
	
    public Banner(final BaseActivitySlider parentActivity, AttributeSet attrs) 
    {
        super(parentActivity, attrs);
        InflateComponent(parentActivity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Banner(final BaseActivitySlider parentActivity, AttributeSet attrs, int defStyle) 
    {
        super(parentActivity, attrs, defStyle);
        InflateComponent(parentActivity);
    }

	/**
	 * The handler goes to the Worker along with the work and the callback; calling fillView again
	 * reuses the view for another banner.
	 */
	public void fillView(Handler handler, final BannerInfo bInfo)
    {    	
    	this.bInfo = bInfo;
    	
    	final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
    	// The spinner shows and the image stays hidden until the callback runs, so an earlier
    	// banner is not seen while the new one loads.
    	pbLoading.setVisibility(View.VISIBLE);
    	final ImageView ivFeaturedApp = (ImageView) findViewById(R.id.ivFeaturedApp);
    	ivFeaturedApp.setVisibility(View.INVISIBLE);
    	
        Worker.IThreadFunction threadFct = new Worker.IThreadFunction()
        {
            @Override
            public Object doWork()
            {
            	Bitmap image = DataLayer.getInstance().downloadImageFromWeb(bInfo.getImageURL(), 
            			ImageCacheProvider.CacheTime.TWODAYS, 
            			new Size(imageWidth, imageHeight), Environment.BANNER);
	        	
				// cornerRadius is the 3dp corner radius in pixels, e.g. 6 px at density 2.0.
				image = Environment.getRoundedCornerBitmap(image, cornerRadius);
	        	
				return image;
            }
        };

        Worker.ICallBack callBack = new Worker.ICallBack()
        {
			// Empty; the view is updated only in onWorkDone.
			@Override
			public void onUIWorkDone(Object retVal, View view, Object key) 
			{
				
			}
			
            @Override
            public void onWorkDone(Object retVal)
            {            
            	Bitmap image = (Bitmap)retVal;
            	
            	// The spinner is hidden and the image shown together, whatever the download
            	// returned.
            	pbLoading.setVisibility(View.INVISIBLE);
            	ivFeaturedApp.setVisibility(View.VISIBLE);
                ivFeaturedApp.setImageBitmap(image);
            }
        }; 
    	
	    DataLayer.getInstance().addImagesWorker(new Worker(handler, threadFct, callBack));	    	    
    }
	
	private void InflateComponent(Context context)
	{
		cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				3, getResources().getDisplayMetrics());
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		inflater.inflate(R.layout.view_featuredapp, this);
		
		// 132dp converted to pixels, e.g. 264 at density 2.0, gives the square size asked of the
		// download.
		int dpDimension = 132;
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, context.getResources().getDisplayMetrics());
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Picked by the constructors whose argument is typed as BaseActivitySlider; it does everything
	 * the Context overload does and also makes the whole banner clickable.
	 */
	private void InflateComponent(final BaseActivitySlider parentActivity)
	{
		cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				3, getResources().getDisplayMetrics());
		
		LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		inflater.inflate(R.layout.view_featuredapp, this);
		
		int dpDimension = 132;
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, parentActivity.getResources().getDisplayMetrics());
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dpDimension, parentActivity.getResources().getDisplayMetrics());
		
		setOnClickListener(new View.OnClickListener()
        {                       
            @Override
            public void onClick(View v)
            {            	
            	// A missing banner or an empty link makes the click do nothing.
            	if(bInfo != null && bInfo.getHref() != null && bInfo.getHref().length() > 0)
            	{
            		String url = bInfo.getHref();
            		if(url != null)
            		{
            			if(!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
            			
            			// ACTION_VIEW with the parsed URL lets the system choose an app to open
            			// it, started from the parent activity.
            			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            			parentActivity.startActivity(browserIntent);
            		}
            	}
            }
        });		
	}
}
