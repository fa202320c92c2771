package it.tgs.facesmash.layout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.ViewHolder;

import java.util.List;
import java.util.Locale;

/**
 * Custom implementation for an Array Adapter (list with Locale objects).
 */
public class CountryListAdapter extends ArrayAdapter<Locale> {

    /**
     * Static, so it is shared by every CountryListAdapter and every CountryViewHolder. Setting it
     * on one adapter changes the highlight in all of them.
     */
    private static String selectedLocale;

    /**
     *
     * @param context : current context
     * @param data : data in an Array of Locale
     */
    public CountryListAdapter(Context context, Locale[] data) {
        super(context, android.R.layout.simple_list_item_1, data);
    }

    /**
     *
     * @param context : current context
     * @param data : data in an list of Locale
     */
    public CountryListAdapter(Context context, List<Locale> data) {
        super(context, android.R.layout.simple_list_item_1, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new CountryViewHolder(getContext(), android.R.layout.simple_list_item_1);
        } else {
            // A convertView passed back here was built by this adapter, so its tag holds the
            // CountryViewHolder set in the ViewHolder constructor.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.setData(getItem(position), position);
        return viewHolder.view;
    }

    /**
     * This does not refresh the list. Rows already on screen change color only when they are bound
     * again.
     */
    public void setSelectedLocale(String displayCountry) {
        selectedLocale = displayCountry;
    }

    /**
     * CountryViewHolder used to set the layout data.
     */
    public static class CountryViewHolder extends ViewHolder<Locale> {

        private TextView countryView;
        /**
         * Instantiates a new View holder.
         *
         * @param context the context
         * @param resId   the resId layout
         */
        public CountryViewHolder(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public void onViewCreated(View view) {
            countryView = view.findViewById(android.R.id.text1);
        }

        @Override
        public void setData(Locale data, int position) {
            // The match is on the display country name, so every locale with that name is
            // highlighted. When nothing is selected, no row is highlighted.
            if (selectedLocale != null && selectedLocale.equals(data.getDisplayCountry())) {
                // Both branches set a color because a recycled row keeps the color from its last
                // item.
                countryView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                countryView.setTextColor(context.getResources().getColor(R.color.black));
            }

            countryView.setText(data.getDisplayCountry());
        }
    }
}
