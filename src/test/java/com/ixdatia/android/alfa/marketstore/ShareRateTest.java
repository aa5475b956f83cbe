/*
 * Tests an app's details screen: rating, tell a friend and sharing. openDetails starts
 * ActivityAppDetails from an ApplicationInfo carrying only a uuid and waits for its content to
 * show. pickContact registers a fake contacts provider and feeds a pick result, to see which
 * number lands in the dialog's field. A recommendation is checked end to end by registering the
 * friend, reading the inbox and passing the item through a parcel. Twitter sharing runs an OAuth
 * approval against a second stub on port 8643, then reuses the saved token.
 */
package com.ixdatia.android.alfa.marketstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** Rating, tell a friend and sharing from an app's details. */
public class ShareRateTest extends AppTestBase {
	/**
	 * The portal link for app 101; the mail URI must end with it, and the posted tweet must
	 * contain it.
	 */
	private static final String LINK = "http://localhost:8642/portal/app?aid=101";

	@Test
	public void rateInstalledAppNeedsAStarAndShowsNewOverallRating() throws Exception {
		install("com.example.puzzlesouk", "2.1");
		register(USER, PASS);
		ActivityAppDetails d = openDetails("103");
		TextView reviews = (TextView) d.findViewById(R.id.txtUserreviews);
		// The review count ends in 450 before rating and 451 once the new overall rating arrives.
		assertTrue(reviews.getText().toString().endsWith(" 450"));
		d.findViewById(R.id.rlYourRating).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		// Submitting with no star shows err_appdetails_onestarmanadatory, and the dialog stays for
		// a second try.
		rate.findViewById(R.id.ivSubmit).performClick();
		assertEquals(d.getString(R.string.err_appdetails_onestarmanadatory), message());
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
		rate.findViewById(R.id.ivSubmit).performClick();
		waitFor(() -> reviews.getText().toString().endsWith(" 451"));
		assertFalse(rate.isShowing());
	}

	@Test
	public void ratingDialogClosedByBackWhileRatingIsSentStillShowsNewRating() throws Exception {
		install("com.example.puzzlesouk", "2.1");
		register(USER, PASS);
		ActivityAppDetails d = openDetails("103");
		d.findViewById(R.id.rlYourRating).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
		rate.findViewById(R.id.ivSubmit).performClick();
		// Back is pressed right after submit, yet the sent rating still updates the count to 451.
		rate.onBackPressed();
		TextView reviews = (TextView) d.findViewById(R.id.txtUserreviews);
		waitFor(() -> reviews.getText().toString().endsWith(" 451"));
	}

	@Test
	public void tellAFriendByNumberOrPickedContact() throws Exception {
		register(USER, PASS);
		ActivityAppDetails d = openDetails("101");
		d.findViewById(R.id.rlTellAFriend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText number = (EditText) dialog.findViewById(R.id.edtPhoneNumber);
		number.setText("12345");
		((EditText) dialog.findViewById(R.id.edtMessage)).setText("Try this one");
		dialog.findViewById(R.id.ivSend).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// An unknown number gets an error naming it exactly as typed, and the recommend dialog
		// stays open.
		assertEquals("The number 12345 is not a store subscriber", message());
		assertTrue(dialog.isShowing());
		// The current error is kept so the next wait can detect a newer alert.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		number.setText("+96112345");
		dialog.findViewById(R.id.ivSend).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
		assertEquals("The number +96112345 is not a store subscriber", message());

		// FRIEND is a registered subscriber, so sending closes the dialog.
		number.setText(FRIEND);
		dialog.findViewById(R.id.ivSend).performClick();
		waitFor(() -> !dialog.isShowing());

		d.findViewById(R.id.rlTellAFriend).performClick();
		// The picked contact's "03 123 456" comes back in the field as "9613123456".
		assertEquals("9613123456", pickContact(d, "03 123 456"));

		// Registering as FRIEND switches the account, whose inbox then holds one recommendation
		// for app 101.
		register(FRIEND, "pass2222");
		@SuppressWarnings("unchecked")
		List<ApplicationInfo> inbox = (List<ApplicationInfo>) DataLayer.getInstance().getTAFInbox(0, 10).getRet();
		assertEquals(1, inbox.size());
		assertEquals("101", inbox.get(0).getUuid());
		// as the list hands it to the details page, through an intent's parcel
		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("application", inbox.get(0)).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent passed = Intent.CREATOR.createFromParcel(parcel);
		// Without the class loader, unparcelling could not resolve ApplicationInfo from the
		// extras.
		passed.setExtrasClassLoader(ApplicationInfo.class.getClassLoader());
		ApplicationInfo copy = passed.getParcelableExtra("application");
		// Who recommended it, the recommendation id and the new flag all survive the parcel round
		// trip.
		assertEquals(USER, copy.getRecommendedBy());
		assertEquals(inbox.get(0).getRecommendationID(), copy.getRecommendationID());
		assertTrue(copy.isNewRecommendation());
	}

	@Test
	public void pickedContactKeepsOnlyMobileNumbers() throws Exception {
		register(USER, PASS);
		ActivityAppDetails d = openDetails("101");
		d.findViewById(R.id.rlTellAFriend).performClick();
		// Of the rows "01 345678", "+961 71 234-567" and "00961 3 999999", the field gets
		// "96171234567".
		assertEquals("96171234567", pickContact(d, "01 345678", "+961 71 234-567", "00961 3 999999"));
		// With no row accepted, the field stays empty and err_appdetails_nomobilenumbers is shown.
		assertEquals("", pickContact(d, "01 345678", "05 123456", "03 12345"));
		assertEquals(d.getString(R.string.err_appdetails_nomobilenumbers), message());
	}

	@Test
	public void shareByMailWithLinkAndFacebookHidden() throws Exception {
		register(USER, PASS);
		ActivityAppDetails d = openDetails("101");
		assertEquals(View.GONE, d.findViewById(R.id.ivShareFacebook).getVisibility());
		d.findViewById(R.id.ivShareMail).performClick();
		// The chooser wraps the mail intent in EXTRA_INTENT; it is a mailto URI holding the share
		// subject and ending with LINK.
		Intent chooser = shadowOf(d).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getData().toString().contains(d.getString(R.string.generic_sharesubject)));
		assertTrue(mail.getData().toString().endsWith(LINK));
	}

