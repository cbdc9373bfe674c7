/*
 * Shows an empty-state screen with a button that opens the list-creation web page and a menu item
 * that refreshes the list instances. On first creation the central container is revealed by a
 * fade-in once a DeferredRequest reports the container's measured size; after a restore it is
 * shown at once. A refresh from the menu shows the spinner and disables the item. A content
 * observer, registered only while the fragment is attached, clears the spinner and re-enables the
 * item when the list totals table changes.
 */
package com.meltetec.android.subscribe.createform;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meltetec.android.subscribe.controller.ThrottledContentObserver;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.android.subscribe.model.SubscribeDataContract;
import com.meltetec.android.subscribe.utils.DeferredRequest;
import com.meltetec.chimpadeedoo.R;

public class EmptyListInstancesFragment extends Fragment {

	/**
	 * Created only in onCreateView on a fresh start, and cleared in onPause, so a pending fade is
	 * dropped once the fragment pauses.
	 */
	private DeferredRequest mDeferredRequest;
	private SwipeRefreshLayout mRefreshContainer;
	private MenuItem mRefreshMenuItem;
	private ViewGroup mCentralContainer;
	private DataManager mDataManager;
	/**
	 * Read once in onCreate and substituted into the create-list URL on each click.
	 */
	private String mDc;

	/**
	 * Returning true marks every touch on the refresh container as handled, so the layout's own
	 * touch handling is skipped and refreshing starts only from the menu item.
	 */
	private View.OnTouchListener mBlockDragToRefreshListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
		
	};

	/**
	 * Undoes what the refresh menu action did: hides the spinner and lets the user refresh again.
	 */
	private ContentObserver mObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {

		@Override
		public void onThrottledContentObserverFired() {
			mRefreshContainer.setRefreshing(false);
			mRefreshMenuItem.setEnabled(true);
		}

	});

	private View.OnClickListener mCreateListClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Formats the create_list_url resource with the stored value and hands the result to
			// any activity that can view it.
			String url = getString(R.string.create_list_url, mDc);
			Uri data = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(data);
			startActivity(intent);
		}

	};

	private DeferredRequest.ContainerMeasuredListener mContainerMeasuredListener = new DeferredRequest.ContainerMeasuredListener() {

		@Override
		public void onContainerMeasured(int containerWidth, int containerHeight) {
			// Fades alpha from 0 to 1 over the duration from resources, after making the container
			// visible so the animation can be seen.
			int duration = getResources().getInteger(R.integer.fade_in_duration);

			mCentralContainer.setVisibility(View.VISIBLE);
			ObjectAnimator centralContainerFadeIn = ObjectAnimator.ofFloat(mCentralContainer, "alpha", 0f, 1f);
			centralContainerFadeIn.setDuration(duration);
			centralContainerFadeIn.start();
		}

	};

	public static EmptyListInstancesFragment newInstance() {
		EmptyListInstancesFragment fragment = new EmptyListInstancesFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataManager = new DataManager(getActivity());
		mDc = mDataManager.getDc();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_empty_list_instances, container, false);

		mRefreshContainer = (SwipeRefreshLayout) view.findViewById(R.id.fragment_empty_list_instances_refresh_container);
		Button createListButton = (Button) view.findViewById(R.id.fragment_empty_list_instances_create_list_button);
		mCentralContainer = (ViewGroup) view.findViewById(R.id.fragment_empty_list_instances_central_container);

		mRefreshContainer.setOnTouchListener(mBlockDragToRefreshListener);
		createListButton.setOnClickListener(mCreateListClickListener);

		// A null bundle means a fresh start, so the fade-in is deferred until measuring; on
		// restore the fade is skipped and the container is shown directly.
		if (savedInstanceState == null) {
			mDeferredRequest = new DeferredRequest(view, mContainerMeasuredListener, false);
		} else {
			mCentralContainer.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The second argument is false, so only changes reported for this exact URI fire the
		// observer. It is unregistered in onDetach so it does not outlive the attachment.
		activity.getContentResolver().registerContentObserver(SubscribeDataContract.ListTotalItemsTable.CONTENT_URI, false, mObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_empty_list_instances, menu);
		mRefreshMenuItem = menu.findItem(R.id.menu_empty_list_instances_refresh_menuitem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

			case R.id.menu_empty_list_instances_refresh_menuitem:
				// The item stays disabled until the observer fires, so repeated taps cannot start
				// overlapping refreshes.
				mRefreshContainer.setRefreshing(true);
				mRefreshMenuItem.setEnabled(false);
	
				mDataManager.refreshListInstancesAsync();
				break;

			default:
				// Items this fragment does not own are passed to the superclass, and its result is
				// returned.
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mDeferredRequest != null) {
			mDeferredRequest.cancel();
			mDeferredRequest = null;
		}
	}

}
