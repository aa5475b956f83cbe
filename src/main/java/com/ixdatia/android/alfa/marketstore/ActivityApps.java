/*
 * Shows up to six apps from a chosen category with a free, paid or all selector, plus a
 * recommended section and a bottom banner. initialize reads the selection extras and wires the
 * click handlers, then simulates a tap on the All option, which starts the first load. Choosing a
 * category or another filter updates selectedFilter and the selected category before a display
 * method runs. Each display method hides both rows, shows the spinner, fetches the list on a new
 * thread and posts the drawing back through handler. The posted code checks selectedFilter and
 * selectedCategoryID again, so a result is drawn only if it still matches the selection, and the
 * browse buttons open ActivityAppsList with the current selection in the extras.
 */
package com.ixdatia.android.alfa.marketstore;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.android.agilialib.Result;
import com.ixdatia.android.alfa.marketstore.data.ApplicationInfo;
import com.ixdatia.android.alfa.marketstore.data.CategoryInfo;
import com.ixdatia.android.alfa.marketstore.data.DataLayer;
import com.ixdatia.android.alfa.marketstore.data.DataLayer.APPSLISTFILTER;
import com.ixdatia.android.alfa.marketstore.data.DataLayer.APPSLISTTYPE;
import com.ixdatia.android.alfa.marketstore.views.App;

import java.util.ArrayList;

public class ActivityApps extends BaseActivitySlider {
	
	/**
	 * Starts as NONE, which none of the branch guards in onRadioButtonClick matches, so the
	 * simulated click at the end of initialize passes its guard and starts the first load.
	 */
	private APPSLISTFILTER selectedFilter=APPSLISTFILTER.NONE;
	/**
	 * Set from the categoryid extra or from onCategorySelected, and null when neither supplied it;
	 * null is then passed to getAppsList, and TextUtils.equals counts two nulls as a match in the
	 * stale check.
	 */
	private String selectedCategoryID=null;
	private String selectedCategoryName=null;
	/**
	 * One listener serves all three option rows and tells them apart by view id; any id other than
	 * rlFree or rlPaid is treated as All.
	 */
	private OnClickListener onRadioButtonClick=null;

	@Override
	protected int getResCurrentViewTitle() {
		return R.string.tabtitle_apps;
	}

	@Override
	protected int getXMLContentView() {
		return R.layout.activity_apps;
	}
	
	@Override
	protected void onODPRegistered() {
	}
	
	@Override
	protected SLIDERSTATE getSliderState() {
		return SLIDERSTATE.APPS;
	}


	@Override
	protected int getMainXMLContentView() {
		return R.layout.activity_marketstore;
	}
	
	/**
	 * Picking a category sets the filter to All and reloads even when All was already selected,
	 * because the shown list belongs to the old category; it sets the state directly instead of
	 * going through the guarded radio listener.
	 */
	@Override
	protected void onCategorySelected(CategoryInfo category) {
		super.onCategorySelected(category);
		
		// Assigned before displayAllApps starts, so the callback's TextUtils.equals check accepts
		// this category's result and rejects any request for an older category still running.
		selectedCategoryID=category.getId();
		selectedCategoryName=category.getName();
		
		TextView txtCategoryValue=(TextView)findViewById(R.id.txtCategoryVal);
		txtCategoryValue.setText(selectedCategoryName);
		
		ImageView ivFree=(ImageView)findViewById(R.id.ivFreeApps);
		ImageView ivPaid=(ImageView)findViewById(R.id.ivPaidApps);
		ImageView ivAll=(ImageView)findViewById(R.id.ivAllApps);
		// The radio look comes only from swapping drawables, so these three images have to be kept
		// in step with selectedFilter by hand in every place that changes it.
		ivFree.setImageResource(R.drawable.radiobutton);
	    ivPaid.setImageResource(R.drawable.radiobutton);
	    ivAll.setImageResource(R.drawable.radiobuttonselected);
		
	    selectedFilter=APPSLISTFILTER.ALL;
	    
		displayAllApps(selectedCategoryID,selectedCategoryName);
	}

