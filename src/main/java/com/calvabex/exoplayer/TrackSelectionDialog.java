/*
 * Lists the track groups that the selector currently maps to its first text renderer, in a dialog
 * whose first entry turns captions off. A choice goes back to the selector as rebuilt parameters:
 * off disables that renderer, and any other entry enables it with an override on one group. The
 * selector and the dismiss listener come in through createForTrackSelector, not through fragment
 * arguments.
 */
package com.calvabex.exoplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * The captions choice of a video: off, or one of its text tracks.
 */
public class TrackSelectionDialog extends DialogFragment {
    private DefaultTrackSelector mTrackSelector;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /** True when the playing video has a text track to choose. */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        return getTextRenderer(trackSelector) != C.INDEX_UNSET;
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector,
                                                              DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.mTrackSelector = trackSelector;
        dialog.mOnDismissListener = onDismissListener;
        return dialog;
    }

    /**
     * Returns the index of the first text renderer that has at least one track group, or
     * C.INDEX_UNSET when none does or nothing is mapped yet.
     */
    private static int getTextRenderer(DefaultTrackSelector trackSelector) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        for (int i = 0; info != null && i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == C.TRACK_TYPE_TEXT && info.getTrackGroups(i).length > 0) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int renderer = getTextRenderer(mTrackSelector);
        TrackGroupArray groups = mTrackSelector.getCurrentMappedTrackInfo().getTrackGroups(renderer);
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.captions_off));
        for (int g = 0; g < groups.length; g++) {
            // Each group is named by its first format's language, otherwise by a numbered label;
            // with two unlabelled groups the list reads off, Captions 1, Captions 2.
            String language = groups.get(g).getFormat(0).language;
            names.add(language != null ? language : getString(R.string.captions) + " " + (g + 1));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.captions)
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    DefaultTrackSelector.Parameters.Builder params = mTrackSelector.buildUponParameters()
                            .setRendererDisabled(renderer, which == 0);
                    if (which > 0) {
                        // Entries are shifted by one for the off row, so entry 2 selects group 1,
                        // track 0.
                        params.setSelectionOverride(renderer, groups,
                                new DefaultTrackSelector.SelectionOverride(which - 1, 0));
                    }
                    mTrackSelector.setParameters(params);
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
