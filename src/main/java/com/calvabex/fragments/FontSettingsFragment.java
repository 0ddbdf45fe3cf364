/*
 * A small dialog in the top-end corner with a seek bar for the article font size. It reads the
 * stored size, or stores the integer resource default when none is set, and converts it to a seek
 * bar step. A user's change is converted back, saved to UserPrefs, reported to the host through
 * OnFontSizeChangedListener and logged. The host must implement that listener or attaching fails.
 * The window's size and position are reapplied on resume and on configuration changes.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.UserPrefs;

public class FontSettingsFragment extends DialogFragment {

    public static final String TAG = "FONT_SETTINGS_DIALOG_FRAGMENT";
    private OnFontSizeChangedListener mListener;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFontSizeChangedListener) {
            mListener = (OnFontSizeChangedListener) context;
        } else {
            // This fails fast at attach time, so a host without the listener can never show the
            // dialog.
            throw new RuntimeException(context
                    + " must implement OnFontSizeChangedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before any content is set on the window, which is why it sits
        // here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        // The dialog window exists by resume; setting it again on configuration changes picks up
        // dimension resources that may differ per configuration.
        setupDialogWindow();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setupDialogWindow();
        super.onConfigurationChanged(newConfig);
    }

    private void setupDialogWindow() {
        try {
            Window window = getDialog().getWindow();
            int dlgWidth = getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogWidth);
            int dlgHeight = getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogHeight);
            window.setLayout(dlgWidth, dlgHeight);
            window.setGravity(Gravity.TOP | Gravity.END);
            WindowManager.LayoutParams params = window.getAttributes();
            // The margins are fractions of the screen: 10% of the height down from the top and 1%
            // of the width in from the end edge.
            params.verticalMargin = 0.1f;
            params.horizontalMargin = 0.01f;
            window.setAttributes(params);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.font_settings_fragment, container, false);
        SeekBar seekBar = rootView.findViewById(R.id.seekBar);
        UIUtils.setAppColor(seekBar);
        UIUtils.setAppColor(rootView.findViewById(R.id.tvTextSize));
        UIUtils.setAppColor(rootView.findViewById(R.id.tvSmallA));
        UIUtils.setAppColor(rootView.findViewById(R.id.tvBigA));

        // Init the UI
        int currentFontSize = UserPrefs.getFontSize();
        // A stored value of zero or less counts as unset, and the resource default is saved so
        // later reads agree.
        if (currentFontSize <= 0) {
            currentFontSize = getResources().getInteger(R.integer.defaultFont);
            UserPrefs.setFontSize(currentFontSize);
        }
        // Map the font size to a seek bar step: size = step * FONT_SIZE_STEP + MIN_FONT_SIZE
        currentFontSize -= UIUtils.MIN_FONT_SIZE;
        // Integer division truncates here. If MIN_FONT_SIZE were 10 and FONT_SIZE_STEP 2, sizes 16
        // and 17 would both map to step 3, and step 3 would save 16.
        currentFontSize /= UIUtils.FONT_SIZE_STEP;
        seekBar.setProgress(currentFontSize);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check skips programmatic progress changes, so only real user moves
                // save, notify and log.
                if (seekBar != null && fromUser) {
                    int newFontSize = (seekBar.getProgress() * UIUtils.FONT_SIZE_STEP) + UIUtils.MIN_FONT_SIZE;
                    UserPrefs.setFontSize(newFontSize);
                    if (mListener != null) {
                        mListener.onFontSizeChanged(newFontSize);
                    }
                    // An event is logged on every step the user passes, so one drag can produce
                    // several events.
                    FBAnalytics.logEvent("ArticleFontSizeChanged");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps later seek bar events from reaching a detached host.
        mListener = null;
    }

    public interface OnFontSizeChangedListener {
        void onFontSizeChanged(int size);
    }
}
