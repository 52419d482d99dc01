/*
 * Shows a scripted FAQ conversation as a chat-style list of mixed rows: headers, profile bubbles,
 * answer text, tappable phone and email rows, and an image. A caller passes a mode and an index
 * through createIntent, and onCreate reads them. onCreate then builds an empty adapter before
 * loadItems parses the asset faq.json as an array of arrays and appends the inner array at that
 * index. Each entry becomes a FaqItem whose ItemType code serves as the RecyclerView view type,
 * and creation and binding use it to pick the matching holder. Most rows store a string resource
 * name that is resolved when the row is bound.
 */
package com.i2e1.taltenia.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQChatActivity extends BaseActivity {
    /**
     * Sent through the intent as a Serializable extra. Here it decides which options menu item
     * gets tinted.
     */
    public enum ChatMode{
        SHOW_ME, TELL_ME
    }

    private ChatAdapter adapter;
    /**
     * Selects which inner array of faq.json is shown. It stays 0 unless the intent carries INDEX
     * together with TYPE.
     */
    private int itemIndex = 0;
    private ChatMode chatMode = ChatMode.SHOW_ME;

    /**
     * Gives the adapter an empty list that loadItems fills afterwards, so this must run before
     * loadItems.
     */
    private void setupRecycler(){
        setupToolbar();
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.rv_list);
        ArrayList<FaqItem> faqItems = new ArrayList<>();
        adapter = new ChatAdapter(this, faqItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(FAQChatActivity.this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Both extras are set together because onCreate reads INDEX only when TYPE is present.
     */
    public static Intent createIntent(Context context, ChatMode mode, int index){
        Intent intent = new Intent(context, FAQChatActivity.class);
        intent.putExtra("TYPE", mode);
        intent.putExtra("INDEX", index);
        return intent;
    }

    /**
     * Each outer element is one script and each inner element is one chat row. Parsing stops at
     * the first exception but keeps the scripts completed before it. For example, with three
     * arrays where the third fails, index 1 still loads but index 2 shows nothing. An index past
     * the end also leaves the list empty.
     */
    private  void loadItems() {
        ArrayList <ArrayList<FaqItem>> items = new ArrayList<>();
        String jsonString = AppUtils.readAssetText(AppController.getInstance(), "faq.json");
        try {
            JSONArray jArray = new JSONArray(jsonString);
            for (int i=0; i < jArray.length(); i++) {
                ArrayList<FaqItem> individualFaqItems = new ArrayList<>();
                JSONArray jTemp = jArray.getJSONArray(i);
                for (int j = 0; j < jTemp.length(); j++) {
                    individualFaqItems.add(j, new FaqItem(jTemp.getJSONObject(j)));
                }
                items.add(i, individualFaqItems);
            }
        } catch (Exception ignored) {

        }
        if (items.size() > itemIndex){
            // Writes into the list the adapter already holds, which is why setupRecycler has to
            // run first.
            adapter.items.addAll(items.get(itemIndex));
        }

    }

    private void setupToolbar(){
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // The title is blank, so the toolbar shows no heading text.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_faq_layout);

        Intent intent = getIntent();
        // Without TYPE the defaults stay in place: SHOW_ME mode and the first script.
        if (intent != null && intent.hasExtra("TYPE")) {
            chatMode = (ChatMode) getIntent().getSerializableExtra("TYPE");
            itemIndex = getIntent().getIntExtra("INDEX", 0);
        }
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "FAQs");

        setupRecycler();
        loadItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_faq_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_show_me: {
                chatMode = ChatMode.SHOW_ME;
            } break;
            case R.id.action_tell_me: {
                chatMode = ChatMode.TELL_ME;
            } break;
        }
        // Reached for the two mode items and for any unmatched id. It makes onPrepareOptionsMenu
        // run again with the updated chatMode.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem showMeItem = menu.findItem(R.id.action_show_me);
        MenuItem tellMeItem = menu.findItem(R.id.action_tell_me);
        // In SHOW_ME the tell-me item is chosen, and in TELL_ME the show-me item is chosen, so the
        // item picked is always the opposite of the current mode.
        boolean showTellMeOption = true;
        switch (chatMode){
            case SHOW_ME: {
                showTellMeOption = true;
            } break;
            case TELL_ME: {
                showTellMeOption = false;
            } break;
        }
        tellMeItem.setVisible(showTellMeOption);
        showMeItem.setVisible(!showTellMeOption);

        MenuItem selectedItem = showTellMeOption?tellMeItem:showMeItem;
        // DrawableCompat.wrap returns a drawable that accepts tinting. The tinted drawable is then
        // set back on the chosen item.
        Drawable icon = DrawableCompat.wrap(selectedItem.getIcon());
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.colorAccent));
        selectedItem.setIcon(icon);

        showMeItem.setVisible(false);
        tellMeItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<FaqItem> items;

        public ChatAdapter(Context context, ArrayList<FaqItem> data) {
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return items!=null?items.size():0;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the ItemType code, which both onCreateViewHolder and onBindViewHolder switch
            // on. The two switches must map each code to the same holder class, because binding
            // casts the holder to that class.
            return items.get(position).type.getCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int type = getItemViewType(position);
            switch (type){
                case 0: {
                    HeaderViewHolder theHolder = (HeaderViewHolder)holder;
                    theHolder.bind(items.get(position));
                } break;
                case 1: {
                    ProfileViewHolder theHolder = (ProfileViewHolder)holder;
                    theHolder.bind(items.get(position));
                } break;
                case 3: {
                    PhoneViewHolder theHolder = (PhoneViewHolder)holder;
                    theHolder.bind(items.get(position));
                } break;
                case 4: {
                    EmailViewHolder theHolder = (EmailViewHolder)holder;
                    theHolder.bind(items.get(position));
                } break;
                case 5: {
                    ImageViewHolder theHolder = (ImageViewHolder)holder;
                    theHolder.bind(items.get(position));
                } break;
                // Code 2 and any unlisted code bind as plain text, matching the default branch in
                // onCreateViewHolder.
                case 2:
                default: {
                    TextViewHolder theHolder = (TextViewHolder)holder;
                    theHolder.bind(items.get(position));
                } break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 1: {
                    view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_faq_profile, parent, false);
                    holder = new ProfileViewHolder(view);
                } break;
                case 5: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_faq_image, parent, false);
                    holder = new ImageViewHolder(view);
                } break;
                case 4: {
                    // Email rows reuse the plain text row layout. EmailViewHolder also looks up
                    // the badge and the clickable container inside it.
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_faq_text, parent, false);
                    holder = new EmailViewHolder(view);
                } break;
                case 3: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_faq_phone, parent, false);
                    holder = new PhoneViewHolder(view);
                } break;
                case 0: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_faq_header, parent, false);
                    holder = new HeaderViewHolder(view);
                } break;
                case 2:
                default: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_faq_text, parent, false);
                    holder = new TextViewHolder(view);
                } break;
            }

            return holder;
        }

        protected class ImageViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;

            public ImageViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.iv_image);
            }

            /**
             * The listener is set on every bind, replacing any listener a recycled holder had
             * before.
             */
            public void bind(final FaqItem data){
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(itemView.getContext(), MarkerWebInfoActivityNew.class);
                        intent.putExtra("EXTRA_LISTING_ID", "5875");
                        intent.putExtra("EXTRA_TITLE", "Sample Linq");
                        intent.putExtra("EXTRA_IS_CLICKABLE", false);
                        startActivity(intent);
                    }
                });
            }
        }

        protected class EmailViewHolder extends RecyclerView.ViewHolder {
            private CustomFontTextView text;
            private RelativeLayout badgeLayout;
            private ConstraintLayout container;

            public EmailViewHolder(View view) {
                super(view);
                text = (CustomFontTextView) view.findViewById(R.id.tv_text);
                badgeLayout = (RelativeLayout) view.findViewById(R.id.rl_badge);
                container = (ConstraintLayout) view.findViewById(R.id.cl_parent);
            }

            public void bind(FaqItem data){
                Context context = itemView.getContext();
                // data holds a string resource name, not display text. getIdentifier returns 0
                // when no such resource exists, and the text is then left unchanged, which for a
                // recycled holder means the previous row's text stays.
                int id = context.getResources().getIdentifier(data.data, "string", context.getPackageName());
                if (id != 0) {
                    // The item's url is appended in blue after the resource text, and the combined
                    // string is parsed as HTML.
                    String stringText = getString(id) + "\n<font color=\"#0000ff\">" + data.url + "</font>";
                    text.setText(HtmlCompat.fromHtml(stringText, 0x0000003F));
                }
                if (data.showProfilePic) {
                    badgeLayout.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the badge's space, so bubbles stay aligned whether or not
                    // the avatar is shown.
                    badgeLayout.setVisibility(View.INVISIBLE);
                }

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_SENDTO with a bare mailto URI targets email apps, and the
                        // recipient is supplied through EXTRA_EMAIL.
                        Intent send = new Intent(Intent.ACTION_SENDTO);
                        Uri uri = Uri.parse("mailto:");

                        send.setData(uri);
                        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
                        send.putExtra(Intent.EXTRA_SUBJECT, "");
                        send.putExtra(Intent.EXTRA_TEXT, "");
                        try {
                            // When no app can handle the intent, the exception is caught and the
                            // tap has no effect.
                            startActivity(send);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                });
            }
        }

        protected class PhoneViewHolder extends RecyclerView.ViewHolder {
            private CustomFontTextView titleText;
            private CustomFontTextView subtitleText;
            private RelativeLayout badgeLayout;
            private ConstraintLayout container;

            public PhoneViewHolder(View view) {
                super(view);
                titleText = (CustomFontTextView) view.findViewById(R.id.tv_title);
                subtitleText = (CustomFontTextView) view.findViewById(R.id.tv_subtitle);
                badgeLayout = (RelativeLayout) view.findViewById(R.id.rl_badge);
                container = (ConstraintLayout) view.findViewById(R.id.cl_parent);
            }

            public void bind(final FaqItem data){
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the item passed to this bind, so after recycling
                        // it dials the number of the row currently shown.
                        AppUtils.dialPhone(itemView.getContext(), data.phoneNumber);
                    }
                });
                // Phone rows show the number as the title and data as the subtitle. Unlike the
                // text rows, data is shown as it is rather than resolved as a resource name.
                titleText.setText(data.phoneNumber);
                subtitleText.setText(data.data);
                if (data.showProfilePic) {
                    badgeLayout.setVisibility(View.VISIBLE);
                } else {
                    badgeLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        protected class TextViewHolder extends RecyclerView.ViewHolder {
            private CustomFontTextView text;
            private RelativeLayout badgeLayout;

            public TextViewHolder(View view) {
                super(view);
                text = (CustomFontTextView) view.findViewById(R.id.tv_text);
                badgeLayout = (RelativeLayout) view.findViewById(R.id.rl_badge);
            }

            public void bind(FaqItem data){
                Context context = itemView.getContext();
                int id = context.getResources().getIdentifier(data.data, "string", context.getPackageName());
                if (id != 0) {
                    text.setText(HtmlCompat.fromHtml(getString(id), 0x0000003F));
                }
                if (data.showProfilePic) {
                    badgeLayout.setVisibility(View.VISIBLE);
                } else {
                    badgeLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        protected class ProfileViewHolder extends RecyclerView.ViewHolder {
            private CustomFontTextView text;
            private ProfilePicOrNameView profileView;

            public ProfileViewHolder(View view) {
                super(view);
                text = (CustomFontTextView) view.findViewById(R.id.tv_text);
                profileView = (ProfilePicOrNameView) view.findViewById(R.id.piv_owner_pic);
            }

            public void bind(FaqItem data){
                Context context = itemView.getContext();
                int id = context.getResources().getIdentifier(data.data, "string", context.getPackageName());
                if (id != 0) {
                    text.setText(HtmlCompat.fromHtml(getString(id), 0x0000003F));
                }
                // The avatar comes from the default listing's owner picture and name, not from the
                // FAQ item.
                ShopInfo shopInfo = AppUtils.createDefaultListing();
                if (data.showProfilePic) {
                    profileView.setVisibility(View.VISIBLE);
                } else {
                    profileView.setVisibility(View.INVISIBLE);
                }
                // When no default listing is returned, updateData is skipped and the view keeps
                // whatever it showed before.
                if (shopInfo != null) {
                    profileView.updateData(shopInfo.getOwnerInfo().getProfilePicUrl(), shopInfo.getName());
                }
            }
        }

        protected class HeaderViewHolder extends RecyclerView.ViewHolder {
            private CustomFontTextView text;

            public HeaderViewHolder(View view) {
                super(view);
                text = (CustomFontTextView) view.findViewById(R.id.tv_text);
            }

            public void bind(FaqItem data){
                Context context = itemView.getContext();
                int id = context.getResources().getIdentifier(data.data, "string", context.getPackageName());
                if (id != 0) {
                    text.setText(HtmlCompat.fromHtml(getString(id), 0));
                }
            }
        }
    }

    /**
     * All fields are read in order inside one try, so the first missing or mistyped key stops
     * parsing and leaves that field and every later one at null or false. For example, an entry
     * without phoneNumber still gets type, data and showProfilePic, but url stays null.
     */
    private class FaqItem {
        private ItemType type;
        private String data;
        private boolean showProfilePic;
        private String url;
        private String phoneNumber;
        FaqItem (JSONObject json){
            try {
                type = ItemType.fromLabel(json.getString("itemType"));
                data = json.getString("data");
                showProfilePic = json.getBoolean("isProfilePicVisible");
                phoneNumber = json.getString("phoneNumber");
                url = json.getString("url");
                json.getString("imageDrawableId");
                json.getInt("randomMargin");

            } catch (Exception e){

            }
        }
    }

    /**
     * The codes double as RecyclerView view types, and the labels match the itemType strings in
     * faq.json.
     */
    private enum ItemType {
        FIRST_ITEM(0, "FIRST_ITEM"),
        QUESTION(1, "QUESTION"),
        ANSWER(2, "ANSWER"),
        PHONE_NUMBER(3, "PHONE_NUMBER"),
        URL(4, "URL"),
        IMAGE(5, "IMAGE");

        private int code;
        private String label;
        /**
         * Compares each constant's label in turn, case-sensitively, and returns null when none
         * matches.
         */
        public static ItemType fromLabel(String label){
            for (ItemType i: ItemType.values()){
                if (i.getLabel().equals(label)){
                    return i;
                }
            }
            return null;
        }
        ItemType(int code, String label){
            this.code = code;
            this.label = label;
        }
        public String getLabel(){
            return label;
        }
        public int getCode(){
            return code;
        }
    }
}
