/*
 * Drives ActivityHome under Robolectric against the local stub server. On first launch a login
 * dialog appears; correct credentials bring up an OTP dialog, and a correct code stores a serial,
 * the SIM's IMSI and the user's own number before the featured pager and the ten-row app list fill
 * in. The tests also cover DataLayer.checkODPAccount as the subscriber id or stored IMSI changes,
 * the wrong-input paths, a changed SIM logging in without an OTP, and the home screen's arrows,
 * tabs, ad banner and notifications. Results arrive asynchronously, so the tests poll with
 * waitFor, and pager and names read the state back from the views.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager.PreferenceType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Registering the device and the home screen, and the account check they rest on. */
public class RegisterHomeTest extends AppTestBase {

	@Test
	public void registerThroughDialogsThenHomeLoads() throws Exception {
		// setupActivity runs the activity through resume; with nothing registered, the login
		// dialog is the first one shown.
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		Dialog login = ShadowDialog.getLatestDialog();
		submit(login, USER, PASS);
		// getLatestDialog returns the most recently shown dialog, so comparing it against the
		// login dialog detects that the OTP dialog has appeared.
		waitFor(() -> ShadowDialog.getLatestDialog() != login);
		assertFalse(login.isShowing());
		Dialog otp = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.otp_title), ((TextView) otp.findViewById(R.id.txtTitle)).getText().toString());
		((EditText) otp.findViewById(R.id.edtOTP)).setText(lastOtp(USER));
		otp.findViewById(R.id.ivOTP).performClick();
		// Home counts as ready when the list has ten rows and the pager has an adapter; names
		// stays empty while llApps is hidden, so a half-drawn screen never passes.
		waitFor(() -> names(home).size() == 10 && pager(home).getAdapter() != null);
		assertFalse(otp.isShowing());
		assertEquals(3, pager(home).getAdapter().getCount());
		assertEquals("Flashlight Plus", names(home).get(0));
		DataLayer dl = DataLayer.getInstance();
		// A successful OTP leaves a serial, the SIM's IMSI and the number as own number, which is
		// what makes checkODPAccount answer SERIALON.
		assertNotNull(dl.getPreference(PreferenceType.ODPSERIAL));
		assertEquals(IMSI, dl.getPreference(PreferenceType.IMSI));
		assertEquals(USER, dl.getPreference(PreferenceType.OWNNUMBER));
		assertSame(DataLayer.ODPSTATE.SERIALON, dl.checkODPAccount());

		// The saved password now differs from PASS, so after the stub expires the session the next
		// tab load cannot log in again silently and must raise the login dialog, titled
		// login_login rather than the OTP title.
		dl.saveCredentials(USER, "changed");
		control("http://localhost:8642/stub/expire");
		home.findViewById(R.id.rlFree).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != otp);
		assertEquals(home.getString(R.string.login_login), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void registerIgnoresEmptyFieldsAndShowsWrongPasswordAndWrongOtp() throws Exception {
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		Dialog login = ShadowDialog.getLatestDialog();
		// A blank password counts as empty: txtLogin is shown, and once the main looper idles
		// there is still no new dialog and no OTP issued for USER, which proves no request went
		// out.
		submit(login, USER, " ");
		assertEquals(View.VISIBLE, login.findViewById(R.id.txtLogin).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(login, ShadowDialog.getLatestDialog());
		assertNull(lastOtp(USER));

		// A wrong password raises an alert with err_login_wrongcredentials while the login dialog
		// stays open, so the user can retry in the same dialog.
		submit(login, USER, "wrong");
		waitFor(() -> ShadowDialog.getLatestDialog() != login);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(home.getString(R.string.err_login_wrongcredentials), message());
		assertTrue(login.isShowing());

		submit(login, USER, PASS);
		waitFor(() -> !login.isShowing());
		Dialog otp = ShadowDialog.getLatestDialog();
		((EditText) otp.findViewById(R.id.edtOTP)).setText("0" + lastOtp(USER));
		otp.findViewById(R.id.ivOTP).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != otp);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(home.getString(R.string.err_login_wrongotp), message());
		assertTrue(otp.isShowing());
		assertNull(DataLayer.getInstance().getPreference(PreferenceType.ODPSERIAL));
	}

	@Test
	public void changedSimLogsInWithoutOtpThenHome() throws Exception {
		// The account is registered under IMSI, then a different subscriber id is set before
		// launch, so the dialog opens with login_title.
		register(USER, PASS);
		setSim("415019999999999");
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.login_title), ((TextView) login.findViewById(R.id.txtTitle)).getText().toString());
		submit(login, USER, PASS);
		waitFor(() -> names(home).size() == 10);
		assertFalse(login.isShowing());
		// The login dialog is still the latest one, so no OTP dialog followed the login on the new
		// SIM.
		assertSame(login, ShadowDialog.getLatestDialog());
		assertEquals(USER, DataLayer.getInstance().getPreference(PreferenceType.USERNAME));
	}

	@Test
	public void checkODPAccountStates() throws Exception {
		DataLayer dl = DataLayer.getInstance();
		// With no registration the state is SERIALOFF, and register turns it into SERIALON.
		assertSame(DataLayer.ODPSTATE.SERIALOFF, dl.checkODPAccount());
		register(USER, PASS);
		assertSame(DataLayer.ODPSTATE.SERIALON, dl.checkODPAccount());
		assertEquals(USER, dl.getPreference(PreferenceType.USERNAME));
		// Without a subscriber id the state is WRONGSIM, and the check also clears the saved
		// username and cookie.
		setSim(null);
		assertSame(DataLayer.ODPSTATE.WRONGSIM, dl.checkODPAccount());
		assertNull(dl.getPreference(PreferenceType.USERNAME));
		assertNull(dl.getPreference(PreferenceType.COOKIE));
		setSim(IMSI);
		// The credentials are saved again so the next check can be seen clearing the password when
		// the stored IMSI is null.
		dl.saveCredentials(USER, PASS);
		dl.setPreference(PreferenceType.IMSI, null);
		assertSame(DataLayer.ODPSTATE.WRONGSIM, dl.checkODPAccount());
		assertNull(dl.getPreference(PreferenceType.PASSWORD));
	}

	@Test
	public void homeBannersTabsBottomBannerSyncAndUnreadCheck() throws Exception {
		// One unread recommendation and an installed package at version 2.0 give the home screen
		// an unread count and an updates notification to post.
		recommendToUser();
		install("com.example.puzzlesouk", "2.0");

		ActivityController<ActivityHome> c = Robolectric.buildActivity(ActivityHome.class).setup();
		ActivityHome home = c.get();
		ViewPager vp = pager(home);
		View left = home.findViewById(R.id.ivLeft), right = home.findViewById(R.id.ivRight);
		waitFor(() -> vp.getAdapter() != null && names(home).size() == 10);
		assertEquals(3, vp.getAdapter().getCount());
		// On the first page the left arrow is invisible; on the last page the right arrow is.
		assertEquals(View.INVISIBLE, left.getVisibility());
		right.performClick();
		assertEquals(1, vp.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		// Of these two taps, the first moves from page 1 to page 2 and the second, on the last
		// page, stays there, because the three-banner adapter ends at index 2.
		right.performClick();
		assertEquals(2, vp.getCurrentItem());
		assertEquals(View.INVISIBLE, right.getVisibility());
		left.performClick();
		left.performClick();
		assertEquals(0, vp.getCurrentItem());
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());

		assertEquals(List.of("Flashlight Plus", "ChatLine", "Cedar Racing"), names(home).subList(0, 3));
		// The Free tab replaces the list, putting Battery Saver third, and while selected its
		// button is no longer clickable.
		home.findViewById(R.id.rlFree).performClick();
		waitFor(() -> names(home).size() == 10 && names(home).get(2).equals("Battery Saver"));
		assertFalse(names(home).contains("Cedar Racing"));
		assertFalse(home.findViewById(R.id.rlFree).isClickable());
		home.findViewById(R.id.rlNew).performClick();
		waitFor(() -> names(home).size() == 10 && names(home).get(0).equals("Comedy Clips"));
		assertEquals("Falafel Rush", names(home).get(1));
		// Top then New again reloads the same New list, with Comedy Clips first.
		home.findViewById(R.id.rlTop).performClick();
		home.findViewById(R.id.rlNew).performClick();
		waitFor(() -> names(home).size() == 10 && names(home).get(0).equals("Comedy Clips"));

		View ad = home.findViewById(R.id.ivAdd);
		// The ad banner gets its click listener only after its data arrives; a tap then opens an
		// ACTION_VIEW intent on the promo URL.
		waitFor(() -> ad.hasOnClickListeners());
		ad.performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8642/promo/b1", view.getDataString());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both the unread-count and updates notifications post on their own; the unread one reads
		// "1 " followed by the recommended-apps string.
		waitFor(() -> shadowOf(nm).getNotification(Environment.UNREADRECNOT) != null
				&& shadowOf(nm).getNotification(Environment.UPDATESNOT) != null);
		assertEquals("1 " + home.getString(R.string.appslist_recommendedapps),
				shadowOf(shadowOf(nm).getNotification(Environment.UNREADRECNOT)).getContentText().toString());

		// the arrow taps scheduled a banner restart; once the screen is destroyed none is pending
		Field restart = ActivityHome.class.getDeclaredField("thAutoBannerStop");
		// thAutoBannerStop is private, so reflection reads the thread; after destroy the test
		// allows it 2000 ms to end and expects it not to be alive.
		restart.setAccessible(true);
		c.destroy();
		Thread t = (Thread) restart.get(home);
		t.join(2000);
		assertFalse(t.isAlive());
	}

	/**
	 * A null subscriber id stands for a missing SIM, which checkODPAccount reports as WRONGSIM.
	 */
	private void setSim(String imsi) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	private static ViewPager pager(ActivityHome home) {
		return (ViewPager) home.findViewById(R.id.vpFeaturedApps);
	}

	/**
	 * Reads the app names row by row, and returns an empty list while llApps is not visible, so
	 * waits cannot pass on hidden stale rows.
	 */
	private static List<String> names(ActivityHome home) {
		LinearLayout ll = (LinearLayout) home.findViewById(R.id.llApps);
		List<String> names = new ArrayList<String>();
		if (ll.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ll.getChildCount(); i++)
				names.add(((TextView) ll.getChildAt(i).findViewById(R.id.txtAppName)).getText().toString());
		return names;
	}
}
