/*
 * Runs the home activity once under Robolectric and reports what it shows, as text and as a PNG.
 * When start.user is set, it fills in the latest dialog and waits until a different dialog
 * replaces it. It then types the code for the normalized number into that second dialog and waits
 * until the home app list has children. After a fixed pause it walks the view tree for texts. It
 * then paints the window, and any dialog still showing, onto one bitmap; the class's NATIVE
 * graphics mode is what lets draw put real pixels into it.
 */
package com.ixdatia.android.alfa.marketstore;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (README), not part of the test run: opens ActivityHome as a person would see
 * it, prints what the screen shows and writes target/start.png. With -Dstart.user and -Dstart.pass
 * it registers through the dialogs, the OTP read from the stand-in's SMS outbox.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		ActivityHome home = Robolectric.setupActivity(ActivityHome.class);
		String user = System.getProperty("start.user");
		if (user != null) {
			Dialog login = ShadowDialog.getLatestDialog();
			submit(login, user, System.getProperty("start.pass", ""));
			// This compares dialog identity. The OTP dialog is taken only once getLatestDialog
			// returns a different object than the login dialog, since right after submit it can
			// still return the login one.
			waitFor(() -> ShadowDialog.getLatestDialog() != login);
			Dialog otp = ShadowDialog.getLatestDialog();
			// Prefixes 961 unless it is already there, so 70000001 becomes 96170000001 while
			// 96170000001 stays as it is; this is the form handed to lastOtp.
			String number = user.startsWith("961") ? user : "961" + user;
			((EditText) otp.findViewById(R.id.edtOTP)).setText(lastOtp(number));
			otp.findViewById(R.id.ivOTP).performClick();
			waitFor(() -> ((LinearLayout) home.findViewById(R.id.llApps)).getChildCount() > 0);
		}
		// This is a fixed pause rather than a condition, so whatever has not settled after two
		// seconds is missing from the printed text and the screenshot.
		Thread.sleep(2000);
		waitFor(() -> true);

		View screen = home.getWindow().getDecorView();
		// The latest dialog may already be dismissed, so both uses below also check isShowing; if
		// no dialog was ever shown this is null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder("Screen: ").append(home.getClass().getSimpleName()).append('\n');
		texts(screen, sb);
		if (dialog != null && dialog.isShowing()) {
			sb.append("Dialog:\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		System.out.println(sb);

		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Centres the dialog's decor view over the screen: a 1080 wide screen and a 900 wide
			// dialog give an x offset of 90.
			canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	/**
	 * Depth-first in child order, it appends each non-empty TextView text indented by two spaces.
	 * A view that is not VISIBLE returns before its children, so whole hidden subtrees are
	 * skipped. EditText and Button are TextViews, so typed input and button labels are listed too.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
