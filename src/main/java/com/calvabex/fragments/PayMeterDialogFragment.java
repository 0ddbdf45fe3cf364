/*
 * Shows the paymeter as a dialog, using the message lines and login label from PaymeterModel for
 * the reader's count of free stories viewed. The dialog reports back through a listener set with
 * setEventListener. Login hands over the listener before dismissing, so only onLoginButtonClicked
 * fires. Closing it any other way reaches onDismiss, which fires onPaymeterDismissed. Either way
 * the listener is cleared, so at most one callback fires per showing.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.UserPrefs;

/**
 * The paymeter: the message of the reader's free-view tier, with a login button.
 */
public class PayMeterDialogFragment extends DialogFragment {
    public static final String TAG = "PAYMETER_DIALOG_FRAGMENT";
    /**
     * Cleared as soon as one callback has been delivered, which keeps login and dismissal from
     * both being reported.
     */
    private OnPaymeterDialogEventListener mListener;

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();

        void onPaymeterDismissed();
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paymeter_dialog, container, false);
        // When the config is null, the layout's own message and button text stay as they are.
        PaymeterModel.PaymeterConfig config = PaymeterModel.getInstance().getPaymeterConfig(UserPrefs.getFreeStoryViewedCount());
        Button login = view.findViewById(R.id.btnLogin);
        if (config != null) {
            StringBuilder message = new StringBuilder();
            for (String line : config.getMessageList()) {
                if (!TextUtils.isEmpty(line)) {
                    // Joins the non-empty lines with a newline between them and none in front. For
                    // example, lines "a", "" and "b" become "a\nb".
                    message.append(message.length() > 0 ? "\n" : "").append(line);
                }
            }
            ((TextView) view.findViewById(R.id.tvMessage)).setText(message);
            if (!TextUtils.isEmpty(config.getLoginButtonText())) {
                login.setText(config.getLoginButtonText());
            }
        }
        login.setOnClickListener(v -> {
            // Taken and cleared before dismiss(), so the onDismiss that follows sees no listener
            // and does not also report a dismissal.
            OnPaymeterDialogEventListener listener = mListener;
            mListener = null;
            dismiss();
            if (listener != null) {
                listener.onLoginButtonClicked();
            }
        });
        view.findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());
        return view;
    }

    /** Closing the dialog, other than through login, counts as dismissing the meter. */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached when the close button is used, on back, or on an outside tap, but not after
        // login, which has already cleared mListener.
        if (mListener != null) {
            mListener.onPaymeterDismissed();
            mListener = null;
        }
    }
}
