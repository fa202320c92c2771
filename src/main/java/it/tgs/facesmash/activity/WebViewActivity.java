/*
 * Shows the web page whose address is the string resource passed to newIntent, in a WebView that
 * fills the screen; the action bar's up button closes it.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, whose address is a string resource.
 */
public class WebViewActivity extends BaseActivity {

    private static final String URL_RES_ID = "url_res_id";

    public static Intent newIntent(Context context, @StringRes int url) {
        return new Intent(context, WebViewActivity.class).putExtra(URL_RES_ID, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayHomeAsUpEnabled(true);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The extra holds a string resource id, not the address itself, so the intent must come
        // from newIntent; without the extra the id read is 0.
        webView.loadUrl(getString(getIntent().getIntExtra(URL_RES_ID, 0)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply finishes this
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
