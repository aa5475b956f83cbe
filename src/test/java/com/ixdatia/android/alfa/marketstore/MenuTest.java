/*
 * Robolectric tests of the home screen's slider menu and the navigation it drives. Each test
 * registers and builds the home activity, keeping its controller so that the lifecycle can be
 * stepped. Menu entries start screens for result with request code 100. Going home from a deeper
 * screen works by finishing with a "close" extra naming ActivityHome: each caller gets that result
 * through receiveResult and passes it on. Environment.history is a static map. One test empties it
 * to check that the apps screen can still unwind from its saved instance state.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixdatia.android.alfa.marketstore.data.DataLayer.APPSLISTTYPE;
import com.ixdatia.android.alfa.marketstore.data.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.HashMap;

/** The slider menu: opening, its entries, unwinding, search and footer links. */
public class MenuTest extends AppTestBase {
	/**
	 * Kept so tests can pause and resume home.
	 */
	private ActivityController<ActivityHome> homeC;
	private ActivityHome home;

	@Before
	public void openHome() throws Exception {
		register(USER, PASS);
		homeC = Robolectric.buildActivity(ActivityHome.class).setup();
		home = homeC.get();
	}

	@Test
	public void menuOpensClosesAndBackClosesItFirst() throws Exception {
		home.findViewById(R.id.ivMenuBars).performClick();
		// The slider animates, so tests wait for it to stop moving as well as for its open state.
		waitFor(() -> home.sliderMenu.isOpen() && !home.isSliderMoving);
		home.findViewById(R.id.ivMenuBars).performClick();
		waitFor(() -> !home.sliderMenu.isOpen() && !home.isSliderMoving);
		home.findViewById(R.id.ivMenuBars).performClick();
		waitFor(() -> home.sliderMenu.isOpen() && !home.isSliderMoving);
		// Back is consumed while the menu is open: it closes the menu and the activity does not
		// finish.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(home.sliderMenu.isOpen());
		assertFalse(home.isFinishing());
		home.findViewById(R.id.ivMenuBars).performClick();
		waitFor(() -> home.sliderMenu.isOpen() && !home.isSliderMoving);
		// A pause and resume closes a menu that was left open.
		homeC.pause().resume();
		assertFalse(home.sliderMenu.isOpen());
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		// The entry for the current screen is not clickable.
		assertFalse(home.findViewById(R.id.rlHome).isClickable());
		int[] entries = { R.id.rlApps, R.id.rlMyProfile, R.id.rlAbout, R.id.rlOffers, R.id.rlMore };
		Class<?>[] screens = { ActivityApps.class, ActivityMyProfile.class, ActivityAbout.class, ActivityOffers.class, ActivityMore.class };
		for (int n = 0; n < entries.length; n++) {
			home.findViewById(entries[n]).performClick();
			IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
			assertEquals(screens[n].getName(), started.intent.getComponent().getClassName());
			// Every menu entry uses request code 100.
			assertEquals(100, started.requestCode);
		}
		assertFalse(home.isFinishing());
	}

	@Test
	public void homeFromAboutUnwindsThroughApps() throws Exception {
		home.findViewById(R.id.rlApps).performClick();
		Intent toApps = shadowOf(home).getNextStartedActivityForResult().intent;
		ActivityApps apps = Robolectric.buildActivity(ActivityApps.class, toApps).setup().get();
		apps.findViewById(R.id.rlAbout).performClick();
		Intent toAbout = shadowOf(apps).getNextStartedActivityForResult().intent;
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, toAbout).setup().get();

		about.findViewById(R.id.rlHome).performClick();
		// Home from About finishes About, and its result is passed to the apps screen by hand.
		assertTrue(about.isFinishing());
		shadowOf(apps).receiveResult(toAbout, Activity.RESULT_OK, shadowOf(about).getResultIntent());
		assertTrue(apps.isFinishing());
		// The apps screen finishes too and passes on the "close" extra naming ActivityHome.
		assertEquals(ActivityHome.class.getName(), shadowOf(apps).getResultIntent().getStringExtra("close"));
		shadowOf(home).receiveResult(toApps, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
		// Home is the target of the close, so it does not finish.
		assertFalse(home.isFinishing());
	}

	@Test
	public void historySurvivesProcessDeath() throws Exception {
		ActivityController<ActivityApps> c = Robolectric.buildActivity(ActivityApps.class).setup();
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		// Replacing the static map with an empty one is how the test models a process restart.
		Environment.history = new HashMap<String, Integer>();
		// The screen is rebuilt from the saved bundle alone, and the Home click must still unwind.
		ActivityApps apps = Robolectric.buildActivity(ActivityApps.class).setup(saved).get();
		apps.findViewById(R.id.rlHome).performClick();
		assertTrue(apps.isFinishing());
		assertEquals(ActivityHome.class.getName(), shadowOf(apps).getResultIntent().getStringExtra("close"));
	}

	@Test
	public void closedScreenIsStartedAfresh() throws Exception {
		home.findViewById(R.id.rlAbout).performClick();
		Intent toAbout = shadowOf(home).getNextStartedActivityForResult().intent;
		ActivityController<ActivityAbout> about = Robolectric.buildActivity(ActivityAbout.class, toAbout).setup();
		about.get().onBackPressed();
		about.pause().stop().destroy();
		// About was closed by Back, so home gets a cancelled result with no data.
		shadowOf(home).receiveResult(toAbout, Activity.RESULT_CANCELED, null);
		home.findViewById(R.id.rlAbout).performClick();
		assertFalse(home.isFinishing());
		// Opening About again starts a new instance, and home stays open.
		assertEquals(ActivityAbout.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void searchFieldOpensResultsAndIgnoresBlank() throws Exception {
		EditText edt = (EditText) home.findViewById(R.id.edtSearch);
		edt.setText("chess");
		home.findViewById(R.id.ivSearch).performClick();
		assertSearch("chess");
		// Leading and trailing spaces are trimmed before the query is sent.
		edt.setText("  puzzle ");
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertSearch("puzzle");
		edt.setText("   ");
		home.findViewById(R.id.ivSearch).performClick();
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A blank query is ignored by both the button and the keyboard action; one second of
		// idling confirms that nothing was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void footerLinksOpenSocialPages() throws Exception {
		int[] icons = { R.id.ivYoutube, R.id.ivTwitter, R.id.ivFacebook };
		String[] pages = { "https://www.youtube.com/", "https://twitter.com/", "https://www.facebook.com/" };
		for (int n = 0; n < icons.length; n++) {
			home.findViewById(icons[n]).performClick();
			Intent i = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(pages[n], i.getDataString());
		}
		// Each icon starts exactly one view intent, and nothing else is left queued.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private void assertSearch(String query) {
		// Runs main-looper work posted up to 250 ms ahead before reading the started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		Intent i = started.intent;
		assertEquals(ActivityAppsList.class.getName(), i.getComponent().getClassName());
		assertEquals(APPSLISTTYPE.SEARCH.getValue(), i.getIntExtra("type", -1));
		assertEquals(query, i.getStringExtra("query"));
	}
}
