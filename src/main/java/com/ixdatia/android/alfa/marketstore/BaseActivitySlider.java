/*
 * Base activity for the store's slider-menu screens. onCreate shows the layout the subclass names,
 * loads configuration, and registers listeners with the DataLayer singleton. It then wires the
 * slider menu, search box and social footer, highlights the current menu entry, and ends with the
 * subclass's initialize. All screens share the static Environment.history map, keyed by class
 * name. onCreate and onNewIntent add to it, onDestroy removes from it, and the Bundle saves and
 * restores it. startSliderActivity reads it so that picking a screen that is already open finishes
 * activities back down to it, using request code 100 and a "close" extra. Login, registration, OTP
 * and category dialogs run their DataLayer calls on plain threads and post results back through
 * handler.
 */
package com.ixdatia.android.alfa.marketstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.Result;
import com.zenretor.android.agilialib.Size;
import com.zenretor.android.agilialib.SliderMenu;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.BannerInfo;
import com.ixdatia.android.alfa.marketstore.data.CategoryInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;
import com.ixdatia.android.alfa.marketstore.views.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Subclasses supply the layout ids, the title, the slider state, the initialization hook and the
 * post-registration hook. Everything else here is shared navigation, dialog and banner code.
 */
public abstract class BaseActivitySlider extends Activity {
	
	/**
	 * The value getSliderState returns picks which menu row initializeSlider shows in red and
	 * makes unclickable. NONE matches no branch there, so all six rows stay plain and clickable.
	 */
	public static enum SLIDERSTATE { HOME, APPS, MYPROFILE, ABOUT, OFFERS, MORE, NONE };
	
	/**
	 * Assigned in onCreate from R.id.slider. onKeyDown, onResume and slide all use it without a
	 * null check, so they rely on onCreate having run.
	 */
	protected SliderMenu sliderMenu = null;
	
	/**
	 * Created with the activity, so it posts to the main thread. Every background thread in this
	 * class hands its UI updates back through it.
	 */
	protected Handler handler = new Handler();
	
	private EditText edtSearch = null;
	
	/**
	 * Non-null while the categories dialog is up, which stops a second one from opening. It is
	 * cleared on cancel and in onCategorySelected.
	 */
	private AlertDialog categoriesDialog = null;
	/**
	 * Shared by both displayLoginDialog overloads and displayRegisterLoginDialog, so only one of
	 * these three dialogs can be open at a time.
	 */
	private AlertDialog loginDialog = null;
	
	/**
	 * Pixel size passed as the target Size when the bottom banner is downloaded; set to 132 dp in
	 * onCreate and onNewIntent.
	 */
	private int bottomBannerWidth = 0;
	private int bottomBannerHeight = 0;
	
