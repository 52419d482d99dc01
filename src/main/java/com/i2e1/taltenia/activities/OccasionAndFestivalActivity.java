/*
 * Builds a greetings screen with two horizontal lists, each ending in a "create your own" cell.
 * The first list holds four fixed occasions (thank you, congratulations, birthday, anniversary)
 * taken from the onboarding board. The second holds festival buttons from the greetings board.
 * onCreate runs loadData before setupViews, because setupViews reads templateData and the occasion
 * adapter reads occasionItems and festivalItems. Tapping an occasion or festival packs its banners
 * into a GreetingsBundle and opens FestivalCarouselCardActivity, while a footer cell opens
 * CreateYourOwnGreetingActivity. The festival list appears only when the greetings board uses the
 * greetings-list template.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BannerData;
import com.i2e1.taltenia.cards.model.BannerGroupData;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.ButtonTemplate;
import com.i2e1.taltenia.cards.model.ConfigData;
import com.i2e1.taltenia.cards.model.GreetingItem;
import com.i2e1.taltenia.cards.model.GreetingTemplates;
import com.i2e1.taltenia.cards.model.GreetingsBundle;
import com.i2e1.taltenia.cards.model.StringPair;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.share.DynamicBoardLoader;
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.util.ArrayList;

public class OccasionAndFestivalActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_occasion_and_festival);

        // Must come first, since setupViews and the adapters read the boards and lists this fills.
        loadData();
        setupViews();
    }

    private void setupViews() {
        backButton = findViewById(R.id.back_button);
        occasionRecyclerView = findViewById(R.id.occasion_recycler_view);
        templateRecyclerView = findViewById(R.id.template_recycler_view);
        TextView occasionHeadingText = findViewById(R.id.occasion_and_festival_heading_textview);
        titleText = findViewById(R.id.template_recycler_view_title_text);
        containerView = findViewById(R.id.template_recycler_layout);

        backButton.setOnClickListener(this::goBack);

        this.occasionAdapter = new FestivalAdapter();
        // The occasion list is driven by FestivalAdapter, which draws its cells from occasionItems
        // and its click data from festivalItems.
        this.occasionRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.occasionRecyclerView.setAdapter(this.occasionAdapter);

        // The template type is checked before casting, because only the greetings-list template is
        // read here as a ButtonTemplate whose buttons feed OccasionAdapter.
        if (templateData != null && templateData.template == TemplateType.TEMPLATE_CARD_GREETINGS_LIST) {
            ButtonTemplate template = (ButtonTemplate) templateData.getTemplateData();

            if (!TextUtils.isEmpty(template.title)) {
                // The title may carry HTML markup and is rendered in compact mode.
                titleText.setText(HtmlCompat.fromHtml(template.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }

            if (!TextUtils.isEmpty(template.textColor)) {
                // Color.parseColor accepts strings such as "#RRGGBB" and throws
                // IllegalArgumentException for a string it cannot parse.
                titleText.setTextColor(Color.parseColor(template.textColor));
            }

            this.templateAdapter = new OccasionAdapter(template.buttons);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            templateRecyclerView.setLayoutManager(layoutManager);
            templateRecyclerView.setAdapter(this.templateAdapter);
            // INVISIBLE in the other branch keeps the container's space in the layout, whereas
            // VISIBLE here shows the festival list.
            containerView.setVisibility(View.VISIBLE);
        } else {
            // Hide
            containerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills two parallel lists in which index i always names the same occasion: 0 thank you, 1
     * congratulations, 2 birthday, 3 anniversary. occasionItems holds the cell image and title,
     * and festivalItems holds the banner URL and share text used on click. Calling this more than
     * once would append duplicates.
     */
    private void loadData() {

        occasionData = DynamicBoardLoader.getOnboardingBoard();
        templateData = DynamicBoardLoader.getGreetingsBoard();

        // The onboarding board's template data is read as ConfigData and its data as
        // GreetingTemplates; each supplies one of the two parallel lists.
        ConfigData configData = (ConfigData) occasionData.getTemplateData();

        occasionItems.add(new StringPair(configData.thankYouImage, configData.thankYouText));
        occasionItems.add(new StringPair(configData.congratulationsImage, configData.congratulationsText));
        occasionItems.add(new StringPair(configData.birthdayImage, configData.birthdayText));
        occasionItems.add(new StringPair(configData.anniversaryImage, configData.anniversaryText));

        GreetingTemplates data = (GreetingTemplates) occasionData.getData();

        BannerData item = new BannerData();
              item.cardId = occasionData.cardId;
              item.bannerUrl = data.thankYouUrl;
              item.shareText = data.thankYouText;

        // Index 0, matching the thank-you pair added first to occasionItems.
        festivalItems.add(item);

        item = new BannerData();
        item.cardId = occasionData.cardId;
        item.bannerUrl = data.congratulationsUrl;
        item.shareText = data.congratulationsText;

        festivalItems.add(item);

        item = new BannerData();
        item.cardId = occasionData.cardId;
        item.bannerUrl = data.birthdayUrl;
        item.shareText = data.birthdayText;

        festivalItems.add(item);

        item = new BannerData();
        item.cardId = occasionData.cardId;
        item.bannerUrl = data.anniversaryUrl;
        item.shareText = data.anniversaryText;

        festivalItems.add(item);
    }

    private void goBack(View view) {
        this.finish();
    }

    /**
     * Shows one cell per occasion plus a trailing create-card footer. With four occasions there
     * are five cells, and position 4 is the footer.
     */
    private class  FestivalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Wraps the single banner belonging to this occasion, with the board's cardId and
         * clientCardId. itemIds gets one entry per item, the occasion title, so
         * both lists stay the same length.
         */
        private GreetingsBundle buildOccasionItem(int position) {
            GreetingsBundle item = new GreetingsBundle();

            item.cardId = occasionData.cardId;
            item.clientCardId = occasionData.clientCardId;
            // A fixed type string marks this bundle as an occasion, whereas festival bundles use
            // the button's subType.
            item.greetingType = "occasionGreeting";
            item.items.clear();
            item.items.add(festivalItems.get(position));
            item.itemIds.clear();
            String id = OccasionAndFestivalActivity.this.occasionItems.get(position).getSecond();
            for(int i = 0; i < item.items.size(); i++) {
                item.itemIds.add(id);
            }

            return item;
        }

        private void onItemClicked(int position, View view) {
            Intent intent = new Intent(OccasionAndFestivalActivity.this, FestivalCarouselCardActivity.class);

            // The receiving activity reads the bundle and the origin tag under these two extra
            // keys.
            intent.putExtra("EXTRA_FESTIVAL_ITEM", buildOccasionItem(position));
            intent.putExtra("EXTRA_ORIGIN", "all_greetings");

            OccasionAndFestivalActivity.this.startActivity(intent);
            // Uses the bottom slide animation for the carousel rather than the default transition.
            OccasionAndFestivalActivity.this.overridePendingTransition(R.anim.slide_bottom_up, R.anim.slide_bottom_down);
        }

        private void onCreateClicked(View view) {
            Intent intent = new Intent(OccasionAndFestivalActivity.this, CreateYourOwnGreetingActivity.class);

            OccasionAndFestivalActivity.this.startActivity(intent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root;
            // viewType comes from getItemViewType, so the footer layout is inflated only for the
            // last position.
            if (viewType == OCCASION_FOOTER_ITEM) {
                root = LayoutInflater.from(OccasionAndFestivalActivity.this)
                        .inflate(R.layout.cell_greetings_create_card_type1, parent, false);

                return new CreateCardViewHolder(root);
            }

            root = LayoutInflater.from(OccasionAndFestivalActivity.this)
                    .inflate(R.layout.cell_greetings_category_type1, parent, false);

            return new OccasionViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OccasionViewHolder) {
                // Safe to index here, because the footer position always gets a
                // CreateCardViewHolder, so position is below occasionItems.size().
                final StringPair data = occasionItems.get(position);

                OccasionViewHolder viewHolder = (OccasionViewHolder) holder;
                viewHolder.titleText.setText(data.getSecond());

                Glide
                        .with(OccasionAndFestivalActivity.this)
                        .load(data.getFirst())
                        .into(viewHolder.image);

                // The position captured at bind time indexes both occasionItems and festivalItems
                // when the cell is tapped.
                viewHolder.container.setOnClickListener(view -> onItemClicked(position, view));

            } else if (holder instanceof CreateCardViewHolder) {
                CreateCardViewHolder viewHolder = (CreateCardViewHolder) holder;

                viewHolder.container.setOnClickListener(this::onCreateClicked);
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the create-card footer.
            return occasionItems.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == occasionItems.size()) {
                return OCCASION_FOOTER_ITEM;
            }

            return OCCASION_ITEM;
        }

        private class OccasionViewHolder extends RecyclerView.ViewHolder {
            private final ImageView image;
            private final TextView titleText;
            private final View container;

            public OccasionViewHolder(View itemView) {
                super(itemView);

                this.image = itemView.findViewById(R.id.occasion_icon_image_view);
                this.titleText = itemView.findViewById(R.id.occasion_title_text_view);
                this.container = itemView.findViewById(R.id.cell_create_card_container_view);
            }
        }

        private class CreateCardViewHolder extends RecyclerView.ViewHolder {
            private final View container;

            public CreateCardViewHolder(View itemView) {
                super(itemView);

                this.container = itemView.findViewById(R.id.cell_create_card_container_view);
                View imageView = itemView.findViewById(R.id.cell_create_card_image_view);

            }
        }
    }

    /**
     * Shows one cell per GreetingItem plus a create-card footer at position templates.size(). Its
     * type constants share values with FestivalAdapter's, but each pair is compared only within
     * its own adapter.
     */
    public  class OccasionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<GreetingItem> templates = null;

        OccasionAdapter(ArrayList<GreetingItem> templates) {
            this.templates = templates;
        }

        /**
         * position indexes both the banner groups and the template's buttons, so button i must
         * correspond to group i. Every banner in that group is added, and itemIds gets the
         * button's titleText once per banner. For example, a group with 3 banners gives 3
         * identical ids.
         */
        private GreetingsBundle buildFestivalItem(String festival, int position) {
            GreetingsBundle item = new GreetingsBundle();

            item.cardId = templateData.cardId;
            item.clientCardId = templateData.clientCardId;
            item.greetingType = festival;

            BannerGroupData data = (BannerGroupData) templateData.getData();
            ArrayList<BannerData> list = data.groups.get(position).banners;

            item.items.clear();
            item.items.addAll(list);
            item.itemIds.clear();

            ButtonTemplate template = (ButtonTemplate) templateData.getTemplateData();
            String id = template.buttons.get(position).titleText;

            for(int i = 0; i < item.items.size(); i++) {
                item.itemIds.add(id);
            }
            return item;
        }

        private void onItemClicked(GreetingItem item, int position, View view) {
            Intent intent = new Intent(OccasionAndFestivalActivity.this, FestivalCarouselCardActivity.class);
            // The tapped item's subType becomes the bundle's greetingType.
            GreetingsBundle bundle = buildFestivalItem(item.subType, position);

            intent.putExtra("EXTRA_FESTIVAL_ITEM", bundle);
            intent.putExtra("EXTRA_ORIGIN", "all_greetings");

            OccasionAndFestivalActivity.this.startActivity(intent);
            OccasionAndFestivalActivity.this.overridePendingTransition(R.anim.slide_bottom_up, R.anim.slide_bottom_down);
        }

        private void onCreateClicked (View view) {
            Intent intent = new Intent(OccasionAndFestivalActivity.this, CreateYourOwnGreetingActivity.class);

            OccasionAndFestivalActivity.this.startActivity(intent);
        }

            @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root;
            if (viewType == CREATE_CARD_ITEM) {
                root = LayoutInflater.from(OccasionAndFestivalActivity.this)
                        .inflate(R.layout.cell_greetings_create_card, parent, false);
                return new CreateCardViewHolder(root);
            }

            root = LayoutInflater.from(OccasionAndFestivalActivity.this)
                    .inflate(R.layout.cell_festivals_category, parent, false);

            return new OccasionItemViewHolder(root);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OccasionItemViewHolder) {
                OccasionItemViewHolder viewHolder = (OccasionItemViewHolder) holder;
                // position is below templates.size() here, since the last slot is always the
                // create-card holder.
                GreetingItem item = templates.get(position);
                viewHolder.bind(item, position);
            } else if (holder instanceof  CreateCardViewHolder) {
                ((CreateCardViewHolder) holder).container.setOnClickListener(this::onCreateClicked);
            }
        }

        @Override
        public int getItemCount() {
            // The list passed to the constructor plus one footer slot.
            return templates.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == templates.size()) {
                return CREATE_CARD_ITEM;
            }

            return GREETINGS_ITEM;
        }

        class OccasionItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView image;
            private CustomFontTextView titleText;
            private ConstraintLayout container;

            public OccasionItemViewHolder(@NonNull View itemView) {
                super(itemView);

                this.image = itemView.findViewById(R.id.cell_festivals_category_image_view);
                this.titleText = itemView.findViewById(R.id.cell_festivals_category_title_text);
                this.container = itemView.findViewById(R.id.cell_create_card_container_view);
            }

            public void bind(GreetingItem item, int position) {
                this.titleText.setText(item.titleText);

                // A URL is loaded with a rectangular placeholder shown until it arrives; an empty
                // or missing URL shows a fixed square placeholder instead.
                if (!TextUtils.isEmpty(item.imageUrl)) {
                    Glide
                            .with(OccasionAndFestivalActivity.this)
                            .load(item.imageUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.placeholder_rect))
                            .into(image);
                } else {
                    image.setImageResource(R.drawable.placeholder_square_2);
                }

                // The listener is rebound on every bind, so a recycled cell opens the festival at
                // its current position.
                this.container.setOnClickListener(view -> onItemClicked(item, position, view));
            }
        }

        private class CreateCardViewHolder extends RecyclerView.ViewHolder {

            private final View container;

            public CreateCardViewHolder(@NonNull View itemView) {
                super(itemView);

                this.container = itemView.findViewById(R.id.cell_create_card_container_view);
            }
        }
    }

    private View backButton;
    private RecyclerView templateRecyclerView;
    private RecyclerView occasionRecyclerView;
    private OccasionAdapter templateAdapter;
    private FestivalAdapter occasionAdapter;
    private View containerView;
    private TextView titleText;
    /**
     * Set by loadData; null means the festival list is hidden in setupViews.
     */
    private BoardCard templateData = null;
    /**
     * Parallel to festivalItems: both hold four entries in the same occasion order.
     */
    private ArrayList<StringPair> occasionItems = new ArrayList<>();
    private BoardCard occasionData = null;
    private ArrayList<BannerData> festivalItems = new ArrayList<>();

    /**
     * View types for FestivalAdapter; the footer type marks the cell after the last occasion.
     */
    private static final  int  OCCASION_ITEM = 0;
    private static final int OCCASION_FOOTER_ITEM = 1;
    /**
     * View types for OccasionAdapter, with CREATE_CARD_ITEM marking the cell after the last
     * template.
     */
    private static final int GREETINGS_ITEM = 0;
    private static final int CREATE_CARD_ITEM = 1;
}
