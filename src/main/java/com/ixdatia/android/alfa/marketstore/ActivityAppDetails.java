/*
 * Shows one store app's details page and drives what the user can do with it: buy, download,
 * install, uninstall, rate, recommend and share. initialize reads an ApplicationInfo from the
 * "application" intent extra, then getAppDetails runs three DataLayer calls on a worker thread and
 * posts the results through handler to fillAppDetails and displayRecommendedApps.
 * setPurchaseButtonText picks the purchase label from the app state, and confirmAction later maps
 * that label back to an action, so the two must stay in step. The field state is 1 while a
 * download runs, and the download overlay and the back key change behaviour on it. Package install
 * and removal events, and finished downloads, call recreatePage, which reloads the whole page.
 */
package com.ixdatia.android.alfa.marketstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.Result;
import com.zenretor.android.agilialib.Size;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;
import com.ixdatia.android.alfa.marketstore.data.ScreenshotsViewPagerAdapter;
import com.ixdatia.android.alfa.marketstore.views.App;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.TwitterException;

public class ActivityAppDetails extends BaseActivitySlider {

	/**
	 * One listener shared by the share icons, the purchase and accept buttons and the developer
	 * row; it dispatches on the clicked view's id, so a new clickable view needs both a branch
	 * here and a setOnClickListener call in fillAppDetails.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ivShareFacebook)
				shareOnFacebook();
			else if (v.getId() == R.id.ivShareTwitter)
				shareOnTwitter();
			else if (v.getId() == R.id.ivShareMail)
				shareOnMail();
			else if (v.getId() == R.id.ivPurchase) {
				// Passes the label the user currently sees, because confirmAction chooses its
				// action by comparing this text with string resources.
				TextView txtPurchase = (TextView) findViewById(R.id.txtPurchase);
				if (txtPurchase != null)
					confirmAction(txtPurchase.getText().toString());
			}
			else if (v.getId() == R.id.ivAcceptDownload) {
				acceptAndDownload();
			}
			else if (v.getId() == R.id.llDeveloper) {
				goToDeveloper();
			}
		}
	};

	/**
	 * Forwards every lifecycle call and activity result to the Facebook SDK so share dialogs
	 * opened by shareOnFacebook can report back; it is created in onCreate, which must run before
	 * the other lifecycle methods use it.
	 */
	private UiLifecycleHelper uiHelper;

    /**
     * Built in initialize and kept so onResume can register it again and onDestroy can remove it.
     */
    private DataLayer.IPackageChangeListener packageListener = null;

	/**
	 * Request code for the contact picker opened from the recommend dialog; its result goes to
	 * retrieveContact.
	 */
	private static final int CONTACT_PICKER = 300;
	/**
	 * Request code handed to loginToTwitterAndTweet; onActivityResult reads oauth_verifier and
	 * tweet from that result's extras.
	 */
	private static final int TWITTER_AUTH = 400;
	/**
	 * Only handled in onActivityResult when the result is not RESULT_OK, to restore the purchase
	 * button after a declined install.
	 */
	private static final int APP_INSTALL = 1234;

	private TextView txtPurchase = null;
	private TextView txtCharged = null;
	private ProgressBar pbDownloadProgress = null;
	private ImageView ivAcceptDownload = null;
	private TextView txtAcceptDownload = null;
	private RelativeLayout rlTellAFriend = null;
	private RelativeLayout rlYourRating = null;
	private LinearLayout llTransparent = null;

	/**
	 * The app on screen. It starts as the parcel from the intent and is replaced by the fresh
	 * object each time getAppDetails succeeds; most handlers assume it is not null.
	 */
	private ApplicationInfo aInfo = null;

	/**
	 * Pixel size requested for the icon download, computed once in initialize.
	 */
	private int iconImageWidth = 0;
	private int iconImageHeight = 0;
	private String filePath = null;

	/**
	 * 0 when no download runs, 1 from acceptAndDownload until recreatePage or onErrorDownload puts
	 * it back to 0.
	 */
	private int state = 0;

	/**
	 * Static so the contact picker result can reach the recommend dialog's number field; it holds
	 * whatever dialog view was inflated last.
	 */
	private static View recommendView = null;

	/**
	 * Non-null while the rating dialog is open, so displayRatingDialog never stacks a second one;
	 * the dialog's cancel listener sets it back to null.
	 */
	private AlertDialog ratingDialog = null;

	/**
	 * When true the login dialog is skipped before a purchase; it starts from the "silentsms"
	 * extra and becomes true after a successful login.
	 */
	private boolean isSilentSMS = false;

	/**
	 * Returns true when the back key is consumed here, so the activity does not close while a
	 * download runs or the overlay is open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// During a download, back pauses it and asks whether to cancel instead of leaving.
			if (state == 1) {
				displayCancelDownloadCheck();
			}
			else if (llTransparent != null
					&& llTransparent.getVisibility() == View.VISIBLE) {
				hideAcceptAndDownload();
			} else {
				// Only with no download and no overlay does back fall through to the default,
				// which closes the activity.
				ret = super.onKeyDown(keyCode, event);
			}
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The session callback is empty; share results are instead handled by the callback given
		// in onActivityResult.
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
			}
		});
		
		uiHelper.onCreate(savedInstanceState);
	}
	
	/** {@inheritDoc} */
	public void onResume() {
		super.onResume();
		
		// Set again when coming back from another details page, which set its own.
		if (packageListener != null)
			DataLayer.getInstance().setPackageChangeListener(packageListener);
		
		uiHelper.onResume();
	}
	
