/*
 * Receives start intents whose integer "start" extra is a ServiceStartCmd ordinal, and either
 * routes a notification tap to the app's UI or opens the package installer for a downloaded APK
 * file. For a notification tap, a worker thread reads the running-app preference and posts back to
 * a Handler. On that handler, DataLayer is asked to show the screen named by "target", and the
 * start screen is launched if the app is not running or DataLayer declines. For an install
 * request, a broadcast to AlarmReceiver carrying the path is scheduled fifteen minutes ahead, and
 * then the installer is started. The handled requests end with stopSelf, and START_NOT_STICKY
 * keeps the system from recreating the service with a null intent after it is killed.
 */
package com.ixdatia.android.alfa.marketstore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;

import java.io.File;
import java.util.Date;

public class AlfaODPService extends Service												//Background service
{
	/**
	 * The ordinal of each constant is the value carried in the "start" extra, so reordering or
	 * inserting constants changes what senders such as SMSReceiver trigger; AUTOUPDATENOTIFICATION
	 * has no branch in onStart and just stops the service.
	 */
	public enum ServiceStartCmd				//Start command from notification manager
	{
		UPDATENOTIFICATION,
		APPDETAILSNOTIFICATION,
		INSTALLAPK,
	    UNREADRECOMMENDATIONSNOTIFICATION,
	    AUTOUPDATENOTIFICATION,
	}
	

	@Override
	public void onStart(Intent intent, int startId) 
	{
		try
		{
		 	Bundle extras = intent.getExtras();
		 	if (extras != null)
		 	{
		 		int cmd =extras.getInt("start");
		 		// A number past the last ordinal stops the service instead of indexing past the
		 		// array; a missing "start" key reads as 0, which is UPDATENOTIFICATION, and a
		 		// negative value throws and is caught below.
		 		if (ServiceStartCmd.values().length>cmd) 
		 		{
		 			ServiceStartCmd command = ServiceStartCmd.values()[cmd];
		 			// UPDATENOTIFICATION passes false as isSilentSMS, while the app-details and
		 			// recommendations branches pass true.
		 			if (command == ServiceStartCmd.UPDATENOTIFICATION) 
		 			{
		 				String target = extras.getString("target");
		 				if (target != null) onNotificationClick(target,extras,false,startId);
		 				else stopSelf(startId);
		 			} else if (command == ServiceStartCmd.APPDETAILSNOTIFICATION) 
		 			{
		 				String target = extras.getString("target");
		 				if (target != null) onNotificationClick(target,extras,true,startId);
		 				else stopSelf(startId);
		 			} else if (command == ServiceStartCmd.UNREADRECOMMENDATIONSNOTIFICATION)
		 			{
		 				String target = extras.getString("target");
		 				if (target != null) onNotificationClick(target,extras,true,startId);
		 				else stopSelf(startId);
		 			} else if (command == ServiceStartCmd.INSTALLAPK) 
		 			{
		 				// INSTALLAPK reads its file from "path" rather than "target".
		 				String filePath = extras.getString("path");
		 				if (filePath != null) onStartInstallIntent(filePath, startId);
		 				else stopSelf(startId);
		 			} else stopSelf(startId);
		 		} else  stopSelf();
		 	} else stopSelf();
		} catch(Exception e){ stopSelf(startId); }
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) 
	 {
		 // Delegating here makes both start entry points share one dispatch.
		 onStart(intent, startId);
		 return START_NOT_STICKY;
	 }
	 
	 

	
	@Override
	public void onCreate()					//On create config
	{
		// onCreate runs before the first onStart, so the configuration is loaded before any
		// command is handled.
		Environment.LoadConfig(this.getApplicationContext(),null,R.string.hostname,false);
	}

	@Override
	public void onDestroy()				//not implemented
	{
		
	}
	
	@Override																//not implemented
	public IBinder onBind(Intent intent) 
	{
		return null;
	}



	
	
