package it.tgs.facesmash.layout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.tgs.facesmash.bean.Language;
import it.tgs.facesmash.layout.ViewHolder;

import java.util.List;

/**
 * Custom implementation for an Array Adapter (list with Language objects).
 */
public class LanguageListAdapter extends ArrayAdapter<Language> {

    /**
     *
     * @param context : current context
     * @param data : data in an Array of Language
     */
    public LanguageListAdapter(Context context, Language[] data) {
        // Rows are built by LanguageViewHolder from simple_list_item_1.
        super(context, android.R.layout.simple_list_item_1, data);
    }

    /**
     *
     * @param context : current context
     * @param data : data in an list of Language
     */
    public LanguageListAdapter(Context context, List<Language> data) {
        super(context, android.R.layout.simple_list_item_1, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new LanguageViewHolder(getContext(), android.R.layout.simple_list_item_1);
        } else {
            // A recycled convertView carries its holder in its tag, set in the ViewHolder
            // constructor.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.setData(getItem(position), position);
        return viewHolder.view;
    }

    /**
     * LanguageViewHolder used to set the layout data.
     */
    public static class LanguageViewHolder extends ViewHolder<Language> {

        private TextView languageView;
        /**
         * Instantiates a new View holder.
         *
         * @param context the context
         * @param resId   the resId layout
         */
        public LanguageViewHolder(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public void onViewCreated(View view) {
            languageView = view.findViewById(android.R.id.text1);
        }

        @Override
        public void setData(Language data, int position) {
            // Only displayName is shown, and the same text color is used for every row.
            languageView.setText(data.displayName);
        }
    }
}
