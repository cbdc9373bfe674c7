/*
 * Shows the subscribers collected by one form in two tabs, failed and collected, each a
 * ManageSubscribersFragment, and offers export, clear and retry-all actions over them. Three
 * cursor loaders fill the header and two counts. Those counts drive the failed tab's red dot,
 * which menu items are enabled, the choice dialog's preselected and enabled rows, and the maximum
 * of the retry progress bar. Export and clear go through DataManager, and retry runs in
 * RetryAllUnsyncedIntentService. Their outcomes come back as local broadcasts, which the receiver
 * handles while the activity is resumed. The form id taken from the launching intent scopes every
 * query and action.
 */
package com.meltetec.android.subscribe.subscriber;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.FiBa;
import com.meltetec.android.subscribe.SubscribeBroadcastHelper;
import com.meltetec.android.subscribe.controller.BaseActivity;
import com.meltetec.android.subscribe.controller.RetryAllUnsyncedIntentService;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.model.SubscriberState;
import com.meltetec.android.subscribe.model.SubscriberStatus;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.android.subscribe.view.SubscriberTabView;
import com.meltetec.chimpadeedoo.R;

import java.io.File;

public class ManageSubscribersActivity extends BaseActivity {
  /**
   * Keys under which newIntent stores the two ids that onCreate reads back, so both sides must use
   * the same keys.
   */
  private static final String EXTRA_FORM_ID = "ManageSubscribersActivity.FormId";
  private static final String EXTRA_LIST_INSTANCE_ID =
    "ManageSubscribersActivity.ListInstanceId";

  /**
   * Loader ids that onCreateLoader and onLoadFinished switch on, so each must stay distinct.
   */
  private static final int LOADER_FORM = 1;
  private static final int LOADER_MEMBERS_SYNCED = 2;
  private static final int LOADER_MEMBERS_UNSYNCED = 3;

  /**
   * The pager has exactly two pages, failed first. These positions are the page indexes shared by
   * the adapter, getPageTitle and setupTabs.
   */
  private static final int PAGE_COUNT = 2;
  private static final int UNSYNCED_POSITION = 0;
  private static final int SYNCED_POSITION = 1;

  private DataManager mDataManager;
  private ManageSubscribersReceiver mManageSubscribersReceiver;
  private TextView mFormNameTextView;
  private TextView mListNameTextView;
  private ViewPager mViewPager;
  private TabLayout mTabLayout;
  private SubscriberPagerAdapter mAdapter;
  /**
   * Row picked in the state choice dialog: 0 is all, 1 is failed only and 2 is collected only. The
   * click listener writes it and the positive button reads it.
   */
  private int mSelectedItem;
  private ProgressDialog mProgressDialog;
  /**
   * Row counts from the two member loaders. They stay zero until those loads finish, and the menu,
   * tabs, choice dialog and progress bar all read them.
   */
  private int mSyncedSubscribersCount;
  private int mUnsyncedSubscribersCount;
  private String mFormId;
  private String mListInstanceId;

