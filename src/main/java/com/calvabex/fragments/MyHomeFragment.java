/*
 * Builds the My Home screen as a grid list whose rows come from the MyHomeSectionModel singleton,
 * and keeps it current while the screen is started. onCreateView sets up the grid, its span rules,
 * its spacing and the adapter. onStart subscribes to the model, shows what the model already
 * holds, and then, on a background thread, reads the weather if none is kept before asking the
 * model for a forced rebuild. Each rebuild comes back through update, which refills the adapter on
 * the main thread, and onStop ends the subscription.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeAdapter;
import com.calvabex.myhome_section.MyHomeContentItemDecoration;
import com.calvabex.myhome_section.MyHomeContentItemDecorationTablet;
import com.calvabex.myhome_section.MyHomeGridSpanSizeLookup;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.weather.WeatherModel;

import java.util.Observable;
import java.util.Observer;

/**
 * The My Home section: alerts, then the reader's chosen sections with their first items, brought
 * up to date each time it opens. Edit leads to MyHomeEditFragment.
 */
public class MyHomeFragment extends Fragment implements Observer {
    /**
     * Created in onCreateView, which runs before onStart, and then refilled from the model's
     * content list, always on the main thread.
     */
    private MyHomeAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        boolean isPhone = MFApp.isPhone();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Columns in the grid: 2 on a phone, 6 on a tablet in landscape and 4 on a tablet in
        // portrait. The span lookup gets the same count so that it can size each row against it.
        int spanCount = isPhone ? 2 : isLandscape ? 6 : 4;
        // The edit callback puts MyHomeEditFragment into overlay_container and adds it to the back
        // stack, so Back returns to this list.
        mAdapter = new MyHomeAdapter(() -> getParentFragmentManager().beginTransaction()
                .replace(R.id.overlay_container, new MyHomeEditFragment()).addToBackStack(null).commit());
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new MyHomeGridSpanSizeLookup(mAdapter, isPhone, isLandscape, spanCount));
        list.setLayoutManager(layoutManager);
        int space = getResources().getDimensionPixelSize(R.dimen.sidePadding);
        ColorDrawable divider = new ColorDrawable(0xFFDDDDDD);
        list.addItemDecoration(isPhone ? new MyHomeContentItemDecoration(space, divider)
                : new MyHomeContentItemDecorationTablet(space, divider));
        list.setBackgroundColor(0xFFEEEEEE);
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyHomeSectionModel model = MyHomeSectionModel.getInstance();
        // Registered before the refresh is posted, so the rebuild it triggers is sure to reach
        // update.
        model.addObserver(this);
        mAdapter.setItems(model.getContentList());
        // Captured here on the main thread, so the background thread never calls requireContext or
        // requireView, which throw once the fragment is detached.
        Context context = requireContext().getApplicationContext();
        View list = requireView();
        new Thread(() -> {
            // The weather card shows the last weather read; without any, it is read now.
            if (WeatherModel.getInstance().getWeatherImmediate(null) == null) {
                NetworkHelper.getWeather(context, true, "");
            }
            // Posted through the view's queue, so the refresh starts on the main thread and only
            // after the weather read above has finished.
            list.post(() -> model.forceRefresh().getContentListAsync(context));
        }, "MyHome").start();
    }

    @Override
    public void onStop() {
        MyHomeSectionModel.getInstance().deleteObserver(this);
        super.onStop();
    }

    /** Called by the model after each rebuild, on its download thread or the main thread. */
    @Override
    public void update(Observable o, Object arg) {
        // A late rebuild can arrive once the activity is gone. It can also arrive on a download
        // thread, so the adapter is changed only through runOnUiThread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> mAdapter.setItems(MyHomeSectionModel.getInstance().getContentList()));
        }
    }
}
