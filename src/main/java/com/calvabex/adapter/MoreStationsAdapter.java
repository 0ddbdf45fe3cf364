/*
 * Lists stations with a title, a description and an icon, and reports taps through
 * MoreStationsAdapterCallback. The list is the caller's own ArrayList, held without copying. A tap
 * on a row's add-favorite button reports onFavoriteAdded, removes that station from the list and
 * redraws every row. A tap anywhere else on the row reports onStartStation.
 */
package com.calvabex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class MoreStationsAdapter extends RecyclerView.Adapter<MoreStationsAdapter.StationViewHolder> {
    /**
     * The same object the caller passed in, so removals made in onClick are visible to the caller
     * as well.
     */
    private final ArrayList<Station> stationsList;
    private final MoreStationsAdapterCallback adapterCallback;
    private final int pubId;

    /**
     * The adapter calls back here for the two row actions, passing the Station at the tapped
     * position.
     */
    public interface MoreStationsAdapterCallback {
        void onFavoriteAdded(Station station);
        void onStartStation(Station station);

    }

    public MoreStationsAdapter(ArrayList<Station> stations, MoreStationsAdapterCallback adapterCallback) {
        this.stationsList = stations;
        this.adapterCallback = adapterCallback;
        this.pubId = Utils.getCurrentPubId();
    }

    @NonNull
    @Override
    public StationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_stations_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StationViewHolder holder, int position) {
        holder.bindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        return stationsList.size();
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatImageView ivPreviewImage;
        private final AppCompatTextView tvTitle;
        private final AppCompatTextView tvSubTitle;

        public StationViewHolder(@NonNull View itemView) {
            super(itemView);

            // The holder listens to both the button and the whole row, and onClick tells them
            // apart by view id.
            View addFavoriteButton = itemView.findViewById(R.id.ivAddFavoriteButton);
            addFavoriteButton.setOnClickListener(this);

            ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubTitle = itemView.findViewById(R.id.tvSubTitle);

            itemView.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {
            Station station = stationsList.get(position);
            tvTitle.setText(station.getDisplayName());

            tvSubTitle.setText(station.getDescription());

            String imageUrl = station.getIconUrl();
            // No placeholder is set, so the image view shows nothing until Glide delivers the
            // icon.
            Glide.with(ivPreviewImage).load(imageUrl).into(ivPreviewImage);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not at bind time, because rows shift after each
            // removal.
            int pos = getBindingAdapterPosition();
            // A second tap before the list is laid out again has no row.
            if (pos == RecyclerView.NO_POSITION) return;
            if (view.getId() == R.id.ivAddFavoriteButton) {
                // The callback runs before the removal, so it receives the station that was at
                // pos. Calling it after remove would hand over the next row's station, or fail on
                // the last row.
                adapterCallback.onFavoriteAdded(stationsList.get(pos));
                stationsList.remove(pos);
                notifyDataSetChanged();
            } else {
                adapterCallback.onStartStation(stationsList.get(pos));
            }
        }
    }
}
