/*
 * Shows a store of issues split into a book and a magazine category, with an inner IssuesManager
 * that keeps one list per category and filters magazines by series. On view creation a deferred
 * task calls loadData. loadData fills the lists from local storage, and when that leaves the
 * focused category empty, or the device is online and no server refresh has finished, it asks the
 * server for the focused category's issue IDs and hands each one to RequestMonitor for details and
 * covers. The interface callbacks onNewIssueInfoRetrieved and onCompleteUpdate redraw the
 * two-per-row grid, and the completed update saves every issue locally. Tapping a cell opens a
 * PreviewDialog that offers view, download or buy; a purchase goes through the bound in-app
 * billing service and then a server purchase call that returns a download token.
 */
package epsilon.mobile.daurul.fragment;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import epsilon.mobile.daurul.Analytics;
import epsilon.mobile.daurul.DarulApplication;
import epsilon.mobile.daurul.DarulApplication.TrackerName;
import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.common.CommonUtils;
import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.common.GlobalNotifier.UpdateStoreReceiver;
import epsilon.mobile.daurul.common.GlobalPrefs;
import epsilon.mobile.daurul.common.PriceTier;
import epsilon.mobile.daurul.common.PurchaseManager;
import epsilon.mobile.daurul.common.UpdateManager;
import epsilon.mobile.daurul.customed.StoreIssueRowView;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.listener.InternetConnectionReceiver;
import epsilon.mobile.daurul.listener.InternetConnectionReceiver.OnNetworkAvailableListener;
import epsilon.mobile.daurul.purchase.util.IabHelper.OnIabPurchaseFinishedListener;
import epsilon.mobile.daurul.purchase.util.IabResult;
import epsilon.mobile.daurul.purchase.util.Purchase;
import epsilon.mobile.daurul.service.InfoService;
import epsilon.mobile.daurul.service.LocalIssueService;
import epsilon.mobile.daurul.service.LocalService;
import epsilon.mobile.daurul.service.PurchaseService;
import epsilon.mobile.daurul.service.impl.InfoServiceImpl;
import epsilon.mobile.daurul.service.impl.PurchaseServiceImpl;
import epsilon.mobile.daurul.util.DialogUtils;
import epsilon.mobile.daurul.util.JsonUtils;
import epsilon.mobile.daurul.util.Log;
import epsilon.mobile.daurul.util.RequestMonitor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Store Screen, get data from server via http API
 * 
 */
public class StoreFragment extends RoboFragment implements OnClickListener, UpdateStoreReceiver, OnQueryTextListener, OnNetworkAvailableListener, OnIabPurchaseFinishedListener {
	/**
	 * Values for isFocusCategory; every category decision in this class compares against these two
	 * strings with equals.
	 */
	private static final String CATEGORY_BOOK = "book";
	private static final String CATEGORY_MAGAZINE = "magazine";
	/**
	 * Bundle key used both for the arguments built in getInstance and for the flag written in
	 * onSaveInstanceState.
	 */
	public static final String IS_PREVIEW_SHOWED = "is_preview_showed";
	/**
	 * RoboGuice fills these injected views once the view exists, so they can be used from
	 * onViewCreated onwards but not in onCreate.
	 */
	@InjectView(R.id.preview)
	private View preview;
	@InjectView(R.id.magazineSeriesGroup)
	private RadioGroup magazineSeriesGroup;
	@InjectView(R.id.searchBox)
	private SearchView searchView;
	@InjectView(R.id.issuesTableLayout) 
	private ViewGroup issuesTableLayout;
	@InjectView(R.id.booksTableLayout) 
	private ViewGroup booksTableLayout;
	@InjectView(R.id.magazine_cate)
	private TextView magazineCate;
	@InjectView(R.id.book_cate)
	private TextView bookCate;
	@InjectView(R.id.issue_list)
	private View issueListView;
	@InjectView(R.id.download_buy_btn)
	private Button downloadBuyBtn;
	@InjectView(R.id.view_search_contain)
	private ViewGroup mViewSearchContain;
	@InjectView(R.id.loading)
	private ProgressBar loading;
	private InfoService infoService;
	/**
	 * Null until onServiceConnected runs and set back to null on disconnect; buyIssue calls it
	 * directly.
	 */
	IInAppBillingService mService;
	/**
	 * Created in onCreate, but it is registered only between onResume and onPause.
	 */
	public InternetConnectionReceiver networkReceiver;
	/**
	 * Shared instance returned by getInstance; it is replaced whenever it has no activity.
	 */
	private static StoreFragment fragment;
	/**
	 * Set true only by onAllIssuesRetrieved and reset to false after a successful local load.
	 * loadData and onNetworkAvailable start a server refresh only while it is false.
	 */
	private boolean storeUpdated;			// indicate if getting the newest updated stores from server or not
	/**
	 * Holds CATEGORY_BOOK or CATEGORY_MAGAZINE and is first set in onViewCreated; IssuesManager
	 * reads it on every call, so its methods rely on onViewCreated having run.
	 */
	private String isFocusCategory;
	/**
	 * Last issue the user tapped. setEnableBuyButtonOnIssue and onDownloadSuccess compare incoming
	 * issues against it.
	 */
	private IssueInfo currentIssue;
	/**
	 * Tracks the inline preview panel: showIssuePreview sets it and closePreview clears it.
	 */
	private boolean isPreviewShowed = false;
	