	private void onNotificationClick(final String target, final Bundle extras, final boolean isSilentSMS, final int startID) 
	{
		// A Handler built here is bound to the looper of the thread calling onStart, which for a
		// service is the main thread, so the posted runnable runs on the UI thread while the
		// preference read stays off it.
		final Handler handler = new Handler();   
		new Thread(new Runnable() 
		{  
	           @Override 
	           public void run()
	           { 	        	   
	        	   final boolean isRunningApp = (Boolean)DataLayer.getInstance().getPreference(PreferencesManager.PreferenceType.RUNNINGAPP);			//Get running app flag from datalayer preferences
 				   handler.post(new Runnable()					//If app not running then start the start screen
 				   {   
 		                @Override  
 		                public void run() 
 		                {
 		                	 // When the app is not running, the start screen is always launched
 		                	 // with the target and extras; otherwise the target picks the
 		                	 // DataLayer screen, and a false return from
 		                	 // serviceNotificationRequestOnUI falls back to the start screen.
 		                	 if (isRunningApp==false)
	 				    	   {   
                               Environment.startStartScreen(AlfaODPService.this.getBaseContext(),target,extras, true);	    				    	   
			    		   } 
	 				    	 else if (target!=null && target.compareTo("updates")==0)  
	 				    	 {
	 				    		 if (DataLayer.getInstance().serviceNotificationRequestOnUI(DataLayer.NOTIFICATIONOPENTYPE.UPDATES,null,isSilentSMS)==false) Environment.startStartScreen(AlfaODPService.this.getBaseContext(),target,extras, true);
	 				    	 }
	 				    	 else if (target!=null && target.compareTo("appdetails")==0)
	 				    	 {
	 				    		 String aid = extras.getString("aid");
	 				    		 // With no "aid" extra, neither DataLayer nor the start screen is
	 				    		 // called, and the service just stops.
	 				    		 if (aid!=null && DataLayer.getInstance().serviceNotificationRequestOnUI(DataLayer.NOTIFICATIONOPENTYPE.APPDETAILS,aid,isSilentSMS)==false) Environment.startStartScreen(AlfaODPService.this.getBaseContext(),target,extras, true);
	 				    	 }

	 				    	 else if (target!=null && target.compareTo("recommendations")==0)
	 				    	 {
	 				    		 if (DataLayer.getInstance().serviceNotificationRequestOnUI(DataLayer.NOTIFICATIONOPENTYPE.RECOMMENDATIONS,null,isSilentSMS)==false) Environment.startStartScreen(AlfaODPService.this.getBaseContext(),target,extras, true);
	 				    	 }	 				    		 
	 				    	
	 				    	 
	 				    	 // stopSelf(int) only stops the service if startID is still the most
	 				    	 // recent start, so a newer command that arrives in the meantime keeps
	 				    	 // it alive.
	 				    	 AlfaODPService.this.stopSelf(startID);
 		                }  
		         });  
	         }  
	      }).start();  
	}
	



	private void onStartInstallIntent(String filePath,int startID)
	{
		// The alarm is set before the existence check, so cleanup is requested even when the file
		// is absent or the installer does not start.
		setDeleteAPKAlarm(filePath);						//Set alarm to delete END Downloaded APK, also when the installer fails to start
		
		File apkfile = new File(filePath);
		if (apkfile.exists()) 
		{
		 Intent install = new Intent(Intent.ACTION_VIEW);												//Start package manager installation
		 // Adding the flags equals OR-ing them because each is a distinct bit; NEW_TASK is
		 // required to start an activity from a service context.
		 install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 install.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		 startActivity(install);
		}
		
		stopSelf(startID);
    }

	private void setDeleteAPKAlarm(String filePath)
	{
		Date currentTime = new Date();
		// 60*15*1000 = 900,000 ms, so the alarm fires fifteen minutes after the current wall-clock
		// time, and RTC_WAKEUP wakes the device for it.
		long timeToDeleteAPP = currentTime.getTime()+60*15*1000;			//Schedule delete alert for 15 minutes
		Intent intent = new Intent(getApplicationContext(),AlarmReceiver.class);
		intent.putExtra("path", filePath);
		// Using the path's hash as request code with FLAG_CANCEL_CURRENT means a second install of
		// the same path replaces the earlier pending alarm instead of adding one.
		PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(),filePath.hashCode(), intent,PendingIntent.FLAG_CANCEL_CURRENT);	//One alarm per file
		AlarmManager mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
		mAlarmManager.set(AlarmManager.RTC_WAKEUP,timeToDeleteAPP,pIntent);		
	}

}