  /**
   * onCreate expects both extras to be present, so the activity should be started with the intent
   * built here.
   */
  public static Intent newIntent(Context context, String formId, String listInstanceId) {
    Intent intent = new Intent(context, ManageSubscribersActivity.class);
    intent.putExtra(EXTRA_FORM_ID, formId);
    intent.putExtra(EXTRA_LIST_INSTANCE_ID, listInstanceId);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_subscribers);
    mDataManager = new DataManager(this);
    Bundle extras = getIntent().getExtras();
    // The ids are set before the loaders start, because onCreateLoader and the adapter's getItem
    // read them.
    mFormId = extras.getString(EXTRA_FORM_ID);
    mListInstanceId = extras.getString(EXTRA_LIST_INSTANCE_ID);
    mManageSubscribersReceiver = new ManageSubscribersReceiver();
    mFormNameTextView = (TextView) findViewById(R.id
      .activity_manage_subscribers_form_name_textview);
    mListNameTextView = (TextView) findViewById(R.id
      .activity_manage_subscribers_list_name_textview);
    mViewPager = (ViewPager) findViewById(R.id.activity_manage_subscribers_viewpager);
    mTabLayout = (TabLayout) findViewById(R.id.activity_manage_subscribers_tablayout);
    mAdapter = new SubscriberPagerAdapter(this, getSupportFragmentManager());
    mViewPager.setAdapter(mAdapter);
    // setupWithViewPager creates plain tabs from the page titles, and setupTabs then replaces them
    // with custom views. At this point the failed count is still zero, so no red dot shows until
    // the loader reports.
    mTabLayout.setupWithViewPager(mViewPager);
    setupTabs();
    // The form loader fills the header. The two member loaders only supply counts for this
    // activity, not the rows the fragments show.
    getSupportLoaderManager().initLoader(LOADER_FORM, null, mLoaderCallbacks);
    getSupportLoaderManager().initLoader(LOADER_MEMBERS_UNSYNCED, null, mLoaderCallbacks);
    getSupportLoaderManager().initLoader(LOADER_MEMBERS_SYNCED, null, mLoaderCallbacks);
    // If a retry is still running, as after a rotation, the progress dialog is reopened so later
    // progress broadcasts have a bar to update.
    if (RetryAllUnsyncedIntentService.isRunning()) {
      showRetryAllUnsyncedProgressDialog();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The dialog is dismissed with the window. A retry that is still running reopens it in the
    // next onCreate.
    dismissRetryAllUnsyncedProgressDialog();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with unregisterReceivers in onPause, so the receiver is registered only while the
    // activity is resumed.
    registerReceivers();
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterReceivers();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_manage_subscribers, menu);
    // Retry and clear start disabled. onPrepareOptionsMenu sets their real state from the counts
    // whenever the menu is invalidated.
    menu.findItem(R.id.menu_manage_subscribers_retry_all_unsynced_menuitem)
      .setEnabled(false);
    menu.findItem(R.id.menu_manage_subscribers_clear_menuitem).setEnabled(false);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem exportMenuitem = menu.findItem(R.id.menu_manage_subscribers_export_menuitem);
    MenuItem retryAllUnsyncedMenuItem = menu.findItem(R.id
      .menu_manage_subscribers_retry_all_unsynced_menuitem);
    MenuItem clearMenuItem = menu.findItem(R.id.menu_manage_subscribers_clear_menuitem);
    // Export and clear need at least one subscriber in either state, and retry needs at least one
    // failed one. Each finished member load calls invalidateOptionsMenu, which runs this again.
    boolean enabled = hasSyncedSubscribers() || hasUnsyncedSubscribers();
    exportMenuitem.setEnabled(enabled);
    retryAllUnsyncedMenuItem.setEnabled(hasUnsyncedSubscribers());
    clearMenuItem.setEnabled(enabled);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.menu_manage_subscribers_export_menuitem:
        // A message id of 0 means the dialog gets no message line. Each callback logs the export
        // type to Answers and FiBa, then asks DataManager to export that set. The outcome comes
        // back through ACTION_EXPORT_COMPLETE or ACTION_EXPORT_ERROR in the receiver.
        showSubscriberStateChoiceDialog(R.string.export_list_to_csv, R.string
            .export_allcaps, 0,
          new DialogCallbacks() {
            @Override
            public void onAllSelected() {
              Answers.getInstance().logCustom(new CustomEvent("Exported Subscribers")
                .putCustomAttribute("Type", "All"));
              FiBa.log(ManageSubscribersActivity.this, "Exported Subscribers",
                "Type",
                "All");
              mDataManager.exportAll(mFormId);
            }

            @Override
            public void onSyncSelected() {
              Answers.getInstance().logCustom(new CustomEvent("Exported Subscribers")
                .putCustomAttribute("Type",
                  "Collected"));
              FiBa.log(ManageSubscribersActivity.this, "Exported Subscribers",
                "Type",
                "Collected");
              mDataManager.exportSynced(mFormId);
            }

            @Override
            public void onUnsyncSelected() {
              Answers.getInstance().logCustom(new CustomEvent("Exported Subscribers")
                .putCustomAttribute("Type", "Failed"));
              FiBa.log(ManageSubscribersActivity.this, "Exported Subscribers",
                "Type",
                "Failed");
              mDataManager.exportUnsynced(mFormId);
            }
          });
        break;
      case R.id.menu_manage_subscribers_retry_all_unsynced_menuitem:
        Answers.getInstance().logCustom(new CustomEvent("Manual Retry All Subscribers"));
        FiBa.log(this, "Retry All Failed Subscribers");
        // Starts the service and opens the progress dialog, unless a retry is already running.
        initRetryAllUnsynced();
        break;
      case R.id.menu_manage_subscribers_clear_menuitem:
        // Clear puts a confirmation message under the dialog title. Its result toast comes from
        // the ACTION_CLEAR broadcast, and unlike export it logs only to Answers.
        showSubscriberStateChoiceDialog(
          R.string.clear_subscribers,
          R.string.clear_allcaps,
          R.string.confirm_clear_multiple_message,
          new DialogCallbacks() {
            @Override
            public void onAllSelected() {
              Answers.getInstance().logCustom(new CustomEvent("Cleared Subscribers")
                .putCustomAttribute("Type", "All"));
              mDataManager.clearAll(mFormId);
            }

            @Override
            public void onSyncSelected() {
              Answers.getInstance().logCustom(new CustomEvent("Cleared Subscribers")
                .putCustomAttribute("Type",
                  "Collected"));
              mDataManager.clearSynced(mFormId);
            }

            @Override
            public void onUnsyncSelected() {
              Answers.getInstance().logCustom(new CustomEvent("Cleared Subscribers")
                .putCustomAttribute("Type", "Failed"));
              mDataManager.clearUnsynced(mFormId);
            }
          });
        break;
      default:
        // Ids not handled above go to the base class. The three handled items leave handled true.
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * The isRunning guard means a second tap during a retry neither starts another service nor
   * stacks a second progress dialog.
   */
  public void initRetryAllUnsynced() {
    if (!RetryAllUnsyncedIntentService.isRunning()) {
      Intent intent = RetryAllUnsyncedIntentService.newIntent(this, mFormId,
        mListInstanceId);
      startService(intent);
      showRetryAllUnsyncedProgressDialog();
    }
  }

