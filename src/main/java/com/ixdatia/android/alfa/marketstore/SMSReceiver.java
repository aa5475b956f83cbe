/*
 * Watches incoming data and text SMS for messages from one accepted sender that contain
 * "openApplicationPage". Each match starts AlfaODPService with APPDETAILSNOTIFICATION, target
 * "appdetails" and the URI's "aid" query parameter. Text messages must also start with the app's
 * URL scheme, and matching ones are withheld from lower-priority receivers.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver 								//Message receiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().compareTo("android.intent.action.DATA_SMS_RECEIVED") == 0)						//Data SMS
		{	
			Bundle bundle = intent.getExtras(); 
			parseDataSMS(context,bundle);																		//parse message to detect commands			
		} else if (intent.getAction().compareTo("android.provider.Telephony.SMS_RECEIVED") == 0)				//Normal SMS
		{		
			parseNormalSMS(context,intent);																				//Parse message to detect URL
		}
		
		
	}
	
	private void parseNormalSMS(Context context,Intent intent)
	{
		Bundle bundle = intent.getExtras();
		
		
		if (bundle != null)
		{			
		    SmsMessage[] smsMessages = getSMSMessages(intent);		   
		    
			for (int i=0; i<smsMessages.length;i++)
			{
				SmsMessage smsMsg = smsMessages[i];		 
			    String smsNumber = smsMsg.getOriginatingAddress();
			    String msgBody = smsMsg.getMessageBody(); 
			    // All three tests must pass: the body starts with the app's scheme, the sender
			    // matches, and the command word is present.
			    if (msgBody.startsWith("lbnetalfastoreodp://") && isValidSMSNumber(smsNumber) && msgBody.contains("openApplicationPage"))
			    {
			    	// abortBroadcast stops delivery of this ordered broadcast to lower-priority
			    	// receivers, so a matched command is not passed on to them.
			    	this.abortBroadcast();
			    	Uri smsUri = Uri.parse(msgBody);
			    	String appId = smsUri.getQueryParameter("aid");
			    	Intent updateAppDetails = new Intent(context,AlfaODPService.class);
		 	    	Bundle b = new Bundle();
	 				// The command is sent as the enum ordinal, which AlfaODPService.onStart maps
	 				// back through ServiceStartCmd.values().
	 				b.putInt("start", AlfaODPService.ServiceStartCmd.APPDETAILSNOTIFICATION.ordinal());
	 				b.putString("target","appdetails");
	 				b.putString("aid", appId);
	 				updateAppDetails.putExtras(b);
	 				context.startService(updateAppDetails);
			    }			    
			}			
			
		}
	}

	/**
	 * Parse data sms and get commands from it
	 */
	private void parseDataSMS(Context context,Bundle bundle)
	{
		String body = "";
        
		//---retrieve the SMS message received---
		Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] msgs = new SmsMessage[pdus.length];            
		for (int i=0; i<pdus.length; i++)
		{
			msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
		}
			
		// Sender and text both come from the first PDU only, so content in later parts of a
		// multipart message is not read.
		String smsOrigin = msgs[0].getDisplayOriginatingAddress();
		    
		// Message text is taken from the raw user data of the first part
		byte[] bytes = msgs[0].getUserData();
		// Each byte is cast straight to a char with no charset decoding: bytes 0 to 127 become the
		// matching ASCII characters, while negative bytes become chars from U+FF80 upward.
		for (int index = 0; index < bytes.length; ++index)
		{
			char chr = (char)bytes[index];
			body = body + Character.toString(chr);
		}
		if (isValidSMSNumber(smsOrigin) && body.length()>0)
		{
			try
			{
				if (body.contains("openApplicationPage")) 
				{
					Uri smsUri = Uri.parse(body);
					String appId = smsUri.getQueryParameter("aid");
					Intent updateAppDetails = new Intent(context,AlfaODPService.class);
					Bundle b = new Bundle();
					b.putInt("start", AlfaODPService.ServiceStartCmd.APPDETAILSNOTIFICATION.ordinal());
					b.putString("target","appdetails");
					b.putString("aid", appId);
					updateAppDetails.putExtras(b);
					context.startService(updateAppDetails);
				}
			} catch (Exception e){ Log.e("SMSReceiver", "Command SMS not handled", e); }
		}
	}

	
	private SmsMessage[] getSMSMessages(Intent intent)
	{

		// Returns null when the extras hold no usable "pdus" array, because the exception from the
		// cast or createFromPdu is swallowed.
		SmsMessage[] retMsgs = null;
		Bundle bdl = intent.getExtras();
		
		try
		{
			Object pdus[] = (Object[])bdl.get("pdus");
			retMsgs   = new SmsMessage[pdus.length];
			for(int n=0; n < pdus.length; n++)
			{
				byte[] byteData = (byte[])pdus[n];
				retMsgs[n] = SmsMessage.createFromPdu(byteData);
			}
		}
		catch(Exception e)
		{	
		}
		
		return retMsgs;
    }
	
	/**
	 * Check originator sms number
	 */
	private boolean isValidSMSNumber(String num)
	{
		boolean ret = false;
		// Only an exact, case-sensitive match with the one accepted sender string passes.
		if (num.compareTo("ALFA")==0) 
		{
			ret = true;
		}
		return ret;
	}
	


}
