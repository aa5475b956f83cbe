/*
 * Checks the app details page and app sync end to end against the store that AppTestBase starts
 * and resets before each test. The first test registers, opens app 101's details page and checks
 * its texts, link colours, screenshot pages, recommended rows, expandable description and the
 * developer and support links. The second installs two packages, syncs, then removes one and syncs
 * again to see how each app's state follows the device's packages.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo.APPSTATE;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;

import org.junit.Test;

import java.util.List;

/** The app details page and the sync that gives it the app's state. */
public class AppDetailsTest extends AppTestBase {

	@Test
	public void detailsShowAppScreenshotsRecommendedAndOpenDeveloperAndSupport() throws Exception {
		register(USER, PASS);
		ActivityAppDetails a = open("101");
		ImageView icon = a.findViewById(R.id.ivApp);
		// The icon downloads in the background and is posted to the main looper, so the looper is
		// run until the bitmap arrives.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals("Chess Master", text(a, R.id.txtAppName));
		assertEquals("Cedar Games", text(a, R.id.txtCompany));
		assertEquals("Price: Free", text(a, R.id.txtPrice));
		assertEquals("Version: 2.0", text(a, R.id.txtVersion));
		assertEquals("Reviews: 820", text(a, R.id.txtUserreviews));
		assertEquals("Get it free", text(a, R.id.txtPurchase));
		// colour() reads the first ForegroundColorSpan of the text, so this holds only if the link
		// part carries that span.
		assertEquals(0xff828b90, colour(a, R.id.txtDeveloperName));
		assertEquals(0xff828b90, colour(a, R.id.txtSupport));
		// The screenshots adapter makes one page per screenshot URL, so app 101 has three
		// screenshot URLs.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.vpScreenshots)).getAdapter().getCount());
		LinearLayout row1 = a.findViewById(R.id.llRecommendedRow1);
		LinearLayout row2 = a.findViewById(R.id.llRecommendedRow2);
		assertEquals(3, row1.getChildCount());
		assertEquals("Cedar Racing", ((TextView) row1.getChildAt(0).findViewById(R.id.txtAppName)).getText().toString());
		assertEquals(View.VISIBLE, row2.getVisibility());

		TextView description = a.findViewById(R.id.txtDescription);
		// The description starts cut short and ends in "... more"; the click below shows it in
		// full.
		assertTrue(description.getText().toString().endsWith("... more"));
		description.performClick();
		assertTrue(description.getText().toString().endsWith("blitz and rapid tournaments."));

		a.findViewById(R.id.llDeveloper).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://cedargames.example.com", web.getDataString());
		a.findViewById(R.id.txtSupport).performClick();
		// The mail intent comes wrapped in the started intent's EXTRA_INTENT, as a chooser carries
		// it.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@cedargames.example.com", mail.getDataString());
	}

	@Test
	public void syncMarksUpdateInstalledAndDownloadedFromInstalledPackages() throws Exception {
		install("com.example.puzzlesouk", "1.0");
		install("com.example.flashlightplus", "1.8");
		register(USER, PASS);
		DataLayer dl = DataLayer.getInstance();
		List<ApplicationInfo> list = (List<ApplicationInfo>) dl.syncApps(true, false, false).getRet();
		assertEquals("103", list.get(0).getUuid());
		// The sync result is ordered so that app 103 comes first, marked as an update with its
		// purchase id.
		assertEquals(APPSTATE.UPDATE, list.get(0).getAppState());
		assertEquals("P1001", list.get(0).getPurchaseID());
		assertEquals(APPSTATE.INSTALLED, list.get(1).getAppState());

		// Removing puzzlesouk turns the first entry from UPDATE to DOWNLOADED, while the other app
		// stays INSTALLED.
		shadowOf(app.getPackageManager()).deletePackage("com.example.puzzlesouk");
		list = (List<ApplicationInfo>) dl.syncApps(false, false, false).getRet();
		assertEquals(APPSTATE.DOWNLOADED, list.get(0).getAppState());
		assertEquals(APPSTATE.INSTALLED, list.get(1).getAppState());
	}
}
