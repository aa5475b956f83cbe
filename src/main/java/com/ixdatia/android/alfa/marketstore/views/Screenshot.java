/*
 * Shows one screenshot downloaded from a URL and keeps the image hidden until the download has
 * finished. fillView hides the image and queues a Worker on DataLayer: its doWork downloads the
 * screenshot without a target size, and its onWorkDone shows it. Every constructor, whether given
 * a Context or a BaseActivitySlider, inflates the same view_screenshot layout, and no click
 * handling is added.
 */
package com.ixdatia.android.alfa.marketstore.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.Worker;
import com.ixdatia.android.alfa.marketstore.BaseActivitySlider;
import com.ixdatia.android.alfa.marketstore.R;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;

public class Screenshot extends RelativeLayout
{
    public Screenshot(final BaseActivitySlider parentActivity) 
    {
        super(parentActivity);
        // The BaseActivitySlider is passed to the Context overload, the only InflateComponent in
        // this class.
        InflateComponent(parentActivity);
    }

    public Screenshot(final BaseActivitySlider parentActivity, AttributeSet attrs) 
    {
        super(parentActivity, attrs);
        InflateComponent(parentActivity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Screenshot(final BaseActivitySlider parentActivity, AttributeSet attrs, int defStyle) 
    {
        super(parentActivity, attrs, defStyle);
        InflateComponent(parentActivity);
    }
    
    public Screenshot(Context context) 
    {
        super(context);
        InflateComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Screenshot(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        InflateComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Screenshot(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        InflateComponent(context);
    }
    
    public void fillView(Handler handler, final String src)
    {    	
    	
    	final ImageView ivScreenshot = (ImageView) findViewById(R.id.ivScreenshot);    	
    	// INVISIBLE rather than GONE, so the image keeps its place in the layout while loading.
    	ivScreenshot.setVisibility(View.INVISIBLE);    	
    	
        Worker.IThreadFunction threadFct = new Worker.IThreadFunction()
        {
            @Override
            public Object doWork()
            {
            	// A null Size passes no target dimensions, unlike the icon and banner views; the
            	// download uses the two-day cache setting and Environment.SCREENSHOT.
            	Bitmap image = DataLayer.getInstance().downloadImageFromWeb(src, ImageCacheProvider.CacheTime.TWODAYS, null, Environment.SCREENSHOT);
	        	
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
            	
            	// Shown whatever the download returned.
            	ivScreenshot.setVisibility(View.VISIBLE);
                ivScreenshot.setImageBitmap(image);
            }
        }; 
    	
	    DataLayer.getInstance().addImagesWorker(new Worker(handler, threadFct, callBack));	    	    
    }
    
    private void InflateComponent(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
        inflater.inflate(R.layout.view_screenshot, this);        
    }
}