  private void setupTabs() {
    // rebuild the tabs with custom views so the red dot follows the unsynced count
    mTabLayout.removeAllTabs();
    // Tab views are inflated fresh on every rebuild, and only the failed tab carries the red dot.
    SubscriberTabView unsyncedTabView = mAdapter.getTabView(UNSYNCED_POSITION);
    SubscriberTabView syncedTabView = mAdapter.getTabView(SYNCED_POSITION);
    unsyncedTabView.setIsRedDotVisible(hasUnsyncedSubscribers());
    TabLayout.Tab syncedTab = mTabLayout.newTab().setCustomView(syncedTabView);
    TabLayout.Tab unsyncedTab = mTabLayout.newTab().setCustomView(unsyncedTabView);
    // The rebuilt tabs select whichever page the pager is showing. They are added in position
    // order, failed first, so each tab index matches its page index.
    int currentPosition = mViewPager.getCurrentItem();
    mTabLayout.addTab(unsyncedTab, currentPosition == UNSYNCED_POSITION);
    mTabLayout.addTab(syncedTab, currentPosition == SYNCED_POSITION);
  }

  /**
   * Both checks read the loader counts, so they return false until the first loads finish.
   */
  private boolean hasUnsyncedSubscribers() {
    return mUnsyncedSubscribersCount > 0;
  }

  private boolean hasSyncedSubscribers() {
    return mSyncedSubscribersCount > 0;
  }

  /**
   * A new dialog is made on each call. mProgressDialog keeps the latest one, and updateProgress
   * and dismiss act only on that dialog.
   */
  private void showRetryAllUnsyncedProgressDialog() {
    String message = getString(R.string.retry_all_subscribers_message);
    mProgressDialog = new ProgressDialog(this);
    // The bar's maximum is the failed count at the moment the dialog opens, or once it loads. With
    // 12 failed subscribers, a progress broadcast of 3 fills a quarter of the bar.
    mProgressDialog.setMax(mUnsyncedSubscribersCount);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setMessage(message);
    mProgressDialog.setIndeterminate(false);
    mProgressDialog.show();
  }

