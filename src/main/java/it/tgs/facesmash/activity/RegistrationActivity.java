/*
 * Runs the sign-up screen. The user fills in username, email, password, confirmation, birth date,
 * video language and an optional photo, or a Facebook login prefills name, email, profile link and
 * photo; checkFields then validates the form and startRegistrationService sends it. The photo path
 * travels as a view tag on the picture button: it is set after cropping a picked image or after
 * downloading the Facebook picture, and the register click reads it back. Birth date, preferred
 * locale and Facebook link are kept in fields between callbacks. On success the returned user and
 * typed password are stored, and the activity navigates up to the caller's intent or to home.
 */
package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.soundcloud.android.crop.Crop;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Language;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.adapter.LanguageListAdapter;
import it.tgs.facesmash.layout.fragment.DatePickerFragment;
import it.tgs.facesmash.layout.view.CircleImageView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.service.FacebookSignUpService;
import it.tgs.facesmash.service.RegisterUserService;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.facesmash.utils.BirthDateUtils;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.facesmash.utils.Validator;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.ConnectivityUtils;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;
import it.tgs.library.util.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class RegistrationActivity extends BaseActivity
        implements DatePickerFragment.OnDatePickerFragmentListener {

    /**
     * Plain intent with no input_intent extra, so a successful registration navigates up to
     * HomeActivity.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, RegistrationActivity.class);
    }

    /**
     * Stores the given intent under input_intent, which onSuccess reads back to navigate up to it
     * instead of home after registration.
     */
    public static Intent newIntent(Context context, Intent intent) {
        return new Intent(context, RegistrationActivity.class).putExtra("input_intent", intent);
    }

    /**
     * Server-formatted birth date set by onDateSet. It stays null until a date is picked; while
     * null it is not sent, and the picker opens with a null hint.
     */
    private String birthDate;
    /**
     * Defaults to Italian, so a locale is sent even if the language dialog is never opened; the
     * dialog's choice replaces it.
     */
    private Language preferredLocale = Language.ITALIAN;
    /**
     * Set only by a successful Facebook login and null otherwise, in which case no Facebook URL is
     * set on the registration.
     */
    private String facebookLink;

    /**
     * Created in onCreate and handed to the Facebook sign-up; onActivityResult forwards every
     * result to it so the login callbacks can fire.
     */
    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward the results to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);

        Log.d("RegistrationActivity", "onActivityResult: " + requestCode + ", resultCode: " + resultCode + ", intent: " + data);

        // The photo chooser is started with REQUEST_PICK in onClick. A picked photo goes straight
        // to cropping, with the temp picture file as output.
        if (Crop.REQUEST_PICK == requestCode && Activity.RESULT_OK == resultCode) {
            // CHOOSER
            Uri photoUri = data.getData();
            if (photoUri != null) {
                Log.d("RegistrationActivity", "onActivityResult (line 57): " + photoUri);

                // The crop output is written to the temp picture file from ContentFacade; its path
                // comes back in the crop result below.
                final Uri outputUri = Uri.fromFile(ContentFacade.getTempPictureFile(this));
                startActivityForResult(CropImageActivity.newIntent(this, photoUri, outputUri), Crop.REQUEST_CROP);
            }
        }
        // The crop is started above with REQUEST_CROP. On success the cropped path is stored as a
        // view tag, and registration reads it back from there. A RESULT_ERROR only shows the crop
        // error toast.
        if (Crop.REQUEST_CROP == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // CROP
                final Uri photoUri = CropImageActivity.getCroppedImageUri(data);
                // A null cropped URI leaves the previous tag and picture in place.
                if (photoUri != null) {
                    String imagePath = photoUri.getPath();
                    CircleImageView userIconView = (CircleImageView) findViewById(R.id.btn_pick_photo);
                    // This tag is the only link between the cropped picture and the register
                    // click; without it no picture is passed to the service.
                    userIconView.setTag(R.id.tag_picture_path, imagePath);
                    BitmapUtils.loadImage(photoUri.getPath(), userIconView);
                }
            }
            // Checked apart from RESULT_OK; a cancelled crop matches neither branch and changes
            // nothing.
            if (Crop.RESULT_ERROR == resultCode) {
                ToastUtils.show(this, R.string.crop_result_error);
                Log.d("RegistrationActivity", "onActivityResult.Crop.RESULT_ERROR: Intent:" + data);
            }
        }
    }

    // Date picker listener
    @Override
    public void onDateSet(long dateToMillis, String birthDateHint) {
        // Keeps two formats of the same instant: the server string stays in birthDate for
        // registration, and the display string is only shown in the field. The birthDateHint
        // argument is not used here.
        birthDate = BirthDateUtils.formatForServer(dateToMillis);
        EditText birthDateView = (EditText) findViewById(R.id.birthdate_view);
        birthDateView.setText(BirthDateUtils.formatForView(dateToMillis));
    }

    // Listener
    public void onClick(View view) {
        // Dispatches by view id; ids not listed fall through and do nothing.
        switch (view.getId()) {
            case R.id.btn_pick_photo:
                startActivityForResult(IntentUtils.getPhotoChooserIntent(this), Crop.REQUEST_PICK);
                break;
            case R.id.birthdate_view:
                showBirthdatePickerDialog(birthDate);
                break;
            case R.id.language_view:
                showChoosePreferredLocaleDialog();
                break;
            case R.id.tc_TextView:
                // Opening the terms page ticks the terms checkbox at once, so viewing the page is
                // enough for the terms check in checkFields.
                startActivity(WebViewActivity.newIntent(this, R.string.terms_and_conditions_url));
                ((CheckBox) findViewById(R.id.tc_CheckBox)).setChecked(true);
                break;
            case R.id.privacy_TextView:
                // Same as the terms case: viewing the privacy page ticks the privacy checkbox.
                startActivity(WebViewActivity.newIntent(this, R.string.privacy_url));
                ((CheckBox) findViewById(R.id.privacy_CheckBox)).setChecked(true);
                break;
            case R.id.btn_fb_login:
                // Connectivity is checked before the Facebook flow starts; without a connection
                // only the internet alert is shown.
                if (ConnectivityUtils.isInternetAvail(this))
                    signUpWithFacebook();
                else
                    DialogUtils.showInternetAlert(this);
                break;
            case R.id.btn_register:
                // Nothing is sent unless every check in checkFields passes; checkFields shows the
                // failures itself.
                if (checkFields()) {
                    File imageFile = null;
                    String username = extractString(R.id.username_view);
                    Log.d("RegistrationActivity", "username = " + username);
                    String email = extractString(R.id.email_view);
                    Log.d("RegistrationActivity", "email = " + email);
                    String password = extractString(R.id.password_view);
                    // The language field is read only for logging; the value actually sent is
                    // preferredLocale.
                    String language = extractString(R.id.language_view);
                    Log.d("RegistrationActivity", "language = " + language);
                    // Reads back the path tag set after cropping or after the Facebook photo
                    // download. It is null when no photo was chosen, and then imageFile stays null
                    // and no picture is set.
                    String imagePath = (String) findViewById(R.id.btn_pick_photo).getTag(R.id.tag_picture_path);
                    if (imagePath != null) {
                        imageFile = new File(imagePath);
                        // A missing file is only logged; the File is still passed on.
                        if (!imageFile.exists()) {
                            Log.d("RegistrationActivity", "imageFile not exist: ");
                        }
                    }
                    Log.d("RegistrationActivity", "imageFile = " + imageFile);

                    startRegistrationService(username, password, email, birthDate, imageFile,
                            facebookLink, preferredLocale);
                }
        }
    }

    // Show preferred video language choose dialog
    private void showChoosePreferredLocaleDialog() {
        // The tapped item is stored in preferredLocale and its displayName shown in the language
        // field; dismissing the dialog keeps the previous choice.
        final LanguageListAdapter adapter = new LanguageListAdapter(this, Language.PREFERRED_LOCALES);
        new AlertDialog.Builder(this)
                .setTitle(R.string.preferred_video_language)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferredLocale = adapter.getItem(which);
                        inflateString(R.id.language_view, preferredLocale.displayName);
                    }
                })
                .show();
    }

    /**
     * The tag lookup stops repeated taps from stacking a second picker while one is showing. The
     * hint is the server-format birthDate, which is null before any pick.
     */
    private void showBirthdatePickerDialog(String birthDateHint) {
        // show only when needed
        if (getFragmentManager().findFragmentByTag("date_picker") == null)
            new DatePickerFragment()
                    .setDate(birthDateHint)
                    .show(getFragmentManager(), "date_picker");
    }

    /**
     * Requests the public_profile and email permissions and runs the login through
     * callbackManager, whose results arrive via onActivityResult. On login it fills the username
     * and email fields, keeps the profile link and downloads the profile picture in the
     * background. Errors and cancellations are only logged.
     */
    private void signUpWithFacebook() {
        new FacebookSignUpService(this, new FacebookSignUpService.OnFacebookListener() {
            @Override
            public void onUserLoggedIn(User user) {
                inflateString(R.id.username_view, user.getUserName());
                inflateString(R.id.email_view, user.getEmail());
                facebookLink = user.getFacebookLink();
                loadIconFromUrl(user.getImageUrl(), ContentFacade.getTempPictureFile(RegistrationActivity.this));
            }

            @Override
            public void onUserLoggedError(Throwable throwable) {
                Log.w("RegistrationActivity", "onError: " + throwable, throwable);
            }

            @Override
            public void onUserLoggedCanceled() {
                Log.d("RegistrationActivity", "onCancel");
            }
        })
                .setPermissions("public_profile", "email")
                .execute(callbackManager);
    }

    /**
     * Casts to EditText, so fieldId must name an EditText in the current layout.
     */
    private void inflateString(int fieldId, String value) {
        EditText editText = (EditText) findViewById(fieldId);
        editText.setText(value);
    }

    private String extractString(int fieldId) {
        EditText editText = (EditText) findViewById(fieldId);
        return editText.getText().toString();
    }

    /**
     * Returns false for a missing view or one that is not a CheckBox, and checkFields treats that
     * as unticked.
     */
    private boolean isChecked(int fieldId) {
        View v = findViewById(fieldId);
        return v instanceof CheckBox ? ((CheckBox) v).isChecked() : false;
    }


    /**
     * Runs every check instead of stopping at the first failure, so each invalid field gets the
     * error icon and every message is collected. Passing 0 to setErrorState clears an icon left on
     * a field that is now valid. Example: an empty username and a mismatched confirmation give two
     * messages joined by a newline in one long toast, and the method returns false.
     */
    private boolean checkFields() {
        ArrayList<String> errorMessages = new ArrayList<>();

        if (!isChecked(R.id.tc_CheckBox))
            setErrorState(R.string.mandatory_tc, (TextView) findViewById(R.id.tc_TextView),
                    errorMessages);
        else
            setErrorState(0, (TextView) findViewById(R.id.tc_TextView), errorMessages);

        if (!isChecked(R.id.privacy_CheckBox))
            setErrorState(R.string.mandatory_privacy, (TextView) findViewById(R.id.privacy_TextView),
                    errorMessages);
        else
            setErrorState(0, (TextView) findViewById(R.id.privacy_TextView), errorMessages);


        // Username
        EditText editText = (EditText) findViewById(R.id.username_view);
        String username = editText.getText().toString();
        if (StringUtils.isEmpty(username))
            setErrorState(R.string.mandatory_username, editText, errorMessages);
        else if (!Validator.validateUsername(username))
            setErrorState(R.string.illegal_username, editText, errorMessages);
        else
            setErrorState(0, editText, errorMessages);

        // Email
        EditText editEmail = (EditText) findViewById(R.id.email_view);
        String email = editEmail.getText().toString();
        if (StringUtils.isEmpty(email))
            setErrorState(R.string.mandatory_email, editEmail, errorMessages);
        else if (!Validator.validateEmail(email))
            setErrorState(R.string.illegal_email, editEmail, errorMessages);
        else
            setErrorState(0, editEmail, errorMessages);

        // Password
        EditText editPassword = (EditText) findViewById(R.id.password_view);
        String password = editPassword.getText().toString();
        if (StringUtils.isEmpty(password))
            setErrorState(R.string.mandatory_password, editPassword, errorMessages);
        else if (!Validator.validatePassword(password))
            setErrorState(R.string.illegal_password, editPassword, errorMessages);
        else
            setErrorState(0, editPassword, errorMessages);

        // Confirm Password
        EditText editConfirmPassword = (EditText) findViewById(R.id.confirm_password_view);
        String confirmPassword = editConfirmPassword.getText().toString();
        // There is no emptiness check here: an empty confirmation passes only when the password is
        // empty too, and the password check already flags that case.
        if (!confirmPassword.equals(password))
            setErrorState(R.string.incorrect_confirm_password, editConfirmPassword, errorMessages);
        else
            setErrorState(0, editConfirmPassword, errorMessages);

        if (!errorMessages.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            // Joins the messages in check order, with a newline before every message but the
            // first.
            for (int i = 0; i < errorMessages.size(); i++) {
                String message = errorMessages.get(i);
                if (i > 0) {
                    errorMessage.append('\n');
                }
                errorMessage.append(message);
            }
            ToastUtils.show(this, errorMessage.toString(), Toast.LENGTH_LONG);
        }

        return errorMessages.isEmpty();
    }

    private void startRegistrationService(String username, String password, String email,
                                          String birthDate, @Nullable File picture,
                                          String facebookLink, Language preferredLocale) {

        // Username, password and email go to the constructor; each optional setter below is called
        // only for a non-null value.
        RegisterUserService registerUserService = new RegisterUserService(
                this, username, password, email);

        if (picture != null)
            registerUserService.setPicture(picture);

        if (birthDate != null)
            registerUserService.setBirthDate(birthDate);

        if (facebookLink != null)
            registerUserService.setFacebookUrl(facebookLink);

        if (preferredLocale != null)
            registerUserService.setPreferredLocale(preferredLocale.countryCode);

        registerUserService
                .setPlsWaitDialog(new PlsWaitDialog(this))
                .setListener(new RemoteService.Listener<User>() {
                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<User> response) {
                        Log.d("RegistrationActivity", "onSuccess : " + response.data);

                        ToastUtils.show(RegistrationActivity.this,
                                R.string.registration_successfully);

                        // The password is read again from the field at success time rather than
                        // taken from the submitted argument, and it is stored with the returned
                        // user in UserManager.
                        final String password = extractString(R.id.password_view);

                        final User user = response.data;
                        AnalyticsUtils.sendRegisteredUser(RegistrationActivity.this, user);

                        UserManager.getInstance(RegistrationActivity.this).setUser(user);
                        UserManager.getInstance(RegistrationActivity.this).setPassword(password);

                        // Goes back to the intent passed through newIntent(Context, Intent), or to
                        // HomeActivity when none was given.
                        Intent upIntent = (Intent) getIntent().getParcelableExtra("input_intent");
                        if (upIntent == null)
                            navigateUpTo(HomeActivity.newIntent(RegistrationActivity.this));
                        else
                            navigateUpTo(upIntent);

                        // Runs after UserManager holds the new user and password.
                        EventBus.bindUserChanged(thisActivity());
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<User> response) {
                        Log.d("RegistrationActivity", "onFail: " + response);

                        // Known server codes map to their own messages; any other code gets the
                        // generic service failure toast.
                        switch (response.code) {
                            case RegisterUserService.INVALID_EMAIL:
                                ToastUtils.show(RegistrationActivity.this, R.string.illegal_email);
                                break;
                            case RegisterUserService.USER_ALREADY_REGISTERED:
                                ToastUtils.show(RegistrationActivity.this,
                                        R.string.service_user_already_registered);
                                break;
                            case RegisterUserService.INVALID_PASSWORD:
                                ToastUtils.show(RegistrationActivity.this, R.string.illegal_password);
                                break;
                            case RegisterUserService.EMAIL_ALREADY_IN_USE:
                                ToastUtils.show(RegistrationActivity.this,
                                        R.string.email_already_in_use);
                                break;
                            default:
                                ToastUtils.show(RegistrationActivity.this, R.string.service_fail);
                        }
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable throwable) {
                        Log.d("RegistrationActivity", "onError: " + throwable);

                        // A missing connection shows the internet alert; every other error shows
                        // the generic error dialog.
                        if (throwable instanceof InternetConnectionNotAvailable)
                            DialogUtils.showInternetAlert(RegistrationActivity.this);
                        else
                            DialogUtils.showGenericError(RegistrationActivity.this);
                    }
                })
                .start();
    }

    /**
     * A nonzero resource id adds its message to the list and puts the error icon at the end of the
     * view; 0 only clears the icon. This lets each validation pass reset views that were flagged
     * before.
     */
    private void setErrorState(int errorResId, TextView viewToModify,
                               ArrayList<String> errorMessages) {
        if (errorResId != 0) {
            String errorMsg = getString(errorResId);
            errorMessages.add(errorMsg);
            // Add dynamic drawables to end side of TextView
            viewToModify.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_stat_notify_error, 0);
        } else {
            // Remove dynamic drawables
            viewToModify.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Downloads and decodes the image off the main thread and saves it as a JPEG to saveFile. Back
     * on the main thread it shows the image and stores saveFile's path as the picture tag that the
     * register click reads.
     */
    private void loadIconFromUrl(final String imageUrl, final File saveFile) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap icon = null;
                // Any failure in opening, decoding or saving is logged. The bitmap decoded so far
                // is returned, which is null if the failure came before decoding; if only the save
                // fails, the decoded bitmap is still shown.
                try {
                    InputStream in = new URL(imageUrl).openStream();
                    icon = BitmapFactory.decodeStream(in);

                    BitmapUtils.saveJPEG(saveFile, icon);
                } catch (Exception e) {
                    Log.w("RegistrationActivity", "loadIconFromUrl Exception = " + e, e);
                }
                return icon;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                CircleImageView imageView = (CircleImageView) findViewById(R.id.btn_pick_photo);
                // A null bitmap leaves the current picture and tag unchanged.
                if (imageView != null && result != null) {
                    imageView.setImageBitmap(result);
                    imageView.setTag(R.id.tag_picture_path, saveFile.getPath());
                }
            }
        }.execute();
    }
}
