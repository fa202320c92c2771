/*
 * Dialog fragment offering a single product, a bundle, or cancel. newInstance copies the
 * description and price of both SkuDetails into the arguments, onCreateDialog reads them back to
 * build a custom AlertDialog, and each button click is forwarded to the OnPurchaseDialogListener
 * before the dialog closes. The listener comes from setListener or, when the host activity
 * implements the interface, from onAttach.
 */
package it.tgs.facesmash.layout.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.billing.SkuDetails;

public class PurchaseDialog extends DialogFragment implements View.OnClickListener{
    private OnPurchaseDialogListener listener;
    
    public interface OnPurchaseDialogListener{
        void onProductClickListener(View view);
        void onBundleClickListener(View view);
        void onCancelClickListener(View view);
    }
    
    /**
     * The first argument fills the product (positive) button and the second the bundle (neutral)
     * button; both must be non-null since their getters are called here. Keeping the strings in
     * the arguments lets the fragment rebuild its dialog after it is recreated.
     */
    public static PurchaseDialog newInstance(SkuDetails sugg, SkuDetails bund){
        PurchaseDialog frag = new PurchaseDialog();
        Bundle args = new Bundle();
        args.putString("bundle_title", bund.getDescription());
        args.putString("bundle_price", bund.getPrice());
        args.putString("product_title", sugg.getDescription());
        args.putString("product_price", sugg.getPrice());
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Runs when the fragment attaches, after show() is called, so a host activity that implements
     * the interface replaces any listener passed to setListener; after recreation it is the only
     * source, since the setListener value lives only in this instance's field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnPurchaseDialogListener){
            this.listener = (OnPurchaseDialogListener) activity;
        }
    }
    
    /**
     * Returns this so the call can be chained between newInstance and show.
     */
    public PurchaseDialog setListener(OnPurchaseDialogListener listener){
        this.listener = listener;
        return this;
    }
    
    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        Activity activity = getActivity();
        if(activity != null){
            LayoutInflater inflater = activity.getLayoutInflater();
            View purchaseView = inflater.inflate(R.layout.dialog_purchase, null);
            final String productTitle = getArguments().getString("product_title");
            final String bundleTitle = getArguments().getString("bundle_title");
            final String productPrice = getArguments().getString("product_price");
            final String bundlePrice = getArguments().getString("bundle_price");
            
            TextView title = (TextView) purchaseView.findViewById(R.id.title);
            title.setText(String.format(getString(R.string.dialog_purchase_message), productTitle, bundleTitle));
            
            Button positiveButton = (Button) purchaseView.findViewById(R.id.positive);
            positiveButton.setText(productTitle + ": "+ productPrice);
            positiveButton.setOnClickListener(this);
            
            Button negativeButton = (Button) purchaseView.findViewById(R.id.negative);
            negativeButton.setText(getString(R.string.cancel));
            negativeButton.setOnClickListener(this);
            
            Button neutralButton = (Button) purchaseView.findViewById(R.id.neutral);
            neutralButton.setText(bundleTitle + ": " + bundlePrice);
            neutralButton.setOnClickListener(this);
            
            dialog = new AlertDialog.Builder(getActivity()).setView(purchaseView).create();
        }
        return dialog;
    }
    
    /**
     * Dispatches on the button id; the dialog is dismissed after any of the three, even with no
     * listener set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.positive:
                if(listener != null) listener.onProductClickListener(v);
                break;
            case R.id.negative:
                if(listener != null) listener.onCancelClickListener(v);
                break;
            case R.id.neutral:
                if(listener != null) listener.onBundleClickListener(v);
                break;
        }
        getDialog().dismiss();
    }
    
    /**
     * Shows the dialog under the fixed tag "purchaseDialog".
     */
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, "purchaseDialog");
    }
    
    /**
     * The caller's tag is ignored in favour of the same fixed tag, so the fragment is always
     * registered under one name.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, "purchaseDialog");
    }
}
