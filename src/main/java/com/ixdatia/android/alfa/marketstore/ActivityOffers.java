/*
 * Shows the offers page in an embedded WebView and needs a one-time token to do so. initialize
 * configures the view and progress bar and then calls loadURL, which fetches the token and the own
 * number from DataLayer on a background thread and posts the result through the handler. On
 * success the URL carries the encoded token, the userid and a millisecond timestamp. On a failed
 * request or a null token the progress bar is hidden and a generic error is shown. The WebView is
 * kept in a field so that loadURL, a separate method, can reach it.
 */
package com.ixdatia.android.alfa.marketstore;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenretor.android.agilialib.Result;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;

import java.net.URLEncoder;
import java.util.Date;

public class ActivityOffers extends BaseActivitySlider {

	/**
	 * Set in initialize; loadURL must run after that, since the posted Runnable calls loadUrl on
	 * this field.
	 */
	private WebView webview = null;
	
	@Override
	protected int getResCurrentViewTitle() {
		return R.string.detailview_offers;
	}

	@Override
	protected int getXMLContentView() {
		return R.layout.activity_offers;
	}

	@Override
	protected SLIDERSTATE getSliderState()
	{
		return SLIDERSTATE.NONE;
	}

	@Override
	protected void onODPRegistered() {
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initialize() 
	{
		this.setNoSlider();
		try {
	        webview = (WebView) findViewById(R.id.webview);
	        webview.getSettings().setJavaScriptEnabled(true);
	        webview.getSettings().setSupportZoom(true);
	        webview.getSettings().setBuiltInZoomControls(true);
	        webview.getSettings().setLoadWithOverviewMode(true); 
	        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	        webview.getSettings().setUseWideViewPort(true);
	        webview.setWebViewClient(new WebViewClient() {
	           // Each link is loaded in this same WebView; returning true marks the load as
	           // handled here.
	           public boolean shouldOverrideUrlLoading(WebView view, String url)
	           {
	             view.loadUrl(url);
	             return true;
	           }
	           
	           @Override
	           public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
	           {
	              handler.cancel(); // Reject pages with invalid SSL certificates
	           }
	       });
	        
	        final ProgressBar pbLoading = (ProgressBar) this.findViewById(R.id.pbLoading);
	    	pbLoading.setVisibility(View.VISIBLE);
	        
	        webview.setWebChromeClient(new WebChromeClient()
	        {
	        	public void onProgressChanged(WebView view, int progress) 
	            {
	        		// Hides the bar after each finished page; the error branches in loadURL hide
	        		// it themselves because nothing loads there.
	        		if (progress==100)
	        		{
	        			try
	        			{
		        			ActivityOffers.this.handler.post(new Runnable() {
		            			
			               	    	@Override
									public void run() {
			               	    		pbLoading.setVisibility(View.GONE);
									}
			               			
			               	 	});
	        			}
	        			catch (Exception ex) {}
	        		}
	            }
	        });

		       
		   // Called last, once both clients are set, so the first load is already tracked by the
		   // progress callback.
		   this.loadURL();
	        
	    } catch (Exception e) {
	    }
	}
	
	private void loadURL()
	{
	   new Thread( new Runnable() {

				public void run() {

					final Result result = DataLayer.getInstance().getOneTimeToken();
					final String username = (String)DataLayer.getInstance().getPreference(PreferencesManager.PreferenceType.OWNNUMBER);
					
	    			ActivityOffers.this.handler.post(new Runnable() {

	   	    			public void run() {
	   	    				if (result.getCode() == Result.CODE.SUCCESS)
	   					   	{
	   	    					if (result.getRet()!=null)
	   					   		{
	   	    						String token = (String) result.getRet();
	   	    						String userid = username;
	   	    						// One try encodes both values; if the username encode throws,
	   	    						// userid keeps its raw value while the token stays encoded.
	   	    						try { token = URLEncoder.encode(token, "UTF-8"); userid = URLEncoder.encode(username, "UTF-8"); } catch (Exception e) { }
	   	    						String url = getResources().getString(R.string.offers_url) + "?" + "token=" + token + "&" + "userid=" + userid;
	   	    						
	   	    						// timestamp parameter keeps the page from being served from cache
	   	    						url = url + "&" + "t=" + new Date().getTime(); 
	   	    						
	   	    						webview.loadUrl(url);
			   	    				
	   					   		}
	   					   		else
	   					   		{
	   					   			// Looked up again by id because the pbLoading local belongs to
	   					   			// initialize, not to this method.
	   					   			findViewById(R.id.pbLoading).setVisibility(View.GONE);
	   					   			ActivityOffers.this.displayErrorMessage(R.string.err_generic);
	   					   		}
	   					   	}
	   				   		else
	   				   		{
	   					   		findViewById(R.id.pbLoading).setVisibility(View.GONE);
	   					   		ActivityOffers.this.displayErrorMessage(R.string.err_generic);
	   				   		}
	   					}
	   	 	 		});
				}
 	 	}).start();
	}
    
	@Override
	protected int getMainXMLContentView() 
	{
		return R.layout.activity_marketstore;
	}
}
