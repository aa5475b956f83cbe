/*
 * Robolectric tests of the catalogue screens. The tests cover the categories dialog opened from
 * home, the apps grid screen with its filters and category spinner, and the apps list screen in
 * each of its list types, all backed by the local HTTP API on port 8642. The @Before method
 * registers a device, so every test starts signed in. The helpers read what is drawn: rows renders
 * each adapter position and joins view texts, grid collects the visible tiles of given row
 * containers, and shown waits for loading to end before reading the two main rows. login and get
 * call the API directly with a session cookie to set up server state, and scrollToEnd checks that
 * paging reaches a row count and then stops there.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.DataLayer.APPSLISTFILTER;
import com.ixdatia.android.alfa.marketstore.data.DataLayer.APPSLISTTYPE;
import com.ixdatia.android.alfa.marketstore.views.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Categories, the apps screen and the app lists. */
public class CatalogueTest extends AppTestBase {
	/**
	 * The command name and its parameters are appended to this prefix; login and get go to the
	 * server directly this way, bypassing the app.
	 */
	private static final String API = "http://localhost:8642/api?command=";

	@Before
	public void registerDevice() throws Exception {
		// Runs before every test, so each one starts with a registered, signed-in device.
		register(USER, PASS);
	}

	@Test
	public void categoriesFromHomeSortedAndOpenApps() throws Exception {
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		home.findViewById(R.id.rlCategories).performClick();
		// categories asserts the dialog title and waits until its adapter has been set.
		ListView lst = categories();
		// "All categories" comes first and the rest follow in alphabetical order, so position 3
		// below is Games (0 All, 1 Education, 2 Entertainment, 3 Games).
		assertEquals(Arrays.asList("All categories", "Education", "Entertainment", "Games", "Social", "Tools"), rows(lst, R.id.txtName));
		lst.getAdapter().getView(3, null, lst).performClick();
		// Picking a row must dismiss the dialog as well as start the next screen.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(ActivityApps.class.getName(), i.getComponent().getClassName());
		// The apps screen receives the server's id for the category, not its display name.
		assertEquals("1", i.getStringExtra("categoryid"));

		// Building the screen from the same intent makes it open on the chosen category.
		ActivityApps apps = Robolectric.buildActivity(ActivityApps.class, i).setup().get();
		assertEquals("Games", text(apps, R.id.txtCategoryVal));
		assertEquals(Arrays.asList("Cedar Racing", "Chess Master", "Falafel Rush", "Puzzle Souk", "Tawleh Backgammon"), shown(apps));
		// For a single category the browse-more row stays hidden; on the default screen in the
		// next test it becomes visible.
		assertEquals(View.GONE, apps.findViewById(R.id.rlBrowseMore).getVisibility());
	}