	/**
	 * Reuses the cached fragment only while it is attached to an activity; otherwise it builds a
	 * fresh one whose arguments carry a false preview flag.
	 */
	public static StoreFragment getInstance(){
		if(fragment != null && fragment.getActivity() != null) {
			return fragment;
		} else {
			fragment = new StoreFragment();
			Bundle args = new Bundle();
			args.putBoolean(IS_PREVIEW_SHOWED, false);
			fragment.setArguments(args);
			return fragment;
		}
	}
	
	/**
	 * Binds to the store's billing service and creates the network receiver. The explicit
	 * setPackage makes the bind intent target only the com.android.vending package, and recent
	 * Android versions refuse implicit service intents. BIND_AUTO_CREATE starts the service if
	 * needed; onDestroy unbinds it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// The receiver calls back into onNetworkAvailable and onNetworkUnavailable once onResume
		// has bound it.
		networkReceiver = new InternetConnectionReceiver(getActivity());
		networkReceiver.setOnNetworkAvailableListener(this);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store, container, false);
	}
	
	/**
	 * Wires listeners, sets the book category as the default focus, styles the search box and
	 * schedules the first load. The store starts with the preview panel hidden.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		preview.setVisibility(View.GONE);
		preview.findViewById(R.id.close).setOnClickListener(this);
		
		magazineCate.setOnClickListener(this);
		bookCate.setOnClickListener(this);
		
		// loadIssuesFromServer uses this service, so a server load can only work after this line
		// has run.
		infoService = new InfoServiceImpl();
		
		isFocusCategory = CATEGORY_BOOK;
		RadioButton tmrButton = (RadioButton)view.findViewById(R.id.radioTMR);
		RadioButton tcButton = (RadioButton)view.findViewById(R.id.radioTC);
		tmrButton.setOnClickListener(this);
		tcButton.setOnClickListener(this);
		
		searchView.setOnQueryTextListener(this);
		try 
        {
            // The platform search icon is looked up by its resource name. If the lookup fails,
            // getIdentifier returns 0 and findViewById gives null, so setImageResource throws; the
            // catch keeps view setup going with the default icon.
            int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView v = (ImageView) searchView.findViewById(searchImgId);
            v.setImageResource(R.drawable.ic_search);
        } catch(Exception e) {
        	e.printStackTrace();
        }
		
		// change cursor
		try 
        {
			// Sets the query text colour and then writes TextView's private cursor drawable field
			// through reflection. A missing field or view lands in the catch, which leaves the
			// default cursor.
			EditText searchPlate = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if (searchPlate!=null) 
            {
            	searchPlate.setTextColor(getResources().getColor(R.color.black));
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchPlate, R.drawable.cursor);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
		// Running loadData from the task's onPostExecute pushes it to the main thread after
		// onViewCreated has returned, instead of running it inline.
		new LoadStoreAsyncTask().execute("");
	}
	
	/**
	 * The background step does no work; the task only reposts loadData to the UI thread. Callers
	 * must pass one argument because doInBackground reads args[0].
	 */
	private class LoadStoreAsyncTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... args) {
			publishProgress(args[0]);
			return "Executed";
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String s) {
			loadData();
			super.onPostExecute(s);
		}
		
	}
	
	/**
	 * Reloads only when the focused category's list is empty; a populated list is left as it is.
	 */
	public void reloadDataServer(){
		List<IssueInfo> listIssues = issuesManager.getCurrentList();
		if(listIssues == null || listIssues.size() <= 0){
			new LoadStoreAsyncTask().execute("");
		}
	}
	
	private IssuesManager issuesManager = new IssuesManager();	// issue manager
	private String filterKeyword =  "";
	
	/**
	 * The focused list is picked by the outer isFocusCategory field rather than by state kept
	 * here. The series value only narrows magazines, and lists are replaced rather than cleared,
	 * so references handed out earlier keep their old contents.
	 */
	private class IssuesManager{
		public final static int SERIES_THE_MUSLIM_READER = 0;
		public final static int SERIES_TEEN_CROSSROADS = 1;
		
		/**
		 * Series filter applied to magazines in loadCurrentIssuesList; onClick switches it from
		 * the radio buttons.
		 */
		private int current_serie = SERIES_THE_MUSLIM_READER;			// Serie current view
		private List<IssueInfo> magazineList; 
		private List<IssueInfo> bookList;
		
		public IssuesManager(){
			magazineList = new ArrayList<IssueInfo>();
			bookList = new ArrayList<IssueInfo>();
		}
		
		public List<IssueInfo> getIssueInfoList(){
			return getCurrentList();
		}
		
		// Get list of current category
		public List<IssueInfo> getCurrentList(){
			// Any value other than CATEGORY_MAGAZINE selects the book list.
			return (isFocusCategory.equals(CATEGORY_MAGAZINE))?magazineList:bookList;
		}
		
		private void fullResetIssuesList(){
			magazineList = new ArrayList<IssueInfo>();
			bookList = new ArrayList<IssueInfo>();
		}
		
		// Reset list of issues
		public void resetIssuesList(){
			// Only the focused category's list is replaced; the other category keeps its issues.
			if(isFocusCategory.equals(CATEGORY_MAGAZINE)){
				magazineList = new ArrayList<IssueInfo>();
			} else {
				bookList = new ArrayList<IssueInfo>();
			}
		}
		
		public void removeIssueAtIndex(int i){
			getCurrentList().remove(i);
		}
		
		// Load list of issues
		public void loadIssuesList(List<IssueInfo> storeIssues){
			// Replaces both lists and then splits the input by type, sending anything that is not
			// ISSUE_TYPE_MAGAZINE to books. Example: input types magazine, book, magazine leave
			// magazineList with 2 issues and bookList with 1.
			fullResetIssuesList();			// Empty all current list 
			for(IssueInfo info:storeIssues){
				Log.d("StoreFragment", "issue loaded: " + info.toString());
				if(info.getIssueType() == IssueInfo.ISSUE_TYPE_MAGAZINE)
					magazineList.add(info);
				else 
					bookList.add(info);
			}
		}
		// Load the list of issues for current series
		public List<IssueInfo> loadCurrentIssuesList(){
			// Builds a new list every call. Magazines are kept only when their name contains the
			// marker of the current series, so issues with a null name or neither marker never
			// appear. Example: with SERIES_TEEN_CROSSROADS, only names containing
			// TEENS_CROSSROADS_TYPE pass. Books are copied unfiltered.
			Log.d("StoreFragment", "loadCurrentIssuesList, current series = " + current_serie);
			List<IssueInfo> list = new ArrayList<IssueInfo>();
			List<IssueInfo> currentList = getCurrentList();
			if(isFocusCategory.equals(CATEGORY_MAGAZINE)){
				if(currentList != null)
				for(IssueInfo issue:currentList){
					if((issue.getName() != null && issue.getName().contains(IssueInfo.TEENS_CROSSROADS_TYPE)) && current_serie == SERIES_TEEN_CROSSROADS){
						list.add(issue);
					} else if((issue.getName() != null && issue.getName().contains(IssueInfo.THE_MUSLIM_READER_TYPE)) && (current_serie == SERIES_THE_MUSLIM_READER)){
						list.add(issue);
					}
				}
			} else {
				// Unlike the magazine branch there is no null check here; getCurrentList never
				// returns null because both lists are always assigned.
				for(IssueInfo issue : currentList) {
					list.add(issue);
				}
			}
			Log.d("StoreFragment", "Return list size: " + list.size());
			return list;
		}
		
		/**
		 * Looks at the unfiltered list, so it can be false while loadCurrentIssuesList returns
		 * nothing for the selected magazine series.
		 */
		public boolean isEmpty(){
			return (getCurrentList() == null || getCurrentList().isEmpty()); 
		}
		
		public void addIssue(IssueInfo mapItem){
			getCurrentList().add(mapItem);
		}
		
		// Serie of current
		public int getCurrentSerie(){
			return current_serie;
		}
		
		// Switch serie
		public void switchSerie(int serieCode){
			current_serie = serieCode;
		}

		/**
		 * Searches the series-filtered list only. Each issue's ID must be non-null because equals
		 * is called on it.
		 */
		public boolean containIssueId(String issueId){
			List<IssueInfo> list = loadCurrentIssuesList();
			boolean result = false;
			for(int i = 0; i < list.size(); i++){
				String id = list.get(i).getIssueId();
				if(id.equals(issueId)){
					result = true;
					break;
				}
			}
			return result;
		}
		
		/**
		 * Returns a new list with magazines first, then books; onAllIssuesRetrieved saves this
		 * combined list.
		 */
		public List<IssueInfo> getFullIssueInfoList(){
			ArrayList<IssueInfo> list = new ArrayList<IssueInfo>();
			for(IssueInfo issue:this.magazineList){
				list.add(issue);
			}
			for(IssueInfo issue:this.bookList){
				list.add(issue);
			}
			return list;
		}
	}

	
	/**
	 * Clears the focused list, then tries local storage. An empty local result falls through to
	 * the server. A non-empty one is shown at once, and a background refresh follows only when
	 * online and not yet updated.
	 */
	private void loadData(){
		Log.d("StoreFragment","loadData");
		issuesManager.resetIssuesList();
		boolean isLocalAvailable = loadIssuesFromLocal();		
		Log.w("isLocalAvailable = " + isLocalAvailable);
		if(!isLocalAvailable){
			Log.w("loadIssuesFromServer");
			loadIssuesFromServer();
		}else{
			//-1. If data from local is available check if device in online mode to get new updated website data
			if(networkReceiver.hasConnection() && !storeUpdated){
				new UpdatingStoreAsyncTask().execute("");
			}
		}
	}
	
	/**
	 * Same deferral as LoadStoreAsyncTask: the server request starts from onPostExecute on the
	 * main thread.
	 */
	private class UpdatingStoreAsyncTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... args) {
			publishProgress(args[0]);
			return "Executed";
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String s) {
			loadIssuesFromServer();
			super.onPostExecute(s);
		}
		
	}
	

	/**
	 * Loads every stored issue into both lists. Success means only that the focused category is
	 * non-empty. Example: if storage holds only books while magazines are focused, it returns
	 * false and loadData goes to the server. storeUpdated is cleared so that a later network event
	 * still triggers a refresh.
	 */
	private boolean loadIssuesFromLocal() {
		boolean result = false;
		
			// Load from saved data from Local storage
		issuesManager.loadIssuesList(LocalIssueService.getStoreIssues());
			// reload issue list GUI
		if (!issuesManager.isEmpty()) {
			reloadIssuesList();
			storeUpdated = false;
			result = true;
		}
		return result;
	}
	/**
	 * Clears only the focused table and re-adds the filtered issues with consecutive indexes,
	 * which addIssueToGUI pairs into rows.
	 */
	private void reloadIssuesList(){
		if(isFocusCategory.equals(CATEGORY_MAGAZINE))
			issuesTableLayout.removeAllViews();
		else {
			booksTableLayout.removeAllViews();
		}
		List<IssueInfo> currentList = issuesManager.loadCurrentIssuesList();
		for(int i = 0; i<currentList.size(); i++){
			addIssueToGUI(currentList.get(i), i);
		}
	}
	
	private void showLoading(){
		loading.setVisibility(View.VISIBLE);
	}
	private void hideLoading(){
		loading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the spinner, empties the focused list, flags the main activity as updating and
	 * requests the category's issue IDs. The list stays empty until addNewIssue refills it from
	 * the response.
	 */
	private void loadIssuesFromServer(){
		showLoading();
		// 0. Reset all current list of IssueInfo
		issuesManager.resetIssuesList();
		// 0. Setup notification about ongoing updates to main activity
		if(getActivity() != null && getActivity() instanceof MainTabActivity){
			((MainTabActivity)getActivity()).setUpdateStatus(true);
		}
		
		// 1. Get list of ID from server
		String categoryId = "";	// initialize category
		// Picks the category identifier sent to getIssues from the focused category; the two
		// literals are passed through unchanged.
		if(isFocusCategory.equals(CATEGORY_MAGAZINE)){
			
			categoryId = "fe530e76-40eb-11e2-8834-404092475fa6";
		} else 
			categoryId = "80f7052a-4471-11e2-9465-404092475fa6";
		
		infoService.getIssues(categoryId, null, null, new JsonHttpResponseHandler() {
			
			// Only a response code of "-1" is processed; any other code falls through with no
			// further action.
			@Override
			public void onSuccess(JSONObject rs) {
				// converting JSONObject / JSON result to List<String> list of Issue's Id
				try {
					String code = rs.getString("code");
					if(code.equals("-1")){
						JSONArray issueList = (JSONArray) rs.get("issues");			// get list of issue IDs
						if(issueList == null){
							Log.e("StoreFragment::loadIssueListFromServer::Can't get issueList from server");
						}else {
							// UpdateManager.startUpdate receives the number of returned IDs before
							// any per-issue request is made.
							UpdateManager.startUpdate(issueList.length());
							// isFocusCategory is read again when the response arrives, so the
							// issue type follows the category focused at that moment.
							if (isFocusCategory.equals(CATEGORY_MAGAZINE)) {
								processListOfIssuesIdFromServer(JsonUtils
										.convertJSONArrayToStringList(issueList),
										IssueInfo.ISSUE_TYPE_MAGAZINE);
							} else {
								processListOfIssuesIdFromServer(JsonUtils
										.convertJSONArrayToStringList(issueList),
										IssueInfo.ISSUE_TYPE_BOOK);
							}
						}
					}
				}catch(JSONException e) {
					Log.e("StoreFragment::loadIssueListFromServer::Error while parsing list of issue id from server", e);
				}
			}
			
			// Hides the spinner and clears the activity's updating flag through onUpdatingFailed.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {
				Log.e("StoreFragment::onCreateView::Failed to get issue list", e);
				hideLoading();
				onUpdatingFailed();
				return;
			}
			
		});

	}
	/**
	 * Hands each ID, in server order, to addNewIssue with the same type.
	 */
	private void processListOfIssuesIdFromServer(List<String> issueList, int issueType) {
		Log.d("StoreFragment", "getIssuesFromServer");
		
		for(int i=0; i < issueList.size(); i++){						// For each issueString in list of issueString
			addNewIssue(issueList.get(i), issueType);
		}
	}
	
	/**
	 * Adds an issue that holds only its ID and type to the focused list, then asks RequestMonitor
	 * for its details. A cover is requested only when none is cached. The null second argument
	 * means there is no grid row to update yet.
	 */
	private void addNewIssue(String issueId, int issueType){
		IssueInfo issue = new IssueInfo();
		issue.setIssueId(issueId);
		issue.setIssueType(issueType);
		issuesManager.addIssue(issue);
		
		// 3. Get info of issues then add new view
		RequestMonitor.getIssueInfo(issue, null);
		
		// 4. Get cover of issues
		if(!LocalIssueService.checkCoverExisted(issue.getIssueId())){
			RequestMonitor.getIssueCover(issue.getIssueId(), null);
		}
	}
	
	/**
	 * Places two issues per row. An even index inflates a new row with its second cell hidden, and
	 * an odd index fills the second cell of row index/2. Example: index 3 goes into row 1, second
	 * cell. Indexes must arrive in order from 0, so the row an odd index needs already exists.
	 * Nothing happens when the fragment is detached.
	 */
	private void addIssueToGUI(final IssueInfo issue, int index){
		if(getActivity() != null){
			if(index%2 == 0){							// add new contain of row
				final StoreIssueRowView tr = (StoreIssueRowView)getActivity().getLayoutInflater().inflate(R.layout.store_issue_row, null);
				// Add row infomation to the view
				((TextView)tr.findViewById(R.id.issue_name)).setText(issue.getName());
				((TextView)tr.findViewById(R.id.video_upload_date)).setText(issue.getDescription());
				((TextView)tr.findViewById(R.id.issue_price)).setText(issue.getPriceTier());
				
				// Each cell is screen width divided by 3.5, and covers are 1.34 times that tall.
				// Example: a width of 1080 gives cells of 308 and cover areas of 413.
				tr.findViewById(R.id.row_item_1).getLayoutParams().width = (int)(GlobalPrefs.getScreenWidth()/3.5f);
				tr.findViewById(R.id.row_item_2).getLayoutParams().width = (int)(GlobalPrefs.getScreenWidth()/3.5f);
				tr.findViewById(R.id.cover_image_area).getLayoutParams().height = (int)((GlobalPrefs.getScreenWidth()/3.5f) * 1.34f);
				tr.findViewById(R.id.cover_image_area_2).getLayoutParams().height = (int)((GlobalPrefs.getScreenWidth()/3.5f) * 1.34f);

				tr.findViewById(R.id.row_item_1).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentIssue = issue; // Set issue as an attribute so that we can get notified when its buy/download button should change when the issue had been downloaded or being downloaded  
						new PreviewDialog(currentIssue).show();
					}
				});
				// Stays hidden unless an odd index fills it, so a category with an odd number of
				// issues ends with a half-empty row.
				tr.findViewById(R.id.row_item_2).setVisibility(View.INVISIBLE);
				if(isFocusCategory.equals(CATEGORY_MAGAZINE)){
					issuesTableLayout.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
				} else {
					booksTableLayout.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
				}
				
				// A cached cover is read from LOCAL_DIRECTORY plus the issue ID and ".jpg" through
				// Picasso. Otherwise the row is passed to RequestMonitor along with the cover
				// request.
				if(LocalIssueService.checkCoverExisted(issue.getIssueId())){
					ImageView tmpImageView = (ImageView) tr.findViewById(R.id.cover_image);
					Picasso.with(getActivity()).load(Uri.fromFile(new File(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"))).into(tmpImageView);
				} else {
					Log.d("StoreFragment", "Cover not exists: " +  issue.getIssueId());
					RequestMonitor.getIssueCover(issue.getIssueId(), tr);
				}
			} else {
				StoreIssueRowView tr;
				if(isFocusCategory.equals(CATEGORY_MAGAZINE)){
					// Relies on the row added for the preceding even index in the same category
					// table.
					tr = (StoreIssueRowView) issuesTableLayout.getChildAt(index/2);
				} else {
					tr = (StoreIssueRowView) booksTableLayout.getChildAt(index/2);
				}
				((TextView)tr.findViewById(R.id.issue_name_2)).setText(issue.getName());
				((TextView)tr.findViewById(R.id.video_upload_date_2)).setText(issue.getDescription());
				((TextView)tr.findViewById(R.id.issue_price_2)).setText(issue.getPriceTier());
				tr.findViewById(R.id.row_item_2).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentIssue = issue;
						new PreviewDialog(currentIssue).show();
					}
				});
				tr.findViewById(R.id.row_item_2).setVisibility(View.VISIBLE);
				
			
					
				// 4. Get cover of issues
				if(LocalIssueService.checkCoverExisted(issue.getIssueId())){	// If cover existed in local storage, load it
					
					ImageView tmpImageView = (ImageView) tr.findViewById(R.id.cover_image_2);
					Picasso.with(getActivity()).load(Uri.fromFile(new File(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"))).into(tmpImageView);
					
				} else {								// If not, download it from server
					Log.d("StoreFragment", "Cover not exists: " +  issue.getIssueId());
					RequestMonitor.getIssueCover(issue.getIssueId(), tr);
				}
			}
		}
	}

	/**
	 * Sends an analytics event first. An issue already authorized locally skips billing and goes
	 * straight to getPurchasedIssue. Otherwise the issue is remembered in PurchaseManager and a
	 * buy intent is requested from billing API version 3 as an "inapp" product.
	 */
	private void buyIssue(final IssueInfo issue) {
		if (getActivity() != null) {
			try {
				Tracker t = ((DarulApplication) getActivity().getApplication())
						.getTracker(TrackerName.APP_TRACKER);

				t.send(new HitBuilders.EventBuilder()
						.setCategory(Analytics.EVENT_CAT_UI_ACTION)
						.setAction(Analytics.EVENT_ACTION)
						.setLabel("Purchase book " + issue.getName()).build());

				if (LocalIssueService.hasBeenAuthorized(issue.getIssueId())) {
					GlobalNotifier.getPurchasedIssue(issue);
				} else {
					PurchaseManager.setCurBoughtIssue(issue);
					// mService must be connected by this point.
					Bundle buyIntentBundle = mService.getBuyIntent(3,
							getActivity().getPackageName(),
							issue.getProductId(), "inapp",
							"DEVELOPER_PAYLOAD_PLACEHOLDER");
					PendingIntent pendingIntent = buyIntentBundle
							.getParcelable("BUY_INTENT");
					// With no intent to launch, the remembered issue is cleared so that no
					// purchase stays pending, and an error dialog is shown.
					if (pendingIntent == null) {
						PurchaseManager.removeCurBoughtIssue();
						Dialog dialog = DialogUtils.createAlertDialog(
								getActivity(), "Error",
								"Sorry, there was a problem while purchasing this issue", null);
						dialog.show();
						Log.e("StoreFragment::buyIssue::There some problem while sending buy intent, buyIntentBundle.getParcelable(\"BUY_INTENT\") return null");
					} else {
						// The flow is started on the activity with request code 1001, so the
						// result goes to the activity's onActivityResult rather than to this
						// fragment.
						getActivity().startIntentSenderForResult(
								pendingIntent.getIntentSender(), 1001,
								new Intent(), 0, 0, 0);

					}
				}
			} catch (RemoteException e1) {
				// Remote and intent-sender failures are only printed; the user sees no dialog for
				// them.
				e1.printStackTrace();
			} catch (IntentSender.SendIntentException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the inline preview panel over the hidden list and sets up its button: view when the
	 * PDF is downloaded, otherwise download or buy. The button is disabled while a download of the
	 * same issue is running.
	 */
	private void showIssuePreview(final IssueInfo issue){
		issueListView.setVisibility(View.INVISIBLE);
		((TextView)preview.findViewById(R.id.title)).setText(issue.getName());
		((TextView)preview.findViewById(R.id.author)).setText(issue.getAuthor());
		((TextView)preview.findViewById(R.id.desc)).setText(issue.getDescription());
		((ImageView)preview.findViewById(R.id.cover_image)).setImageURI(Uri.parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"));
		TextView price = (TextView)preview.findViewById(R.id.price_value);
		price.setBackgroundResource(PriceTier.getPriceBgr(issue.getPriceTier()));
		price.setText(PriceTier.getPrice(issue.getPriceTier()));
		if(LocalIssueService.issueDownloaded(issue.getIssueId())){
			setViewBtn(issue);
		}else{
			// The literal price tier "Free" is the only thing that separates a download from a
			// purchase.
			if(issue.getPriceTier().equals("Free"))
				downloadBuyBtn.setBackgroundResource(R.drawable.download_btn);
			else downloadBuyBtn.setBackgroundResource(R.drawable.buy_btn);
			if(GlobalNotifier.getInstance().checkBeingDownloaded(issue.getIssueId())){
				downloadBuyBtn.setEnabled(false);
			}else{
				downloadBuyBtn.setEnabled(true);
			}
			downloadBuyBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(issue.getPriceTier().equals("Free")){	// download free issue
						downloadIssue(issue);
					} else {									// purchase
						buyIssue(issue);
					}
				}
			});
		}
		// Fades in and slides the panel from one full width to the right into place. Both parts
		// run together for 500 ms with a shared interpolator.
		AnimationSet animSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		animSet.addAnimation(animation);
		animation = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF,
		        0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(500);
		animSet.addAnimation(animation);
		preview.setVisibility(View.VISIBLE);
		preview.startAnimation(animSet);
		
		isPreviewShowed = true;
	}
	
	/**
	 * Switches the inline button to its view state, which opens the downloaded PDF through
	 * readIssue.
	 */
	private void setViewBtn(final IssueInfo issue){
		downloadBuyBtn.setBackgroundResource(R.drawable.view_btn);
		downloadBuyBtn.setEnabled(true);
		downloadBuyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readIssue(issue);
			}
		});
	}
	
	/**
	 * Free issues are downloaded with a null token; purchased ones get a server token in
	 * getPurchasedIssue.
	 */
	protected void downloadIssue(IssueInfo issue) {
		GlobalNotifier.downloadIssue(issue, null);
	}

	/**
	 * Logs the search, then redraws the focused table with the series-filtered issues whose
	 * lower-cased name contains the lower-cased key. Matches get consecutive indexes so the grid
	 * stays packed. Example: matches at positions 0 and 3 become indexes 0 and 1 in the same row.
	 * An empty key matches every non-null name. If the unfiltered list is empty, the table is left
	 * untouched.
	 */
	private void updateSearchGUI(String key){
		if(getActivity() != null){
			Tracker t = ((DarulApplication) getActivity().getApplication()).getTracker(
	                  TrackerName.APP_TRACKER);
			
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder()
			    .setCategory(Analytics.EVENT_CAT_UI_ACTION)
			    .setAction(Analytics.EVENT_ACTION)
			    .setLabel("Search " + key)
			    .build());
			key = key.toLowerCase();
			ViewGroup group = (isFocusCategory.equals(CATEGORY_MAGAZINE))?issuesTableLayout:booksTableLayout;
			if(!issuesManager.isEmpty()){
				group.removeAllViews();
				int index = 0;
				for(int i = 0; i < issuesManager.loadCurrentIssuesList().size(); i++){
					IssueInfo issue = issuesManager.loadCurrentIssuesList().get(i);
					if(issue != null && issue.getName()!= null && issue.getName().toLowerCase().contains(key)){
						addIssueToGUI(issue, index);
						index ++;
					}
				}
				
			}
		}
	}
	
	private void highlightCategoryTextView(TextView tv) {
		tv.setTextColor(getResources().getColor(R.color.text_tab_selected));
		tv.setTypeface(null, Typeface.BOLD);
		tv.setBackgroundColor(getResources().getColor(
				R.color.selected_category));
	}

	private void unhighlightCategoryTextView(TextView tv) {
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setTypeface(null, Typeface.NORMAL);
		tv.setBackgroundColor(getResources().getColor(
				R.color.action_bar_background));
	}
	
	/**
	 * Category taps switch focus, swap the visible table and load data only when the newly shown
	 * table has no rows. Series taps rebuild the grid and then reapply the current search keyword.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.magazine_cate:
				if(!isFocusCategory.equals(CATEGORY_MAGAZINE)){
					isFocusCategory = CATEGORY_MAGAZINE;
					magazineSeriesGroup.setVisibility(View.VISIBLE);
					unhighlightCategoryTextView(bookCate);
					highlightCategoryTextView(magazineCate);
					isFocusCategory = CATEGORY_MAGAZINE;
					issuesTableLayout.setVisibility(View.VISIBLE);
					booksTableLayout.setVisibility(View.GONE);
					if(issuesTableLayout.getChildCount() == 0)
						loadData();
				}
				break;
			case R.id.book_cate:
				if(!isFocusCategory.equals(CATEGORY_BOOK)){
					isFocusCategory = CATEGORY_BOOK;
					magazineSeriesGroup.setVisibility(View.GONE);
					unhighlightCategoryTextView(magazineCate);
					highlightCategoryTextView(bookCate);
					isFocusCategory = CATEGORY_BOOK;
					issuesTableLayout.setVisibility(View.GONE);
					booksTableLayout.setVisibility(View.VISIBLE);
					if(booksTableLayout.getChildCount() == 0)
						loadData();
					
				}
				break;
			case R.id.radioTMR:
				if(issuesManager.getCurrentSerie() != IssuesManager.SERIES_THE_MUSLIM_READER){
					issuesManager.switchSerie(IssuesManager.SERIES_THE_MUSLIM_READER);
					// reloadIssuesList is followed by updateSearchGUI, which redraws the table
					// again with only the issues matching filterKeyword.
					reloadIssuesList();
					updateSearchGUI(filterKeyword);
				}
				break;
			case R.id.radioTC:
				if(issuesManager.getCurrentSerie() != IssuesManager.SERIES_TEEN_CROSSROADS){
					issuesManager.switchSerie(IssuesManager.SERIES_TEEN_CROSSROADS);
					reloadIssuesList();
					updateSearchGUI(filterKeyword);
				}
				break;
			case R.id.close:
				closePreview();
				break;
		}
	}

	/**
	 * Reload whole Store including website data on the server!
	 */
	@Override
	public void reloadData() {
		// Both tables are cleared, but loadData reloads only the focused category; the other one
		// refills when it is next selected and found empty.
		Log.i("StoreFragment::reloadData", "Reloading store started");
		issuesTableLayout.removeAllViewsInLayout();
		booksTableLayout.removeAllViewsInLayout();
		loadData();
	}

	/**
	 * Returning false leaves submit handling to SearchView; filtering already happens on every
	 * text change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * The keyword is kept in filterKeyword so that series switches can reapply it.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		filterKeyword =  newText;
		updateSearchGUI(filterKeyword);
		return false;
	}

	
	/**
	 * Acts only on the inline preview's button, and only while the panel is visible and showing
	 * the same issue.
	 */
	@Override
	public void setEnableBuyButtonOnIssue(IssueInfo issue, boolean enable) {
		if(preview.getVisibility() == View.VISIBLE && issue.getIssueId().equals(currentIssue.getIssueId()))
			downloadBuyBtn.setEnabled(enable);
	}
	
	/**
	 * Marks the store as updated even when detached. When attached, it clears the activity's
	 * updating flag, saves both categories off the main thread, redraws the grid and hides the
	 * spinner.
	 */
	@Override
	public void onAllIssuesRetrieved() {
		Log.d("StoreFragment", "onAllIssuesRetrieved");
		storeUpdated = true;
		/* Getting/updating has finished, update info of the site */
		if(isAdded() && getActivity() != null){
			((MainTabActivity)getActivity()).setUpdateStatus(false);
			List<IssueInfo> allIssues = issuesManager.getFullIssueInfoList();
			// Copying into an array gives the save task a fixed set of issues, whatever later
			// changes are made to the lists.
			IssueInfo[] issues = allIssues.toArray(new IssueInfo[allIssues.size()]);
			new SaveIssuesToLocalTask().execute(issues);
			// Add issues to GUI
			reloadIssuesList();
			hideLoading();
			Log.i("StoreFragment::saveUpdatedStoreToLocal", "Save newest issues' infos to local storage");
		}
	}
	
	private class SaveIssuesToLocalTask extends AsyncTask<IssueInfo, Void, String> {
		@Override
		protected String doInBackground(IssueInfo... list) {
			// Runs on the background thread, so the local store is written off the main thread.
			LocalIssueService.saveIssuesToStore(list);
			return "Executed";
		}
	}
	
	/**
	 * Unregisters the network receiver; onResume registers it again.
	 */
	@Override
	public void onPause() {
		networkReceiver.unbind(getActivity());
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The receiver is registered only while the fragment is resumed.
		networkReceiver.bind(getActivity());
		CommonUtils.hideSoftKeyboardByCurrentFocus(getActivity());
		super.onResume();
	}

	/**
	 * Starts a server refresh only when no update has completed yet and the fragment is attached.
	 */
	@Override
	public void onNetworkAvailable() {
		if(!storeUpdated && isAdded()){
			new UpdatingStoreAsyncTask().execute("");
		}
	}
	/**
	 * Clears the updating flag on the main activity; the cast assumes the host is a
	 * MainTabActivity.
	 */
	@Override
	public void onNetworkUnavailable() {
		if(getActivity() != null){
			((MainTabActivity)getActivity()).setUpdateStatus(false);
		}
	}

	/**
	 * Keeps mService in step with the billing connection that onCreate opened.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};

	/**
	 * Releases the billing binding made in onCreate when the activity is still reachable.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() != null) {
			if (mServiceConn != null) {
				getActivity().unbindService(mServiceConn);
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
	}


	/**
	 * Clears the pending purchase and reports it to the server, sending the current time in
	 * milliseconds as the second argument. Only a "-1" response starts a download, using the
	 * returned token; other codes and failures are only logged.
	 */
	@Override
	public void getPurchasedIssue(final IssueInfo issue) {
		if(issue != null){
			PurchaseManager.removeCurBoughtIssue();
			PurchaseService purchaseService = new PurchaseServiceImpl();
			purchaseService.purchaseIssue(issue.getIssueId(), String.valueOf(System.currentTimeMillis()), null, new JsonHttpResponseHandler(){			
				@Override
				public void onSuccess(JSONObject rs) {
					try {
						String code = rs.getString("code");
						if(code.equals("-1")){			// Purchased successfully, proceed to download issue
							Log.e("StoreFragment::buyIssue::Purchased issue with id = " + issue.getIssueId() + ", response code = " + code);
							// get authorize token then proceed to download
							String token = rs.getString("token");
							GlobalNotifier.downloadIssue(issue, token);
						}
					} catch (JSONException e) {
						Log.e("StoreFragment::buyIssue::JSONException throws when getting response code", e);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable e) {
					Log.e("StoreFragment::buyIssue::Failed to purchase issue", e);
				}
			});
		}
	}
	
	/**
	 * Opens LOCAL_DIRECTORY plus the issue ID and ".pdf" in MuPDFActivity with the issue name as
	 * an extra. It does nothing if the issue has not been downloaded.
	 */
	private void readIssue(IssueInfo issue){
		if(LocalIssueService.issueDownloaded(issue.getIssueId())){
			Uri uri = Uri.parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".pdf");
			Intent intent = new Intent(getActivity(), MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("displayedIssueName", issue.getName());
			startActivity(intent);
		}
	}
	
	/**
	 * Turns the inline preview's button into a view button when the finished download is the issue
	 * it shows.
	 */
	@Override
	public void onDownloadSuccess(IssueInfo issue) {
		if(preview.getVisibility() == View.VISIBLE && issue.getIssueId().equals(currentIssue.getIssueId())){
			setViewBtn(issue);
		}
	}
	/**
	 * The catch also covers a host that is not a MainTabActivity, where the cast would throw.
	 */
	@Override
	public void onUpdatingFailed() {
		try {
			if(getActivity() != null){
				((MainTabActivity)getActivity()).setUpdateStatus(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Hides the inline preview and shows the issue list again.
	 */
	public void closePreview() {
		preview.setVisibility(View.INVISIBLE);
		issueListView.setVisibility(View.VISIBLE);
		isPreviewShowed = false;
	}
	
	public boolean isPreviewShowed(){
		return isPreviewShowed;
	}


	/**
	 * Completion takes the same path as onAllIssuesRetrieved, so saving and redrawing happen
	 * there.
	 */
	@Override
	public void onCompleteUpdate() {
		Log.d("StoreFragment", "onCompleteUpdate");
		onAllIssuesRetrieved();
	}


	/**
	 * Redraws the grid each time an issue's details arrive, so skeleton entries fill in step by
	 * step.
	 */
	@Override
	public void onNewIssueInfoRetrieved() {
		Log.d("StoreFragment", "onNewIssueInfoRetrieved");
		reloadIssuesList();
	}
	
	/**
	 * Written under the same key that getInstance puts into the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_PREVIEW_SHOWED, isPreviewShowed);
	}
	
	/**
	 * A full-screen translucent dialog using its own layout, kept apart from the inline preview
	 * panel. Its buttons dismiss the dialog before acting.
	 */
	private class PreviewDialog extends Dialog{
		IssueInfo issue;
		
		public PreviewDialog(IssueInfo issue) {
			super(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			this.issue = issue;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_preview);
			// This local button comes from the dialog's layout and hides the fragment's
			// downloadBuyBtn field. The fragment callbacks that update downloadBuyBtn therefore do
			// not change it.
			Button downloadBuyBtn = (Button)findViewById(R.id.download_buy_btn);
			((TextView)findViewById(R.id.title)).setText(issue.getName());
			((TextView)findViewById(R.id.author)).setText(issue.getAuthor());
			((TextView)findViewById(R.id.desc)).setText(issue.getDescription());
			((ImageView)findViewById(R.id.cover_image)).setImageURI(Uri.parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"));
			TextView price = (TextView)findViewById(R.id.price_value);
			price.setBackgroundResource(PriceTier.getPriceBgr(issue.getPriceTier()));
			price.setText(PriceTier.getPrice(issue.getPriceTier()));
			findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PreviewDialog.this.dismiss();
				}
			});
			if(LocalIssueService.issueDownloaded(issue.getIssueId())){
				downloadBuyBtn.setText(R.string.text_view);
				downloadBuyBtn.setEnabled(true);
				downloadBuyBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						readIssue(issue);
					}
				});
			}else{
				// As in showIssuePreview, the "Free" tier picks between the download label and the
				// buy label.
				if(issue.getPriceTier().equals("Free"))
					downloadBuyBtn.setText(R.string.text_download);
				else downloadBuyBtn.setText(R.string.text_buy);
				// While the issue is downloading, the button is relabelled and sends the user to
				// the library tab instead of starting a second download.
				if(GlobalNotifier.getInstance().checkBeingDownloaded(issue.getIssueId())){
					downloadBuyBtn.setText(R.string.text_downloading);
					downloadBuyBtn.setEnabled(true);
					downloadBuyBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dismiss();
							if (getActivity() != null
									&& getActivity() instanceof MainTabActivity) {
								((MainTabActivity) getActivity()).switchToTab(MainTabActivity.TAB_LIBRARY);
							}	
						}
					});
				}else{
					// Otherwise the button downloads free issues and starts a purchase for the
					// rest.
					downloadBuyBtn.setEnabled(true);
					downloadBuyBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dismiss();
							if(issue.getPriceTier().equals("Free")){	// download free issue
								downloadIssue(issue);
							} else {									// purchase
								buyIssue(issue);
							}
						}
					});
				}
			}
		}
		
	};
}