  private void updateProgress(int progress) {
    // Progress that arrives while no dialog is showing is dropped.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.setProgress(progress);
    }
  }

  /**
   * Safe to call with no dialog or one already closed, which happens because onDestroy and the
   * completion broadcast both call it.
   */
  private void dismissRetryAllUnsyncedProgressDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  /**
   * Builds a single-choice dialog from a string array of three rows, which the positive button
   * maps as 0 all, 1 failed and 2 collected. SubscribersStateChoiceAdapter disables rows with
   * nothing to act on. Pass 0 as messageResId for no message.
   */
  private void showSubscriberStateChoiceDialog(int titleResId, int positiveResId,
                                               int messageResId,
                                               final DialogCallbacks callbacks) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    CharSequence[] items = getResources().getTextArray(R.array
      .subscriber_state_choice_array);
    ListAdapter adapter = new SubscribersStateChoiceAdapter(this, items);
    DialogTitleView dialogTitleView = new DialogTitleView(this);
    dialogTitleView.showSeparator(false);
    dialogTitleView.setTitle(titleResId);
    if (messageResId > 0) {
      dialogTitleView.setMessage(messageResId);
    }
    // Preselects the broadest enabled row. For example, 5 failed and 0 collected skips row 0,
    // because it needs both, and lands on row 1, the only enabled row. With no failed subscribers
    // it falls to row 2.
    if (hasUnsyncedSubscribers() && hasSyncedSubscribers()) {
      mSelectedItem = 0;
    } else if (hasUnsyncedSubscribers()) {
      mSelectedItem = 1;
    } else {
      mSelectedItem = 2;
    }
    builder
      .setCustomTitle(dialogTitleView)
      .setSingleChoiceItems(adapter, mSelectedItem, (dialog, selected) -> {
        mSelectedItem = selected;
      })
      .setPositiveButton(positiveResId, (dialog, which) -> {
        // Rows 1 and 2 call the unsync and sync callbacks in that order, which is the reverse of
        // their order in DialogCallbacks. Keep this mapping in step with the array order and with
        // isEnabled.
        switch (mSelectedItem) {
          case 0:
            callbacks.onAllSelected();
            break;
          case 1:
            callbacks.onUnsyncSelected();
            break;
          case 2:
            callbacks.onSyncSelected();
            break;
          default:
            break;
        }
      })
      .setNegativeButton(R.string.cancel_allcaps, (dialog, which) -> {
      });
    AlertDialog alertDialog = builder.create();
    ViewUtils.setupGenericDialogLayout(alertDialog);
    alertDialog.show();
    // An AlertDialog's buttons exist only once it is shown, so this styling has to come after
    // show.
    ViewUtils.setupAlertDialogNegativeButton(alertDialog);
    ListView listView = alertDialog.getListView();
    ViewUtils.setupAlertDialogListViewUI(this, listView, false);
  }

  /**
   * One callbacks object serves all three loaders, which it tells apart by loader id.
   */
  private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks
    = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      Loader<Cursor> loader;
      switch (id) {
        case LOADER_FORM:
          // The form loader selects the single form row whose id matches.
          String[] formSelectionArgs = new String[]{mFormId};
          loader = new CursorLoader(
            ManageSubscribersActivity.this,
            SubscribeDataContract.FormTable.CONTENT_URI,
            FormQuery.PROJECTION,
            FormQuery.SELECTION,
            formSelectionArgs,
            null
          );
          break;
        case LOADER_MEMBERS_UNSYNCED:
          // Failed members are those whose status equals FAILED.
          String[] unsyncedMembersSelectionArgs = new String[]{mFormId, SubscriberStatus
            .FAILED.toString()};
          loader = new CursorLoader(
            ManageSubscribersActivity.this,
            SubscribeDataContract.MemberTable.CONTENT_URI,
            MembersQuery.PROJECTION,
            MembersQuery.SELECTION_STATUS_EQUALS,
            unsyncedMembersSelectionArgs,
            null
          );
          break;
        case LOADER_MEMBERS_SYNCED:
          // Collected members use the same FAILED argument with the not-equals selection. The two
          // loaders therefore split the form's members on one status test.
          String[] syncedMembersSelectionArgs = new String[]{mFormId, SubscriberStatus
            .FAILED.toString()};
          loader = new CursorLoader(
            ManageSubscribersActivity.this,
            SubscribeDataContract.MemberTable.CONTENT_URI,
            MembersQuery.PROJECTION,
            MembersQuery.SELECTION_STATUS_NOT_EQUALS,
            syncedMembersSelectionArgs,
            null
          );
          break;
        default:
          // Only the three ids above are ever initialised, so any other id means a coding error.
          throw new IllegalArgumentException();
      }
      return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      switch (loader.getId()) {
        case LOADER_FORM:
          loadData(data);
          break;
        case LOADER_MEMBERS_SYNCED:
          // Only the row count is used. For example, 12 matching rows set the count to 12, while a
          // null or empty cursor sets 0.
          if (data != null && data.moveToFirst()) {
            mSyncedSubscribersCount = data.getCount();
          } else {
            mSyncedSubscribersCount = 0;
          }
          // Runs onPrepareOptionsMenu again so the menu items follow the new count.
          invalidateOptionsMenu();
          break;
        case LOADER_MEMBERS_UNSYNCED:
          if (data != null && data.moveToFirst()) {
            mUnsyncedSubscribersCount = data.getCount();
            // Tabs are rebuilt on every failed load, including when the count drops to zero, so
            // the red dot appears and disappears with it.
            setupTabs();
          } else {
            mUnsyncedSubscribersCount = 0;
            setupTabs();
          }
          // A dialog shown again before this count loaded, as after a rotation, gets it as its max.
          if (mProgressDialog != null && mProgressDialog.getMax() == 0) {
            mProgressDialog.setMax(mUnsyncedSubscribersCount);
          }
          invalidateOptionsMenu();
          break;
        default:
          break;
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
  };

  /**
   * Columns are read through the FormQuery index constants, which must match the PROJECTION order.
   * A null or empty cursor leaves the header text as it was.
   */
  private void loadData(Cursor data) {
    if (data != null && data.moveToFirst()) {
      String listName = data.getString(FormQuery.FORM_LIST_NAME);
      String formName = data.getString(FormQuery.FORM_NAME);
      mFormNameTextView.setText(formName);
      mListNameTextView.setText(listName);
    }
  }

  /**
   * Registers the single receiver for export, clear and retry-all broadcasts with
   * LocalBroadcastManager, so only broadcasts sent within this app process reach it.
   */
  private void registerReceivers() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SubscribeBroadcastHelper.ACTION_EXPORT_COMPLETE);
    intentFilter.addAction(SubscribeBroadcastHelper.ACTION_EXPORT_ERROR);
    intentFilter.addAction(SubscribeBroadcastHelper.ACTION_CLEAR);
    intentFilter.addAction(SubscribeBroadcastHelper.ACTION_RETRY_ALL_UNSYNCED_PROGRESS);
    intentFilter.addAction(SubscribeBroadcastHelper.ACTION_RETRY_ALL_UNSYNCED_COMPLETE);
    LocalBroadcastManager.getInstance(this).registerReceiver(mManageSubscribersReceiver,
      intentFilter);
  }

  private void unregisterReceivers() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mManageSubscribersReceiver);
  }

  private class ManageSubscribersReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Each action added in registerReceivers has its own case here.
      switch (action) {
        case SubscribeBroadcastHelper.ACTION_EXPORT_COMPLETE:
          // The exported CSV arrives as a Serializable File extra. It is offered to other apps
          // through a send chooser as a file Uri with the text/csv type.
          File file = (File) intent.getSerializableExtra(SubscribeBroadcastHelper.EXTRA_FILE);
          Intent shareIntent = new Intent();
          shareIntent.setAction(Intent.ACTION_SEND);
          shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
          shareIntent.setType("text/csv");
          ManageSubscribersActivity.this.startActivity(Intent.createChooser(shareIntent,
            getResources()
              .getText(R.string.send_to)));
          break;
        case SubscribeBroadcastHelper.ACTION_EXPORT_ERROR:
          Toast.makeText(ManageSubscribersActivity.this, R.string.export_error, Toast
            .LENGTH_SHORT)
            .show();
          break;
        case SubscribeBroadcastHelper.ACTION_CLEAR:
          // Without the extra the count is -1. No toast is shown for zero, missing or negative
          // counts, and a count of 3 picks and formats the plural form for 3.
          int count = intent.getIntExtra(SubscribeBroadcastHelper.EXTRA_COUNT, -1);
          if (count > 0) {
            String message = ManageSubscribersActivity.this.getResources().getQuantityString(R
              .plurals
              .clear_message, count, count);
            Toast.makeText(ManageSubscribersActivity.this, message, Toast.LENGTH_SHORT)
              .show();
          }
          break;
        case SubscribeBroadcastHelper.ACTION_RETRY_ALL_UNSYNCED_PROGRESS:
          // The value goes straight to setProgress, so it is read on the same scale as the maximum
          // set from the failed count.
          int progress = intent.getExtras().getInt(SubscribeBroadcastHelper.EXTRA_PROGRESS);
          updateProgress(progress);
          break;
        case SubscribeBroadcastHelper.ACTION_RETRY_ALL_UNSYNCED_COMPLETE:
          // Completion only closes the dialog; nothing here reloads the counts.
          dismissRetryAllUnsyncedProgressDialog();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Supplies the two pages and their titles, and builds the custom tab views setupTabs installs.
   */
  private class SubscriberPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    public SubscriberPagerAdapter(Context context, FragmentManager fm) {
      super(fm);
      mContext = context;
      mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      switch (position) {
        case SYNCED_POSITION:
          fragment = ManageSubscribersFragment.newInstance(mFormId, mListInstanceId,
            SubscriberState.SYNCED);
          break;
        case UNSYNCED_POSITION:
        default:
          fragment = ManageSubscribersFragment.newInstance(mFormId, mListInstanceId,
            SubscriberState.UNSYNCED);
          break;
      }
      return fragment;
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String title;
      switch (position) {
        case SYNCED_POSITION:
          title = mContext.getString(R.string.collected_allcaps);
          break;
        default:
        case UNSYNCED_POSITION:
          title = mContext.getString(R.string.failed_allcaps);
          break;
      }
      return title;
    }

    public SubscriberTabView getTabView(int position) {
      // Inflated with no parent, so each call returns a new view that setupTabs can attach to a
      // new tab.
      SubscriberTabView tabView = (SubscriberTabView) mInflater.inflate(R.layout
        .view_subscriber_tab, null);
      CharSequence title = getPageTitle(position);
      tabView.setTitle(title);
      return tabView;
    }
  }

  /**
   * Actions for the choice dialog's rows. On the positive button, showSubscriberStateChoiceDialog
   * calls at most one of them, chosen by the selected row.
   */
  private interface DialogCallbacks {
    void onAllSelected();

    void onSyncSelected();

    void onUnsyncSelected();
  }

  /**
   * Rows are disabled when the state they name has no subscribers. Row 0 needs both kinds, row 1
   * needs failed ones and row 2 needs collected ones.
   */
  private class SubscribersStateChoiceAdapter extends ArrayAdapter<CharSequence> {

    public SubscribersStateChoiceAdapter(Context context, CharSequence[] objects) {
      super(context, R.layout.view_dialog_item_layout, android.R.id.text1, objects);
    }

    @Override
    public boolean isEnabled(int position) {
      boolean enabled = false;
      switch (position) {
        case 0:
          enabled = hasUnsyncedSubscribers() && hasSyncedSubscribers();
          break;
        case 1:
          enabled = hasUnsyncedSubscribers();
          break;
        case 2:
          enabled = hasSyncedSubscribers();
          break;
        default:
          break;
      }
      return enabled;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // isEnabled keeps a row from being chosen, while setEnabled on the row view makes it draw as
      // disabled.
      View view = super.getView(position, convertView, parent);
      view.setEnabled(isEnabled(position));
      return view;
    }
  }

  /**
   * Column names and selection for the header query. FORM_LIST_NAME and FORM_NAME are indexes into
   * PROJECTION, so they must follow its order.
   */
  public interface FormQuery {
    String[] PROJECTION = {
      "form_list_name",
      "form_name"
    };

    int FORM_LIST_NAME = 0;
    int FORM_NAME = 1;

    String SELECTION = "form_id=?";
  }

  /**
   * Only _id is projected because just the row count is used. Both selections take the form id
   * first, then a status argument.
   */
  public interface MembersQuery {
    String[] PROJECTION = new String[]{"_id"};
    String SELECTION_STATUS_EQUALS = "member_form_id=? AND member_status=?";
    String SELECTION_STATUS_NOT_EQUALS = "member_form_id=? AND member_status!=?";
  }
}
