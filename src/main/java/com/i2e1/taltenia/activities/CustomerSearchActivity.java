/*
 * Shows a searchable list of customer chat rows, with a row of five filter chips above it, and can
 * switch its visible texts between languages while running. Typing sends the query to
 * UsersInsightsViewModel, and tapping a chip sets or clears its filter; the view model's
 * search-results LiveData then drives the customer list through a DiffUtil update. Both adapters
 * and formatTime read every label through the shared localizedContext field, so onCreate must
 * assign it before any row is bound. Tapping a customer opens ClientCommunicationActivity and
 * marks that row as read locally.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.ListDiffCallback;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.viewmodel.UsersInsightsViewModel;
import com.i2e1.taltenia.widget.CircleImageView;
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomerSearchActivity extends BaseActivity {

    /**
     * Language code currently applied to localizedContext; onCreate loads it from app preferences
     * and the toggle button replaces it.
     */
    private String languageCode = "";

    private UsersInsightsViewModel viewModel;

    private CustomerAdapter customerAdapter;

    private AppCompatEditText searchEditText;

    private ImageView backButton;

    private RecyclerView customerList;

    private View emptyView;

    private RecyclerView quickActionsList;

    private QuickActionAdapter quickActionAdapter;

    /**
     * Context carrying the chosen locale; every user-visible string on this screen, including row
     * labels and the "yesterday" text, is read from it rather than from the activity, so
     * rebuilding it is how a language switch takes effect.
     */
    private Context localizedContext;

    private CustomFontTextView toggleButton;

    /**
     * Feeds each non-null default list straight back into the view model through setDefaultList; a
     * null emission is ignored.
     */
    private androidx.lifecycle.Observer<ArrayList<ChatRow>> defaultListObserver = new androidx.lifecycle.Observer<ArrayList<ChatRow>>() {

        @Override
        public void onChanged(ArrayList<ChatRow> chatRows) {
            if (chatRows != null) {
                viewModel.setDefaultList(chatRows);
            }
        }
    };

    /**
     * Every search-results emission goes to updateCustomerList, which itself ignores null.
     */
    private androidx.lifecycle.Observer<ArrayList<ChatRow>> resultsObserver = new androidx.lifecycle.Observer<ArrayList<ChatRow>>() {

        @Override
        public void onChanged(ArrayList<ChatRow> chatRows) {
            updateCustomerList(chatRows);
        }
    };

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Reloads the two static texts from localizedContext; after a language toggle
     * refreshActionList is true so the chips rebind and read their labels again, while onCreate
     * passes false.
     */
    private void updateTexts(boolean refreshActionList) {
        toggleButton.setText(localizedContext.getString(R.string.toggle_text));
        searchEditText.setHint(localizedContext.getString(R.string.search_hint));
        if (refreshActionList) {
            quickActionAdapter.notifyDataSetChanged(); // Refresh Quick Actions
        }
    }

    /**
     * Replaces the shown rows with items through DiffUtil so only changed rows are updated; a null
     * list leaves everything as it is and an empty one shows emptyView.
     */
    private synchronized void updateCustomerList(ArrayList<ChatRow> items) {
        if (items != null) {
            final CustomerAdapter adapter = customerAdapter;
            // The diff must be computed before setCustomers, because getCustomers returns the
            // adapter's own backing list, which setCustomers clears and refills; computing it
            // afterwards would compare the new list with itself.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getCustomers(), items, 0));
            adapter.setCustomers(items);
            // Dispatched after the data swap so that the adapter's item count already matches the
            // new list when the change notifications arrive.
            diff.dispatchUpdatesTo(adapter);
            emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void initViews() {
        searchEditText = findViewById(R.id.search_edit_text);
        backButton = findViewById(R.id.default_back_button);
        quickActionsList = findViewById(R.id.quick_actions_list);
        customerList = findViewById(R.id.customer_list);
        emptyView = findViewById(R.id.empty_view);
        toggleButton = findViewById(R.id.toggleButton);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        customerList.setLayoutManager(lm);
        // The customer adapter starts empty; rows arrive only through updateCustomerList.
        customerAdapter = new CustomerAdapter();
        customerList.setAdapter(customerAdapter);

        quickActionAdapter = new QuickActionAdapter();
        FlexboxLayoutManager flm = new FlexboxLayoutManager(this);
        flm.setFlexWrap(1);
        flm.setFlexDirection(0);
        flm.setJustifyContent(0);
        flm.setAlignItems(0);

        quickActionsList.setLayoutManager(flm);
        quickActionsList.setAdapter(quickActionAdapter);

        backButton.setOnClickListener(this::onBackClicked);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty also covers a null Editable, so the view model always receives
                // a non-null query, an empty string once the field is cleared.
                if (!TextUtils.isEmpty(s)) {
                    viewModel.setSearchQuery(s.toString());
                } else {
                    viewModel.setSearchQuery("");
                }
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new code replaces languageCode before the context is rebuilt, so each tap
                // switches away from the latest applied language.
                languageCode = AppUtils.toggleLanguage(languageCode);
                LanguageSetting language = new LanguageSetting();
                language.languageCode = languageCode;
                localizedContext = LocaleHelper.applyLocale(AppController.getInstance(), language);
                updateTexts(true); // Call updateTexts when toggled
            }
        });
    }

    // Format timestamp as hh:mm am/pm for today, "yesterday", or day and month abbreviation otherwise
    public String formatTime(long time) {
        DecimalFormat format2Digits = new DecimalFormat("00");
        Calendar todayCal = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);

        if (todayCal.get(Calendar.DAY_OF_MONTH) == day && todayCal.get(Calendar.MONTH) == month) {
            // Calendar.HOUR runs 0–11, so midnight and noon come back as 0 and are shown as 12;
            // for example 13:07 gives hour 1 and "01:07pm", and 00:05 gives "12:05am".
            int hour = cal.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
            return format2Digits.format(hour) + ":" + format2Digits.format(cal.get(Calendar.MINUTE)) + (cal.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
        }
        // Moves the today calendar back one day so the same day and month test detects yesterday;
        // DAY_OF_MONTH arithmetic rolls across months, so 1 March becomes the last day of
        // February.
        todayCal.add(Calendar.DAY_OF_MONTH, -1);
        if (todayCal.get(Calendar.DAY_OF_MONTH) == day && todayCal.get(Calendar.MONTH) == month) {
            return localizedContext.getString(R.string.yesterday);
        }
        todayCal.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based, hence month + 1; 5 March gives "05 " followed by the
        // abbreviation returned for 3.
        return format2Digits.format(day) + " " + AppUtils.getMonthAbbreviation(month + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this activity through ViewModelProvider, so it outlives configuration changes
        // and both adapters and the text watcher use the same instance.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(UsersInsightsViewModel.class);
        setContentView(R.layout.activity_customer_search);

        initViews();
        // localizedContext is built only after initViews, so nothing in initViews may read it
        // directly; updateTexts(false) at the end of onCreate is what first fills the toggle and
        // hint texts.
        languageCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting language = new LanguageSetting();
        language.languageCode = languageCode;
        localizedContext = LocaleHelper.applyLocale(AppController.getInstance(), language);

        // Observe Default list LiveData
        viewModel.getDefaultList().observe(this, defaultListObserver);

        // Observe search results
        viewModel.getSearchResults().observe(this, resultsObserver);

        // Starts with no filter, so no chip is drawn as pressed until one is tapped.
        viewModel.setFilter(null);

        updateTexts(false);
    }

    /**
     * Quick Action Adapter
     */
    public class QuickActionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Maps a chip position to its type; it must keep the same position order as
         * getActionLabel, getActionIcon and getItemCount.
         */
        public MessageType getActionType(int position) {
            switch (position) {
                case 0:
                    return MessageType.ORDER;

                case 1:
                    return MessageType.REVIEW;

                case 2:
                    return MessageType.CLAP;

                case 3:
                    return MessageType.ENQUIRY;

                case 4:
                    return MessageType.BOOKMARK;

                default:
                    return MessageType.UNKNOWN;
            }
        }

        public String getActionLabel(int position) {
            switch (position) {
                case 0:
                    return localizedContext.getString(R.string.orders);
                case 1:
                    return localizedContext.getString(R.string.reviews);
                case 2:
                    return localizedContext.getString(R.string.claps);
                case 3:
                    return localizedContext.getString(R.string.enquiries);
                case 4:
                    return localizedContext.getString(R.string.bookmarked);
                default:
                    return localizedContext.getString(R.string.other);
            }
        }

        public int getActionIcon(int position, boolean pressed) {
            switch (position) {
                case 0:
                    return (pressed ? R.drawable.icon_current_order_pressed_done : R.drawable.icon_current_order_done);
                case 1:
                    return pressed ? R.drawable.icon_reviews_public_pressed : R.drawable.icon_reviews_public;
                case 2:
                    return pressed ? R.drawable.icon_claps_new_pressed : R.drawable.icon_claps_new;
                case 3:
                    return pressed ? R.drawable.icon_enquiry_pressed : R.drawable.icon_enquiry;
                case 4:
                    return pressed ? R.drawable.icon_bookmarks_pressed : R.drawable.icon_bookmarks;
                default:
                    // The default branch reuses the bookmark icons.
                    return pressed ? R.drawable.icon_bookmarks_pressed : R.drawable.icon_bookmarks;
            }
        }

        @androidx.annotation.NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.quick_action_list_item, viewGroup, false);
            return new ActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ActionViewHolder) {
                ActionViewHolder holder = (ActionViewHolder) viewHolder;
                MessageType type = getActionType(position);
                holder.labelView.setText(getActionLabel(position));

                // A chip is highlighted when its type equals the view model's current filter; with
                // a null filter none match, since getActionType never returns null.
                boolean pressed = (type == viewModel.getFilter());
                if (pressed) {
                    holder.labelView.setTextColor(Color.parseColor("#1da1f2"));
                    holder.iconView.setImageResource(getActionIcon(position, true));
                } else {
                    holder.labelView.setTextColor(Color.parseColor("#6f6f6f"));
                    holder.iconView.setImageResource(getActionIcon(position, false));
                }
                // The listener captures this chip's type at bind time, so a tap passes it on
                // without looking the position up again.
                holder.containerView.setOnClickListener(view -> {
                    onActionSelected(type, view);
                });
            }
        }

        @Override
        public int getItemCount() {
            return 5; // ORDER, REVIEW, CLAPS, ENQUIRY, BOOK MARKED
        }

        /**
         * Tapping the active chip clears the filter, tapping another replaces it, and UNKNOWN is
         * ignored; the whole adapter is then refreshed because one change can unpress one chip and
         * press another.
         */
        private void onActionSelected(MessageType type, View view) {
            if (type == viewModel.getFilter()) {
                // Remove Filter
                viewModel.setFilter(null);
            } else if (type == MessageType.UNKNOWN) {
                // No filter for unknown type
            } else {
                // Update Filter
                viewModel.setFilter(type);
            }
            notifyDataSetChanged();
        }

        /**
         * ViewHolder for action items
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {
            private View containerView;

            private CustomFontTextView labelView;

            private ImageView iconView;

            ActionViewHolder(View itemView) {
                super(itemView);
                containerView = itemView.findViewById(R.id.container);
                labelView = itemView.findViewById(R.id.label_view);
                iconView = itemView.findViewById(R.id.icon_view);
            }
        }
    }

    /**
     * Customer Adapter
     */
    private class CustomerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Unseen color (#ffffff - white)
        private int unreadColor = 0;

        // Seen color (#f8f8f8 - light gray)
        private int readColor = 0;

        /**
         * Backing list owned by the adapter; setCustomers copies into it, and getCustomers hands
         * out this same instance, which updateCustomerList relies on when diffing.
         */
        private ArrayList<ChatRow> customers = new ArrayList<>();

        public CustomerAdapter() {
            // Colors are parsed once here instead of on every bind.
            unreadColor = Color.parseColor("#ffffff");
            readColor = Color.parseColor("#f8f8f8");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_customer_list_item_v2, viewGroup, false);
            return new CustomerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CustomerViewHolder) {
                CustomerViewHolder viewHolder = (CustomerViewHolder) holder;
                ChatRow chatRow = customers.get(position);
                // Falls back to the mobile number when the customer has no name.
                viewHolder.nameView.setText(!TextUtils.isEmpty(chatRow.customer.name) ? chatRow.customer.name : chatRow.customer.mobile);
                viewHolder.subtitleView.setText(chatRow.message.getLabel(localizedContext));
                viewHolder.timeView.setText(formatTime(chatRow.message.sentTime));
                // index is shown as the unread count and also decides the badge visibility and the
                // row background below.
                viewHolder.unreadBadge.setText(chatRow.index + "");
                File dir = null;
                int imgRes = 0;
                // When customPic is positive the avatar is loaded from the file at the customer's
                // photo URI; otherwise from a drawable, the customer's icon resource if it has a
                // name and the default one if not.
                if (chatRow.customer.getAddressInfo().customPic > 0) {
                    dir = new File(chatRow.customer.getPhotoUri().getPath());
                    // The cache signature joins the file path with its last-modified time, so
                    // Glide loads the image again when the same file is overwritten.
                    Glide.with(viewHolder.avatarView.getContext())
                            .load(dir)
                            .signature(new ObjectKey(dir.getPath() + dir.lastModified())).placeholder(R.drawable.default_profile_img).into(viewHolder.avatarView);
                } else {
                    if (!TextUtils.isEmpty(chatRow.customer.name)) {
                        imgRes = chatRow.customer.getIconRes();
                    } else {
                        imgRes = R.drawable.baby_taltenia;
                    }
                    Glide.with(viewHolder.avatarView.getContext())
                            .load(imgRes).into(viewHolder.avatarView);
                }
                // Rows with index above zero show the badge and the unread background; INVISIBLE
                // rather than GONE keeps the row's layout the same either way.
                viewHolder.unreadBadge.setVisibility(chatRow.index > 0 ? View.VISIBLE : View.INVISIBLE);
                viewHolder.containerView.setBackgroundColor(chatRow.index > 0 ? unreadColor : readColor);
                viewHolder.containerView.setOnClickListener(view -> {
                    // position is the value captured at this bind and is used later for
                    // notifyItemChanged.
                    onCustomerClicked(chatRow, position, view);
                });
            }
        }

        private void onCustomerClicked(ChatRow chatRow, int position, View view) {
            openClientChat(chatRow, position);
        }

        /**
         * Opens the chat screen keyed by the customer's mobile number, then marks the row as read
         * in memory: timestamp set to now and index reset to 0, so the rebind hides the badge and
         * uses the read background.
         */
        private void openClientChat(ChatRow chatRow, int position) {
            Intent intent = new Intent(CustomerSearchActivity.this, ClientCommunicationActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "CustomerSearch");
            intent.putExtra("EXTRA_MOBILE_NO", chatRow.customer.mobile);
            startActivity(intent);

            chatRow.customer.timestamp = System.currentTimeMillis();
            chatRow.index = 0;
            customerAdapter.notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            return customers.size();
        }

        public List<ChatRow> getCustomers() {
            return customers;
        }

        /**
         * Copies the elements into the adapter's own list object instead of keeping the caller's
         * list; the caller must notify the adapter afterwards.
         */
        public void setCustomers(List<ChatRow> customers) {
            this.customers.clear();
            this.customers.addAll(customers);
        }

        protected class CustomerViewHolder extends RecyclerView.ViewHolder {

            final private TextView nameView;

            final private TextView subtitleView;

            final private TextView timeView;

            final private TextView unreadBadge;

            final private CircleImageView avatarView;

            final private View containerView;

            public CustomerViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name_view);
                subtitleView = itemView.findViewById(R.id.subtitle_view);
                timeView = itemView.findViewById(R.id.time_view);
                unreadBadge = itemView.findViewById(R.id.unread_badge);
                avatarView = itemView.findViewById(R.id.avatar);
                containerView = itemView.findViewById(R.id.container);
            }
        }
    }
}