	/**
	 * Order matters here: the extras are read before the simulated click, so the first load
	 * already uses the passed category ID.
	 */
	@Override
	protected void initialize() {
    	TextView txtRecommended=(TextView)findViewById(R.id.txtRecommendedContent);
		txtRecommended.setText(Html.fromHtml(getResources().getString(R.string.apps_recommended)));

		// The label is changed only when a category name was passed; a missing ID extra leaves
		// selectedCategoryID null.
		Intent i=getIntent();
		
		if(i!=null){
			Bundle b=i.getExtras();
			if(b!=null){
				selectedCategoryID=b.getString("categoryid");
				selectedCategoryName=b.getString("categoryname");
				
				if(selectedCategoryName!=null){
					TextView txtCategoryVal=(TextView)findViewById(R.id.txtCategoryVal);
					txtCategoryVal.setText(selectedCategoryName);
				}
			}
		}
		
		RelativeLayout rlSpinner=(RelativeLayout)findViewById(R.id.rlSpinner);
		rlSpinner.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				displayCategoriesDialog();
			}
		});
		
		ImageView ivBrowseForMoreApps=(ImageView)findViewById(R.id.ivBrowseMoreApps);
		ivBrowseForMoreApps.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Passes the current selection; the name goes under the key category here, while
				// initialize reads it from categoryname, so each side depends on its own key.
				Intent i=new Intent(ActivityApps.this, ActivityAppsList.class);
				
    	    	Bundle b=new Bundle();
    	    	b.putInt("type", APPSLISTTYPE.APPS.getValue());
				b.putString("categoryid", selectedCategoryID);
				b.putString("category", selectedCategoryName);
				// The filter is sent as its int from getValue(), not as the enum itself.
				b.putInt("filter", selectedFilter.getValue());
    	    	
    	    	i.putExtras(b);
    	    	
    	    	startSliderActivity(i, true, ActivityAppsList.class.getName());
			}
		});
		
		
		// This row layout is looked up here only to be handed to displayRecommended further down.
		RelativeLayout rlBrowseForMoreRecommended=(RelativeLayout)findViewById(R.id.rlBrowseForMoreRecommended);
		ImageView ivBrowseForMoreRecommended=(ImageView)findViewById(R.id.ivBrowseForMorerecommended);
		ivBrowseForMoreRecommended.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i=new Intent(ActivityApps.this, ActivityAppsList.class);
				
    	    	Bundle b=new Bundle();
    	    	// The recommended list is opened with only its type; no category or filter is
    	    	// sent.
    	    	b.putInt("type", APPSLISTTYPE.RECOMMENDED.getValue());
    	    	
    	    	i.putExtras(b);
    	    	
    	    	startSliderActivity(i, true, ActivityAppsList.class.getName());
			}
		});
		
		onRadioButtonClick=new OnClickListener() {
			
			public void onClick(View v) {
				// Each branch first checks the current filter, so tapping the option that is
				// already selected changes nothing and starts no new request.
				if(v.getId()==R.id.rlFree){
					
					if(selectedFilter!=APPSLISTFILTER.FREEAPPS){
						ImageView ivFree=(ImageView)findViewById(R.id.ivFreeApps);
						ImageView ivPaid=(ImageView)findViewById(R.id.ivPaidApps);
						ImageView ivAll=(ImageView)findViewById(R.id.ivAllApps);
						
					    ivFree.setImageResource(R.drawable.radiobuttonselected);
					    ivPaid.setImageResource(R.drawable.radiobutton);
					    ivAll.setImageResource(R.drawable.radiobutton);
					    
					    selectedFilter=APPSLISTFILTER.FREEAPPS;
					    
					    displayFreeApps(selectedCategoryID,selectedCategoryName);
					}
				}else if(v.getId()==R.id.rlPaid){
					
					if(selectedFilter!=APPSLISTFILTER.PAIDAPPS){
						ImageView ivFree=(ImageView)findViewById(R.id.ivFreeApps);
						ImageView ivPaid=(ImageView)findViewById(R.id.ivPaidApps);
						ImageView ivAll=(ImageView)findViewById(R.id.ivAllApps);
						
					    ivFree.setImageResource(R.drawable.radiobutton);
					    ivPaid.setImageResource(R.drawable.radiobuttonselected);
					    ivAll.setImageResource(R.drawable.radiobutton);
					    
					    selectedFilter=APPSLISTFILTER.PAIDAPPS;
					    
					    displayPaidApps(selectedCategoryID,selectedCategoryName);
					}
				}else{
					
					if(selectedFilter!=APPSLISTFILTER.ALL){
						ImageView ivFree=(ImageView)findViewById(R.id.ivFreeApps);
						ImageView ivPaid=(ImageView)findViewById(R.id.ivPaidApps);
						ImageView ivAll=(ImageView)findViewById(R.id.ivAllApps);
						
					    ivFree.setImageResource(R.drawable.radiobutton);
					    ivPaid.setImageResource(R.drawable.radiobutton);
					    ivAll.setImageResource(R.drawable.radiobuttonselected);
					    
					    selectedFilter=APPSLISTFILTER.ALL;
					    
					    displayAllApps(selectedCategoryID,selectedCategoryName);
					}
				}
			}
		};
		
		RelativeLayout rlPaid=(RelativeLayout)findViewById(R.id.rlPaid);
		RelativeLayout rlFree=(RelativeLayout)findViewById(R.id.rlFree);
		RelativeLayout rlAll=(RelativeLayout)findViewById(R.id.rlAll);
		
		rlPaid.setOnClickListener(onRadioButtonClick);
		rlFree.setOnClickListener(onRadioButtonClick);
		rlAll.setOnClickListener(onRadioButtonClick);
		
		// Simulated tap on All: with selectedFilter still NONE it takes the last branch, marks All
		// as selected and calls displayAllApps for the initial content.
		onRadioButtonClick.onClick(rlAll);
		
		ProgressBar pbLoading=(ProgressBar)findViewById(R.id.pbRecommendedLoading);
		LinearLayout llRow1=(LinearLayout)findViewById(R.id.llRecommendedRow1);
		LinearLayout llRow2=(LinearLayout)findViewById(R.id.llRecommendedRow2);
		
		displayRecommended(pbLoading,llRow1,llRow2,rlBrowseForMoreRecommended);
		
		ImageView ivAd=(ImageView)findViewById(R.id.ivAdd);
		fillBottomBanner(ivAd);
	}
	
	/**
	 * Loads at most six free apps for the given category and draws them as two rows of three; the
	 * drawing is done later on the handler, not in this call.
	 */
	private void displayFreeApps(final String categoryID,final String categoryName){
		final ProgressBar pbLoading=(ProgressBar)findViewById(R.id.pbLoading);
		final LinearLayout llRow1=(LinearLayout)findViewById(R.id.llRow1);
		final LinearLayout llRow2=(LinearLayout)findViewById(R.id.llRow2);
		// Both rows are hidden while loading, and they stay hidden if the request fails, returns
		// null or is dropped as stale.
		llRow2.setVisibility(View.INVISIBLE);
		llRow1.setVisibility(View.INVISIBLE);
		
		pbLoading.setVisibility(View.VISIBLE);
		
		// Each call starts its own thread, so fast taps can leave several requests running at
		// once; the check in the callback decides which one gets drawn.
		new Thread(new Runnable() {
			
			public void run() {
				final Result result=DataLayer.getInstance().getAppsList(APPSLISTFILTER.FREEAPPS, categoryID, 0, 6);
				
				// Views are touched only inside this posted runnable, never on the worker thread.
				handler.post(new Runnable() {
					
					public void run() {
						// The spinner is hidden in every outcome, including failure and stale
						// results.
						pbLoading.setVisibility(View.GONE);
						
						if(result.getCode()==Result.CODE.SUCCESS){
							@SuppressWarnings("unchecked")
							ArrayList<ApplicationInfo> list=(ArrayList<ApplicationInfo>)result.getRet();
							
							if(list!=null){
								// The user may have switched filter or category while this
								// request was running. A result for a filter or category that is
								// no longer selected is dropped, so it cannot overwrite the newer
								// one.
								if(selectedFilter==APPSLISTFILTER.FREEAPPS && TextUtils.equals(categoryID,selectedCategoryID)){
									RelativeLayout rlBrowseForMoreApps=(RelativeLayout)findViewById(R.id.rlBrowseMore);
									
									// Six or more items show the browse-more row and fewer hide
									// it; five items, for example, hide it.
									if(list.size()>=6){
										rlBrowseForMoreApps.setVisibility(View.VISIBLE);
									}else{
										rlBrowseForMoreApps.setVisibility(View.GONE);
									}
									
									// count is the number of real app views placed so far and
									// decides which row the next one goes to.
									int count=0;
									llRow2.removeAllViews();
									// Each row sums to weight 3 and each child gets weight 1,
									// which gives three equal columns.
									llRow2.setWeightSum(3);
									llRow1.removeAllViews();
									llRow1.setWeightSum(3);
									llRow1.setVisibility(View.VISIBLE);
									
									for(ApplicationInfo appInfo:list){
										// Row 2 is shown only when a fourth item is reached; with
										// three items or fewer it keeps the INVISIBLE state set
										// before loading.
										if(count==3){
											llRow2.setVisibility(View.VISIBLE);
										}
										
										// Items past the sixth are not drawn.
										if(count==6)
											break;
										
										App appView=new App(ActivityApps.this);
										appView.populateView(appInfo);
										appView.setClickable(true);
										
										if(count<3)
											llRow1.addView(appView);
										else
											llRow2.addView(appView);
										
										// The params are read after addView, once the view sits in
										// the LinearLayout, and weight 1 gives it one of the three
										// equal columns.
										LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
										llParams.weight=1;
										
										count++;
									}
									
									// Short rows are padded with invisible placeholders so real
									// items keep a third of the width each: 2 items give count 2
									// and one placeholder in row 1, while 4 items give two
									// placeholders in row 2 and 5 items give one; exactly 3, or 6
									// and more, need none.
									if(list.size()<3 && list.size()!=0){
										for(int i=count;i<3;i++){
											App appView=new App(ActivityApps.this);
											appView.setVisibility(View.INVISIBLE);
											
											llRow1.addView(appView);
											
											LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
											llParams.weight=1;
										}
									}else if(list.size()<6 && list.size()!=3){
										for(int i=count;i<6;i++){
											App appView=new App(ActivityApps.this);
											appView.setVisibility(View.INVISIBLE);
											
											llRow2.addView(appView);
											
											LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
											llParams.weight=1;
										}
									}
								}
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Same as displayFreeApps but for paid apps. The result is shown only if PAIDAPPS and the
	 * category are still the selected ones.
	 */
	private void displayPaidApps(final String categoryID,final String categoryName){
		final ProgressBar pbLoading=(ProgressBar)findViewById(R.id.pbLoading);
		final LinearLayout llRow1=(LinearLayout)findViewById(R.id.llRow1);
		final LinearLayout llRow2=(LinearLayout)findViewById(R.id.llRow2);
		llRow2.setVisibility(View.INVISIBLE);
		llRow1.setVisibility(View.INVISIBLE);
		
		pbLoading.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			
			public void run() {
				// Same request as the free list, but with PAIDAPPS; the drawing code below matches
				// displayFreeApps, so a layout change has to be made in all three display methods.
				final Result result=DataLayer.getInstance().getAppsList(APPSLISTFILTER.PAIDAPPS, categoryID, 0, 6);
				
				handler.post(new Runnable() {
					
					public void run() {
						pbLoading.setVisibility(View.GONE);
						
						if(result.getCode()==Result.CODE.SUCCESS){
							@SuppressWarnings("unchecked")
							ArrayList<ApplicationInfo> list=(ArrayList<ApplicationInfo>)result.getRet();
							
							if(list!=null){
								// A result that arrives after the user picked another filter or
								// category is discarded.
								if(selectedFilter==APPSLISTFILTER.PAIDAPPS && TextUtils.equals(categoryID,selectedCategoryID)){
									RelativeLayout rlBrowseForMoreApps=(RelativeLayout)findViewById(R.id.rlBrowseMore);
									
									// The browse-more row follows the same six-item rule as the
									// free list.
									if(list.size()>=6){
										rlBrowseForMoreApps.setVisibility(View.VISIBLE);
									}else{
										rlBrowseForMoreApps.setVisibility(View.GONE);
									}
									
									int count=0;
									llRow2.removeAllViews();
									llRow2.setWeightSum(3);
									llRow1.removeAllViews();
									llRow1.setWeightSum(3);
									llRow1.setVisibility(View.VISIBLE);
									
									for(ApplicationInfo appInfo:list){
										if(count==3){
											llRow2.setVisibility(View.VISIBLE);
										}
										
										if(count==6)
											break;
										
										App appView=new App(ActivityApps.this);
										appView.populateView(appInfo);
										appView.setClickable(true);
										
										if(count<3)
											llRow1.addView(appView);
										else
											llRow2.addView(appView);
										
										LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
										llParams.weight=1;
										
										count++;
									}
									
									// The same padding rules as in displayFreeApps keep a partly
									// filled row at equal column widths.
									if(list.size()<3 && list.size()!=0){
										for(int i=count;i<3;i++){
											App appView=new App(ActivityApps.this);
											appView.setVisibility(View.INVISIBLE);
											
											llRow1.addView(appView);
											
											LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
											llParams.weight=1;
										}
									}else if(list.size()<6 && list.size()!=3){
										for(int i=count;i<6;i++){
											App appView=new App(ActivityApps.this);
											appView.setVisibility(View.INVISIBLE);
											
											llRow2.addView(appView);
											
											LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
											llParams.weight=1;
										}
									}
								}
							}
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Same flow as displayFreeApps with the ALL filter; this is the method behind the first load
	 * at start-up and the reload after each category change.
	 */
	private void displayAllApps(final String categoryID,final String categoryName){
		final ProgressBar pbLoading=(ProgressBar)findViewById(R.id.pbLoading);
		final LinearLayout llRow1=(LinearLayout)findViewById(R.id.llRow1);
		final LinearLayout llRow2=(LinearLayout)findViewById(R.id.llRow2);
		llRow2.setVisibility(View.INVISIBLE);
		llRow1.setVisibility(View.INVISIBLE);
		
		pbLoading.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			
			public void run() {
				// ALL is sent to the data layer, and the posted code below draws the result only
				// while ALL is still the selected filter.
				final Result result=DataLayer.getInstance().getAppsList(APPSLISTFILTER.ALL, categoryID, 0, 6);
				
				handler.post(new Runnable() {
					
					public void run() {
						pbLoading.setVisibility(View.GONE);
						
						if(result.getCode()==Result.CODE.SUCCESS){
							@SuppressWarnings("unchecked")
							ArrayList<ApplicationInfo> list=(ArrayList<ApplicationInfo>)result.getRet();
							
							if(list!=null){
								// A stale result is ignored if the filter or category changed
								// while loading.
								if(selectedFilter==APPSLISTFILTER.ALL && TextUtils.equals(categoryID,selectedCategoryID)){
									RelativeLayout rlBrowseForMoreApps=(RelativeLayout)findViewById(R.id.rlBrowseMore);
									
									// A list of six or more items shows the browse-more row, as in
									// the other two methods.
									if(list.size()>=6){
										rlBrowseForMoreApps.setVisibility(View.VISIBLE);
									}else{
										rlBrowseForMoreApps.setVisibility(View.GONE);
									}
									
									int count=0;
									llRow2.removeAllViews();
									llRow2.setWeightSum(3);
									llRow1.removeAllViews();
									llRow1.setWeightSum(3);
									llRow1.setVisibility(View.VISIBLE);
									
									for(ApplicationInfo appInfo:list){
										if(count==3){
											llRow2.setVisibility(View.VISIBLE);
										}
										
										if(count==6)
											break;
										
										App appView=new App(ActivityApps.this);
										appView.populateView(appInfo);
										appView.setClickable(true);
										
										if(count<3)
											llRow1.addView(appView);
										else
											llRow2.addView(appView);
										
										LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
										llParams.weight=1;
										
										count++;
									}
									
									// Padding follows the same rules as the free list; for 5 items
									// count ends at 5, and one invisible placeholder fills row 2.
									if(list.size()<3 && list.size()!=0){
										for(int i=count;i<3;i++){
											App appView=new App(ActivityApps.this);
											appView.setVisibility(View.INVISIBLE);
											
											llRow1.addView(appView);
											
											LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
											llParams.weight=1;
										}
									}else if(list.size()<6 && list.size()!=3){
										for(int i=count;i<6;i++){
											App appView=new App(ActivityApps.this);
											appView.setVisibility(View.INVISIBLE);
											
											llRow2.addView(appView);
											
											LinearLayout.LayoutParams llParams=(LinearLayout.LayoutParams)appView.getLayoutParams();
											llParams.weight=1;
										}
									}
								}
							}
						}
					}
				});
			}
		}).start();
	}
}
