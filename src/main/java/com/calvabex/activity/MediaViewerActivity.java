package com.calvabex.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A story's media full screen, one picture a page with its caption. Opened with the extras
 * "section", "mediaIndex", "storyTitle" and "storyUrl", after setMediaList.
 */
public class MediaViewerActivity extends MFFragmentActivity {
    private static JSONArray sMediaList = new JSONArray();

    public static void setMediaList(JSONArray mediaList) {
        sMediaList = mediaList != null ? mediaList : new JSONArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_viewer_activity);
        setTitle(getIntent().getStringExtra("storyTitle"));
        JSONArray media = sMediaList;
        TextView caption = findViewById(R.id.caption);
        ViewPager2 pager = findViewById(R.id.mediaPager);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return new RecyclerView.ViewHolder(image) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                JSONObject m = media.optJSONObject(position);
                String url = "video".equals(m.optString("type")) ? m.optString("thumbnail") : m.optString("media");
                Glide.with(holder.itemView).load(url).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return media.length();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                caption.setText(media.optJSONObject(position).optString("caption"));
                FBAnalytics.logEvent(FBAnalytics.Event.PHOTO_MEDIA_VIEWED);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("mediaIndex", 0), false);
    }
}
