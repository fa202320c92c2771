package it.tgs.facesmash;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests' device runs it: a device without Google Play services, where the
 * Facebook SDK's bind to them fails from the start.
 */
public class TestFaceSmashApp extends FaceSmashApp {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
