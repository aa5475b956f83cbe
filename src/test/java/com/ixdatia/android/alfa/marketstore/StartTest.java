/*
 * Holds two Robolectric tests of the home screen. On a first start, the login dialog must show
 * above home while home's own title is already set. After registration, the slider menu must start
 * the About activity, whose Home row finishes it with a result naming the home class. The second
 * test hands that result back to home itself through receiveResult, because Robolectric does not
 * deliver results between activities on its own, and then checks that home keeps running.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen and the slider menu. */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsRegisterDialogOverHome() throws Exception {
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
		assertEquals(home.getString(R.string.login_title), title.getText().toString());
		assertEquals(home.getString(R.string.tabtitle_home), text(home, R.id.txtCurrentView));
	}

	@Test
	public void sliderMenuGoesToAboutAndBackHome() throws Exception {
		register(USER, PASS);
		ActivityController<ActivityHome> homeController = Robolectric.buildActivity(ActivityHome.class).setup();
		ActivityHome home = homeController.get();
		home.findViewById(R.id.ivMenuBars).performClick();
		// The About row is clicked only after the menu reports open and isSliderMoving has
		// cleared, so the click does not land during the slide.
		waitFor(() -> home.sliderMenu.isOpen() && !home.isSliderMoving);
		home.findViewById(R.id.rlAbout).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityAbout.class.getName(), started.getComponent().getClassName());

		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, started).setup().get();
		about.findViewById(R.id.rlHome).performClick();
		assertTrue(about.isFinishing());
		Intent result = shadowOf(about).getResultIntent();
		assertEquals(ActivityHome.class.getName(), result.getStringExtra("close"));
		// Delivers About's result code and intent as if About had returned; a close extra naming
		// the home class must not finish home.
		shadowOf(home).receiveResult(started, shadowOf(about).getResultCode(), result);
		assertTrue(!home.isFinishing());
	}
}