	@Test
	public void appsScreenFiltersHighlightsAndBrowsesMore() throws Exception {
		ActivityApps apps = Robolectric.setupActivity(ActivityApps.class);
		// With no extras the screen opens on all categories and fills two rows with six tiles.
		assertEquals(6, shown(apps).size());
		// The recommended section loads on its own, so browse-more is checked only after its
		// progress bar is gone.
		waitFor(() -> apps.findViewById(R.id.pbRecommendedLoading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, apps.findViewById(R.id.rlBrowseMore).getVisibility());
		apps.findViewById(R.id.rlAll).performClick();
		// This is checked right after the click with no wait, so switching back to All must not
		// show the loading bar.
		assertEquals(View.GONE, apps.findViewById(R.id.pbLoading).getVisibility());
		// The recommended grid keeps the server's order, which is not alphabetical.
		assertEquals(Arrays.asList("Chess Master", "Cedar Racing", "ChatLine", "Flashlight Plus", "Radio Lebanon", "Karaoke Star"),
				grid(apps, R.id.llRecommendedRow1, R.id.llRecommendedRow2));

		apps.findViewById(R.id.rlPaid).performClick();
		assertEquals(Arrays.asList("Cedar Racing", "Chess Openings", "Falafel Rush", "File Manager Pro", "French Lessons", "Karaoke Star"), shown(apps));
		apps.findViewById(R.id.ivBrowseMoreApps).performClick();
		Intent i = shadowOf(apps).getNextStartedActivityForResult().intent;
		assertEquals(ActivityAppsList.class.getName(), i.getComponent().getClassName());
		// The list screen is opened with the filter currently shown; the -1 default makes a
		// missing extra fail.
		assertEquals(APPSLISTFILTER.PAIDAPPS.getValue(), i.getIntExtra("filter", -1));

		apps.findViewById(R.id.rlSpinner).performClick();
		ListView lst = categories();
		// Position 5 is Tools in the sorted category list.
		lst.getAdapter().getView(5, null, lst).performClick();
		assertEquals("Tools", text(apps, R.id.txtCategoryVal));
		assertEquals(Arrays.asList("Battery Saver", "Currency Converter", "File Manager Pro", "Flashlight Plus"), shown(apps));
		assertEquals(View.GONE, apps.findViewById(R.id.rlBrowseMore).getVisibility());
	}

	@Test
	public void appsScreenDropsAnOlderCategorysResult() throws Exception {
		ActivityApps apps = Robolectric.setupActivity(ActivityApps.class);
		shown(apps);
		apps.findViewById(R.id.rlSpinner).performClick();
		ListView lst = categories();
		// Both row views are taken from the adapter before any click, because the first pick
		// dismisses the dialog and the second must still be clickable.
		View games = lst.getAdapter().getView(3, null, lst), tools = lst.getAdapter().getView(5, null, lst);
		games.performClick();
		// the Games answer waits in the main looper while Tools is picked, and Tools' load fails
		Thread.sleep(1000);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next load cannot reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		tools.performClick();
		shown(apps);
		// Row 1 stays invisible after the failed Tools load; if the late Games answer had been
		// drawn, it would be visible with tiles.
		assertEquals(View.INVISIBLE, apps.findViewById(R.id.llRow1).getVisibility());
	}

	@Test
	public void appsListByFilterAndCategoryAndSearch() throws Exception {
		ActivityAppsList list = list(APPSLISTTYPE.APPS, APPSLISTFILTER.FREEAPPS, "3", "Tools", null);
		// Only the start (filter name) and the end (category name) of the header are fixed here.
		assertTrue(text(list, R.id.txtCurrentView).startsWith("Free apps"));
		assertTrue(text(list, R.id.txtCurrentView).endsWith("Tools"));
		assertEquals(Arrays.asList("Battery Saver", "Currency Converter", "Flashlight Plus"), rows(list));
		list = list(APPSLISTTYPE.SEARCH, APPSLISTFILTER.ALL, null, null, "chess");
		// A search shows the query alone as the header.
		assertEquals("chess", text(list, R.id.txtCurrentView));
		assertEquals(Arrays.asList("Chess Master", "Chess Openings"), rows(list));
	}

	@Test
	public void recommendationOpenedIsMarkedRead() throws Exception {
		// A second account sends a recommendation of app 102 to USER through the API. The reply
		// text and the unread count are read from the raw response body.
		String friend = login(FRIEND, "pass2222");
		assertTrue(get(API + "tafSend&aid=102&to=" + USER + "&message=Try+it", friend).contains("Recommendation sent"));
		String me = login(USER, PASS);
		assertTrue(get(API + "tafUnreadCount", me).contains(">1<"));

		ActivityAppsList list = list(APPSLISTTYPE.RECOMMENDED, null, null, null, null);
		// A recommended list has no filter or category, so the header is only the list name.
		assertEquals("Recommended apps", text(list, R.id.txtCurrentView));
		ListView lst = (ListView) list.findViewById(R.id.lstApps);
		View row = lst.getAdapter().getView(0, null, lst);
		assertEquals("Cedar Racing", ((TextView) row.findViewById(R.id.txtAppName)).getText().toString());
		// In this list the company line names the recommender, and the price line shows "New"
		// while the recommendation is unread.
		assertEquals("Recommended by " + FRIEND, ((TextView) row.findViewById(R.id.txtCompany)).getText().toString());
		assertEquals("New", ((TextView) row.findViewById(R.id.txtPrice)).getText().toString());
		row.performClick();
		assertEquals(ActivityAppDetails.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Passing the old row as convertView rebinds a recycled view; the "New" marker must now be
		// gone, so the read state is applied locally at once.
		row = lst.getAdapter().getView(0, row, lst);
		assertEquals(View.GONE, row.findViewById(R.id.txtPrice).getVisibility());
		// The server marks the recommendation read later, so its unread count is polled until it
		// drops to 0.
		waitFor(() -> get(API + "tafUnreadCount", me).contains(">0<"));
	}

	@Test
	public void updatesAndDownloadedApps() throws Exception {
		// Installing an older version on the device makes the app appear under Updates, where its
		// price column reads "Update".
		install("com.example.puzzlesouk", "1.0");
		ActivityAppsList list = list(APPSLISTTYPE.UPDATES, null, null, null, null);
		assertEquals("Updates", text(list, R.id.txtCurrentView));
		assertEquals(Arrays.asList("Puzzle Souk Update"), rows(list, R.id.txtAppName, R.id.txtPrice));
		list = list(APPSLISTTYPE.DOWNLOADED, null, null, null, null);
		assertEquals("Downloaded apps", text(list, R.id.txtCurrentView));
		// Rows join the name and the price text, so each entry shows its state ("Update",
		// "Downloaded") after the title.
		assertEquals(Arrays.asList("Puzzle Souk Update", "Flashlight Plus Downloaded"), rows(list, R.id.txtAppName, R.id.txtPrice));
	}

	@Test
	public void downloadedAppsListHasNoLoadingRow() throws Exception {
		// The aids 110 to 117 give eight purchases, recorded on the server for USER before the
		// list loads.
		for (int aid = 110; aid < 118; aid++)
			control("http://localhost:8642/stub/buy?user=" + USER + "&aid=" + aid);
		ActivityAppsList list = list(APPSLISTTYPE.DOWNLOADED, null, null, null, null);
		// The count is read once, right after the first load, and must be exactly 10.
		assertEquals(10, ((ListView) list.findViewById(R.id.lstApps)).getCount());
	}

	@Test
	public void appsListPagesByScrollingUntilAnEmptyPage() throws Exception {
		ActivityAppsList list = list(APPSLISTTYPE.APPS, APPSLISTFILTER.ALL, null, null, null);
		// The count goes 11, then 21, then 20: the third scroll ends with one row fewer, and
		// scrollToEnd then checks that no further page is fetched.
		assertEquals(11, ((ListView) list.findViewById(R.id.lstApps)).getCount());
		scrollToEnd(list, 21);
		scrollToEnd(list, 20);
		// Index 19 is the last row once paging has stopped.
		assertEquals("Tawleh Backgammon Free", rows(list, R.id.txtAppName, R.id.txtPrice).get(19));
	}

	@Test
	public void appsListStopsAfterAShortPage() throws Exception {
		ActivityAppsList list = list(APPSLISTTYPE.APPS, APPSLISTFILTER.FREEAPPS, null, null, null);
		// After the first scroll the count is 13, and a second scroll leaves it at 13, so a short
		// page ends paging without fetching an empty one.
		scrollToEnd(list, 13);
		scrollToEnd(list, 13);
		assertEquals("Tawleh Backgammon", rows(list).get(12));
	}

	@Test
	public void reusedAppTileShowsTheHigherRatingInRed() throws Exception {
		// One tile is populated twice. The stars drawn for the first app must be redrawn for the
		// second, so star 4 has to use the starred drawable for app 101.
		App tile = new App(app);
		tile.populateView(details("103"));
		tile.populateView(details("101"));
		ImageView star4 = (ImageView) tile.findViewById(R.id.ivStar4);
		assertEquals(R.drawable.starred, shadowOf(star4.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void appsListShowsAFailedPageOnTheNextScroll() throws Exception {
		ActivityAppsList list = list(APPSLISTTYPE.APPS, APPSLISTFILTER.ALL, null, null, null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// Offline, the next-page request fails; scrollToEnd(…, 11) checks that the failure adds no
		// rows and that nothing retries on its own.
		shadowOf(cm).setActiveNetworkInfo(null);
		scrollToEnd(list, 11);
		// back online, up to the top and down to the end again
		shadowOf(cm).setActiveNetworkInfo(on);
		((ListView) list.findViewById(R.id.lstApps)).setSelection(0);
		// Runs the scroll handling for the jump to the top before scrolling down again.
		shadowOf(Looper.getMainLooper()).idle();
		scrollToEnd(list, 21);
		// Index 10 is the first row of the page that failed before, now loaded.
		assertEquals("File Manager Pro", rows(list).get(10));
	}

	/** Scrolls to the last row, waits for the count, then checks that it holds (no further page). */
	private static void scrollToEnd(Activity a, int count) throws Exception {
		ListView lst = (ListView) a.findViewById(R.id.lstApps);
		// Selecting the last row triggers the list's scroll handling, which asks for the next
		// page.
		lst.setSelection(lst.getCount() - 1);
		waitFor(() -> lst.getCount() == count);
		// Twenty rounds of idling plus 50 ms sleeps, about one second in all, give any further
		// page request time to change the count.
		for (int n = 0; n < 20; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(count, lst.getCount());
			Thread.sleep(50);
		}
	}

	/**
	 * Extras that do not apply are passed as null. The filter is added only when it is given, so
	 * the screen sees a missing extra rather than a value.
	 */
	private ActivityAppsList list(APPSLISTTYPE type, APPSLISTFILTER filter, String categoryId, String category, String query) throws Exception {
		Intent i = new Intent(app, ActivityAppsList.class).putExtra("type", type.getValue()).putExtra("categoryid", categoryId)
				.putExtra("category", category).putExtra("query", query);
		if (filter != null)
			i.putExtra("filter", filter.getValue());
		ActivityAppsList list = Robolectric.buildActivity(ActivityAppsList.class, i).setup().get();
		// The list is returned only after its first page has loaded.
		waitFor(() -> list.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
		return list;
	}

	private static ListView categories() throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Categories", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
		ListView lst = (ListView) dialog.findViewById(R.id.lstCategories);
		// The dialog is shown before the categories arrive, so its adapter starts out null.
		waitFor(() -> lst.getAdapter() != null);
		return lst;
	}

	private static List<String> rows(Activity a, int... ids) {
		// With no ids given, each row is just its app name.
		return rows((ListView) a.findViewById(R.id.lstApps), ids.length == 0 ? new int[] { R.id.txtAppName } : ids);
	}

	/** Each row as the adapter draws it: the texts of the given views, space separated. */
	private static List<String> rows(ListView lst, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int pos = 0; pos < lst.getCount(); pos++) {
			// Passing null as convertView builds a fresh view for each position, so no state
			// carries over from one row to the next.
			View row = lst.getAdapter().getView(pos, null, lst);
			String s = "";
			for (int id : ids)
				s += (s.isEmpty() ? "" : " ") + ((TextView) row.findViewById(id)).getText();
			out.add(s);
		}
		return out;
	}

	private static List<String> shown(ActivityApps apps) throws Exception {
		waitFor(() -> apps.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
		// Waits for the main load to finish before reading its two rows.
		return grid(apps, R.id.llRow1, R.id.llRow2);
	}

	private static List<String> grid(Activity a, int... rowIds) {
		List<String> out = new ArrayList<String>();
		for (int id : rowIds) {
			ViewGroup row = (ViewGroup) a.findViewById(id);
			for (int c = 0; c < row.getChildCount(); c++)
				if (row.getChildAt(c).getVisibility() == View.VISIBLE)
					out.add(((TextView) row.getChildAt(c).findViewById(R.id.txtAppName)).getText().toString());
		}
		return out;
	}

	private static String login(String user, String pass) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + "login&user=" + user + "&pass=" + pass).openConnection();
		// The body is read and closed so that the response, and its Set-Cookie header, is
		// complete.
		c.getInputStream().close();
		// The whole Set-Cookie value is returned and later sent back unchanged as the Cookie
		// header by get.
		return c.getHeaderField("Set-Cookie");
	}

	private static String get(String url, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Cookie", cookie);
		// The body is decoded as UTF-8 and returned whole, so callers can match text inside it.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
