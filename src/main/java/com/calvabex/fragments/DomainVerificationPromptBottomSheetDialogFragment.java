/*
 * Prompts the user to let the app open links for a host that the system lists as neither verified
 * nor user-selected. When the view is built, it reads this package's host-to-state map from
 * DomainVerificationManager, picks a qualifying host and puts it into the title and message.
 * Accept opens the system "open by default" settings page for this package. Both buttons notify
 * the optional listener and then dismiss. The sheet opens fully expanded and cannot be dragged,
 * and the static check applies the same host test so a caller can decide whether to show it at
 * all.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import java.util.Map;

public class DomainVerificationPromptBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener dialogClosedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.domain_verification_dialog_fragment, container);

        try {
            // This stays empty when no host qualifies or the lookup throws, and the text is then
            // formatted with it as is.
            String appDomain = "";

            // Find a configured app domain that is not verified yet
            try {
                DomainVerificationManager manager =
                        getActivity().getSystemService(DomainVerificationManager.class);
                DomainVerificationUserState userState =
                        manager.getDomainVerificationUserState(getActivity().getPackageName());

                Map<String, Integer> domainStateMap = userState.getHostToStateMap();
                // The loop never breaks, so the last qualifying host in the map's iteration order
                // wins. The Map contract does not fix that order.
                for (String domain : domainStateMap.keySet()) {
                    Integer domainState = domainStateMap.get(domain);
                    // The Integer is unboxed, so values are compared. A host the user selected
                    // in the system settings opens in the app too, like a verified one.
                    if (domainState != null && domainState != DomainVerificationUserState.DOMAIN_STATE_VERIFIED
                            && domainState != DomainVerificationUserState.DOMAIN_STATE_SELECTED) {
                        appDomain = domain;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            TextView tvTitle = rootView.findViewById(R.id.tvTitle);
            tvTitle.setText(getString(R.string.domain_verification_prompt_title,
                    getString(R.string.appName), appDomain));

            TextView tvMessage = rootView.findViewById(R.id.tvMessage);
            tvMessage.setText(getString(R.string.domain_verification_prompt_message, appDomain));

            View btnAccept = rootView.findViewById(R.id.btnAccept);
            btnAccept.setOnClickListener(view -> {

                var uri = Uri.parse("package:" + view.getContext().getPackageName());
                // The literal action is the system's open-by-default settings screen; the package:
                // URI points it at this app's own entry.
                var intent = new Intent("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS", uri);
                view.getContext().startActivity(intent);

                // Notify listener
                if (dialogClosedListener != null) {
                    dialogClosedListener.onDialogClosed();
                }
                // The listener is told before dismissing, so it runs while the fragment is still
                // attached.
                dismiss();
            });

            View btnCancel = rootView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(view -> {

                // Notify listener
                if (dialogClosedListener != null) {
                    dialogClosedListener.onDialogClosed();
                }
                dismiss();
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    /**
     * The listener lives only in a field, so an instance recreated by the system has none until
     * this is called again.
     */
    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        dialogClosedListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only logs here and defers to the base class; the closed listener is not notified on this
        // path.
        Log.d("MF", "Push Notification Consent Dialog.... onCancel() should never get called!");
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!MFApp.isPhone()) {
            // On non-phone devices the dialog window also hides the status bar.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The design_bottom_sheet view exists only once the dialog is shown, so the layout is
        // adjusted in the show listener.
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        // Starting expanded with dragging off keeps the sheet from being swiped down to collapse
        // or hide, leaving the buttons as the way out.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setFitToContents(true);
        bottomSheetBehavior.setPeekHeight(layoutParams.height);
        bottomSheetBehavior.setDraggable(false);
    }

    /**
     * Returns true only on Android S or newer when a declared host is neither verified nor selected
     * by the user. Returns false on older versions or if the lookup throws.
     */
    public static boolean isDomainVerificationNeeded(Activity activity) {

        // DomainVerificationManager exists only from Android S (API 31), so older versions fall
        // through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                DomainVerificationManager manager =
                        activity.getSystemService(DomainVerificationManager.class);
                DomainVerificationUserState userState =
                        manager.getDomainVerificationUserState(activity.getPackageName());

                Map<String, Integer> domainStateMap = userState.getHostToStateMap();
                for (String domain : domainStateMap.keySet()) {
                    Integer domainState = domainStateMap.get(domain);
                    if (domainState != null && domainState != DomainVerificationUserState.DOMAIN_STATE_VERIFIED
                            && domainState != DomainVerificationUserState.DOMAIN_STATE_SELECTED) {
                        // This returns at the first qualifying host; the dialog itself scans every
                        // host.
                        return true;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }
}
