/*
 * Runs the Twitter authorization page in a WebView and returns the OAuth verifier to the calling
 * activity. initialize reads the page address from the "URL" extra, switches it to https and loads
 * it. The WebViewClient checks each navigation for the callback address; when it appears, the
 * client puts the verifier into the starting intent, sets RESULT_OK and finishes. The progress bar
 * is hidden whenever a page finishes loading.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ActivityTwitterAuth extends BaseActivitySlider
{
	@Override
	protected int getResCurrentViewTitle() {
		return R.string.tabtitle_twitter;
	}

	@Override
	protected int getXMLContentView() 
	{
		return R.layout.activity_twitterauth;
	}

	@Override
	protected SLIDERSTATE getSliderState() {
		return SLIDERSTATE.NONE;
	}

	@Override
	protected void onODPRegistered() {
		
	}

	@Override
	protected void initialize() 
	{
		this.setNoSlider();
		final Intent mIntent = getIntent();
        // The starting intent must carry a "URL" string extra; an intent without extras makes this
        // line throw.
        String url = (String) mIntent.getExtras().get("URL");
        
        // Force HTTPS for the authorization page
        
        url = url.replace("http://", "https://");
        
        WebView webView = (WebView) findViewById(R.id.webview);
        
    	final ProgressBar pbLoading = (ProgressBar) this.findViewById(R.id.pbLoading);
    	pbLoading.setVisibility(View.VISIBLE);
        
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false for every other address lets the WebView load it itself.
                boolean exit = false;

                // The callback URL carries the OAuth verifier back to the caller
                if (url.contains(getResources().getString(R.string.twitter_callbackurl)))
                {
                    Uri uri = Uri.parse(url);

                    // The parameter name comes from the same resource that is used as the extra
                    // key, so the caller reads the verifier back under that key; a missing
                    // parameter yields null.
                    String oauthVerifier = uri.getQueryParameter(getResources().getString(R.string.twitter_verifierurl));
                    mIntent.putExtra(getResources().getString(R.string.twitter_verifierurl), oauthVerifier);
                    ActivityTwitterAuth.this.setResult(RESULT_OK, mIntent);
                    
                    finish();

                    exit = true;
                }

                return exit;
            }
            
            @Override
            public void onPageFinished (final WebView view, final String url)
            {
            	ActivityTwitterAuth.this.handler.post(new Runnable() {
        			
               	    	@Override
    					public void run() {
               	    		pbLoading.setVisibility(View.GONE);
    					}
               	 	});
            }
        });
        webView.loadUrl(url);
	}

	@Override
	protected int getMainXMLContentView() {
		return R.layout.activity_marketstore;
	}
}
