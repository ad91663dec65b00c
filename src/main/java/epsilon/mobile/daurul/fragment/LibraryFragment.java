/*
 * Shows the library of local issues as a two-column grid inside a table layout, and handles their
 * removal, download progress and opening. Each item view is tagged with its IssueInfo and kept in
 * mListItemBookVew, in step with the issues list. Most changes edit these two lists and then call
 * reloadData, which rebuilds the rows from the kept views. A new or resumed download first fetches
 * the issue's list XML, takes the PDF key from it and hands that key to an IssueDownloadManager,
 * which reports completion, failure or cancel back to this fragment. Download state is shared with
 * other screens through the GlobalNotifier singleton and the store fragment it holds.
 */
package epsilon.mobile.daurul.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import epsilon.mobile.daurul.Analytics;
import epsilon.mobile.daurul.DarulApplication;
import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.common.CommonUtils;
import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.common.GlobalPrefs;
import epsilon.mobile.daurul.customed.LibraryIssueRowView;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.service.DownloadService;
import epsilon.mobile.daurul.service.LocalIssueService;
import epsilon.mobile.daurul.service.LocalService;
import epsilon.mobile.daurul.service.impl.DownloadServiceImpl;
import epsilon.mobile.daurul.util.DialogUtils;
import epsilon.mobile.daurul.util.IssueDownloadManager;
import epsilon.mobile.daurul.util.ListContentParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class LibraryFragment extends Fragment implements GlobalNotifier.UpdateLibraryReceiver,
        IssueDownloadManager.DownloadContext {

    private Button btnEdit;

    /**
     * Item views in display order. reloadIssues places entry i in row i / 2, column i % 2, so the
     * order of this list decides each item's cell. Each view's tag is the IssueInfo it shows, and
     * removals find a view by comparing that tag to the issue object with ==, not by id.
     */
    private List<View> mListItemBookVew = new ArrayList<View>();
    private TableLayout issuesTableLayout;
    /**
     * Issues shown in the grid, filled by loadData. It can be null until then, so
     * addDownloadingIssueToGUI and downloadIssue create it on demand.
     */
    private List<IssueInfo> issues;
    /**
     * Starts as the shared main activity so the fragment has a value before attach. onAttach then
     * replaces it with the real host, and onDetach clears it.
     */
    private Activity mActivity = CommonUtils.ActivityMain;
    /**
     * Edit mode, flipped by the edit button. While true, every option menu is visible. Being a
     * field, it outlives a recreated view, so onCreateView restores the button label from it.
     */
    private boolean isEdit = false;
    /**
     * Non-null while a download-failure dialog is open. This keeps several failures from stacking
     * several dialogs.
     */
    private Dialog downloadFailedDialog;
    /**
     * Created in onCreateView before loadData runs, because resumed downloads started from
     * loadData call it at once.
     */
    private DownloadService downloadService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root is inflated without attaching to the container, as a fragment's view must be,
        // since the fragment manager adds it itself.
        View view = inflater.inflate(R.layout.fragment_library, container,
                false);
        issuesTableLayout = (TableLayout) view.findViewById(R.id.issuesTableLayout);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        // The label follows the saved mode, so a view rebuilt while in edit mode still shows the
        // done text.
        if (isEdit) {
            btnEdit.setText(getString(R.string.done));
        } else {
            btnEdit.setText(getString(R.string.edit));
        }
        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggling only re-lays out the kept item views through reloadData. It does not
                // re-read issues from storage, so the item views stay the same objects and
                // reloadIssues sets each option menu's visibility again from the new mode.
                isEdit = !isEdit;
                if (isEdit) {
                    btnEdit.setText(getString(R.string.done));
                } else {
                    btnEdit.setText(getString(R.string.edit));
                }
                reloadData();
            }
        });

        // A new service is made each time the view is created. It must exist before loadData,
        // which may start list downloads right away.
        downloadService = new DownloadServiceImpl();
        loadData();
        return view;
    }

    /**
     * Issues already being downloaded get the download menu and resume with their stored token.
     * All others get the remove menu. Items are added with their list index, which decides their
     * grid cell. The views of an earlier view of this fragment are dropped first.
     */
    private void loadData() {
        mListItemBookVew.clear();
        // Reloads issues from local storage on every view creation, so the list always matches
        // what is stored, not what an earlier view showed.
        issues = LocalIssueService.getLibraryIssues();
        for (int i = 0; i < issues.size(); i++) {

            // The shared download set decides the branch. An issue that was mid-download when the
            // view was destroyed comes back with its progress menu and restarts from its list XML,
            // using the token stored on the issue.
            boolean isDownloading = GlobalNotifier.getInstance().checkBeingDownloaded(issues.get(i).getIssueId());
            if (isDownloading) {
                addDownloadingIssueToGUI(issues.get(i), issues.get(i).getToken(), i);
            } else {
                addIssueToGUI(issues.get(i), isDownloading, i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host can be gone by the time this runs, so the keyboard is hidden only while an
        // activity is attached.
        if (mActivity != null) {
            CommonUtils.hideSoftKeyboardByCurrentFocus(mActivity);
        }

    }

    /**
     * Builds the same grid as loadData, but does not clear mListItemBookVew first, so any views
     * already kept stay in it and the new ones are appended after them.
     */
    private void loadFreeIssues() {
        issues = LocalIssueService.getLibraryIssues();
        for (int i = 0; i < issues.size(); i++) {
            boolean isDownloading = GlobalNotifier.getInstance().checkBeingDownloaded(issues.get(i).getIssueId());

            if (isDownloading) {
                addDownloadingIssueToGUI(issues.get(i), issues.get(i).getToken(), i);
            } else {
                addIssueToGUI(issues.get(i), isDownloading, i);
            }
        }
    }

    /**
     * Adds one finished issue to the grid. An even index inflates a new row and fills its first
     * column. An odd index fills the second column of row index / 2, which the preceding even
     * index must already have created; otherwise getChildAt returns null. Does nothing while no
     * activity is attached.
     */
    private void addIssueToGUI(final IssueInfo issue, boolean needDownloaded, int index) {
        if (mActivity != null) {
            // For example, indexes 0 and 1 share row 0, indexes 2 and 3 share row 1, and index 4
            // starts row 2.
            if (index % 2 == 0) {
                LibraryIssueRowView row = (LibraryIssueRowView) mActivity.getLayoutInflater().inflate(
                        R.layout.library_issue_row, null, false);

                View viewBookItem = mActivity.getLayoutInflater().inflate(R.layout.item_library_issue_row, null, false);
                viewBookItem.setTag(issue);
                mListItemBookVew.add(viewBookItem);

                // A new row shows only its first item. The second cell is hidden, not gone, so it
                // still takes its width and the lone item stays left-aligned.
                row.findViewById(R.id.row_item_2).setVisibility(View.INVISIBLE);

                ((ViewGroup) row.findViewById(R.id.row_item_1)).addView(viewBookItem);

                // Each cell is the screen width divided by 3.5. On a 1080 px wide screen that is
                // 308.57, which is cast down to 308 px.
                row.findViewById(R.id.row_item_1).getLayoutParams().width = (int) (GlobalPrefs.getScreenWidth() / 3.5f);
                row.findViewById(R.id.row_item_2).getLayoutParams().width = (int) (GlobalPrefs.getScreenWidth() / 3.5f);

                viewBookItem.findViewById(R.id.row_item).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f);
                // The cover area and the name are 45 px narrower than the cell. With 1080 px this
                // gives 263 px.
                viewBookItem.findViewById(R.id.cover_image_area).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.issue_name).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                // Item height is the cell width times 1.25 minus 31.25. For 1080 px: 308.57 × 1.25
                // = 385.71, and minus 31.25 gives 354 after the cast.
                viewBookItem.findViewById(R.id.item_contain).getLayoutParams().height = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f * 1.25f - 31.25f);

                ((TextView) viewBookItem.findViewById(R.id.issue_name)).setText(issue.getName());
                ((TextView) viewBookItem.findViewById(R.id.issue_price)).setText(issue.getPriceTier());
                ((TextView) viewBookItem.findViewById(R.id.video_upload_date)).setText(issue.getDescription());
                ((ImageView) viewBookItem.findViewById(R.id.cover_image)).setImageURI(Uri
                        .parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"));

                RelativeLayout optionWrapper = (RelativeLayout) viewBookItem.findViewById(R.id.option_menu);
                // When needDownloaded is true, a progress label takes the option area instead of
                // the remove menu. loadData passes the same flag it branched on, so from there the
                // remove menu is always chosen.
                if (needDownloaded) {
                    TextView percent = (TextView) mActivity.getLayoutInflater().inflate(R.layout.download_percent,
                            null, false);
                    optionWrapper.addView(percent, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                } else {
                    assignRemoveOption(issue, optionWrapper);
                }

                // The option area follows edit mode at the moment the item is built. Later mode
                // changes go through reloadIssues.
                if (isEdit) {
                    optionWrapper.setVisibility(View.VISIBLE);
                } else {
                    optionWrapper.setVisibility(View.INVISIBLE);
                }

                // A tap always tries to open the issue. readIssue itself checks that the PDF is
                // present.
                viewBookItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readIssue(issue);
                    }
                });

                // The row must be added here, because the next odd index looks it up by position
                // with getChildAt.
                issuesTableLayout.addView(row);
            } else {
                // Row index / 2 is the row made for index - 1. For index 5 that is row 2, created
                // when index 4 was added.
                LibraryIssueRowView row = (LibraryIssueRowView) issuesTableLayout.getChildAt(index / 2);
                row.findViewById(R.id.row_item_2).setVisibility(View.VISIBLE);

                View viewBookItem = mActivity.getLayoutInflater().inflate(R.layout.item_library_issue_row, null, false);
                viewBookItem.setTag(issue);
                mListItemBookVew.add(viewBookItem);

                ((ViewGroup) row.findViewById(R.id.row_item_2)).addView(viewBookItem);

                viewBookItem.findViewById(R.id.row_item).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f);
                viewBookItem.findViewById(R.id.cover_image_area).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.issue_name).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.item_contain).getLayoutParams().height = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f * 1.25f - 31.25f);

                ((TextView) viewBookItem.findViewById(R.id.issue_name)).setText(issue.getName());
                ((TextView) viewBookItem.findViewById(R.id.issue_price)).setText(issue.getPriceTier());
                ((TextView) viewBookItem.findViewById(R.id.video_upload_date)).setText(issue.getDescription());
                ((ImageView) viewBookItem.findViewById(R.id.cover_image)).setImageURI(Uri
                        .parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"));

                RelativeLayout optionWrapper = (RelativeLayout) viewBookItem.findViewById(R.id.option_menu);
                if (needDownloaded) {
                    TextView percent = (TextView) mActivity.getLayoutInflater().inflate(R.layout.download_percent,
                            null, false);
                    optionWrapper.addView(percent, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                } else {
                    assignRemoveOption(issue, optionWrapper);
                }

                if (isEdit) {
                    optionWrapper.setVisibility(View.VISIBLE);
                } else {
                    optionWrapper.setVisibility(View.INVISIBLE);
                }

                viewBookItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readIssue(issue);
                    }
                });
            }
        }
    }

    /*
     * This method is for adding a new downloading issue (index < 0) or an issue
     * that is resumed to download
     */
    private void addDownloadingIssueToGUI(final IssueInfo issue, final String token, int index) {
        if (mActivity != null) {

            if (issues == null) {
                issues = new ArrayList<IssueInfo>();
            }

            // The new-row branch runs for a non-negative even index, or for a negative index when
            // the issues list has an even size. downloadIssue calls this before appending the
            // issue, so the size is the count of earlier items. With 3 issues the size is odd, and
            // the new download fills the second cell of the last row.
            if (index >= 0 && (index % 2 == 0) || (index < 0 && issues.size() % 2 == 0)) {
                LibraryIssueRowView row = (LibraryIssueRowView) mActivity.getLayoutInflater().inflate(
                        R.layout.library_issue_row, null, false);

                View viewBookItem = mActivity.getLayoutInflater().inflate(R.layout.item_library_issue_row, null, false);
                viewBookItem.setTag(issue);
                mListItemBookVew.add(viewBookItem);

                // As for finished issues, a lone item in a new row keeps the second cell hidden
                // but laid out.
                row.findViewById(R.id.row_item_2).setVisibility(View.INVISIBLE);

                ((ViewGroup) row.findViewById(R.id.row_item_1)).addView(viewBookItem);

                row.findViewById(R.id.row_item_1).getLayoutParams().width = (int) (GlobalPrefs.getScreenWidth() / 3.5f);
                row.findViewById(R.id.row_item_2).getLayoutParams().width = (int) (GlobalPrefs.getScreenWidth() / 3.5f);

                viewBookItem.findViewById(R.id.row_item).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f);
                viewBookItem.findViewById(R.id.cover_image_area).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.issue_name).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.item_contain).getLayoutParams().height = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f * 1.25f - 31.25f);

                ((TextView) viewBookItem.findViewById(R.id.issue_name)).setText(issue.getName());
                ((TextView) viewBookItem.findViewById(R.id.issue_price)).setText(issue.getPriceTier());
                ((TextView) viewBookItem.findViewById(R.id.video_upload_date)).setText(issue.getDescription());
                ((ImageView) viewBookItem.findViewById(R.id.cover_image)).setImageURI(Uri
                        .parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"));

                // The download menu fills the whole option area. Its percent label starts at 0% in
                // onStart, and the download manager updates it from then on.
                final LinearLayout dlOptionMenu = (LinearLayout) mActivity.getLayoutInflater().inflate(
                        R.layout.download_option_menu, null, false);

                final RelativeLayout menuWrapper = (RelativeLayout) viewBookItem.findViewById(R.id.option_menu);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                menuWrapper.addView(dlOptionMenu, lp);

                // The manager gets the option area, the issue and this fragment as its
                // DownloadContext. This is how the manager's progress reaches the grid, and how
                // completion, failure and cancel come back to the handlers below.
                final IssueDownloadManager dlm = new IssueDownloadManager(menuWrapper, issue, this);

                // The downloading check runs at tap time, not when the listener is set. Once the
                // issue leaves the shared download set, a tap opens it even before
                // onDownloadCompleted replaces this listener.
                viewBookItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isDownloading = GlobalNotifier.getInstance()
                                .checkBeingDownloaded(issue.getIssueId());
                        if (!isDownloading) {
                            readIssue(issue);
                        }
                    }
                });

                // The row is attached before the list request starts, so the menu that onStart
                // writes to is already on screen.
                issuesTableLayout.addView(row);

                // First step of a download: fetch and save the issue's list content with the
                // purchase token. Only after it parses does the PDF download itself begin, through
                // dlm.
                downloadService.getAndSaveListContent(issue.getIssueId(), token, null,
                        new TextHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                ((TextView) dlOptionMenu.findViewById(R.id.percent)).setText("0%");
                            }

                            @Override
                            public void onSuccess(String xmlContent) {
                                try {
                                    // Parse the list content
                                    ListContentParser parser = new ListContentParser(xmlContent);

                                    // The key of the PDF entry in the list tells the manager which
                                    // file to fetch. The key must be set before startDownload is
                                    // called.
                                    dlm.setKey(parser.getPdfFile().getKey());
                                    dlm.startDownload();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Any exception while parsing the list counts as a failed
                                    // download. The item is removed and the failure dialog shown,
                                    // as for a network error.
                                    handleFailedDownload(menuWrapper, issue);
                                    Log.e("LibraryFragment::downloadZipMetaFile",
                                            "Failed to save list.xml file", ex);
                                }
                            }

                            @Override
                            public void onFailure(String content, Throwable error) {
                                // A failed list request ends the download the same way: the buy
                                // button is enabled again, the issue leaves the download set and
                                // the item is dropped from the grid.
                                handleFailedDownload(menuWrapper, issue);
                                Log.e("LibraryFragment::downloadZipMetaFile", "Failed to save list.xml file", error);
                            }
                        });
            } else {
                LibraryIssueRowView row;
                // A positive odd index uses row index / 2. A negative index joins the last row,
                // which is where the odd-sized list left a free second cell.
                if (index > 0) {
                    row = (LibraryIssueRowView) issuesTableLayout.getChildAt(index / 2);
                } else {
                    row = (LibraryIssueRowView) issuesTableLayout.getChildAt(issuesTableLayout.getChildCount() - 1);
                }
                row.findViewById(R.id.row_item_2).setVisibility(View.VISIBLE);

                View viewBookItem = mActivity.getLayoutInflater().inflate(R.layout.item_library_issue_row, null, false);
                viewBookItem.setTag(issue);
                mListItemBookVew.add(viewBookItem);

                ((ViewGroup) row.findViewById(R.id.row_item_2)).addView(viewBookItem);

                viewBookItem.findViewById(R.id.row_item).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f);
                viewBookItem.findViewById(R.id.cover_image_area).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.issue_name).getLayoutParams().width = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f - 45f);

                viewBookItem.findViewById(R.id.item_contain).getLayoutParams().height = (int) (GlobalPrefs
                        .getScreenWidth() / 3.5f * 1.25f - 31.25f);

                ((TextView) viewBookItem.findViewById(R.id.issue_name)).setText(issue.getName());
                ((TextView) viewBookItem.findViewById(R.id.issue_price)).setText(issue.getPriceTier());
                ((TextView) viewBookItem.findViewById(R.id.video_upload_date)).setText(issue.getDescription());
                ((ImageView) viewBookItem.findViewById(R.id.cover_image)).setImageURI(Uri
                        .parse(LocalService.LOCAL_DIRECTORY + issue.getIssueId() + ".jpg"));

                final LinearLayout dlOptionMenu = (LinearLayout) mActivity.getLayoutInflater().inflate(
                        R.layout.download_option_menu, null, false);

                final RelativeLayout menuWrapper = (RelativeLayout) viewBookItem.findViewById(R.id.option_menu);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                menuWrapper.addView(dlOptionMenu, lp);

                final IssueDownloadManager dlm = new IssueDownloadManager(menuWrapper, issue, this);
                viewBookItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isDownloading = GlobalNotifier.getInstance()
                                .checkBeingDownloaded(issue.getIssueId());
                        if (!isDownloading) {
                            readIssue(issue);
                        }
                    }
                });

                downloadService.getAndSaveListContent(issue.getIssueId(), token, null,
                        new TextHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                ((TextView) dlOptionMenu.findViewById(R.id.percent)).setText("0%");
                            }

                            @Override
                            public void onSuccess(String xmlContent) {
                                try {
                                    // Parse the list content
                                    ListContentParser parser = new ListContentParser(xmlContent);

                                    dlm.setKey(parser.getPdfFile().getKey());
                                    dlm.startDownload();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    handleFailedDownload(menuWrapper, issue);
                                    Log.e("LibraryFragment::downloadZipMetaFile",
                                            "Failed to save list.xml file", ex);
                                }
                            }

                            @Override
                            public void onFailure(String content, Throwable error) {
                                handleFailedDownload(menuWrapper, issue);
                                Log.e("LibraryFragment::downloadZipMetaFile", "Failed to save list.xml file", error);
                            }
                        });
            }

        }
    }

    /**
     * Replaces whatever the option area holds with the remove menu, whose icon asks for
     * confirmation before deleting. Called both when an item is built and when a download
     * completes. Does nothing while no activity is attached.
     */
    private void assignRemoveOption(final IssueInfo issue, ViewGroup menuWrapper) {
        if (mActivity != null) {
            // Clearing first drops a download menu or percent label, so the area never shows both
            // menus.
            menuWrapper.removeAllViews();
            ViewGroup menu = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.remove_option_menu, null);

            menu.findViewById(R.id.remove_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveConfirmDialog(issue);
                }
            });

            menuWrapper.addView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Visibility is set here too, because a just-finished download can be turned into a
            // remove menu while edit mode is off.
            if (isEdit) {
                menuWrapper.setVisibility(View.VISIBLE);
            } else {
                menuWrapper.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation before deleting. On OK, the stored issue is removed first and then its
     * grid item, after which the dialog closes. Skipped while no activity is attached.
     */
    protected void showRemoveConfirmDialog(final IssueInfo issue) {
        if (mActivity != null) {
            final Dialog alertDialog = DialogUtils.createAlertDialogBuilder(mActivity, "Remove",
                    "Do you really want to remove this issue?");

            ((Button) alertDialog.findViewById(R.id.ok_btn)).setBackgroundColor(
                    mActivity.getResources().getColor(R.color.remove_confirm_ok));
            ((Button) alertDialog.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalIssueService.removeIssue(issue.getIssueId());
                    Log.d("LibraryFragment::showRemoveConfirmDialog", "Removed local issue whose id = "
                            + issue.getIssueId());

                    removeIssueFromGUI(issue.getIssueId());

                    alertDialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Finds the first issue with this id, drops its item view and the issue itself, then rebuilds
     * the grid so the items after it move back one cell. An id that is not listed changes nothing.
     */
    protected void removeIssueFromGUI(String issueId) {
        for (int i = 0; i < issues.size(); i++) {
            IssueInfo issue = issues.get(i);
            if (issue.getIssueId().equals(issueId)) {
                for (int j = 0; j < mListItemBookVew.size(); j++) {
                    // Views are matched by object identity of their tag, so this works only if the
                    // listed issue is the same object that was set as the view's tag.
                    if (mListItemBookVew.get(j).getTag() == issue) {
                        mListItemBookVew.remove(mListItemBookVew.get(j));
                        break;
                    }
                }

                issues.remove(i);
                // The rebuild must come after both removals. Otherwise reloadIssues would still
                // place the removed view and shift nothing.
                reloadData();
                break;
            }
        }
    }

    /**
     * Empties the table and places every kept item view again, with fresh row views. Both clearing
     * calls run before the rows are rebuilt from mListItemBookVew.
     */
    protected void reloadData() {
        issuesTableLayout.removeAllViewsInLayout();
        issuesTableLayout.removeAllViews();
        reloadIssues();
        Log.d("LibraryFragment::reloadData", "Reaload libray GUI");
    }

    private void reloadIssues() {
        for (int index = 0; index < mListItemBookVew.size() && mActivity != null; index++) {
            View viewBookItem = mListItemBookVew.get(index);
            // A view that is still inside an old row must leave it first. Android refuses to add a
            // view that already has a parent, so adding it to a new row would throw.
            ViewParent parent = viewBookItem.getParent();
            if (parent instanceof ViewManager) {
                ViewManager viewManager = (ViewManager) parent;
                viewManager.removeView(viewBookItem);
            }

            // The same even/odd layout as when items are first added: index 2 starts row 1 and
            // index 3 joins it. Because the rows are rebuilt in list order, there are no empty
            // cells after a removal.
            if (index % 2 == 0) {
                LibraryIssueRowView row = (LibraryIssueRowView) mActivity.getLayoutInflater().inflate(
                        R.layout.library_issue_row, null, false);

                row.findViewById(R.id.row_item_2).setVisibility(View.INVISIBLE);
                ((ViewGroup) row.findViewById(R.id.row_item_1)).addView(viewBookItem);

                row.findViewById(R.id.row_item_1).getLayoutParams().width = (int) (GlobalPrefs.getScreenWidth() / 3.5f);
                row.findViewById(R.id.row_item_2).getLayoutParams().width = (int) (GlobalPrefs.getScreenWidth() / 3.5f);

                issuesTableLayout.addView(row);
            } else {
                // Row index / 2 was created by the even index just before it, in this same loop.
                LibraryIssueRowView row = (LibraryIssueRowView) issuesTableLayout.getChildAt(index / 2);
                row.findViewById(R.id.row_item_2).setVisibility(View.VISIBLE);

                ((ViewGroup) row.findViewById(R.id.row_item_2)).addView(viewBookItem);
            }

            RelativeLayout optionWrapper = (RelativeLayout) viewBookItem.findViewById(R.id.option_menu);
            boolean isDownloading = GlobalNotifier.getInstance().checkBeingDownloaded(
                    ((IssueInfo) viewBookItem.getTag()).getIssueId());
            // An item still downloading, in either column, keeps its menu visible outside edit
            // mode, so its progress stays on screen.
            if (isEdit || isDownloading) {
                optionWrapper.setVisibility(View.VISIBLE);
            } else {
                optionWrapper.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Entry point for starting a download from elsewhere. Runs only when the shared main activity
     * is a MainTabActivity: it shows the library tab, marks the issue as downloading, disables its
     * buy button in the store, adds a progress item and records the issue with its token.
     */
    @Override
    public void downloadIssue(IssueInfo issue, String token) {

        if (CommonUtils.ActivityMain != null && CommonUtils.ActivityMain instanceof MainTabActivity) {
            // Switch to library tab
            ((MainTabActivity) CommonUtils.ActivityMain).switchToTab(MainTabActivity.TAB_LIBRARY);

            // Put the issue into the list of being downloaded issues
            GlobalNotifier.getInstance().addToBeingDownloadedIssue(issue.getIssueId());

            // Disable the buy button
            GlobalNotifier.getInstance().getStoreFragment().setEnableBuyButtonOnIssue(issue, false);

            // Add the issue to GUI and start download
            addDownloadingIssueToGUI(issue, token, -1);

            // Add the issue to list
            issue.setToken(token);
            // The issue is appended only after addDownloadingIssueToGUI has chosen a cell. That
            // choice reads the list size as the count of earlier items, so appending first would
            // flip the parity and put the item in the wrong cell.
            if (issues == null) {
                issues = new ArrayList<IssueInfo>();
            }
            issues.add(issue);
        }
    }

    /**
     * Fetches the meta zip named in the parsed list, accepting only an application/zip response.
     * The bytes are saved under one fixed name in the local directory, replacing any earlier file.
     */
    private void downloadZipMetaFile(final LinearLayout optionMenu, ListContentParser parser, final IssueInfo issue,
            String token) {
        downloadService.getFileByKey(parser.getMetaZipFile().getKey(), token, null, new BinaryHttpResponseHandler(
                new String[] { "application/zip" }) {
            @Override
            public void onSuccess(byte[] binaryData) {
                try {
                    // A failure while writing the file is only logged. It does not end the
                    // download the way a failed request does.
                    FileOutputStream fos = new FileOutputStream(LocalService.LOCAL_DIRECTORY + "meta.zip");
                    fos.write(binaryData);
                    fos.close();
                } catch (FileNotFoundException ex) {
                    Log.e("LibraryFragment::downloadZipMetaFile", "Failed to save meta.zip file", ex);
                } catch (IOException ex) {
                    Log.e("LibraryFragment::downloadZipMetaFile", "Failed to save meta.zip file", ex);
                }
            }

            // A failed request ends the download through handleFailedDownload, which removes the
            // item and shows the failure dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                handleFailedDownload(optionMenu, issue);
                Log.e("LibraryFragment::downloadZipMetaFile", "Failed to download meta.zip file", error);
            }

        });
    }

    /**
     * Shows at most one failure dialog at a time. While the field is set, later failures show
     * nothing.
     */
    private void showDownloadFailedDialog() {
        if (downloadFailedDialog == null) {
            downloadFailedDialog = DialogUtils.createAlertDialog(
                    mActivity,
                    "Error",
                    "Failed to download the issue. Please check your Internet connection.",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the field in the button handler lets the next failure show
                            // a new dialog.
                            downloadFailedDialog = null;
                        }
                    });
            downloadFailedDialog.show();
        }
    }

    /**
     * Same scheme as the meta zip: the main XML named in the list is fetched with the token, only
     * as application/xml, and written over a fixed file in the local directory. Write errors are
     * logged, and request errors end the download.
     */
    private void downloadMainXmlFile(final LinearLayout optionMenu, ListContentParser parser,
            final IssueInfo issue, String token) {
        downloadService.getFileByKey(parser.getMainFile().getKey(), token, null, new BinaryHttpResponseHandler(
                new String[] { "application/xml" }) {
            @Override
            public void onSuccess(byte[] binaryData) {
                try {
                    FileOutputStream fos = new FileOutputStream(LocalService.LOCAL_DIRECTORY + "main.xml");
                    fos.write(binaryData);
                    fos.close();
                } catch (FileNotFoundException ex) {
                    Log.e("LibraryFragment::downloadMainXmlFile", "Failed to save main.xml file", ex);
                } catch (IOException ex) {
                    Log.e("LibraryFragment::downloadMainXmlFile", "Failed to save main.xml file", ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                handleFailedDownload(optionMenu, issue);
                Log.e("LibraryFragment::downloadMainXmlFile", "Failed to download main.xml file", error);
            }

        });
    }

    /**
     * Cleans up the unfinished download and, if an activity is still attached, shows the single
     * failure dialog.
     */
    @Override
    public void handleFailedDownload(View optionMenu, IssueInfo issue) {
        resolveUncompleteDownload(optionMenu, issue);

        if (mActivity != null) {
            // Display a dialog saying that could not download
            showDownloadFailedDialog();
        }
    }

    @Override
    public void handleCanceledDownload(View optionMenu, IssueInfo issue) {
        // A cancel gets the same cleanup as a failure, but no dialog.
        resolveUncompleteDownload(optionMenu, issue);
    }

    /**
     * Rolls back a download that did not finish. The store's buy button is enabled again, the
     * issue leaves the shared download set, its item and list entry are dropped and the grid is
     * rebuilt. For an issue whose price tier is not "Free", the purchase is then recorded locally.
     */
    private void resolveUncompleteDownload(View optionMenu, IssueInfo issue) {
        // Enable the buy button
        GlobalNotifier.getInstance().getStoreFragment().setEnableBuyButtonOnIssue(issue, true);

        GlobalNotifier.getInstance().removeFromBeingDownloadedIssue(issue.getIssueId());
        for (int i = 0; i < mListItemBookVew.size(); i++) {
            // The item is found by tag identity with the issue passed in, so it must be the same
            // object that was added to the grid.
            if (mListItemBookVew.get(i).getTag() == issue) {
                mListItemBookVew.remove(mListItemBookVew.get(i));
                break;
            }
        }

        // Remove the issue from list
        issues.remove(issue);

        // Re load GUI
        reloadData();

        // Store authorized status to local
        if (!issue.getPriceTier().equals("Free")) {
            // Recording the purchase lets a paid issue that failed or was cancelled be downloaded
            // again without buying it twice.
            storeAuthorizedIssue(issue);
        }
    }

    /**
     * Saves the authorization only when none is stored yet, so repeated failures for one issue do
     * not store it again.
     */
    private void storeAuthorizedIssue(IssueInfo issue) {
        // Check for authorized status first
        if (!LocalIssueService.hasBeenAuthorized(issue.getIssueId())) {
            LocalIssueService.saveAuthorizedIssue(issue);
        }
    }

    @Override
    public void updateLibrary(boolean loggedIn) {
    }

    /**
     * Logs an analytics event on every tap, then opens the issue in the PDF viewer only if its
     * file is stored locally. If it is not, the tap has no other effect. Skipped while no activity
     * is attached.
     */
    private void readIssue(IssueInfo issue) {
        if (mActivity != null) {
            // Send event to GA tracker
            Tracker t = ((DarulApplication) mActivity.getApplication())
                    .getTracker(DarulApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(Analytics.EVENT_CAT_UI_ACTION)
                    .setAction(Analytics.EVENT_ACTION)
                    .setLabel("Open book " + issue.getName()).build());

            // Check the availability of the book on local device
            if (LocalIssueService.issueDownloaded(issue.getIssueId())) {
                Uri uri = Uri.parse(LocalService.LOCAL_DIRECTORY
                        + issue.getIssueId() + ".pdf");

                Intent intent = new Intent(mActivity, MuPDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // The viewer gets the issue name as an extra under "displayedIssueName".
                intent.putExtra("displayedIssueName", issue.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * Called when the PDF has been saved. The view work runs only while the fragment is added, but
     * the shared state, the store and local storage are updated either way, so a download that
     * finishes off-screen is still recorded.
     */
    @Override
    public void onDownloadCompleted(final IssueInfo issue, final RelativeLayout menuWrapper) {
        if (isAdded()) {
            assignRemoveOption(issue, menuWrapper);

            ((View) menuWrapper.getParent().getParent().getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readIssue(issue);
                }
            });

        }

        // Taking the issue out of the shared set is what turns taps on this item into opening it.
        GlobalNotifier.getInstance().removeFromBeingDownloadedIssue(issue.getIssueId());

        // The store fragment may not exist, so it is told about the success only when present.
        if (GlobalNotifier.getInstance().getStoreFragment() != null) {
            GlobalNotifier.getInstance().getStoreFragment().onDownloadSuccess(issue);
        }

        // Save the local issue to appropriate location
        LocalIssueService.addLocalIssue(issue);
        Log.i("DownloadPdfFile", "A pdf file with issue " + issue.getIssueId() + " has been downloaded successfully");
    }

    /**
     * Handles a cancelled download. The issue leaves the download set, its stored data is removed,
     * and then its item is dropped and the grid rebuilt.
     */
    @Override
    public void onCancel(IssueInfo issue) {
        GlobalNotifier.getInstance().removeFromBeingDownloadedIssue(issue.getIssueId());
        // Local data is removed before the grid is updated, so a later loadData will not show the
        // cancelled issue again.
        LocalIssueService.removeIssue(issue.getIssueId());
        removeIssueFromGUI(issue.getIssueId());
    }

}
