/*
 * Shows the editable sections in a RecyclerView and attaches an ItemTouchHelper built on a
 * SectionReorderCallback over the same adapter. onStartDrag hands a row to that helper to begin a
 * drag. Save stores the adapter's current selection through MyHomeSectionModel, then returns to
 * the previous screen.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Edits My Home's sections: +/- or a swipe moves a section in or out, the handle reorders the
 * chosen ones, Save keeps them.
 */
public class MyHomeEditFragment extends Fragment implements OnStartDragListener {
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myhome_edit_fragment, container, false);
        RecyclerView list = view.findViewById(R.id.rvSections);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The fragment is handed to the adapter, and as an OnStartDragListener it is the route by
        // which drags get started.
        MyHomeEditPageAdapter adapter = new MyHomeEditPageAdapter(this);
        list.setAdapter(adapter);
        mItemTouchHelper = new ItemTouchHelper(new SectionReorderCallback(adapter));
        mItemTouchHelper.attachToRecyclerView(list);
        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            ArrayList<SectionHandler.NewsSection> selected = adapter.getSelectedSections();
            // A null selection is saved as an empty list, so the save call never gets null.
            MyHomeSectionModel.getInstance().saveUserHomeSections(requireContext(), selected != null ? selected : new ArrayList<>());
            getParentFragmentManager().popBackStack();
        });
        return view;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag for the row the listener was called with; this needs the helper, which
        // onCreateView attaches.
        mItemTouchHelper.startDrag(viewHolder);
    }
}
