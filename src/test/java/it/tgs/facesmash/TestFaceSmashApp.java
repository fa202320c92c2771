package it.tgs.facesmash;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests' device runs it: a device without Google Play services, where the
 * Facebook SDK's bind to them fails from the start. Its AsyncTasks run side by side, so that a
 * task still waiting on a finished test's main thread (an image that Glide was loading) does not
 * hold up the next tests' tasks.
 */
public class TestFaceSmashApp extends FaceSmashApp {

    @Override
    public void onCreate() {
        android.os.AsyncTask.setDefaultExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
