/*
 * ArrayAdapter that shows ResolveInfo entries as icon-and-label rows from resolve_info_list_item.
 * getView creates a ResolveInfoHolder for a new row, which inflates the layout and stores itself
 * as the view's tag. For a recycled view it reuses that holder and rebinds it. The shared
 * PackageManager loads every icon and label, and getLabel gives a position's label without
 * building a view.
 */
package it.tgs.facesmash.layout.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.ViewHolder;

import java.util.List;

/**
 * The application adapter.
 */
public class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {

    /**
     * Shared by getLabel and by every holder this adapter creates.
     */
    final PackageManager packageManager;

    /**
     * Instantiates a new resolve info adapter.
     * @param context the context
     * @param packageManager the packageManager
     * @param apps the resolve info list
     */
    public ResolveInfoAdapter(Context context, PackageManager packageManager, List<ResolveInfo> apps) {
        // getView never uses simple_list_item_1; rows come from resolve_info_list_item.
        super(context, android.R.layout.simple_list_item_1, apps);
        this.packageManager = packageManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ResolveInfoAdapter.ResolveInfoHolder(getContext(), packageManager);
        } else {
            // This works because the ViewHolder constructor stores itself as the view's tag, so
            // convertView must be a row this adapter built.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.setData(getItem(position), position);
        return viewHolder.view;
    }

    /**
     * Returns the resolve info label.
     * @param position the item position
     * @return the label
     */
    public CharSequence getLabel(int position) {
        final ResolveInfo resolveInfo = getItem(position);
        return resolveInfo.loadLabel(packageManager);
    }

    private static class ResolveInfoHolder extends ViewHolder<ResolveInfo> {

        private PackageManager packageManager;
        private ImageView imageView;
        private TextView textView;

        public ResolveInfoHolder(Context context, PackageManager packageManager) {
            super(context, R.layout.resolve_info_list_item);
            this.packageManager = packageManager;
        }

        @Override
        public void onViewCreated(View view) {
            imageView = view.findViewById(R.id.icon);
            textView = view.findViewById(R.id.label);
        }

        @Override
        public void setData(ResolveInfo app, int position) {
            // The icon and label are loaded from the PackageManager on every bind; nothing is
            // cached.
            imageView.setImageDrawable(app.loadIcon(packageManager));
            textView.setText(app.loadLabel(packageManager));
        }
    }
}
