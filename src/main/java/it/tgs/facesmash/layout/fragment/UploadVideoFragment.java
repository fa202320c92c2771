/*
 * Collects a video title and hashtags and hands them, or a cancel, to the hosting activity. The
 * activity is taken as the Listener in onAttach only if it implements the interface; otherwise
 * button clicks are ignored. The soft keyboard is raised on the title field once the view exists
 * and lowered while the view is torn down.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.tgs.facesmash.R;

public class UploadVideoFragment extends Fragment implements View.OnClickListener {

    private Listener listener;

    private EditText titleView;
    private EditText hashtagView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement Listener leaves the field null, which onClick checks
        // before acting.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret;

        // With no parent passed, inflation does not apply the layout root's layout params.
        ret = inflater.inflate(R.layout.fragment_upload_video, null, false);
        titleView = (EditText) ret.findViewById(R.id.title_view);
        hashtagView = (EditText) ret.findViewById(R.id.hashtag_view);

        titleView.requestFocus();

        ret.findViewById(R.id.cancel_btn).setOnClickListener(this);
        ret.findViewById(R.id.upload_btn).setOnClickListener(this);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView, so titleView is already set and focused. SHOW_IMPLICIT is
        // only a request, and the system may decline it.
        showKeyboard(titleView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("UploadVideoFragment", "onDetach");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs before the view is released, so getView() still supplies the window token
        // needed to hide the keyboard.
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped so the fragment keeps no reference to the activity once it is destroyed.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    listener.onCancelClick();
                    break;
                case R.id.upload_btn:
                    // Text is passed as typed; empty fields reach the listener as empty strings.
                    String title = titleView.getText().toString();
                    String hashtags = hashtagView.getText().toString();

                    listener.onUploadVideoClick(title, hashtags);
                    break;
            }
        }
    }

    void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    void hideKeyboard() {
        // Without a view there is no window token to hide against, so the call is skipped.
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    void addHashtagCharKeyboard(final EditText editText) {
        // Relabels the keyboard's Done key as "#". Pressing it appends a # to the field and
        // returns true, so the action is consumed and the default Done handling does not run.
        editText.setImeActionLabel("#", EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.append("#");
                    ret = true;
                }
                return ret;
            }
        });
    }

    public interface Listener {
        public void onUploadVideoClick(String title, String hashtags);

        public void onCancelClick();
    }
}
