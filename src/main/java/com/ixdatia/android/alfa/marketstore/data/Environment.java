package com.ixdatia.android.alfa.marketstore.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixdatia.android.alfa.marketstore.ActivityHome;
import com.ixdatia.android.alfa.marketstore.AlfaODPService;
import com.ixdatia.android.alfa.marketstore.AlfaODPService.ServiceStartCmd;
import com.ixdatia.android.alfa.marketstore.R;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager.PreferenceType;

import java.util.Date;
import java.util.HashMap;

/**
 * Application wide settings and helpers: the application context and UI handler that
 * LoadConfig keeps, the store's host name, the user agent, the slider activities' history, and
 * the status-bar notifications.
 */
public class Environment {

	/**
	 * Store address; every request is HOSTNAME followed by "?command=...".
	 */
	public static String HOSTNAME = null;
	
	/**
	 * User agent sent with every request; the first slider activity sets it.
	 */
	public static String defaultUserAgent = null;
	
	/**
	 * Slider activities' class names mapped to the order they were created in.
	 */
	public static HashMap<String, Integer> history = new HashMap<String, Integer>();
	
	/**
	 * Image cache keys: the same file name is cached once per kind of view.
	 */
	public static final int THUMB = 1;
	public static final int BANNER = 2;
	public static final int SCREENSHOT = 3;
	
	/**
	 * Status-bar notification ids.
	 */
	public static final int UPDATESNOT = 1;
	/**
	 * Each id is also its PendingIntent's request code. Intents that differ only in extras match
	 * as PendingIntents, so separate codes keep the updates and recommendations taps apart.
	 */
	public static final int UNREADRECNOT = 2;
	private static final int AUTOUPDATENOT = 3;
	
	/**
	 * After an unread recommendations notification the count is not asked again for 6 hours.
	 */
	public static final long UNREADRECOMMENDATIONSNOTIFICATIONTIMEOUT = 21600000L;
	
	private static final String NOTIFICATIONCHANNEL = "alfaodp";
	
	private static Context appContext = null;
	private static Handler appHandler = null;
	
	/**
	 * Keeps the application context and the UI handler and reads the host name from its string
	 * resource. An activity passes its handler and true: it becomes the UI handler. The service
	 * passes no handler and false: an activity's handler is kept when there is one, otherwise a
	 * handler on the main looper is used.
	 */
	public static void LoadConfig(Context context, Handler handler, int hostnameResID, boolean isActivity){
		// The application context, not the caller's, so holding it statically does not keep an
		// activity alive.
		appContext = context.getApplicationContext();
		if(handler != null && (isActivity || appHandler == null))
			appHandler = handler;
		// After any LoadConfig call getAppHandler is non-null.
		if(appHandler == null)
			appHandler = new Handler(Looper.getMainLooper());
		// Re-read on every call; HOSTNAME stays null until LoadConfig has run once.
		HOSTNAME = appContext.getResources().getString(hostnameResID);
	}
	
	public static Context getAppContext(){
		return appContext;
	}
	
	public static Handler getAppHandler(){
		return appHandler;
	}
	
	/**
	 * The SIM's subscriber id, which the registration is bound to.
	 */
	public static String getIMSI(){
		TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs READ_PHONE_STATE; returns null when no subscriber id is available.
		return tm.getSubscriberId();
	}
	
	public static void hideSoftKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * True for a Lebanese mobile number: 03 xxxxxx, or 70, 71, 76, 78, 79, 81 xxxxxx, written with
	 * or without +961, 00961 or 961 in front, spaces and dashes aside.
	 */
	public static boolean isMobilePhoneNumber(String number){
		// matches() takes the whole string. "03 123 456" becomes "3123456", seven digits, for the
		// first branch; "70123456" is eight digits for the second.
		return getLocalNum(number).matches("3[0-9]{6}|(70|71|76|78|79|81)[0-9]{6}");
	}
	
	/**
	 * The number as the store writes it, "961" and the number without its leading 0, e.g.
	 * "03 123 456" gives "9613123456" and "+961 70 123456" gives "96170123456".
	 */
	public static String getFormattedNum(String number){
		// No check is made here: a non-mobile input still gets "961" put in front.
		return "961" + getLocalNum(number);
	}
	