	@Test
	public void shareOnTwitterAfterApprovalThenWithSavedToken() throws Exception {
		register(USER, PASS);
		ActivityAppDetails d = openDetails("101");
		d.findViewById(R.id.ivShareTwitter).performClick();
		// With no saved token, the first share starts ActivityTwitterAuth instead of posting.
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent started = shadowOf(d).getNextStartedActivity();
		assertEquals(ActivityTwitterAuth.class.getName(), started.getComponent().getClassName());

		ActivityTwitterAuth auth = Robolectric.buildActivity(ActivityTwitterAuth.class, started).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.webview);
		// The stub approves the request token read from the loaded URL and returns the callback
		// URL; intercepting that URL finishes the auth screen with RESULT_OK.
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		String callback = control("http://localhost:8643/stub/approve?oauth_token=" + token).trim();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// The auth result is handed back under request code 400, and the posted tweet then
		// contains LINK followed by "&token=".
		d.onActivityResult(400, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		waitFor(() -> control("http://localhost:8643/stub/tweets").contains(LINK + "&token="));

		d.findViewById(R.id.ivShareTwitter).performClick();
		// The second share uses the saved token: a second tweet is posted and no activity is
		// started.
		waitFor(() -> control("http://localhost:8643/stub/tweets").trim().split("\n").length == 2);
		assertNull(shadowOf(d).peekNextStartedActivity());
	}

	private ActivityAppDetails openDetails(String aid) throws Exception {
		ApplicationInfo a = new ApplicationInfo();
		a.setUuid(aid);
		Intent i = new Intent(app, ActivityAppDetails.class).putExtra("application", a);
		ActivityAppDetails d = Robolectric.buildActivity(ActivityAppDetails.class, i).setup().get();
		// scContent becoming visible marks the details as loaded.
		waitFor(() -> d.findViewById(R.id.scContent).getVisibility() == View.VISIBLE);
		return d;
	}

	/** Picks a contact whose phone rows hold the numbers, in the open recommend dialog; answers the number field. */
	private String pickContact(ActivityAppDetails d, String... numbers) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Phone queries return the given numbers only for contact id "7", the id in the pick
		// result; any other query returns one display-name row.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
				boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				MatrixCursor c = new MatrixCursor(new String[] { phones ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.Contacts.DISPLAY_NAME });
				if (phones && "7".equals(args[0]))
					for (String n : numbers)
						c.addRow(new Object[] { n });
				else if (!phones)
					c.addRow(new Object[] { "Nour" });
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		EditText number = (EditText) dialog.findViewById(R.id.edtPhoneNumber);
		// The field is cleared so the returned text reflects this pick alone.
		number.setText("");
		dialog.findViewById(R.id.ivContacts).performClick();
		Intent pick = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result points at contact 7 under Contacts.CONTENT_URI, which sends the dialog
		// to the phone rows above.
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		return number.getText().toString();
	}
}
