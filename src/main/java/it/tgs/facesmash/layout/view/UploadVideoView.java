/*
 * Compound view for one video upload: it inflates upload_video_layout into itself and keeps the
 * thumbnail, progress bar, label, cancel and retry children. It sends clicks on the cancel and
 * retry buttons to a single OnCommandClickListener. Callers drive its look: setProgress while
 * uploading, then setCompleted or setError, and restoreInitialState to go back to the loading
 * state. Every constructor calls setup first, so the child fields are filled before any other
 * method runs.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.ThumbUtils;
import it.tgs.library.util.Log;

/**
 * The view is itself the click listener of its own cancel and retry buttons, so it can pass itself
 * to the callbacks.
 */
public class UploadVideoView extends FrameLayout implements View.OnClickListener {

    private ImageView videoThumb;
    private ProgressBar progressBar;
    private TextView labelView;
    private ImageView uploadCancelBtn;
    private ImageView retryBtn;


    /**
     * Both callbacks receive the view that was clicked, so one listener can serve several upload
     * views at once.
     */
    public interface OnCommandClickListener {
        void onCancelClick(UploadVideoView view);

        void onRetryClick(UploadVideoView view);
    }


    /**
     * When this is null, button clicks are only logged and then dropped.
     */
    private OnCommandClickListener listener;

    public UploadVideoView(Context context) {
        super(context);

        setup(context);
    }

    public UploadVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public UploadVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        setup(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UploadVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setup(context);
    }

    @Override
    public void onClick(View view) {
        Log.d(UploadVideoView.class.getSimpleName(), "onClick: " + view.getId());
        // Only the two button ids can arrive here, because setup attaches this listener to those
        // two children and nothing else.
        switch (view.getId()) {
            case R.id.retry_btn: {
                if (listener != null) {
                    listener.onRetryClick(UploadVideoView.this);
                }
            }

            break;

            case R.id.upload_cancel_btn: {
                if (listener != null) {
                    listener.onCancelClick(UploadVideoView.this);
                }
            }

            break;
        }
    }

    public void setOnCommandClickListener(OnCommandClickListener listener) {
        this.listener = listener;
    }

    public void setVideoThumb(Bitmap bitmap) {
        videoThumb.setImageBitmap(bitmap);
    }

    public void setVideoThumb(String path) {
        // The thumbnail is built from the video file at path with the MINI_KIND size before it is
        // set.
        videoThumb.setImageBitmap(ThumbUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * The cancel button stays visible and retry is hidden. The green filter is applied to the
     * current progress drawable and stays on it until restoreInitialState puts in a new drawable.
     */
    public void setCompleted() {
        labelView.setText(R.string.completed);
        uploadCancelBtn.setVisibility(View.VISIBLE);
        retryBtn.setVisibility(View.GONE);
        progressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    /**
     * Both retry and cancel are shown, and the progress drawable is tinted red in the same way
     * that setCompleted tints it green.
     */
    public void setError() {
        labelView.setText(R.string.upload_video_retry);
        retryBtn.setVisibility(View.VISIBLE);
        uploadCancelBtn.setVisibility(View.VISIBLE);
        progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    /**
     * The progress drawable is reloaded from progress_bar rather than just cleared, so the green
     * or red filter left by setCompleted or setError goes away with the old drawable.
     */
    public void restoreInitialState(Context context) {
        labelView.setText(R.string.upload_video_loading);
        retryBtn.setVisibility(View.GONE);
        uploadCancelBtn.setVisibility(View.GONE);
        Drawable drawable;
        // From Lollipop on, the two-argument getDrawable is used with a null theme. Older APIs
        // only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(R.drawable.progress_bar, null);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.progress_bar);
        }
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(drawable);

        invalidate();
    }

    private void setup(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(R.layout.upload_video_layout, this, true);

        this.videoThumb = ((ImageView) root.findViewById(R.id.video_thumb));
        this.progressBar = ((ProgressBar) root.findViewById(R.id.progress));
        this.labelView=((TextView) root.findViewById(R.id.label_view));
        this.uploadCancelBtn = ((ImageView) root.findViewById(R.id.upload_cancel_btn));
        this.retryBtn = ((ImageView) root.findViewById(R.id.retry_btn));

        uploadCancelBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        progressBar.setProgress(0);
    }

    /**
     * The parent must be a ViewGroup and not null. With no parent, removeView is called on null
     * and throws NullPointerException.
     */
    void removeItself() {
        ViewGroup parent = ((ViewGroup) getParent());
        parent.removeView(this);
    }
}
