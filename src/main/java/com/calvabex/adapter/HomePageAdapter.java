/*
 * Builds a flat list of news sections for the home page grid and shows each one as a cell with an
 * icon and, optionally, its labels. The constructor replaces any section that has subsections with
 * those subsections and fixes the cell layout once, from a resource flag and a remote config flag.
 * The same resource flag decides whether the view holder looks up the label views and whether
 * binding fills them. Binding stores each row's position as the view's tag, so the adapter's
 * single click listener can find the section and pass it to SectionSelectorFragment.loadSection.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;

public class HomePageAdapter extends RecyclerView.Adapter<HomePageAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private final List<SectionHandler.NewsSection> mSectionList;
    private final boolean mShouldDisplaySectionNames;
    private final int mLayoutResId;

    public HomePageAdapter(Context context) {
        mContext = context;

        // If the sections have not been loaded yet, initSections is run and the list is read
        // again. The loop below dereferences the list, so it must be non-null after this retry.
        List<SectionHandler.NewsSection> fullSectionList = SectionHandler.getSectionList();
        if (fullSectionList == null) {
            SectionHandler.initSections(context, null);
            // Load the sections again
            fullSectionList = SectionHandler.getSectionList();
        }

        mSectionList = new ArrayList<>(0);
        for (SectionHandler.NewsSection afSection : fullSectionList) {
            // Sections of type 18 are left out entirely, together with any subsections they have.
            if (afSection.mSectionType == 18) {
                continue;
            }

            // Only one level is flattened. For example, a section with subsections [A, B] adds A
            // and B but not itself, while a section with a null or empty subsection list adds
            // itself.
            if (afSection.mSubSectionList == null || afSection.mSubSectionList.size() == 0) {
                mSectionList.add(afSection);
            } else {
                mSectionList.addAll(afSection.mSubSectionList);
            }
        }

        // With labels shown, the labelled cell is always used. Otherwise the remote flag chooses
        // between the shadowed and the plain unlabelled cell.
        mShouldDisplaySectionNames = context.getResources().getBoolean(R.bool.showHomePageTitle);
        if (mShouldDisplaySectionNames) {
            mLayoutResId = R.layout.home_page_label_cell_with_shadow;
        } else if (RemoteConfig.getBoolean("HomePageCellWithShadow")) {
            mLayoutResId = R.layout.home_page_no_label_cell_with_shadow;
        } else {
            mLayoutResId = R.layout.home_page_no_label_cell_no_shadow;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSectionImage;
        TextView tvSectionName;
        TextView tvParentSectionName;


        public ViewHolder(View itemView) {
            super(itemView);

            ivSectionImage = itemView.findViewById(R.id.thumbnail);
            // When names are hidden, both label fields stay null. onBindViewHolder only reads them
            // under the same flag.
            if (mShouldDisplaySectionNames) {
                tvSectionName = itemView.findViewById(R.id.sectionLabel);
                UIUtils.setAppColor(tvSectionName);

                tvParentSectionName = itemView.findViewById(R.id.parentSection);
                UIUtils.setAppColor(tvParentSectionName);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position is boxed into the tag here and cast back to int in onClick, which uses it
        // to index mSectionList.
        holder.itemView.setTag(position);

        holder.itemView.setOnClickListener(this);

        SectionHandler.NewsSection afSection = mSectionList.get(position);
        // The publication logo is shown while the icon loads and in its place when loading fails.
        Drawable defaultIcon = ContextCompat.getDrawable(mContext, R.drawable.pub_logo);
        Glide.with(holder.ivSectionImage).load(afSection.mIconUrl).error(defaultIcon).placeholder(defaultIcon).into(holder.ivSectionImage);
        if (mShouldDisplaySectionNames) {
            holder.tvSectionName.setVisibility(View.VISIBLE);
            holder.tvSectionName.setText(afSection.mLabel);

            // A null or empty parent label hides its view. A non-empty one sets it back to VISIBLE
            // because a recycled cell may have hidden it.
            if (TextUtils.isEmpty(afSection.mParentLabel)) {
                holder.tvParentSectionName.setVisibility(View.GONE);
            } else {
                holder.tvParentSectionName.setVisibility(View.VISIBLE);
                holder.tvParentSectionName.setText(afSection.mParentLabel);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mSectionList.size();
    }

    @Override
    public void onClick(View view) {
        // Any failure here, such as a bad tag cast, an index out of range or an exception from
        // loadSection, is caught. It is reported in an indefinite Snackbar with the exception
        // message instead of being thrown out of the click handler.
        try {
            int position = (int) view.getTag();

            SectionSelectorFragment.loadSection(mSectionList.get(position), mContext);
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(view, "Something went wrong: " + e.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
        }
    }
}
