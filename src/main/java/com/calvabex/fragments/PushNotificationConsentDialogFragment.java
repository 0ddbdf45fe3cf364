/*
 * Bottom-sheet dialog asking the user to allow push notifications. Accepting initialises the FCM
 * topics and turns push, sound and vibration on. Declining turns push off in both the stored flag
 * and FCMTopicManager. Either button notifies an optional listener and dismisses the sheet. When
 * shown, the sheet is forced open to its expanded state and made non-draggable; on non-phone
 * devices the window is also made fullscreen.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class PushNotificationConsentDialogFragment extends BottomSheetDialogFragment {

	/**
	 * Passes an empty arguments bundle; the fragment reads no arguments.
	 */
	public static PushNotificationConsentDialogFragment newInstance() {
		Bundle args = new Bundle();
		PushNotificationConsentDialogFragment fragment = new PushNotificationConsentDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.push_notification_confirmation_dialog, container);
		// Any exception while wiring the view is printed and the view is still returned, so the
		// buttons may be left without handlers.
		try {
			TextView txtMsg = (TextView) view.findViewById(R.id.tvMessage);
			txtMsg.setText(getString(R.string.push_dialog_text, Utils.getAppName(getContext())));
			txtMsg.setMovementMethod(new ScrollingMovementMethod());

			view.findViewById(R.id.btnAccept).setOnClickListener(v -> {
				// The enable broadcast goes out only when the configured push system string is
				// something other than "fcm".
				if (!getString(R.string.pushSystem).equals("fcm")) {
					Utils.sendPushEnabledBroadcast(true);
				}
				FCMTopicManager.initTopics();
				WhizFCMInterface.setPushEnabled(getContext(), true);
				WhizFCMInterface.setSoundEnabled(getContext(), true);
				WhizFCMInterface.setVibrationEnabled(getContext(), true);
				if (dialogClosedListener != null)
					dialogClosedListener.onDialogClosed();
				dismiss();
			});
			view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
				WhizFCMInterface.setPushEnabled(getContext(), false);
				FCMTopicManager.enablePush(false);
				// Declining still sets sound and vibration on, leaving those preferences on for
				// when push is turned on later.
				WhizFCMInterface.setSoundEnabled(getContext(), true);
				WhizFCMInterface.setVibrationEnabled(getContext(), true);
				if (dialogClosedListener != null)
					dialogClosedListener.onDialogClosed();
				dismiss();
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	public interface OnDialogClosedListener {
		void onDialogClosed();
	}


	/**
	 * Optional; both buttons call it before dismissing.
	 */
	private OnDialogClosedListener dialogClosedListener;
	public void setOnDialogClosedListener(OnDialogClosedListener dialogClosedListener) {
		this.dialogClosedListener = dialogClosedListener;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d("MF","Push Notification Consent Dialog.... onCancel() should never get called!");
		super.onCancel(dialog);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (!MFApp.isPhone())
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sizing is applied when the dialog is shown; the cast relies on super.onCreateDialog
		// returning a BottomSheetDialog for this fragment type.
		dialog.setOnShowListener(dialog1 -> {
			BottomSheetDialog modalBottomSheet = (BottomSheetDialog) dialog1;
			setupFullHeight(modalBottomSheet);
		});
		return dialog;
	}

	private void setupFullHeight(BottomSheetDialog dialog) {
		// design_bottom_sheet is the Material library's id for the container that holds the sheet
		// content.
		FrameLayout layoutDialog = dialog.findViewById(R.id.design_bottom_sheet);
		BottomSheetBehavior mBehavior = BottomSheetBehavior.from(layoutDialog);
		ViewGroup.LayoutParams layoutParams = layoutDialog.getLayoutParams();
		mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		mBehavior.setFitToContents(true);
		mBehavior.setPeekHeight(layoutParams.height);
		// Combined with STATE_EXPANDED, this opens the sheet fully and stops the user from
		// dragging it down.
		mBehavior.setDraggable(false);
	}
}
