/*
 * Shows stations in a grid. Each entry with a positive whiz id gets a station cell, and any other
 * entry gets an "add station" cell. Each instance registers itself as an Observer of the
 * AudioPlayerViewModel singleton when built and redraws all rows on each update. This keeps the
 * play icon and the equalizer animation in step with the current media. Taps go through
 * MyStationsAdapterCallback: the remove button reports onFavoriteRemoved and then drops the
 * station from the list. Optional views that the chosen cell layout may lack are looked up and
 * used only when present.
 */
package com.calvabex.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {
    private final MyStationsAdapterCallback adapterCallback;
    private final ArrayList<Station> stationsList;
    private final int pubId;
    private int layoutResId;

    public interface MyStationsAdapterCallback {
        void onStartStation(Station station);

        /**
         * These two callbacks have empty default bodies, so an implementer that ignores them needs
         * only onStartStation.
         */
        default void onAddStationButtonClicked() {
        }

        default void onFavoriteRemoved(Station station) {
        }
    }

    /**
     * Starts with its own empty list, which setData fills.
     */
    public MyStationsAdapter(MyStationsAdapterCallback callback) {
        adapterCallback = callback;
        stationsList = new ArrayList<>();
        this.pubId = Utils.getCurrentPubId();
        layoutResId = R.layout.my_stations_grid_item_removable;

        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    /**
     * Keeps the caller's list without copying, so removals in onClick change the caller's list
     * too.
     */
    public MyStationsAdapter(ArrayList<Station> stations, MyStationsAdapterCallback adapterCallback) {
        this.stationsList = stations;
        this.adapterCallback = adapterCallback;
        this.pubId = Utils.getCurrentPubId();
        layoutResId = R.layout.my_stations_grid_item_removable;

        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    /**
     * The list is cleared and refilled in place, but this method issues no notify call, so the
     * rows change on screen only after one is made.
     */
    public void setData(ArrayList<Station> stationList) {
        stationsList.clear();
        stationsList.addAll(stationList);
    }

    /**
     * Only onCreateViewHolder reads this value, so holders that already exist keep the layout they
     * were inflated with.
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a real station. An entry with a whiz id of 0 or less stands for the "add
        // station" cell.
        return (stationsList.get(position).getWhizId() > 0) ? 1 : -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new StationViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
        } else {
        return new AddStationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_home_add_station_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final int viewType = getItemViewType(position);
        if (viewType == 1) {
            ((StationViewHolder)viewHolder).bindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        return stationsList.size();
    }

    public class AddStationViewHolder extends RecyclerView.ViewHolder {
        public AddStationViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(view -> {
                adapterCallback.onAddStationButtonClicked();
            });

            // The add icon is tinted with the app's colour scheme.
            AppCompatImageView addFavoriteButton = itemView.findViewById(R.id.ivAddFavoriteButton);
            addFavoriteButton.setColorFilter(AppConfig.getAppColorScheme());
        }
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatImageView ivPreviewImage;
        private final AppCompatTextView tvTitle;
        private final AppCompatImageButton btnRemoveStation;
        private final AppCompatImageView ivPlayPause;
        private final AppCompatImageView ivPlayAnimation;
        private DrawableUtils.RectDrawable drawablePlayProgressBackground;

        public StationViewHolder(View view) {
            super(view);

            ivPreviewImage = view.findViewById(R.id.ivPreviewImage);
            tvTitle = view.findViewById(R.id.tvTitle);

            // The chosen layout may not contain a remove button, a play icon or an animation view.
            // A missing one leaves its field null, and binding checks for null before use.
            View v = view.findViewById(R.id.btnRemoveStation);

            btnRemoveStation = (v != null) ? view.findViewById(R.id.btnRemoveStation) : null;
            if (btnRemoveStation != null) {
                btnRemoveStation.setOnClickListener(this);
            }

            View play = view.findViewById(R.id.ivPlayPause);
            ivPlayPause = (play != null) ? view.findViewById(R.id.ivPlayPause) : null ;

            View playAnim = view.findViewById(R.id.ivPlayAnimation);
            ivPlayAnimation = (playAnim != null) ? view.findViewById(R.id.ivPlayAnimation) : null;

            view.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {

            Station station = stationsList.get(position);
            tvTitle.setText(station.getDisplayName());

            String imageUrl = station.getIconUrl();
            Glide.with(ivPreviewImage).load(imageUrl).into(ivPreviewImage);

            if (btnRemoveStation != null) {
                // The station whose whiz id matches the current publication id cannot be removed,
                // so its button is hidden and made unclickable. Any other station gets both back,
                // since cells are recycled.
                if (station.getWhizId() == pubId) {
                    btnRemoveStation.setVisibility(View.INVISIBLE);
                    btnRemoveStation.setClickable(false);
                } else {
                    btnRemoveStation.setVisibility(View.VISIBLE);
                    btnRemoveStation.setClickable(true);
                }
            }

            // Play state is shown only when the cell has both the play icon and the animation
            // view.
            if (ivPlayPause != null && ivPlayAnimation != null)
                updatePlayButton(ivPlayPause, station.getStreamUrlAndroid());
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time because rows shift after each removal. The
            // callback runs before the removal, so it receives the station at that position.
            int pos = getBindingAdapterPosition();
            // A second tap before the list is laid out again has no row.
            if (pos == RecyclerView.NO_POSITION) return;
            if (view.getId() == R.id.btnRemoveStation) {
                adapterCallback.onFavoriteRemoved(stationsList.get(pos));
                stationsList.remove(pos);
                notifyDataSetChanged();
            } else {
                adapterCallback.onStartStation(stationsList.get(pos));
            }
        }

        private void updatePlayButton(AppCompatImageView button, String mediaId) {

            boolean supported = false;
            // The row counts as current when its Android stream URL equals the media id of the
            // metadata now loaded in the player. Without metadata, no row is current.
            final MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
            if (null != metadata) {
                final String currentMediaId = metadata.getDescription().getMediaId();
                if (mediaId.equals(currentMediaId)) {
                    supported = true;
                    button.setVisibility(View.GONE);
                    ivPlayAnimation.setVisibility(View.VISIBLE);

                    // mutate gives this row its own animation state, so starting or stopping it
                    // does not touch other rows using the same drawable resource.
                    AnimationDrawable eqAnimation = (AnimationDrawable) ResourcesCompat.getDrawable(
                            ivPlayAnimation.getResources(),
                            R.drawable.audio_equalizer_animation_drawable, ivPlayAnimation.getContext().getTheme()).mutate();
                    ivPlayAnimation.setImageDrawable(eqAnimation);

                    // The equalizer runs while audio plays and stays frozen while paused.
                    if (AudioPlayerViewModel.getInstance().isPlaying()) {
                        eqAnimation.start();
                    } else {
                        eqAnimation.stop();
                    }
                }
            }

            // Rows that are not current show the play icon and hide the animation.
            if (!supported) {
                button.setVisibility(View.VISIBLE);
                ivPlayAnimation.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Every change from the audio view model redraws all rows, which runs updatePlayButton
        // again for each visible station.
        if (observable instanceof AudioPlayerViewModel) {
            notifyDataSetChanged();
        }
    }
}
