/*
 * Shows a fixed list of four FAQ questions in a RecyclerView, under a toolbar whose up button
 * closes the screen. Each row can open a video popup or a chat screen. The video part of a row is
 * shown only for positions that have an entry in the video map, which here holds a single item at
 * position 0. The chat card passes the row position to FAQChatActivity, which uses it to pick
 * which scripted answer to show.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.VideoItem;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends BaseActivity {

    private FaqListAdapter faqAdapter;

    private void setupToolbar(){
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getString(R.string.faqs));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the single video entry and the question list, then wires up the adapter. Question
     * order matters because a row's position is the key used by the video map and the index passed
     * to the chat screen.
     */
    private void setupList() {
        setupToolbar();
        RecyclerView listView = (RecyclerView)findViewById(R.id.rv_list);

        HashMap<Integer, VideoItem> videos = new HashMap<>();
        JSONObject videoTestData = null;
        String videoString = "{\n" +
                "\"title\":\"" + getString(R.string.dynamic_ui_listing) + "\",\n" +
                "\"video_id\":\"tbRsf89JauQ\",\n" +
                "\"thumbnail\":\"https://img.youtube.com/vi/tbRsf89JauQ/0.jpg\",\n" +
                "\"video_url\":\"https://www.youtube.com/watch?v=tbRsf89JauQ\"\n" +
                "}";
        // If parsing fails, the empty catch leaves videoTestData null, so the map stays empty and
        // no row shows its video group.
        try {
            videoTestData = new JSONObject(videoString);
        } catch (JSONException e) {

        }
        if (videoTestData != null){
            // Key 0 ties the video to the first question only, because binding and clicks both
            // look videos up by adapter position.
            videos.put(0, new VideoItem(videoTestData));
        }

        String [] listString = new String[] {
                getString(R.string.faq_question_1),
                getString(R.string.faq_question_2),
                getString(R.string.faq_question_3),
                getString(R.string.faq_question_4),
        };
        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(listString));
        faqAdapter = new FaqListAdapter(arrayList, videos);
        listView.setLayoutManager(new LinearLayoutManager(FAQActivity.this));
        listView.setAdapter(faqAdapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_layout);
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "FAQs");

        setupList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class FaqListAdapter extends RecyclerView.Adapter<FaqListAdapter.FaqViewHolder> {
        private ArrayList<String> items;
        private HashMap<Integer, VideoItem> videos;

        public FaqListAdapter(ArrayList<String> items, HashMap<Integer, VideoItem> videos) {
            this.items = items;
            this.videos = videos;
            // Replacing null with an empty map lets binding and clicks call containsKey and get
            // without further null checks.
            if (this.videos == null){
                this.videos = new HashMap<>();
            }
        }

        @Override
        public int getItemCount() {
            return items!=null?items.size():0;
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, int position) {
            holder.questionText.setText(items.get(position));
            // GONE rather than INVISIBLE, so rows without a video collapse the space the group
            // would otherwise take.
            if (videos != null && videos.containsKey(position)){
                holder.videoGroup.setVisibility(View.VISIBLE);
            } else {
                holder.videoGroup.setVisibility(View.GONE);
            }
        }

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_faq, parent, false);

            return new FaqViewHolder(view);
        }

        protected class FaqViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private CustomFontTextView questionText;
            private androidx.cardview.widget.CardView videoCard;
            private androidx.cardview.widget.CardView chatCard;
            private Group videoGroup;

            public FaqViewHolder(View itemView) {
                super(itemView);
                questionText = itemView.findViewById(R.id.tv_question);
                androidx.cardview.widget.CardView mainCard = itemView.findViewById(R.id.cl_parent);
                videoCard = itemView.findViewById(R.id.cv_1);
                chatCard = itemView.findViewById(R.id.cv_2);
                videoGroup = itemView.findViewById(R.id.g_video);

                videoCard.setOnClickListener(this);
                chatCard.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                switch (v.getId()) {
                    case R.id.cv_1: {
                        Intent intent = new Intent(context, SingleVideoPopupActivity.class);
                        // The video is fetched with the row's current adapter position, which is
                        // the same key that decided the group's visibility in onBindViewHolder.
                        intent.putExtra("EXTRA_VIDEO_ITEM", (Parcelable) videos.get(getAdapterPosition()));
                        context.startActivity(intent);
                    } break;
                    case R.id.cv_2: {
                        // The row position becomes the chat index, so the question at position 0
                        // opens the first script array in faq.json, position 1 the second, and so
                        // on.
                        context.startActivity(FAQChatActivity.createIntent(context, FAQChatActivity.ChatMode.SHOW_ME, getAdapterPosition()));
                    } break;
                }
            }
        }
    }


}
