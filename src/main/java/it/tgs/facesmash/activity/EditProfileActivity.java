/*
 * Shows the logged user's profile and keeps each edited value in a field until save. Pickers and
 * dialogs write to these fields and then call showValues to refresh the labels. A new picture goes
 * through a chooser and a square crop before it is kept as a file. save checks the email and
 * always sends it; the other values go only when set. On success it stores the returned user,
 * broadcasts the change through EventBus and closes; on failure or error it shows a message.
 */
package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Locale;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Gender;
import it.tgs.facesmash.bean.Language;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.adapter.LanguageListAdapter;
import it.tgs.facesmash.layout.fragment.CountryPickerFragment;
import it.tgs.facesmash.layout.fragment.DatePickerFragment;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.service.RegisterUserService;
import it.tgs.facesmash.service.UpdateUserService;
import it.tgs.facesmash.utils.BirthDateUtils;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.facesmash.utils.Validator;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.StringUtils;
import it.tgs.library.util.ToastUtils;

/**
 * Edits the logged user's profile: picture, email, birth date, gender, country and video
 * language.
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener,
        DatePickerFragment.OnDatePickerFragmentListener, CountryPickerFragment.CountryPickerListener {

    /**
     * Request codes for the chooser and the crop. They must differ from each other so
     * onActivityResult can tell the two results apart.
     */
    private static final int PICK_PHOTO = 9162;
    private static final int CROP_PHOTO = 6709;

    public static Intent newIntent(Context context) {
        return new Intent(context, EditProfileActivity.class);
    }

    /**
     * Loaded once in onCreate; its id is sent when saving.
     */
    private User user;
    /**
     * Null means the value is not set and is not sent on save; onCreate turns empty server values
     * into null for birthDate and country.
     */
    private String birthDate;
    private Gender gender;
    private String country;
    private Language language;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setDisplayHomeAsUpEnabled(true);

        user = UserManager.getInstance(this).getUser();
        if (user == null) {
            finish();
            return;
        }
        birthDate = StringUtils.isEmpty(user.getBirthDate()) ? null : user.getBirthDate();
        gender = Gender.parseGenderFromServer(user.getGender());
        country = StringUtils.isEmpty(user.getCountry()) ? null : user.getCountry();
        // Matches the user's locale code against each preferred language's country code, ignoring
        // case. With no match, language stays null and its label is blank; if several match, the
        // last one wins.
        for (Language preferred : Language.PREFERRED_LOCALES) {
            if (preferred.countryCode.equalsIgnoreCase(user.getLocaleCode())) language = preferred;
        }

        ((TextView) findViewById(R.id.username_view)).setText(user.getUserName());
        ((EditText) findViewById(R.id.email_view)).setText(user.getEmail());
        if (StringUtils.isNotEmpty(user.getImageUrl())) {
            GlideUtils.loadImage(this, user.getImageUrl(), (ImageView) findViewById(R.id.btn_pick_photo));
        }
        for (int id : new int[]{R.id.btn_pick_photo, R.id.birthdate_view, R.id.gender_view, R.id.country_view, R.id.language_view, R.id.btn_save}) {
            findViewById(id).setOnClickListener(this);
        }
        // Fills the four labels from the fields just set up.
        showValues();
    }

    /**
     * Turns the country code into its name in the device language, e.g. "IT" shows as Italy on an
     * English device.
     */
    private void showValues() {
        ((TextView) findViewById(R.id.birthdate_view)).setText(birthDate == null ? "" : birthDate);
        ((TextView) findViewById(R.id.gender_view)).setText(gender == null ? "" : getString(gender.nameResId));
        ((TextView) findViewById(R.id.country_view)).setText(country == null ? "" : new Locale("", country).getDisplayCountry());
        ((TextView) findViewById(R.id.language_view)).setText(language == null ? "" : language.displayName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pick_photo:
                startActivityForResult(IntentUtils.getPhotoChooserIntent(this), PICK_PHOTO);
                break;
            case R.id.birthdate_view:
                // The picker opens at the current date string, which may be null.
                new DatePickerFragment().setDate(birthDate).show(getFragmentManager(), "date");
                break;
            case R.id.gender_view:
                // The dialog lists names in Gender.values() order, so the which index points
                // straight into genders.
                final Gender[] genders = Gender.values();
                String[] names = new String[genders.length];
                for (int i = 0; i < genders.length; i++) names[i] = getString(genders[i].nameResId);
                new AlertDialog.Builder(this).setTitle(R.string.gender).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gender = genders[which];
                        showValues();
                    }
                }).show();
                break;
            case R.id.country_view:
                CountryPickerFragment picker = CountryPickerFragment.newInstance(country);
                picker.setListener(this);
                picker.show(getFragmentManager(), "country");
                break;
            case R.id.language_view:
                new AlertDialog.Builder(this).setTitle(R.string.preferred_video_language)
                        .setAdapter(new LanguageListAdapter(this, Language.PREFERRED_LOCALES), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes PREFERRED_LOCALES, the same array the adapter
                                // lists.
                                language = Language.PREFERRED_LOCALES[which];
                                showValues();
                            }
                        }).show();
                break;
            case R.id.btn_save:
                save();
                break;
        }
    }

    @Override
    public void onDateSet(long dateToMillis, String date) {
        birthDate = date;
        showValues();
    }

    @Override
    public void onSelectedCountry(Locale selectedCountry) {
        country = selectedCountry.getCountry();
        showValues();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a chosen image with a Uri goes on to the crop, which writes its output to the temp
        // picture file.
        if (PICK_PHOTO == requestCode && Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
            startActivityForResult(CropImageActivity.newIntent(this, data.getData(),
                    Uri.fromFile(ContentFacade.getTempPictureFile(this))), CROP_PHOTO);
        } else if (CROP_PHOTO == requestCode) {
            // A cancelled crop shows nothing, and only Crop.RESULT_ERROR gets a toast. In both
            // cases picture keeps any earlier crop.
            Uri cropped = Activity.RESULT_OK == resultCode ? CropImageActivity.getCroppedImageUri(data) : null;
            if (cropped != null) {
                // The Uri came from Uri.fromFile, so its path is the file's path.
                picture = new File(cropped.getPath());
                BitmapUtils.loadImage(picture.getPath(), (ImageView) findViewById(R.id.btn_pick_photo));
            } else if (Crop.RESULT_ERROR == resultCode) {
                ToastUtils.show(this, R.string.crop_result_error);
            }
        }
    }

    private void save() {
        String email = ((EditText) findViewById(R.id.email_view)).getText().toString().trim();
        // An invalid email stops save before any request is built.
        if (!Validator.validateEmail(email)) {
            ToastUtils.show(this, R.string.illegal_email);
            return;
        }
        UpdateUserService service = new UpdateUserService(this, user.getId(), email);
        if (picture != null) service.setPicture(picture);
        if (birthDate != null) service.setBirthDate(birthDate);
        if (gender != null) service.setGender(gender.id);
        if (country != null) service.setCountry(country);
        if (language != null) service.setPreferredLocale(language.countryCode);
        service.setPlsWaitDialog(new PlsWaitDialog(this)).setListener(new RemoteService.Listener<User>() {
            @Override
            public void onSuccess(String controller, String name, RemoteService.Response<User> response) {
                // The server's copy of the user replaces the stored one before bindUserChanged, so
                // receivers that read UserManager see the new values.
                UserManager.getInstance(EditProfileActivity.this).setUser(response.data);
                ToastUtils.show(EditProfileActivity.this, R.string.profile_saved);
                EventBus.bindUserChanged(EditProfileActivity.this);
                finish();
            }

            @Override
            public void onFail(String controller, String name, RemoteService.Response<User> response) {
                // Two server codes get their own messages; any other failure code shows
                // service_fail.
                ToastUtils.show(EditProfileActivity.this, RegisterUserService.EMAIL_ALREADY_IN_USE == response.code
                        ? R.string.email_already_in_use : RegisterUserService.INVALID_EMAIL == response.code
                        ? R.string.illegal_email : R.string.service_fail);
            }

            @Override
            public void onError(String controller, String name, Throwable throwable) {
                // A missing connection gets the internet alert; any other throwable gets the
                // generic error.
                if (throwable instanceof InternetConnectionNotAvailable) DialogUtils.showInternetAlert(EditProfileActivity.this);
                else DialogUtils.showGenericError(EditProfileActivity.this);
            }
        }).start();
    }
}
