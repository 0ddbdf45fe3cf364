package com.calvabex.presenter;

import androidx.fragment.app.Fragment;

/**
 * The host of the radio screens: swaps the favourite stations and the station finder.
 */
public interface DiscoverStationsFragmentCallback {
    /** Replaces the screen that asks with the other one. */
    void switchView(Fragment current);
}
