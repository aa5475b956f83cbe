/*
 * Robolectric tests of buying, downloading, installing, updating and uninstalling from the
 * app-details screen. They cover the login dialog, the charge confirmation, a download into the
 * external cache, the hand-off to AlfaODPService which starts the package installer, the deletion
 * of the APK through a scheduled alarm, and the screen's reaction to package added and removed
 * broadcasts. Two tests hold DataLayer's private lockCookie monitor through reflection. This
 * blocks a download at its session check while Back is pressed, so the cancel-download dialog
 * appears at a known point. Server-side effects are read back through the notifications control
 * endpoint, and the DataLayer's "applog" file is read directly.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.zenretor.android.agilialib.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Buy, download, install, update and uninstall; package added / removed. */
public class InstallTest extends AppTestBase {
	/**
	 * Package installed and removed for app 101 in these tests.
	 */
	private static final String CHESS = "com.example.chessmaster";

	@Test
	public void paidAppRefusedUntilPaidThenDownloadPausesAndStartsInstaller() throws Exception {
		File cache = app.getExternalCacheDir();
		File leftover = new File(cache, "old.apk"), other = new File(cache, "notes.txt");
		assertTrue(leftover.createNewFile() && other.createNewFile());
		register(USER, PASS);
		// Registering clears leftover .apk files from the external cache but leaves other files,
		// as the next assertion shows.
		waitFor(() -> !leftover.exists());
		assertTrue(other.exists());

		ActivityAppDetails a = open("102");
		assertEquals("Buy", text(a, R.id.txtPurchase));
		a.findViewById(R.id.ivPurchase).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		EditText pass = login.findViewById(R.id.edtPassword);
		pass.setText("wrong");
		login.findViewById(R.id.ivLogin).performClick();
		// A wrong password opens a new message dialog, so the test waits until the latest dialog
		// is no longer the login one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login);
		assertEquals("Wrong password.", message());
		// The same login dialog is used again with the right password.
		pass.setText(PASS);
		login.findViewById(R.id.ivLogin).performClick();
		waitFor(() -> !login.isShowing());
		assertEquals("You will be charged", text(a, R.id.txtCharged));
		assertEquals("$1.99", text(a, R.id.txtChargePrice));
		a.findViewById(R.id.ivAcceptDownload).performClick();
		// Accepting before the server has a purchase record fails, and the message names the app
		// and its price.
		waitFor(() -> message().startsWith("Your purchase of Cedar Racing ($1.99) could not be completed"));
		assertEquals("The download failed.", text(a, R.id.txtCharged));

		// Records the purchase of app 102 for USER on the server, so the next attempt can go
		// through.
		control("http://localhost:8642/stub/buy?user=" + USER + "&aid=102");
		a.findViewById(R.id.llTransparent).performClick();
		a.findViewById(R.id.ivPurchase).performClick();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Field lock = DataLayer.class.getDeclaredField("lockCookie");
		lock.setAccessible(true);
		synchronized (lock.get(DataLayer.getInstance())) { // holds the download at its session check until Back is in
			a.findViewById(R.id.ivAcceptDownload).performClick();
			a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		}
		// The dialog opened by Back while the download was held.
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		File apk = new File(cache, "102.apk");
		waitFor(apk::exists);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		ProgressBar progress = a.findViewById(R.id.pbDownloadProgress);
		// While that dialog is open, the APK file exists but progress is still 0 and no service
		// has started, so the download waits on the dialog.
		assertEquals(0, progress.getProgress());
		assertNull(shadowOf(app).peekNextStartedService());
		// Dismissing the dialog with its cancel button lets the download finish: progress reaches
		// 100 and the service is started.
		check.findViewById(R.id.ivCancel).performClick();
		Intent service = startedService();
		assertEquals(100, progress.getProgress());
		// The server notification reads user, action, aid, version and title in that order.
		assertTrue(notifications().contains(USER + " download 102 1.4 Cedar Racing"));
		assertEquals(AlfaODPService.ServiceStartCmd.INSTALLAPK.ordinal(), service.getIntExtra("start", -1));

		// Runs the service with the intent it was started with, using flags 0 and start id 1.
		Robolectric.buildService(AlfaODPService.class, service).create().startCommand(0, 1);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		// The installer is asked to view the APK file by its URI, with the package-archive MIME
		// type.
		assertEquals("application/vnd.android.package-archive", installer.getType());
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The alarm's PendingIntent is unwrapped and its saved intent is handed to AlarmReceiver,
		// which deletes the APK.
		Intent delete = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		new AlarmReceiver().onReceive(app, delete);
		waitFor(() -> !apk.exists());
	}

