/*
 * Builds a horizontal, scrolling row of buttons: home, then the timeline section when one exists
 * and can load, then every entry of SectionHandler's section list. onCreateView creates the row
 * and fills it through refresh. refresh can be called again later to rebuild the buttons from the
 * current list. Section buttons open SectionFrontActivity through loadSection, while the home
 * button asks the host SectionFrontActivity to show its home page.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

/**
 * The section selector: a row with the home page and the top sections of the section list.
 */
public class SectionSelectorFragment extends Fragment {
    /**
     * Null until onCreateView has run, and refresh does nothing while it is null.
     */
    private LinearLayout mRow;

    /** Opens the section in the section front. */
    public static void loadSection(SectionHandler.NewsSection section, Context context) {
        Intent intent = new Intent(context, SectionFrontActivity.class);
        intent.putExtra("SectionId", section.mSectionId);
        // CLEAR_TOP together with SINGLE_TOP reuses a SectionFrontActivity that is already on the
        // task's stack. It finishes the activities above it and delivers the intent to it, instead
        // of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scrollView = new HorizontalScrollView(inflater.getContext());
        mRow = new LinearLayout(inflater.getContext());
        scrollView.addView(mRow);
        refresh();
        return scrollView;
    }

    /** Shows the current section list. */
    public void refresh() {
        if (mRow == null) {
            return;
        }
        // The row is emptied first, so that calling refresh again replaces the buttons rather than
        // adding duplicates.
        mRow.removeAllViews();
        // The cast means the host activity must be a SectionFrontActivity for this button to work.
        addButton(getString(R.string.home), v -> ((SectionFrontActivity) requireActivity()).showHomePage());
        SectionHandler.NewsSection timeline = TimeLineHelper.getTimelineSection(requireContext());
        if (timeline != null && TimeLineHelper.canLoadTimeline(requireContext())) {
            addButton(timeline.mLabel, v -> loadSection(timeline, requireActivity()));
        }
        // When the section list is null, the row holds only the home button and, if present, the
        // timeline button.
        if (SectionHandler.getSectionList() != null) {
            for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
                addButton(section.mLabel, v -> loadSection(section, requireActivity()));
            }
        }
    }

    private void addButton(String label, View.OnClickListener listener) {
        // The borderless style leaves the background free for the app colour set next.
        Button button = new Button(mRow.getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        // The app colour as the background, with white text on it.
        UIUtils.setAppColor(button);
        // White text is set only when the colour scheme is non-zero; otherwise the style's text
        // colour stays.
        if (AppConfig.getAppColorScheme() != 0) {
            button.setTextColor(Color.WHITE);
        }
        button.setOnClickListener(listener);
        mRow.addView(button);
    }
}
