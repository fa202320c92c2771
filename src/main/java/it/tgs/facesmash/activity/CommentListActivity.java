/*
 * Shows the comments on one video, newest at the bottom, lets the user post a comment, and lets
 * the user delete comments by long press after a confirm dialog. The video and owner ids come in
 * as intent extras, and the owner id decides whether long press is offered on other users'
 * comments. Each server call shows a wait dialog and reports success, fail or error. A list load
 * builds a new adapter whether it succeeds or fails, while posting and deleting change the adapter
 * already in place. CommentListAdapter keeps the comments sorted by creation date, and a tap on
 * another user's avatar opens that user's timeline.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Comment;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewLongItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerListView;
import it.tgs.facesmash.layout.widget.recyclerview.SortedRecyclerViewAdapter;
import it.tgs.facesmash.service.CommentVideoService;
import it.tgs.facesmash.service.DeleteCommentService;
import it.tgs.facesmash.service.GetVideoCommentListService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.Formatter;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

public class CommentListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
        , OnRecyclerViewLongItemClick<Comment>
        ,OnRecyclerViewItemClick<Comment>{

  /**
   * The activity refuses to start unless both extras are present and non-negative.
   */
  public static final String EXTRA_VIDEO_ID = "VIDEO_ID";
  public static final String EXTRA_OWNER_ID = "OWNER_ID";
  private EditText commentEdit;
  private SwipeRefreshLayout swipeLayout;
  private RecyclerListView recyclerListView;
  private long videoId;
  /**
   * True when the signed-in user owns the video; it lets the adapter enable long press on every
   * comment.
   */
  private boolean isMyVideo;

  public static Intent newIntent(Context context, long videoId, long ownerId) {
    return new Intent(context, CommentListActivity.class)
            .putExtra(EXTRA_VIDEO_ID, videoId)
            .putExtra(EXTRA_OWNER_ID, ownerId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflates into the BaseActivity frame, not the window root.
    setContentView(R.layout.activity_comment_list);
    setDisplayHomeAsUpEnabled(true);

    commentEdit = (EditText) findViewById(R.id.comment_edit);
    swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setColorSchemeResources(R.color.purple,
            R.color.purple_25,
            R.color.purple_05);

    recyclerListView = ((RecyclerListView) findViewById(R.id.recycler_view));
    setupRecyclerList(recyclerListView, (EmptyView) findViewById(R.id.empty_view));

    // Missing extras read as -1 and throw; 0 is accepted.
    videoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, -1);
    long ownerId = getIntent().getLongExtra(EXTRA_OWNER_ID, -1);
    if (videoId < 0 || ownerId < 0) {
      throw new RuntimeException("video non esistente");
    }
    isMyVideo = ownerId == UserManager.getInstance(this).getUserId();
    // The adapter is set only when this load answers, so posting or deleting before then changes
    // nothing on screen.
    loadComments(videoId);
  }

  @Override
  public void onRefresh() {
    // Stops the swipe spinner at once, because the reload shows its own wait dialog.
    dismissSwipeRefresh();
    loadComments(videoId);
  }

  @Override
  public void onItemClick(View view, Comment item) {
    // The comment comes from the avatar tag that the adapter sets only for other users' comments.
    startActivity(UserTimelineActivity.newIntent(this, item.getUserId(), item.getUsername(), item.getImageUrl()));
  }

  @Override
  public void onLongItemClick(View view, Comment item) {
    // Copied to a final local so the anonymous click listener can capture it.
    final Comment comment = item;
    new AlertDialog.Builder(this)
        .setTitle(R.string.delete_comment)
        .setMessage(R.string.confirm_delete_comment)
        .setNegativeButton(R.string.cancel,null)
        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteComment(comment.getCommentId());
          }
        }).show();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()){
      case android.R.id.home:{
        // Home finishes the screen and returns to whatever opened it, rather than navigating up to
        // a declared parent.
        finish();
        result = true;
        break;
      }
      default:{
        result = super.onOptionsItemSelected(item);
        break;
      }
    }
    return result;
  }

  /**
   * Dispatches by view id; an empty comment text sends nothing.
   */
  public void onClick(View view){
    if (view.getId() == R.id.btn_comment_video) {
      String content = commentEdit.getText().toString();
      if (StringUtils.isNotEmpty(content)) {
        commentVideo(videoId, content);
      }
    }
    else if (view.getId() == R.id.comment_edit){
      // Scrolls to the last row, which holds the newest comment under the ascending sort.
      recyclerListView.scrollToLastPosition();
    }
  }

  private void setupRecyclerList(RecyclerListView recyclerListView, EmptyView emptyView) {
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerListView.setLayoutManager(layoutManager);
    recyclerListView.setScrollWhenInserted(true);
    // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
    // relayout on them.
    recyclerListView.setHasFixedSize(true);

    recyclerListView.setEmptyView(emptyView);
  }

  private void setAdapter(Comment[] videoCommentList){
    // A null empty message leaves the empty view's current text as it is.
    setAdapter(videoCommentList,null);
  }

  private void setAdapter(Comment[] commentList, @Nullable @StringRes Integer emptyMessage) {
    // Every load builds a fresh adapter; on failure the list is null and only the empty view text
    // changes.
    CommentListAdapter adapter = new CommentListAdapter(this, isMyVideo, commentList);
    adapter.setOnItemClickListener(this);
    adapter.setOnItemLongClickListener(this);

    if (emptyMessage != null){
      if (recyclerListView.getEmptyView() != null){
        ((EmptyView)recyclerListView.getEmptyView()).setText(emptyMessage);
      }
    }

    // The first load sets the adapter; later loads swap it, keeping existing view holders for
    // reuse.
    if (recyclerListView.getAdapter() == null){
      recyclerListView.setAdapter(adapter);
    } else {
      recyclerListView.swapAdapter(adapter, false);
    }
    recyclerListView.scrollToLastPosition();
  }

  //SERVICE
  private void loadComments(final long videoId) {
    new GetVideoCommentListService(this, videoId).setPlsWaitDialog(new PlsWaitDialog(this))
            .setListener(new RemoteService.Listener<Comment[]>() {
              @Override
              public void onSuccess(String controller, String serviceName, RemoteService.Response<Comment[]> response) {
                Log.d("CommentListActivity.loadComments", "onSuccess: " + response);
                setAdapter(response.data);
              }

              @Override
              public void onFail(String controller, String serviceName, RemoteService.Response<Comment[]> response) {
                Log.d("CommentListActivity.loadComments", "onFail: " + response);
                int emptyMessage;
                // No data: the video has no comments
                if (response.code == RemoteService.NO_DATA_FOUND_CODE)
                  emptyMessage = R.string.no_comments_found;
                else
                  emptyMessage = R.string.generic_error_message;
                setAdapter(null, emptyMessage);
              }

              @Override
              public void onError(String controller, String serviceName, Throwable t) {
                Log.d("CommentListActivity.loadComments", "onError: " + t);
                // A network or parse error is shown through the empty view, not a dialog.
                setAdapter(null, R.string.generic_error_message);
              }
            }).start();
  }

  private void commentVideo(long videoId, String comment) {
    // The signed-in user's id is sent as the author of the new comment.
    Long userId = UserManager.getInstance(this).getUserId();
    new CommentVideoService(this, videoId, userId, comment).setPlsWaitDialog(new PlsWaitDialog(this))
            .setListener(new RemoteService.Listener<Comment>() {
              @Override
              public void onSuccess(String controller, String serviceName, RemoteService.Response<Comment> response) {
                Log.d("CommentListActivity.commentVideo", "onSuccess: " + response);
                // The input is cleared only on success, so the text survives a failed attempt.
                commentEdit.setText(null);
                // Adds the comment the server returns, with its server-side creation date used for
                // sorting.
                addComment(response.data);
              }

              @Override
              public void onFail(String controller, String serviceName, RemoteService.Response<Comment> response) {
                Log.d("CommentListActivity.commentVideo", "onFail: " + response);
                DialogUtils.showGenericError(thisActivity());
              }

              @Override
              public void onError(String controller, String serviceName, Throwable t) {
                Log.d("CommentListActivity.commentVideo", "onError: " + t);
                DialogUtils.showGenericError(thisActivity());
              }
            }).start();
  }

  void addComment(Comment comment) {
    // Without an adapter the comment is not shown until the next load.
    if (recyclerListView.getAdapter() != null){
      CommentListAdapter adapter = ((CommentListAdapter)recyclerListView.getAdapter());
      // The sorted adapter places the new comment by creation date, normally last.
      adapter.add(comment);
    }
  }

  void removeComment(Comment comment) {
    if (recyclerListView.getAdapter() != null){
      CommentListAdapter adapter = ((CommentListAdapter)recyclerListView.getAdapter());
      adapter.remove(comment);
      // Rebinds every row so the alternating backgrounds, which depend on position, are recomputed
      // after the removal.
      adapter.notifyDataSetChanged();
    }
  }

  private void deleteComment(long commentId) {
    Long userId = UserManager.getInstance(this).getUserId();
    // Sends the signed-in user's id with the comment id for the delete request.
    new DeleteCommentService(this, commentId, userId).setPlsWaitDialog(new PlsWaitDialog(this))
            .setListener(new RemoteService.Listener<Comment>() {
              @Override
              public void onSuccess(String controller, String serviceName, RemoteService.Response<Comment> response) {
                Log.d("CommentListActivity.deleteComment", "onSuccess: " + response);
                // Removes the Comment the server returns, so it must match the listed one under
                // the adapter's comparison.
                removeComment(response.data);
              }

              @Override
              public void onFail(String controller, String serviceName, RemoteService.Response<Comment> response) {
                Log.d("CommentListActivity.deleteComment", "onFail: " + response);
                DialogUtils.showGenericError(thisActivity());
              }

              @Override
              public void onError(String controller, String serviceName, Throwable t) {
                Log.d("CommentListActivity.deleteComment", "onError: " + t);
                DialogUtils.showGenericError(thisActivity());
              }
            }).start();
  }

  void dismissSwipeRefresh() {
    // The null check covers a refresh that arrives before onCreate has found the layout.
    if (swipeLayout != null && swipeLayout.isRefreshing()) {
      swipeLayout.setRefreshing(false);
    }
  }

  public static class CommentListAdapter extends SortedRecyclerViewAdapter<Comment, CommentListAdapter.ViewHolder> {

    /**
     * When true, every row gets a long press listener, not only the signed-in user's own comments.
     */
    boolean isMyVideo;

    public CommentListAdapter(Context context, boolean isMyVideo, Comment... commentList) {
      super(context, commentList, R.layout.comment_item, Comment.class);
      this.isMyVideo = isMyVideo;
    }

    @Override
    public SortedListAdapterCallback<Comment> getComparator() {
      return new SortedListAdapterCallback<Comment>(this) {
        @Override
        public int compare(Comment o1, Comment o2) {
          // Ascending by creation date without subtraction, so large long values cannot overflow.
          // For example, dates 100 and 200 give -1, and equal dates give 0.
          return (o1.getCreationDate() < o2.getCreationDate() ? -1 : (o1.getCreationDate() == o2.getCreationDate() ? 0 : 1));
        }

        @Override
        public boolean areContentsTheSame(Comment oldItem, Comment newItem) {
          // Only the text is compared, so a changed author or date alone does not count as changed
          // content.
          return oldItem.getContent().equals(newItem.getContent());
        }

        @Override
        public boolean areItemsTheSame(Comment item1, Comment item2) {
          // Identity relies on Comment.equals.
          return item1.equals(item2);
        }
      };
    }

    @Override
    public void onClick(View v) {
      if (onItemClickListener != null) {
        // The tag is null for the signed-in user's own comments, whose avatar has no click
        // listener.
        Comment item = (Comment) v.getTag(R.id.tag_comment);
        onItemClickListener.onItemClick(v, item);
      }
    }

    @Override
    public CommentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
      // resId is the comment_item layout passed to the base constructor.
      View v = LayoutInflater.from(parent.getContext()).inflate(resId,parent,false);
      return new CommentListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CommentListAdapter.ViewHolder holder, int position) {


      Comment comment = items.get(position);
      GlideUtils.loadImage(context, FaceSmashApp.getProfilePicUrl(comment.getUserId()), holder.userIconView);

      // Own comments clear the avatar listener and tag, because a recycled holder may still carry
      // another user's comment.
      if (comment.getUserId() == UserManager.getInstance(context).getUserId()){
        holder.userIconView.setOnClickListener(null);
        holder.userIconView.setClickable(false);
        holder.userIconView.setTag(R.id.tag_comment,null);
      }
      else {
        holder.userIconView.setOnClickListener(this);
        holder.userIconView.setTag(R.id.tag_comment,comment);
      }
      // Long press is set or cleared on every bind for the same recycling reason.
      if (isMyVideo || comment.getUserId() == UserManager.getInstance(context).getUserId())
        holder.itemView.setOnLongClickListener(this);
      else
        holder.itemView.setOnLongClickListener(null);

      // Even positions are transparent and odd ones purple_10; for example, position 3 gets the
      // purple tint.
      holder.container.setBackgroundColor(position % 2 == 0 ? context.getResources().getColor(R.color.transparent) : context.getResources().getColor(R.color.purple_10));
      holder.senderView.setText(String.format(context.getString(R.string.comment_sender_wrote),comment.getUsername()));
      // Shows the creation date as a relative age.
      holder.timestampView.setText(Formatter.getTimeAgo(context,comment.getCreationDate()));
      holder.commentView.setText(comment.getContent());
      // Stores the comment under the default tag, separately from the avatar's tag_comment key.
      holder.itemView.setTag(comment);
    }

    /**
     * Caches the row's child views once, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

      View container;
      TextView senderView;
      TextView timestampView;
      TextView commentView;
      ImageView userIconView;

      public ViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
        senderView = (TextView) itemView.findViewById(R.id.sender_view);
        timestampView = (TextView) itemView.findViewById(R.id.timestamp_view);
        commentView = (TextView) itemView.findViewById(R.id.comment_view);
        userIconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
      }
    }

  }
}
