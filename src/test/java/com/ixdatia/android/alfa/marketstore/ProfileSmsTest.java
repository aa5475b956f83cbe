/*
 * Tests of the profile screen and of opening app details from an SMS. The profile test waits for
 * the signed-in line, then opens each portal page. Each page's WebView URL carries a token and the
 * user id, and a token works only once: a second fetch gets 403. The SMS tests build GSM PDUs with
 * pdu and pack and deliver them through sms, either as an ordered broadcast or straight to
 * SMSReceiver for a data message. runService runs the started service, which opens app details
 * from the running home screen, or otherwise starts ActivityHome with a target extra that home
 * then follows.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** My profile with its portal pages, and the store's "openApplicationPage" SMS. */
public class ProfileSmsTest extends AppTestBase {
	/**
	 * Message body naming app 101; both plain and data messages carry it.
	 */
	private static final String OPEN = "lbnetalfastoreodp://openApplicationPage?aid=101";

	@Test
	public void myProfileShowsNumberAndPortalPagesCarryOneTimeToken() throws Exception {
		register(USER, PASS);
		ActivityMyProfile p = Robolectric.buildActivity(ActivityMyProfile.class).setup().get();
		TextView name = (TextView) p.findViewById(R.id.txtName);
		// The name is filled in after the server answers, so it is waited for.
		waitFor(() -> name.getText().toString().equals("Logged in as " + USER));

		int[] entries = { R.id.rlSupport, R.id.rlManageProfile, R.id.rlOffers, R.id.rlMore };
		String[] pages = { "support", "manageprofile", "offers", "more" };
		for (int n = 0; n < entries.length; n++) {
			p.findViewById(entries[n]).performClick();
			Intent i = shadowOf(p).getNextStartedActivity();
			// The activity class comes from the started intent, so each entry may open its own
			// screen class.
			Activity page = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			WebView web = (WebView) page.findViewById(R.id.webview);
			// The WebView loads later, so the test waits until a URL has been loaded.
			waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
			String url = shadowOf(web).getLastLoadedUrl();
			assertTrue(url, url.startsWith("http://localhost:8642/portal/" + pages[n] + "?token="));
			assertTrue(url, url.contains("&userid=" + USER));
			// The first fetch succeeds with the signed-in page; (?s) lets .* span the page's line
			// breaks.
			assertTrue(fetch(url).matches("(?s)200 .*Signed in as Rami Khoury \\(" + USER + "\\).*"));
			// The same URL fetched again is refused, so each token is used once.
			assertTrue(fetch(url).startsWith("403 "));
		}

		p.findViewById(R.id.rlAbout).performClick();
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("About", text(about, R.id.txtCurrentView));
		ArrayList<View> found = new ArrayList<View>();
		about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
		// The about text appears exactly once in the window.
		assertEquals(1, found.size());
	}

	@Test
	public void smsFromAlfaOpensAppDetailsInRunningApp() throws Exception {
		register(USER, PASS);
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// The service decides between a running app and a cold start from this preference, so it
		// must be set first.
		waitFor(() -> Boolean.TRUE.equals(DataLayer.getInstance().getPreference(PreferencesManager.PreferenceType.RUNNINGAPP)));

		// A message from "ALFA1" is ignored and starts no service, while "ALFA" below is accepted.
		sms("android.provider.Telephony.SMS_RECEIVED", null, pdu("ALFA1", OPEN, false));
		assertNull(shadowOf(app).getNextStartedService());

		sms("android.provider.Telephony.SMS_RECEIVED", null, pdu("ALFA", OPEN, false));
		runService();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityAppDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("101", ((ApplicationInfo) details.getParcelableExtra("application")).getUuid());
		// An intent opened by SMS is flagged with silentsms.
		assertTrue(details.getBooleanExtra("silentsms", false));
		ImageView icon = Robolectric.buildActivity(ActivityAppDetails.class, details).setup().get().findViewById(R.id.ivApp);
		// The app icon ends up as a loaded bitmap.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void dataSmsStartsTheAppOnAppDetails() throws Exception {
		register(USER, PASS);
		sms("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16001"), pdu("ALFA", OPEN, true));
		runService();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), start.getComponent().getClassName());
		// The target extra tells home which screen to open next, and home then starts app details
		// for app 101.
		assertEquals("appdetails", start.getStringExtra("target"));

		ActivityHome home = Robolectric.buildActivity(ActivityHome.class, start).setup().get();
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityAppDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("101", ((ApplicationInfo) details.getParcelableExtra("application")).getUuid());
	}

	/**
	 * Delivers the SMS as the system would. Robolectric registers manifest receivers by action
	 * only, so a data SMS (with its sms://localhost:port data) goes through the manifest lookup
	 * and to the receiver directly.
	 */
	private void sms(String action, Uri data, byte[] pdu) {
		// The message is wrapped as a one-element pdus array in 3gpp format, as an incoming SMS
		// broadcast carries it.
		Intent i = new Intent(action, data).putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
		if (data == null)
			app.sendOrderedBroadcast(i, null);
		else {
			List<ResolveInfo> r = app.getPackageManager().queryBroadcastReceivers(i, 0);
			// The manifest lookup must resolve to SMSReceiver before it is called, so a receiver
			// missing from the manifest fails here.
			assertEquals(SMSReceiver.class.getName(), r.get(0).activityInfo.name);
			new SMSReceiver().onReceive(app, i);
		}
		// Runs the work the receiver posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU from an alphanumeric sender: 7-bit text, or 8-bit data to port 16001. */
	private static byte[] pdu(String sender, String body, boolean data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(data ? 0x44 : 0x04);
		// The sender length counts 7-bit characters in 4-bit units, rounded up: "ALFA" gives (28 +
		// 3) / 4 = 7.
		b.write((sender.length() * 7 + 3) / 4);
		b.write(0xD0);
		b.writeBytes(pack(sender));
		b.write(0);
		b.write(data ? 0x04 : 0x00);
		b.writeBytes(new byte[] { 0x41, 0x70, 0x52, 0x21, 0x43, 0x00, 0x00 });
		if (data) {
			// The data length counts the seven header bytes written next, plus the body bytes.
			b.write(7 + body.length());
			b.writeBytes(new byte[] { 6, 5, 4, 0x3E, (byte) 0x81, 0x3E, (byte) 0x81 });
			b.writeBytes(body.getBytes(StandardCharsets.US_ASCII));
		} else {
			// For 7-bit text the length is given in characters, not bytes.
			b.write(body.length());
			b.writeBytes(pack(body));
		}
		return b.toByteArray();
	}

	/** GSM 7-bit packing; the characters used here have the same codes as in ASCII. */
	private static byte[] pack(String s) {
		// Rounds the bits up to whole bytes: 4 characters give 28 bits and (28 + 7) / 8 = 4 bytes.
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		for (int i = 0; i < s.length(); i++) {
			int bit = i * 7, v = s.charAt(i) & 0x7f;
			// The low bits go into the byte holding bit i*7, shifted to its offset. For i = 1 that
			// is bit 7, so one bit goes into byte 0.
			out[bit / 8] |= (byte) (v << (bit % 8));
			// A 7-bit value at offset k ends at bit k + 6, so it spills over when k > 1; for i = 1
			// the other six bits go to byte 1 as v >> 1.
			if (bit % 8 > 1)
				out[bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
		}
		return out;
	}

	/** Status code and body of a page the stand-in serves. */
	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int code = c.getResponseCode();
		// HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
		// are read from the error stream.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
