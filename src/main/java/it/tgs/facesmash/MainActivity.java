/*
 * Startup screen that kicks off tracking, requests the app's declared permissions and then runs a
 * one-off background setup before handing over to the home screen. Control flows from onCreate, or
 * onRequestPermissionsResult on API 23+, into setup(), which starts SetupTask and arms a delayed
 * progress indicator on the shared handler. SetupTask seeds bundled masks and accessories on first
 * launch, moves old gallery videos, triggers remote refreshes, and in onPostExecute calls
 * startHomeActivity, which cancels the pending indicator. In debug mode nothing starts
 * automatically: test buttons are shown and the user must press start.
 */
package it.tgs.facesmash;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.appnextsdk.AppnextTrack;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.tgs.facesmash.activity.HomeActivity;
import it.tgs.facesmash.activity.VideoRecorderActivity;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.ProgressWheel;
import it.tgs.facesmash.layout.view.TextureVideoView;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.service.GetAccessoryListService;
import it.tgs.facesmash.service.GetMaskListService;
import it.tgs.facesmash.service.GetUserVideoListService;
import it.tgs.facesmash.utils.FileUtils;
import it.tgs.facesmash.utils.PreferencesManager;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.fft.FaceTrackerJNI;
import it.tgs.library.glRecorder.VideoRecorder;
import it.tgs.library.model.DataAccessObject;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.AssetsManager;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;
import it.tgs.library.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash activity; any failure during setup is logged but still leads to the home screen.
 */
public class MainActivity extends Activity {

    /**
     * Wheel that is only made visible if setup takes longer than the delay set in setup().
     */
    private ProgressWheel progressBar;
    /**
     * Kept so onDestroy can cancel a still-running setup; reassigned on each setup() call.
     */
    private AsyncTask setupTask;
    /**
     * Holds the delayed show-progress runnable; startHomeActivity clears every callback on it.
     */
    private Handler handler;

