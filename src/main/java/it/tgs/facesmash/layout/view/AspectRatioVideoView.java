/*
 * Sizes a video view to the largest box with the video's aspect ratio that fits in the view's
 * current size. setVideoSize records the video size, gives the view centred layout params and a
 * fixed surface of that size, and requests a layout. The measure pass that follows fits that size
 * into the bounds from the last layout.
 */
package it.tgs.facesmash.layout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {

        private int mVideoWidth = 0;
        private int mVideoHeight = 0;

        public AspectRatioVideoView(Context context) {
            this(context, null);
        }

        public AspectRatioVideoView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Until the view has been laid out once, it measures as a plain view.
            if (mVideoWidth > 0 && mVideoHeight > 0 && getWidth() > 0 && getHeight() > 0) {

                // Each ratio is how many video pixels map to one view pixel on that axis, and
                // dividing both video sides by the larger ratio fits the whole video inside.
                // Example: a 1920x1080 video in a 1080x1920 view gives ratios 0.5625 for height
                // and about 1.78 for width, so the size becomes 1080x608 after ceil.
                float heightRatio = (float) mVideoHeight / (float) getHeight();
                float widthRatio = (float) mVideoWidth / (float) getWidth();

                int width;
                int height;

                if (heightRatio > widthRatio) {
                    height = (int) Math.ceil((float) mVideoHeight / heightRatio);
                    width = (int) Math.ceil((float) mVideoWidth / heightRatio);

                } else {
                    height = (int) Math.ceil((float) mVideoHeight / widthRatio);
                    width = (int) Math.ceil((float) mVideoWidth / widthRatio);
                }

                // This branch ignores the measure specs; the size comes only from the video and
                // the last laid-out width and height.
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        public void setVideoSize(int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            // These params take effect only when the parent is a RelativeLayout.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            this.setLayoutParams(lp);
            // The surface buffer is fixed to the video size, and the layout request runs onMeasure
            // again with the new values.
            getHolder().setFixedSize(width, height);
            requestLayout();
            invalidate();
        }


}
