/*
 * Shows a full-screen web ad and lets the page drive this fragment through callback URLs. Each
 * resume reloads the ad page with the app's version code and language. The page then navigates to
 * a custom callback scheme, which SpotWebViewClient intercepts. A setSkipTimer call stores the
 * skip delay and spot id, videoStart hides the spinner and starts a countdown on the close label,
 * and closeAdvertise reports a view and removes the fragment. The close label takes clicks only
 * after the countdown ends, and a click reports the close and removes the fragment.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.view.ProgressWheel;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.library.service.ServiceSession;
import it.tgs.library.util.Log;

public class SpotFragment extends Fragment implements View.OnClickListener {

    private String spotId;

    TextView closeView;
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_spot, container, false);

        closeView = (TextView) view.findViewById(R.id.close_view);

        webView = (WebView) view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // Script and autoplay are enabled because the page itself plays the video and issues the
        // callbacks. Clearing the cache makes every load fetch the page again.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.clearCache(true);

        webView.setWebViewClient(new SpotWebViewClient());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded with the fragment's lifecycle so the page's processing pauses while the
        // fragment is hidden.
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        ServiceSession serviceSession = ServiceSession.getCurrentSession(getActivity());
        String url = "https://www.spot-ads.example/adv?OS=ANDROID" +
                "&V=" +  String.valueOf(serviceSession.getVersionCode()) +
                "&language=" + serviceSession.getLanguage();

        // The page is loaded on every resume, not once, so returning to the fragment starts the ad
        // again from the beginning.
        webView.loadUrl(url);
    }

    private long closeDelay;

    public long getCloseDelay() {
        return closeDelay;
    }

    public void setCloseDelay(long closeDelay) {
        this.closeDelay = closeDelay;
        Log.d("SpotFragment.setCloseDelay", "closeDelay = " + closeDelay);
    }

    public String getSpotId() {
        return spotId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
        Log.d("SpotFragment.setSpotId", "spotId = " + spotId);
    }

    public void videoStarted() {
        Log.d("SpotFragment.videoStarted", "ENTRY");
        ProgressWheel progressWheel = (ProgressWheel) getView().findViewById(R.id.progress_wheel);
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);

        // The delay is read when the timer is built, so setSkipTimer must arrive before
        // videoStart. With closeDelay still 0 the timer finishes at once and Close is usable
        // immediately. Ticks are one second apart.
        CountDownTimer countDownTimer = new CountDownTimer(closeDelay, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time: 4999 ms left shows "Skip in 4".
                closeView.setText("Skip in " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // Clicks on the label do nothing until this point; only now does it become a
                // working close button.
                closeView.setOnClickListener(SpotFragment.this);
                closeView.setText("Close");
            }
        };
        countDownTimer.start();
    }

    public void videoStopped() {
        Log.d("SpotFragment.videoStopped", "ENTRY");
        closeFragment();
    }

    @Override
    public void onClick(View v) {
        Log.d("SpotFragment.onClick", "ENTRY");
        AnalyticsUtils.sendSpot(getActivity(), AnalyticsUtils.SpotAction.CLOSED, this.spotId);
        closeFragment();
    }

    private void closeFragment() {
        Log.d("SpotFragment.closeFragment", "ENTRY 2");
        // commit() schedules the removal rather than doing it at once. getActivity() is
        // dereferenced, so this works only while the fragment is attached.
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    private class SpotWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;

            Log.d("SpotWebViewClient.shouldOverrideUrlLoading", "url = " + url);
            Log.d("SpotWebViewClient.shouldOverrideUrlLoading", "getScheme() = " + Uri.parse(url).getScheme());

            Uri uri = Uri.parse(url);
            if (uri.getScheme().equalsIgnoreCase("FaceSmashCallback")) {
                String command = uri.getAuthority();
                Log.d("SpotWebViewClient.shouldOverrideUrlLoading", "command = " + command);

                if ("setSkipTimer".equals(command)) {
                    String seconds = uri.getQueryParameter("seconds");
                    Log.d("SpotWebViewClient.shouldOverrideUrlLoading", "seconds = '" + seconds + "'");
                    // Long.decode reads the seconds as decimal, or as hex with a 0x prefix, and
                    // the product is in milliseconds: seconds=5 gives a 5000 ms delay.
                    setCloseDelay((Long.decode(seconds)) * 1000);
                    String spotId = uri.getQueryParameter("spot_id");
                    Log.d("SpotWebViewClient.shouldOverrideUrlLoading", "spotId = " + spotId);
                    setSpotId(spotId);
                } else if ("videoStart".equals(command)) {
                    videoStarted();
                } else if ("closeAdvertise".equals(command)) {
                    AnalyticsUtils.sendSpot(getActivity(), AnalyticsUtils.SpotAction.VIEWED, spotId);
                    videoStopped();
                }

                // Every callback URL is consumed, unknown commands included, so the WebView never
                // tries to open the custom scheme.
                ret = true;
            }

            return ret;
        }
    }
}
