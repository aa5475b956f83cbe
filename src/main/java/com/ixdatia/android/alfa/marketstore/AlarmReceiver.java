/*
 * Handles a broadcast by removing a file on a background thread so that onReceive returns at once.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * AlarmReceiver deletes the file whose path is passed in the intent's "path" extra
 *
 */
public class AlarmReceiver extends BroadcastReceiver 
{
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	final String filePath = intent.getStringExtra("path");
    	
    	new Thread( new Runnable() {

			public void run() {
				
				try
				{
		    		File apkfile = new File(filePath);
		    		
		    		if (apkfile.exists())
		    		{
		    			// The delete result is ignored; a missing "path" extra makes the File
		    			// constructor throw, and the empty catch absorbs that.
		    			apkfile.delete();
		    		}
				}catch (Exception e) {}
				
			}
    	
    	}).start();
    }
}
