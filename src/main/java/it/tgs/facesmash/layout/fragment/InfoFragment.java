/*
 * Builds a menu screen whose rows each open another activity, show a toast, an about dialog or a
 * link-share dialog, as routed by onClick on the clicked view's id. The login row either logs in
 * or logs out, depending on the isLoggedIn flag. setLoginViewStatus sets that flag from
 * UserManager in onResume and after a logout, and it also shows the edit-profile row only while
 * logged in. A host activity that implements Listener is told about each login-row click after the
 * login or logout action has run. The CallbackManager made in onCreate receives every result
 * passed to onActivityResult.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.EditProfileActivity;
import it.tgs.facesmash.activity.LoginActivity;
import it.tgs.facesmash.activity.SettingsActivity;
import it.tgs.facesmash.activity.TutorialActivity;
import it.tgs.facesmash.activity.WebViewActivity;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.util.ToastUtils;

public class InfoFragment extends Fragment implements View.OnClickListener {
	private TextView loginView;
	private TextView editProfileView;
	private CallbackManager callbackManager;
	/**
	 * Last state given to setLoginViewStatus; onClick reads it to choose between login and logout
	 * without asking UserManager again.
	 */
	private boolean isLoggedIn;

	/**
	 * Set only when the host activity implements Listener, otherwise left null; onDestroy clears
	 * it, so later clicks skip the callback.
	 */
	private Listener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hosts that do not implement Listener are still accepted; login-row clicks then just run
		// the action without notifying anyone.
		if (activity instanceof Listener) listener = (Listener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_info, container, false);

		loginView = (TextView) v.findViewById(R.id.login_view);
		editProfileView = (TextView) v.findViewById(R.id.edit_profile_view);

		loginView.setOnClickListener(this);
		v.findViewById(R.id.tutorial_view).setOnClickListener(this);
		v.findViewById(R.id.rate_view).setOnClickListener(this);
		v.findViewById(R.id.shop_view).setOnClickListener(this);
		v.findViewById(R.id.settings_view).setOnClickListener(this);
		v.findViewById(R.id.share_view).setOnClickListener(this);
		v.findViewById(R.id.privacy_view).setOnClickListener(this);
		v.findViewById(R.id.terms_and_conditions_view).setOnClickListener(this);
		v.findViewById(R.id.edit_profile_view).setOnClickListener(this);
		v.findViewById(R.id.about_view).setOnClickListener(this);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, before onActivityResult can run, since that method
		// forwards every result to it.
		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the login state again each time the screen returns. A login finished in
		// LoginActivity, which login() starts, shows up here rather than at click time.
		setLoginViewStatus(UserManager.getInstance(getActivity()).isUserLoggedIn());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is null when onCreateView produced no view, so the version label is filled
		// only when the layout exists.
		if (getView() != null)
			((TextView) getView().findViewById(R.id.version_text_view)).setText(FaceSmashApp.getVersionApp());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding happens for every request code, not only for share results.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.tutorial_view:
				startActivity(TutorialActivity.newIntent(getActivity()));
				break;

			case R.id.shop_view:
				ToastUtils.show(getActivity(), R.string.coming_soon);
				break;

			case R.id.settings_view:
				startActivity(SettingsActivity.newIntent(getActivity()));
				break;

			case R.id.rate_view:
				rateApp();
				break;

			case R.id.share_view:
				showShareFBDialog();
				break;

			case R.id.privacy_view:
				startActivity(WebViewActivity.newIntent(getActivity(), R.string.privacy_url));
				break;

			case R.id.terms_and_conditions_view:
				startActivity(WebViewActivity.newIntent(getActivity(), R.string.terms_and_conditions_url));
				break;

			case R.id.about_view:
				DialogUtils.showAlert(getActivity(), null, getString(R.string.app_name) + "\n\n" + FaceSmashApp.getVersionApp() + "\n\n" + getString(R.string.copyright) + "\n\nsupport@mail.example", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null, null);
				break;

			case R.id.edit_profile_view:
				startActivity(EditProfileActivity.newIntent(getActivity()));
				break;

			case R.id.login_view:
				// Logout changes the label at once, while login only starts LoginActivity and
				// leaves the label to onResume on return.
				if (isLoggedIn) logout();
				else login();

				// Runs after both login and logout.
				if (listener != null) listener.onLoginViewClick(v);

				break;
		}
	}

	/**
	 * Clears the session in UserManager first, then switches the rows to the logged-out state,
	 * then calls EventBus.bindUserChanged with the activity.
	 */
	private void logout() {
		UserManager.getInstance(getActivity()).logout(getActivity());
		setLoginViewStatus(false);
		EventBus.bindUserChanged(getActivity());
	}

	private void login() {
		startActivity(LoginActivity.newIntent(getActivity()));
	}

	/**
	 * Touches views created in onCreateView, so it must not run before them; onResume and logout
	 * both come later in the lifecycle.
	 */
	private void setLoginViewStatus(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;

		if (isLoggedIn) {
			editProfileView.setVisibility(View.VISIBLE);
			loginView.setText(R.string.logout);
		} else {
			editProfileView.setVisibility(View.GONE);
			loginView.setText(R.string.login);
		}
	}

	private void rateApp() {
		startActivity(IntentUtils.getRateAppIntent(getActivity()));
	}

	private void showShareFBDialog() {
		// When link content cannot be shown, only a toast appears and no analytics event is sent;
		// the event is sent before the dialog opens, so it counts attempts rather than finished
		// shares.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			AnalyticsUtils.sendAppShare(getActivity());
			ShareLinkContent content = new ShareLinkContent.Builder().setImageUrl(Uri.parse(getString(R.string.facebook_share_picture_url))).setContentTitle(getString(R.string.app_name)).setContentDescription(getString(R.string.facebook_share_content_description)).setContentUrl(Uri.parse(getString(R.string.facebook_share_content_url))).build();
			ShareDialog.show(this, content);
		} else ToastUtils.show(getActivity(), R.string.impossible_to_share);
	}

	/**
	 * Implemented by a host activity that wants to react after each login-row click, whether it
	 * logged in or out.
	 */
	public interface Listener {
		void onLoginViewClick(View view);
	}
}
