/*
 * Shows privacy controls for a do-not-sell opt-out: a switch backed by CCPAHelper, two buttons
 * that start data-request emails (access or deletion), and a link that opens the privacy policy
 * URL. The view is inflated and wired once and then reused. A caller may register a listener that
 * is told once when the fragment detaches.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.Utils;

public class PrivacySettingsFragment extends Fragment {
	public static final String TAG = "PRIVACY_SETTINGS_FRAGMENT";
	private View rootView = null;
	public interface OnDNSClosedListener {
		void onDNSScreenClosed();
	}

	/**
	 * Set by the caller; cleared after firing, so onDetach reports at most once per registration.
	 */
	private OnDNSClosedListener dnsClosedListener;

	public PrivacySettingsFragment() {
	}

	public void setDnsClosedListener(OnDNSClosedListener listener) {
		dnsClosedListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.privacy_settings_fragment, container, false);

			// setup back button
			View backButton = rootView.findViewById(R.id.back);
			UIUtils.setAppColorStateList(backButton);
			// Goes through the activity's normal back handling rather than popping the fragment
			// directly.
			backButton.setOnClickListener(v -> getActivity().onBackPressed());

			// setup sell info switch
			SwitchCompat swDnsMyInfo = rootView.findViewById(R.id.dontSellMyInfoSwitch);
			UIUtils.setAppColor(swDnsMyInfo);
			Log.d("Privacy Settings", "Don't Sell My Info (default): " + CCPAHelper.getSettings().rdpValue);
			// Only an rdpValue of 1 shows the switch on; any other value shows it off. It is set
			// before the listener, so the initial value is not written back.
			swDnsMyInfo.setChecked(CCPAHelper.getSettings().rdpValue == 1);
			swDnsMyInfo.setOnCheckedChangeListener((buttonView, isChecked) -> {
				// Each flip is stored at once; there is no separate save step.
				CCPAHelper.setOptInPrefs(isChecked);
				Log.d("Privacy Settings", "Don't Sell My Info: " + isChecked);
			});

			View requestData = rootView.findViewById(R.id.requestData);
			// The boolean selects the kind of request: false here for a data request, true below
			// for deletion.
			requestData.setOnClickListener(v -> CCPAHelper.sendDataRequestEmail(getActivity(), false));
			UIUtils.setAppColorStateList(requestData);

			View deleteData = rootView.findViewById(R.id.deleteData);
			deleteData.setOnClickListener(v -> CCPAHelper.sendDataRequestEmail(getActivity(), true));
			UIUtils.setAppColorStateList(deleteData);

			View ccpaPrivacyPolicy = rootView.findViewById(R.id.ccpaPrivacyPolicy);
			ccpaPrivacyPolicy.setOnClickListener(v -> {
				Utils.launchUrl(getActivity(), AppConfig.getPrivacyPolicyUrl(), "Privacy Policy", "Privacy Settings");
			});

		}
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (dnsClosedListener != null) {
			dnsClosedListener.onDNSScreenClosed();
			dnsClosedListener = null;
		}
	}
}
