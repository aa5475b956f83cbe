/*
 * Shows a scrolling list of applications picked by the intent extras: a filtered catalogue page,
 * search results, recommendations, pending updates or downloaded apps. initialize reads the
 * extras, sets the header text and calls fillAppsList, which loads the first page on a background
 * thread and posts the result to the UI thread through handler. For the paged types a scroll
 * listener calls onLastResultDisplayed when the final row comes into view; that runs paginate on
 * another thread and appends the next page to the adapter. The paging state (offset, limit,
 * priorFirst, isRequestingMore) is shared by the scroll listener, the worker threads and
 * AppsAdapter.getView, and getView sets or clears the flag depending on whether the last row is
 * the uuid-less loading row.
 */
package com.ixdatia.android.alfa.marketstore;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenretor.android.agilialib.ImageCacheProvider;
import com.zenretor.android.agilialib.Result;
import com.zenretor.android.agilialib.Size;
import com.zenretor.android.agilialib.Worker;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.Environment;

import java.util.ArrayList;

public class ActivityAppsList extends BaseActivitySlider {
	private DataLayer.APPSLISTFILTER filter = null;
	private DataLayer.APPSLISTTYPE type = null;
	private String categoryID = null;
	private String category = "";
	private String searchQuery = null;
	/**
	 * Thumbnail size in pixels, set in initialize from 65 dp and passed to the image cache and the
	 * downloader as the requested size.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;

	/**
	 * Set while a next-page request runs, or once the last row is a real app so no more pages are
	 * asked for. It is written by onLastResultDisplayed and by getView and read by the scroll
	 * listener.
	 */
	private boolean isRequestingMore = false;
	private int limit = 10;
	/**
	 * Start index and page size sent to DataLayer; paginate moves the offset forward by limit for
	 * each page.
	 */
	private int offset = 1;
	/**
	 * First visible position that last started a page load; -1 means none, and paginate puts it
	 * back to -1 after a failed request.
	 */
	private int priorFirst = -1;
	
	private ListView lstApps = null;
	
	@Override
	protected void onODPRegistered() {}

	@Override
	protected int getResCurrentViewTitle() {
		return R.string.detailview_appslist;
	}
	
	@Override
	protected int getXMLContentView() {
		return R.layout.activity_appslist;
	}
	
	@Override
	protected SLIDERSTATE getSliderState() {
		return SLIDERSTATE.NONE;
	}
	
	@Override
	protected int getMainXMLContentView() {
		return R.layout.activity_marketstore;
	}

