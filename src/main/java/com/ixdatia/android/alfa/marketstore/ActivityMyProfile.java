/*
 * Builds the profile menu screen. initialize fills two labels from HTML string resources and
 * clears the name and number fields. It then starts a background thread that reads the own number
 * from DataLayer and posts it back through the handler, to be shown after the logged-in label.
 * Each menu row opens another screen through startSliderActivity. The recommendations, updates and
 * downloaded rows all open ActivityAppsList and differ only in the "type" extra taken from
 * DataLayer.APPSLISTTYPE. The bottom banner is filled into the ad image last.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;

public class ActivityMyProfile extends BaseActivitySlider {

	@Override
	protected int getResCurrentViewTitle() {
		return R.string.tabtitle_profile;
	}

	@Override
	protected int getXMLContentView() {
		return R.layout.activity_myprofile;
	}

	@Override
	protected SLIDERSTATE getSliderState()
	{
		// Unlike the web-page screens, this one keeps a slider in its MYPROFILE state and does not
		// call setNoSlider.
		return SLIDERSTATE.MYPROFILE;
	}

	@Override
	protected void onODPRegistered() {
		
	}

	@Override
	protected void initialize()
	{
		TextView txtDownloadedContent = (TextView)this.findViewById(R.id.txtDownloadedApps);
		// Html.fromHtml lets these string resources carry HTML markup, which is rendered as styled
		// text.
		txtDownloadedContent.setText(Html.fromHtml(getResources().getString(R.string.myprofile_downloaded)));
		TextView txtMyProfileLabel = (TextView)this.findViewById(R.id.txtMyProfileLabel);
		txtMyProfileLabel.setText(Html.fromHtml(getResources().getString(R.string.myprofile_label)));
		
		RelativeLayout rlSupport = (RelativeLayout)this.findViewById(R.id.rlSupport);
		RelativeLayout rlManageProfile = (RelativeLayout)this.findViewById(R.id.rlManageProfile);
		RelativeLayout rlRecommendations = (RelativeLayout)this.findViewById(R.id.rlRecommendations);
		RelativeLayout rlUpdates = (RelativeLayout)this.findViewById(R.id.rlUpdates);
		RelativeLayout rlMenuDownloaded = (RelativeLayout)this.findViewById(R.id.rlMenuDownloaded);
		
		final TextView txtName = (TextView)this.findViewById(R.id.txtName);
		TextView txtNumber = (TextView)this.findViewById(R.id.txtNumber);
		
		// Cleared first; txtNumber is not set again in this method, and txtName is only filled
		// when a number is found.
		txtName.setText("");
		txtNumber.setText("");
		
		new Thread( new Runnable() {

			public void run() {

				final String number = (String)DataLayer.getInstance().getPreference(PreferencesManager.PreferenceType.OWNNUMBER);
				
    			ActivityMyProfile.this.handler.post(new Runnable() {

   	    			public void run() {
   	    				
   	    				// A null preference leaves the name field empty.
   	    				if (number != null)
   	    				{
	   	    				txtName.setText(R.string.myprofile_loggedin);
	   	    				// Appends to the text just set from the resource. Example: with number
	   	    				// 5551234, the field shows the label text, a space, then 5551234.
	   	    				txtName.setText(txtName.getText() + " " + number);
   	    				}
	   				}
   	 	 		});
			}
	 	 	}).start();	
		
		rlSupport.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Intent i = new Intent(ActivityMyProfile.this, ActivitySupport.class);
            	// The true flag and the class name are passed to startSliderActivity, as in every
            	// row below.
            	ActivityMyProfile.this.startSliderActivity(i, true, ActivitySupport.class.getName());
        	}
        });
		
		rlManageProfile.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Intent i = new Intent(ActivityMyProfile.this, ActivityManageProfile.class);
            	ActivityMyProfile.this.startSliderActivity(i, true, ActivityManageProfile.class.getName());
        	}
        });
		
		rlRecommendations.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Intent i = new Intent(ActivityMyProfile.this, ActivityAppsList.class);
    			Bundle b = new Bundle();
    			// The enum's int value goes into the "type" extra; only this value differs between
    			// the three list rows.
    			b.putInt("type", DataLayer.APPSLISTTYPE.RECOMMENDED.getValue());
    			i.putExtras(b);
            	ActivityMyProfile.this.startSliderActivity(i, true, ActivityAppsList.class.getName());
        	}
        });
		
		rlUpdates.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Intent i = new Intent(ActivityMyProfile.this, ActivityAppsList.class);
    			Bundle b = new Bundle();
    			b.putInt("type", DataLayer.APPSLISTTYPE.UPDATES.getValue());
    			i.putExtras(b);
            	ActivityMyProfile.this.startSliderActivity(i, true, ActivityAppsList.class.getName());
        	}
        });
		
		rlMenuDownloaded.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Intent i = new Intent(ActivityMyProfile.this, ActivityAppsList.class);
    			Bundle b = new Bundle();
    			b.putInt("type", DataLayer.APPSLISTTYPE.DOWNLOADED.getValue());
    			i.putExtras(b);
            	ActivityMyProfile.this.startSliderActivity(i, true, ActivityAppsList.class.getName());
        	}
        });
		
		ImageView ivAd = (ImageView)this.findViewById(R.id.ivAdd);
		this.fillBottomBanner(ivAd);
		
	}

	@Override
	protected int getMainXMLContentView() 
	{
		return R.layout.activity_marketstore;
	}

}
