package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;
import com.zenretor.android.agilialib.Result;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StoreServer;
import stubs.TwitterServer;

/**
 * Starts the store and Twitter stand-ins, resets them, and plays the device's part: a SIM with
 * IMEI, IMSI and number, and the manifest's permissions granted. Each test starts as a fresh
 * process would: no DataLayer yet and an empty slider history.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * USER is both the registered user and the SIM's line number, written in the "961" form
	 * getFormattedNum produces.
	 */
	public static final String USER = "96170000001";
	public static final String PASS = "pass1111";
	public static final String FRIEND = "96170000002";
	/**
	 * Set as the SIM's subscriber id, which Environment.getIMSI returns.
	 */
	public static final String IMSI = "415010000000001";

	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		StoreServer.start();
		TwitterServer.start();
		// Reset on every test, so no test sees state the test servers kept from an earlier one.
		control("http://localhost:8642/stub/reset");
		app = RuntimeEnvironment.getApplication();
		// Granted up front so no test meets a permission check. READ_PHONE_STATE is what getIMSI
		// needs.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setLine1Number(USER);
		// Static state outlives a test in the same JVM, so the singleton and the history are
		// cleared by hand.
		fresh();
		Environment.history = new HashMap<String, Integer>();
		// No handler is passed, as the service does. A UI handler already kept stays; otherwise
		// one on the main looper is made, which waitFor idles.
		Environment.LoadConfig(app, null, R.string.hostname, false);
	}

	/** Drops the DataLayer singleton, as a fresh process has none. */
	protected static void fresh() throws Exception {
		// Must match DataLayer's private singleton field name; a rename makes this throw
		// NoSuchFieldException.
		Field f = DataLayer.class.getDeclaredField("dataLayer");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Registers this device as the user through DataLayer, as the register and OTP dialogs do. */
	protected void register(String user, String pass) throws Exception {
		DataLayer dl = DataLayer.getInstance();
		// getOTP answers with the number the code went to, which is used to find the OTP.
		String number = (String) dl.getOTP(user, pass).getRet();
		dl.saveCredentials(user, pass);
		dl.registerODP(lastOtp(number), number);
	}

	/** The friend recommends app 101 to the user, then the device is the user's again. */
	protected void recommendToUser() throws Exception {
		register(FRIEND, "pass2222");
		assertSame(Result.CODE.SUCCESS, DataLayer.getInstance().recommendTAFApp(USER, "Try it", "101").getCode());
		// Registering again makes the device the user's, so the recommendation is received as
		// USER.
		register(USER, PASS);
	}

	/** Fills the login dialog and presses its login button. */
	protected static void submit(Dialog login, String user, String pass) {
		((EditText) login.findViewById(R.id.edtUsername)).setText(user);
		((EditText) login.findViewById(R.id.edtPassword)).setText(pass);
		login.findViewById(R.id.ivLogin).performClick();
	}

	/** The OTP the stand-in last "sent" to the number, read from its SMS outbox. */
	protected static String lastOtp(String number) throws Exception {
		// The stubs.outbox system property can point to another outbox file.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.outbox", "target/stubs/sms-outbox.txt")));
		String otp = null;
		// The last matching line wins, so a resent code replaces the earlier one. The result is
		// null when the number got none.
		for (String line : lines)
			if (line.startsWith(number + " "))
				otp = line.substring(number.length() + 1).trim();
		return otp;
	}

	/** Answer of a stand-in's control endpoint. */
	protected static String control(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds; background work posts its results there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s, polling every 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs the work posted to the main looper; background threads go on between
			// polls.
			shadowOf(Looper.getMainLooper()).idle();
			Boolean ok = null;
			// A condition that throws, e.g. on a view not there yet, counts as not met.
			try { ok = condition.call(); } catch (RuntimeException e) { }
			if (Boolean.TRUE.equals(ok))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(50);
		}
	}

	/** Puts the package with that versionName on the device. */
	protected void install(String pkg, String version) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = version;
		p.applicationInfo = new android.content.pm.ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	protected static ApplicationInfo details(String aid) {
		return (ApplicationInfo) DataLayer.getInstance().getAppDetails(aid).getRet();
	}

	/** Opens the details page with the app's fetched details, once its recommended row is filled. */
	protected ActivityAppDetails open(String aid) throws Exception {
		return openController(aid).get();
	}

	protected ActivityController<ActivityAppDetails> openController(String aid) throws Exception {
		Intent i = new Intent(app, ActivityAppDetails.class);
		// The details are fetched from the store synchronously and passed as the "application"
		// extra.
		i.putExtra("application", details(aid));
		// setup takes the activity through create, start, resume and visible.
		ActivityController<ActivityAppDetails> c = Robolectric.buildActivity(ActivityAppDetails.class, i).setup();
		LinearLayout row1 = c.get().findViewById(R.id.llRecommendedRow1);
		waitFor(() -> row1.getChildCount() > 0);
		return c;
	}

	/** Colour of the first coloured span in the view's text. */
	protected static int colour(Activity a, int id) {
		Spanned s = (Spanned) ((TextView) a.findViewById(id)).getText();
		// Throws when the text is not Spanned or has no coloured span.
		return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	/** Runs the store's service as started last. */
	protected void runService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlfaODPService.class.getName(), started.getComponent().getClassName());
		// flags 0 and startId 1. onStartCommand runs on the test thread before this returns.
		Robolectric.buildService(AlfaODPService.class, started).create().startCommand(0, 1);
	}

	/** The latest alert dialog's message. */
	protected static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