	/**
	 * Only the digits, without the country code and the leading 0.
	 */
	private static String getLocalNum(String number){
		// '+' survives this pass only so "+961" can be recognised. A '+' elsewhere in the input
		// stays and makes isMobilePhoneNumber fail.
		String num = number.replaceAll("[^0-9+]", "");
		// "+961" is tested before "961", and "00961" before the leading 0 is stripped, so
		// "00961..." is not taken as a local number starting with 0.
		if(num.startsWith("+961"))
			num = num.substring(4);
		else if(num.startsWith("00961"))
			num = num.substring(5);
		else if(num.startsWith("961"))
			num = num.substring(3);
		// Only one leading 0 goes, so "03123456" and "9613123456" both end as "3123456".
		if(num.startsWith("0"))
			num = num.substring(1);
		return num;
	}
	
	/**
	 * A copy of the bitmap with its corners rounded by px pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int px){
		// ARGB_8888 so the cut-off corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded rectangle is an opaque mask; the bitmap drawn next keeps only the pixels
		// over it.
		canvas.drawRoundRect(rectF, px, px, paint);
		
		// only the bitmap's pixels inside the rounded rectangle are kept
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
	}
	
	/**
	 * Updates are available for installed apps; the tap opens the updates list.
	 */
	public static void notifyUpdates(Context context){
		PendingIntent pIntent = getServicePendingIntent(context, UPDATESNOT, ServiceStartCmd.UPDATENOTIFICATION, "updates");
		showNotification(context, UPDATESNOT, context.getResources().getString(R.string.appslist_updates), pIntent);
	}
	
	/**
	 * cnt recommendations are unread; the tap opens the recommendations list. The time is kept so
	 * that the count is not asked again before UNREADRECOMMENDATIONSNOTIFICATIONTIMEOUT.
	 */
	public static void notifyUnreadRecommendations(Context context, String cnt){
		PendingIntent pIntent = getServicePendingIntent(context, UNREADRECNOT, ServiceStartCmd.UNREADRECOMMENDATIONSNOTIFICATION, "recommendations");
		showNotification(context, UNREADRECNOT, cnt + " " + context.getResources().getString(R.string.appslist_recommendedapps), pIntent);
		// Stored as a Long so PreferencesManager writes it with putLong and reads it back with
		// getLong.
		DataLayer.getInstance().setPreference(PreferenceType.UNREADRECOMMENDATIONSNOTIFICATIONTIME, new Date().getTime());
	}
	
	/**
	 * A new version of the store itself; the tap opens its link in the browser.
	 */
	public static void notifyAutoUpdate(Context context, String url){
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_IMMUTABLE is required from Android 12. With FLAG_UPDATE_CURRENT a later call swaps
		// in the newest URL.
		PendingIntent pIntent = PendingIntent.getActivity(context, AUTOUPDATENOT, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		showNotification(context, AUTOUPDATENOT, context.getResources().getString(R.string.generic_update), pIntent);
	}
	
	/**
	 * Opens the home screen with the extras, whose "target" says which screen to go on to. With
	 * newTask it is started from outside an activity (the service): in a new task, or, when the
	 * task is there, on top of it with a fresh home screen so that the target is read.
	 */
	public static void startStartScreen(Context context, String target, Bundle extras, boolean newTask){
		Intent i = new Intent(context, ActivityHome.class);
		// The extras go in first, so a "target" key inside them is overwritten by the target
		// argument.
		i.putExtras(extras);
		i.putExtra("target", target);
		if(newTask)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
	
	/**
	 * The tap starts AlfaODPService with the command and the target it opens.
	 */
	private static PendingIntent getServicePendingIntent(Context context, int requestCode, ServiceStartCmd cmd, String target){
		Intent intent = new Intent(context, AlfaODPService.class);
		Bundle b = new Bundle();
		// The command travels as its ordinal, so reordering ServiceStartCmd changes what a
		// notification already shown starts.
		b.putInt("start", cmd.ordinal());
		b.putString("target", target);
		intent.putExtras(b);
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private static void showNotification(Context context, int id, String text, PendingIntent pIntent){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// From Android 8 a notification shows only on a channel.
			NotificationChannel channel = new NotificationChannel(NOTIFICATIONCHANNEL,
					context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel with an existing id does not add a second one, so this can run
			// before every notification.
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(context, NOTIFICATIONCHANNEL);
		}
		else{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.alfastore)
			.setContentTitle(context.getResources().getString(R.string.app_name))
			.setContentText(text)
			.setTicker(text)
			.setContentIntent(pIntent)
			.setAutoCancel(true);
		nm.notify(id, builder.build());
	}
}
