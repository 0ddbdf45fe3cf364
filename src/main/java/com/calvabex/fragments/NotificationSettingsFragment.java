/*
 * Builds a push-notification settings screen: a master receive-notifications checkbox, sound and
 * vibration checkboxes before Android O, a button to the system notification settings from O on,
 * and a RecyclerView of FCM topics the user can tick. Ticking a topic edits only the in-memory
 * topic list. The back button saves that list through FCMTopicManager when online and records a
 * snapshot of it. While attached, the fragment is the activity's back-press listener, and it
 * compares the list with the snapshot to block leaving with unsaved topic changes. When the layout
 * has a ViewSwitcher, it flips between the main settings page and the topic page.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends Fragment implements SectionFrontActivity.OnBackPressedListener {
	public static final String TAG = "NOTIFICATION_SETTINGS_FRAGMENT";
	/**
	 * Working topic list shown by the adapter; each checkbox change sets userSelected on one of
	 * its entries.
	 */
	private List<FCMTopicManager.Topic> tagLists = null;
	/**
	 * Snapshot of the selections at load or at the last save, compared index by index against
	 * tagLists to detect unsaved changes.
	 */
	private List<FCMTopicManager.Topic> lastSavedTagLists = null;
	/**
	 * Kept across view re-creation, so onCreateView inflates and wires the screen only once per
	 * fragment instance and the in-memory selections survive.
	 */
	private View rootView = null;
	/**
	 * Null when the inflated layout has no viewSwitcher; several branches use this to choose
	 * between the single-page and two-page layouts.
	 */
	private ViewSwitcher viewSwitcher = null;

	/**
	 * Row for one topic: a label plus a checkbox whose state is written back into the matching
	 * tagLists entry.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

		TextView txtTagName;
		CheckBox chkSelected;

		public ViewHolder(View itemView) {
			super(itemView);

			txtTagName = (TextView) itemView.findViewById(R.id.notificationMenuItemCheckText);
			chkSelected = (CheckBox) itemView.findViewById(R.id.notificationMenuItemCheck);
			chkSelected.setOnCheckedChangeListener(this);
			chkSelected.setButtonTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position is read when the event fires rather than captured at bind time, because
			// rows are recycled; NO_POSITION means the holder is not bound to a row, so the change
			// is ignored.
			int position = getAdapterPosition();

			if (position != RecyclerView.NO_POSITION) {
				FCMTopicManager.Topic tag = tagLists.get(position);
				// Only the in-memory entry changes here; nothing is persisted until the back
				// button saves.
				tag.userSelected = isChecked;
				Utils.log(tag.displayName + ": " + isChecked);
			}
		}
	}

	private class TopicAdapter extends RecyclerView.Adapter<ViewHolder> {

		public TopicAdapter() {
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_settings_tag, parent, false);
			return new ViewHolder(root);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			FCMTopicManager.Topic tag = tagLists.get(position);
			holder.txtTagName.setText(tag.displayName);
			holder.chkSelected.setChecked(tag.userSelected);
		}

		@Override
		public int getItemCount() {
			// Zero rows before onCreateView has loaded the list, or when no topics exist.
			return tagLists == null ? 0 : tagLists.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		((SectionFrontActivity) getActivity()).addOnBackPressedListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((SectionFrontActivity) getActivity()).removeOnBackPressedListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.notification_settings, container, false);
			viewSwitcher = rootView.findViewById(R.id.viewSwitcher);

			int color = AppConfig.getAppColorScheme();

			// From Android O, a button opens the system notification settings, and the in-app
			// sound and vibration checkboxes are not set up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				View openSystemNotificationSettings = rootView.findViewById(R.id.openSystemSettings);
				openSystemNotificationSettings.setVisibility(View.VISIBLE);
				UIUtils.setAppColorStateList(openSystemNotificationSettings);
				openSystemNotificationSettings.setOnClickListener(v -> {
					Utils.openSystemNotificationSettings(getActivity());
				});
			} else {
				rootView.findViewById(R.id.openSystemSettingsLayout).setVisibility(View.GONE);
			}

			// With a connection, the topics are saved and snapshotted. On O and later the
			// activity's back handling then runs, reaching onBackPressed below with no pending
			// changes. Before O the switcher returns to the main page directly. Offline, nothing
			// is saved and a toast is shown instead.
			rootView.findViewById(R.id.back).setOnClickListener(v -> {
				if (NetworkHelper.isNetworkConnected(getActivity(), false)) {
					FCMTopicManager.saveUserPushTopicPrefs(tagLists);
					// Must follow the save, so that isTopicSelectionChanged finds no difference
					// and the back navigation that follows is let through.
					markTopicsSaved();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						getActivity().onBackPressed();
					}
					else {
						viewSwitcher.showPrevious();
					}
				}
				else {
					MFFragmentActivity activity = (MFFragmentActivity) getActivity();
					activity.showToast("You seem to be offline. Please connect to internet to save your topic preferences!");
				}
			});
			boolean pushEnabled = WhizFCMInterface.isPushEnabled(getContext());
			boolean soundEnabled = WhizFCMInterface.isSoundEnabled(getContext());
			boolean vibrationEnabled = WhizFCMInterface.isVibrationEnabled(getContext());
			this.tagLists = FCMTopicManager.getPushTopicList();
			// Loaded from the same source as tagLists; the two are compared by position, so their
			// order and length are expected to match.
			lastSavedTagLists = FCMTopicManager.getPushTopicList();

			// With no topics, the way into the topic list is hidden: the whole section when there
			// is no switcher, otherwise only the button that flips to the topic page.
			if (tagLists == null || tagLists.size() == 0) {
				if (viewSwitcher == null) {
					rootView.findViewById(R.id.topicSettingsLayout).setVisibility(View.GONE);
				}
				else {
					rootView.findViewById(R.id.topicSettings).setVisibility(View.GONE);
				}
			}
			else if (viewSwitcher != null){
				View ts = rootView.findViewById(R.id.topicSettings);
				UIUtils.setAppColorStateList(ts);
				ts.setOnClickListener(v -> {
					viewSwitcher.showNext();
				});
			}

			CheckBox chkReceiveNotifications = rootView.findViewById(R.id.chkReceiveNotifications);
			chkReceiveNotifications.setButtonTintList(ColorStateList.valueOf(color));
			// The initial state is set before the listener is attached, so loading the stored
			// value neither writes it back nor calls enablePush.
			chkReceiveNotifications.setChecked(pushEnabled);
			enablePushSettingsUI(pushEnabled);
			// Each toggle updates the FCM push state and the stored flag, then enables or hides
			// the controls that depend on push.
			chkReceiveNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
				FCMTopicManager.enablePush(isChecked);
				WhizFCMInterface.setPushEnabled(getContext(), isChecked);
				enablePushSettingsUI(isChecked);
			});

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				CheckBox chkNotificationSound = rootView.findViewById(R.id.chkNotificationSound);
				chkNotificationSound.setButtonTintList(ColorStateList.valueOf(color));
				chkNotificationSound.setChecked(soundEnabled);
				chkNotificationSound.setOnCheckedChangeListener((buttonView, isChecked) -> WhizFCMInterface.setSoundEnabled(getContext(), isChecked));

				CheckBox chkNotificationVibration = rootView.findViewById(R.id.chkNotificationVibration);
				chkNotificationVibration.setButtonTintList(ColorStateList.valueOf(color));
				chkNotificationVibration.setChecked(vibrationEnabled);
				chkNotificationVibration.setOnCheckedChangeListener((buttonView, isChecked) -> WhizFCMInterface.setVibrationEnabled(getContext(), isChecked));
			}

			RecyclerView rvNotificationMenu = (RecyclerView) rootView.findViewById(R.id.notificationMenu);
			rvNotificationMenu.hasFixedSize();
			rvNotificationMenu.setLayoutManager(new LinearLayoutManager(getContext()));
			TopicAdapter topicAdapter = new TopicAdapter();
			rvNotificationMenu.setAdapter(topicAdapter);
		}

		return rootView;
	}

	/**
	 * Returns true at the first index whose userSelected differs, and false if either list is
	 * null. Example: saved [true, false] against current [true, true] returns true at index 1.
	 */
	private boolean isTopicSelectionChanged() {
		if (tagLists == null || lastSavedTagLists == null)
			return false;
		int len = tagLists.size();
		for (int i = 0; i < len; i++) {
			if (tagLists.get(i).userSelected != lastSavedTagLists.get(i).userSelected)
				return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		if (viewSwitcher == null) {
			if (isTopicSelectionChanged()) {
				MFFragmentActivity activity = (MFFragmentActivity) getActivity();
				activity.showToast("Please save your topic preferences!");
				return true;
			}
			return false;
		}
		else if (viewSwitcher.getDisplayedChild() == 1) {
			if (isTopicSelectionChanged()) {
				MFFragmentActivity activity = (MFFragmentActivity) getActivity();
				activity.showToast("Please save your topic preferences!");
			}
			else {
				viewSwitcher.showPrevious();
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces the snapshot with new Topic objects built from each current entry, so later
	 * checkbox edits on tagLists are compared against separate objects.
	 */
	private void markTopicsSaved() {
		lastSavedTagLists = new ArrayList<>();
		for (FCMTopicManager.Topic topic : tagLists) {
			lastSavedTagLists.add(new FCMTopicManager.Topic(topic));
		}
	}

	/**
	 * Before O, disabling push disables the sound, vibration and topic controls and greys their
	 * labels. From O on, it only shows or hides the topic section, and only when topics exist, so
	 * an empty topic list stays hidden.
	 */
	private void enablePushSettingsUI(boolean enable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			View v = rootView.findViewById(R.id.chkNotificationSound);
			v.setEnabled(enable);
			v = rootView.findViewById(R.id.chkNotificationVibration);
			v.setEnabled(enable);
			int color = (enable) ? Color.BLACK : Color.LTGRAY;
			TextView txtNotificationSound = (TextView) rootView.findViewById(R.id.txtNotificationSound);
			TextView txtNotificationVibration = (TextView) rootView.findViewById(R.id.txtNotificationVibration);
			txtNotificationSound.setTextColor(color);
			txtNotificationVibration.setTextColor(color);
			rootView.findViewById(R.id.topicSettings).setEnabled(enable);
		}
		else {
			if (tagLists != null && tagLists.size()  > 0)
				rootView.findViewById(R.id.topicSettingsLayout).setVisibility((enable) ? View.VISIBLE : View.GONE);
		}
	}
}
