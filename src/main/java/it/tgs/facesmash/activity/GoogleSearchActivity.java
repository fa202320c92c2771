/*
 * Lets a logged-in user search Google Images and return the chosen image to the calling activity
 * as its result. A search starts from the done key or onClick, but only when the typed query
 * differs from the last one. SearchAsyncTask then fetches one page on a background thread,
 * starting at the adapter's current count, and appends it to the grid. Pulling up from the bottom
 * fetches the next page for the same query. Tapping an image finishes with RESULT_OK plus the
 * image and page URLs, which the static getters read back; without a logged-in user the activity
 * finishes at once as cancelled.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.ViewHolder;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.widget.SwipeRefreshLayoutBottom;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.googleapis.search.GoogleImageBean;
import it.tgs.googleapis.search.GoogleImageSearchResponse;
import it.tgs.googleapis.search.GoogleImageSearchService;
import it.tgs.library.util.Log;
import it.tgs.library.util.ToastUtils;

public class GoogleSearchActivity extends BaseActivity implements SwipeRefreshLayoutBottom.OnRefreshListener, AdapterView.OnItemClickListener {
    private EditText searchEditText;
    private ArrayAdapter<GoogleImageBean> adapter;
    private TextView moreView;
    private SwipeRefreshLayoutBottom swipeLayout;
    /**
     * Holds the last query sent; startSearch compares against it and doInBackground reads it, so
     * paging through onRefresh keeps the same query.
     */
    private String currentQuery = "";

    /**
     * Set as the action on the cancelled result when no user is logged in.
     */
    public static final String ACTION_REGISTRATION = "ACTION_REGISTRATION";

    public static Intent newIntent(Context context) {
        return new Intent(context, GoogleSearchActivity.class);
    }

    /**
     * Returns false when the extra is absent, e.g. for a result that did not come from a tapped
     * image.
     */
    public static boolean isFromGoogle(Intent data) {
        return data.getBooleanExtra(FROM_GOOGLE, false);
    }

    public static String getPageUrl(Intent data) {
        return data.getStringExtra(PAGE_URL);
    }

    public static String getImageUrl(Intent data) {
        return data.getStringExtra(IMAGE_URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_search);

        setDisplayHomeAsUpEnabled(true);

        // When this branch finishes the activity, none of the views or listeners below are set up.
        if (!UserManager.getInstance(this).isUserLoggedIn()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_REGISTRATION);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            searchEditText = (EditText) findViewById(R.id.edit_text);
            // Forces the done action so the key on the keyboard matches the check in the listener.
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the search begins so it does not cover the
                        // wait dialog and the grid.
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        startSearch();
                        handled = true;
                    }
                    return handled;
                }
            });

            // The footer is inflated without a parent and stays hidden until a page returns
            // results.
            moreView = (TextView) getLayoutInflater().inflate(R.layout.more_text_view, null);
            moreView.setVisibility(View.GONE);

            GridViewWithHeaderAndFooter listView = (GridViewWithHeaderAndFooter) findViewById(R.id.list_view);
            listView.setEmptyView(findViewById(R.id.empty_view));
            listView.addFooterView(moreView);
            listView.setOnItemClickListener(this);

            swipeLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeResources(R.color.purple, R.color.purple_light);
            // The bottom pull stays disabled until a page with results arrives, so onRefresh
            // cannot fetch a next page before a first search.
            swipeLayout.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        // Fetches the next page: the adapter still holds earlier results, so doInBackground starts
        // at its count.
        new SearchAsyncTask(this).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GoogleImageBean bean = (GoogleImageBean) parent.getItemAtPosition(position);
        Log.d("GoogleSearchActivity", "onItemClick: " + bean);
        setResultOk(bean);
    }

    /**
     * Takes the same path as the done key, except that the keyboard is not hidden here.
     */
    public void onClick(View view) {
        Log.d("GoogleSearchActivity.onClick", "ENTRY");
        startSearch();
    }

    private static final String FROM_GOOGLE = "from_google";
    private static final String PAGE_URL = "page_url";
    private static final String IMAGE_URL = "image_url";

    private void setResultOk(GoogleImageBean bean) {
        if (bean != null) {
            Intent intent = new Intent();
            // The result's data URI and its IMAGE_URL extra are both set from bean.getUrl().
            Uri googleUri = Uri.parse(bean.getUrl());
            intent.setData(googleUri);
            intent.putExtra(FROM_GOOGLE, true);
            intent.putExtra(PAGE_URL, bean.getOriginalContextUrl());
            intent.putExtra(IMAGE_URL, bean.getUrl());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Log.d("GoogleSearchActivity", "setResult, bean == null: " + bean);
        }
    }

    private void startSearch() {
        String query = searchEditText.getText().toString();
        // The comparison ignores case, so typing "Cats" after "cats" starts nothing, and pressing
        // done again on the same text neither reruns nor resets the results.
        if (!query.equalsIgnoreCase(currentQuery)) {
            currentQuery = query;
            // Dropping the adapter makes the next task start at 0 and build a fresh adapter, which
            // replaces the old results in the grid.
            adapter = null;
            AnalyticsUtils.sendGoogleSearch(GoogleSearchActivity.this, currentQuery);
            new SearchAsyncTask(this).execute();
        }
    }

    private class SearchAsyncTask extends AsyncTask<Void, Void, GoogleImageSearchResponse> {
        /**
         * Shown next to the swipe spinner while each page loads.
         */
        private PlsWaitDialog dialog;

        public SearchAsyncTask(Context context) {
            dialog = new PlsWaitDialog(context);
        }

        @Override
        protected void onPreExecute() {
            Log.d("SearchAsyncTask.onPreExecute", "ENTRY");
            swipeLayout.setRefreshing(true);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(GoogleImageSearchResponse response) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.d("SearchAsyncTask.onPostExecute", "response = " + response);
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            if (response != null) {
                Log.d("SearchAsyncTask.onPostExecute", "response = " + response.getLov().length);
                // The adapter is created on the first response after a new query; if that response
                // is null it stays null, and the next pull starts again from 0.
                if (adapter == null) {
                    adapter = new GoogleImageBeanAdapter(GoogleSearchActivity.this);
                    GridViewWithHeaderAndFooter listView = (GridViewWithHeaderAndFooter) findViewById(R.id.list_view);
                    listView.setAdapter(adapter);
                }
                // If the first page brings 10 items, the footer and the bottom pull are shown, and
                // the next pull asks for results from start 10.
                if (response.getLov().length > 0) {
                    adapter.addAll(response.getLov());
                    adapter.notifyDataSetChanged();
                    moreView.setVisibility(View.VISIBLE);
                    swipeLayout.setEnabled(true);
                } else {
                    moreView.setVisibility(View.GONE);
                    swipeLayout.setEnabled(false);
                    // The empty view shows only when no earlier page left results in the grid.
                    if (adapter.isEmpty()) findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                }
            } else {
                // A null response means doInBackground caught an exception; the grid keeps what it
                // already showed.
                ToastUtils.show(getThisActivity(), R.string.generic_error_message);
            }
        }

        @Override
        protected void onCancelled(GoogleImageSearchResponse googleImageSearchResponse) {
            Log.d("SearchAsyncTask", "onCancelled.ENTRY");
            swipeLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            Log.d("SearchAsyncTask", "onCancelled.ENTRY");
            swipeLayout.setRefreshing(false);
        }

        @Override
        protected GoogleImageSearchResponse doInBackground(Void... params) {
            try {
                Log.d("SearchAsyncTask", "doInBackground.ENTRY");
                GoogleImageSearchService service = new GoogleImageSearchService();
                service.setQuery(currentQuery);
                // currentQuery and adapter are read here on the background thread, while the UI
                // thread may change them.
                service.setStart(adapter == null ? 0 : adapter.getCount());
                return service.execute();
            } catch (Exception e) {
                Log.d("SearchAsyncTask.doInBackground", "Exception = " + e, e);
                return null;
            } finally {
                Log.d("SearchAsyncTask.doInBackground", "EXIT");
            }
        }

    }

    private class GoogleImageBeanAdapter extends ArrayAdapter<GoogleImageBean> {
        private GoogleImageBeanAdapter(Context context) {
            // The layout resource is never used for drawing, because getView builds every cell
            // through GoogleImageHolder.
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GoogleImageHolder viewHolder;
            // the grid measures rows with the last view it was given, which can be its footer's cell
            if (convertView == null || !(convertView.getTag() instanceof GoogleImageHolder)) {
                viewHolder = new GoogleImageHolder(getContext());
            } else {
                viewHolder = (GoogleImageHolder) convertView.getTag();
            }
            GoogleImageBean data = getItem(position);
            viewHolder.setData(data, position);
            // Reusing a cell depends on its holder being stored in the view's tag.
            return viewHolder.view;
        }
    }

    private class GoogleImageHolder extends ViewHolder<GoogleImageBean> {

        public ImageView imageView;


        public GoogleImageHolder(Context context) {
            super(context, R.layout.google_image_item);
        }

        @Override
        public void onViewCreated(View view) {
            imageView = (ImageView) view.findViewById(R.id.image_view);
        }

        @Override
        public void setData(GoogleImageBean data, int position) {
            // Loads the image from the result's own URL into the cell; the position argument is
            // not used.
            GlideUtils.loadImage(context, data.getUrl(), imageView);
        }
    }
}
