/*
 * Shows a paged, searchable list of videos for a category picked from a popup, and sells single
 * videos and a subscription through the Play in-app billing service. Picking a category, resuming
 * or reconnecting calls loadData, which resets mPage to 1 and asks RemoteVideoService for videos,
 * purchased product ids and subscription state. The callbacks registered in onCreateView rebuild
 * videos, refilter them into the adapter and show or hide the subscribe bar. EndlessScrollListener
 * raises mPage and calls loadMoreData near the list's end, and the shared loading flag keeps one
 * page request in flight. The billing service is bound in onCreate and unbound in onDestroy, and
 * purchase results arriving in onActivityResult are sent to the remote service.
 */
package epsilon.mobile.daurul.fragment;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.adapter.VideoListItemAdapter;
import epsilon.mobile.daurul.common.CommonUtils;
import epsilon.mobile.daurul.common.GlobalAuthen;
import epsilon.mobile.daurul.entity.Video;
import epsilon.mobile.daurul.listener.InternetConnectionReceiver;
import epsilon.mobile.daurul.service.RemoteVideoService;
import epsilon.mobile.daurul.util.DialogUtils;
import epsilon.mobile.daurul.util.Log;
import epsilon.mobile.daurul.util.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for network changes so that a list left empty, for example by a load that failed
 * offline, is fetched again once a connection returns.
 */
public class VideoFragment extends Fragment implements InternetConnectionReceiver.OnNetworkAvailableListener {

    /**
     * Request codes that let onActivityResult tell a single video purchase from a subscription
     * purchase.
     */
    private static final int BUY_VIDEO_REQUEST_CODE = 1001;
    private static final int BUY_SUBSCRIPTION_REQUEST_CODE = 1002;

    /**
     * Shared instance returned by getInstance. It is created on the first call, and every later
     * call returns the same object.
     */
    private static VideoFragment fragment;
    private SearchView mSearchView;
    private ListView listview;
    private VideoListItemAdapter listAdapter;
    private String filterKeyword = "";
    /**
     * Every page loaded so far for the current category, in request order. The list callback
     * replaces it on page 1 and appends to it on later pages.
     */
    private List<Video> videos;
    /**
     * The subset of videos matching filterKeyword, rebuilt on each search and handed to the
     * adapter.
     */
    private List<Video> videosFilter;
    /**
     * mPage is the 1-based page of the latest request. mPageOffset is the page size sent with
     * every videos and purchases request.
     */
    private int mPage = 1;
    private int mPageOffset = 10;
    private Button btnCategory;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * True while a page request is outstanding. loadData and the scroll listener set it, both list
     * callbacks clear it, and the scroll listener does nothing while it is set.
     */
    private boolean loading = false;
    private PopupWindow mPopupWindow;
    private RemoteVideoService remoteVideoService;
    /**
     * Stays empty until the user picks a category. While it is empty, resume, scroll, network and
     * purchase callbacks load nothing, and resume opens the popup instead.
     */
    private String mSelectedCategory = "";
    /**
     * Filled by onGetCategoryListSucess. showPopup returns early until it holds at least one
     * entry.
     */
    private List<String> mListCategories;
    /**
     * Popup row marked as selected, kept so choosing another row can clear its highlight.
     */
    private View mSelectedCategoryView = null;
    private Button btnSubcribe;
    /**
     * Last answer from getSubscription. While it is true the subscribe bar stays hidden.
     */
    public boolean mIsSubcribe = false;
    private TextView tvCategoryName;
    private View vSubcribe;
    /**
     * Billing interface, null until onServiceConnected runs and again after a disconnect. The buy
     * methods call it directly.
     */
    private IInAppBillingService mService;
    private InternetConnectionReceiver networkReceiver;

