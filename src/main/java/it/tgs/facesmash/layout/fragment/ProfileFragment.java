/*
 * Shows the user's profile in one HeaderGridView that switches between local gallery video files
 * in four columns and the user's timeline videos in one column, chosen by the tab selected in
 * HeaderProfileView. Two AsyncTasks load the data and cache it in videoFiles and timelineItems,
 * drawing it only if their own tab is selected, and tab clicks redraw from those caches. A
 * pull-to-refresh and each finished upload ask the server for the user's videos, then reload the
 * timeline locally through BusinessFacade. A ProgressReceiver, registered in onResume and
 * unregistered in onDestroy, turns upload events into UploadVideoView header rows kept in
 * uploadingViewMap by video path.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import it.tgs.facesmash.AbstractUploadReceiver;
import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.UploadQueueWrapper;
import it.tgs.facesmash.activity.BaseActivity;
import it.tgs.facesmash.activity.PlayVideoActivity;
import it.tgs.facesmash.activity.SmashActivity;
import it.tgs.facesmash.bean.QueueVideo;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.adapter.TimelineAdapter;
import it.tgs.facesmash.layout.adapter.VideoListAdapter;
import it.tgs.facesmash.layout.view.HeaderGridView;
import it.tgs.facesmash.layout.view.HeaderProfileView;
import it.tgs.facesmash.layout.view.UploadVideoView;
import it.tgs.facesmash.layout.widget.fab.OnAttachListViewListener;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.service.GetUserVideoListService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;
import it.tgs.library.util.ToastUtils;

import java.io.File;
import java.util.TreeMap;

/**
 * Profile screen: one grid that shows either gallery files (tab MY_VIDEOS) or the user's timeline
 * (tab TIMELINE). The grid's headers hold the profile header followed by one UploadVideoView for
 * each video being uploaded.
 */
