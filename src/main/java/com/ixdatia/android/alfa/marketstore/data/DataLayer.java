/*
 * Serves as the app's single data facade between screens, the network client (WebManager), the
 * response parser, preferences, the file store and the image cache. Nearly every server call
 * follows one pattern: checkCookie makes sure a session cookie exists, logging in on loginWorker
 * and, if needed, asking the user through the registered authentication listener. The request goes
 * out, the response is parsed into the Result's ret, and on SESSIONEXPIRED the cookie is cleared
 * and the call is retried exactly once. The cookie, the category cache and the synced purchase
 * list are each shared state guarded by their own lock. APK downloads run through
 * apkDownloadFunnel into downloadAPK and then installAPK, which records the app in an internal log
 * file that the package install/remove handlers later read back.
 */
package com.ixdatia.android.alfa.marketstore.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import com.zenretor.android.agilialib.FileProviderBase.IFileProgress;
import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.ImageCacheProvider.CacheTime;
import com.zenretor.android.agilialib.Result;
import com.zenretor.android.agilialib.Result.CODE;
import com.zenretor.android.agilialib.SingleWorker;
import com.zenretor.android.agilialib.SingleWorker.SingleWorkerRunnable;
import com.zenretor.android.agilialib.Size;
import com.zenretor.android.agilialib.Worker;
import com.zenretor.android.agilialib.Worker.ICallBack;
import com.zenretor.android.agilialib.Worker.IThreadFunction;
import com.zenretor.android.agilialib.WorkerFunnel;
import com.ixdatia.android.alfa.marketstore.AlfaODPService;
import com.ixdatia.android.alfa.marketstore.AlfaODPService.ServiceStartCmd;
import com.ixdatia.android.alfa.marketstore.R;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo.APPSTATE;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager.PreferenceType;
import com.ixdatia.android.alfa.marketstore.data.WebManagerBase.IWebDownloader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataLayer {

	/**
	 * Sort order that picks which top-list endpoint getTopApps calls; each constant carries a
	 * fixed integer exposed through getValue.
	 */
	public enum APPSSORT {
		TOP(0),
		TOPFREE(1),
		LATEST(2);
		
		private int value = 0;
		
		APPSSORT(int value){
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}

	/**
	 * Kinds of app list, each with a fixed integer code exposed through getValue.
	 */
	public enum APPSLISTTYPE {
		APPS(0),
		RECOMMENDED(1),
		SEARCH(2),
		UPDATES(3),
		DOWNLOADED(4);
		
		private int value = 0;
		
		APPSLISTTYPE(int value){
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Filter for the category and search requests; NONE, ALL and null all fall through to the
	 * unfiltered request in getAppsList and getAppsSearchResults, while only FREEAPPS and PAIDAPPS
	 * choose a narrower endpoint.
	 */
	public enum APPSLISTFILTER {
		NONE(0),
		ALL(1),
		PAIDAPPS(2),
		FREEAPPS(3);
		
		private int value = 0;
		
		APPSLISTFILTER(int value){
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Process-wide instance created lazily by getInstance; the background callbacks in this class
	 * reach the data layer through it rather than through this.
	 */
	private static DataLayer dataLayer = null;
	private ImageCacheProvider imageProvider = null;
	private WebManager webManager = null;
	private FileManager fileManager = null;
	private PreferencesManager prefManager = null;
	private Parser parser = null;
	/**
	 * Image workers are queued here by addImagesWorker; both funnels are built with the argument 3
	 * in the constructor.
	 */
	private WorkerFunnel imagesFunnel = null;
	private WorkerFunnel apkDownloadFunnel = null;
	/**
	 * Separate monitors let the cookie, sync list, listeners and category cache be read and
	 * replaced independently without one blocking another.
	 */
	private Object lockCookie = new Object();
	private Object lockSyncList = new Object();
	private Object lockPackageListener = new Object();
	private Object lockNotificationListener = new Object();
	private final String appLogFileName = "applog";
	/**
	 * In-memory copy of the session cookie; null means the next checkCookie must reload it from
	 * preferences or log in again.
	 */
	private String sessionCookie = null;
	private IAuthenticationListener authListener = null;
	/**
	 * Cached result of the last purchase sync, with lastSync holding its wall-clock time in
	 * milliseconds; lastSync of 0 always counts as expired in getSyncList.
	 */
	private ArrayList<ApplicationInfo> syncList = null;
	private long lastSync = 0;
	/**
	 * Cached category list including the leading "all categories" entry; null until
	 * fetchCategories succeeds or after clearCategories.
	 */
	private ArrayList<CategoryInfo> categoryListing = null;
	private Object lockCategoryListing = new Object();
	private Object lockAuthenticatorObject = new Object();
	/**
	 * Single package-change and notification listeners; each is replaced or cleared by matching
	 * its getTime value, not by reference.
	 */
	private IPackageChangeListener packageChangeListener = null;
	private INotificationRequestsListener notificationRequestsListener = null;
	
	/**
	 * Runs the login on a SingleWorker so concurrent checkCookie calls share one attempt. Missing
	 * or empty credentials skip the network and go straight to triggerAuthenticator. Stored
	 * credentials are tried with login first. The worker yields SUCCESS either when login stores a
	 * cookie or when the user finishes the login dialog. checkCookie then reads the cookie back
	 * from preferences.
	 */
	private SingleWorker loginWorker = new SingleWorker(
			new SingleWorkerRunnable() {
				
				@Override
				public Object run(Object arg) {
					Result.CODE ret = CODE.ERROR;
					if(arg == null || !(arg instanceof Credentials)){
						if(triggerAuthenticator())
							ret = CODE.SUCCESS;
						else
							ret = CODE.ERROR;
					}
					else{
						Credentials creds = (Credentials)arg;
						if(creds.getUsername() == null || creds.getUsername().length() <= 0
								|| creds.getPassword() == null || creds.getPassword().length() <= 0){
							if(triggerAuthenticator())
								ret = CODE.SUCCESS;
							else
								ret = CODE.ERROR;
						}
						else{
							CODE loginCode = login(creds.getUsername(), creds.getPassword());
							// A null code from login is treated as a failure instead of being
							// returned.
							if(loginCode == null){
								ret = CODE.ERROR;
							}
							else{
								ret = loginCode;
								// The server rejected the stored credentials, so the user is asked
								// to log in interactively; the outcome of that dialog replaces the
								// AUTHERROR code.
								if(ret == CODE.AUTHERROR){
									if(triggerAuthenticator())
										ret = CODE.SUCCESS;
									else
										ret = CODE.ERROR;
								}
							}
						}
					}
					return ret;
				}
			},
			180000) ;
	
	/**
	 * Builds every helper before anything else can use the instance. Stale APK files are then
	 * deleted on a separate thread so the constructor does not wait on file I/O.
	 */
	public DataLayer(){
		imageProvider = new ImageCacheProvider(Environment.getAppContext());
		webManager = new WebManager();
		fileManager = new FileManager();
		prefManager = new PreferencesManager();
		parser = new Parser();
		imagesFunnel = new WorkerFunnel(3);
		apkDownloadFunnel = new WorkerFunnel(3);
		Thread cleanThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				deleteAPKs();
			}
		});
		cleanThread.start();
	}
	
	/**
	 * Creates the instance on first call and returns the same one on every later call.
	 */
	public static DataLayer getInstance(){
		if(dataLayer == null){
			dataLayer = new DataLayer();
		}
		return dataLayer;
	}
	
	/**
	 * Returns a new Profile object on each call; nothing is cached here.
	 */
	public Profile getCurrentProfile(){
		return new Profile();
	}
	
	public Bitmap getMemCachedImage(int resID){
		return imageProvider.getMemCachedImage(resID);
	}
	
	public void putMemCachedImage(int resID){
		imageProvider.putMemCachedImage(Environment.getAppContext().getResources(), resID);
	}
	
	/**
	 * Returns null without any request when no cookie can be obtained, or when the server yields
	 * no stream. The stream is closed after decoding, and close failures are ignored.
	 */
	public Bitmap downloadImageFromWeb(String src, CacheTime cTime, Size containerSize, int source){
		Bitmap b = null;
		CODE code = checkCookie();
		if(code == CODE.SUCCESS){
			String cookie = getCookie();
			InputStream iStream = webManager.requestResourceDownload(cookie, src);
			if(iStream != null){
				b = imageProvider.getImageFromStream(iStream);
				try{iStream.close();}catch(Exception e){}
			}
		}
		return b;
	}
	
	/**
	 * The cache key is the file name FileManager derives from src, so putBitmapInMemory and
	 * getBitmapFromMemory hit the same entry only when given the same src and source.
	 */
	public void putBitmapInMemory(Bitmap b, String src, int source){
		String fileName = fileManager.getFileName(src);
		imageProvider.putMemCacheImage(b, fileName, source);
	}
	
	public Bitmap getBitmapFromMemory(String src, Size containerSize, int source){
		String fileName = fileManager.getFileName(src);
		return imageProvider.getMemCachedImage(fileName, containerSize, source);
	}
	
	public void addImagesWorker(Worker worker){
		imagesFunnel.addWorker(worker);
	}
	
	public void clearImagesFromMemCache(){
		imageProvider.removeAllFromCache();
	}
	
	public void setPreference(PreferenceType pType, Object pVal){
		prefManager.setPreference(pType, pVal);
	}

	public Object getPreference(PreferenceType pType){
		return prefManager.getPreference(pType);
	}
	
	/**
	 * Maps the sort to an endpoint and parses the body into an ApplicationInfo list placed in ret.
	 * A SUCCESS code with a null ret means the parser rejected the body, so callers must check ret
	 * as well as the code.
	 */
	public Result getTopApps(APPSSORT sort, int offset, int limit){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			if(sort == APPSSORT.TOP){
				res = webManager.requestTopDownloadedAssets(cookie, offset, limit);
			}
			else if(sort == APPSSORT.TOPFREE){
				res = webManager.requestTopDownloadedFreeAssets(cookie, offset, limit);
			}
			else if(sort == APPSSORT.LATEST){
				res = webManager.requestLatestAssets(cookie, offset, limit);
			}
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					if(sort == APPSSORT.TOP){
						res = webManager.requestTopDownloadedAssets(cookie, offset, limit);
					}
					else if(sort == APPSSORT.TOPFREE){
						res = webManager.requestTopDownloadedFreeAssets(cookie, offset, limit);
					}
					else if(sort == APPSSORT.LATEST){
						res = webManager.requestLatestAssets(cookie, offset, limit);
					}
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Follows the same cookie-check, request, parse and one-retry pattern as getTopApps, with the
	 * parsed BannerInfo list placed in ret.
	 */
	public Result getTopBanners(){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestTopBanners(cookie);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<BannerInfo> list = parser.parseBanners(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestTopBanners(cookie);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<BannerInfo> list = parser.parseBanners(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Identical flow to getTopBanners against the bottom-banner endpoint.
	 */
	public Result getBottomBanners(){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestBottomBanners(cookie);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<BannerInfo> list = parser.parseBanners(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestBottomBanners(cookie);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<BannerInfo> list = parser.parseBanners(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns a shallow clone, so callers may add or remove items without touching the cache; the
	 * CategoryInfo objects themselves are shared.
	 */
	private ArrayList<CategoryInfo> getCategories(){
		synchronized(lockCategoryListing){
			ArrayList<CategoryInfo> list = null;
			if(categoryListing == null)
				list = null;
			else
				list = (ArrayList<CategoryInfo>) categoryListing.clone();
			return list;
		}
	}
	
	/**
	 * Stores a clone so later edits to the caller's list do not leak into the cache; null empties
	 * the cache.
	 */
	private void setCategories(ArrayList<CategoryInfo> list){
		synchronized (lockCategoryListing) {
			if(list == null){
				categoryListing = null;
			}
			else{
				categoryListing = (ArrayList<CategoryInfo>) list.clone();
			}
		}
	}
	
	/**
	 * Empties the cache so the next fetchCategories goes back to the server.
	 */
	public void clearCategories(){
		setCategories(null);
	}
	
	/**
	 * Served from the cache with no network call when one exists; otherwise fetched, cached and
	 * returned. Example: a server list [Games, Tools] is returned and cached as [All categories,
	 * Games, Tools], where the first entry has a null ID.
	 */
	public Result fetchCategories(){
		ArrayList<CategoryInfo> localList = getCategories();
		Result res = null;
		if(localList != null){
			res = new Result(CODE.SUCCESS);
			res.setRet(localList);
		}
		else{
			res = new Result(checkCookie());
			if(res.getCode() == Result.CODE.SUCCESS){
				String cookie = getCookie();
				res = webManager.requestCategories(cookie);
				if(res.getCode() == Result.CODE.SUCCESS){
					ArrayList<CategoryInfo> list = parser.parseCategories(res.getResponse());
					if(list != null){
						// Inserts a synthetic first entry with a null category ID, which
						// getAppsList then passes to the server as the category.
						list.add(0, new CategoryInfo(
								Environment.getAppContext().getResources().getString(R.string.apps_allcategories)
								, null));
						res.setRet(list);
						setCategories(list);
					}
				}
				else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
					resetCookie();
					res = new Result(checkCookie());
					if(res.getCode() == Result.CODE.SUCCESS){
						cookie = getCookie();
						res = webManager.requestCategories(cookie);
						if(res.getCode() == Result.CODE.SUCCESS){
							ArrayList<CategoryInfo> list = parser.parseCategories(res.getResponse());
							if(list != null){
								list.add(0, new CategoryInfo(
										Environment.getAppContext().getResources().getString(R.string.apps_allcategories)
										, null));
								res.setRet(list);
								setCategories(list);
							}
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Loads one page (offset, limit) of assets for a category, using the filter-to-endpoint
	 * mapping described on APPSLISTFILTER and the usual single retry on expiry.
	 */
	public Result getAppsList(APPSLISTFILTER filter, String categoryID, int offset, int limit){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			if(filter == APPSLISTFILTER.ALL)
				res = webManager.requestAssetsByCategory(cookie, categoryID, offset, limit);
			else if(filter == APPSLISTFILTER.FREEAPPS)
				res = webManager.requestFreeAssetsByCategory(cookie, categoryID, offset, limit);
			else if(filter == APPSLISTFILTER.PAIDAPPS)
				res = webManager.requestPaidAssetsByCategory(cookie, categoryID, offset, limit);
			else
				res = webManager.requestAssetsByCategory(cookie, categoryID, offset, limit);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					if(filter == APPSLISTFILTER.ALL)
						res = webManager.requestAssetsByCategory(cookie, categoryID, offset, limit);
					else if(filter == APPSLISTFILTER.FREEAPPS)
						res = webManager.requestFreeAssetsByCategory(cookie, categoryID, offset, limit);
					else if(filter == APPSLISTFILTER.PAIDAPPS)
						res = webManager.requestPaidAssetsByCategory(cookie, categoryID, offset, limit);
					else
						res = webManager.requestAssetsByCategory(cookie, categoryID, offset, limit);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Inbox entries are parsed with the same asset parser as the other lists, so ret is an
	 * ApplicationInfo list.
	 */
	public Result getTAFInbox(int offset, int limit){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestTAFInbox(cookie, offset, limit);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestTAFInbox(cookie, offset, limit);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Throttled by a stored timestamp. If fewer than UNREADRECOMMENDATIONSNOTIFICATIONTIMEOUT
	 * milliseconds have passed since the preference value, SUCCESS is returned with no request and
	 * no ret. Otherwise the count is fetched and, when non-zero, a notification is raised.
	 */
	public Result getTAFUnreadCount(){
		Result res = null;
		long last = (Long)DataLayer.getInstance().getPreference(PreferenceType.UNREADRECOMMENDATIONSNOTIFICATIONTIME);
		long now = new Date().getTime();
		if(now - last < Environment.UNREADRECOMMENDATIONSNOTIFICATIONTIMEOUT){
			res = new Result(CODE.SUCCESS);
		}
		else{
			res = new Result(checkCookie());
			if(res.getCode() == Result.CODE.SUCCESS){
				String cookie = getCookie();
				res = webManager.requestTAFUnreadCnt(cookie);
				if(res.getCode() == Result.CODE.SUCCESS){
					String cnt = parser.parseTAFUnreadCntResponse(res.getResponse());
					// Only a non-blank count other than exactly "0" triggers the notification and
					// sets ret. For example, "3" notifies and "0" leaves ret null, while "00"
					// still notifies because the test is a string comparison.
					if(cnt != null && cnt.trim().length() != 0 && cnt.compareTo("0") != 0){
						//notify
						Environment.notifyUnreadRecommendations(Environment.getAppContext(), cnt);
						res.setRet(cnt);
					}
				}
				else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
					resetCookie();
					res = new Result(checkCookie());
					if(res.getCode() == Result.CODE.SUCCESS){
						cookie = getCookie();
						res = webManager.requestTAFUnreadCnt(cookie);
						if(res.getCode() == Result.CODE.SUCCESS){
							String cnt = parser.parseTAFUnreadCntResponse(res.getResponse());
							if(cnt != null && cnt.trim().length() != 0 && cnt.compareTo("0") != 0){
								//notify
								Environment.notifyUnreadRecommendations(Environment.getAppContext(), cnt);
								res.setRet(cnt);
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Same pattern as the other list fetches, with no paging arguments.
	 */
	public Result getRecommendedHighlightedAppsList(){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestRecommendedHighlightedAssets(cookie);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestRecommendedHighlightedAssets(cookie);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Same filter mapping as getAppsList, with the search query passed alongside the category.
	 */
	public Result getAppsSearchResults(APPSLISTFILTER filter, String categoryID, String query, int offset, int limit){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			if(filter == APPSLISTFILTER.ALL)
				res = webManager.requestSearchAssets(cookie, query, categoryID, offset, limit);
			else if(filter == APPSLISTFILTER.FREEAPPS)
				res = webManager.requestSearchFreeAssets(cookie, query, categoryID, offset, limit);
			else if(filter == APPSLISTFILTER.PAIDAPPS)
				res = webManager.requestSearchPaidAssets(cookie, query, categoryID, offset, limit);
			else
				res = webManager.requestSearchAssets(cookie, query, categoryID, offset, limit);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					if(filter == APPSLISTFILTER.ALL)
						res = webManager.requestSearchAssets(cookie, query, categoryID, offset, limit);
					else if(filter == APPSLISTFILTER.FREEAPPS)
						res = webManager.requestSearchFreeAssets(cookie, query, categoryID, offset, limit);
					else if(filter == APPSLISTFILTER.PAIDAPPS)
						res = webManager.requestSearchPaidAssets(cookie, query, categoryID, offset, limit);
					else
						res = webManager.requestSearchAssets(cookie, query, categoryID, offset, limit);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Parses a single ApplicationInfo into ret and passes it to setAppState before returning it.
	 */
	public Result getAppDetails(String aid){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestAssetDetails(cookie, aid);
			if(res.getCode() == Result.CODE.SUCCESS){
				ApplicationInfo aInfo = parser.parseAssetDetails(res.getResponse());
				if(aInfo != null){
					setAppState(aInfo);
					res.setRet(aInfo);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestAssetDetails(cookie, aid);
					if(res.getCode() == Result.CODE.SUCCESS){
						ApplicationInfo aInfo = parser.parseAssetDetails(res.getResponse());
						if(aInfo != null){
							setAppState(aInfo);
							res.setRet(aInfo);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Fetches assets related to the given asset ID, parsed into an ApplicationInfo list.
	 */
	public Result getRecommendedAppsByAsset(String aid){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestRecommendedByAsset(cookie, aid);
			if(res.getCode() == Result.CODE.SUCCESS){
				ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
				if(list != null){
					res.setRet(list);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestRecommendedByAsset(cookie, aid);
					if(res.getCode() == Result.CODE.SUCCESS){
						ArrayList<ApplicationInfo> list = parser.parseAssets(res.getResponse());
						if(list != null){
							res.setRet(list);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Reports a completed download to the server with the "download" action. On success it forces
	 * a fresh purchase sync with notifications enabled, so the sync cache reflects the new app.
	 */
	private Result notifyAPKDownloaded(String aid, String version, String title){
		Result res = null;
		res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestSendNotification(cookie, "download", aid, version, title);
			if(res.getCode() == Result.CODE.SUCCESS){
				getInstance().syncApps(true, false, true);
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestSendNotification(cookie, "download", aid, version, title);
					if(res.getCode() == Result.CODE.SUCCESS){
						getInstance().syncApps(true, false, true);
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Reports an installation with the "install" action; the result is returned after at most one
	 * retry, with no further processing.
	 */
	private Result notifyAPKInstalled(String aid, String version, String title){
		Result res = null;
		res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestSendNotification(cookie, "install", aid, version, title);
			if(res.getCode() != Result.CODE.SUCCESS){
				if(res.getCode() == Result.CODE.SESSIONEXPIRED){
					resetCookie();
					res = new Result(checkCookie());
					if(res.getCode() == Result.CODE.SUCCESS){
						cookie = getCookie();
						res = webManager.requestSendNotification(cookie, "install", aid, version, title);
						if(res.getCode() == Result.CODE.SUCCESS){
							
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Sends a rating for a purchase and returns the raw result after at most one retry on expiry.
	 */
	public Result rateApp(String purchaseID, int rate, String aid){
		Result res  = null;
		res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestRateApp(cookie, purchaseID, rate, aid);
			if(res.getCode() != Result.CODE.SUCCESS){
				if(res.getCode() == Result.CODE.SESSIONEXPIRED){
					resetCookie();
					res = new Result(checkCookie());
					if(res.getCode() == Result.CODE.SUCCESS){
						cookie = getCookie();
						res = webManager.requestRateApp(cookie, purchaseID, rate, aid);
						if(res.getCode() == Result.CODE.SUCCESS){
							
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * The server can answer HTTP success yet reject the recommendation, so the parsed reply is
	 * checked. Because && binds tighter than ||, the code becomes ERROR when resp is null or
	 * non-empty and not "success". For example, "success" or "" stays SUCCESS, while "limit"
	 * becomes ERROR with ret "limit".
	 */
	public Result recommendTAFApp(String msisdn, String message, String aid){
		Result res  = null;
		res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestTAFRecommendApp(cookie, msisdn, message, aid);
			if(res.getCode() == Result.CODE.SUCCESS){
				if(res.getCode() == Result.CODE.SUCCESS){
					String resp = parser.parseTAFSendResponse(res.getResponse());
					if(resp == null || resp.length() > 0 && resp.compareTo("success") != 0){
						res.setCode(CODE.ERROR);
						res.setRet(resp);
					}
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestTAFRecommendApp(cookie, msisdn, message, aid);
					if(res.getCode() == Result.CODE.SUCCESS){
						String resp = parser.parseTAFSendResponse(res.getResponse());
						if(resp == null || resp.length() > 0 && resp.compareTo("success") != 0){
							res.setCode(CODE.ERROR);
							res.setRet(resp);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Returns the purchased-app list, either from the cache or from the server. The cache is used
	 * unless enforceFetch is true or getSyncList reports it expired; enforceBKCopy stretches the
	 * freshness window from 15 minutes to 6 hours.
	 */
	public Result syncApps(boolean enforceFetch, boolean enforceBKCopy, boolean notify){
		Result res = null;
		if(enforceFetch || getSyncList(enforceBKCopy) == null){
			res = new Result(checkCookie());
			if(res.getCode() == Result.CODE.SUCCESS){
				String cookie = getCookie();
				res = webManager.requestBoughtAssets(cookie);
				if(res.getCode() == Result.CODE.SUCCESS){
					// The parsed map feeds syncBoughtApps, whose ret replaces the cache. An empty
					// or unparseable purchase list yields a null ret, which clears the cache.
					HashMap<String, ApplicationInfo> list = parser.parseBoughtAssets(res.getResponse());
					res = syncBoughtApps(cookie, list, notify);
					setSyncList((ArrayList<ApplicationInfo>)res.getRet());
				}
				else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
					resetCookie();
					res = new Result(checkCookie());
					if(res.getCode() == Result.CODE.SUCCESS){
						cookie = getCookie();
						res = webManager.requestBoughtAssets(cookie);
						if(res.getCode() == Result.CODE.SUCCESS){
							HashMap<String, ApplicationInfo> list = parser.parseBoughtAssets(res.getResponse());
							res = syncBoughtApps(cookie, list, notify);
							setSyncList((ArrayList<ApplicationInfo>)res.getRet());
						}
					}
				}
			}
		}
		else{
			res = new Result(CODE.SUCCESS);
			res.setRet(getSyncList(enforceBKCopy));
		}
		return res;
	}

	/**
	 * Tells the server a recommendation was read; the result is returned as is after at most one
	 * retry.
	 */
	public Result notifyRecommendationTAFRead(String recID){
		Result res  = null;
		res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestTAFSendNotify(cookie, recID);
			if(res.getCode() != Result.CODE.SUCCESS){
				if(res.getCode() == Result.CODE.SESSIONEXPIRED){
					resetCookie();
					res = new Result(checkCookie());
					if(res.getCode() == Result.CODE.SUCCESS){
						cookie = getCookie();
						res = webManager.requestTAFSendNotify(cookie, recID);
						if(res.getCode() == Result.CODE.SUCCESS){
							
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Replaces the authentication listener that triggerAuthenticator will call.
	 */
	public void setAuthenticatorListener(IAuthenticationListener listener){
		synchronized (lockAuthenticatorObject) {
			authListener = listener;
		}
	}
	
	/**
	 * Clears the listener only when its getTime value equals the caller's, so a listener that was
	 * already replaced by a newer one is left in place.
	 */
	public void clearAuthenticatorListener(IAuthenticationListener listener){
		synchronized (lockAuthenticatorObject) {
			if(authListener != null && authListener.getTime() == listener.getTime())
				authListener = null;
		}
	}
	
	/**
	 * Reads the listener under the lock but calls it outside, so the lock is not held during the
	 * dialog. The calling thread then polls every 250 ms until a callback clears goOn, so the
	 * callback must arrive from a different thread. The result is true only when onDone ran; with
	 * no listener, or when onLoginRequest throws before onDone, it is false.
	 */
	private boolean triggerAuthenticator(){
		boolean ret = false;
		IAuthenticationListener authenticator = null;
		synchronized (lockAuthenticatorObject) {
			authenticator = authListener;
		}
		if(authenticator != null){
			final Breaker breaker = new Breaker();
			try{
				authenticator.onLoginRequest(new ILoginDialogResult() {
					
					@Override
					public void onDone() {
						// ret is written before the volatile goOn is cleared, so the polling
						// thread that sees goOn false also sees the updated ret.
						breaker.ret = true;
						breaker.goOn = false;
					}
					
					@Override
					public void onDialogCancelled() {
						breaker.goOn = false;
					}
				});
				while(breaker.goOn){
					try{Thread.sleep(250);}catch(Exception e){}
				}
			}
			catch(Exception e){}
			finally{
				ret = breaker.ret;
			}
		}
		return ret;
	}
	
	/**
	 * Reports SERIALOFF when no serial is stored. It reports SERIALON when the serial exists and
	 * the current IMSI equals the IMSI bound at registration. It reports WRONGSIM when the bound
	 * IMSI is missing or differs, and in that case it also wipes the stored username, password and
	 * cookie.
	 */
	public ODPSTATE checkODPAccount(){
		ODPSTATE ret = ODPSTATE.SERIALOFF;
		String serial = (String)prefManager.getPreference(PreferenceType.ODPSERIAL);
		if(serial != null){
			ret = ODPSTATE.SERIALON;
			String boundIMSI = (String)prefManager.getPreference(PreferenceType.IMSI);
			if(boundIMSI == null || boundIMSI.length() == 0){
				clearCredentials();
				ret = ODPSTATE.WRONGSIM;
			}
			else{
				String currentIMSI = Environment.getIMSI();
				if(currentIMSI == null || currentIMSI.compareTo(boundIMSI) != 0){
					clearCredentials();
					ret = ODPSTATE.WRONGSIM;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Requests a token for the own number saved by registerODP and places the parsed token in ret.
	 */
	public Result getOneTimeToken(){
		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String msisdn = (String) prefManager.getPreference(PreferenceType.OWNNUMBER);
			String cookie = getCookie();
			res = webManager.requestOneTimeToken(cookie, msisdn);
			if(res.getCode() == Result.CODE.SUCCESS){
				String token = parser.parseGetTokenResponse(res.getResponse());
				if(token != null){
					res.setRet(token);
				}
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestOneTimeToken(cookie, msisdn);
					if(res.getCode() == Result.CODE.SUCCESS){
						String token = parser.parseGetTokenResponse(res.getResponse());
						if(token != null){
							res.setRet(token);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Runs without checkCookie because it is what obtains the first cookie, sending the
	 * credentials and the device ID. On success with a non-empty cookie, the cookie is saved to
	 * preferences and memory and the parsed number goes into ret. A success without a cookie keeps
	 * the SUCCESS code but has no ret.
	 */
	public Result getOTP(String username, String password){
		
		Result res = new Result(CODE.AUTHERROR);
		TelephonyManager tm = (TelephonyManager)Environment.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		res = webManager.requestOTP(username, password, imei);
		if(res.getCode() == CODE.SUCCESS){
			if(res.getCookie() != null && res.getCookie().length() > 0){
				prefManager.setPreference(PreferenceType.COOKIE, res.getCookie());
				setCookie(res.getCookie());
				String number = parser.parseODPOTPResponse(res.getResponse());
				res.setRet(number);
			}
		}
		return res;
	}
	
	/**
	 * Takes the cookie from memory, falling back to preferences. When the reply contains a serial,
	 * it stores the serial together with the current IMSI and the number; checkODPAccount later
	 * compares that IMSI. A success reply without a serial is turned into ERROR.
	 */
	public Result registerODP(String otp, String number){
		Result res = new Result(CODE.AUTHERROR);
		TelephonyManager tm = (TelephonyManager)Environment.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String cookie = getCookie();
		if(cookie == null){
			cookie = (String) prefManager.getPreference(PreferenceType.COOKIE);
		}
		res = webManager.requestRegisterODP(otp, imei, cookie);
		if(res.getCode() == CODE.SUCCESS){
			String response = res.getResponse();
			String serial = parser.parseODPSerial(response);
			if(serial != null){
				prefManager.setPreference(PreferenceType.ODPSERIAL, serial);
				String imsi = Environment.getIMSI();
				prefManager.setPreference(PreferenceType.IMSI, imsi);
				prefManager.setPreference(PreferenceType.OWNNUMBER, number);
			}
			else{
				res.setCode(CODE.ERROR);
			}
		}
		return res;
	}
	
	/**
	 * The cookie is written only to preferences; checkCookie reads it from there after loginWorker
	 * returns. A success without a cookie becomes ERROR, and SESSIONEXPIRED is mapped to AUTHERROR
	 * so loginWorker falls back to the login dialog.
	 */
	public CODE login(String username, String password){
		CODE ret = CODE.ERROR;
		String odpSerial = (String) prefManager.getPreference(PreferenceType.ODPSERIAL);
		TelephonyManager tm = (TelephonyManager)Environment.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		Result res = webManager.requestLogin(username, password, odpSerial, imei);
		ret = res.getCode();
		if(res.getCode() == CODE.SUCCESS){
			if(res.getCookie() != null && res.getCookie().length() > 0){
				prefManager.setPreference(PreferenceType.COOKIE, res.getCookie());
			}
			else{
				ret = CODE.ERROR;
			}
		}
		else if(res.getCode() == CODE.SESSIONEXPIRED){
			ret = CODE.AUTHERROR;
		}
		return ret;
	}
	
	/**
	 * Compares against the stored, decoded password. With nothing stored, getCredentials yields
	 * empty strings, so only an empty password would match.
	 */
	public CODE checkPassword(String password){
		CODE code = CODE.ERROR;
		Credentials cred = getCredentials();
		if(cred.getPassword().compareTo(password) == 0){
			code = CODE.SUCCESS;
		}
		return code;
	}
	
	/**
	 * Looks for a cookie in three places: the in-memory copy, the preference copy, and a login
	 * through loginWorker. On a fresh install, both copies are null and the credentials are empty,
	 * so the login dialog is shown. The return value is SUCCESS whenever a cookie already existed;
	 * otherwise it is the login outcome.
	 */
	private CODE checkCookie(){
		CODE ret = CODE.SUCCESS;
		String cookie = getCookie();
		if(cookie == null){
			cookie = (String)prefManager.getPreference(PreferenceType.COOKIE);
			if(cookie == null){
				Credentials creds = getCredentials();
				ret = (CODE) loginWorker.StartWork(creds);
				if(ret == CODE.SUCCESS){
					cookie = (String)prefManager.getPreference(PreferenceType.COOKIE);
				}
			}
			// Also caches the preference value in memory so later calls skip the preference read;
			// after a failed login this stores null.
			setCookie(cookie);
		}
		return ret;
	}
	
	/**
	 * Both copies must be cleared; leaving the preference copy would let checkCookie reload the
	 * expired cookie instead of logging in.
	 */
	private void resetCookie(){
		setCookie(null);
		prefManager.setPreference(PreferenceType.COOKIE, null);
	}
	
	/**
	 * Missing username or password yields two empty strings, which loginWorker treats as "no
	 * credentials" and answers by prompting. The stored password is Base64-decoded with the
	 * platform default charset.
	 */
	private Credentials getCredentials(){
		Credentials creds = new Credentials();
		String username = (String)prefManager.getPreference(PreferenceType.USERNAME );
		String password = (String)prefManager.getPreference(PreferenceType.PASSWORD);
		if(username == null || password == null){
			creds.setUsername("");
			creds.setPassword("");
		}
		else{
			creds.setUsername(username);
			String decodedPassword = new String(decode(password));
			creds.setPassword(decodedPassword);
		}
		return creds;
	}
	
	/**
	 * Clearing the cookie as well forces a fresh login the next time any request is made.
	 */
	private void clearCredentials(){
		prefManager.setPreference(PreferenceType.USERNAME, null);
		prefManager.setPreference(PreferenceType.PASSWORD, null);
		resetCookie();
	}
	
	/**
	 * The password is stored as Base64 (NO_WRAP) of its default-charset bytes, the exact inverse
	 * of what getCredentials decodes.
	 */
	public void saveCredentials(String username, String password){
		prefManager.setPreference(PreferenceType.USERNAME, username);
		String encodedPass = encode(password.getBytes());
		prefManager.setPreference(PreferenceType.PASSWORD, encodedPass );
	}
	
	/**
	 * Returns a copy taken under the lock, so readers never see a half-updated field.
	 */
	private String getCookie(){
		synchronized(lockCookie){
			String ret = null;
			if(sessionCookie == null)
				ret = null;
			else
				ret = new String(sessionCookie);
			
			return ret;
		}
	}
	
	private void setCookie(String cookie){
		synchronized(lockCookie){
			if(cookie != null)
				sessionCookie = new String(cookie);
			else
				sessionCookie = null;
		}
	}

	/**
	 * Called once in the background from the constructor to delete APK files left from earlier
	 * runs.
	 */
	public void deleteAPKs(){
		fileManager.cleanUpAPKs();
	}
	
	public void pauseDownload() {
		fileManager.pauseDownload();
	}
	
	public void cancelDownload() {
		fileManager.cancelDownload();
	}
	
	public void resumeDownload() {
		fileManager.resumeDownload();
	}
	
	/**
	 * Queues an APK download for the given app and reports to the listener. resumeDownload is
	 * called before queuing. When the worker's Result is SUCCESS with a String path, a new thread
	 * runs installAPK, which logs the app and notifies the server. It then posts to the app
	 * handler to start the install service and call onDownloadComplete. Any other outcome calls
	 * onDownloadError, and exceptions thrown by the listener are swallowed.
	 */
	public void addAPKDownloadWorker(final ApplicationInfo aInfo, final IDownloadListener listener){
		resumeDownload();
		ICallBack callBack = new ICallBack() {
			
			@Override
			public void onWorkDone(Object retVal) {
				if(retVal != null && retVal instanceof Result){
					Result res = (Result)retVal;
					if(res.getCode() == CODE.SUCCESS){
						if(res.getRet() != null && res.getRet() instanceof String){
							final String filePath = (String)res.getRet();
							Thread installThread = new Thread(new Runnable() {
								
								@Override
								public void run() {
									//install
									installAPK(filePath, aInfo.getUuid(), aInfo.getBundleID(), aInfo.getName(), aInfo.getVersion());
									//start
									Environment.getAppHandler().post(new Runnable() {
										
										@Override
										public void run() {
											Intent installIntent = new Intent(Environment.getAppContext(), AlfaODPService.class);
											Bundle b = new Bundle();
											// The command is sent as the enum ordinal, so the
											// service must decode it with the same ServiceStartCmd
											// order; reordering that enum changes which command is
											// sent.
											b.putInt("start", ServiceStartCmd.INSTALLAPK.ordinal());
											b.putString("path", filePath);
											installIntent.putExtras(b);
											Environment.getAppContext().startService(installIntent);
											if(listener != null){
												try{listener.onDownloadComplete(filePath);}catch(Exception e){}
											}
										}
									});
								}
							});
							installThread.start();
						}
						else if(listener != null){
							try{listener.onDownloadError(new Result(CODE.ERROR));}catch(Exception e){}
							return;
						}
					}
					else if(listener != null){
						try{listener.onDownloadError(res);}catch(Exception e){}
						return;
					}
				}
				else if(listener != null){
					try{listener.onDownloadError(new Result(CODE.ERROR));}catch(Exception e){}
					return;
				}
			}
			
			@Override
			public void onUIWorkDone(Object retVal, View v, Object key) {
			}
		};

		IThreadFunction threadFunction = new IThreadFunction() {
			
			@Override
			public Object doWork() {
				// Forwards each write-progress percentage straight to the listener from the thread
				// doing the download.
				IFileProgress iProgress = new IFileProgress() {
					
					@Override
					public void onFileWriteProgress(int percent) {
						if(listener != null)
							try{listener.onProgress(percent);}catch(Exception e){}
					}
				};
				// Passes the app's UUID as the file name and its size text as the fallback length.
				Result res = DataLayer.getInstance().downloadAPK(aInfo.getUuid(), aInfo.getAppURL(), aInfo.getFileSize(), iProgress);
				return res;
			}
		};

		Worker worker = new Worker(Environment.getAppHandler(), threadFunction, callBack);
		apkDownloadFunnel.addWorker(worker);
	}
	
	/**
	 * Downloads the APK at url into an external file and puts the resulting path in ret. On an
	 * ERROR code, the server's error message is parsed into ret instead.
	 */
	public Result downloadAPK(final String name, String url, final String size, final IFileProgress iProgress){
		IWebDownloader downloader = new IWebDownloader() {
			
			@Override
			public String onDownloadFile(InputStream stream, int length) {
				String filePath = null;
				int len = length;
				// When the server gives no length, it is taken from the size text. For example,
				// "12.5 MB" splits at the first space into "12.5" and " MB"; the unit lowercases
				// to " mb", giving 12500000 bytes. Any other unit leaves len at the server's
				// value.
				if(len <= 0 && size != null){
					String s = size.substring(0, size.indexOf(" "));
					String measure = size.substring(size.indexOf(" "));
					float fl = Float.parseFloat(s);
					if(measure.toLowerCase(Locale.US).compareTo(" mb") == 0){
						len = Math.round(fl * 1000000);
					}
				}
				// The file name is the given name with spaces removed plus ".apk".
				filePath = fileManager.downloadToFileExternal(Environment.getAppContext(), (name.replace(" ", "") + ".apk"), stream, len, iProgress);
				return filePath;
			}
		};

		Result res = new Result(checkCookie());
		if(res.getCode() == Result.CODE.SUCCESS){
			String cookie = getCookie();
			res = webManager.requestAssetDownload(cookie, url, downloader);
			if(res.getCode() == Result.CODE.ERROR){
				String message = parser.parseDownloadErrorMessage(res.getResponse());
				res.setRet(message);
			}
			else if(res.getCode() == Result.CODE.SESSIONEXPIRED){
				resetCookie();
				res = new Result(checkCookie());
				if(res.getCode() == Result.CODE.SUCCESS){
					cookie = getCookie();
					res = webManager.requestAssetDownload(cookie, url, downloader);
				}
			}
		}
		return res;
	}

	/**
	 * Clears the sync cache so the next syncApps refetches, then tells the package listener with a
	 * null name. In the background, it marks the package installed in the local log. Only packages
	 * recorded by logAPKInstalling yield an asset ID; for those, the downloaded APK is removed and
	 * the install is reported to the server.
	 */
	public void onAPKInstalled(final Context context, final String bundleID){
		setSyncList(null);
		if(packageChangeListener != null){
			packageChangeListener.onPackageInstalled(null, bundleID);
		}
		Thread installedThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String aid = logAPKInstalled(context, bundleID);
				if(aid != null){
					Thread notiThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							fileManager.cleanUpAPK(aid);
							notifyAPKInstalled(aid, null, null);
						}
					});
					notiThread.start();
				}
			}
		});
		installedThread.start();
	}

	/**
	 * Tells the listener first, then removes the package from the local log on a background
	 * thread.
	 */
	public void onAPKRemoved(final Context context, final String bundleID){
		if(packageChangeListener != null){
			packageChangeListener.onPackageRemoved(null, bundleID);
		}
		Thread removedThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				logAPKUnInstalled(context, bundleID);
			}
		});
		removedThread.start();
	}
	
	public void onAPKChanged(final Context context, final String bundleID){
	}
	
	
	public void setPackageChangeListener(IPackageChangeListener listener){
		synchronized(lockPackageListener){
			packageChangeListener = listener;
		}
	}
	
	/**
	 * A null argument clears the listener unconditionally; otherwise it is cleared only when the
	 * getTime values match.
	 */
	public void removePackageChangeListener(IPackageChangeListener listener){
		synchronized(lockPackageListener){
			if(listener != null && packageChangeListener != null && listener.getTime() == packageChangeListener.getTime())
				packageChangeListener = null;
			if(listener == null)
				packageChangeListener = null;
		}
	}
	
	/**
	 * Takes the purchased apps keyed by bundle ID, marks installed ones, and reports them to the
	 * server as "uuid:version" pairs joined by "|". For example, two installed apps give
	 * "a:1.2|b:3". The server's reply marks matching apps as UPDATE. The full list is returned in
	 * ret, sorted with updates first and then by name. An empty or null map returns ERROR with no
	 * ret. When the sync request itself fails, its code is returned but ret still holds the list.
	 */
	private Result syncBoughtApps(String cookie, HashMap<String, ApplicationInfo> list, boolean notify){
		Result res = new Result(CODE.ERROR);
		if(list != null && list.size() > 0){
			setInstalledList(list);
			StringBuilder builder = new StringBuilder();
			for(Map.Entry<String, ApplicationInfo> entry : list.entrySet()){
				if(entry.getValue().getAppState() == ApplicationInfo.APPSTATE.INSTALLED){
					if(builder.length() != 0){
						builder.append("|");
					}
					builder.append(entry.getValue().getUuid());
					builder.append(":");
					builder.append(entry.getValue().getVersion());
				}
			}
			PackageManager pm = Environment.getAppContext().getPackageManager();
			// Used when the app's own package info cannot be read.
			String odpVersion = "1.0";
			try{
				PackageInfo odpPackageInfo = pm.getPackageInfo(Environment.getAppContext().getPackageName(), 0);
				odpVersion = odpPackageInfo.versionName;
			}
			catch(Exception e){
				
			}
			res = webManager.requestSyncApps(cookie, builder.toString(), odpVersion);
			if(res.getCode()== CODE.SUCCESS){
				ArrayList<ApplicationInfo> updateList = parser.parseAssets(res.getResponse());
				if(updateList != null && updateList.size() > 0){
					for(ApplicationInfo aInfo : updateList){
						if(aInfo.getBundleID() != null){
							if(list.containsKey(aInfo.getBundleID())){
								ApplicationInfo ai = list.get(aInfo.getBundleID());
								ai.setAppState(APPSTATE.UPDATE);
								// With notify set, an update notification is raised once for each
								// updatable app that matches.
								if(notify)
									Environment.notifyUpdates(Environment.getAppContext());
							}
						}
						// An entry whose type equals this fixed string triggers the auto-update
						// notification using that entry's download URL.
						if(aInfo.getType().compareTo("alfaodp") == 0){
							Environment.notifyAutoUpdate(Environment.getAppContext(), aInfo.getAppURL());
						}
					}
				}
			}
			ArrayList<ApplicationInfo> resultList = new ArrayList<ApplicationInfo>();
			for(Map.Entry<String, ApplicationInfo> entry : list.entrySet()){
				resultList.add(entry.getValue());
			}
			// Apps in UPDATE state sort before all others, and ties on state are ordered by name.
			// A comparison that throws, for example on a null name, counts as equal.
			Comparator<ApplicationInfo> comparator = new Comparator<ApplicationInfo>() {
				
				@Override
				public int compare(ApplicationInfo item1, ApplicationInfo item2) {
					int ret = 0;
					try{
						if(item1.getAppState() == APPSTATE.UPDATE && item2.getAppState() == APPSTATE.UPDATE){
							ret = item1.getName().compareTo(item2.getName());
						}
						else if(item1.getAppState() == APPSTATE.UPDATE){
							ret = -1;
						}
						else if(item2.getAppState() == APPSTATE.UPDATE){
							ret = 1;
						}
						else{
							ret = item1.getName().compareTo(item2.getName());
						}
					}
					catch(Exception e){}
					return ret;
				}
			};
			Collections.sort(resultList, comparator);
			res.setRet(resultList);
		}
		return res;
	}
	
	private void setAppState(ApplicationInfo appInfo){
		
	}

	/**
	 * Shares the instance monitor with logAPKUnInstalled and logAPKInstalling, so the read, modify
	 * and write of the log file never interleave. It returns the asset ID of the logged package
	 * after marking it installed. An unlogged package returns null and the file is left untouched.
	 */
	private synchronized String logAPKInstalled(Context context, String bundleID){
		String aid = null;
		String content = fileManager.fetchFromFileInternal(context, appLogFileName);
		HashMap<String, LocalApp> map = parser.parseLocalAppsLog(content);
		if(map.containsKey(bundleID)){
			LocalApp lApp = map.get(bundleID);
			lApp.setInstalled();
			aid = lApp.getAssetID();
			content = parser.unParseLocalAppsLog(map);
			fileManager.writeToFileInternal(context, content, appLogFileName);
		}
		return aid;
	}

	/**
	 * Removes the package's entry from the log and returns its asset ID, or null when the package
	 * was never logged.
	 */
	private synchronized String logAPKUnInstalled(Context context, String bundleID){
		String aid = null;
		String content = fileManager.fetchFromFileInternal(context, appLogFileName);
		HashMap<String, LocalApp> map = parser.parseLocalAppsLog(content);
		if(map.containsKey(bundleID)){
			LocalApp lApp = map.get(bundleID);
			aid = lApp.getAssetID();
			map.remove(bundleID);
			content = parser.unParseLocalAppsLog(map);
			fileManager.writeToFileInternal(context, content, appLogFileName);
		}
		return aid;
	}
	
	/**
	 * Does not install anything itself. It checks that the file exists and resolves the package
	 * name from the archive when no bundle ID is known. It then records the pending install and
	 * reports the download to the server. Any exception, such as an unreadable archive giving null
	 * package info, is caught and yields false.
	 */
	private boolean installAPK(String filePath, String aid, String bundleID, String appName, String version){
		boolean ret = false;
		if(filePath != null){
			try{
				File apkfile = new File(filePath);
				if(apkfile.exists()){
					String packageName = bundleID;
					// read the package name from the archive when no bundle id is known
					if(packageName == null){
						PackageInfo pInfo = Environment.getAppContext().getPackageManager().getPackageArchiveInfo(filePath, 0);
						packageName = pInfo.packageName;
					}
					// log the installation request
					logAPKInstalling(aid, packageName, appName, version);
					DataLayer.getInstance().notifyAPKDownloaded(aid, version, appName);
					ret = true;
				}
			}
			catch(Exception e){
				
			}
		}
		return ret;
	}
	
	/**
	 * An existing entry has its version updated only while it is not yet installed; an unknown
	 * package gets a new entry carrying the name, bundle ID, asset ID and version.
	 */
	private synchronized void logAPKInstalling(String aid, String packageName, String appName, String version){
		
		String content = fileManager.fetchFromFileInternal(Environment.getAppContext(), appLogFileName);
		HashMap<String, LocalApp> map = parser.parseLocalAppsLog(content);
		if(map.containsKey(packageName)){
			LocalApp lApp = map.get(packageName);
			if(!lApp.isInstalled()){
				lApp.setVersion(version);
			}
		}
		else{
			LocalApp lApp = new LocalApp();
			lApp.setAppName(appName);
			lApp.setBundleID(packageName);
			lApp.setAssetID(aid);
			lApp.setVersion(version);
			map.put(packageName, lApp);
		}
		content = parser.unParseLocalAppsLog(map);
		fileManager.writeToFileInternal(Environment.getAppContext(), content, appLogFileName);
	}
	
	/**
	 * Matches installed packages against the map keys by package name, storing the installed
	 * versionName and INSTALLED state; entries that are not installed keep the state they were
	 * parsed with.
	 */
	private void setInstalledList(HashMap<String, ApplicationInfo> fullList){
		List<PackageInfo> packs = Environment.getAppContext().getPackageManager().getInstalledPackages(0);
		for(int i = 0; i < packs.size(); i++) {
		    PackageInfo p = packs.get(i);
		    String bundleid = p.packageName;
		    if(fullList.containsKey(bundleid)){
		    	ApplicationInfo aInfo = fullList.get(bundleid);
		    	aInfo.setVersion(p.versionName);
		    	aInfo.setAppState(ApplicationInfo.APPSTATE.INSTALLED);
		    }
		}
	}
	
	/**
	 * Reconciles cached entries with what is really installed. Entries believed INSTALLED or
	 * UPDATE are flagged first, and each package found on the device clears its flag. A found
	 * entry in another state becomes INSTALLED. Flagged entries that were not found drop to
	 * DOWNLOADED. Example: X was INSTALLED and was uninstalled, so it becomes DOWNLOADED. Y was
	 * DOWNLOADED and is now present, so it becomes INSTALLED.
	 */
	private void setInstalledList(ArrayList<ApplicationInfo> list){
		HashMap<String, ApplicationInfo> map = new HashMap<String, ApplicationInfo>();
		for(ApplicationInfo aInfo : list){
			if(aInfo.getBundleID() != null){
				// Only the first entry for a bundle ID is tracked, and entries without a bundle ID
				// are left unchanged.
				if(!map.containsKey(aInfo.getBundleID())){
					if(aInfo.getAppState() == APPSTATE.INSTALLED || aInfo.getAppState() == APPSTATE.UPDATE){
						aInfo.setFlagged(true);
					}
					else{
						aInfo.setFlagged(false);
					}
					map.put(aInfo.getBundleID(), aInfo);
				}
			}
		}
		List<PackageInfo> packs = Environment.getAppContext().getPackageManager().getInstalledPackages(0);
		for(int i = 0; i < packs.size(); i++) {
		    PackageInfo p = packs.get(i);
		    String bundleid = p.packageName;
		    if(map.containsKey(bundleid)){
		    	ApplicationInfo aInfo = map.get(bundleid);
		    	aInfo.setVersion(p.versionName);
		    	if(aInfo.getAppState() == APPSTATE.UPDATE || aInfo.getAppState() == APPSTATE.INSTALLED){
		    		aInfo.setFlagged(false);
		    	}
		    	else{
		    		aInfo.setFlagged(false);
		    		aInfo.setAppState(APPSTATE.INSTALLED);
		    	}
		    }
		}
		for(ApplicationInfo ai : list){
			if(ai.isFlagged() && (ai.getAppState() == APPSTATE.INSTALLED || ai.getAppState() == APPSTATE.UPDATE)){
				ai.setAppState(APPSTATE.DOWNLOADED);
			}
		}
	}
	
	/**
	 * An entry is fresh for 900000 ms (15 minutes), or 21600000 ms (6 hours) when enforce is true.
	 * An expired cache is dropped and null returned. A fresh one first has its install states
	 * refreshed in place, then a shallow clone is returned.
	 */
	private ArrayList<ApplicationInfo> getSyncList(boolean enforce){
		synchronized (lockSyncList) {
			ArrayList<ApplicationInfo> list = null;
			long max = 900000L;
			if(enforce)
				max = 21600000L;
			if(new Date().getTime() - lastSync > max){
				syncList = null;
				lastSync = 0;
			}
			else{
				if(syncList != null){
					setInstalledList(syncList);
					list = (ArrayList<ApplicationInfo>) syncList.clone();
				}
			}
			return list;
		}
	}
	
	/**
	 * Stores a clone stamped with the current time; null clears both the list and the timestamp.
	 */
	private void setSyncList(ArrayList<ApplicationInfo> list){
		synchronized(lockSyncList){
			if(list != null){
				syncList = (ArrayList<ApplicationInfo>) list.clone();
				lastSync = new Date().getTime();
			}
			else{
				syncList = null;
				lastSync = 0;
			}
		}
	}
	
	/**
	 * Replaces the listener that serviceNotificationRequestOnUI dispatches to.
	 */
	public void setNotificationRequestsListener(INotificationRequestsListener listener){
		synchronized(lockNotificationListener){
			notificationRequestsListener = listener;
		}
	}
	
	/**
	 * A null argument clears the listener unconditionally; otherwise it is cleared only when the
	 * getTime values match.
	 */
	public void removeNotificationRequestsListener(INotificationRequestsListener listener){
		synchronized(lockNotificationListener){
			if(listener != null && notificationRequestsListener != null && listener.getTime() == notificationRequestsListener.getTime())
				notificationRequestsListener = null;
			if(listener == null)
				notificationRequestsListener = null;
		}
	}
	
	/**
	 * Screens a notification can ask serviceNotificationRequestOnUI to open.
	 */
	public enum NOTIFICATIONOPENTYPE {
		RECOMMENDATIONS,
		UPDATES,
		APPDETAILS;
	}
	
	/**
	 * Dispatches to the listener while holding its lock, so the listener cannot be swapped
	 * mid-call. It returns false when no listener is registered or the callback threw, letting the
	 * caller handle the request another way.
	 */
	public boolean serviceNotificationRequestOnUI(NOTIFICATIONOPENTYPE type, String aid, boolean isSilentSMS){
		boolean ret = true;
		synchronized(lockNotificationListener){
			if(type == NOTIFICATIONOPENTYPE.RECOMMENDATIONS){
				if(notificationRequestsListener != null){
					try{notificationRequestsListener.onStartRecommendationsActivity();}catch(Exception e){ret = false;}
				}
				else
					ret = false;
			}
			else if(type == NOTIFICATIONOPENTYPE.UPDATES){
				if(notificationRequestsListener != null){
					try{notificationRequestsListener.onStartUpdatesActivity();}catch(Exception e){ret = false;}
				}
				else
					ret = false;
			}
			else if(type == NOTIFICATIONOPENTYPE.APPDETAILS){
				if(notificationRequestsListener != null){
					try{notificationRequestsListener.onStartAppDetailsActivity(aid, isSilentSMS);}catch(Exception e){ret = false;}
				}
				else
					ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Returns null instead of throwing if encoding fails.
	 */
	private String encode(byte[] b){
		String ret  = null;
		try{
			ret = Base64.encodeToString(b, Base64.NO_WRAP);
		}
		catch(Exception e){
			
		}
		return ret;
	}
	
	/**
	 * Returns null instead of throwing on malformed input.
	 */
	private byte[] decode(String s){
		byte[] ret  = null;
		try{
			ret = Base64.decode(s, Base64.NO_WRAP);
		}
		catch(Exception e){
			
		}
		return ret;
	}
	

	/**
	 * Outcomes of checkODPAccount; WRONGSIM also means the stored credentials were wiped.
	 */
	public enum ODPSTATE {
		SERIALON,
		SERIALOFF,
		WRONGSIM;
	}
	
	/**
	 * Callbacks from addAPKDownloadWorker; any exception a callback throws is swallowed.
	 * onProgress runs from inside the download, while onDownloadComplete is posted to the app
	 * handler after the install service is started.
	 */
	public interface IDownloadListener{
		public void onDownloadComplete(String filePath);
		public void onProgress(int percent);
		public void onDownloadError(Result res);
	}
	
	public interface ILoginCallBack{
		public void onLoggedIn();
	}
	
	/**
	 * The login dialog must call exactly one of these to end triggerAuthenticator's wait; only
	 * onDone counts as success.
	 */
	public interface ILoginDialogResult{
		public void onDone();
		public void onDialogCancelled();
	}
	
	/**
	 * getTime acts as the listener's identity when clearAuthenticatorListener decides whether to
	 * remove it.
	 */
	public interface IAuthenticationListener{
		public void onLoginRequest(ILoginDialogResult loginDialogResult);
		public long getTime();
	}
	
	/**
	 * onAPKInstalled and onAPKRemoved call the matching methods here with a null name; getTime
	 * identifies the listener for removal.
	 */
	public interface IPackageChangeListener{
		public void onPackageInstalled(String name, String bundleID);
		public void onPackageRemoved(String name, String bundleID);
		public void onPackageChanged(String bundleID);
		public long getTime();
	}
	
	/**
	 * Callbacks that open screens for serviceNotificationRequestOnUI; getTime identifies the
	 * listener for removal.
	 */
	public interface INotificationRequestsListener{
		public void onStartRecommendationsActivity();
		public void onStartAppDetailsActivity(String aid, boolean isSilentSMS);
		public void onStartUpdatesActivity();
		public long getTime();
	}
	
	/**
	 * Shared between triggerAuthenticator and the dialog callbacks; goOn is volatile because
	 * another thread clears it while the waiting thread polls.
	 */
	private class Breaker{
		private volatile boolean goOn = true;
		private boolean ret = false;
	}
	
	/**
	 * Holds credentials built by getCredentials, with the password already decoded, and consumed
	 * by loginWorker; empty strings mean nothing is stored.
	 */
	public class Credentials{
		
		private String username = null;
		private String password = null;
		
		public String getUsername(){
			return username;
		}
		
		public void setUsername(String username){
			this.username = username;
		}
		
		public String getPassword(){
			return password;
		}
		
		public void setPassword(String password){
			this.password = password;
		}
		
	}
}
