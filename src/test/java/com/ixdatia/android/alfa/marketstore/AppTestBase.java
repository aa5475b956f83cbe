package com.ixdatia.android.alfa.marketstore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	public static final String USER = "96170000001";
	public static final String PASS = "pass1111";
	public static final String FRIEND = "96170000002";
	public static final String IMSI = "415010000000001";

	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		StoreServer.start();
		TwitterServer.start();
		control("http://localhost:8642/stub/reset");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setLine1Number(USER);
		Field f = DataLayer.class.getDeclaredField("dataLayer");
		f.setAccessible(true);
		f.set(null, null);
		Environment.history = new HashMap<String, Integer>();
		Environment.LoadConfig(app, null, R.string.hostname, false);
	}

	/** Registers this device as the user through DataLayer, as the register and OTP dialogs do. */
	protected void register(String user, String pass) throws Exception {
		DataLayer dl = DataLayer.getInstance();
		String number = (String) dl.getOTP(user, pass).getRet();
		dl.saveCredentials(user, pass);
		dl.registerODP(lastOtp(number), number);
	}

	/** The OTP the stand-in last "sent" to the number, read from its SMS outbox. */
	protected static String lastOtp(String number) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.outbox", "target/stubs/sms-outbox.txt")));
		String otp = null;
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
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Boolean ok = null;
			try { ok = condition.call(); } catch (RuntimeException e) { }
			if (Boolean.TRUE.equals(ok))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(50);
		}
	}
}
