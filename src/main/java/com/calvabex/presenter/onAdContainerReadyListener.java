package com.calvabex.presenter;

import android.view.View;

/** Receives a loaded banner ad view to place in a list row. */
public interface onAdContainerReadyListener {
    void onAdContainerReady(View adContainer);
}
