/*
 * Builds the store's home screen: a banner pager at the top that rotates by itself, three tabs
 * that each load a ten-app list into one shared row, a bottom banner and a category picker. Every
 * network call runs on a plain background thread and posts its result back through the inherited
 * handler, so views are only touched on the UI thread. Tab loads share requestingTab and
 * displayingTab so that a late reply for a tab the user has left is dropped. Banner rotation is
 * driven by the synchronized autoBanner flag, a rotation thread and a delayed-restart thread, and
 * a reflected ViewPager scroller is swapped in and out around them.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenretor.android.agilialib.FixedSpeedScroller;
import com.zenretor.android.agilialib.Result;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.BannerInfo;
import com.ixdatia.android.alfa.marketstore.data.BannersViewPagerAdapter;
import com.ixdatia.android.alfa.marketstore.data.CategoryInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.PreferencesManager;
import com.ixdatia.android.alfa.marketstore.views.App;
import com.ixdatia.android.alfa.marketstore.views.Banner;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ActivityHome extends BaseActivitySlider {
	private enum TOPTABS
	{
		TOPAPPS,
		TOPFREE,
		TOPNEW,
		NONE
	};
	/**
	 * requestingTab is the tab most recently chosen; displayingTab is the tab whose list now fills
	 * llApps. NONE means no list is shown, as before the first load or while llApps is hidden.
	 */
	private TOPTABS requestingTab = TOPTABS.TOPAPPS;
	private TOPTABS displayingTab = TOPTABS.NONE;
	/**
	 * Read by the rotation thread and written from the UI and restart threads, so it is only
	 * accessed through isAutoBanner and setAutoBanner under lockObject.
	 */
	private boolean autoBanner=false;
	private Object lockObject=new Object();
	private ViewPager vp=null;
	/**
	 * Rotation thread; startAutoBanner creates a new one only when this is null or no longer
	 * alive.
	 */
	private Thread thAutoBanner=null;
	/**
	 * Thread that waits after a manual banner interaction and then restarts rotation; interrupting
	 * it cancels that restart.
	 */
	private Thread thAutoBannerStop=null;
	private ImageView ivLeft=null;
	private ImageView ivRight=null;
	/**
	 * The pager's own scroller, saved when the fixed-speed one is put in so that stopAutoBanner
	 * can put it back for manual swipes.
	 */
	private Scroller originalScroller=null;
	/**
	 * Right margin between app cards in pixels; initialize replaces this default with 5 dp
	 * converted for the screen density.
	 */
	private float spacing=10.0f;



	@Override
	public void onResume() {
		// The preference write runs off the UI thread, and any failure is ignored.
		new Thread(new Runnable() {			
			public void run() {
				try {
					DataLayer.getInstance().setPreference(PreferencesManager.PreferenceType.RUNNINGAPP, true);
				} catch (Exception e) {
				}
			}
		}).start();
		super.onResume();
	}

	@Override
	public void finish() {
		// Clears the flag that onResume set, again on a background thread with errors ignored.
		new Thread(new Runnable() {			
			public void run() {
				try {
					DataLayer.getInstance().setPreference(PreferencesManager.PreferenceType.RUNNINGAPP, false);
				} catch (Exception e) {
				}
			}
		}).start();
		super.finish();
	}

	@Override
	public void onDestroy() {
		//Stop the banner rotation if it's running, and any restart of it that is pending
		setAutoBanner(false);
		if (thAutoBannerStop!=null)
			thAutoBannerStop.interrupt();
		super.onDestroy();		
	}	


	@Override
	protected int getXMLContentView() {
		return R.layout.activity_home;
	}

	@Override
	protected int getResCurrentViewTitle() {
		return R.string.tabtitle_home;
	}

	@Override
	protected void onODPRegistered() {
		try {
			launchSyncProcess();
			checkUnreadRecommendationsCount();
			fillTopBanners();
			ImageView ivAd=(ImageView)this.findViewById(R.id.ivAdd);
			fillBottomBanner(ivAd);		
			setTopSelected(TOPTABS.TOPAPPS);			
		} catch (Exception e) {
		}
		
	}

	@Override
	protected void initialize() {

		// For example, at a density of 1.5 this gives 7.5, which each list later truncates to a 7
		// px margin.
		spacing=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());


		RelativeLayout rlCategories=(RelativeLayout)findViewById(R.id.rlCategories);

		rlCategories.setClickable(true);
		rlCategories.setBackgroundResource(R.drawable.selectorbar);

		rlCategories.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				displayCategoriesDialog();
			}
		});




		//Config tabs
		RelativeLayout rlTop=(RelativeLayout)findViewById(R.id.rlTop);	
		RelativeLayout rlFree=(RelativeLayout)findViewById(R.id.rlFree);
		RelativeLayout rlNew=(RelativeLayout)findViewById(R.id.rlNew);

		rlTop.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				setTopSelected(TOPTABS.TOPAPPS);
			}
		});

		rlFree.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				setTopSelected(TOPTABS.TOPFREE);
			}
		});

		rlNew.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				setTopSelected(TOPTABS.TOPNEW);
			}
		});



		TextView txtTop=(TextView)findViewById(R.id.txtTop);
		txtTop.setText(Html.fromHtml(this.getResources().getString(R.string.home_top)));

		ivLeft=(ImageView) findViewById(R.id.ivLeft);
		ivRight=(ImageView) findViewById(R.id.ivRight);






		vp=(ViewPager)findViewById(R.id.vpFeaturedApps);
		// Any touch on the pager pauses rotation; returning false lets the pager still handle the
		// swipe.
		vp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				stopAutoBanner();
				return false;
			}
		});

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {}
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}
			// Hides the arrow that points past either end; with only one page, position 0 wins and
			// the right arrow stays visible.
			public void onPageSelected(int position) {
				if (position==0){
					ivLeft.setVisibility(View.INVISIBLE);
					ivRight.setVisibility(View.VISIBLE);
				}else{
					if (position==vp.getAdapter().getCount()-1){
						ivRight.setVisibility(View.INVISIBLE);
						ivLeft.setVisibility(View.VISIBLE);
					}
					else{
						ivRight.setVisibility(View.VISIBLE);
						ivLeft.setVisibility(View.VISIBLE);
					}
				}				
			}
		});




		DataLayer.ODPSTATE state=(DataLayer.getInstance().checkODPAccount());
		// Only an account in the SERIALON state loads the screen; any other state shows the
		// register or login dialog, and loading then waits for onODPRegistered.
		if (state==DataLayer.ODPSTATE.SERIALON){
			Intent i=this.getIntent();
			// compareTo equal to 0 is a plain string-equality test on the "target" extra.
			if (i!=null && i.getExtras()!=null && i.getExtras().getString("target")!=null && i.getExtras().getString("target").compareTo("updates")==0){
				Intent intent=new Intent(ActivityHome.this,ActivityAppsList.class);
				Bundle b=new Bundle();
				b.putInt("type", DataLayer.APPSLISTTYPE.UPDATES.getValue());
				intent.putExtras(b);
				startSliderActivity(intent, true,ActivityAppsList.class.getName());
			}else
				if (i!=null && i.getExtras()!=null && i.getExtras().getString("target")!=null && i.getExtras().getString("target").compareTo("appdetails")==0){
					// Only the uuid is set on the ApplicationInfo passed to the details screen,
					// taken from the "aid" extra.
					Intent intent=new Intent(ActivityHome.this,ActivityAppDetails.class);
					Bundle b=new Bundle();
					ApplicationInfo appInfo=new ApplicationInfo();
					String aid=i.getExtras().getString("aid");
					appInfo.setUuid(aid);	
					b.putParcelable("application", appInfo);
					intent.putExtras(b);
					startSliderActivity(intent, true,ActivityAppDetails.class.getName());
				}else
			{
					// Of the three target branches, only this one, which covers a missing or
					// unmatched target, starts the sync process.
					launchSyncProcess();
					if (i!=null && i.getExtras()!=null && i.getExtras().getString("target")!=null && i.getExtras().getString("target").compareTo("recommendations")==0){
						Intent intent=new Intent(ActivityHome.this,ActivityAppsList.class);
						Bundle b=new Bundle();
						b.putInt("type", DataLayer.APPSLISTTYPE.RECOMMENDED.getValue());
						intent.putExtras(b);
						startSliderActivity(intent, true,ActivityAppsList.class.getName());
					}
			}
			// The home content is loaded under every target, so it is already there when the user
			// comes back from the opened screen.
			try {
				fillTopBanners();
				ImageView ivAd=(ImageView)this.findViewById(R.id.ivAdd);
				fillBottomBanner(ivAd);		
				setTopSelected(TOPTABS.TOPAPPS);			
				checkUnreadRecommendationsCount();				
			} catch (Exception e) {
			}
		}else{
			displayRegisterLoginDialog(state);

		}
	}

	@Override
	protected int getMainXMLContentView() {
		return R.layout.activity_marketstore;
	}

	@Override
	protected SLIDERSTATE getSliderState() {
		return BaseActivitySlider.SLIDERSTATE.HOME;
	}



	@Override
	protected void onCategorySelected(CategoryInfo category) {
		super.onCategorySelected(category);
		Intent i=new Intent(this,ActivityApps.class);
		Bundle b=new Bundle();
		b.putString("categoryid", category.getId());
		b.putString("categoryname", category.getName());
		i.putExtras(b);		
		startSliderActivity(i, true,ActivityApps.class.getName());
	}


	/**
	 * Records the tab first so that replies from loads already in flight can be checked against
	 * it. The chosen tab is made unclickable, which keeps a second tap from reloading it. Any
	 * value other than TOPAPPS or TOPFREE, NONE included, takes the new-arrivals branch.
	 */
	private void setTopSelected(TOPTABS type){				
		requestingTab=type;
		RelativeLayout rlTop=(RelativeLayout)findViewById(R.id.rlTop);	
		RelativeLayout rlFree=(RelativeLayout)findViewById(R.id.rlFree);
		RelativeLayout rlNew=(RelativeLayout)findViewById(R.id.rlNew);		

		rlTop.setClickable(true);
		rlFree.setClickable(true);
		rlNew.setClickable(true);		

		if (type==TOPTABS.TOPAPPS){
			rlTop.setClickable(false);
			rlNew.setBackgroundResource(R.drawable.selectortabs);
			rlFree.setBackgroundResource( R.drawable.selectortabs);
			rlTop.setBackgroundResource(R.drawable.tabred);			
			fillTopApps();
		}else
			if (type==TOPTABS.TOPFREE){
				rlFree.setClickable(false);
				rlNew.setBackgroundResource(R.drawable.selectortabs);
				rlFree.setBackgroundResource( R.drawable.tabred);
				rlTop.setBackgroundResource(R.drawable.selectortabs);
				fillTopFreeApps();
			}else{
				rlNew.setClickable(false);
				rlNew.setBackgroundResource(R.drawable.tabred);
				rlFree.setBackgroundResource( R.drawable.selectortabs);
				rlTop.setBackgroundResource(R.drawable.selectortabs);
				fillNewArrivalApps();
			}


	}
	/**
	 * true saves the pager's current scroller and puts in a FixedSpeedScroller; false puts the
	 * saved one back. Reflection failures are swallowed, leaving the pager as it was.
	 */
	private void setFixedScrollerForBanners(boolean flag){
		if (flag){
			// modify ViewPager scrolling animation duration
			try {
				Field mScroller;
				mScroller = ViewPager.class.getDeclaredField("mScroller");
						
				mScroller.setAccessible(true);

				// Built with the pager's context and 1200 as its second argument.
				FixedSpeedScroller scroller = new FixedSpeedScroller(vp.getContext(),1200);

				originalScroller=(Scroller)mScroller.get(vp);
				mScroller.set(vp, scroller);
			} catch (NoSuchFieldException | IllegalArgumentException| IllegalAccessException e) {}
		}
		else{
			try {
				Field mScroller;
				mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				mScroller.set(vp,originalScroller);
			} catch (Exception e) {}			
		}
	}

	/**
	 * Fetches the banners on a background thread; on failure or a null list nothing changes and no
	 * rotation starts.
	 */
	private void fillTopBanners(){

		setFixedScrollerForBanners(true);
		
		new Thread(new Runnable() {			
			public void run() {
				Result res=DataLayer.getInstance().getTopBanners();
				if (res.getCode()==Result.CODE.SUCCESS){
					@SuppressWarnings("unchecked")
					final ArrayList<BannerInfo> list=(ArrayList<BannerInfo>)res.getRet();					

					handler.post(new Runnable() {						
						public void run() {

							if (list!=null){			


								// Five Banner views are always created, whatever the number of
								// banners returned; the adapter receives both the views and the
								// list.
								ArrayList<Banner> views =new ArrayList<Banner>();
								Banner b=new Banner(ActivityHome.this);
								views.add(b);

								b=new Banner(ActivityHome.this);
								views.add(b);

								b=new Banner(ActivityHome.this);
								views.add(b);

								b=new Banner(ActivityHome.this);
								views.add(b);

								b=new Banner(ActivityHome.this);
								views.add(b);

								BannersViewPagerAdapter adapter=new BannersViewPagerAdapter(views, list);
								// Sets the offscreen limit to the page count, so the pager keeps
								// every banner page built instead of rebuilding pages as they
								// scroll away.
								vp.setOffscreenPageLimit(adapter.getCount());
								vp.setAdapter(adapter);
								adapter.notifyDataSetChanged();

								ivLeft.setClickable(true);
								ivRight.setClickable(true);
								
								ivLeft.bringToFront();
								ivRight.bringToFront();
								
								// Rotation starts only with at least two banners, and the arrows
								// start at page 0, so only the right one shows.
								if (list.size()>1){								
									startAutoBanner();
									ivLeft.setVisibility(View.INVISIBLE);
									ivRight.setVisibility(View.VISIBLE);



								}

							// Both arrows stop rotation first, which also schedules its restart
							// after 15 seconds.
							ivLeft.setOnClickListener(new View.OnClickListener() {			
									public void onClick(View v) {
										stopAutoBanner();
										int iPos=vp.getCurrentItem();
										if (iPos!=0){
											vp.setCurrentItem(iPos-1, true);
										}
									}
								});


								ivRight.setOnClickListener(new View.OnClickListener() {			
									public void onClick(View v) {
										stopAutoBanner();
										int iPos=vp.getCurrentItem();										
										// The last index is taken from the banner list size rather
										// than from the adapter count.
										if (iPos!=list.size()-1){
											vp.setCurrentItem(iPos+1, true);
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
	 * The flag is set before the liveness check, so an existing thread that is still looping just
	 * keeps going and no second thread is created.
	 */
	private void startAutoBanner(){
		setAutoBanner(true);
		if (thAutoBanner==null || !thAutoBanner.isAlive()){
			thAutoBanner=new Thread(new Runnable() {				
				public void run() {
					try {
						// The first move comes 8 seconds after start; an interrupt only ends the
						// wait early.
						Thread.sleep(8000);
					} catch (Exception e) {
					}
					while (isAutoBanner()){
						// With one page or none, or no adapter yet, the flag is cleared and the
						// loop ends after its next sleep.
						if (vp!=null && vp.getAdapter()!=null && vp.getAdapter().getCount()>1){								
							handler.post(new Runnable() {								
								public void run() {
									// Wraps from the last page to the first: with 5 pages, leaving
									// page 4 gives index 5, which becomes 0.
									int index=vp.getCurrentItem()+1;
									if (index>=vp.getAdapter().getCount()){
										index=0;
									}
									vp.setCurrentItem(index, true);
								}
							});
						}else
							setAutoBanner(false);

						try {
							Thread.sleep(8000);
						} catch (Exception e) {
						}
					}
				}
			});
			thAutoBanner.start();
		}

	}

	/**
	 * Puts back the pager's own scroller so manual swipes use the default animation, and cancels
	 * any pending restart so that only the latest interaction's 15-second timer counts.
	 */
	private void stopAutoBanner(){
		setFixedScrollerForBanners(false);
		if (thAutoBannerStop!=null && thAutoBannerStop.isAlive())
			thAutoBannerStop.interrupt();

		thAutoBannerStop=new Thread(new Runnable() {			
			public void run() {
				// The rotation thread sees the cleared flag at its next check, at most about 8
				// seconds later, and exits; if it is still alive at restart, startAutoBanner
				// reuses it.
				setAutoBanner(false);
				boolean doStart=true;
				try {
					Thread.sleep(15000);
				} catch (Exception e) {
					// The interrupt comes from a newer stopAutoBanner call, which has scheduled
					// its own restart, or from onDestroy; starting here too would restart early
					// or after the screen is gone.
					doStart=false;
				}
				// The pager's scroller is swapped on the UI thread, where the pager scrolls.
				if (doStart){
					handler.post(new Runnable() {
						public void run() {
							setFixedScrollerForBanners(true);
							startAutoBanner();
						}
					});
				}
			}
		});
		thAutoBannerStop.start();
	}

	/**
	 * Hides the list and marks nothing as displayed before loading, so the guard below lets a
	 * fresh reply fill the row even if this tab was shown before.
	 */
	private void fillTopApps(){
		final LinearLayout llApps=(LinearLayout)findViewById(R.id.llApps);
		llApps.setVisibility(View.INVISIBLE);
		displayingTab=TOPTABS.NONE;

		final ProgressBar pbLoadingTops=(ProgressBar)findViewById(R.id.pbLoadingTops);
		pbLoadingTops.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {			
			public void run() {
				// Asks for 10 apps from offset 0, sorted as top apps.
				final Result res=DataLayer.getInstance().getTopApps(DataLayer.APPSSORT.TOP, 0, 10);
				handler.post(new Runnable() {					
					public void run() {
						// The spinner is hidden on every reply; after a failure or a null list the
						// row simply stays invisible.
						pbLoadingTops.setVisibility(View.GONE);
						try {
							if (res.getCode()==Result.CODE.SUCCESS){
								@SuppressWarnings("unchecked")
								ArrayList<ApplicationInfo> list=(ArrayList<ApplicationInfo>)res.getRet();
								if (list!=null){

									// Drops the reply if the user has since picked another tab, or
									// if this tab is already on screen. For example, tap Free and
									// then Top quickly: the Free reply arrives with requestingTab
									// at TOPAPPS and is ignored, and the row stays hidden until
									// the Top reply.
									if (requestingTab==TOPTABS.TOPAPPS && displayingTab!=TOPTABS.TOPAPPS){


										llApps.removeAllViews();
										llApps.setVisibility(View.VISIBLE);
										HorizontalScrollView hsvApps=(HorizontalScrollView)findViewById(R.id.hsvApps);		
										try {
											// HorizontalScrollView scrolls right only for
											// FOCUS_RIGHT, so FOCUS_UP sends the new list back to
											// its left edge.
											hsvApps.fullScroll(View.FOCUS_UP);
										} catch (Exception e) {}


										for (ApplicationInfo aInfo:list){
											App appView=new App(ActivityHome.this);
											appView.populateView(aInfo);
											appView.setClickable(true);		
											llApps.addView(appView);	
											// The layout params are read after addView, since the
											// parent supplies them; they are cast as LinearLayout
											// params to set the margin.
											LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)appView.getLayoutParams();
											lp.rightMargin=(int)spacing;
											appView.setLayoutParams(lp);
										}
										displayingTab=TOPTABS.TOPAPPS;
									}
								}
							}
						}catch (Exception e) {							
						}
					}
				});
			}
		}).start();
	}	



	/**
	 * Same flow as fillTopApps, using the TOPFREE sort and the TOPFREE tab guard.
	 */
	private void fillTopFreeApps(){
		final LinearLayout llApps=(LinearLayout)findViewById(R.id.llApps);
		llApps.setVisibility(View.INVISIBLE);
		displayingTab=TOPTABS.NONE;

		final ProgressBar pbLoadingTops=(ProgressBar)findViewById(R.id.pbLoadingTops);
		pbLoadingTops.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {			
			public void run() {
				final Result res=DataLayer.getInstance().getTopApps(DataLayer.APPSSORT.TOPFREE, 0, 10);
				handler.post(new Runnable() {					
					public void run() {
						pbLoadingTops.setVisibility(View.GONE);
						try {
							if (res.getCode()==Result.CODE.SUCCESS){
								@SuppressWarnings("unchecked")
								ArrayList<ApplicationInfo> list=(ArrayList<ApplicationInfo>)res.getRet();
								if (list!=null){

									// Only renders while Free is still the chosen tab and is not
									// already shown.
									if (requestingTab==TOPTABS.TOPFREE && displayingTab!=TOPTABS.TOPFREE){


										llApps.removeAllViews();
										llApps.setVisibility(View.VISIBLE);
										HorizontalScrollView hsvApps=(HorizontalScrollView)findViewById(R.id.hsvApps);
										try {
											hsvApps.fullScroll(View.FOCUS_UP);
										} catch (Exception e) {}

										for (ApplicationInfo aInfo:list){
											App appView=new App(ActivityHome.this);
											appView.populateView(aInfo);
											appView.setClickable(true);		
											llApps.addView(appView);	
											LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)appView.getLayoutParams();
											lp.rightMargin=(int)spacing;
											appView.setLayoutParams(lp);
										}
										displayingTab=TOPTABS.TOPFREE;
									}
								}
							}
						}catch (Exception e) {							
						}
					}
				});
			}
		}).start();
	}	


	/**
	 * Same flow as fillTopApps, using the LATEST sort and the TOPNEW tab guard.
	 */
	private void fillNewArrivalApps(){
		final LinearLayout llApps=(LinearLayout)findViewById(R.id.llApps);
		llApps.setVisibility(View.INVISIBLE);
		displayingTab=TOPTABS.NONE;

		final ProgressBar pbLoadingTops=(ProgressBar)findViewById(R.id.pbLoadingTops);
		pbLoadingTops.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {			
			public void run() {
				final Result res=DataLayer.getInstance().getTopApps(DataLayer.APPSSORT.LATEST, 0, 10);
				handler.post(new Runnable() {					
					public void run() {
						pbLoadingTops.setVisibility(View.GONE);
						try {
							if (res.getCode()==Result.CODE.SUCCESS){
								@SuppressWarnings("unchecked")
								ArrayList<ApplicationInfo> list=(ArrayList<ApplicationInfo>)res.getRet();
								if (list!=null){

									// Only renders while New is still the chosen tab and is not
									// already shown.
									if (requestingTab==TOPTABS.TOPNEW && displayingTab!=TOPTABS.TOPNEW){


										llApps.removeAllViews();
										llApps.setVisibility(View.VISIBLE);
										HorizontalScrollView hsvApps=(HorizontalScrollView)findViewById(R.id.hsvApps);
										try {
											hsvApps.fullScroll(View.FOCUS_UP);
										} catch (Exception e) {}

										for (ApplicationInfo aInfo:list){
											App appView=new App(ActivityHome.this);
											appView.populateView(aInfo);
											appView.setClickable(true);		
											llApps.addView(appView);										
											LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)appView.getLayoutParams();
											lp.rightMargin=(int)spacing;
											appView.setLayoutParams(lp);
										}
										displayingTab=TOPTABS.TOPNEW;
									}
								}
							}
						}catch (Exception e) {							
						}
					}
				});
			}
		}).start();
	}
	
	
	/**
	 * Polled by the rotation thread on each pass to decide whether to keep going.
	 */
	public boolean isAutoBanner() {
		synchronized(lockObject){
			return autoBanner;
		}
	}

	/**
	 * Called from the UI thread, the restart thread and the rotation thread itself, so it takes
	 * the same lock as the reader.
	 */
	public void setAutoBanner(boolean autoBanner) {
		synchronized(lockObject){
			this.autoBanner = autoBanner;		
		}
	}

}
