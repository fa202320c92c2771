/*
 * Signs a user in with a username and password, or asks for a password reset, through remote
 * services whose listeners report success, failure or error back to this screen. onCreate restores
 * the remember-me choice from UserManager and, when it is set, prefills the username from the
 * current service session. A successful login stores the user, the password and the remember-me
 * flag in UserManager, starts the next intent carried in the extras if there is one, finishes, and
 * then tells the EventBus that the user changed. Registration receives the same next intent, so
 * the destination survives a switch to signing up.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.service.LoginUserService;
import it.tgs.facesmash.service.ResetPasswordService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.ServiceSession;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;
import it.tgs.library.util.ToastUtils;

/**
 * Login with username and password. After a login the user goes on to the given next intent, or
 * back to where they came from.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for an Intent to launch after a successful login or registration; when it is
     * absent, a login only closes this screen.
     */
    private static final String NEXT_INTENT = "next_intent";

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    public static Intent newIntent(Context context, Intent next) {
        return newIntent(context).putExtra(NEXT_INTENT, next);
    }

    private EditText usernameView;
    private EditText passwordView;
    private CheckBox rememberMeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setDisplayHomeAsUpEnabled(true);

        usernameView = (EditText) findViewById(R.id.username_view);
        passwordView = (EditText) findViewById(R.id.password_view);
        rememberMeView = (CheckBox) findViewById(R.id.remember_me_view);
        // The stored remember-me flag decides both the checkbox state and whether the username is
        // prefilled; the username comes from the service session, not from UserManager.
        rememberMeView.setChecked(UserManager.getInstance(this).getRememberMe());
        if (rememberMeView.isChecked()) usernameView.setText(ServiceSession.getCurrentSession(this).getUsername());

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_forgot_password).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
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
        // The username is trimmed, so a blank one counts as empty; the password below is not
        // trimmed, so its spaces are kept as part of it.
        String username = usernameView.getText().toString().trim();
        switch (v.getId()) {
            case R.id.btn_login:
                String password = passwordView.getText().toString();
                if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                    ToastUtils.show(this, R.string.mandatory_credentials);
                } else {
                    login(username, password);
                }
                break;
            case R.id.btn_forgot_password:
                if (StringUtils.isEmpty(username)) {
                    ToastUtils.show(this, R.string.mandatory_username);
                } else {
                    resetPassword(username);
                }
                break;
            case R.id.btn_register:
                // Registration gets the same next intent, possibly null, and this screen finishes,
                // so going back from registration does not land here.
                startActivity(RegistrationActivity.newIntent(this, (Intent) getIntent().getParcelableExtra(NEXT_INTENT)));
                finish();
                break;
        }
    }

    /**
     * password is final because the success listener stores it after the asynchronous call
     * returns.
     */
    private void login(String username, final String password) {
        new LoginUserService(this, username, password)
                .setPlsWaitDialog(new PlsWaitDialog(this))
                .setListener(new RemoteService.Listener<User>() {
                    @Override
                    public void onSuccess(String controller, String name, RemoteService.Response<User> response) {
                        UserManager userManager = UserManager.getInstance(LoginActivity.this);
                        // The checkbox is read when the response arrives, not when the button was
                        // tapped, so a change made during the wait dialog still counts.
                        userManager.setRememberMe(rememberMeView.isChecked());
                        userManager.setUser(response.data);
                        userManager.setPassword(password);

                        // The next intent is started before finish(), so it opens over whatever
                        // was below this screen; without it the user simply returns there.
                        Intent next = getIntent().getParcelableExtra(NEXT_INTENT);
                        if (next != null) startActivity(next);
                        finish();
                        // Runs after finish(), which only schedules the close, so
                        // LoginActivity.this is still a usable context here.
                        EventBus.bindUserChanged(LoginActivity.this);
                    }

                    @Override
                    public void onFail(String controller, String name, RemoteService.Response<User> response) {
                        Log.d("LoginActivity.onFail", "response = " + response);
                        // The service's EMAIL_EXPIRED_CODE selects a dedicated message; any other
                        // failure code shows the generic login failure.
                        ToastUtils.show(LoginActivity.this, LoginUserService.EMAIL_EXPIRED_CODE == response.code
                                ? R.string.email_expired : R.string.login_failed);
                    }

                    @Override
                    public void onError(String controller, String name, Throwable throwable) {
                        showError(throwable);
                    }
                }).start();
    }

    private void resetPassword(String username) {
        new ResetPasswordService(this, username)
                .setPlsWaitDialog(new PlsWaitDialog(this))
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String name, RemoteService.Response<Void> response) {
                        ToastUtils.show(LoginActivity.this, R.string.password_reset_sent);
                    }

                    @Override
                    public void onFail(String controller, String name, RemoteService.Response<Void> response) {
                        ToastUtils.show(LoginActivity.this, R.string.password_reset_failed);
                    }

                    @Override
                    public void onError(String controller, String name, Throwable throwable) {
                        showError(throwable);
                    }
                }).start();
    }

    /**
     * Shared by login and reset: a missing connection gets the internet alert, every other
     * throwable gets the generic error dialog.
     */
    private void showError(Throwable throwable) {
        if (throwable instanceof InternetConnectionNotAvailable) DialogUtils.showInternetAlert(this);
        else DialogUtils.showGenericError(this);
    }
}
