/*
 * Collects a user name and password, checks them locally, then runs LoginManager.login on a
 * background thread and posts the outcome back to the main thread. On success the login flag and
 * credentials go into UserPrefs and the dialog closes. On failure the button is enabled again and
 * an error is shown.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.UserPrefs;

/**
 * The login form: user name and password, checked by the login server off the main thread.
 */
public class LoginDialogFragment extends DialogFragment {
    private EditText mUserName;
    private EditText mPassword;
    private TextView mError;
    private View mLogin;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_dialog, container, false);
        mUserName = view.findViewById(R.id.etUserName);
        mPassword = view.findViewById(R.id.etPassword);
        mError = view.findViewById(R.id.tvError);
        mLogin = view.findViewById(R.id.btnLogin);
        mLogin.setOnClickListener(v -> login());
        return view;
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        String user = mUserName.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            mError.setText(R.string.login_missing_credentials);
            return;
        }
        // Without a connection the form stays as it is and sets no error text of its own.
        if (!NetworkHelper.isNetworkConnected(requireContext(), true)) {
            return;
        }
        // The button stays disabled until the result arrives, so a second tap can't start a second
        // login.
        mLogin.setEnabled(false);
        // The background work holds the application context rather than the fragment's context.
        Context context = requireContext().getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> LoginManager.login(context, user, password, (success, message, retry, validLogin) -> {
            // UserPrefs are written on whatever thread runs the callback, before the UI hears of
            // the result.
            if (success) {
                UserPrefs.setLoggedIn(true);
                UserPrefs.setLoginName(user);
                UserPrefs.setPassword(password);
                FBAnalytics.setLoggedInProperty(true);
            }
            main.post(() -> onLoginResult(success, message));
        }), "Login").start();
    }

    private void onLoginResult(boolean success, String message) {
        // The fragment may have been dismissed or detached while the login ran; in that case the
        // result is dropped.
        if (!isAdded()) {
            return;
        }
        if (success) {
            Blueconic.onLoginSuccess(requireActivity());
            Toast.makeText(requireContext(), R.string.logged_in, Toast.LENGTH_SHORT).show();
            requireActivity().invalidateOptionsMenu();
            dismiss();
        } else {
            mLogin.setEnabled(true);
            // The server's message is shown when there is one, otherwise a generic failure text.
            mError.setText(TextUtils.isEmpty(message) ? getString(R.string.login_failed) : message);
        }
    }
}