public class ProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, HeaderProfileView.OnTabClickListener, BaseActivity.OnActionBarClickListener, TimelineAdapter.OnUpdateVideoFromServerListener {
	private HeaderProfileView headerProfileView;
	private HeaderGridView gridView;
	private View galleryEmptyView;
	private View timelineEmptyView;
	private SwipeRefreshLayout swipeLayout;
	private OnAttachListViewListener onAttachListViewListener;
	private ProgressReceiver uploadProgressReceiver;
	/**
	 * Keyed by video path, and the same path is stored as each row's tag, so cancel and retry
	 * clicks can find their entry. It is a fragment field, so it outlives the grid and its rows
	 * are moved into a new grid in onCreateView.
	 */
	private TreeMap<String, UploadVideoView> uploadingViewMap = new TreeMap<>();
	/**
	 * Both caches start as empty arrays, so a tab switch before any task finishes shows that tab's
	 * empty view.
	 */
	private File[] videoFiles = new File[0];
	private VideoEntity[] timelineItems = new VideoEntity[0];
	/**
	 * Null until the timeline is first drawn; updateTimeLine replaces it on each call, so every
	 * caller checks it for null.
	 */
	private TimelineAdapter timelineAdapter;
	private UploadVideoView.OnCommandClickListener onCommandClickListener = new UploadVideoView.OnCommandClickListener() {
		@Override
		public void onCancelClick(UploadVideoView view) {
			// Drops the upload from the queue, then from the map, then removes its row from the
			// grid headers.
			String videoPath = (String) view.getTag();
			UploadQueueWrapper.getInstance().removeUploadRequest(videoPath);
			uploadingViewMap.remove(videoPath);
			gridView.removeHeaderView(view);
		}

		@Override
		public void onRetryClick(UploadVideoView view) {
			ProfileFragment.this.retryRequest(view);
		}
	};
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Any scroll, even a tiny one, hides the timeline's media controller.
			if (timelineAdapter != null) timelineAdapter.hideMediaController();
			// Pull-to-refresh is allowed only when the grid sits exactly at its top, and an empty
			// grid with no children disables it. For example, first visible position 0 with a
			// child top of -12 gives false.
			boolean enable = false;
			if (view != null && view.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swipeLayout.setEnabled(enable);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes the host activity implement OnAttachListViewListener; any other host
		// throws ClassCastException here.
		onAttachListViewListener = (OnAttachListViewListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One receiver per fragment instance, so the register and unregister calls across the
		// lifecycle act on the same object.
		uploadProgressReceiver = new ProgressReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		galleryEmptyView = v.findViewById(R.id.gallery_empty_view);
		galleryEmptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(SmashActivity.newIntent(getActivity()));
			}
		});
		timelineEmptyView = v.findViewById(R.id.timeline_empty_view);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.purple, R.color.purple_25, R.color.purple_05);
		gridView = (HeaderGridView) v.findViewById(R.id.grid_view);
		headerProfileView = new HeaderProfileView(getActivity());
		// The header starts on MY_VIDEOS, so the gallery task draws first and the timeline result
		// is only cached.
		headerProfileView.selectTab(HeaderProfileView.Tab.MY_VIDEOS);
		headerProfileView.setTabListener(this);

		// setupGridView adds the profile header only to a grid with no headers, so the upload rows
		// below always come after it.
		setupGridView(gridView);
		// Uploads still running when the view was made again move their rows to the new grid.
		for (UploadVideoView uploadView : uploadingViewMap.values()) {
			// A view can have only one parent, so each row is detached from the old grid before it
			// joins the new one.
			if (uploadView.getParent() != null) ((ViewGroup) uploadView.getParent()).removeView(uploadView);
			gridView.addHeaderView(uploadView);
		}
		// Both loads start together; loadTimeline(false) reads local data only and does not call
		// the server.
		loadGalleryVideos();
		loadTimeline(false);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The FAB is attached again in setUserVisibleHint; a hint that arrives before the grid
		// exists is skipped by the null check.
		attachFabToListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts until onDestroy, so upload events keep updating the rows while the
		// fragment is paused.
		registerReceiver(uploadProgressReceiver);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// Only the visible fragment takes action-bar clicks, so a logo click scrolls this
			// grid.
			if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).setOnActionBarClickListener(this);
			attachFabToListView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing releases pending timeline videos.
		if (timelineAdapter != null) timelineAdapter.destroyPendingVideos();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(uploadProgressReceiver);
	}

	@Override
	public void onRefresh() {
		// The server fetch, whose callbacks reload the timeline with a header update, and the
		// gallery reload each call dismissSwipeRefresh, so whichever ends first hides the spinner.
		// When logged out, only the gallery task ends it.
		loadTimelineFromServer(true);
		loadGalleryVideos();
	}

	@Override
	public void onTabClick(View v, int index) {
		setAdapterFromTab(index);
	}

	@Override
	public void onLogoClick(View v) {
		Log.d("ProfileFragment.onLogoClick", "ENTRY");
		if (gridView != null) gridView.smoothScrollToPosition(0);
	}

	@Override
	public void onUpdateVideoFromServer() {
		loadTimelineFromServer(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object o = parent.getItemAtPosition(position);
		// Only gallery File items open the player; timeline entities and other items do nothing
		// here.
		if (o instanceof File) {
			File videoFile = (File) o;
			Log.d("ProfileFragment.onItemClick", "videoFile: " + videoFile.getPath());
			startActivity(PlayVideoActivity.newIntent(getActivity(), videoFile.getPath()));
		}
	}

	public void invalidateUserHeader() {
		if (headerProfileView != null) {
			headerProfileView.invalidate();

			// The timeline tab is switched back to MY_VIDEOS when no user is logged in.
			if (headerProfileView.getSelectedTab() == HeaderProfileView.Tab.TIMELINE && !UserManager.getInstance(getActivity()).isUserLoggedIn()) {
				headerProfileView.selectTab(HeaderProfileView.Tab.MY_VIDEOS);
			}
		}
	}

	/**
	 * Register an {@link AbstractUploadReceiver} for upload video.
	 *
	 * @param receiver   {@link AbstractUploadReceiver} The {@link android.content.BroadcastReceiver} to register
	 */
	void registerReceiver(AbstractUploadReceiver receiver) {
		// An IllegalArgumentException from register is ignored, so calling this on every resume
		// does not crash.
		try {
			receiver.register(getActivity());
		} catch (IllegalArgumentException failed) {
		}
	}

	/**
	 * Unregister an {@link AbstractUploadReceiver} for upload video.
	 *
	 * @param receiver   {@link AbstractUploadReceiver} The {@link android.content.BroadcastReceiver} to unregister
	 */
	void unregisterReceiver(AbstractUploadReceiver receiver) {
		try {
			receiver.unregister(getActivity());
		} catch (IllegalArgumentException failed) {
		} // is already unregistered
	}

	/**
	 * Setup the gridview with the headerView. HeaderView can contain tabs, video in uploading, ...
	 *
	 * @param gridView   {@link it.tgs.facesmash.layout.view.HeaderGridView} The {@link it.tgs.facesmash.layout.view.HeaderGridView} to setup
	 */
	private void setupGridView(HeaderGridView gridView) {
		// The guard stops a second setup on the same grid from adding the profile header twice.
		if (gridView.getHeaderViewCount() == 0) gridView.addHeaderView(headerProfileView);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(onScrollListener);
	}

	/**
	 * Tell the attached activity to attach the floating action button to the gridview.
	 */
	private void attachFabToListView() {
		// Does nothing until both the host listener and the grid exist.
		if (onAttachListViewListener != null && gridView != null)
			onAttachListViewListener.onListViewAttached(gridView, null, onScrollListener);
	}

	/**
	 * Decides what is the content to load
	 *
	 * @param tab the selected tab
	 */
	private void setAdapterFromTab(int tab) {
		if (tab == HeaderProfileView.Tab.MY_VIDEOS) {
			updateListVideos(videoFiles);
		} else if (tab == HeaderProfileView.Tab.TIMELINE) {
			// The cached timeline is used if present; an empty cache starts a local reload, not a
			// server call.
			if (timelineItems.length > 0) {
				updateTimeLine(timelineItems);
			} else {
				loadTimeline(false);
			}
		}
	}

	/**
	 * Set the gridview with the given video files
	 *
	 * @param files the video files
	 */
	private void updateListVideos(File[] files) {
		// The empty view is chosen by the selected tab, which for callers here is MY_VIDEOS.
		gridView.setNumColumns(4);
		toggleEmptyView(headerProfileView.getSelectedTab(), files);
		gridView.setAdapter(new VideoListAdapter(getActivity(), files));
	}

	/**
	 * Set the timeline with the given videos
	 *
	 * @param videoEntities the timeline videos
	 */
	private void updateTimeLine(VideoEntity[] videoEntities) {
		gridView.setNumColumns(1);
		// A new adapter on each call, with repost turned off; its server-update requests come back
		// to onUpdateVideoFromServer, which fetches without a header update.
		timelineAdapter = new TimelineAdapter(getActivity(), videoEntities);
		timelineAdapter.setOnUpdateVideoFromServerListener(this);
		timelineAdapter.enableRepost(false);
		toggleEmptyView(headerProfileView.getSelectedTab(), videoEntities);
		gridView.setAdapter(timelineAdapter);
	}

	/**
	 * Load video from server
	 */
	public void loadTimelineFromServer(final boolean updateHeader) {
		// Does nothing when no user is logged in.
		if (!UserManager.getInstance(getActivity()).isUserNotLoggedIn()) {
			Long userId = UserManager.getInstance(getActivity()).getUserId();
			// The response itself is never read: success and fail both reload the timeline from
			// BusinessFacade through GetTimelineTask, while onError shows a generic error and
			// reloads nothing.
			new GetUserVideoListService(getActivity(), userId).setListener(new RemoteService.Listener<VideoEntity[]>() {
				@Override
				public void onSuccess(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
					dismissSwipeRefresh();
					loadTimeline(updateHeader);
				}

				@Override
				public void onFail(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
					dismissSwipeRefresh();
					loadTimeline(updateHeader);
				}

				@Override
				public void onError(String controller, String serviceName, Throwable throwable) {
					dismissSwipeRefresh();
					DialogUtils.showGenericError(getActivity());
				}
			}).start();
		}
	}

	/**
	 * Load list of videos.
	 */
	public void loadGalleryVideos() {
		new GetGalleryVideosTask().execute();
	}

	/**
	 * Load list of users video.
	 */
	private void loadTimeline(final boolean updateHeader) {
		new GetTimelineTask(updateHeader).execute();
	}

	/**
	 * Dismissing if necessary the refresh loading bar
	 */
	void dismissSwipeRefresh() {
		// Stops the spinner only if it is showing, so several callers can call this in any order.
		if (swipeLayout != null && swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
	}

	/**
	 * Notify to timeline adapter new timeline data.
	 */
	public void notifyTimelineData() {
		if (timelineAdapter != null) timelineAdapter.notifyDataSetChanged();
	}

	/**
	 * Toggle empty views
	 *
	 * @param tab the selected tab
	 * @param items the items shown in the tab
	 * @param <T> the item type
	 */
	<T> void toggleEmptyView(int tab, T[] items) {
		// Tab ids other than MY_VIDEOS and TIMELINE leave both empty views as they are.
		switch (tab) {
			case HeaderProfileView.Tab.MY_VIDEOS:
				if (timelineEmptyView.getVisibility() == View.VISIBLE) timelineEmptyView.setVisibility(View.GONE);
				galleryEmptyView.setVisibility(items.length > 0 ? View.GONE : View.VISIBLE);
				break;
			case HeaderProfileView.Tab.TIMELINE:
				if (galleryEmptyView.getVisibility() == View.VISIBLE) galleryEmptyView.setVisibility(View.GONE);
				timelineEmptyView.setVisibility(items.length > 0 ? View.GONE : View.VISIBLE);
				break;
		}
	}

	void enqueueRequest(QueueVideo queueVideo) {
		// A path not yet seen gets a new row; a known path, for example a retried upload that
		// starts again, resets its existing row.
		UploadVideoView queueUploadView = uploadingViewMap.get(queueVideo.getVideoPath());
		if (queueUploadView == null) {
			queueUploadView = new UploadVideoView(getActivity());
			queueUploadView.setVideoThumb(queueVideo.getVideoPath());
			queueUploadView.setOnCommandClickListener(onCommandClickListener);
			queueUploadView.setTag(queueVideo.getVideoPath());
			// put returns null here because the get above found nothing, so the header row is
			// added exactly once per new path.
			if (uploadingViewMap.put(queueVideo.getVideoPath(), queueUploadView) == null)
				gridView.addHeaderView(queueUploadView);
		} else {
			queueUploadView.restoreInitialState(getActivity());
		}
	}

	void dequeueRequest(QueueVideo queueVideo) {
		// The map entry is always dropped, but the row stays among the grid headers, so later
		// progress events for this path are ignored. The row is marked completed only if the queue
		// still held the request.
		UploadVideoView queueUploadView = uploadingViewMap.remove(queueVideo.getVideoPath());
		if (queueUploadView != null && UploadQueueWrapper.getInstance().removeUploadRequest(queueVideo.getVideoPath())) {
			queueUploadView.setCompleted();
		}
	}

	void errorRequest(QueueVideo queueVideo) {
		UploadVideoView queueUploadView = uploadingViewMap.get(queueVideo.getVideoPath());
		if (queueUploadView != null) {
			// Retries run by themselves while the retry count is 0 or 1; at 2 or more the row
			// shows the error and waits for a retry click.
			if (queueVideo.getRetryCount() < 2) retryRequest(queueUploadView);
			else queueUploadView.setError();
		}
	}

	void retryRequest(View view) {
		// The tag holds the video path set in enqueueRequest.
		String videoPath = (String) view.getTag();
		UploadQueueWrapper.getInstance().retryRequest(getActivity(), videoPath);
	}

	void progress(QueueVideo queueVideo, int progress) {
		UploadVideoView queueUploadView = uploadingViewMap.get(queueVideo.getVideoPath());
		// Progress for a path with no row, such as a completed or cancelled upload, is ignored.
		if (queueUploadView != null) queueUploadView.setProgress(progress);
	}

	private class ProgressReceiver extends AbstractUploadReceiver {
		@Override
		public void onStart(QueueVideo queueVideo) {
			Log.d("ProgressReceiver.onStart", "video: " + queueVideo);
			// The toasts appear only in debug mode, while the row updates always happen.
			if (FaceSmashApp.isDebugMode()) ToastUtils.show(getActivity(), "Upload Started");
			enqueueRequest(queueVideo);
		}

		@Override
		public void onProgress(QueueVideo queueVideo, int progress) {
			ProfileFragment.this.progress(queueVideo, progress);
		}

		@Override
		public void onCompleted(QueueVideo queueVideo, RemoteService.Response response) {
			if (FaceSmashApp.isDebugMode()) ToastUtils.show(getActivity(), "Upload Completed");
			dequeueRequest(queueVideo);
			// A finished upload triggers a server fetch of the timeline without refreshing the
			// header.
			loadTimelineFromServer(false);
		}

		@Override
		public void onError(QueueVideo queueVideo, Throwable error) {
			Log.d("ProfileFragment.ProgressReceiver", "onError: " + error);
			if (FaceSmashApp.isDebugMode())
				ToastUtils.show(getActivity(), "Upload Error: " + error);
			errorRequest(queueVideo);
		}

		@Override
		public void onFail(QueueVideo queueVideo, RemoteService.Response response) {
			Log.d("ProfileFragment.ProgressReceiver", "onFail: " + response);
			if (FaceSmashApp.isDebugMode())
				ToastUtils.show(getActivity(), "Upload onFail: " + response);
			errorRequest(queueVideo);
		}
	}

	/**
	 * Tasks
	 */
	private class GetTimelineTask extends AsyncTask<Void, VideoEntity[], VideoEntity[]> {
		boolean updateHeader;

		public GetTimelineTask(boolean updateHeader) {
			this.updateHeader = updateHeader;
		}

		@Override
		protected VideoEntity[] doInBackground(Void... voids) {
			// Runs off the main thread and reads the videos owned by the logged-in user's id.
			return BusinessFacade.getVideoFromOwnerId(getActivity(), UserManager.getInstance(getActivity()).getUserId());
		}

		@Override
		protected void onPostExecute(VideoEntity[] videoEntities) {
			// Runs on the main thread and caches the result even when the timeline tab is not
			// selected, so a later tab click can draw it.
			dismissSwipeRefresh();
			timelineItems = videoEntities;
			if (headerProfileView != null && headerProfileView.getSelectedTab() == HeaderProfileView.Tab.TIMELINE)
				updateTimeLine(videoEntities);
			// updateHeader is true only on the refresh path through loadTimelineFromServer.
			if (updateHeader) invalidateUserHeader();
		}
	}

	private class GetGalleryVideosTask extends AsyncTask<Void, File[], File[]> {
		@Override
		protected File[] doInBackground(Void... voids) {
			return ContentFacade.getVideoFiles();
		}

		@Override
		protected void onPostExecute(File[] files) {
			dismissSwipeRefresh();
			// A null result is cached as an empty array but does not redraw the grid.
			videoFiles = files != null ? files : new File[0];
			if (files != null && headerProfileView != null && headerProfileView.getSelectedTab() == HeaderProfileView.Tab.MY_VIDEOS)
				updateListVideos(files);
		}
	}
}
