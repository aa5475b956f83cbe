/*
 * Loads configuration, then forwards package added, removed and changed broadcasts to DataLayer
 * with the package name taken from the intent's data URI; other actions are ignored.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;

public class PackageReceiver extends BroadcastReceiver 					//Package added/removed/changed receiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The receiver may run in a process where no activity or service has loaded the config yet.
		Environment.LoadConfig(context.getApplicationContext(), null, R.string.hostname, false);
		if (intent.getAction().compareTo(Intent.ACTION_PACKAGE_ADDED) == 0)
		{
			// For a "package:" URI the scheme-specific part is the package name, e.g.
			// "package:com.example.app" yields "com.example.app".
			String bundleID = intent.getData().getEncodedSchemeSpecificPart();
			DataLayer.getInstance().onAPKInstalled(context, bundleID);
		} else if (intent.getAction().compareTo(Intent.ACTION_PACKAGE_REMOVED) == 0) 
		{
			String bundleID = intent.getData().getEncodedSchemeSpecificPart();
			DataLayer.getInstance().onAPKRemoved(context, bundleID);
		} else if (intent.getAction().compareTo(Intent.ACTION_PACKAGE_CHANGED) == 0) 
		{
			String bundleID = intent.getData().getEncodedSchemeSpecificPart();
			DataLayer.getInstance().onAPKChanged(context, bundleID);
		}
	}

}
