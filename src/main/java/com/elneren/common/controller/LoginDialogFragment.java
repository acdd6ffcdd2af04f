/*
 * Shows a login form as a dialog, validates both fields, sends the credentials through ApiClient
 * and reports the outcome to the host activity. onAttach must run before onCreateView, because it
 * fetches the shared MainActivity and its preferences helper, which onCreateView uses to prefill
 * the name. A click on the send button either starts the login or, when a field fails validation,
 * attaches watchers that clear the error marks as the user types. On success the credentials are
 * stored, the session token is set and the listener is told; on failure the activity shows an
 * error dialog or runs its logout path.
 */
package com.elneren.common.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.andreabaccega.widget.FormEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.backend.ApiClient;
import com.elneren.common.helper.SharedPreferencesHelper;

import cz.msebera.android.httpclient.Header;

public class LoginDialogFragment extends DialogFragment {

    /**
     * These two constants are used together in onFailure. Only a 500 response whose error message
     * equals this exact text counts as rejected credentials; any other failure leads to logout.
     */
    private final static int STATUS_CODE_INTERNAL_SERVER_ERROR = 500;
    private final static String AUTHENTICATION_FAILED_MESSAGE = "org.apache.cxf.interceptor.Fault: Authentication Failed";

    private FormEditText nameEditText;
    private FormEditText passwordEditText;
    private String nameFromInput;
    private String passwordFromInput;
    private OnLoginListener onLoginListener;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private MainActivity mainActivity;

    /**
     * The host activity has to implement this, because onAttach casts it. An activity without it
     * makes that cast throw ClassCastException.
     */
    public interface OnLoginListener {
        public void onLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_dialog, container);

        nameEditText = (FormEditText) view.findViewById(R.id.login_name_et);
        passwordEditText = (FormEditText) view.findViewById(R.id.login_password_et);
        // The password field starts empty each time the view is built.
        passwordEditText.setText("");

        Button sendLoginBt = (Button) view.findViewById(R.id.login_send_bt);

        sendLoginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(areRequiredFieldsValid()) {
                    ApiClient.resetSessionToken();
                    login();
                } else {
                    // Watchers are attached only after a failed attempt, so from then on the error
                    // marks are cleared as soon as the input becomes valid.
                    nameEditText.addTextChangedListener(new ValidityTextWatcher(nameEditText));
                    passwordEditText.addTextChangedListener(new ValidityTextWatcher(passwordEditText));
                }
            }
        });

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        String sharedPrefsName = sharedPreferencesHelper.getUsername();
        // getUsername must not return null here, or equals throws. An empty name leaves the field
        // untouched.
        if (!sharedPrefsName.equals("")) {
            nameEditText.setText(sharedPrefsName);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // Reads the activity through MainActivity's static weak reference instead of the passed
        // activity. MainActivity sets that reference before super.onCreate, so restored fragments
        // find it too.
        mainActivity = MainActivity.getMainActivity().get();
        sharedPreferencesHelper = mainActivity.getSharedPreferencesHelper();
        onLoginListener = (OnLoginListener) activity;

        // A first-time user cannot dismiss the dialog without logging in. Once a user is known, a
        // cancel is allowed and onCancel treats it as logged in.
        if (sharedPreferencesHelper.isUserKnown()) {
            setCancelable(true);
        } else {
            setCancelable(false);
        }

        super.onAttach(activity);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void login () {

        // The dialog is dismissed before the request. The text is still read from the field
        // objects held in this fragment.
        mainActivity.dismissLoginDialog();

        nameFromInput = nameEditText.getText().toString();
        passwordFromInput = passwordEditText.getText().toString();
        passwordEditText.setText("");

        ApiClient.login(mainActivity, nameFromInput, passwordFromInput, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                Log.i("### dev", "login LIVE, response received");
                Log.i("### dev", "login LIVE, statusCode >> " + statusCode);

                // Empty values are not stored, so credentials saved earlier stay in place.
                if(!nameFromInput.equals("")) {
                    sharedPreferencesHelper.saveUsername(nameFromInput);
                }
                if(!passwordFromInput.equals("")) {
                    sharedPreferencesHelper.savePassword(passwordFromInput);
                }

                Log.i("### dev", "login success! name >> " + nameFromInput);

                // the response body is the session token
                ApiClient.setSessionToken(response);
                // The order matters here: the token is set first, then product activation is
                // checked, then the host is told. In MainActivity the host requests the cube
                // state.
                mainActivity.getMainFragment().checkProductActivation();
                onLoginListener.onLogin();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w("### dev", "login LIVE, onFailure , statusCode >> " + statusCode);

                if (statusCode == STATUS_CODE_INTERNAL_SERVER_ERROR && error.getMessage().equals(AUTHENTICATION_FAILED_MESSAGE)) {
                    mainActivity.showErrorDialogFragment();
                } else {
                    mainActivity.logout();
                }

                Log.w("### dev", "login LIVE, onFailure >> " + error.getMessage());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.i("### dev", "onCancel dialog, called");
        // Cancelling counts as a finished login, so the host still requests state with the stored
        // session.
        onLoginListener.onLogin();
    }

    private boolean areRequiredFieldsValid () {
        // The single & runs both checks, so both fields get their error marks even when the first
        // one already fails.
        return nameEditText.testValidity() & passwordEditText.testValidity();
    }

    /**
     * Only clears a field's error mark once the field passes its test. A failing test is left to
     * whatever testValidity does.
     */
    private class ValidityTextWatcher implements TextWatcher {

        private final FormEditText editText;

        private ValidityTextWatcher (FormEditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (editText.testValidity()) {
                editText.setError(null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