	/** {@inheritDoc} */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		uiHelper.onSaveInstanceState(outState);
	}
	

	/** {@inheritDoc} */
	public void onPause() {
		super.onPause();
		
		uiHelper.onPause();
	}
	
	/** {@inheritDoc} */
	public void onDestroy() {
		// Removes the listener before teardown so DataLayer stops calling recreatePage on a
		// destroyed page.
		DataLayer.getInstance().removePackageChangeListener(packageListener);
		super.onDestroy();
		
		uiHelper.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Successful results handle the contact picker and Twitter login; any result is then also
		// given to the superclass and to uiHelper.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER:
				retrieveContact(data);
				break;

			case TWITTER_AUTH:
				// Both extras are read without null checks, so the Twitter login activity must
				// return them on RESULT_OK.
				final String oauthVerifier = (String) data.getExtras().get(
						"oauth_verifier");
				final String tweet = (String) data.getExtras().get(
						"tweet");
				// Tweeting is network work, so it runs off the UI thread. A TwitterException is
				// shown as the generic error.
				new Thread(new Runnable() {
					public void run() {
						try {
							tweet(oauthVerifier, tweet);
						} catch (final TwitterException e) {
							handler.post(new Runnable() {
								public void run() {
									displayErrorMessage(R.string.err_generic);
								}
							});
						}
					}
				}).start();
				break;
			}
		} else {
			switch (requestCode) {
			// A cancelled or failed install puts the page back to its resting layout with the
			// download label.
			case APP_INSTALL:
				// Runs after a 1000 ms delay on handler rather than at once.
				handler.postDelayed(new Runnable() {
					public void run() {
						hideAcceptAndDownload();
						txtPurchase.setText(R.string.appdetails_download);
					}
				}, 1000);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
		// Lets the Facebook SDK match this result to the pending share dialog tracked in
		// shareOnFacebook; outcomes are only logged.
		uiHelper.onActivityResult(
				requestCode, 
				resultCode, 
				data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
						Log.e("Activity", String.format("Error: %s", error.toString()));
					}
					
					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i("Activity", "Success!");
					}
				});
	}
	
	/**
	 * Intentionally does nothing on this page.
	 */
	@Override
    protected void onODPRegistered() {
        
    }

	protected int getResCurrentViewTitle() {
		return R.string.detailview_appdetails;
	}

	protected int getXMLContentView() {
		return R.layout.activity_appdetails;
	}

	@Override
	protected SLIDERSTATE getSliderState() {
		// The details page shows no slider; initialize also calls setNoSlider.
		return SLIDERSTATE.NONE;
	}

	@Override
	protected void initialize() {
		// Caches the views used by the purchase and download overlay, sets the icon size, loads
		// the app and registers the package and row listeners.
		llTransparent = (LinearLayout) findViewById(R.id.llTransparent);
		txtCharged = (TextView) findViewById(R.id.txtCharged);
		pbDownloadProgress = (ProgressBar) findViewById(R.id.pbDownloadProgress);
		ivAcceptDownload = (ImageView) findViewById(R.id.ivAcceptDownload);
		txtAcceptDownload = (TextView) findViewById(R.id.txtAcceptDownload);
		txtPurchase = (TextView) findViewById(R.id.txtPurchase);
		rlTellAFriend = (RelativeLayout) findViewById(R.id.rlTellAFriend);
		rlYourRating = (RelativeLayout) findViewById(R.id.rlYourRating);

		initializeScreenshotsPager();

		// Gives the icon decode width and height for 80dp. For example, at density 2.0 this is 160 px.
		iconImageWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics());
		iconImageHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics());

		setNoSlider();

		TextView txtRecommended = (TextView) findViewById(R.id.txtRecommendedContent);
		txtRecommended.setText(Html.fromHtml(getResources().getString(
				R.string.apps_recommended)));

		// Starts with the overlay hidden and the purchase button showing; aInfo is still null at
		// this point, so the label is left unchanged.
		hideAcceptAndDownload();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			// The extras bundle is read without a null check, so callers must always put the
			// "application" parcel in the intent.
			aInfo = b.getParcelable("application");
            // Without a parcel the method returns here, so no package listener is registered and
            // the tell-a-friend and rating rows get no click handlers.
            if(aInfo==null)
                return;
			isSilentSMS = b.getBoolean("silentsms", false);
			getAppDetails(aInfo.getUuid());
		}
		
		// Reloads the page when the package with this app's bundle ID is installed or removed; the
		// aid argument is ignored and only the bundle ID is compared.
		packageListener = new DataLayer.IPackageChangeListener() {
			// Creation time of this listener in milliseconds, fixed once and returned by getTime.
			long time = (new Date()).getTime();
			
            @Override
            public void onPackageRemoved(String aid, String bundleID) {
                // compareTo returns 0 only on an exact, case-sensitive match of the two bundle
                // IDs.
                if(aInfo.getBundleID()!=null && aInfo.getBundleID().compareTo(bundleID)==0)
                    recreatePage(aInfo.getUuid());
            }
            
            @Override
            public void onPackageInstalled(String aid, String bundleID) {
                if(aInfo.getBundleID()!=null && aInfo.getBundleID().compareTo(bundleID)==0) {
                    recreatePage(aInfo.getUuid());
                }                
            }
            
            @Override
            public void onPackageChanged(String aid) {
            }
            
            @Override
            public long getTime() {
            	return time;
            }
		};
		
		// Registers the listener on the shared DataLayer instance; onResume sets it again after
		// another details page replaced it.
		DataLayer.getInstance().setPackageChangeListener(packageListener);

		rlTellAFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				requestToTellAFriend();
			}
		});
		
		rlYourRating.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				displayRatingDialog();
			}
			
		});
	}

	@Override
	protected int getMainXMLContentView() {
		return R.layout.activity_marketstore;
	}

	/**
	 * Fills two rows of three cells with at most six recommended apps, padding with invisible
	 * cells so each visible app keeps a third of the row width.
	 */
	private void displayRecommendedApps(LinearLayout llRow1, LinearLayout llRow2, ArrayList<ApplicationInfo> list) {
		ProgressBar pbRecommendedLoading = (ProgressBar) findViewById(R.id.pbRecommendedLoading);
		// The loading spinner is hidden even when list is null, in which case both rows stay as
		// getAppDetails left them, hidden.
		pbRecommendedLoading.setVisibility(View.GONE);
		if (list != null) {			
			int count = 0;

			llRow1.setVisibility(View.VISIBLE);
			// Clears cells from an earlier load, since recreatePage calls getAppDetails again on
			// the same views.
			llRow1.removeAllViews();
			for (ApplicationInfo appInfo : list) {

				// Row 2 is only shown once a fourth app exists; with three or fewer apps it stays
				// hidden.
				if (count == 3) {
					llRow2.setVisibility(View.VISIBLE);
					llRow2.removeAllViews();
				}

				// Items beyond the sixth are dropped; this check runs after the row-2 check so the
				// loop stops with count at 6.
				if (count == 6)
					break;

				App appView = new App(this);
				appView.populateView(appInfo);
				appView.setClickable(true);

				if (count < 3) {
					llRow1.addView(appView);
				} else {
					llRow2.addView(appView);
				}

				// Reset Layout Params because 3 child change size to 1/3 of
				// view when added in the layout
				((LinearLayout.LayoutParams) appView.getLayoutParams()).weight = 1;

				count++;
			}

			// Pads the row that is partly filled. With 2 apps count ends at 2 and one invisible
			// cell goes to row 1; with 4 apps two go to row 2; with exactly 3 or 6 or more nothing
			// is added. An empty list skips the first test and adds six invisible cells to row 2,
			// which stays hidden.
			if (list.size() < 3 && list.size() != 0)
				for (int i = count; i < 3; i++) {
					App appView = new App(this);
					appView.setVisibility(View.INVISIBLE); // WE MUST DO THIS TO
															// KEEP THE SIZE OF
															// IMAGE
					llRow1.addView(appView);
					// Reset Layout Params because 3 child change size to 1/3 of
					// view when added in the layout
					((LinearLayout.LayoutParams) appView.getLayoutParams()).weight = 1;
				}
			else if (list.size() < 6 && list.size() != 3)
				for (int i = count; i < 6; i++) {
					App appView = new App(this);
					appView.setVisibility(View.INVISIBLE); // WE MUST DO THIS TO
															// KEEP THE SIZE OF
															// IMAGE
					llRow2.addView(appView);
					// Reset Layout Params because 3 child change size to 1/3 of
					// view when added in the layout
					((LinearLayout.LayoutParams) appView.getLayoutParams()).weight = 1;
				}
		}
	}

	/**
	 * Downloads the icon off the UI thread at the size set in initialize, using the two-day cache,
	 * then posts it to the icon view.
	 */
	private void getAssetIcon(final String src) {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap b = DataLayer.getInstance()
						.downloadImageFromWeb(
								src,
								ImageCacheProvider.CacheTime.TWODAYS,
								new Size(iconImageWidth,
										iconImageHeight),
								Environment.THUMB);

				// A failed download leaves whatever icon fillAppDetails set from the resource id.
				if (b != null) {
					handler.post(new Runnable() {
						public void run() {
							ImageView ivIcon = (ImageView) findViewById(R.id.ivApp);
							ivIcon.setImageBitmap(b);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Hides the page, then on a worker thread fetches recommended apps, the app's details and the
	 * synced app list in turn before posting one UI update with all three results.
	 */
	private void getAppDetails(final String aid) {
		final ProgressBar pbLoadingAppDetails = (ProgressBar) findViewById(R.id.pbLoadingAppDetails);
		pbLoadingAppDetails.setVisibility(View.VISIBLE);
		
		final RelativeLayout rlPurchase = (RelativeLayout) findViewById(R.id.rlPurchase);
		final ScrollView scContent = (ScrollView) findViewById(R.id.scContent);
		
		// Page content stays hidden until details load; if the details call fails, only the
		// spinner goes away and nothing else is shown.
		rlPurchase.setVisibility(View.GONE);
		scContent.setVisibility(View.GONE);

		final LinearLayout llRow2 = (LinearLayout) findViewById(R.id.llRecommendedRow2);
		final LinearLayout llRow1 = (LinearLayout) findViewById(R.id.llRecommendedRow1);

		// Each cell later gets weight 1, so a sum of 3 gives each a third of the row whether or
		// not the row is full.
		llRow1.setWeightSum(3);
		llRow2.setWeightSum(3);

		llRow2.setVisibility(View.GONE);
		llRow1.setVisibility(View.GONE);

		new Thread(new Runnable() {
			public void run() {				
				final Result resultRecommended = DataLayer
						.getInstance().getRecommendedAppsByAsset(aid);

				final Result result = DataLayer.getInstance()
						.getAppDetails(aid);
				// Gives the local purchase records, from which the app's state and purchase ID are
				// copied onto the fresh details below.
				final Result res = DataLayer.getInstance().syncApps(
						false, true, false);

				handler.post(new Runnable() {
					public void run() {
                    	// Runs on the UI thread through handler, so all view changes happen there.
                    	pbLoadingAppDetails.setVisibility(View.GONE);						
						if (result.getCode() == Result.CODE.SUCCESS) {
							ApplicationInfo aInfo = (ApplicationInfo) result
									.getRet();

							if (aInfo != null) {
								// The icon URL is read from the fresh result, before it replaces
								// the old aInfo, the one from the intent or the previous load.
								if (aInfo.getImageURL() != null
										&& aInfo.getImageURL()
												.length() > 0) {
									getAssetIcon(aInfo.getImageURL());
								}
                                
                                ActivityAppDetails.this.aInfo = aInfo;
                                
                                rlPurchase.setVisibility(View.VISIBLE);
                                scContent.setVisibility(View.VISIBLE);
								
								// paso los purchase id que encuentro en el listado de appstores en el objeto
								// app que tengo actualmente
								if (res.getCode() == Result.CODE.SUCCESS) {
									@SuppressWarnings("unchecked")
									ArrayList<ApplicationInfo> list = (ArrayList<ApplicationInfo>) res
											.getRet();

									if (list != null && list.size() > 0)
										for (ApplicationInfo ai : list) {
											if (ai.getUuid() != null
													&& aInfo.getUuid() != null
													&& ai.getUuid()
															.compareTo(
																	aInfo.getUuid()) == 0) {
												aInfo.setAppState(ai
														.getAppState());
												aInfo.setPurchaseID(ai
														.getPurchaseID());
											}
										}
								}

								// The field now holds this same object, so fillAppDetails sees one
								// app through both its parameter and this.aInfo.
								fillAppDetails(aInfo);

								// Recommendations are only shown when the details call succeeded
								// too; otherwise the spinner and rows keep their state.
								if (resultRecommended.getCode() == Result.CODE.SUCCESS) {
									@SuppressWarnings("unchecked")
									ArrayList<ApplicationInfo> list = (ArrayList<ApplicationInfo>) resultRecommended
											.getRet();
									displayRecommendedApps(llRow1, llRow2, list);
								}
							}
						}
					}
				});

			}
		}).start();
	}

	/**
	 * Writes every detail field, rating stars, screenshots, rating row and purchase label from the
	 * app; it expects this.aInfo to be the same object as the parameter.
	 */
	private void fillAppDetails(final ApplicationInfo aInfo) {
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		rlTitle.setVisibility(View.GONE);

		TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
		// Reads the field rather than the parameter; getAppDetails makes both the same object
		// before calling.
		txtAppName.setText(this.aInfo.getName());
		txtAppName.setSelected(true);

		TextView txtCompany = (TextView) findViewById(R.id.txtCompany);
		txtCompany.setText(aInfo.getCompanyName());

		ImageView ivImage = (ImageView) findViewById(R.id.ivApp);
		// -1 means the app has no bundled icon resource, so the view keeps its current image until
		// getAssetIcon posts one.
		if (aInfo.getImageResID() != -1)
			ivImage.setImageResource(aInfo.getImageResID());

		TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
		// Builds HTML with the caption in one colour and the price in another, rendered through
		// Html.fromHtml.
		String price = "<font color=#828b90>" + getResources().getString(R.string.appdetails_price)
		+ "</font> <font color=#d12421>" + aInfo.getPrice();
		txtPrice.setText(Html.fromHtml(price));

		TextView txtSize = (TextView) findViewById(R.id.txtSize);
		// The size string is passed through Html.fromHtml, so it may carry markup; with no size
		// the view keeps its layout text.
		if (aInfo.getFileSize() != null)
            txtSize.setText(Html.fromHtml(aInfo.getFileSize()));        

		TextView txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
		String deviceName = "<font color=#828b90>" + getResources().getString(R.string.appdetails_devicename)
		+ "</font> Samsung Galaxy S3";
		txtDeviceName.setText(Html.fromHtml(deviceName));

		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		String version = "<font color=#828b90>"+ getResources().getString(R.string.appdetails_version) + "</font> "+ aInfo.getVersion();
		txtVersion.setText(Html.fromHtml(version));

		TextView txtUserReviews = (TextView) findViewById(R.id.txtUserreviews);
		// Formats with the default locale's grouping and no fraction digits, so a count of 12345
		// shows as "12,345" in an English locale.
		NumberFormat nFormat = NumberFormat.getInstance();
		nFormat.setMaximumFractionDigits(0);
		String userReviews = "<font color=#828b90>" + getResources().getString(R.string.appdetails_userreviews) + "</font> "+ nFormat.format(aInfo.getRatingsCnt());
		txtUserReviews.setText(Html.fromHtml(userReviews));

		TextView txtCompatibility = (TextView) findViewById(R.id.txtCompatibility);
		String compatibility = "<font color=#828b90>" + getResources().getString(R.string.appdetails_compatibility) + "</font> "+ aInfo.getCompatibility();
		txtCompatibility.setText(Html.fromHtml(compatibility));

		final TextView txtDescription = (TextView) findViewById(R.id.txtDescription);
		if (aInfo.getDescription() != null && aInfo.getDescription().length() > 0) {
			txtDescription.setVisibility(View.VISIBLE);
			// Long descriptions show the first 300 characters plus "... more"; a tap replaces them
			// with the full text. For a 450-character description, 300 are shown first.
			if (aInfo.getDescription().length() > 300) {
				txtDescription.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						txtDescription.setText(aInfo.getDescription());
					}
				});
				txtDescription.setText(aInfo.getDescription()
						.substring(0, 300)
						+ "... more");
			}
			else
				txtDescription.setText(aInfo.getDescription());
		} else
			txtDescription.setVisibility(View.GONE);

		// Shows company name and URL; tapping the row calls goToDeveloper through clickListener.
		TextView txtDeveloperName = (TextView) findViewById(R.id.txtDeveloperName);
		String developerName = "<font color=#828b90>" + aInfo.getCompanyName() + "</font> / "
		+ aInfo.getCompanyURL();
		txtDeveloperName.setText(Html.fromHtml(developerName));

		LinearLayout llDeveloper = (LinearLayout) findViewById(R.id.llDeveloper);
		llDeveloper.setOnClickListener(clickListener);

		TextView txtSupportEmail = (TextView) findViewById(R.id.txtSupport);
        // Without a support contact the row is hidden; with one, a tap opens a mail chooser
        // addressed to it.
        if(aInfo.getSupportContact()!=null && aInfo.getSupportContact().length()>0) {
            txtSupportEmail.setText(Html.fromHtml("<font color=#828b90>"
                    + getResources().getString(R.string.appdetails_support) + " </font> "
                    + aInfo.getSupportContact()));
            txtSupportEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    String uriText = "mailto:"
                            + aInfo.getSupportContact();
                    Uri uri = Uri.parse(uriText);
                    i.setData(uri);
                    try {
                        // A missing mail app is ignored, so the tap then does nothing.
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                }
            });
        } else
            txtSupportEmail.setVisibility(View.GONE);

		ImageView ivStar1 = (ImageView) findViewById(R.id.ivStar1);
		ImageView ivStar2 = (ImageView) findViewById(R.id.ivStar2);
		ImageView ivStar3 = (ImageView) findViewById(R.id.ivStar3);
		ImageView ivStar4 = (ImageView) findViewById(R.id.ivStar4);
		ImageView ivStar5 = (ImageView) findViewById(R.id.ivStar5);

		// Sets all five stars lit first, then greys every star above the rating, so the result
		// never depends on what a previous load drew.
		ivStar5.setImageResource(R.drawable.starred);
		ivStar4.setImageResource(R.drawable.starred);
		ivStar3.setImageResource(R.drawable.starred);
		ivStar2.setImageResource(R.drawable.starred);
		ivStar1.setImageResource(R.drawable.starred);

		// Each star n turns grey when the rating is below n; for a rating of 3, stars 4 and 5 go
		// grey and 1 to 3 stay lit.
		if (aInfo.getRating() < 5)
			ivStar5.setImageResource(R.drawable.stargray);
		if (aInfo.getRating() < 4)
			ivStar4.setImageResource(R.drawable.stargray);
		if (aInfo.getRating() < 3)
			ivStar3.setImageResource(R.drawable.stargray);
		if (aInfo.getRating() < 2)
			ivStar2.setImageResource(R.drawable.stargray);
		if (aInfo.getRating() < 1)
			ivStar1.setImageResource(R.drawable.stargray);

		ImageView ivFaceBook = (ImageView) findViewById(R.id.ivShareFacebook);
		ImageView ivTwitter = (ImageView) findViewById(R.id.ivShareTwitter);
		ImageView ivMessage = (ImageView) findViewById(R.id.ivShareMail);
		ImageView ivPurchase = (ImageView) findViewById(R.id.ivPurchase);
		ImageView ivAcceptDownload = (ImageView) findViewById(R.id.ivAcceptDownload);

		ivFaceBook.setOnClickListener(clickListener);
		ivTwitter.setOnClickListener(clickListener);
		ivMessage.setOnClickListener(clickListener);
		ivPurchase.setOnClickListener(clickListener);
		ivAcceptDownload.setOnClickListener(clickListener);

		// Called with the same app as the parameter; see getAppDetails.
		fillScreenShots(this.aInfo);

		// Rating is only offered for apps that are on the device, either installed or with an
		// update available.
		if (this.aInfo.getAppState() == ApplicationInfo.APPSTATE.INSTALLED
				|| this.aInfo.getAppState() == ApplicationInfo.APPSTATE.UPDATE) {
			rlYourRating.setVisibility(View.VISIBLE);
		} else
			rlYourRating.setVisibility(View.GONE);

		setPurchaseButtonText(this.aInfo);
		
		// The Facebook icon is hidden when the share dialog cannot be shown on this device;
		// shareOnFacebook makes the same check.
		if (!FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			ivFaceBook.setVisibility(View.GONE);
		}
	}

	/**
	 * A new adapter replaces the old one on every load so screenshots from a previous app never
	 * remain.
	 */
	private void fillScreenShots(ApplicationInfo aInfo) {
		ViewPager vp = (ViewPager) findViewById(R.id.vpScreenshots);
		// A negative margin lets neighbouring screenshots overlap the current one by 75 px.
		vp.setPageMargin(-75);
		// Keeps up to four pages on each side built, so swiping through them does not rebuild each
		// one.
		vp.setOffscreenPageLimit(4);

		ScreenshotsViewPagerAdapter adapter = new ScreenshotsViewPagerAdapter(
				this, aInfo.getScreenShots());
		vp.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void initializeScreenshotsPager() {

	}

	/**
	 * Maps the app state to the label confirmAction later matches: uninstall for installed,
	 * confirm-free or confirm-purchase for new apps, download for downloaded, update for updates;
	 * a null app or any other state leaves the label as it is.
	 */
	private void setPurchaseButtonText(ApplicationInfo aInfo) {
		if (aInfo != null) {
			if (aInfo.getAppState() == ApplicationInfo.APPSTATE.INSTALLED)
				txtPurchase.setText(R.string.appdetails_uninstall);
			else if (aInfo.getAppState() == ApplicationInfo.APPSTATE.NONE) {
				// A null price gives an empty label. Otherwise both sides are uppercased with
				// Locale.US, so a price of "Free" or "FREE" matches the free string regardless of
				// the device locale.
				if(aInfo.getPrice()==null)
                    txtPurchase.setText("");
                else if (aInfo.getPrice().toUpperCase(java.util.Locale.US).compareTo(
						getResources().getString(R.string.generic_free)
								.toUpperCase(java.util.Locale.US)) == 0)
					txtPurchase.setText(R.string.appdetails_confirmfree);
				else
					txtPurchase.setText(R.string.appdetails_confirmpurchase);
			}
			else if (aInfo.getAppState() == ApplicationInfo.APPSTATE.DOWNLOADED)
				txtPurchase.setText(R.string.appdetails_download);
			else if  (aInfo.getAppState()==ApplicationInfo.APPSTATE.UPDATE)
				txtPurchase.setText(R.string.appdetails_update);
		}
	}

	/**
	 * Shows the dimmed overlay with price and either the accept button (state 0) or the progress
	 * bar (download running); a null price shows nothing.
	 */
	private void displayAcceptAndDownload(String chargePrice) {
		if (chargePrice != null) {
			ImageView ivPurchase = (ImageView) findViewById(R.id.ivPurchase);
			View seperator = (View) findViewById(R.id.seperator);
			TextView txtCharged = (TextView) findViewById(R.id.txtCharged);
			TextView txtChargePrice = (TextView) findViewById(R.id.txtChargePrice);

			// Brought to front first so the overlay sits above the scroll content that
			// hideAcceptAndDownload puts in front.
			llTransparent.bringToFront();

			// The charge notice is only rewritten when idle; during a download the text set by
			// acceptAndDownload or its progress callback stays.
			if (state == 0) {
				if (chargePrice.toUpperCase(java.util.Locale.US).compareTo(
						getResources().getString(R.string.generic_free)
								.toUpperCase(java.util.Locale.US)) == 0)
					txtCharged.setText("");
				else
					txtCharged.setText(R.string.appdetails_willbecharged);
			}

			txtChargePrice.setText(chargePrice);

			seperator.setVisibility(View.VISIBLE);
			txtPurchase.setVisibility(View.GONE);
			ivPurchase.setVisibility(View.GONE);
			txtCharged.setVisibility(View.VISIBLE);
			txtChargePrice.setVisibility(View.VISIBLE);

			if (state == 0) {
				txtAcceptDownload.setVisibility(View.VISIBLE);
				ivAcceptDownload.setVisibility(View.VISIBLE);
				pbDownloadProgress.setVisibility(View.GONE);
			} else {
				txtAcceptDownload.setVisibility(View.INVISIBLE);
				ivAcceptDownload.setVisibility(View.INVISIBLE);
				pbDownloadProgress.setVisibility(View.VISIBLE);
			}

			llTransparent.setVisibility(View.VISIBLE);

			// Fades the overlay to 40 percent opacity over 300 ms.
			setAlpha(llTransparent, false);

			// A tap on the dimmed area closes the overlay, except while a download runs.
			llTransparent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (state != 1)
						hideAcceptAndDownload();
				}
			});
		}
	}

	/**
	 * Returns to the resting layout: purchase button showing, accept, price and progress hidden,
	 * overlay faded out and the content in front.
	 */
	private void hideAcceptAndDownload() {
		ImageView ivPurchase = (ImageView) findViewById(R.id.ivPurchase);
		View seperator = (View) findViewById(R.id.seperator);
		TextView txtCharged = (TextView) findViewById(R.id.txtCharged);
		TextView txtChargePrice = (TextView) findViewById(R.id.txtChargePrice);
		TextView txtAcceptDownload = (TextView) findViewById(R.id.txtAcceptDownload);
		ImageView ivAcceptDownload = (ImageView) findViewById(R.id.ivAcceptDownload);
		ScrollView scContent = (ScrollView) findViewById(R.id.scContent);
		LinearLayout llTransparent = (LinearLayout) findViewById(R.id.llTransparent);

		seperator.setVisibility(View.GONE);
		txtPurchase.setVisibility(View.VISIBLE);
		ivPurchase.setVisibility(View.VISIBLE);
		txtCharged.setVisibility(View.GONE);
		txtChargePrice.setVisibility(View.GONE);
		txtAcceptDownload.setVisibility(View.GONE);
		ivAcceptDownload.setVisibility(View.GONE);
		pbDownloadProgress.setVisibility(View.GONE);

		// The fade-out is started before the overlay is set GONE in the lines below.
		setAlpha(llTransparent, true);

		llTransparent.setOnClickListener(null);
		llTransparent.setVisibility(View.GONE);
		scContent.bringToFront();

		// Refreshes the label from the current app so it matches any state change since the
		// overlay opened.
		setPurchaseButtonText(aInfo);
	}

	/**
	 * Picks the action by the app state first, then by the label text, which setPurchaseButtonText
	 * or the download handlers set.
	 */
	private void confirmAction(String text) {
		// A downloaded app skips the price step: the overlay opens with an empty price and the
		// download starts straight away.
		if (aInfo.getAppState() == ApplicationInfo.APPSTATE.DOWNLOADED) {
			displayAcceptAndDownload("");
			acceptAndDownload();
		}
		else if (text.compareTo(getResources().getString(
				R.string.appdetails_confirmpurchase)) == 0
				|| text.compareTo(getResources().getString(
						R.string.appdetails_confirmfree)) == 0) {
			// Unless silent sign-in applies, the overlay only opens after the login dialog reports
			// success; later purchases on this page then skip login.
			if (!isSilentSMS)
				displayLoginDialog(new DataLayer.ILoginCallBack() {
					public void onLoggedIn() {
						displayAcceptAndDownload(aInfo.getPrice());
						isSilentSMS = true;
					}
				});
			else
				displayAcceptAndDownload(aInfo.getPrice());
		} else if (text.compareTo(getResources().getString(
				R.string.appdetails_downloaded)) == 0) {
			displayAcceptAndDownload(aInfo.getPrice());
		} else if (text.compareTo(
				getResources().getString(R.string.appdetails_uninstall)) == 0) {
			// Starts the system uninstall screen for the app's package; the package listener
			// reloads the page once the removal is reported.
			if (aInfo.getBundleID() != null) {
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						Uri.parse("package:" + aInfo.getBundleID()));
				uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(uninstallIntent);
			}
		} else if (text.compareTo(
				getResources().getString(R.string.appdetails_install)) == 0) {
			// Only acts when filePath is set; it then reloads the page through onAPKDownloaded.
			if (filePath != null) {
				onAPKDownloaded(filePath);
			}
		} else if (text.compareTo(
				getResources().getString(R.string.appdetails_update)) == 0) {
			// An update is started like a downloaded app: empty price, then the download at once.
			displayAcceptAndDownload("");
			acceptAndDownload();
		}
	}

	/**
	 * Shows pending and the progress bar and sets state to 1 before checking the URL, so a missing
	 * URL goes through onErrorDownload, which resets state.
	 */
	private void acceptAndDownload() {
		txtCharged.setText(R.string.appdetails_pending);
		pbDownloadProgress.setVisibility(View.VISIBLE);
		ivAcceptDownload.setVisibility(View.INVISIBLE);
		txtAcceptDownload.setVisibility(View.INVISIBLE);
		state = 1;
		if (aInfo.getAppURL() != null && aInfo.getAppURL().length() > 0) {
			DataLayer.IDownloadListener listener = new DataLayer.IDownloadListener() {
				// Progress may arrive off the UI thread, so the view updates are posted through
				// handler.
				public void onProgress(final int percent) {
					handler.post(new Runnable() {
						public void run() {
							txtCharged.setText(R.string.appdetails_downloading);
							pbDownloadProgress.setProgress(percent);
						}
					});
				}

				// onErrorDownload posts its own UI work, so it can be called from any thread.
				public void onDownloadError(final Result res) {
					onErrorDownload(res);
				}

				public void onDownloadComplete(final String filePath) {
					onAPKDownloaded(filePath);
				}
			};

			// Queues the download in DataLayer, which reports back through the listener above.
			DataLayer.getInstance().addAPKDownloadWorker(aInfo, listener);
		} else
			onErrorDownload(new Result(Result.CODE.ERROR));
	}

	/**
	 * The path argument is not used; the page is simply reloaded so the app state and label come
	 * from DataLayer.
	 */
	private void onAPKDownloaded(String filePath) {
        recreatePage(aInfo.getUuid());
	}

    /**
     * Only reloads when aid is the app on screen; it resets state to 0, hides the overlay and
     * fetches details again. Exceptions are caught and dropped.
     */
    private void recreatePage(String aid) {
        if(aInfo!=null && aInfo.getUuid()!=null && aInfo.getUuid().compareTo(aid)==0) {
            try {
                state = 0;
                hideAcceptAndDownload();
                getAppDetails(aInfo.getUuid());
            } catch (Exception ex) {
            }
        }
    }
    
	/**
	 * State is reset to 0 for NONE, DOWNLOADED or UPDATE apps, the states a download starts from.
	 */
	private void onErrorDownload(final Result res) {
		if (aInfo.getAppState() == ApplicationInfo.APPSTATE.NONE
				|| aInfo.getAppState() == ApplicationInfo.APPSTATE.DOWNLOADED
				|| aInfo.getAppState() == ApplicationInfo.APPSTATE.UPDATE)
			state = 0;

		// Shows the purchase label and a download error, and the server's message when the result
		// carries one as a String.
		handler.post(new Runnable() {

			@Override
			public void run() {
				txtPurchase.setText(R.string.appdetails_confirmpurchase);
				txtCharged.setText(R.string.err_appdetails_download);
				if (res.getRet() != null && res.getRet() instanceof String)
					displayErrorMessage((String) res.getRet());				
			}
		});
	}

	/**
	 * enabled true fades from 0.4 to 0 alpha, false fades from 0 to 0.4, each over 300 ms.
	 */
	private void setAlpha(View view, boolean enabled) {
		AlphaAnimation alpha;
		if (enabled)
			alpha = new AlphaAnimation(0.4f, 0.0f);
		else
			alpha = new AlphaAnimation(0.0f, 0.4f);

		alpha.setDuration(300);
		// Keeps the final alpha after the animation ends; without it the view would jump back to
		// full opacity.
		alpha.setFillAfter(true);
		view.startAnimation(alpha);
	}

	/**
	 * Builds the share link off the UI thread, then opens the Facebook share dialog; nothing
	 * happens when the dialog is not available.
	 */
	private void shareOnFacebook() {
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			final ProgressDialog progress = displayProgress(R.string.facebook_progress);
			final String sLink = getResources().getString(R.string.generic_sharelink) + aInfo.getUuid();		
			new Thread(new Runnable() {
				public void run() {
					String tokenLink = sLink;
					// A one-time token is appended when the call succeeds. With share link L, UUID
					// 42 and token t1, the link becomes "L42&token=t1"; on failure it stays "L42".
					Result result = DataLayer.getInstance().getOneTimeToken();
					if (result.getCode() == Result.CODE.SUCCESS && result.getRet() != null) {
						String token = (String) result.getRet();							
						tokenLink += "&token=" + token;							
					}
					final String link = tokenLink;
					
					handler.post(new Runnable() {
			    		public void run() {
			    			progress.dismiss();
			    			
			    			String desc = aInfo.getDescription();
			    			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ActivityAppDetails.this)
							.setDescription(desc)
							.setName(aInfo.getName())
							.setCaption(aInfo.getCompanyName())
							.setLink(link)
							.build();
					
			    			// Tracking the pending call lets uiHelper.onActivityResult deliver the
			    			// dialog's outcome to the callback there.
			    			uiHelper.trackPendingDialogCall(shareDialog.present());
			    		}
			    	});
				}
			}).start();			
		}
	}

	/**
	 * Builds the tweet text like shareOnFacebook, then tweets with stored Twitter credentials or
	 * starts the login flow when they are missing.
	 */
	private void shareOnTwitter() {
		final ProgressDialog progress = displayProgress(R.string.twitter_authprogress);
		final String shareLink = getResources().getString(R.string.generic_sharelink) + aInfo.getUuid();		
		new Thread(new Runnable() {
			public void run() {
				boolean ret = true;
				try {
					String tweetText = shareLink;
					Result result = DataLayer.getInstance().getOneTimeToken();
					if (result.getCode() == Result.CODE.SUCCESS && result.getRet() != null) {
						String token = (String) result.getRet();							
						tweetText += "&token=" + token;							
					}
					// Token and secret are read from preferences; both must exist to tweet
					// directly.
					String twitterToken = (String) DataLayer.getInstance().getPreference(PreferencesManager.PreferenceType.TWITTERTOKEN);
					String twitterTokenSecret = (String) DataLayer.getInstance().getPreference(PreferencesManager.PreferenceType.TWITTERTOKENSECRET);
					// Without stored credentials the tweet continues in onActivityResult under
					// TWITTER_AUTH once login returns.
					if (twitterToken == null || twitterTokenSecret == null)
						loginToTwitterAndTweet(tweetText, TWITTER_AUTH, ActivityTwitterAuth.class);
					else
						 tweet(twitterToken, twitterTokenSecret, tweetText);
					
				} catch (TwitterException e) {
					ret = false;
				}
				// Copied to a final local so the posted Runnable can read it; false only after a
				// TwitterException.
				final boolean result = ret;
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
						if (!result)
							displayErrorMessage(R.string.err_generic);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens a mail chooser with the share subject and a body ending in the share link.
	 */
	private void shareOnMail() {
		String shareLink = getResources().getString(R.string.generic_sharelink) + aInfo.getUuid();
		Intent i = new Intent(Intent.ACTION_SENDTO);
		String subj = getResources().getString(R.string.generic_sharesubject);
		String body = getResources().getString(R.string.generic_sharedescription) + "\n\n" + shareLink;
		// Subject and body are joined into the mailto URI as they are, then parsed.
		String uriText = "mailto:" + "?subject=" + subj + "&body=" + body;
		Uri uri = Uri.parse(uriText);
		i.setData(uri);
		// ActivityNotFoundException is swallowed, so with no mail app nothing happens.
		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
		}
	}
	
	/**
	 * Opens the company URL in a browser; a null URL does nothing, and any failure to start the
	 * browser is ignored.
	 */
	private void goToDeveloper() {
		String url = aInfo.getCompanyURL();
		if (url != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(browserIntent);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Opens the recommend dialog with an empty number; the contacts button there can fill it.
	 */
	private void requestToTellAFriend() {
		displayRecommendMessage("");
	}

	/**
	 * Reads the display name and every phone number of the picked contact. Any failure shows the
	 * generic error and leaves the number field as it is.
	 */
	private void retrieveContact(Intent data) {
		Cursor cursor = null;
		List<String> allNumbers = new ArrayList<String>();
		String name = null;
		try {
			Uri result = data.getData();
			// The last segment of the picked contact URI is the contact id used to find its phone
			// rows below.
			String id = result.getLastPathSegment();
			// The first query reads the picked contact's display name from the first row.
			cursor = getContentResolver().query(result, null, null, null, null);
			if (cursor.moveToFirst())
				name = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			// The first cursor is closed before the phone query reuses the variable; the second
			// one is closed in finally.
			cursor.close();
			cursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					new String[] { id }, null);

			// Looks up the number column once and walks every phone row of the contact, collecting
			// each number.
			int numberIdx = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String phoneNumber = cursor.getString(numberIdx);

					allNumbers.add(phoneNumber);

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// Any exception, including a null intent or cursor, shows the generic error and stops
			// before tellAFriend.
			displayErrorMessage(R.string.err_generic);
			return;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Runs only when both queries succeeded; name may still be null if the first cursor was
		// empty.
		tellAFriend(name, allNumbers);
	}

	/**
	 * Keeps only numbers Environment treats as mobile and writes the first one, formatted, into
	 * the open recommend dialog; the name is not used.
	 */
	private void tellAFriend(String name, List<String> allNumbers) {
		ArrayList<String> numbers = new ArrayList<String>();
		for (String number : allNumbers) {
			if (Environment.isMobilePhoneNumber(number))
				numbers.add(number);
		}

		// With one mobile number or several, the first is used; with none the user sees a
		// no-mobile-number error.
		if (numbers.size() > 0) {
			if (numbers.size() == 1) {
				if (recommendView != null) {
					EditText edtPhoneNumber = (EditText) recommendView
							.findViewById(R.id.edtPhoneNumber);
					edtPhoneNumber.setText(Environment
							.getFormattedNum(numbers.get(0)));
				}
			} else {
				if (recommendView != null) {
					EditText edtPhoneNumber = (EditText) recommendView
							.findViewById(R.id.edtPhoneNumber);
					edtPhoneNumber.setText(Environment
							.getFormattedNum(numbers.get(0)));
				}
			}
		} else {
			displayErrorMessage(R.string.err_appdetails_nomobilenumbers);
		}
	}

	/**
	 * Shows the recommend dialog whose view is kept in recommendView so a picked contact can fill
	 * its number field later.
	 */
	private void displayRecommendMessage(String number) {
		LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(
				R.layout.view_headertitle, null);

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);

		TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.appdetails_recommendationsendmessage);

		builder.setCustomTitle(llTitle);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Replaces the static view each time, so retrieveContact always writes into the newest
		// dialog.
		recommendView = inflater.inflate(
				R.layout.dialog_recommendationmessage, null);

		final EditText edtPhoneNumber = (EditText) recommendView
				.findViewById(R.id.edtPhoneNumber);
		final EditText edtMessage = (EditText) recommendView
				.findViewById(R.id.edtMessage);
		ImageView ivSend = (ImageView) recommendView.findViewById(R.id.ivSend);
		ImageView ivContacts = (ImageView) recommendView
				.findViewById(R.id.ivContacts);
		final RelativeLayout rlProgress = (RelativeLayout) recommendView
				.findViewById(R.id.rlProgress);
		final TextView txtSend = (TextView) recommendView
				.findViewById(R.id.txtSend);

		edtPhoneNumber.setText(number);

		final AlertDialog recommendDialog = builder.setView(recommendView)
				.show();

		// Back or a tap outside closes the dialog and drops any unsent message.
		recommendDialog.setCancelable(true);
		recommendDialog.setCanceledOnTouchOutside(true);
		edtPhoneNumber.requestFocus();

		ivContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// The picked contact arrives in onActivityResult under CONTACT_PICKER, which calls
				// retrieveContact.
				startActivityForResult(contactPickerIntent, CONTACT_PICKER);
			}
		});

		ivSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty or blank number does nothing; otherwise the send text is swapped for a
				// spinner while the request runs.
				if (edtPhoneNumber.getText().toString().trim().length() != 0) {
					Environment.hideSoftKeyboard(edtMessage);

					txtSend.setVisibility(View.INVISIBLE);
					rlProgress.setVisibility(View.VISIBLE);

					final String message = edtMessage.getText().toString()
							.trim();
					new Thread(new Runnable() {
						public void run() {
							// Sends the number as typed, the trimmed message and the app UUID on a
							// worker thread.
							final Result res = DataLayer.getInstance()
									.recommendTAFApp(
											edtPhoneNumber.getText().toString(),
											message, aInfo.getUuid());

							handler.post(new Runnable() {
								@Override
								public void run() {
									txtSend.setVisibility(View.VISIBLE);
									rlProgress.setVisibility(View.GONE);
									// Success closes the dialog; no data network shows its own
									// message; otherwise a non-empty server message is shown, or
									// the generic error.
									if (res.getCode() == Result.CODE.SUCCESS) {
										recommendDialog.cancel();
									} else if (res.getCode() == Result.CODE.NODATANETWORK) {
										displayErrorMessage(R.string.err_generic_nodatanetwork);
									} else
									// Not Data Network and something passed as
									// result value
									if (res.getRet() != null
											&& ((String) res.getRet()).length() > 0) {
										displayErrorMessage(((String) res
												.getRet()));
									} else
										displayErrorMessage(R.string.err_generic);

								}
							});
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Pauses the download while the user decides. OK, back or a tap outside resumes it; cancel
	 * stops it and closes the screen.
	 */
	private void displayCancelDownloadCheck() {
		// The download is paused before the dialog appears and stays paused until one of the
		// handlers below resumes or cancels it.
		DataLayer.getInstance().pauseDownload();
		LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(
				R.layout.view_headertitle, null);

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);

		TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.app_name);

		builder.setCustomTitle(llTitle);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.dialog_check, null);

		ImageView ivCancel = (ImageView) dialog.findViewById(R.id.ivOK);
		ImageView ivOK = (ImageView) dialog.findViewById(R.id.ivCancel);

		final AlertDialog cancelDialog = builder.setView(dialog).show();
		// Asks for the soft keyboard to stay visible while this dialog is shown.
		cancelDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		cancelDialog.setCancelable(true);
		cancelDialog.setCanceledOnTouchOutside(true);
		// Back or a tap outside cancels the dialog, and this resumes the download.
		cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				DataLayer.getInstance().resumeDownload();
			}
		});

		// Resumes the download and closes the dialog; dismiss does not fire the cancel listener,
		// so resume runs once.
		ivOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataLayer.getInstance().resumeDownload();
				cancelDialog.dismiss();
			}
		});

		// Cancels the download in DataLayer and closes the details screen.
		ivCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataLayer.getInstance().cancelDownload();
				cancelDialog.dismiss();
				finish();
			}
		});
	}
	
	/**
	 * Opens the rating dialog unless one is already open; it submits the chosen stars with the
	 * purchase ID and app UUID.
	 */
	private void displayRatingDialog() {
		// ratingDialog is non-null only while a dialog is open, so a second tap on the rating row
		// does nothing.
		if (ratingDialog == null) {
			LinearLayout llTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.view_headertitle, null);

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setInverseBackgroundForced(true);

			TextView txtTitle = (TextView) llTitle.findViewById(R.id.txtTitle);
			txtTitle.setText(aInfo.getName());

			builder.setCustomTitle(llTitle);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog = inflater.inflate(R.layout.dialog_rate, null);

			final ImageView ivSubmit = (ImageView) dialog.findViewById(R.id.ivSubmit);
			final TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
			final RelativeLayout rlProgress = (RelativeLayout) dialog.findViewById(R.id.rlProgress);

			final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);

			builder = builder.setView(dialog).setCancelable(true);

			ivSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Zero stars are rejected; at least one is required.
					if ((int)ratingBar.getRating() == 0) {
						displayErrorMessage(R.string.err_appdetails_onestarmanadatory);
					}
					else {
						txtSubmit.setVisibility(View.INVISIBLE);
						rlProgress.setVisibility(View.VISIBLE);


						new Thread(new Runnable() {
							@Override
							public void run() {
								// The rating is truncated to an int, so 3.5 stars from the bar is
								// sent as 3.
								final int rating = (int)ratingBar.getRating();
								final Result res = DataLayer.getInstance().rateApp(aInfo.getPurchaseID(), rating, aInfo.getUuid());

								handler.post(new Runnable() {
									@Override
									public void run() {
										txtSubmit.setVisibility(View.VISIBLE);
										rlProgress.setVisibility(View.GONE);
										if (res.getCode() == Result.CODE.SUCCESS) {
											// cancel() fires the cancel listener, which clears
											// ratingDialog; the dialog is then reopened fresh next
											// time. If the user cancelled this dialog meanwhile, the
											// field is null or holds a newer dialog, left open.
											if (ratingDialog != null && ratingDialog.findViewById(R.id.ivSubmit) == ivSubmit)
												ratingDialog.cancel();
											// Fetches the app again so the overall rating and
											// review count include this vote.
											reloadForOverallRating();
										}
										else
											displayErrorMessage(R.string.err_generic);

									}
								});
							}
						}).start();
					}
				}
			});

			// The field is set only when shown, so the submit handler's check can tell this dialog
			// from a later one.
			ratingDialog = builder.show();
			ratingDialog.setCancelable(true);
			// Tapping outside does not close it, but back does, through the cancel listener below.
			ratingDialog.setCanceledOnTouchOutside(false);

			// Clearing the field on cancel lets displayRatingDialog build a fresh dialog next
			// time.
			ratingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					ratingDialog = null;
				}
			});
		}
	}
	
	/**
	 * Refreshes only the overall rating and review count from a new details call, leaving the rest
	 * of the page as it is.
	 */
	private void reloadForOverallRating() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final Result result = DataLayer.getInstance().getAppDetails(aInfo.getUuid());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
                    	if (result.getCode() == Result.CODE.SUCCESS) {
							ApplicationInfo appInfo = (ApplicationInfo) result.getRet();
							if (appInfo != null) {							
								// Copies the new values onto aInfo, then redraws the stars and
								// count with the same rules fillAppDetails uses.
								aInfo.setRatingsCnt(appInfo.getRatingsCnt());
								aInfo.setRating(appInfo.getRating());
							
								ImageView ivStar1 = (ImageView) findViewById(R.id.ivStar1);
								ImageView ivStar2 = (ImageView) findViewById(R.id.ivStar2);
								ImageView ivStar3 = (ImageView) findViewById(R.id.ivStar3);
								ImageView ivStar4 = (ImageView) findViewById(R.id.ivStar4);
								ImageView ivStar5 = (ImageView) findViewById(R.id.ivStar5);

								ivStar5.setImageResource(R.drawable.starred);
								ivStar4.setImageResource(R.drawable.starred);
								ivStar3.setImageResource(R.drawable.starred);
								ivStar2.setImageResource(R.drawable.starred);
								ivStar1.setImageResource(R.drawable.starred);

								if (aInfo.getRating() < 5)
									ivStar5.setImageResource(R.drawable.stargray);
								if (aInfo.getRating() < 4)
									ivStar4.setImageResource(R.drawable.stargray);
								if (aInfo.getRating() < 3)
									ivStar3.setImageResource(R.drawable.stargray);
								if (aInfo.getRating() < 2)
									ivStar2.setImageResource(R.drawable.stargray);
								if (aInfo.getRating() < 1)
									ivStar1.setImageResource(R.drawable.stargray);
			
								TextView txtUserReviews = (TextView) findViewById(R.id.txtUserreviews);
								NumberFormat nFormat = NumberFormat.getInstance();
								nFormat.setMaximumFractionDigits(0);
								String userReviews = "<font color=#828b90>" + getResources().getString(R.string.appdetails_userreviews) + "</font> "+ nFormat.format(aInfo.getRatingsCnt());
								txtUserReviews.setText(Html.fromHtml(userReviews));
							}
							
						}
					}
				});
			}
		}).start();
	}

}