	@Override
	protected void initialize() {
		setNoSlider();
		lstApps = (ListView)findViewById(R.id.lstApps);
		Intent i = this.getIntent();
		// Converts 65 dp to pixels for the current screen density, so a density of 2.0 gives 130.
		imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
		imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				// Enums are looked up by position in values(), so the stored int must be in range
				// or this throws ArrayIndexOutOfBoundsException. When the key is absent, the
				// default index is PAIDAPPS.getValue().
				filter = DataLayer.APPSLISTFILTER.values()[b.getInt("filter", DataLayer.APPSLISTFILTER.PAIDAPPS.getValue())];
				searchQuery = b.getString("query");
				categoryID = b.getString("categoryid");
				category = b.getString("category");
				type = DataLayer.APPSLISTTYPE.values()[b.getInt("type", DataLayer.APPSLISTTYPE.APPS.getValue())];
				
				// DOWNLOADED, RECOMMENDED, SEARCH and UPDATES get their own header, and search
				// shows the query itself. Any other type shows the filter's label, with the
				// category name added after a separator when one was passed.
				TextView txtCurrentView = (TextView)this.findViewById(R.id.txtCurrentView);
				if (type == DataLayer.APPSLISTTYPE.DOWNLOADED)  {
					txtCurrentView.setText(R.string.appslist_downloadedapps);
				} else if (type == DataLayer.APPSLISTTYPE.RECOMMENDED)  {
					txtCurrentView.setText(R.string.appslist_recommendedapps);
				} else if (type == DataLayer.APPSLISTTYPE.SEARCH)  {
					txtCurrentView.setText(searchQuery);
				} else if (type == DataLayer.APPSLISTTYPE.UPDATES)  {
					txtCurrentView.setText(R.string.appslist_updates);
				}
				else {
					String cat = "";
					if (category != null) {
						cat = " \ufffd " + category;
					}
					if (filter == DataLayer.APPSLISTFILTER.ALL) {
						txtCurrentView.setText(getResources().getString(R.string.detailview_appslist) + cat);
					} else if (filter == DataLayer.APPSLISTFILTER.PAIDAPPS) {
						txtCurrentView.setText(getResources().getString(R.string.appslist_paidapps) + cat);
					} else {
						txtCurrentView.setText(getResources().getString(R.string.appslist_freeapps) + cat);
					}
				}
				// Loading starts only when the intent carries extras; without them the list stays
				// empty.
				fillAppsList(filter, type, categoryID, category, searchQuery);
			}
		}
	}

	private void fillAppsList(final DataLayer.APPSLISTFILTER filter, final DataLayer.APPSLISTTYPE type, final String categoryID, final String category, final String query) {
		final ProgressBar pbLoading = (ProgressBar)this.findViewById(R.id.pbLoading);
		
		pbLoading.setVisibility(View.VISIBLE);
		
		// Only APPS, SEARCH and RECOMMENDED page on scroll; UPDATES and DOWNLOADED are loaded
		// once.
		if (type == DataLayer.APPSLISTTYPE.APPS || type == DataLayer.APPSLISTTYPE.SEARCH || type == DataLayer.APPSLISTTYPE.RECOMMENDED) {
			lstApps.setOnScrollListener(new AbsListView.OnScrollListener() {
		        @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) {}

		        @Override
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					  // Fires only when no page is being requested, the list overflows the screen,
					  // the final row is visible, and the first visible row differs from the one
					  // that last triggered, so repeated scroll events at the same position do not
					  // request the same page twice.
					  if (!isRequestingMore && (visibleItemCount < totalItemCount) && ((firstVisibleItem + visibleItemCount) == totalItemCount) && (firstVisibleItem != priorFirst)) { //last item
						  priorFirst = firstVisibleItem;
						  onLastResultDisplayed(view, totalItemCount, visibleItemCount);
					  }
		        }
			});
		}
		
		if (type == DataLayer.APPSLISTTYPE.UPDATES) {
			// Opening the updates or recommendations list cancels the matching notification, using
			// the ids in Environment.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Environment.UPDATESNOT);
		} else if (type == DataLayer.APPSLISTTYPE.RECOMMENDED) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Environment.UNREADRECNOT);
		}
		
		// The DataLayer calls block, so they run off the main thread. Views are only touched
		// inside handler.post, which runs on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				Result result = null;
				if (type == DataLayer.APPSLISTTYPE.APPS) {				
					result = DataLayer.getInstance().getAppsList(filter, categoryID, offset, limit);
				} else if (type == DataLayer.APPSLISTTYPE.UPDATES) {
					// UPDATES and DOWNLOADED use the same sync call; for UPDATES the adapter then
					// keeps only apps in UPDATE state.
					result = DataLayer.getInstance().syncApps(false, false, false);
				} else if (type == DataLayer.APPSLISTTYPE.RECOMMENDED) {
					result = DataLayer.getInstance().getTAFInbox(offset, limit);
				} else if (type == DataLayer.APPSLISTTYPE.DOWNLOADED) {
					result = DataLayer.getInstance().syncApps(false, false, false);
				} else if (type == DataLayer.APPSLISTTYPE.SEARCH) {
					result = DataLayer.getInstance().getAppsSearchResults(filter, categoryID, query, offset, limit);
				}
				final Result res = result;
				handler.post(new Runnable() {
					public void run() {
						// The spinner is hidden whatever the outcome; on failure or a null list
						// the list is simply left without an adapter.
						pbLoading.setVisibility(View.GONE);
						
						if (res != null && res.getCode() == Result.CODE.SUCCESS) {
							@SuppressWarnings("unchecked")
							ArrayList<ApplicationInfo> list = (ArrayList<ApplicationInfo>)res.getRet();

							if (list != null) {
								// an empty item at the end stands for the "load more" row;
								// DOWNLOADED has no paging, so it gets none
								if (list.size() >= limit && type != DataLayer.APPSLISTTYPE.DOWNLOADED) {
									// With limit 10, a full page of 10 apps becomes 11 rows, the
									// last being the loading row. A page of 7 gets none, so
									// getView marks the end and paging stops.
									list.add(new ApplicationInfo());
								}
								AppsAdapter adapter = new AppsAdapter(ActivityAppsList.this, R.layout.view_applistitem, list);
								lstApps.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Runs on a worker thread. Types other than APPS, SEARCH and RECOMMENDED make no request and
	 * return null.
	 */
	private Result paginate(DataLayer.APPSLISTFILTER filter, DataLayer.APPSLISTTYPE type, String categoryID, String category, String query) {
		Result result = null;
		// The offset advances before the request, so each call asks for the next window. With
		// limit 10 and offset starting at 1, the pages start at 1, 11, 21 and so on. A failed
		// request steps it back and forgets the row that triggered it, so scrolling to the end
		// again asks for the same window.
		offset += limit;
		if (type == DataLayer.APPSLISTTYPE.APPS) {				
			result = DataLayer.getInstance().getAppsList(filter, categoryID, offset, limit);
		} else if (type == DataLayer.APPSLISTTYPE.SEARCH) {
			result = DataLayer.getInstance().getAppsSearchResults(filter, categoryID, query, offset, limit);
		} else if (type == DataLayer.APPSLISTTYPE.RECOMMENDED) {
			result = DataLayer.getInstance().getTAFInbox(offset, limit);
		}
		if (result != null && result.getCode() != Result.CODE.SUCCESS) {
			offset -= limit;
			priorFirst = -1;
		}
		return result;
	}
	 
	private void onLastResultDisplayed(final AbsListView view, final int total, final int visible) {
		// The check-and-set keeps a second request from starting while one is running. The flag is
		// cleared here on a non-empty page, or by getView when it draws a loading row again.
		if (!isRequestingMore) {
			isRequestingMore = true;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final Result result = paginate(filter, type, categoryID, category, searchQuery);
					handler.post(new Runnable() {
						public void run() {
							if (result != null && result.getCode() == Result.CODE.SUCCESS) {
								@SuppressWarnings("unchecked")
								ArrayList<ApplicationInfo> list = (ArrayList<ApplicationInfo>)result.getRet();
								if (list != null) {
									// Same rule as the first page: a full page gets a trailing
									// empty item so the next scroll to the end can load again.
									if (list.size() >= limit) {
										list.add(new ApplicationInfo());
									}
									
									// replace the "load more" row with the next page
									int count = ((AppsAdapter)view.getAdapter()).getCount();
									// Example: 11 rows with the loading row at index 10; it is
									// removed, then 10 new apps and a new loading row are added,
									// giving 21 rows. Each add also calls notifyDataSetChanged.
									ApplicationInfo aInfo = ((AppsAdapter)view.getAdapter()).getItem(count-1);
									((AppsAdapter)view.getAdapter()).remove(aInfo);
									for (int i=0; i<list.size();i++) {
										((AppsAdapter)view.getAdapter()).add(list.get(i));
									}
									// An empty page leaves the flag set, so no further requests
									// follow.
									if (list.size() > 0) {
										isRequestingMore = false;
									}
								}
							} else if (result.getCode() != Result.CODE.NODATANETWORK) {
								if (result.getCode() == Result.CODE.ERROR) {
									displayErrorMessage(R.string.err_generic);
								}
							}
						}
					});
				}
			};
			new Thread(runnable).start();
		}
	}
	
	/**
	 * Each row's tag holds its ApplicationInfo, set in getView. Opening a recommended app marks it
	 * read locally, redraws the list so the highlight goes, and reports the read on a background
	 * thread; any exception there is ignored.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final ApplicationInfo aInfo = (ApplicationInfo)v.getTag();
			openAppDetailsActivity(aInfo);
			if (aInfo.getRecommendationID() != null) {
				aInfo.setNewRecommendation("false");
				if (lstApps != null && lstApps.getAdapter() != null) {
					try {
						((AppsAdapter)lstApps.getAdapter()).notifyDataSetChanged();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								DataLayer.getInstance().notifyRecommendationTAFRead(aInfo.getRecommendationID());
							}
						});
						t.start();
					} catch (Exception e) {
					}
				}
			}
		}
	};
	
	/**
	 * Keeps its rows in its own list instead of ArrayAdapter's storage (super gets no data), so
	 * getItem, getCount, add and remove are all overridden to use that list. For UPDATES it keeps
	 * a new list of UPDATE-state apps only; otherwise it holds the caller's list object itself.
	 */
	public class AppsAdapter extends ArrayAdapter<ApplicationInfo> {
		private LayoutInflater inflater = null;
		private ArrayList<ApplicationInfo> list = null;
		
		public AppsAdapter(Context context, int resource, ArrayList<ApplicationInfo> apps) {
			super(context, resource);
			if (type == DataLayer.APPSLISTTYPE.UPDATES) {
				ArrayList<ApplicationInfo> filteredList = new ArrayList<ApplicationInfo>();
				for (ApplicationInfo aInfo : apps) {
					if (aInfo.getAppState() == ApplicationInfo.APPSTATE.UPDATE) {
						filteredList.add(aInfo);
					}
				}
				list = filteredList;
			} else {
				list = apps;
			}
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public ApplicationInfo getItem(int pos) {
			ApplicationInfo aInfo = null;
			// Returns null for a position past the end instead of throwing.
			if (list != null && pos < list.size()) {
				aInfo = list.get(pos);
			}
			return aInfo;
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public void add(ApplicationInfo aInfo) {
			list.add(aInfo);
			notifyDataSetChanged();
		}

		@Override
		public void remove(ApplicationInfo aInfo) {
			list.remove(aInfo);
			notifyDataSetChanged();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final ApplicationInfo aInfo = getItem(position);
			
			View view = convertView;
			// A recycled view is rebound only while isSliderMoving is false; otherwise it is
			// returned as is, still showing its earlier row.
			if (view == null || !isSliderMoving) {
				if (view == null) {
					view = inflater.inflate(R.layout.view_applistitem, null, false);
					view.setClickable(true);
					view.setOnClickListener(itemClickListener);
				}
				// The row tag is read by itemClickListener, and the icon's tag is compared in the
				// image callback below.
				view.setTag(aInfo);
				
				// Odd positions are grey and even ones white.
				if (position%2 > 0) {
					view.setBackgroundResource(R.drawable.selectorappslistgrey);
				} else {
					view.setBackgroundResource(R.drawable.selectorappslistwhite);
				}		
				
				ImageView ivApp = (ImageView)view.findViewById(R.id.ivApp);
				ivApp.setTag(aInfo);
				
				TextView txtCompany = (TextView)view.findViewById(R.id.txtCompany);
				TextView txtAppName = (TextView)view.findViewById(R.id.txtAppName);
				TextView txtRating = (TextView)view.findViewById(R.id.txtRating);
				TextView txtPrice = (TextView)view.findViewById(R.id.txtPrice);
				
				ImageView ivStar1 = (ImageView)view.findViewById(R.id.ivStar1);
				ImageView ivStar2 = (ImageView)view.findViewById(R.id.ivStar2);
				ImageView ivStar3 = (ImageView)view.findViewById(R.id.ivStar3);
				ImageView ivStar4 = (ImageView)view.findViewById(R.id.ivStar4);
				ImageView ivStar5 = (ImageView)view.findViewById(R.id.ivStar5);
				
				ProgressBar pbLoadMore = (ProgressBar)view.findViewById(R.id.pbLoadMore);
				LinearLayout llAppInfo = (LinearLayout)view.findViewById(R.id.llAppInfo);
				ImageView ivNext = (ImageView)view.findViewById(R.id.ivNext);
				
				// The loading row shows only a spinner and clears isRequestingMore, so the scroll
				// listener may ask for the next page.
				if (position == getCount() - 1 && aInfo.getUuid() == null) {
					pbLoadMore.setVisibility(View.VISIBLE);
					ivApp.setVisibility(View.INVISIBLE);
					llAppInfo.setVisibility(View.INVISIBLE);
					txtPrice.setVisibility(View.INVISIBLE);
					ivNext.setVisibility(View.INVISIBLE);
					isRequestingMore = false;
				} else {
					pbLoadMore.setVisibility(View.GONE);
					ivApp.setVisibility(View.VISIBLE);
					llAppInfo.setVisibility(View.VISIBLE);
					txtPrice.setVisibility(View.VISIBLE);
					ivNext.setVisibility(View.VISIBLE);
					
					// A real app in the last position means there are no more pages, so further
					// requests are blocked.
					if (position == getCount() - 1 && aInfo.getUuid() != null) {
						isRequestingMore = true;
					}
					
					if (aInfo.getImageURL() != null && aInfo.getImageURL().length() > 0) {
								// Tries the memory cache first; on a miss the image is still set
								// to null, which clears any icon left from a recycled row. The
								// Worker checks memory again, downloads with a two-day cache time
								// if still missing, and stores the result in memory.
								Bitmap b = DataLayer.getInstance().getBitmapFromMemory(aInfo.getImageURL(), new Size(imageWidth, imageHeight), Environment.THUMB);
								ivApp.setImageBitmap(b);
								if (b == null) {
									Worker worker = new Worker(ivApp, aInfo, Environment.getAppHandler(), new Worker.IThreadFunction() {
										public Object doWork() {
											Bitmap b = DataLayer.getInstance().getBitmapFromMemory(aInfo.getImageURL(), new Size(imageWidth, imageHeight), Environment.THUMB);
											
											if (b == null) {
												b = DataLayer.getInstance().downloadImageFromWeb(aInfo.getImageURL(), ImageCacheProvider.CacheTime.TWODAYS, new Size(imageWidth, imageHeight), Environment.THUMB);
											}
											if (b != null) {
												DataLayer.getInstance().putBitmapInMemory(b, aInfo.getImageURL(), Environment.THUMB);
											}
											return b;
										}
									}, new Worker.ICallBack() {
										public void onWorkDone(Object retVal) {}

										public void onUIWorkDone(Object retVal, View view, Object key) {
											// The icon is set only if the view's tag still equals
											// this row's item, because the view may have been
											// reused for another row while the download ran.
											if (retVal != null && retVal instanceof Bitmap && view.getTag().equals(key)) {
												((ImageView)view).setImageBitmap((Bitmap)retVal);
											}
										}
									});
									DataLayer.getInstance().addImagesWorker(worker);
								} else {
									ivApp.setImageBitmap(b);
								}
					} else if (aInfo.getImageResID() != -1) {
						ivApp.setImageResource(aInfo.getImageResID());
					}
					
					txtAppName.setText(aInfo.getName());				
					
					// All five stars start filled and are greyed from the top down. For a rating
					// of 3, stars 5 and 4 turn grey, since 3 < 5 and 3 < 4, while star 3 stays
					// filled.
					ivStar5.setImageResource(R.drawable.starred);ivStar4.setImageResource(R.drawable.starred);ivStar3.setImageResource(R.drawable.starred);ivStar2.setImageResource(R.drawable.starred);ivStar1.setImageResource(R.drawable.starred);
					if (aInfo.getRating() < 5) ivStar5.setImageResource(R.drawable.stargray);
					if (aInfo.getRating() < 4) ivStar4.setImageResource(R.drawable.stargray);
					if (aInfo.getRating() < 3) ivStar3.setImageResource(R.drawable.stargray);
					if (aInfo.getRating() < 2) ivStar2.setImageResource(R.drawable.stargray);
					if (aInfo.getRating() < 1) ivStar1.setImageResource(R.drawable.stargray);

					txtRating.setText(aInfo.getRatingsCnt() + " " + getResources().getString(R.string.appslist_ratingscnt));				
					// The price column shows the price, or the app's state when it is installed,
					// has an update or was downloaded.
					if (aInfo.getAppState() == ApplicationInfo.APPSTATE.NONE) txtPrice.setText(aInfo.getPrice());
					else if (aInfo.getAppState() == ApplicationInfo.APPSTATE.INSTALLED) txtPrice.setText(R.string.generic_installed); 
					else if (aInfo.getAppState() == ApplicationInfo.APPSTATE.UPDATE) txtPrice.setText(R.string.generic_update);
					else if (aInfo.getAppState() == ApplicationInfo.APPSTATE.DOWNLOADED) txtPrice.setText(R.string.generic_downloaded);
					
					// A recommended app shows who recommended it in the company line. A new one
					// gets a red label and a light-red background in place of the alternating one;
					// a read one hides the price column and gets the alternating background back.
					if (aInfo.getRecommendationID() != null) {
						txtCompany.setText(getResources().getString(R.string.taf_recommendedby) + " " + aInfo.getRecommendedBy());
						txtCompany.setTextAppearance(ActivityAppsList.this, R.style.appslistappname);
						txtCompany.setTextColor(getResources().getColor(R.drawable.darkgrey_color));
						if (aInfo.isNewRecommendation()) {
							txtPrice.setVisibility(View.VISIBLE);
							txtPrice.setText(getResources().getString(R.string.myprofile_tafnew));
							txtPrice.setTextColor(getResources().getColor(R.drawable.red_color));
							view.setBackgroundResource(R.drawable.selectorappslistlightred);
						} else {
							txtPrice.setVisibility(View.GONE);
							if (position%2 > 0) {
								view.setBackgroundResource(R.drawable.selectorappslistgrey);
							} else {
								view.setBackgroundResource(R.drawable.selectorappslistwhite);
							}
						}
					} else {
						txtCompany.setText(aInfo.getCompanyName());
					}
				}
			}
			return view;
		}
	}

}