    public static VideoFragment getInstance() {
        if (fragment == null)
            fragment = new VideoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        btnSubcribe = (Button) view.findViewById(R.id.btn_subcribe);
        btnCategory = (Button) view.findViewById(R.id.btnCategory);
        tvCategoryName = (TextView) view.findViewById(R.id.tvCategoryName);
        vSubcribe = view.findViewById(R.id.v_subcribe);
        mSearchView = (SearchView) view.findViewById(R.id.searchBox);
        try {
            // Finds the SearchView's internal text field by its platform resource name. If the
            // lookup or the cast fails, the catch lets the view build without the keyboard hiding
            // and the text color.
            EditText searchEditText = (EditText) mSearchView.findViewById(mSearchView.findViewById(R.id.searchBox).getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if (searchEditText != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                searchEditText.setTextColor(getResources().getColor(R.color.black));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btnSubcribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Buying a subscription needs a signed-in user. Without one, only an alert is
                // shown.
                if (GlobalAuthen.getCurrentUser() != null) {
                    buySubscription();
                } else {
                    DialogUtils.createAlertDialog(getActivity(), R.string.video_dialog_message_title, R.string.subscription_dialog_message_require_account_to_buy, null).show();
                }
            }
        });

        btnCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });

        // The adapter starts on this list, but later loads assign new lists to videos and pass the
        // filtered copy to the adapter through addAll.
        videos = new ArrayList<Video>();
        videosFilter = new ArrayList<>();
        listAdapter = new VideoListItemAdapter(this, videos);
        listview.setAdapter(listAdapter);
        vSubcribe.setVisibility(View.GONE);

        // Every request this fragment makes goes through this one service instance, so all its
        // callbacks are registered here before any load starts.
        remoteVideoService = new RemoteVideoService();
        remoteVideoService.setOnGetVideoList(new RemoteVideoService.OnGetVideoListFinish() {

            @Override
            public void onGetVideoListSucess(List list) {
                loading = false;
                // A null list changes nothing here, but the subscribe bar check below still runs
                // on whatever videos already holds.
                if (list != null && (list.size() > 0 || mPage == 1)) {
                    // Page 1 means a fresh load (new category, resume or subscription), so the
                    // list is replaced, by an empty one too. Later pages append, and an empty later
                    // page leaves the list as it was. The search in force then filters it again.
                    if (videos.size() <= 0 || mPage == 1) {
                        videos = new ArrayList<>();
                    }

                    videos.addAll(list);
                    updateSearchGUI(filterKeyword);
                }

                // Only the first video's price is checked, case-insensitively against "free". The
                // bar shows when that price is not free and the user is not subscribed.
                if (videos != null && videos.size() > 0 && !videos.get(0).getPrice().equalsIgnoreCase("free") && (!mIsSubcribe)) {
                    vSubcribe.setVisibility(View.VISIBLE);
                } else {
                    vSubcribe.setVisibility(View.GONE);
                }

            }

            @Override
            public void onGetVideoListFailure() {
                // Clearing the flag lets the next scroll retry. For example, a scroll that asked
                // for page 3 and failed leaves mPage at 2, so the next scroll asks for page 3
                // again.
                loading = false;
                // A later page that failed is asked for again on the next scroll.
                if (mPage > 1) {
                    mPage--;
                }
            }

            @Override
            public void onGetPurchagedVideoListSucess(List productIds) {
                // These ids come from the getPurchagedVideos call made with each load, page fetch
                // or accepted video purchase.
                listAdapter.setPurchasedProductIds(productIds);
            }

            @Override
            public void onGetCategoryListSucess(List<String> categories) {
                // The popup opens as soon as categories arrive. showPopup still returns early
                // unless this fragment is visible and is the activity's current tab.
                mListCategories = categories;
                showPopup(btnCategory);
            }

        });

        remoteVideoService.setOnBuyVideo(new RemoteVideoService.OnBuyVideoFinish() {

            @Override
            public void onSucess(String productId) {
                // Once a video purchase is accepted, purchases are fetched again for the current
                // page and category so the bought item can show as owned. Nothing is fetched when
                // no category is chosen.
                String token = PreferencesUtils.getToken(getActivity());
                String username = PreferencesUtils.getUserName(getActivity());
                if (mSelectedCategory != null && (!TextUtils.isEmpty(mSelectedCategory))) {
                    remoteVideoService.getPurchagedVideos(token, username, mPage, mPageOffset, mSelectedCategory);
                }
            }
        });

        remoteVideoService.setOnSubcribeFinish(new RemoteVideoService.OnSubcribeFinish() {

            @Override
            public void onSucess() {
                // Once a subscription is accepted, the category reloads from page 1. That reload
                // also asks for the subscription state again, which hides the bar.
                if (mSelectedCategory != null && (!TextUtils.isEmpty(mSelectedCategory))) {
                    loadData(mSelectedCategory);
                }
            }
        });
        listview.setOnScrollListener(new EndlessScrollListener());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each keystroke refilters the videos already loaded, without a network request. Returning
        // false leaves default handling to the SearchView.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterKeyword = newText;
                updateSearchGUI(filterKeyword);

                return false;
            }


        });
        try {
            // The magnifier icon is looked up by its platform resource name. A missing id or a
            // failed cast is caught, and the stock icon stays.
            int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
            v.setImageResource(R.drawable.ic_search);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            EditText searchEditText = (EditText) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if (searchEditText != null) {
                searchEditText.setTextColor(getResources().getColor(R.color.black));
                // Reflection writes TextView's private cursor drawable field. If the field is
                // absent or inaccessible, the exception is caught and the default cursor stays.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchEditText, R.drawable.cursor); // set the cursor
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the popup only while no category has been chosen, so a chosen category is never
     * interrupted.
     */
    public void showPopup() {
        if (mSelectedCategory == null || TextUtils.isEmpty(mSelectedCategory)) {
            showPopup(btnCategory);
        }
    }

    private void showPopup(View v) {
        // Nothing can be shown before categories load. onGetCategoryListSucess calls this again
        // when they arrive.
        if (mListCategories == null || mListCategories.size() <= 0) {
            return;
        }
        // The popup and its rows are built only once. Categories received after that add no rows.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(getActivity());
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            // A touch outside the popup dismisses it and is consumed.
            mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        mPopupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setOutsideTouchable(false);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.category_view, null, false);
            mPopupWindow.setContentView(convertView);
            LinearLayout lnViewCategory = (LinearLayout) convertView.findViewById(R.id.v_category);
            for (int i = 0; i < mListCategories.size(); i++) {
                convertView = inflater.inflate(R.layout.category_item, null, false);
                ((TextView) convertView.findViewById(R.id.text_category)).setText(mListCategories.get(i));
                // The row's tag holds the category name, which the click handler reads back as the
                // new selection.
                convertView.findViewById(R.id.item_category).setTag(mListCategories.get(i));
                convertView.findViewById(R.id.item_category).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                        // Choosing the category already selected only dismisses the popup, with no
                        // reload.
                        if (mSelectedCategory == null || (!mSelectedCategory.equals(String.valueOf(v.getTag())))) {
                            if (mSelectedCategoryView != null) {
                                mSelectedCategoryView.setSelected(false);
                            }
                            mSelectedCategoryView = v;
                            mSelectedCategoryView.setSelected(true);
                            tvCategoryName.setText(String.valueOf(v.getTag()));
                            mSelectedCategory = String.valueOf(v.getTag());
                            if(listAdapter != null){
                                // The adapter is reset before the new category loads, so the new
                                // category's results start from a reset adapter.
                                listAdapter.reset();
                            }
                            loadData(mSelectedCategory);

                            CommonUtils.hideSoftKeyboardByCurrentFocus(getActivity());
                        }
                    }
                });
                lnViewCategory.addView(convertView);
            }
        }

        // The popup only shows while this fragment is visible and is the current tab of a
        // MainTabActivity. Otherwise the request is dropped, though the popup may already be
        // built.
        if (!isVisible() || (!(getActivity() instanceof MainTabActivity))) {
            return;
        }
        Fragment currentFragment = ((MainTabActivity) getActivity()).getCurrentFragment();
        if (currentFragment == null || (!(currentFragment instanceof VideoFragment))) {
            return;
        }

        mPopupWindow.showAsDropDown(v);
    }

    // update GUI when filter items: search ...
    private void updateSearchGUI(String key) {
        // With no videos loaded, the adapter is left untouched and keeps whatever it showed
        // before.
        if (videos == null || videos.size() <= 0) return;
        String lowerKey = key.toLowerCase();
        videosFilter = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) {
            Video video = videos.get(i);
            // Match is a case-insensitive substring of the title or of the author/speaker, and a
            // null author only skips that second test. For example, the key "Fiq" matches the
            // title "Intro to fiqh".
            if (video.getTitle().toLowerCase().contains(lowerKey) || (video.getAuthorSpeaker() != null && video.getAuthorSpeaker().toLowerCase().contains(lowerKey))) {
                videosFilter.add(video);
            }
        }
        // The adapter receives a freshly built filtered list on every call, both after each search
        // change and after each successful page load.
        listAdapter.addAll(videosFilter);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Runs asynchronously and applies the same bar rule as the list callback, so the bar reflects
     * both answers whichever arrives last.
     */
    private void getSubcribeInfo(String token, String username) {
        remoteVideoService.getSubscription(token, username,
                new RemoteVideoService.OnGetSubcribeFinish() {

                    @Override
                    public void onFinish(boolean isSubcribe) {
                        mIsSubcribe = isSubcribe;
                        if (videos != null && videos.size() > 0 && !videos.get(0).getPrice().equalsIgnoreCase("free") && (!mIsSubcribe)) {
                            vSubcribe.setVisibility(View.VISIBLE);
                        } else {
                            vSubcribe.setVisibility(View.GONE);
                        }

                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds to the Play billing service by its action and package. mService is only set once
        // the connection comes up, so a purchase must not start before then.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        // The receiver is created once here but registered only between onResume and onPause.
        networkReceiver = new InternetConnectionReceiver(getActivity());
        networkReceiver.setOnNetworkAvailableListener(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts from page 1 and fires the videos, purchases and subscription requests together. Their
     * callbacks may arrive in any order, and loading blocks scroll paging until the videos
     * callback clears it.
     */
    public void loadData(String categoty) {
        String token = PreferencesUtils.getToken(getActivity());
        String username = PreferencesUtils.getUserName(getActivity());
        getSubcribeInfo(token, username);
        mPage = 1;
        loading = true;
        remoteVideoService.getVideos(mPage, mPageOffset, username, categoty);
        remoteVideoService.getPurchagedVideos(token, username, mPage, mPageOffset, categoty);

    }

    /**
     * Uses mPage as the scroll listener has already advanced it. The caller sets loading, not this
     * method.
     */
    public void loadMoreData(String categoty) {
        String token = PreferencesUtils.getToken(getActivity());
        String username = PreferencesUtils.getUserName(getActivity());
        getSubcribeInfo(token, username);
        remoteVideoService.getVideos(mPage, mPageOffset, username, categoty);
        remoteVideoService.getPurchagedVideos(token, username, mPage, mPageOffset, categoty);

    }

    @Override
    public void onResume() {
        // Categories are requested on every resume until a non-empty list has been received.
        if (mListCategories == null || mListCategories.size() <= 0) {
            remoteVideoService.getCategories();
        }
        // A chosen category reloads from page 1 on every resume, which replaces the list on
        // success. Without a category, the popup is offered instead.
        if (mSelectedCategory != null && (!TextUtils.isEmpty(mSelectedCategory))) {
            loadData(mSelectedCategory);
        } else {
            showPopup(btnCategory);
        }

        // The receiver is registered only while resumed and is unbound again in onPause.
        networkReceiver.bind(getActivity());
        CommonUtils.hideSoftKeyboardByCurrentFocus(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        networkReceiver.unbind(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mServiceConn is set by its field initializer, so this always unbinds the connection made
        // in onCreate.
        if (mServiceConn != null) {
            getActivity().unbindService(mServiceConn);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Pages the list for the selected category as the user scrolls, sharing mPage and loading with
     * the enclosing fragment.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int visibleThreshold = 4;


        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (loading) {
                return;
            }

            // Loads more when at most visibleThreshold items lie past the visible window. For
            // example, with 10 items, 6 visible and the first at 0, 10 - 6 = 4 <= 4 + 0, so page 2
            // is requested.
            if (totalItemCount - visibleItemCount <= (visibleThreshold + firstVisibleItem)) {
                if (mSelectedCategory != null && (!TextUtils.isEmpty(mSelectedCategory))) {
                    // The page advances before the request, and the failure callback steps it
                    // back.
                    mPage++;
                    loadMoreData(mSelectedCategory);
                    loading = true;
                }
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

    }

    /**
     * Tracks the billing binding. mService is valid only between onServiceConnected and
     * onServiceDisconnected.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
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
     * Asks billing API version 3 for an "inapp" purchase intent for the video's product id, then
     * launches it through the activity with BUY_VIDEO_REQUEST_CODE. Remote and send errors are
     * only printed.
     */
    public void buyVideo(Video video) {
        Log.d("StoreFragment", "buyIssue");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                    video.getProductId(), "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Without a BUY_INTENT in the bundle, an error dialog is shown and nothing is
            // launched.
            if (pendingIntent == null) {
                Dialog dialog = DialogUtils.createAlertDialog(getActivity(), "Error",
                        "Sorry, there was a problem while purchasing this video", null);
                dialog.show();
                Log.e("StoreFragment::buyIssue::There some problem while sending buy intent, buyIntentBundle.getParcelable(\"BUY_INTENT\") return null");
            } else
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_VIDEO_REQUEST_CODE, new Intent(),
                        0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as buyVideo, but for a fixed product id, launched with
     * BUY_SUBSCRIPTION_REQUEST_CODE.
     */
    public void buySubscription() {
        Log.d("StoreFragment", "buySubscription");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                    "com.epsilon.darul.video.subscription2", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                Dialog dialog = DialogUtils.createAlertDialog(getActivity(), "Error",
                        "Sorry, there was a problem while purchasing this video", null);
                dialog.show();
                Log.e("StoreFragment::buyIssue::There some problem while sending buy intent, buyIntentBundle.getParcelable(\"BUY_INTENT\") return null");
            } else
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_SUBSCRIPTION_REQUEST_CODE, new Intent(),
                        0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        android.util.Log.i("response code", requestCode + " " + resultCode);
        // Results with other request codes, or with no data, are ignored.
        if ((requestCode == BUY_VIDEO_REQUEST_CODE || requestCode == BUY_SUBSCRIPTION_REQUEST_CODE) && data != null) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // a cancelled or failed purchase carries no purchase data
            if (purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // The product id is read from the purchase JSON. Only the video path passes it
                    // on.
                    String productId = jo.getString("productId");
                    String token = PreferencesUtils.getToken(getActivity());
                    String username = PreferencesUtils.getUserName(getActivity());
                    // Each purchase type goes to its own submit call, and their finish callbacks
                    // in onCreateView refresh purchases or reload the category.
                    if (requestCode == BUY_VIDEO_REQUEST_CODE) {
                        remoteVideoService.submitVideoBuyingInfor(getActivity(), token, username, productId, purchaseData, dataSignature);
                    } else if (requestCode == BUY_SUBSCRIPTION_REQUEST_CODE) {
                        remoteVideoService.submitSubscibeInfor(token, username, purchaseData, dataSignature);
                    }
                } catch (JSONException e) {
                    // Malformed purchase JSON is only logged, and nothing is submitted.
                    Log.e(e);
                }
            }
        }
    }

    @Override
    public void onNetworkAvailable() {
        // A reconnect reloads only when the adapter is empty and a category is chosen, so a list
        // already on screen is not refetched.
        if (listview == null || listAdapter.isEmpty()) {
            if (mSelectedCategory != null && (!TextUtils.isEmpty(mSelectedCategory))) {
                loadData(mSelectedCategory);
            }
        }
    }

    @Override
    public void onNetworkUnavailable() {

    }
}