	@Test
	public void purchaseLoginCancelledWhileCheckingStaysCancelled() throws Exception {
		register(USER, PASS);
		ActivityAppDetails a = open("101");
		a.findViewById(R.id.ivPurchase).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.edtPassword)).setText(PASS);
		// the cancel is queued first, so the check's answer always comes after it
		login.cancel();
		login.findViewById(R.id.ivLogin).performClick();
		// The login check still runs to its end, but after the cancel it must not go on to the
		// charge screen, so the purchase button stays shown.
		waitFor(() -> login.findViewById(R.id.rlProgress).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivPurchase).getVisibility());
	}

	@Test
	public void freeAppInstalledAndRemovedFollowsPackageBroadcasts() throws Exception {
		register(USER, PASS);
		// A controller is kept so that this screen's lifecycle can be driven next to a second
		// details screen.
		ActivityController<ActivityAppDetails> c = openController("101");
		ActivityAppDetails a = c.get();
		assertEquals("Get it free", text(a, R.id.txtPurchase));
		a.findViewById(R.id.ivPurchase).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.edtPassword)).setText(PASS);
		login.findViewById(R.id.ivLogin).performClick();
		waitFor(() -> !login.isShowing());
		// For a free app the charge line is empty and the price reads "Free".
		assertEquals("", text(a, R.id.txtCharged));
		assertEquals("Free", text(a, R.id.txtChargePrice));
		a.findViewById(R.id.ivAcceptDownload).performClick();
		startedService();
		waitFor(() -> "Download".equals(text(a, R.id.txtPurchase)));

		((LinearLayout) a.findViewById(R.id.llRecommendedRow1)).getChildAt(0).findViewById(R.id.rlAppPic).performClick();
		// A second details screen is opened from a recommended tile. Both screens are paused and
		// resumed, and the second is destroyed; the broadcast below must still update the first.
		Intent recommended = shadowOf(a).getNextStartedActivityForResult().intent;
		c.pause();
		ActivityController<ActivityAppDetails> other = Robolectric.buildActivity(ActivityAppDetails.class, recommended).setup();
		other.pause();
		c.resume();
		other.stop().destroy();
		// The package is installed before the broadcast, so the screen finds it when it checks.
		install(CHESS, "2.0");
		broadcast(Intent.ACTION_PACKAGE_ADDED, CHESS);
		waitFor(() -> "Uninstall".equals(text(a, R.id.txtPurchase)));
		// The rating section is shown only while the app is installed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlYourRating).getVisibility());
		waitFor(() -> notifications().contains(USER + " install 101"));

		a.findViewById(R.id.ivPurchase).performClick();
		Intent uninstall = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Uninstall asks the system to delete the package through a package: URI.
		assertEquals("package:" + CHESS, uninstall.getDataString());
		// The package is removed before the broadcast, as the system would do.
		shadowOf(app.getPackageManager()).deletePackage(CHESS);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, CHESS);
		waitFor(() -> "Download".equals(text(a, R.id.txtPurchase)));
		assertEquals(View.GONE, a.findViewById(R.id.rlYourRating).getVisibility());
		// After removal the support line is still filled from the app's details.
		assertEquals("Support: support@cedargames.example.com", text(a, R.id.txtSupport));
	}

	@Test
	public void olderInstalledVersionShowsUpdateWhichDownloadsWithoutPurchase() throws Exception {
		install("com.example.puzzlesouk", "1.0");
		register(USER, PASS);
		ActivityAppDetails a = open("103");
		// An installed version older than the store's shows "Update".
		assertEquals("Update", text(a, R.id.txtPurchase));
		a.findViewById(R.id.ivPurchase).performClick();
		// An update skips the login dialog and starts the download straight away, into the cache
		// file named by aid.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(new File(app.getExternalCacheDir(), "103.apk").getPath(), startedService().getStringExtra("path"));
		// A newer installed version counts as current, so the button turns to "Uninstall".
		install("com.example.puzzlesouk", "2.1");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.puzzlesouk");
		waitFor(() -> "Uninstall".equals(text(a, R.id.txtPurchase)));
	}

	@Test
	public void backOnTheCancelDownloadCheckResumesTheDownload() throws Exception {
		install("com.example.puzzlesouk", "1.0");
		register(USER, PASS);
		ActivityAppDetails a = open("103");
		Field lock = DataLayer.class.getDeclaredField("lockCookie");
		lock.setAccessible(true);
		// Holding the monitor makes the update download wait while Back opens the cancel-download
		// dialog.
		synchronized (lock.get(DataLayer.getInstance())) { // holds the download at its session check until Back is in
			a.findViewById(R.id.ivPurchase).performClick();
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		// Back on that dialog lets the download go on, so the service starts with the APK path.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertEquals(new File(app.getExternalCacheDir(), "103.apk").getPath(), startedService().getStringExtra("path"));
	}

	@Test
	public void applogEntryIsReadBackByAFreshDataLayerUntilRemoved() throws Exception {
		register(USER, PASS);
		// A null listener is accepted; progress is then only seen through the service and the
		// applog file.
		DataLayer.getInstance().addAPKDownloadWorker(details("101"), null);
		startedService();
		// The applog file holds the entry as JSON, marked not installed after the download.
		assertTrue(applog().contains("\"installed\":false"));
		fresh();
		// After fresh(), the added broadcast must still find the app by its applog entry: the
		// install is reported and the entry is marked installed.
		broadcast(Intent.ACTION_PACKAGE_ADDED, CHESS);
		waitFor(() -> notifications().contains(USER + " install 101"));
		waitFor(() -> applog().contains("\"installed\":true"));
		fresh();
		broadcast(Intent.ACTION_PACKAGE_REMOVED, CHESS);
		// The removed broadcast drops the entry, leaving an empty JSON array.
		waitFor(() -> applog().equals("[]"));
	}

	@Test
	public void cancelledDownloadReportsErrorAndNextDownloadRuns() throws Exception {
		register(USER, PASS);
		DataLayer dl = DataLayer.getInstance();
		ApplicationInfo chess = details("101");
		// The listener appends from the download worker while waitFor reads, so a concurrent list
		// is used.
		List<Object> events = new CopyOnWriteArrayList<>();
		DataLayer.IDownloadListener listener = new DataLayer.IDownloadListener() {
			public void onDownloadComplete(String filePath) { events.add(filePath); }
			public void onProgress(int percent) { events.add(percent); }
			public void onDownloadError(Result res) { events.add(res.getCode()); }
		};
		dl.addAPKDownloadWorker(chess, listener);
		// Cancelling right after queuing gives a single error event and starts no service.
		dl.cancelDownload();
		waitFor(() -> events.size() == 1);
		assertEquals(Result.CODE.ERROR, events.get(0));
		assertNull(shadowOf(app).peekNextStartedService());

		// The same worker queue accepts another download after the cancel, and it runs to the end.
		dl.addAPKDownloadWorker(chess, listener);
		startedService();
		String path = new File(app.getExternalCacheDir(), "101.apk").getPath();
		// The last event is the finished file path, and the one before it is the 100 percent
		// progress.
		waitFor(() -> path.equals(events.get(events.size() - 1)));
		assertEquals(100, events.get(events.size() - 2));
	}

	/** Robolectric leaves the manifest filter's data scheme out, so the broadcast is handed over as the system would. */
	private void broadcast(String action, String pkg) {
		// The package name goes in a package: data URI, as in the system's broadcast.
		new PackageReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
	}

	private Intent startedService() throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// The service intent is taken from the queue once it appears, so each call consumes one
		// start.
		return shadowOf(app).getNextStartedService();
	}

	private String applog() throws Exception {
		// Reads the DataLayer's "applog" file from the app's private files as UTF-8.
		try (InputStream in = app.openFileInput("applog")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String notifications() throws Exception {
		// Returns the server's notification log as text, which callers search for entries.
		return control("http://localhost:8642/stub/notifications");
	}
}