    /**
     * Builds the version label, toggles debug UI and decides whether setup starts now or waits for
     * the permission result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity.onCreate", "savedInstanceState = " + savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tracking calls run before any layout lookup, on every creation including recreations
        // with a saved state.
        AppsFlyerLib.sendTracking(getApplicationContext());
        Log.d("MainActivity.onCreate", "AppsFlyerLib.sendTracking");

        AppnextTrack.track(this);
        Log.d("MainActivity.onCreate", "AppnextTrack.track");

        progressBar = (ProgressWheel) findViewById(R.id.progress_bar);
        String text = String.format(getString(R.string.version), FaceSmashApp.getVersionName(), FaceSmashApp.getVersionCode());
        // Debug builds show the test buttons, vibrate for 300 ms and append a marker to the
        // version text; setup is then left to onStartClick.
        if(FaceSmashApp.isDebugMode()){
            findViewById(R.id.test_btn_layout).setVisibility(View.VISIBLE);
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
            text+=" - DEBUG MODE -";
        } else {
            findViewById(R.id.test_btn_layout).setVisibility(View.GONE);
        }

        // On API 23+ setup is deferred to onRequestPermissionsResult; if the manifest declares no
        // permissions, no request is made and setup is not started from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                    // Requests every permission the package declares at once, with request code 0.
                    requestPermissions(packageInfo.requestedPermissions, 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MainActivity.onCreate", "android.content.pm.PackageManager.NameNotFoundException (Ma come sei arrivato qui?)= " + e, e);
            }
        } else if(!FaceSmashApp.isDebugMode()){
            // Below API 23 permissions are granted at install time, so setup can run immediately.
            setup();
        }

        ((TextView) findViewById(R.id.version_text_view)).setText(text);
    }

    /**
     * Checks the current state of each requested permission rather than reading grantResults, and
     * stops at the first one not granted.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts true, so an empty permissions array counts as granted and proceeds to setup.
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            Log.d("MainActivity.onRequestPermissionsResult", "grantResult = " + permission);
            permissionsGranted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!permissionsGranted) {
                break;
            }
        }
        Log.d("SplashPageActivity.onRequestPermissionsResult", "permissionsGranted = " + permissionsGranted);
        // With any permission missing only a toast is shown; setup is not started and the screen
        // stays put.
        if (!permissionsGranted) {
            ToastUtils.show(this, "PERMISSION_MANDATORY");
        } else if(!FaceSmashApp.isDebugMode()) {
            setup();
        }
    }

    /**
     * Debug helper: reports detector initialisation and one face check as toasts; nothing is shown
     * if initDetector returns false.
     */
    void testFaceTracker() {
        final FaceTrackerJNI faceTrackerJNI = new FaceTrackerJNI();
        String modelPath = AssetsManager.getAssetPath(this, "model");
        if (faceTrackerJNI.initDetector(modelPath)) {
            Toast.makeText(this, "Init detector", Toast.LENGTH_SHORT).show();
            boolean faceDetected = faceTrackerJNI.faceDetected();
            Toast.makeText(this, "Face detected: " + faceDetected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Debug helper that streams a fixed remote video through TextureVideoView with standard media
     * controls.
     */
    private void setupVideoView() {
        TextureVideoView textureVideoView = (TextureVideoView) findViewById(R.id.video_view);

        MediaController mediaController = new MediaController(this);
        mediaController.setMediaPlayer(textureVideoView);
        textureVideoView.setMediaController(mediaController);
        // Builds the stream URL from the configured host, the utility service path and a fixed
        // video id.
        String url = RemoteService.serviceUrl(FaceSmashApp.serviceHost(), "utility", "getVideoStream?videoId=289");
        textureVideoView.setVideoPath(url);

        textureVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Toast.makeText(MainActivity.this, "onPrepared", Toast.LENGTH_SHORT).show();
                mp.start();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        textureVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("it.tgs.facesmash.MainActivity", "onError, what: " + what + " extra: " + extra);
                Toast.makeText(MainActivity.this, "onError, what: " + what + " extra: " + extra, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Google Play Services availability is rechecked on every resume, so the error dialog can
     * reappear each time until resolved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        checkGooglePlayVersion();
        Log.d("MainActivity.onResume", "AppEventsLogger.activateApp()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        Log.d("MainActivity.onPause", "AppEventsLogger.deactivateApp()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("it.tgs.facesmash.MainActivity", "onStop");
    }

    /**
     * Cancels setup only while it is running; a finished task leaves onPostExecute to its normal
     * path.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("it.tgs.facesmash.MainActivity", "onDestroy");
        if(setupTask != null && setupTask.getStatus() == AsyncTask.Status.RUNNING) {
            setupTask.cancel(true);
        }
    }

    /**
     * Returns whether Play Services is usable; callers here ignore the result and rely on the
     * dialog.
     */
    private boolean checkGooglePlayVersion() {
        boolean result = true;

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            result = false;
            // Request code -1 is passed, so no activity result is tied to the dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, -1).show();
        }

        return result;
    }

    /**
     * Debug buttons: one tries loading the native tracker library, the other opens the recorder
     * for a fixed id.
     */
    public void onTestClick(View view) {
        if (view.getId() == R.id.test_camera) {
            try {
                String libraryName = "FaceTracker_32_17";

                android.util.Log.d("FaceTrackerJNI", "loadLibrary libraryName= " + libraryName);

                // UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly
                // in the multi-catch.
                System.loadLibrary(libraryName);

                android.util.Log.d("FaceTrackerJNI", "loadLibrary OK");
            } catch (Exception | UnsatisfiedLinkError e) {
                Log.e("MainActivity.onTestClick", "loadLibrary java.lang.Exception = " + e, e);
            }
        }
        if (view.getId() == R.id.test_recorder) {
            Intent intent = VideoRecorderActivity.newIntent(this, 402L);
            startActivity(intent);

        }
    }

    /**
     * Moves each video from the old gallery directory into the current video directory, renaming
     * it from its modification time; called on the setup thread.
     */
    private void portingOldGallery() throws IOException {
        File oldGallery = ContentFacade.getOldGalleryDir(this);
        Log.d("MainActivity.portingOldGallery", "oldGallery = " + oldGallery);
        if(oldGallery.exists()){
            Log.d("MainActivity.portingOldGallery", "Spostamento Old Gallery");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            File newGallery = ContentFacade.getVideoDir();
            File[] oldVideos = oldGallery.listFiles();
            // Each file is handled on its own; a failure skips that file and leaves the original
            // in place.
            for (File oldVideo : oldVideos) {
                Log.d("MainActivity.portingOldGallery", "oldVideo = " + oldVideo);
                long lastModify = oldVideo.lastModified();
                Log.d("MainActivity.portingOldGallery", "lastModify = " + lastModify);
                // Name is "video_" plus the timestamp as yyyyMMdd_HHmmss plus ".mp4", so two files
                // modified in the same second map to the same name.
                File newVideo = new File(newGallery, "video_" + dateFormat.format(new Date(lastModify)) + ".mp4");
                Log.d("MainActivity.portingOldGallery", "newVideo = " + newVideo);
                try {
                    boolean createNewFile = newVideo.createNewFile();
                    Log.d("MainActivity.portingOldGallery", "createNewFile = " + createNewFile);
                    // createNewFile returns false when the name already exists, so the second of
                    // two same-second files is skipped and stays in the old gallery.
                    if(!createNewFile){
                        continue;
                    }
                } catch (IOException e) {
                    Log.d("MainActivity.portingOldGallery", "createNewFile IOException = " + e);
                    continue;
                }
                boolean lastModifyResult = newVideo.setLastModified(lastModify);
                Log.d("MainActivity.portingOldGallery", "lastModifyResult = " + lastModifyResult);
                // Timestamp is set before copying; whether the copy keeps it depends on
                // FileUtils.copyFile.
                boolean copy = FileUtils.copyFile(oldVideo, newVideo);
                Log.d("MainActivity.portingOldGallery", "copy = " + copy);
                // The old file is deleted only after a successful copy; on failure the empty or
                // partial new file is removed so a later run can retry.
                if(copy){
                    boolean deleted = oldVideo.delete();
                    Log.d("MainActivity.portingOldGallery", "deleted = " + deleted);
                } else {
                    boolean deletedNewVideo = newVideo.delete();
                    Log.d("MainActivity.portingOldGallery", "deletedNewVideo = " + deletedNewVideo);
                }
            }
        } else {
            Log.d("MainActivity.portingOldGallery", "getOldGalleryDir gia spostata");
        }
    }

    /**
     * Manual start used in debug mode, where onCreate and the permission callback skip setup.
     */
    public void onStartClick(View view) {
        Log.d("MainActivity.onStartClick", "view = " + view);
        setup();
    }

    /**
     * Starts SetupTask and schedules the progress wheel to appear after 5000 ms; if setup finishes
     * within 3 s, startHomeActivity removes the callback and the wheel never shows.
     */
    private void setup() {
        setupTask = new SetupTask().execute();
        // Runs on the main thread through the handler; the null check and catch keep a late run
        // from crashing.
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    Log.d("MainActivity.run", "ENTRY");
                    if(progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    Log.d("MainActivity.run", "EXIT");
                } catch(Exception e) {
                    Log.d("MainActivity.run", "Exception = " + e);
                }
            }
        };

        handler = new Handler();
        // A new Handler replaces the field on every call, so only the latest one is cleared by
        // startHomeActivity.
        handler.postDelayed(r, 5000);
    }

    /**
     * Clears the delayed progress runnable, then opens the home screen.
     */
    private void startHomeActivity() {
        if(handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null); //All
        }
        Intent intent = HomeActivity.newIntent(this);
        startActivity(intent);

        // In debug mode this screen stays in the back stack so the test buttons remain reachable.
        if(!FaceSmashApp.isDebugMode()) {
            finish();
        }
    }

    /**
     * Runs the setup steps off the main thread and returns any failure instead of throwing; steps
     * share one try block, so a failure skips all later steps.
     */
    private class SetupTask extends AsyncTask<Void, Void, Throwable> {

        /**
         * Order: encoder check, first-launch seeding, gallery migration, mask and accessory
         * refresh, user video refresh.
         */
        @Override
        protected Throwable doInBackground(Void... params) {
            Throwable throwable = null;
            try {

                // Probes the encoder at 480x640 once; the result is only logged and the flag is
                // set regardless of outcome.
                if (!UserManager.getInstance(MainActivity.this).isEncoderValidated()) {
                    boolean isMediaCodecAvailable = VideoRecorder.isMediaCodecAvailable(MainActivity.this, 480, 640);
                    Log.i("SetupTask", "isMediaCodecAvailable: " + isMediaCodecAvailable);
                    UserManager.getInstance(MainActivity.this).setEncoderValidated(true);
                }

                // First-launch seeding inserts the "my masks" category and then the bundled masks
                // and accessories; both helpers swallow their own exceptions.
                if(UserManager.getInstance(MainActivity.this).isFirstLaunch()) {
                    DatabaseHelper databaseHelper = DatabaseHelper.instance(MainActivity.this);
                    DataAccessObject<CategoryEntity> categoryDao = databaseHelper.getDAO(CategoryEntity.class);
                    categoryDao.insert(CategoryEntity.getMyMasksCategory(MainActivity.this));

                    setupBaseMask();
                    setupBaseAccessories();
                }

                // IOException from the migration ends the task here and is returned to
                // onPostExecute.
                portingOldGallery();

                // Refresh services are only started here; their completion is not awaited before
                // the home screen opens.
                if(PreferencesManager.getInstance(MainActivity.this).isAutoRefreshMasks()) {
                    new GetMaskListService(MainActivity.this)
                            .setWithCategories(true)
                            .execute();
                    new GetAccessoryListService(MainActivity.this)
                            .setWithCategories(true)
                            .execute();
                }

                if(UserManager.getInstance(MainActivity.this).isUserLoggedIn()) {
                    long userId = UserManager.getInstance(MainActivity.this).getUserId();
                    new GetUserVideoListService(MainActivity.this, userId).execute();
                }
            } catch (Throwable t) {
                // Throwable is captured so even Errors reach onPostExecute and the app still moves
                // on.
                throwable = t;
            }
            return throwable;
        }

        /**
         * Runs on the main thread; the result is only logged, and the home screen opens whether
         * setup failed or not.
         */
        @Override
        protected void onPostExecute(Throwable throwable) {
            Log.i("SetupThread.onPostExecute", "throwable = " + throwable, throwable);
            if(progressBar.isSpinning()){
                progressBar.stopSpinning();
            }
            startHomeActivity();
        }

        /**
         * Loads the bundled mask list as if it were a successful server response, then copies each
         * bundled mask folder into the models directory.
         */
        private void setupBaseMask(){
            try {
                String jsonString = StringUtils.readFromAsset("base_masks.json", MainActivity.this);
                JSONObject response = new JSONObject(jsonString);
                JSONObject extra = response.optJSONObject("extra");
                JSONArray data = response.optJSONArray("data");
                // The JSON is passed with SUCCESS_RESPONSE so the service's own parsing stores the
                // entries without calling execute().
                new GetMaskListResponseParser(MainActivity.this).parseResult(RemoteService.SUCCESS_RESPONSE, data, extra);

                String assetsAbsolutePath = AssetsManager.getAbsolutePath();
                Log.d("SetupTask.setupBaseMask", "assetsAbsolutePath = " + assetsAbsolutePath);
                File srcRootFolder = new File(assetsAbsolutePath, "base_masks");
                Log.d("SetupTask.setupBaseMask", "srcRootFolder = " + srcRootFolder);
                File dstRootFolder = ContentFacade.getModelsDir(MainActivity.this);
                Log.d("SetupTask.setupBaseMask", "dstRootFolder = " + dstRootFolder);
                // Each subdirectory of base_masks becomes a folder of the same name under the
                // models directory.
                File[] srcFolders = srcRootFolder.listFiles();
                for (File srcFolder : srcFolders) {
                    // Plain files at the root are skipped; only folders are copied.
                    if (!srcFolder.isFile()) {
                        Log.d("SetupTask.setupBaseMask", "srcFolder = " + srcFolder);
                        File dstFolder = new File(dstRootFolder, srcFolder.getName());
                        Log.d("SetupTask.setupBaseMask", "dstFolder = " + dstFolder);
                        FileUtils.copy(srcFolder, dstFolder);

                        // Each copied folder's model.png is duplicated as its preview file.
                        File modelFile = new File(dstFolder, "model.png");
                        Log.d("SetupTask.setupBaseMask", "modelFile = " + modelFile);
                        File previewFile = ContentFacade.getPreviewFile(dstFolder);
                        Log.d("SetupTask.setupBaseMask", "previewFile = " + previewFile);
                        FileUtils.copy(modelFile, previewFile);
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed so the accessory seeding and later steps still
                // run.
                Log.e("SetupTask.setupBaseMask", "e = " + e, e);
            }
        }

        /**
         * Same flow as setupBaseMask, using the accessory JSON, the base_accessories folder and
         * the accessory parser.
         */
        private void setupBaseAccessories() {
            try {
                String jsonString = StringUtils.readFromAsset("base_accessories.json", MainActivity.this);
                JSONObject response = new JSONObject(jsonString);
                JSONObject extra = response.optJSONObject("extra");
                JSONArray data = response.optJSONArray("data");
                new GetAccessoryResponseParser(MainActivity.this).parseResult(RemoteService.SUCCESS_RESPONSE, data, extra);

                String assetsAbsolutePath = AssetsManager.getAbsolutePath();
                Log.d("SetupTask.setupBaseAccessories", "assetsAbsolutePath = " + assetsAbsolutePath);
                File srcRootFolder = new File(assetsAbsolutePath, "base_accessories");
                Log.d("SetupTask.setupBaseAccessories", "srcRootFolder = " + srcRootFolder);
                File dstRootFolder = ContentFacade.getModelsDir(MainActivity.this);
                Log.d("SetupTask.setupBaseAccessories", "dstRootFolder = " + dstRootFolder);
                File[] srcFolders = srcRootFolder.listFiles();
                for (File srcFolder : srcFolders) {
                    if (!srcFolder.isFile()) {
                        Log.d("SetupTask.setupBaseAccessories", "srcFolder = " + srcFolder);
                        File dstFolder = new File(dstRootFolder, srcFolder.getName());
                        Log.d("SetupTask.setupBaseAccessories", "dstFolder = " + dstFolder);
                        FileUtils.copy(srcFolder, dstFolder);

                        File modelFile = new File(dstFolder, "model.png");
                        Log.d("SetupTask.setupBaseAccessories", "modelFile = " + modelFile);
                        File previewFile = ContentFacade.getPreviewFile(dstFolder);
                        Log.d("SetupTask.setupBaseAccessories", "previewFile = " + previewFile);
                        FileUtils.copy(modelFile, previewFile);
                    }
                }
            } catch (Exception e) {
                Log.e("SetupTask.setupBaseAccessories", "e = " + e, e);
            }
        }
    }

    /**
     * Declares parseResult public and only delegates, so SetupTask can feed bundled JSON through
     * the mask service's parsing.
     */
    private class GetMaskListResponseParser extends GetMaskListService {
        public GetMaskListResponseParser(Context context) {
            super(context);
        }

        /**
         * Delegates unchanged; the return value is Void and is ignored by the caller.
         */
        @Override
        public Void parseResult(RemoteService.Response<Void> voidResponse, JSONArray results, JSONObject jResponse) throws JSONException {
            return super.parseResult(voidResponse, results, jResponse);
        }
    }

    /**
     * Accessory counterpart of GetMaskListResponseParser, used by setupBaseAccessories.
     */
    private class GetAccessoryResponseParser extends GetAccessoryListService {
        public GetAccessoryResponseParser(Context context) {
            super(context);
        }

        @Override
        public Void parseResult(RemoteService.Response<Void> voidResponse, JSONArray results, JSONObject jResponse) throws JSONException {
            return super.parseResult(voidResponse, results, jResponse);
        }
    }
}
