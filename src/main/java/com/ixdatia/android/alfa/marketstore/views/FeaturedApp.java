/*
 * Shows a featured application's image, taken from a drawable resource, with a progress bar until
 * it appears, and opens the application's details when tapped. fillView first asks DataLayer's
 * memory cache for the resource id and shows a hit at once. On a miss it queues a Worker: its
 * doWork waits, decodes the resource and registers the id with the cache, and its onWorkDone swaps
 * the spinner for the bitmap. Only the constructors taking a BaseActivitySlider set up the click.
 */
package com.ixdatia.android.alfa.marketstore.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenretor.android.agilialib.Worker;
import com.ixdatia.android.alfa.marketstore.BaseActivitySlider;
import com.ixdatia.android.alfa.marketstore.R;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;

public class FeaturedApp extends LinearLayout
{
	/**
	 * Application last given to fillView; the click listener reads it at click time.
	 */
	private ApplicationInfo aInfo = null;
	
	public FeaturedApp(Context context) 
	{
		super(context);
		InflateComponent(context);		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public FeaturedApp(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		InflateComponent(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public FeaturedApp(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		InflateComponent(context);
	}

    public FeaturedApp(final BaseActivitySlider parentActivity) 
    {
        super(parentActivity);
        InflateComponent(parentActivity);
    }
	
    public FeaturedApp(final BaseActivitySlider parentActivity, AttributeSet attrs) 
    {
        super(parentActivity, attrs);
        InflateComponent(parentActivity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FeaturedApp(final BaseActivitySlider parentActivity, AttributeSet attrs, int defStyle) 
    {
        super(parentActivity, attrs, defStyle);
        InflateComponent(parentActivity);
    }

	public void fillView(Handler handler, final ApplicationInfo aInfo)
    {    	
    	this.aInfo = aInfo;
    	
    	// An application with no resource image (-1) is skipped: the spinner, the image and any
    	// earlier bitmap stay as they were, though a click now opens the new application.
    	if(this.aInfo.getImageResID() != -1)
    	{
    		final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
	    	pbLoading.setVisibility(View.VISIBLE);
	    	final ImageView ivFeaturedApp = (ImageView) findViewById(R.id.ivFeaturedApp);
	    	ivFeaturedApp.setVisibility(View.INVISIBLE);
	    	    	
	    	// Proveravamo prvo da li se sliku nalazi smestena u memorijskom kešu	    	
	    	Bitmap b = DataLayer.getInstance().getMemCachedImage(aInfo.getImageResID());
	    	
	    	// A miss is loaded in the background; a hit is shown straight away in the else branch.
	    	if(b == null)
	    	{	    		
		    	Worker.IThreadFunction threadFct = new Worker.IThreadFunction()
		        {
		            @Override
		            public Object doWork()
		            {
		            	// Fixed delay before decoding
		            	try 
		            	{
		            		Thread.sleep(2000);						
						} 
		            	catch (Exception e) 
		            	{

						}
		            	
		            	// Decoded at the resource's full size, with no target dimensions.
		            	Bitmap image = BitmapFactory.decodeResource(getResources(), aInfo.getImageResID());
		            	
		            	//U ovoj varijanti ne odredjujemo dimenzije slike
			        	
		            	DataLayer.getInstance().putMemCachedImage(aInfo.getImageResID());
		            	
						return image;
		            }
		        };
	
		        Worker.ICallBack callBack = new Worker.ICallBack()
		        {
					// Empty; only onWorkDone updates the view.
					@Override
					public void onUIWorkDone(Object retVal, View view, Object key) 
					{
						
					}
					
		            @Override
		            public void onWorkDone(Object retVal)
		            {            
		            	Bitmap image = (Bitmap)retVal;
		            	
		            	// The spinner is hidden and the image shown, whatever the decode returned.
		            	pbLoading.setVisibility(View.INVISIBLE);
		            	ivFeaturedApp.setVisibility(View.VISIBLE);
		                ivFeaturedApp.setImageBitmap(image);
		            }
		        }; 
		    	
			    // The handler passed in goes to the Worker together with the work and the
			    // callback.
			    DataLayer.getInstance().addImagesWorker(new Worker(handler, threadFct, callBack));
	    	}	    	
	    	else
	    	{
	    		pbLoading.setVisibility(View.INVISIBLE);
            	ivFeaturedApp.setVisibility(View.VISIBLE);
                ivFeaturedApp.setImageBitmap(b);
	    	}
    	}
    }
	
	private void InflateComponent(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		inflater.inflate(R.layout.view_featuredapp, this);
	}
	
	/**
	 * Selected when the argument's type is BaseActivitySlider; it inflates the same layout as the
	 * Context overload and adds the click listener.
	 */
	private void InflateComponent(final BaseActivitySlider parentActivity)
	{
		LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(R.layout.view_featuredapp, this);
		
		setOnClickListener(new View.OnClickListener()
        {                       
            @Override
            public void onClick(View v)
            {            	
            	if(aInfo != null)
            	{
            		parentActivity.openAppDetailsActivity(aInfo);
            	}
            }
        });
	}
}
