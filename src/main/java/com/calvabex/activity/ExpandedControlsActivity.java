package com.calvabex.activity;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The full-screen controls of a video playing on a Cast device.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
