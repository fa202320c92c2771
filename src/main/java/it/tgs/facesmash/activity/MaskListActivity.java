/*
 * Shows a three-column grid of masks and lets the user search every mask by description, while
 * premium masks are sold through in-app billing. onCreate loads all masks and, when a category id
 * is passed, that category's masks, builds the adapter, then starts the PurchaseManager. Billing
 * calls chain: setup success queries available SKUs, that success queries purchases, and that
 * success redraws the grid. Each bound cell asks the activity whether its SKU is purchased and
 * stores that flag as a view tag. onItemClick reads the tag back to choose between the purchase
 * dialog and the detail screen.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.billing.IabHelper;
import it.tgs.facesmash.billing.IabResult;
import it.tgs.facesmash.billing.Inventory;
import it.tgs.facesmash.billing.Purchase;
import it.tgs.facesmash.billing.PurchaseManager;
import it.tgs.facesmash.billing.PurchaseUtil;
import it.tgs.facesmash.billing.SkuDetails;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaskListActivity extends BaseActivity implements
        OnRecyclerViewItemClick<Mask>, SearchView.OnQueryTextListener {

    private static final String EXTRA_CAT_ID = "category_id";

    /**
     * When true, the search action view is expanded on create and an empty query shows no masks,
     * so the grid starts with only the search hint.
     */
    private static final String EXTRA_COLLAPSE_SEARCH = "collapse_search";

    public static final String EXTRA_MASKS = "masks_id";

    /**
     * Purchase available items inventory
     */
    private Inventory mAvailInventory;
    /**
     * Purchased items inventory
     */
    private Inventory mPurchasedInventory;

    /**
     * Purchase Manager helper
     */
    private PurchaseManager mPurchaseManager;

    /**
     * Event handler for query available items
     */
    private PurchaseManager.OnPMQueryAvailableItemsListener queryAvailableItemsListener = new PurchaseManager.OnPMQueryAvailableItemsListener() {
        // Runs after setup succeeds; the purchased-items query is started only from here, so
        // mPurchasedInventory stays null until the available inventory has loaded.
        @Override
        public void onQueryInventorySuccess(IabResult result, Inventory inventory) {
            Log.d("MaskListActivity.queryAvailableItemsListener", "Result = Success: " + result);
            mAvailInventory = inventory;
            Log.d("MaskListActivity.queryAvailableItemsListener", "mAvailInventory: " + Arrays.toString(inventory.getAvailableSkus().toArray()));
            mPurchaseManager.queryPurchasedItems(queryPurchasedItemsListener);
        }

        @Override
        public void onQueryInventoryFailure(IabResult result, Inventory inv) {
            // On failure the chain stops here, so purchases are never queried and every premium
            // mask keeps its ribbon.
            showIABError(result);
        }
    };

    /**
     * Event handler for query purchased items
     */
    private PurchaseManager.OnPMQueryPurchasedItemsListener queryPurchasedItemsListener = new PurchaseManager.OnPMQueryPurchasedItemsListener() {
        @Override
        public void onQueryPurchasedSuccess(IabResult result, Inventory inv) {
            Log.d("MaskListActivity.queryPurchasedItemsListener", "Result = Success: " + result);
            // Storing the inventory before notifyMaskChanged matters, because each rebind calls
            // isPurchased, which reads this field.
            mPurchasedInventory = inv;
            Log.d("MaskListActivity.queryPurchasedItemsListener", "mPurchasedInventory: " + Arrays.toString(inv.getAllPurchases().toArray()));
            notifyMaskChanged();
        }

        @Override
        public void onQueryPurchasedFailure(IabResult result, Inventory inv) {
            showIABError(result);
        }
    };

    /**
     * Callback for when a purchase is finished
     */
    PurchaseManager.OnPMPurchaseFinishedListener purchaseFinishedListener = new PurchaseManager.OnPMPurchaseFinishedListener() {
        @Override
        public void onPurchaseSuccess(IabResult result, Purchase purchase) {
            // The payload attached in showPurchaseDialog is checked here; a mismatch only shows an
            // error naming the SKU and does not refresh purchases.
            if (!PurchaseUtil.verifyDeveloperPayload(getThisActivity(), purchase)) {
                showIABError(getString(R.string.billing_response_result_error) + ": " + purchase.getSku());
            } else {
                // purchase succeeded
                AnalyticsUtils.sendInAppPurchaseComplete(getThisActivity(), purchase.getSku());
                // Re-querying purchases makes the grid drop the ribbon of the newly bought mask
                // once the query succeeds.
                mPurchaseManager.queryPurchasedItems(queryPurchasedItemsListener);
            }
        }

        @Override
        public void onPurchaseFailure(IabResult result, Purchase info) {
            Log.d("MaskListActivity.purchaseFinishedListener", "Error purchasing: " + result);
            showIABError(result);
        }
    };

    /**
     * Carries no category id, so onCreate sees -1 and starts with an empty grid; the flag decides
     * whether search opens expanded.
     */
    public static Intent newIntent(Context context, boolean searchAllMasks) {
        return new Intent(context, MaskListActivity.class).putExtra(EXTRA_COLLAPSE_SEARCH, searchAllMasks);
    }

    public static Intent newIntentFromCategoryId(Context context,
                                                 long categoryId) {
        return new Intent(context, MaskListActivity.class).putExtra(EXTRA_CAT_ID, categoryId);
    }

    public static Intent newIntentFromMasks(Context context,
                                            Mask[] masks) {
        return new Intent(context, MaskListActivity.class).putExtra(EXTRA_MASKS, masks);
    }

    private MaskAdapter adapter;
    private EmptyView emptyView;
    private boolean collapseSearch;
    private Mask[] allMasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mask_list);
        Log.d("it.tgs.facesmash.activity.MaskListActivity", "onCreate, ENTRY");

        setDisplayHomeAsUpEnabled(true);
        setupAdView((AdView) findViewById(R.id.adView));
        // -1 marks no category; any id of 0 or more loads that category's masks.
        long categoryId = getIntent().getLongExtra(EXTRA_CAT_ID, -1);
        Log.d("it.tgs.facesmash.activity.MaskListActivity", "categoryId: " + categoryId);
        collapseSearch = getIntent().getBooleanExtra(EXTRA_COLLAPSE_SEARCH, false);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        //Must search always in all masks
        allMasks = BusinessFacade.getMasks(this);
        Mask[] masks;
        if (categoryId >= 0) {//load masks by category
            masks = BusinessFacade.getMasksByCategoryId(this, categoryId);
        } else {
            // Without a category the grid has nothing to show until the user types a query.
            masks = new Mask[0];
        }
        setupRecyclerView(recyclerView, masks);

        // Only purchasable masks are passed, so only their SKUs are queried from the store.
        setupIAPurchaseManager(BusinessFacade.getOnlyPurchableMasks(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field lets the pending setup callback see that the activity is gone and
        // return early.
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
            mPurchaseManager = null;
        }
    }

    /**
     * Consumes all purchased items, then refreshes the purchased inventory.
     *
     * @param view
     */
    public void onClick(View view) {
        // Needs mPurchasedInventory to be loaded first; every purchase in it is consumed, then
        // purchases are queried again so the ribbons reappear.
        mPurchaseManager.consumeAsync(mPurchasedInventory, new IabHelper.OnConsumeMultiFinishedListener() {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                mPurchaseManager.queryPurchasedItems(queryPurchasedItemsListener);
            }
        });
    }

    @Override
    public void onItemClick(View view, Mask mask) {

        // The tag is set in onBindViewHolder, so the view must have been bound by MaskAdapter
        // before it is clicked.
        boolean isPurchased = (Boolean) view.getTag(R.id.tag_is_purchased);
        Log.d("MaskListActivity.onItemClick", "IsPurchased: " + isPurchased + ", mask: " + mask);
        // A mask with an empty SKU, or one already bought, opens the detail screen; only an
        // unbought premium mask leads to a purchase.
        if (StringUtils.isNotEmpty(mask.getPurchaseSKU()) && !isPurchased) {
            SkuDetails skuDetails = PurchaseUtil.getSkuDetails(mAvailInventory, mask.getPurchaseSKU());
            Log.d("MaskListActivity.onItemClick", "skuDetails:" + skuDetails);
            // Details are null when the SKU was not returned by the available-items query, so the
            // user sees an unavailable message instead of a dialog.
            if (skuDetails != null) {
                showPurchaseDialog(skuDetails);
            } else {
                //show informative message of unavailable sku
                showIABError(getString(R.string.billing_response_result_item_unavailable));
            }
        } //may be its free
        else
            startActivity(MaskDetailActivity.newIntent(this, mask.getId()));
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView, since filtering already runs on every
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String queryString) {
        // Each keystroke starts a fresh Filter, and its results replace the adapter's visible
        // list.
        adapter.getFilter().filter(queryString);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Retrieve the SearchView and listen for query changes
        MenuItem menuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);

        // Opening the search at once suits intents built with newIntent(context, true), whose grid
        // starts empty.
        if (collapseSearch) {
            MenuItemCompat.expandActionView(menuItem);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button closes this screen instead of navigating up to a parent
                // activity.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MaskListActivity", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        // Only purchase flow results (request code 10001) are handled here
        if (10001 == requestCode && mPurchaseManager != null) {

            // Pass on the activity result to the helper for handling
            if (!mPurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("MaskListActivity", "onActivityResult handled by IABUtil.");
                // Redraws the cells after the helper has processed the purchase result.
                notifyMaskChanged();
            }
        }
    }

    private void setupIAPurchaseManager(final Mask[] premiumMasks) {
        // The manager comes from getInstance, and setup runs only when it is not done yet; when it
        // is already done, this method starts no inventory query.
        mPurchaseManager = PurchaseManager.getInstance(this);
        if (!mPurchaseManager.isSetupDone()) {
            mPurchaseManager.setup(new PurchaseManager.OnPMSetupFinishedListener() {
                public void onIabSetupSuccess(IabResult result) {
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mPurchaseManager == null) return;
                    Log.d("MaskListActivity.setupIABHelper", "IAB onIabSetupFinished, Setup successful. Querying inventory.");

                    // The set removes duplicates, so a SKU shared by several masks is queried
                    // once.
                    Set<String> availableSkuSet = new HashSet<String>();
                    for (Mask mask : premiumMasks) {
                        String componedSku = mask.getPurchaseSKU();
                        Log.d("SetupTask.doInBackground, componedSku: ", componedSku);
                        // One mask's SKU string may hold several SKUs, which splitSku separates;
                        // each one is added to the query set.
                        String[] pipedSkus =
                                PurchaseUtil.splitSku(componedSku);
                        Log.d("MaskListActivity.setupIABHelper", "pipedSkus: " + Arrays.toString(pipedSkus));

                        for (String sku : pipedSkus) {
                            Log.d("MaskListActivity.setupIABHelper", "SKU: " + sku);
                            if (availableSkuSet.add(sku)) {
                                Log.d("MaskListActivity.setupIABHelper", "Added SKU: " + sku);
                            }
                        }
                    }
                    // The success callback of this query goes on to load purchases, which finishes
                    // the billing chain.
                    mPurchaseManager.queryAvailableItems(availableSkuSet.toArray(new String[]{}), queryAvailableItemsListener);
                }

                @Override
                public void onIabSetupFailure(IabResult result) {
                    showIABError(result);
                }
            });
        }
    }

    private void showPurchaseDialog(final SkuDetails skuDetails) {
        // The message fills the iab_buy_message format with the SKU's description and then its
        // price, in that order.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.iab_confirm_purchase)
                .setMessage(String.format(getString(R.string.iab_buy_message), skuDetails.getDescription(), skuDetails.getPrice()))
                .setPositiveButton(R.string.buy,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The default developer payload sent here is what
                                // verifyDeveloperPayload checks when the purchase finishes.
                                mPurchaseManager.purchaseProduct(getThisActivity(), skuDetails, PurchaseUtil.getDefaultDeveloperPayload(getThisActivity()), purchaseFinishedListener);
                            }
                        }
                ).setNegativeButton(R.string.cancel, null);
        dialogBuilder.show();
    }

    private void setupRecyclerView(RecyclerView recyclerView, Mask[] masks) {
        // Hides the empty view only when the category has masks; after that, getItemCount switches
        // it on every count.
        if (masks.length > 0) {
            emptyView.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        recyclerView.setHasFixedSize(true);
        setAdapter(recyclerView, masks);
    }

    private void setAdapter(RecyclerView recyclerView, Mask[] masks) {
        adapter = new MaskAdapter(this, masks, allMasks);
        adapter.setOnItemClickListener(this);
        // Both values must be set before the RecyclerView first asks for the count, because
        // getItemCount and the filter read them.
        adapter.setInitWithEmptyList(collapseSearch);
        adapter.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
    }

    private void notifyMaskChanged() {
        // With no adapter this does nothing, so a billing callback can arrive at any time without
        // failing.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void showIABError(String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(R.string.ok, null);
        builder.setMessage(result);
        builder.show();
    }

    /**
     * Lets PurchaseUtil turn the billing result into the shown message, unlike the String
     * overload, which shows the given text.
     */
    private void showIABError(IabResult result) {
        PurchaseUtil.showIABError(this, result);
    }

    public boolean isPurchased(String sku) {
        // Called for each bound cell; it reads mPurchasedInventory, which stays null until the
        // purchase query succeeds.
        return PurchaseUtil.isPurchased(this, mPurchasedInventory, sku);
    }

    /**
     * items holds the starting masks from the base class, allMasksList is what search scans, and
     * filteredMaskList is what the grid shows; a null filteredMaskList means a search found
     * nothing.
     */
    private class MaskAdapter extends RecyclerViewAdapter<Mask, MaskAdapter.ViewHolder> implements Filterable {
        private List<Mask> filteredMaskList;
        private List<Mask> allMasksList;
        private boolean initWithEmptyList;
        private EmptyView emptyView;

        public MaskAdapter(Context context, Mask[] masks, Mask[] allMasks) {
            super(context, masks, R.layout.mask_item);
            // At first the visible list is the same list object as items, so an empty query
            // without initWithEmptyList shows exactly the starting masks.
            filteredMaskList = this.items;
            // A separate copy, so changes to items or to the visible list do not touch the
            // searched set.
            this.allMasksList = new ArrayList<>(Arrays.asList(allMasks));
        }

        public void setInitWithEmptyList(boolean initWithEmptyList) {
            this.initWithEmptyList = initWithEmptyList;
        }

        public void setEmptyView(EmptyView emptyView) {
            this.emptyView = emptyView;
        }

        /**
         * Resets both lists to fresh copies of the given masks, which clears any filtered view.
         */
        public void setItems(Mask[] masks) {
            this.items = new ArrayList<Mask>(Arrays.asList(masks));
            this.filteredMaskList = new ArrayList<Mask>(Arrays.asList(masks));
        }

        /**
         * With visible true the empty view shows the search hint, not the no-results text.
         */
        public void showEmptyView(boolean visible) {
            showView(emptyView, visible);
            if (visible)
                emptyView.setText(R.string.hint_search_masks);
        }

        public void showNoResultsView() {
            showView(emptyView, true);
            emptyView.setText(R.string.no_results_found);
        }

        private void showView(View view, boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Besides returning the size, each call updates the empty view. A non-empty list hides it,
         * an empty list shows the search hint, and a null list shows no results found.
         */
        @Override
        public int getItemCount() {
            int size = 0;
            if (filteredMaskList != null) {
                size = filteredMaskList.size();
                if (emptyView != null) {
                    if (size > 0)
                        showEmptyView(false);
                    else
                        showEmptyView(true);
                }
            } else {
                showNoResultsView();
            }
            return size;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(resId, parent, false);
            // The adapter itself handles clicks and long clicks, and the base class forwards them
            // to the listener set in setAdapter.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position indexes the filtered list, which matches the count returned by
            // getItemCount.
            Mask item = filteredMaskList.get(position);
            Log.d("MaskAdapter", "item: " + item);
            ContentFacade.loadCircleModelPreview(context, item, holder.iconView);
            boolean isPurchased = MaskListActivity.this.isPurchased(item.getPurchaseSKU());
            // The ribbon appears only when the mask has a SKU that is not purchased, mirroring the
            // test in onItemClick.
            holder.premiumView.setVisibility(StringUtils.isNotEmpty(item.getPurchaseSKU()) && !isPurchased ? View.VISIBLE : View.GONE);
            holder.titleView.setText(item.getDescription());
            holder.itemView.setTag(item);
            // Stored as a Boolean object because onItemClick unboxes it with a cast.
            holder.itemView.setTag(R.id.tag_is_purchased, Boolean.valueOf(isPurchased));

        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // An empty or null query gives either no masks, when initWithEmptyList is set,
                    // or the starting items such as the category's masks.
                    if (constraint == null || constraint.length() == 0) {
                        if (initWithEmptyList) {
                            filterResults.values = new ArrayList<Mask>();
                            filterResults.count = 0;
                        } else {
                            filterResults.values = items;
                            filterResults.count = items.size();
                        }
                    } else {
                        // Matching is a lowercase substring test on the description over all
                        // masks. For example, the query "Cat" matches "Black cat" even when that
                        // mask is outside the category.
                        List<Mask> maskList = new ArrayList<Mask>();
                        for (Mask mask : allMasksList) {
                            if (mask.getDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                maskList.add(mask);
                            }
                        }
                        // No match yields null rather than an empty list, so getItemCount shows no
                        // results found instead of the search hint.
                        if (maskList.isEmpty()) {
                            filterResults.values = null;
                            filterResults.count = maskList.size();
                        } else {
                            filterResults.values = maskList;
                            filterResults.count = maskList.size();
                        }

                    }
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter calls publishResults on the main thread, so swapping the list and
                    // notifying the grid here is done on the UI thread.
                    filteredMaskList = (List<Mask>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Looks up the title, preview image and premium ribbon once per item view, so each bind
         * only sets their contents.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView iconView;
            ImageView premiumView;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title_view);
                iconView = (ImageView) itemView.findViewById(R.id.mask_view);
                premiumView = (ImageView) itemView.findViewById(R.id.ic_ribbon);
            }
        }
    }

}
