/*
 * Covers the session and notification rules. After the stub expires a session, the app either logs
 * in again silently with the saved credentials or raises the login dialog, and cancelling that
 * dialog finishes the home screen. A custom authenticator listener drives DataLayer directly, the
 * stored notification time governs when getTAFUnreadCount posts, and notification taps are
 * followed through the service they start into ActivityHome or ActivityAppsList. A loaded home
 * shows Cedar Racing as the third of ten rows, and the Free tab puts Battery Saver there, which is
 * how thirdName detects each load.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager.PreferenceType;
import com.zenretor.android.agilialib.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;

/** The session and notifications, and the session and unread-count rules. */
public class SessionNotificationTest extends AppTestBase {

	@Test
	public void expiredSessionLogsInAgainWithSavedCredentials() throws Exception {
		ActivityHome home = homeLoaded();
		control("http://localhost:8642/stub/expire?user=" + USER);
		home.findViewById(R.id.rlFree).performClick();
		// The Free tab loading with no dialog shown means the saved credentials renewed the
		// expired session silently.
		waitFor(() -> thirdName(home).equals("Battery Saver"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void expiredSessionWithoutCredentialsAsksWithLoginDialog() throws Exception {
		ActivityHome home = homeLoaded();
		Dialog login = loginAfterExpiryWithoutCredentials(home);
		assertEquals(home.getString(R.string.login_login), ((TextView) login.findViewById(R.id.txtTitle)).getText().toString());
		submit(login, USER, "wrong");
		waitFor(() -> ShadowDialog.getLatestDialog() != login);
		// After an expiry, a wrong password reports err_login_wrongpassword, not the
		// err_login_wrongcredentials shown during registration.
		assertEquals(home.getString(R.string.err_login_wrongpassword), message());
		submit(login, USER, PASS);
		waitFor(() -> !login.isShowing() && thirdName(home).equals("Battery Saver"));
		assertEquals(USER, DataLayer.getInstance().getPreference(PreferenceType.USERNAME));
		assertFalse(home.isFinishing());
	}

	@Test
	public void loginDialogCancelledWhileLoggingInStaysCancelled() throws Exception {
		ActivityHome home = homeLoaded();
		Dialog login = loginAfterExpiryWithoutCredentials(home);
		submit(login, USER, PASS);
		// The dialog is cancelled while the correct login is still in flight; once the progress
		// panel is gone the home screen is finishing, so the cancel wins over the login's success.
		login.cancel();
		waitFor(() -> login.findViewById(R.id.rlProgress).getVisibility() == View.GONE);
		assertTrue(home.isFinishing());
	}

	/** Forgets the saved credentials, expires the session and opens a tab: the login dialog asks. */
	private static Dialog loginAfterExpiryWithoutCredentials(ActivityHome home) throws Exception {
		// Clearing both saved fields leaves nothing to log in with, so the expiry must end in the
		// login dialog.
		DataLayer.getInstance().setPreference(PreferenceType.USERNAME, null);
		DataLayer.getInstance().setPreference(PreferenceType.PASSWORD, null);
		control("http://localhost:8642/stub/expire?user=" + USER);
		home.findViewById(R.id.rlFree).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rejectedSavedPasswordAsksAuthenticatorAndCancelFails() throws Exception {
		register(USER, PASS);
		DataLayer dl = DataLayer.getInstance();
		dl.saveCredentials(USER, "changed");
		control("http://localhost:8642/stub/expire");
		// A one-element array lets the anonymous listener read a flag the test flips between the
		// two calls.
		final boolean[] done = { false };
		dl.setAuthenticatorListener(new DataLayer.IAuthenticationListener() {
			public void onLoginRequest(DataLayer.ILoginDialogResult r) {
				if (done[0]) {
					dl.login(USER, PASS);
					r.onDone();
				} else
					r.onDialogCancelled();
			}
			public long getTime() { return 1; }
		});
		// The first listener call cancels, so the request fails with ERROR and a null result;
		// after the flag flips, the listener logs in with PASS and calls onDone, and the same call
		// returns ten apps.
		Result res = dl.getTopApps(DataLayer.APPSSORT.TOP, 0, 10);
		assertSame(Result.CODE.ERROR, res.getCode());
		assertNull(res.getRet());
		done[0] = true;
		res = dl.getTopApps(DataLayer.APPSSORT.TOP, 0, 10);
		assertSame(Result.CODE.SUCCESS, res.getCode());
		assertEquals(10, ((ArrayList<?>) res.getRet()).size());
	}

	@Test
	public void unreadCountNotifiesAndWaitsSixHours() throws Exception {
		register(USER, PASS);
		DataLayer dl = DataLayer.getInstance();
		// Before any recommendation the count is null and the stored notification time is still 0.
		assertNull(dl.getTAFUnreadCount().getRet());
		assertEquals(0L, dl.getPreference(PreferenceType.UNREADRECOMMENDATIONSNOTIFICATIONTIME));
		assertNull(notification(Environment.UNREADRECNOT));
		recommendToUser();
		assertEquals("1", dl.getTAFUnreadCount().getRet());
		assertEquals("1 " + app.getString(R.string.appslist_recommendedapps),
				shadowOf(notification(Environment.UNREADRECNOT)).getContentText().toString());
		// Right after a notification the stored time is recent, so even with one unread the next
		// call returns null and posts nothing.
		nm().cancelAll();
		assertNull(dl.getTAFUnreadCount().getRet());
		assertNull(notification(Environment.UNREADRECNOT));
		// Setting the stored time to the timeout plus 1000 ms in the past makes the count "1"
		// return and the notification post again.
		dl.setPreference(PreferenceType.UNREADRECOMMENDATIONSNOTIFICATIONTIME,
				new Date().getTime() - Environment.UNREADRECOMMENDATIONSNOTIFICATIONTIMEOUT - 1000);
		assertEquals("1", dl.getTAFUnreadCount().getRet());
		assertTrue(notification(Environment.UNREADRECNOT) != null);
	}

	@Test
	public void notificationTapStartsTheAppWhenNotRunning() throws Exception {
		recommendToUser();
		DataLayer.getInstance().getTAFUnreadCount();
		Intent home = tap(Environment.UNREADRECNOT);
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		assertEquals("recommendations", home.getStringExtra("target"));
		// NEW_TASK is set because the intent starts an activity from outside an activity context.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A home started with target "recommendations" goes straight on to ActivityAppsList with
		// the RECOMMENDED type.
		ActivityHome started = Robolectric.buildActivity(ActivityHome.class, home).setup().get();
		Intent list = shadowOf(started).getNextStartedActivity();
		assertEquals(ActivityAppsList.class.getName(), list.getComponent().getClassName());
		assertEquals(DataLayer.APPSLISTTYPE.RECOMMENDED.getValue(), list.getIntExtra("type", -1));
	}

	@Test
	public void notificationTapWhileRunningOpensThroughTheActivity() throws Exception {
		register(USER, PASS);
		install("com.example.puzzlesouk", "2.0");
		ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
		// RUNNINGAPP is true while home is resumed; the test also waits for notification 3, whose
		// tap opens the browser on the APK download URL.
		waitFor(() -> (Boolean) DataLayer.getInstance().getPreference(PreferenceType.RUNNINGAPP)
				&& notification(Environment.UPDATESNOT) != null && notification(3) != null);
		// While home is running, the tap opens the updates list directly; once home is paused, the
		// same tap goes through ActivityHome with target "updates".
		Intent list = tap(Environment.UPDATESNOT);
		assertEquals(ActivityAppsList.class.getName(), list.getComponent().getClassName());
		assertEquals(DataLayer.APPSLISTTYPE.UPDATES.getValue(), list.getIntExtra("type", -1));

		controller.pause();
		Intent home = tap(Environment.UPDATESNOT);
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		assertEquals("updates", home.getStringExtra("target"));

		notification(3).contentIntent.send();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8642/download/100.apk", browser.getDataString());
	}

	/** Fires the notification's tap, runs the service it starts and returns the activity started then. */
	private Intent tap(int id) throws Exception {
		notification(id).contentIntent.send();
		runService();
		// The array holds the intent, because the lambda cannot assign to a local variable.
		Intent[] started = { null };
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	private ActivityHome homeLoaded() throws Exception {
		register(USER, PASS);
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		waitFor(() -> thirdName(home).equals("Cedar Racing"));
		return home;
	}

	private static String thirdName(ActivityHome home) {
		LinearLayout ll = (LinearLayout) home.findViewById(R.id.llApps);
		// Returns "" until the list has exactly ten rows, so callers wait for a full reload.
		return ll.getChildCount() == 10 ? ((TextView) ll.getChildAt(2).findViewById(R.id.txtAppName)).getText().toString() : "";
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification(int id) {
		return shadowOf(nm()).getNotification(id);
	}
}
