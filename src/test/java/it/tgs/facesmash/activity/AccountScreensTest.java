/*
 * Drives the account screens under Robolectric against a stub server that each test starts in
 * setUp and stops in tearDown. Each test builds an activity, types into its fields or clicks its
 * buttons, and then checks the toasts, the started intents, the login held by UserManager or what
 * the server recorded. Server calls complete off the main thread, so results are polled with
 * TestApp.waitUntil instead of being read straight after a click. Tests that need a logged-out
 * start register a user and then call logout.
 */
package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import it.tgs.facesmash.R;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.layout.fragment.SettingsFragment;
import it.tgs.facesmash.layout.view.DotPageIndicator;
import it.tgs.facesmash.service.LoginUserService;
import it.tgs.facesmash.utils.PreferencesManager;
import it.tgs.facesmash.utils.UserManager;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, registration, profile edit, settings, tutorial and web pages, through their screens.
 */
@RunWith(TestRunner.class)
public class AccountScreensTest {

    /**
     * Set fresh in setUp. Tests also use it to change an account (expireEmail) and to read what it
     * received (getPasswordResets).
     */
    private FaceSmashServer server;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the text directly, with no key events. The id must name an EditText on the activity, or
     * the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Polls until the latest toast shows the given string resource, and returns false if waitUntil
     * gives up. Reading the toast at once would see an earlier toast or none, because the login
     * reply arrives later. Each step of logIn expects a different message, so each wait tells its
     * step apart.
     */
    private static boolean toastIs(Activity activity, int message) throws Throwable {
        return TestApp.waitUntil(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logIn() throws Throwable {
        User user = TestApp.register("mario");
        UserManager.getInstance(TestApp.context()).logout(TestApp.context());
        // The intent the login screen starts once login succeeds; logInGoesOnToTheNextScreen
        // checks that it is started.
        Intent next = new Intent(TestApp.context(), SmashActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(TestApp.context(), next)).setup().get();

        type(login, R.id.username_view, "mario");
        // A wrong password must give login_failed and leave nobody logged in.
        type(login, R.id.password_view, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(toastIs(login, R.string.login_failed));
        assertFalse(UserManager.getInstance(login).isUserLoggedIn());

        // With the right password, the server's expired-email state turns the reply into the
        // email_expired toast.
        server.expireEmail("mario");
        type(login, R.id.password_view, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(toastIs(login, R.string.email_expired));

        // Forgot-password uses the username still in the field, so the server records exactly one
        // reset, for "mario", printed as "[mario]".
        login.findViewById(R.id.btn_forgot_password).performClick();
        assertTrue(toastIs(login, R.string.password_reset_sent));
        assertEquals("[mario]", server.getPasswordResets().toString());
    }

    @Test
    public void logInGoesOnToTheNextScreen() throws Throwable {
        TestApp.register("luigi");
        UserManager.getInstance(TestApp.context()).logout(TestApp.context());
        Intent next = new Intent(TestApp.context(), SmashActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(TestApp.context(), next)).setup().get();
        type(login, R.id.username_view, "luigi");
        type(login, R.id.password_view, "secret1");
        ((CheckBox) login.findViewById(R.id.remember_me_view)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();

        // A successful login finishes the screen, but only after the reply arrives, so the test
        // waits for isFinishing before reading the stored user and the next activity.
        assertTrue(TestApp.waitUntil(login::isFinishing));
        assertEquals("luigi", UserManager.getInstance(login).getUserName());
        assertEquals("secret1", UserManager.getInstance(login).getPassword());
        assertEquals(SmashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerWithACroppedPictureThenSeeTheProfile() throws Throwable {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.btn_pick_photo).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(registration).getNextStartedActivityForResult();
        // The photo button starts a picker for result, and the test checks the request code it
        // uses.
        assertEquals(9162, chooser.requestCode);

        // Returns a picked content URI. The screen then starts CropImageActivity with an "output"
        // extra that names the file it expects the crop to write.
        shadowOf(registration).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picture/1")));
        Intent crop = shadowOf(registration).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The test writes a 40x40 JPEG at that output path itself and then returns the crop
        // result, so the registration screen finds a real cropped file.
        File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(registration).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", Uri.fromFile(cropped)));

        type(registration, R.id.username_view, "anna");
        type(registration, R.id.email_view, "anna@example.com");
        type(registration, R.id.password_view, "secret1");
        type(registration, R.id.confirm_password_view, "secret1");
        // Clicking the terms link ticks tc_CheckBox, as privacyAndTermsOpenTheirPages confirms,
        // before register is pressed.
        registration.findViewById(R.id.tc_TextView).performClick();
        registration.findViewById(R.id.privacy_TextView).performClick();
        registration.findViewById(R.id.btn_register).performClick();

        // A successful registration logs the new user in; the wait covers the server round trip.
        assertTrue(TestApp.waitUntil(() -> UserManager.getInstance(TestApp.context()).isUserLoggedIn()));
        User user = UserManager.getInstance(TestApp.context()).getUser();
        assertEquals("anna", user.getUserName());
        // The profile image URL ends in getProfilePicture for the new user's id, which shows the
        // cropped picture went with the registration.
        assertTrue(user.getImageUrl().endsWith("getProfilePicture?userId=" + user.getId()));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(0);
        // The profile page's views appear only after layout, so each poll lays the activity out
        // again, and the name view may be null on early passes.
        assertTrue(TestApp.waitUntil(() -> {
            TextView name = (TextView) TestApp.layOut(home).findViewById(R.id.username_view);
            return name != null && "anna".equals(name.getText().toString());
        }));
    }

    @Test
    public void theFacebookPrefillOpensFacebooksLoginAndSurvivesACancel() throws Throwable {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The Facebook button starts the Facebook SDK's login activity for result. A cancel is
        // then fed back, and settle runs any pending callbacks before the asserts: the screen must
        // stay open and the email field stay empty.
        registration.findViewById(R.id.btn_fb_login).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        shadowOf(registration).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        TestApp.settle();
        assertFalse(registration.isFinishing());
        assertEquals("", ((EditText) registration.findViewById(R.id.email_view)).getText().toString());
    }

    @Test
    public void anEditedProfileReachesTheServer() throws Throwable {
        TestApp.register("anna");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit, R.id.email_view, "anna.new@example.com");
        // The date and country callbacks are called directly, skipping their pickers; the Locale
        // carries only the country code "IT".
        edit.onDateSet(0, "1990-01-31");
        edit.onSelectedCountry(new java.util.Locale("", "IT"));
        edit.findViewById(R.id.btn_save).performClick();

        assertTrue(TestApp.waitUntil(edit::isFinishing));
        User saved = new LoginUserService(TestApp.context(), "anna", "secret1").execute().data;
        assertEquals("anna.new@example.com", saved.getEmail());
        assertEquals("1990-01-31", saved.getBirthDate());
        assertEquals("IT", saved.getCountry());
        assertEquals("anna.new@example.com", UserManager.getInstance(edit).getEmail());
    }

    @Test
    public void eachSettingChangesThePreferences() throws Throwable {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Preferences are changed through the fragment's CheckBoxPreference objects and read back
        // through PreferencesManager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        PreferencesManager preferences = PreferencesManager.getInstance(settings);
        // Defaults: the wizard, noise reduction and mask auto-refresh are on, and HD video is off.
        assertTrue(preferences.isWizardEnabled() && preferences.isBackgroundNoisesReduced() && preferences.isAutoRefreshMasks());
        assertFalse(preferences.isVideoHDEnabled());

        // Each of the four boxes is flipped once. Every stored flag must follow its box, so the
        // three defaults turn off and HD turns on.
        for (String key : new String[]{SettingsFragment.KEY_PREF_RESET_WIZARD, SettingsFragment.KEY_PREF_REDUCE_NOISES,
                SettingsFragment.KEY_PREF_AUTOREFRESH_MASKS, SettingsFragment.KEY_PREF_VIDEO_QUALITY}) {
            CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(key);
            preference.setChecked(!preference.isChecked());
        }
        assertFalse(preferences.isWizardEnabled() || preferences.isBackgroundNoisesReduced() || preferences.isAutoRefreshMasks());
        assertTrue(preferences.isVideoHDEnabled());
    }

    @Test
    public void theTutorialPages() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, TutorialActivity.newIntent(TestApp.context())).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        DotPageIndicator indicator = (DotPageIndicator) tutorial.findViewById(R.id.page_indicator);
        // Three pages. Moving the pager to index 2, the last page, must move the dot indicator
        // with it.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(2, indicator.getCurrentItem());
        tutorial.findViewById(R.id.btn_close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void privacyAndTermsOpenTheirPages() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Each link starts WebViewActivity. The test builds that activity from the started intent
        // and reads the URL last loaded by the WebView, which is the first child of
        // base_content_view; each link must load its own asset page.
        for (int link : new int[]{R.id.privacy_TextView, R.id.tc_TextView}) {
            registration.findViewById(link).performClick();
            Intent page = shadowOf(registration).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(R.id.base_content_view)).getChildAt(0);
            String url = shadowOf(view).getLastLoadedUrl();
            assertEquals(link == R.id.privacy_TextView ? "file:///android_asset/pages/privacy.html" : "file:///android_asset/pages/terms.html", url);
        }
        // Clicking the terms link also ticks the terms box. The null check shows that each click
        // started only one activity.
        assertTrue(((CheckBox) registration.findViewById(R.id.tc_CheckBox)).isChecked());
        assertNull(shadowOf(registration).getNextStartedActivity());
    }
}
