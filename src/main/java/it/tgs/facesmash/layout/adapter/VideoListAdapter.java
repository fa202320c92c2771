/*
 * Lists the gallery's video files as thumbnail rows for an AdapterView. Each row's views are made
 * and kept by a VideoThumbHolder, and Glide loads the thumbnail of the row's file.
 */
package it.tgs.facesmash.layout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.ViewHolder;
import it.tgs.facesmash.utils.GlideUtils;

/**
 * The gallery's videos as square thumbnails; each item is the video's File.
 */
public class VideoListAdapter extends ArrayAdapter<File> {

    public VideoListAdapter(Context context, File[] files) {
        // The layout id is 0 because getView builds its rows itself rather than through
        // ArrayAdapter's inflation.
        super(context, 0, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row's holder is read from its tag, so the ViewHolder base must store itself
        // there; a new holder inflates R.layout.video_item.
        VideoThumbHolder holder = convertView == null ? new VideoThumbHolder(getContext()) : (VideoThumbHolder) convertView.getTag();
        holder.setData(getItem(position), position);
        return holder.view;
    }

    static class VideoThumbHolder extends ViewHolder<File> {
        ImageView thumbView;

        VideoThumbHolder(Context context) {
            super(context, R.layout.video_item);
        }

        @Override
        public void onViewCreated(View view) {
            thumbView = (ImageView) view.findViewById(R.id.video_thumb);
        }

        @Override
        public void setData(File data, int position) {
            // The position is unused; only the file decides the thumbnail.
            GlideUtils.loadMediaThumb(context, data, thumbView);
        }
    }
}
