/*
 * Shows a dialog listing countries, with Italy and the US pinned first and every other ISO country
 * after them in display-name order. The tapped Locale is reported to a listener. A country code
 * passed to newInstance travels in the arguments and is handed to the adapter to mark the current
 * choice. The fragment itself serves as the sort comparator and the dialog's click listener. The
 * listener is not part of the arguments, so setListener has to be called on each instance.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.adapter.CountryListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPickerFragment extends DialogFragment implements DialogInterface.OnClickListener, Comparator<Locale> {

    /**
     * Argument key used by newInstance and read back in onCreateDialog.
     */
    private final static String SELECTED_COUNTRY = "SELECTED_COUNTRY";
    private final static Locale[] PREFERRED_COUNTRY = new Locale[]{Locale.ITALY, Locale.US};
    public static final ArrayList<String> ciao = new ArrayList<String>() {
        {
            add("ciao");
        }
    };

    /**
     * Create a new instance of CountryPickerFragment, providing the selected country
     * as an argument.
     */
    public static CountryPickerFragment newInstance(@Nullable String countryCode) {
        CountryPickerFragment f = new CountryPickerFragment();

        // Supply the selected country as an argument.
        Bundle args = new Bundle();
        // A null code is stored as-is; onCreateDialog then leaves the adapter without a selection.
        args.putString(SELECTED_COUNTRY, countryCode);
        f.setArguments(args);

        return f;
    }

    private CountryPickerListener listener;
    private CountryListAdapter adapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so onClick can map the tapped position back to a Locale.
        adapter = new CountryListAdapter(getActivity(), getAvailableLocales());
        if (getArguments() != null) {
            String country = getArguments().getString(SELECTED_COUNTRY);
            if (country != null) {
                adapter.setSelectedLocale(country);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_country)
                .setAdapter(adapter, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // which is the row position in the same list the adapter was built from, so it indexes
            // getAvailableLocales' ordering.
            listener.onSelectedCountry(adapter.getItem(which));
        }
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }


    /**
     * Italy and the US are skipped in the loop so they appear only once, at the top; the rest
     * become country-only locales sorted by compare.
     */
    List<Locale> getAvailableLocales() {
        ArrayList<Locale> list = new ArrayList<Locale>();
        ArrayList<Locale> countryList = new ArrayList<Locale>();
        list.add(Locale.ITALY);
        list.add(Locale.US);
        String[] countries = Locale.getISOCountries();

        for (String countryCode : countries) {
            if (!Locale.ITALY.getCountry().equals(countryCode) && !Locale.US.getCountry().equals(countryCode)) {
                Locale locale = new Locale("", countryCode);
                countryList.add(locale);
            }
        }
        Collections.sort(countryList, this);

        list.addAll(countryList);

        return list;
    }

    @Override
    public int compare(Locale lhs, Locale rhs) {
        // Compares display names in the default locale with String.compareTo, which is
        // case-sensitive and orders by character code.
        return lhs.getDisplayName().compareTo(rhs.getDisplayName());
    }

    /**
     * Interface for listening user selection.
     */
    public interface CountryPickerListener {
        public void onSelectedCountry(Locale selectedCountry);
    }
}