	/**
	 * Set true when slide() starts a menu animation and reset by whichever slider callback fires.
	 * Being protected, subclasses can read it.
	 */
	protected boolean isSliderMoving = false;
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean ret;
		// Back closes an open menu and consumes the key by returning true. Only when the menu is
		// closed does back reach the default handling, which leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sliderMenu.isOpen()) {
				sliderMenu.hideMenu(false, null);
				ret = true;
			}
			else
				ret = super.onKeyDown(keyCode, event);
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
    }
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The main layout must be set before any findViewById below, or every lookup returns null.
		setContentView(getMainXMLContentView());
		
		// Configuration is loaded with this activity's handler and the hostname resource before
		// any DataLayer use below.
		Environment.LoadConfig(this, handler, R.string.hostname, true);
		
		// Fills the static default user agent only once per process. Later activities see it
		// already set and skip the WebView work.
		setdefaultUserAgent();
		
		// Register the listener for authentication requests.
		DataLayer.getInstance().setAuthenticatorListener(authListener);
		
		
		// Converts 132 dp to pixels for the current density. For example, at density 2.0 this
		// gives 264 px for both sides.
		bottomBannerWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, getResources().getDisplayMetrics());
		bottomBannerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, getResources().getDisplayMetrics());
		
		// The saved history replaces the static map before this class adds its own key. This way
		// the containsKey check below sees the restored entries and does not add a duplicate.
		if (savedInstanceState != null)
			onRestoreState(savedInstanceState);
			
		// Each value records the map size when the key was added, so the first screen gets 0, the
		// next 1, and so on. A class that is already present keeps its existing value.
		String key = getClass().getName();
		if (!Environment.history.containsKey(key))
			Environment.history.put(key, Environment.history.size());
		
		
		// Configure slider menu.
		sliderMenu = (SliderMenu) findViewById(R.id.slider);
		
		// Before HONEYCOMB_MR2 the width comes from the old Display.getWidth; from that level on,
		// getSize fills a Point instead.
		Display display = getWindowManager().getDefaultDisplay();
		int width = 0;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
		    width = display.getWidth();  // deprecated
		} else {
		    Point size = new Point();
		    display.getSize(size);
		    width = size.x;
		}
		sliderMenu.setScreenWidth(width);
		// The slider receives the subclass's content layout and the shared menu layout. The menu
		// rows that initializeSlider looks up by id are set up after this call.
		sliderMenu.setViews(getXMLContentView(), R.layout.view_slidermenu);
		sliderMenu.setIncludeDropshadow(false);
		
		
		// Search
		edtSearch = (EditText) findViewById(R.id.edtSearch);
		
		// Slider Button.
		ImageView ivBars = (ImageView) findViewById(R.id.ivMenuBars);
		// The bars icon toggles the menu through slide(), which also tracks isSliderMoving.
		ivBars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slide();
			}
		});
		
		TextView txtCurrentView = (TextView) findViewById(R.id.txtCurrentView);
		// The header text comes from a string resource the subclass returns.
		txtCurrentView.setText(getResCurrentViewTitle());
		
		// Social Buttons.
		ImageView ivYoutube = (ImageView) findViewById(R.id.ivYoutube);
		ImageView ivTwitter = (ImageView) findViewById(R.id.ivTwitter);
		ImageView ivFacebook = (ImageView) findViewById(R.id.ivFacebook);
		
		// All three social icons share one listener, which tells them apart by view id.
		ivYoutube.setOnClickListener(footerSocialClickListener);
		ivTwitter.setOnClickListener(footerSocialClickListener);
		ivFacebook.setOnClickListener(footerSocialClickListener);
		
		// Search Button.
		ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so an empty or all-space entry starts no search.
				String searchString = edtSearch.getText().toString().trim();
				if (searchString.length() > 0)
					search(searchString);
			}
		});
		// Editor actions take the same path as the search icon. Returning false leaves the event
		// unconsumed, so the field's default action handling still runs.
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String searchString = edtSearch.getText().toString().trim();
				if (searchString.length() > 0)
					search(searchString);
				return false;
			}
		});
				
		// The menu is highlighted before the subclass's initialize runs, so a subclass can change
		// menu rows (for example with setNoSlider) after the defaults are in place.
		initializeSlider();
		
		initialize();
	}

	/**
	 * Writes the history as "historysize" plus numbered pairs. With two entries this gives
	 * historysize=2, key0/val0 and key1/val1, in HashMap iteration order. onRestoreState reads the
	 * pairs back by these same names.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the activity history stack.
		int s = Environment.history.size();
		outState.putInt("historysize", s);
		
		Iterator<Map.Entry<String, Integer>> it = Environment.history.entrySet().iterator();
		
		int cnt = 0;
		while (it.hasNext()) {
	        Map.Entry<String, Integer> pairs = it.next();
	        outState.putString("key" + cnt, pairs.getKey());
	        outState.putInt("val" + cnt, pairs.getValue());
	        cnt++;
	    }
	}
	/**
	 * Runs only from onCreate with a non-null bundle. It replaces the static map outright rather
	 * than merging. If "historysize" is missing, getInt returns 0 and the map ends up empty.
	 */
	protected void onRestoreState(Bundle savedInstanceState) {
		// Clear the stack.
		Environment.history = new HashMap<String, Integer>();
		
		// Restore.
		int s = savedInstanceState.getInt("historysize");
		for (int i = 0; i < s; i++) {
			Environment.history.put(savedInstanceState.getString("key" + i), savedInstanceState.getInt("val" + i));
		}
	}
	
	/**
	 * onPause removes both listeners, so registering them again here means only the resumed
	 * activity gets login and notification requests from DataLayer.
	 */
	@Override
	public void onResume() {
		// Register the listener for authentication actions.
		DataLayer.getInstance().setAuthenticatorListener(authListener);
		
		try {
			// The menu is closed every time the screen comes back. Any exception from the slider
			// is swallowed so that resuming never fails on it.
			sliderMenu.hideMenu(true, new SliderMenu.iSlider() {
				@Override
				public void onSliderClosed() {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Closing the menu also drops the keyboard that the search field inside it
						// may have opened.
						imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
						isSliderMoving = false;
					}
					catch (Exception ex) {
					}
				}
				@Override
				public void onSliderOpened() {
					isSliderMoving = false;
				}
			});
		}
		catch (Exception ex) {
		}
		
		DataLayer.getInstance().setNotificationRequestsListener(notificationListener);
		
		super.onResume();
	}
	@Override 
	public void onDestroy() {
		// Clear the authentication listener.
		DataLayer.getInstance().clearAuthenticatorListener(authListener);
		
		// Removing the key means a later menu tap for this class starts a new instance instead of
		// trying to unwind to this destroyed one.
		String key = getClass().getName();
		if (Environment.history.containsKey(key))
			Environment.history.remove(key);
		
		DataLayer.getInstance().removeNotificationRequestsListener(notificationListener);
		
		super.onDestroy();
	}
	@Override 
	public void onPause () {
		// Clear the authentication listener.
		DataLayer.getInstance().clearAuthenticatorListener(authListener);
		
		DataLayer.getInstance().removeNotificationRequestsListener(notificationListener);
		
		super.onPause();
	}
	
	/**
	 * A new intent moves this class to the end of the history. For example, with {A:0, B:1, C:2},
	 * a new intent to B removes B and puts it back with the current size, 2.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// set the new bottom banners.
		bottomBannerWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, getResources().getDisplayMetrics());
		bottomBannerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132, getResources().getDisplayMetrics());
		
		// Set in history
		String key = getClass().getName();
		if (!Environment.history.containsKey(key))
			Environment.history.put(key, Environment.history.size());
		else {
			Environment.history.remove(key);
			Environment.history.put(key, Environment.history.size());
		}
	}
	/**
	 * Request code 100 matches startActivityForResult in startSliderActivity. When a child
	 * finishes with a "close" extra naming another class, this activity passes the same data down
	 * and finishes too. For example, Home→Apps→Details: tapping Home in the Details menu finishes
	 * Details with close=ActivityHome. Apps does not match, so it also finishes, and Home matches
	 * and stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK && requestCode == 100 && data != null) {
			Bundle b = data.getExtras();
			if (b != null) {
				String result = data.getExtras().getString("close");
				if (result != null) {
					String key = getClass().getName();
					// The chain stops at the activity whose own class name equals the "close"
					// value; that one stays open.
					if (key.compareTo(result) != 0) {
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
		}
	}
	
	/**
	 * Toggles the menu. isSliderMoving is raised before the animation starts and lowered in
	 * whichever callback reports the end.
	 */
	private void slide() {
		isSliderMoving = true;
		if (sliderMenu.isOpen())
			sliderMenu.hideMenu(false, new SliderMenu.iSlider() {
				@Override
				public void onSliderClosed() {
					// Closing through the bars icon also hides the keyboard the menu's search
					// field may have opened.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
					isSliderMoving = false;
				}
				@Override
				public void onSliderOpened() {
					isSliderMoving = false;
				}
			});
		else
			sliderMenu.slideMenu(false, new SliderMenu.iSlider() {
				@Override
				public void onSliderClosed() {
					isSliderMoving = false;
				}
				@Override
				public void onSliderOpened() {
					isSliderMoving = false;
				}
			});
	}
	/**
	 * The keyboard is hidden first and the new list is started 250 ms later, giving the keyboard
	 * time to go away. The search list opens without the singleton check, for a result like the
	 * other slider screens.
	 */
	private void search(final String searchString) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(BaseActivitySlider.this, ActivityAppsList.class);
				Bundle b = new Bundle();
				// Marks the list as a search for the trimmed query across all filters. The null
				// category extras carry no category restriction.
				b.putInt("type", DataLayer.APPSLISTTYPE.SEARCH.getValue());
				b.putString("query", searchString);
				b.putString("categoryid", null);
				b.putString("category", null);
				b.putInt("filter", DataLayer.APPSLISTFILTER.ALL.getValue());
				i.putExtras(b);
				startSliderActivity(i, true, null);
			}
		}, 250);
	}
	
	/**
	 * Each social page URL comes from a string resource and opens in whatever app handles
	 * ACTION_VIEW for it.
	 */
	private void goToFacebook() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.facebookpage_url)));
		startActivity(browserIntent);
	}
	private void goToTwitter() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.twitterpage_url)));
		startActivity(browserIntent);
	}
	private void goToYoutube() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.youtubepage_url)));
		startActivity(browserIntent);
	}
	
	/**
	 * Layout id for setContentView. It must contain the slider, search, header and footer views
	 * that onCreate looks up by id.
	 */
	protected abstract int getMainXMLContentView();
	
	/**
	 * Layout id of the screen's own content, handed to the slider menu in onCreate.
	 */
	protected abstract int getXMLContentView();
	
	/**
	 * Called last in onCreate, after the menu, search and footer are wired.
	 */
	protected abstract void initialize();
	
	/**
	 * String resource id shown in the header's current-view title.
	 */
	protected abstract int getResCurrentViewTitle();
	
	/**
	 * Read once in initializeSlider to decide which menu row to highlight.
	 */
	protected abstract SLIDERSTATE getSliderState();
	
	/**
	 * Called after a successful WRONGSIM login in the registration dialog, or after a successful
	 * OTP registration.
	 */
	protected abstract void onODPRegistered();
	
	
	// Utilities.
	private void setdefaultUserAgent() {
		if (Environment.defaultUserAgent == null) {
			Environment.defaultUserAgent = getUserAgent();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Make sure there's a user agent available.
					if (Environment.defaultUserAgent == null)
						Environment.defaultUserAgent = getUserAgent();
				}
			});
		}
	}
	
	/**
	 * Takes the WebView's user agent and replaces the last ';'-separated part inside the first
	 * parentheses with a fixed device identification. For example, "Mozilla/5.0 (Linux; Android
	 * 4.4; XYZ) AppleWebKit" has the inner text "Linux; Android 4.4; XYZ" with last part " XYZ",
	 * and that part is swapped for the fixed text. If the WebView cannot be created, the fixed
	 * string above is returned.
	 */
	private String getUserAgent() {
		final String defaultUA = "Mozilla/5.0 (Linux; U; Android 2.3.5; nl-nl; GT-I9100 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
		String userAgent = defaultUA;
		try {
			userAgent = new WebView(this).getSettings().getUserAgentString();
			
			String pattern = userAgent;
			
			// Replace the last component inside the parenthesis with the device identification.
			int index1 = pattern.indexOf("(");
			// Without an opening and a closing parenthesis the WebView string is returned
			// unchanged.
			if (index1 != -1) {
				pattern = pattern.substring(index1 + 1);
				int index2 = pattern.indexOf(")");
				if (index2 != -1) {
					pattern = pattern.substring(0, index2);
					
					String[] components = pattern.split(";");
					if (components.length > 0) {
						String oldPattern = pattern;
						pattern = pattern.replace(components[components.length - 1], " GT-I9100 Build/GINGERBREAD");
						
						// The edited inner text is put back in place of the original inner text in
						// the full user agent.
						userAgent = userAgent.replace(oldPattern, pattern);
					}
				}
			}
		}
		catch (Exception ex) {
		}
		
		return userAgent;
	}
	
	// Slider menu.
	private void initializeSlider() {
		// Every row is first reset to clickable, with the shared listener and a neutral
		// background, so only the branch below sets the current entry apart.
		RelativeLayout rlHome = (RelativeLayout) findViewById(R.id.rlHome);
		RelativeLayout rlApps = (RelativeLayout) findViewById(R.id.rlApps);
		RelativeLayout rlMyProfile = (RelativeLayout) findViewById(R.id.rlMyProfile);
		RelativeLayout rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);
		RelativeLayout rlOffers = (RelativeLayout) findViewById(R.id.rlOffers);
		RelativeLayout rlMore = (RelativeLayout) findViewById(R.id.rlMore);
		
		rlHome.setClickable(true);
		rlApps.setClickable(true);
		rlMyProfile.setClickable(true);
		rlAbout.setClickable(true);
		rlOffers.setClickable(true);
		rlMore.setClickable(true);
		
		rlMyProfile.setOnClickListener(menuClickListener);
		rlApps.setOnClickListener(menuClickListener);
		rlHome.setOnClickListener(menuClickListener);
		rlAbout.setOnClickListener(menuClickListener);
		rlOffers.setOnClickListener(menuClickListener);
		rlMore.setOnClickListener(menuClickListener);
		
		rlHome.setBackgroundResource(R.drawable.emptyselector);
		rlApps.setBackgroundResource(R.drawable.emptyselector);
		rlMyProfile.setBackgroundResource(R.drawable.emptyselector);
		rlAbout.setBackgroundResource(R.drawable.emptyselector);
		rlOffers.setBackgroundResource(R.drawable.emptyselector);
		rlMore.setBackgroundResource(R.drawable.emptyselector);
		
		// Highlight the entry of the current view.
		SLIDERSTATE state = getSliderState();
		if (state == SLIDERSTATE.HOME) {
			rlHome.setClickable(false);
			ImageView ivHome = (ImageView) rlHome.findViewById(R.id.ivHome);
			TextView txtHome = (TextView) rlHome.findViewById(R.id.txtHome);
			ivHome.setImageResource(R.drawable.homered);
			txtHome.setTextColor(getResources().getColor(R.drawable.red_color));
		}
		else if (state == SLIDERSTATE.ABOUT) {
			rlAbout.setClickable(false);
			ImageView ivAbout = (ImageView) rlAbout.findViewById(R.id.ivAbout);
			TextView txtAbout = (TextView) rlAbout.findViewById(R.id.txtAbout);
			ivAbout.setImageResource(R.drawable.aboutred);
			txtAbout.setTextColor(getResources().getColor(R.drawable.red_color));
		}
		else if (state == SLIDERSTATE.APPS) {
			rlApps.setClickable(false);
			ImageView ivApps = (ImageView) rlApps.findViewById(R.id.ivApps);
			TextView txtApps = (TextView) rlApps.findViewById(R.id.txtApps);
			ivApps.setImageResource(R.drawable.appsred);
			txtApps.setTextColor(getResources().getColor(R.drawable.red_color));
		}
		else if (state == SLIDERSTATE.MYPROFILE) {
			rlMyProfile.setClickable(false);
			ImageView ivMyProfile = (ImageView) rlMyProfile.findViewById(R.id.ivMyProfile);
			TextView txtMyProfile = (TextView) rlMyProfile.findViewById(R.id.txtMyProfile);
			ivMyProfile.setImageResource(R.drawable.myprofilered);
			txtMyProfile.setTextColor(getResources().getColor(R.drawable.red_color));
		}
		else if (state == SLIDERSTATE.OFFERS) {
			rlOffers.setClickable(false);
			ImageView ivOffers = (ImageView) rlOffers.findViewById(R.id.ivOffers);
			TextView txtOffers = (TextView) rlOffers.findViewById(R.id.txtOffers);
			ivOffers.setImageResource(R.drawable.offersred);
			txtOffers.setTextColor(getResources().getColor(R.drawable.red_color));
		}
		else if (state == SLIDERSTATE.MORE) {
			rlMore.setClickable(false);
			ImageView ivMore = (ImageView) rlMore.findViewById(R.id.ivMore);
			TextView txtMore = (TextView) rlMore.findViewById(R.id.txtMore);
			ivMore.setImageResource(R.drawable.myprofilered);
			txtMore.setTextColor(getResources().getColor(R.drawable.red_color));
		}
	}
	
	/**
	 * Passes a key but goes through the non-singleton overload, so each call starts a new details
	 * screen for result 100 even if details is already in the history.
	 */
	public void openAppDetailsActivity(ApplicationInfo appInfo) {
		Intent i = new Intent(this, ActivityAppDetails.class);
		Bundle b = new Bundle();
		b.putParcelable("application", appInfo);
		i.putExtras(b);
		startSliderActivity(i, true, ActivityAppDetails.class.getName());
	}
	
	/**
	 * Fills up to six recommended apps, three per row. The rows are cleared and row 2 is hidden
	 * before the worker thread fetches the list, and the spinner shows until the post back. On
	 * failure only the spinner is hidden and both rows stay empty.
	 */
	protected void displayRecommended(final ProgressBar pbLoading, final LinearLayout llRow1, final LinearLayout llRow2, final RelativeLayout rlBrowseMore) {
		llRow2.removeAllViews();
		llRow1.removeAllViews();
		// Row 2 ends up GONE. It is shown again only once a fourth app is placed.
		llRow2.setVisibility(View.INVISIBLE);
		llRow2.setVisibility(View.GONE);
		
		pbLoading.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = DataLayer.getInstance().getRecommendedHighlightedAppsList();
				handler.post(new Runnable() {
					@Override
					public void run() {
						pbLoading.setVisibility(View.GONE);
						
						// Handle positive outcome.
						if (result.getCode() == Result.CODE.SUCCESS) {
							@SuppressWarnings("unchecked")
							ArrayList<ApplicationInfo> list = (ArrayList<ApplicationInfo>)result.getRet();
							
							// Hide the browse more entry.
							rlBrowseMore.setVisibility(View.GONE);
							
							// count == 3 is checked before the fourth app is added, so row 2
							// becomes visible just before its first entry. The loop stops after
							// six apps.
							int count = 0;
							llRow2.removeAllViews();
							llRow2.setWeightSum(3);
							llRow1.removeAllViews();
							llRow1.setWeightSum(3);
							llRow1.setVisibility(View.VISIBLE);
							for(ApplicationInfo appInfo : list) {
								if (count == 3)
									llRow2.setVisibility(View.VISIBLE);
								if (count == 6)
									break;
								
								App appView = new App(BaseActivitySlider.this);
								appView.populateView(appInfo);
								appView.setClickable(true);
								if (count < 3)
									llRow1.addView(appView);
								else
									llRow2.addView(appView);
								((LinearLayout.LayoutParams)appView.getLayoutParams()).weight = 1;
								
								count++;
							}
							// Padding keeps each cell at a third of the row's width. For 2 apps,
							// one invisible App is added to row 1. For 4 apps, two are added to
							// row 2. For 0 apps the second branch runs and adds six invisible
							// views to row 2, which stays GONE. Exactly 3 or at least 6 apps need
							// no padding.
							if (list.size() < 3 && list.size() != 0) {
								for (int i = count; i < 3; i++) {
									App appView = new App(BaseActivitySlider.this);
									appView.setVisibility(View.INVISIBLE);
									llRow1.addView(appView);
									((LinearLayout.LayoutParams)appView.getLayoutParams()).weight = 1;
								}
							}
							else if (list.size() < 6 && list.size() != 3) {
								for (int i = count; i < 6; i++) {
									App appView = new App(BaseActivitySlider.this);
									appView.setVisibility(View.INVISIBLE);
									llRow2.addView(appView);
									((LinearLayout.LayoutParams)appView.getLayoutParams()).weight = 1;
								}
							}
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows the dialog right away with a spinner, and the worker fills the list later. A category
	 * tap goes through categoryItemClickListener to onCategorySelected.
	 */
	protected void displayCategoriesDialog() {
		if (categoriesDialog == null) {
			LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setInverseBackgroundForced(true);
			
			TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
			txtTitle.setText(getResources().getString(R.string.generic_categories));
			
			builder.setCustomTitle(llTitle);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
			View dialog = inflater.inflate (R.layout.dialog_categories, null);
			
			final ListView lstCategories = (ListView) dialog.findViewById(R.id.lstCategories);
			final ProgressBar pbLoadingCategories = (ProgressBar) dialog.findViewById(R.id.pbLoadingCategories);
			
			builder = builder.setView (dialog).setCancelable (true);
			
			pbLoadingCategories.setVisibility(View.VISIBLE);
			
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					Result result = DataLayer.getInstance().fetchCategories();
					// The cast runs before the code check. A non-null list is still shown when the
					// code is not SUCCESS, but then it is not sorted.
					final ArrayList<CategoryInfo> categories = (ArrayList<CategoryInfo>)result.getRet();
					if (result.getCode() == Result.CODE.SUCCESS && categories != null) {
						// Sorts by name. If compareTo throws, for example on a null name, that
						// pair counts as equal.
						Collections.sort(categories, new Comparator<CategoryInfo>() {
						    public int compare(CategoryInfo item1, CategoryInfo item2) {
						    	int i = 0;
						    	try { i = item1.getName().compareTo(item2.getName()); }
						    	catch (Exception ex) {}
						        return i;
						    }
						});
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoadingCategories.setVisibility(View.GONE);
							if (categories != null) {
								CategoriesAdapter adapter = new CategoriesAdapter(BaseActivitySlider.this, 0, categories);
								lstCategories.setAdapter(adapter);
								adapter.notifyDataSetChanged();			
							}
						}
					});
				}
			}).start();
			
			categoriesDialog = builder.show ();
			categoriesDialog.setCancelable(true);
			categoriesDialog.setCanceledOnTouchOutside(true);
			// Cancel clears the field so a later call can build a new dialog. Selection goes
			// through onCategorySelected, which dismisses and clears the field itself.
			categoriesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					categoriesDialog = null;
				}
			});
		}
	}
	/**
	 * Password-only check. Its cancel listener stays attached, so the success path's cancel() also
	 * runs it and sets loginDialog to null before the callback fires. A wrong password opens an
	 * error dialog and leaves this one open.
	 */
	protected void displayLoginDialog(final DataLayer.ILoginCallBack callBack) {
		if (loginDialog == null) {
			LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setInverseBackgroundForced(true);
			
			TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
			txtTitle.setText(getResources().getString(R.string.login_purchasetitle));
			
			builder.setCustomTitle(llTitle);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
			View dialog = inflater.inflate (R.layout.dialog_loginbuy, null);
			
			final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
			
			ImageView ivLogin = (ImageView) dialog.findViewById(R.id.ivLogin);
			final TextView txtLogin = (TextView) dialog.findViewById(R.id.txtLogin);
			final RelativeLayout rlProgress = (RelativeLayout) dialog.findViewById(R.id.rlProgress);
			
			builder = builder.setView (dialog).setCancelable (true);
			
			ivLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Environment.hideSoftKeyboard(edtPassword);
					
					txtLogin.setVisibility(View.INVISIBLE);
					rlProgress.setVisibility(View.VISIBLE);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The password is checked off the main thread. The UI changes wait for
							// the post back to the handler.
							final Result.CODE code = DataLayer.getInstance().checkPassword(edtPassword.getText().toString());
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									txtLogin.setVisibility(View.VISIBLE);
									rlProgress.setVisibility(View.GONE);
									
									// A cancel while the check ran has cleared loginDialog; the
									// purchase then stays cancelled.
									if (loginDialog == null)
										return;
									if (code == Result.CODE.SUCCESS) {
										loginDialog.cancel();
										
										if (callBack != null)
											callBack.onLoggedIn();
									}
									else
										displayErrorMessage(R.string.err_login_wrongpassword);
								}
							});
						}
					}).start();
				}
			});
			
			loginDialog = builder.show ();
			// Asks for the soft keyboard to be shown when the dialog window takes focus.
			loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			loginDialog.setCancelable(true);
			loginDialog.setCanceledOnTouchOutside(true);
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					loginDialog = null;
				}
			});
		}
	}
	
	/**
	 * Username and password login, shown when DataLayer asks for authentication through
	 * authListener. A user cancel reports onDialogCancelled and finishes the activity. Empty
	 * fields are not checked before the login call.
	 */
	protected void displayLoginDialog(final DataLayer.ILoginDialogResult iResult) {
		if (loginDialog == null) {
			LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setInverseBackgroundForced(true);
			
			TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
			txtTitle.setText(getResources().getString(R.string.login_login));
			
			builder.setCustomTitle(llTitle);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
			View dialog = inflater.inflate (R.layout.dialog_login, null);
			
			final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
			final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
			
			ImageView ivLogin = (ImageView) dialog.findViewById(R.id.ivLogin);
			final TextView txtLogin = (TextView) dialog.findViewById(R.id.txtLogin);
			final RelativeLayout rlProgress = (RelativeLayout) dialog.findViewById(R.id.rlProgress);
			
			builder = builder.setView (dialog).setCancelable (true);
			
			ivLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Environment.hideSoftKeyboard(edtPassword);
					
					txtLogin.setVisibility(View.INVISIBLE);
					rlProgress.setVisibility(View.VISIBLE);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Result.CODE code = DataLayer.getInstance().login(edtUsername.getText().toString(), edtPassword.getText().toString());
							if (code == Result.CODE.SUCCESS) {
								// Credentials are saved on the worker thread only when login
								// returns SUCCESS.
								DataLayer.getInstance().saveCredentials(edtUsername.getText().toString(), edtPassword.getText().toString());
							}
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									txtLogin.setVisibility(View.VISIBLE);
									rlProgress.setVisibility(View.GONE);
									
									// A cancel while the login ran has cleared loginDialog, told
									// the requester and finished the activity; that stands.
									if (loginDialog == null)
										return;
									if (code == Result.CODE.SUCCESS) {
										// The cancel listener is removed first so that closing
										// after success neither reports a cancel nor finishes the
										// activity. Because that listener no longer runs, the
										// field is cleared by hand below.
										loginDialog.setOnCancelListener(null);
										loginDialog.cancel();
										
										if (iResult != null)
											try { iResult.onDone(); } catch (Exception ex) {}
										
										loginDialog = null;
									}
									else
										displayErrorMessage(R.string.err_login_wrongpassword);
								}
							});
						}
					}).start();
				}
			});
			
			loginDialog = builder.show ();
			loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			loginDialog.setCancelable(true);
			loginDialog.setCanceledOnTouchOutside(true);
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					loginDialog = null;
					// With a null iResult the call throws inside the try, so finish() still runs.
					try { iResult.onDialogCancelled(); } catch (Exception ex) {}
					finish();
				}
			});
		}
	}
	
	/**
	 * WRONGSIM goes through a plain login and then onODPRegistered. Any other state requests an
	 * OTP, and that call's return value, a String, is passed on to displayOTPDialog. Both fields
	 * must be non-blank, or the tap does nothing.
	 */
	protected void displayRegisterLoginDialog(final DataLayer.ODPSTATE state) {
		if (loginDialog == null) {
			LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setInverseBackgroundForced(true);
			
			TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
			txtTitle.setText(getResources().getString(R.string.login_title));
			
			builder.setCustomTitle(llTitle);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
			View dialog = inflater.inflate (R.layout.dialog_login, null);
			
			final EditText edtUsername = (EditText) dialog.findViewById(R.id.edtUsername);
			final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
			
			ImageView ivLogin = (ImageView) dialog.findViewById(R.id.ivLogin);
			final TextView txtLogin = (TextView) dialog.findViewById(R.id.txtLogin);
			final RelativeLayout rlProgress = (RelativeLayout) dialog.findViewById(R.id.rlProgress);
			
			builder = builder.setView (dialog).setCancelable (true);
			
			ivLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (edtUsername.getText().toString().trim().length() != 0 && edtPassword.getText().toString().trim().length() != 0) {
						Environment.hideSoftKeyboard(edtUsername);
						
						txtLogin.setVisibility(View.INVISIBLE);
						rlProgress.setVisibility(View.VISIBLE);
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								// This starts as ERROR. In the WRONGSIM branch only its code is
								// replaced by the login result.
								Result r = new Result(Result.CODE.ERROR);
								
								if (state == DataLayer.ODPSTATE.WRONGSIM)
									r.setCode(DataLayer.getInstance().login(edtUsername.getText().toString(), edtPassword.getText().toString()));
								else
									r = DataLayer.getInstance().getOTP(edtUsername.getText().toString(), edtPassword.getText().toString());
								
								final Result res = r;
								if (res.getCode() == Result.CODE.SUCCESS) {
									DataLayer.getInstance().saveCredentials(edtUsername.getText().toString(), edtPassword.getText().toString());
								}
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										txtLogin.setVisibility(View.VISIBLE);
										rlProgress.setVisibility(View.GONE);
										
										if (res.getCode() == Result.CODE.SUCCESS) {
											// Removing the listener before cancel() stops the
											// cancel from finishing the activity; the field is
											// then cleared by hand.
											loginDialog.setOnCancelListener(null);
											loginDialog.cancel();
											loginDialog = null;
											
											if (state == DataLayer.ODPSTATE.WRONGSIM) 
												onODPRegistered();
											else {
												displayOTPDialog((String)res.getRet());
											}
										}
										else  {
											// No data network gets its own message. Every other
											// failure is reported as wrong credentials.
											if (res.getCode() == Result.CODE.NODATANETWORK)
												displayErrorMessage(R.string.err_generic_nodatanetwork);
											else
												displayErrorMessage(R.string.err_login_wrongcredentials);
										}
									}
								});
							}
						}).start();
					}
				}
			});
			
			loginDialog = builder.show ();
			loginDialog.setCancelable(true);
			// A touch outside does not close it. Back still cancels it, and the listener below
			// then finishes the activity.
			loginDialog.setCanceledOnTouchOutside(false);
			// After a cancel the activity finishes, so this listener leaves loginDialog set.
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					finish();
				}
			});
		}
	}
	
	/**
	 * Not guarded by a field, so each call shows a new dialog. The number from getOTP is sent
	 * together with the entered code to registerODP.
	 */
	protected void displayOTPDialog(final String number) {
		LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		
		TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(getResources().getString(R.string.otp_title));
		
		builder.setCustomTitle(llTitle);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate (R.layout.dialog_otp, null);
		
		final EditText edtOTP = (EditText) dialog.findViewById(R.id.edtOTP);
		
		ImageView ivOTP = (ImageView) dialog.findViewById(R.id.ivOTP);
		final TextView txtOTP = (TextView) dialog.findViewById(R.id.txtOTP);
		final RelativeLayout rlProgress = (RelativeLayout) dialog.findViewById(R.id.rlProgress);
		
		builder = builder.setView (dialog).setCancelable (true);
		
		// The dialog is shown before the click listener is set, because that listener needs the
		// final otpDialog reference to close it on success.
		final AlertDialog otpDialog = builder.show ();
		otpDialog.setCancelable(true);
		otpDialog.setCanceledOnTouchOutside(false);
		
		ivOTP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edtOTP.getText().toString().trim().length() != 0) {
					Environment.hideSoftKeyboard(edtOTP);
					
					txtOTP.setVisibility(View.INVISIBLE);
					rlProgress.setVisibility(View.VISIBLE);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Result res = DataLayer.getInstance().registerODP(edtOTP.getText().toString(), number);
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									txtOTP.setVisibility(View.VISIBLE);
									rlProgress.setVisibility(View.GONE);
									
									if (res.getCode() == Result.CODE.SUCCESS) {
										// The listener is removed so the success close does not
										// finish the activity, then onODPRegistered runs.
										otpDialog.setOnCancelListener(null);
										otpDialog.cancel();
										
										onODPRegistered();
									}
									else  {
										if (res.getCode() == Result.CODE.NODATANETWORK)
											displayErrorMessage(R.string.err_generic_nodatanetwork);
										else
											displayErrorMessage(R.string.err_login_wrongotp);
									}
								}
							});
						}
					}).start();
				}
			}
		});
		// Canceling the OTP step finishes the activity, just as the registration dialog does.
		otpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				finish();
			}
		});
	}
	
	/**
	 * Each call stacks a new dialog titled with the app name. OK just cancels it.
	 */
	protected void displayErrorMessage(String message) {
		LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		
		TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(getResources().getString(R.string.app_name));
		
		builder.setCustomTitle(llTitle);
		
		builder = builder.setMessage(message);
		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		}).show();
	}
	/**
	 * Same as the String overload, but the message is a string resource id.
	 */
	protected void displayErrorMessage(int resMessage) {
		LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		
		TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(getResources().getString(R.string.app_name));
		
		builder.setCustomTitle(llTitle);
		
		builder = builder.setMessage(resMessage);
		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Hides every menu row except Home, plus the search field and icon. The local edtSearch looks
	 * up the same view id as the field.
	 */
	protected void setNoSlider() {
		RelativeLayout rlApps = (RelativeLayout) findViewById(R.id.rlApps);
		
		RelativeLayout rlMyProfile = (RelativeLayout) findViewById(R.id.rlMyProfile);
		RelativeLayout rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);
		RelativeLayout rlOffers = (RelativeLayout) findViewById(R.id.rlOffers);
		RelativeLayout rlMore = (RelativeLayout) findViewById(R.id.rlMore);
		
		EditText edtSearch = (EditText) findViewById(R.id.edtSearch);
		ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
		
		rlApps.setVisibility(View.GONE);
		
		rlMyProfile.setVisibility(View.GONE);
		rlAbout.setVisibility(View.GONE);
		rlOffers.setVisibility(View.GONE);
		rlMore.setVisibility(View.GONE);
		
		edtSearch.setVisibility(View.GONE);
		ivSearch.setVisibility(View.GONE);
	}
	
	/**
	 * The protected overload never treats the target as a singleton, so any key passed here is not
	 * used.
	 */
	protected void startSliderActivity(Intent i, boolean sliderEnabled, String key) {
		startSliderActivity(i, sliderEnabled, key, false);
	}
	/**
	 * With sliderEnabled false the activity starts without a result link, so it does not take part
	 * in the close chain. A singleton target already in the history is not started: this activity
	 * finishes with RESULT_OK and "close"=key, and onActivityResult down the stack unwinds to it.
	 * Otherwise the target starts for result 100.
	 */
	private void startSliderActivity(Intent i, boolean sliderEnabled, String key, boolean isSingleton) {
		if (sliderEnabled) {
			if (isSingleton && Environment.history.containsKey(key)) {
				Bundle b;
				if (i.getExtras() == null)
					b = new Bundle();
				else
					b = i.getExtras();
				
				// The intent itself becomes the result data, carrying its own extras plus the
				// "close" key.
				b.putString("close", key);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
			else
				startActivityForResult(i, 100);
		}
		else
			startActivity(i);
	}
	/**
	 * dismiss() does not fire the cancel listener, so the field is cleared here. An override that
	 * skips this call leaves the dialog open.
	 */
	protected void onCategorySelected(CategoryInfo category) {
		if (categoriesDialog != null) {
			categoriesDialog.dismiss();
			categoriesDialog = null;
		}
	}
	
	/**
	 * Indeterminate and cancelable. It is returned so that the caller can dismiss it when its work
	 * ends.
	 */
	protected ProgressDialog displayProgress(String message) {
		ProgressDialog pDialog = new ProgressDialog(this);

		pDialog.setIcon(R.drawable.alfastore);
		pDialog.setMessage(message);
		pDialog.setTitle(R.string.app_name);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.show();
		
		return pDialog;
	}
	protected ProgressDialog displayProgress(int resID) {
		return displayProgress(getResources().getString(resID));
	}
	
	
	// Twitter Token.
	/**
	 * Used by other Activities to authenticate with twitter and tweet on their behalf.
	 * @param tweet
	 * @throws TwitterException 
	 */
	protected void loginToTwitterAndTweet(String tweet, int requestCode, Class<?> cls) throws TwitterException {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(getResources().getString(R.string.twitter_consumerkey));
		builder.setOAuthConsumerSecret(getResources().getString(R.string.twitter_consumersecret));
		builder.setUseSSL(true);
		
		Configuration configuration = builder.build();
		TwitterFactory factory = new TwitterFactory(configuration);
		Twitter twitter = factory.getInstance();
		twitterRequestToken = twitter.getOAuthRequestToken(getResources().getString(R.string.twitter_callbackurl));  		  
		
		Intent i = new Intent(this, cls);
		i.putExtra("tweet", tweet);
		i.putExtra("URL", twitterRequestToken.getAuthenticationURL());
		startActivityForResult(i, requestCode);
	}
	/**
	 * Tweet with a twittertoken and secret.
	 * @param twitterToken
	 * @param twitterTokenSecret
	 * @throws TwitterException
	 */
	protected void tweet(String twitterToken, String twitterTokenSecret, String tweet) throws TwitterException {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(getResources().getString(R.string.twitter_consumerkey));
		builder.setOAuthConsumerSecret(getResources().getString(R.string.twitter_consumersecret));
		builder.setUseSSL(true);
		
		Configuration configuration = builder.build();

		AccessToken accessToken = new AccessToken(twitterToken, twitterTokenSecret);
		Twitter twitter = new TwitterFactory(configuration).getInstance(accessToken);
		twitter.updateStatus(tweet);
	}
	/**
	 * Tweet with a already established request token.
	 * @param oauthVerifier
	 * @param tweet
	 * @throws TwitterException
	 */
	protected void tweet(String oauthVerifier, String tweet) throws TwitterException {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(getResources().getString(R.string.twitter_consumerkey));
		builder.setOAuthConsumerSecret(getResources().getString(R.string.twitter_consumersecret));
		builder.setUseSSL(true);
		
		Configuration configuration = builder.build();
		TwitterFactory factory = new TwitterFactory(configuration);
		Twitter twitter = factory.getInstance();
		
		// Without a stored request token, for example when loginToTwitterAndTweet never ran on
		// this instance, the generic error message is thrown as a TwitterException.
		if (twitterRequestToken == null)
			throw new TwitterException(getResources().getString(R.string.err_generic));
		
		AccessToken accessToken = twitter.getOAuthAccessToken(twitterRequestToken, oauthVerifier);
		DataLayer.getInstance().setPreference(PreferencesManager.PreferenceType.TWITTERTOKEN, accessToken.getToken());
		DataLayer.getInstance().setPreference(PreferencesManager.PreferenceType.TWITTERTOKENSECRET, accessToken.getTokenSecret());
		twitter.updateStatus(tweet);
	}
	/**
	 * Kept only in memory and not saved in the instance Bundle.
	 */
	private RequestToken twitterRequestToken = null;
	
	
	/**
	 * The ArrayAdapter base is built without data, so getItem and getCount read the list held here
	 * instead. The resource id is not used for rows, because getView builds them itself.
	 */
	private class CategoriesAdapter extends ArrayAdapter<CategoryInfo> {
		private LayoutInflater inflater = null;
		
		private ArrayList<CategoryInfo> list = null;
		public CategoriesAdapter(final Context context, int resource, final ArrayList<CategoryInfo> list) {
			super(context, resource);
			this.list = list;
			// getContext() is usable here because super has already stored the context.
			inflater = (LayoutInflater) getContext().getSystemService (LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public CategoryInfo getItem (final int pos) {
			return list.get(pos);
		}
		@Override 
		public int getCount() {
			return list.size();
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			CategoryInfo category = getItem(position);
			
			RelativeLayout view;
			// A new row is a RelativeLayout with the list item layout inflated into it. Its click
			// listener is set once and stays with the row when it is recycled.
			if (convertView == null) {
				view = new RelativeLayout(getContext());
				inflater.inflate(R.layout.view_simplelistitem, view, true);
				view.setTag(category);
				view.setClickable(true);
				view.setOnClickListener(categoryItemClickListener);
			}
			else
				view = (RelativeLayout) convertView;
			
			// Needed for recycling
			view.setTag(category);
			
			view.setBackgroundResource(R.drawable.selectorappslistred);
			
			TextView txtName = (TextView) view.findViewById(R.id.txtName);
			txtName.setText(category.getName());
			
			return view;
		}
	}
	
	
	// Ad banners.
	protected void fillBottomBanner(final ImageView ivAd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Result res = DataLayer.getInstance().getBottomBanners();
				if (res.getCode() == Result.CODE.SUCCESS) {
					@SuppressWarnings("unchecked")
					ArrayList<BannerInfo> list = (ArrayList<BannerInfo>)res.getRet();
					Bitmap b = null;
					if (list != null && list.size() > 0) {
						b = DataLayer.getInstance().downloadImageFromWeb(list.get(0).getImageURL(), ImageCacheProvider.CacheTime.TWODAYS, new Size(bottomBannerWidth, bottomBannerHeight), Environment.BANNER);
						ivAd.setTag(list.get(0));
					}
					
					final Bitmap bitmap = b;
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null) {
								ivAd.setImageBitmap(bitmap);
								ivAd.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BannerInfo bInfo = (BannerInfo)v.getTag();
										
										if (bInfo != null && bInfo.getHref() != null && bInfo.getHref().length() > 0) {
											String url = bInfo.getHref();
											if (url != null) {
												if (!url.startsWith("http://") && !url.startsWith("https://"))
													   url = "http://" + url;
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
												startActivity(browserIntent);
											}
										}
									}
								});
							}
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Fire-and-forget. The count returned by DataLayer is not used here.
	 */
	protected void checkUnreadRecommendationsCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataLayer.getInstance().getTAFUnreadCount();
			}
		}).start();
	}
	/**
	 * Runs the DataLayer app sync on its own thread and does not wait for it.
	 */
	protected void launchSyncProcess() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataLayer.getInstance().syncApps(true, false, true);
			}
		}).start();
	}
	
	
	// Click Listener.
	private View.OnClickListener categoryItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CategoryInfo category = (CategoryInfo)v.getTag();
			onCategorySelected(category);
		}
	};
	/**
	 * Every row opens its screen as a singleton. If that class is already in the history, the
	 * stack unwinds to it; otherwise a new instance starts for result 100.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.rlApps) {
				Intent i = new Intent(BaseActivitySlider.this, ActivityApps.class);
				startSliderActivity(i, true, ActivityApps.class.getName(), true);
            }
			else if (v.getId() == R.id.rlHome) {
				Intent i = new Intent(BaseActivitySlider.this, ActivityHome.class);
				startSliderActivity(i, true, ActivityHome.class.getName(), true);
            }
			else if (v.getId() == R.id.rlAbout) {
				Intent i = new Intent(BaseActivitySlider.this, ActivityAbout.class);
				startSliderActivity(i, true, ActivityAbout.class.getName(), true);
			}
			else if (v.getId() == R.id.rlMyProfile) {
				Intent i = new Intent(BaseActivitySlider.this, ActivityMyProfile.class);
				startSliderActivity(i, true, ActivityMyProfile.class.getName(), true);
			}
			else if (v.getId() == R.id.rlOffers) {
				Intent i = new Intent(BaseActivitySlider.this, ActivityOffers.class);
				startSliderActivity(i, true, ActivityOffers.class.getName(), true);
			}
			else if (v.getId() == R.id.rlMore) {
				Intent i = new Intent(BaseActivitySlider.this, ActivityMore.class);
				startSliderActivity(i, true, ActivityMore.class.getName(), true);
			}
		}
	  };
	private View.OnClickListener footerSocialClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ivYoutube)
				goToYoutube();
			else if (v.getId() == R.id.ivTwitter)
				goToTwitter();
			// This is a separate if, not an else if, but the three ids differ, so each tap opens
			// at most one page.
			if (v.getId() == R.id.ivFacebook)
				goToFacebook();
		}
	};
	
	
	// Helper Classes.
	private DataLayer.IAuthenticationListener authListener = new DataLayer.IAuthenticationListener() {
		private long time = (new Date()).getTime();
		@Override
		public void onLoginRequest(final DataLayer.ILoginDialogResult iResult) {
			// The login request is posted to the handler, so the dialog is always built on the
			// main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					displayLoginDialog(iResult);
				}
			});
		}
		@Override
		public long getTime() {
			return time;
		}
	};
	// Handles the activities requested from notifications.
	private DataLayer.INotificationRequestsListener notificationListener = new DataLayer.INotificationRequestsListener() {
		long time = (new Date()).getTime();
		@Override
		public void onStartUpdatesActivity() {
			Intent i = new Intent(BaseActivitySlider.this, ActivityAppsList.class);
			Bundle b = new Bundle();
			b.putInt("type", DataLayer.APPSLISTTYPE.UPDATES.getValue());
			i.putExtras(b);
			startSliderActivity(i, true, ActivityAppsList.class.getName());
		}
		@Override
		public void onStartRecommendationsActivity() {
			Intent i = new Intent(BaseActivitySlider.this, ActivityAppsList.class);
			Bundle b = new Bundle();
			b.putInt("type", DataLayer.APPSLISTTYPE.RECOMMENDED.getValue());
			i.putExtras(b);
			startSliderActivity(i, true, ActivityAppsList.class.getName());
		}
		@Override
		public void onStartAppDetailsActivity(String aid, boolean isSilentSMS) {
			Intent i = new Intent(BaseActivitySlider.this, ActivityAppDetails.class);
			Bundle b = new Bundle();
			// Details get an ApplicationInfo holding only the id, and "silentsms" is set only when
			// the flag is true.
			ApplicationInfo appInfo = new ApplicationInfo();
			appInfo.setUuid(aid);
			b.putParcelable("application", appInfo);
			if (isSilentSMS)
				b.putBoolean("silentsms", true);
			i.putExtras(b);
			startSliderActivity(i, true, ActivityAppDetails.class.getName());
		}
		@Override
		public long getTime() {
			return time;
		}
	};
	
}
