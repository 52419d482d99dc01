/*
 * Shows the CleverTap app inbox as a list and lets the user open a message's action link or
 * contact support from the menu. loadInboxMessages stores the unread count in SessionHelper and
 * copies all messages into allMessages. updateMessages then copies them into displayedMessages,
 * the list the adapter reads, sorts it by date and notifies the adapter. Tapping a row reports the
 * message to CleverTap as shown and clicked, and opens its action URL if an app can handle it. The
 * fragment is registered with EventBus from onCreate to onDestroy, and each ShareStub event
 * delivered on the main thread reloads the inbox while the view is attached.
 */
package com.taltenia.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.clevertap.android.sdk.CTInboxMessage;
import com.clevertap.android.sdk.CTInboxMessageContent;
import com.clevertap.android.sdk.CleverTapAPI;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ShareStub;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationFragment extends BaseFragment {
    /**
     * Fetched in loadInboxMessages and used later by row clicks; when the analytics wrapper
     * returns null, no messages are loaded.
     */
    private CleverTapAPI cleverTapApi;
    /**
     * Target of both the WhatsApp and the call menu entries.
     */
    private String supportPhone = "+91 5550000000";
    /**
     * Raw copy of the inbox, while displayedMessages is the sorted list the adapter indexes; both
     * are rebuilt on each load.
     */
    private ArrayList<CTInboxMessage> allMessages = new ArrayList<>();
    private ArrayList<CTInboxMessage> displayedMessages = new ArrayList<>();
    private InboxAdapter inboxAdapter;
    private RecyclerView recyclerView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup toolbar
        setupToolbar(view);

        // Setup RecyclerView
        setupRecyclerView(view);

        // Load inbox messages
        loadInboxMessages();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * The adapter starts empty, and rows appear once loadInboxMessages fills displayedMessages and
     * notifies it.
     */
    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        inboxAdapter = new InboxAdapter();
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(inboxAdapter);
    }

    /**
     * Runs on view creation and on each main-thread ShareStub event, storing the unread count
     * before rebuilding the list. With no CleverTap instance, nothing changes and the list stays
     * as it was.
     */
    private void loadInboxMessages() {
        cleverTapApi = Analytics.getInstance(AppController.getInstance()).getCleverTapApi();
        
        if (cleverTapApi != null) {
            SessionHelper.setInboxUnreadCount(cleverTapApi.getInboxMessageUnreadCount());
            
            allMessages.clear();
            allMessages.addAll(cleverTapApi.getAllInboxMessages());
            updateMessages(allMessages);
        }
    }

    private Observer<Pair> observer = msgCount -> {
        if (msgCount != null) {
            Logger.logFatal(msgCount.toString());
        }
    };

    /**
     * Synchronized, so two calls cannot interleave their clear and addAll on the adapter's list;
     * the adapter is notified only after sorting.
     */
    private synchronized void updateMessages(ArrayList<CTInboxMessage> messages) {
        displayedMessages.clear();
        displayedMessages.addAll(messages);

        // Orders by date ascending, oldest first. For example, dates 100 and 250 give -150, so the
        // first sorts before the second.
        Collections.sort(displayedMessages, new Comparator<CTInboxMessage>() {
            @Override
            public int compare(CTInboxMessage arg0, CTInboxMessage arg1) {
                return (int) (arg0.getDate() - arg1.getDate());
            }
        });

        inboxAdapter.notifyDataSetChanged();
    }

    /**
     * Created on each bind with the row's message and its first content item.
     */
    private class InboxItemClickListener implements View.OnClickListener {
        CTInboxMessageContent content;
        CTInboxMessage message;

        public InboxItemClickListener(CTInboxMessage inboxMessage, CTInboxMessageContent content, int position) {
            this.message = inboxMessage;
            this.content = content;
        }

        @Override
        public void onClick(View view) {
            // The listener is attached only to containerView, so this check passes for row taps.
            if (view.getId() == R.id.containerView) {
                // Shown is reported before clicked, each with null for the other arguments.
                cleverTapApi.messageDidShow(null, message, null);
                cleverTapApi.messageDidClick(null, message, null, null);

                if (!TextUtils.isEmpty(content.getActionUrl())) {
                    Uri uri = Uri.parse(content.getActionUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // resolveActivity guards startActivity: when no installed app handles the URI,
                    // or the fragment has no context, the tap only records the click.
                    if (getContext() != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        }
    }

    private class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {
        /**
         * Characters that AppUtils.trimChars strips from titles and messages.
         */
        private char[] whitespaceChars = new char[] { ' ', '\t', '\n', '\r' };
        /**
         * Row backgrounds, grey for read messages and white for unread, parsed once in the
         * constructor.
         */
        private int whiteColor = 0x0, greyColor = 0x0;

        public InboxAdapter() {
            whiteColor = Color.parseColor("#ffffff");
            greyColor = Color.parseColor("#f0f0f0");
        }

        @Override
        public int getItemCount() {
            return displayedMessages.size();
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.raw_cleverview, viewGroup, false);
            return new InboxViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(InboxViewHolder holder, int index) {
            CTInboxMessage inboxMessage = displayedMessages.get(index);
            CTInboxMessageContent inboxContent = null;

            // Only the first content item of a message is shown. A null content list or null first
            // item leaves inboxContent null, and the row's views are then not bound.
            if (inboxMessage.getInboxMessageContents() != null && inboxMessage.getInboxMessageContents().get(0) != null) {
                inboxContent = inboxMessage.getInboxMessageContents().get(0);
            }

            String tag = null;
            if (inboxMessage.getTags().size() > 0 && !TextUtils.isEmpty(inboxMessage.getTags().get(0))) {
                tag = inboxMessage.getTags().get(0);
            }

            if (inboxContent != null) {
                String title = AppUtils.trimChars(inboxContent.getTitle(), whitespaceChars);
                String message = AppUtils.trimChars(inboxContent.getMessage(), whitespaceChars);
                String imageUrl = inboxContent.getIcon();

                // With no icon, the image URL is taken from the iconUrl query parameter of the
                // action URL; getQueryParameter returns null when it is absent, which falls
                // through to the placeholder below.
                if (TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(inboxContent.getActionUrl())) {
                    Uri uri = Uri.parse(inboxContent.getActionUrl());
                    imageUrl = uri.getQueryParameter("iconUrl");
                }

                holder.titleView.setText(title);
                holder.messageView.setText(message);
                // getDate is multiplied by 1000 to form the millisecond timestamp that
                // formatMessageTime expects, so the stored date is treated as seconds.
                holder.timeView.setText(formatMessageTime(inboxMessage.getDate() * 1000L));

                // Glide shows the placeholder while loading. Without a URL the placeholder is set
                // directly, replacing any image left from a recycled row.
                if (!TextUtils.isEmpty(imageUrl)) {
                    RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_launcher_background);
                    Glide.with(getContext()).load(imageUrl).apply(requestOptions).into(holder.iconView);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_launcher_background);
                }

                if (inboxMessage.isRead()) {
                    holder.containerView.setBackgroundColor(greyColor);
                } else {
                    holder.containerView.setBackgroundColor(whiteColor);
                }

                InboxItemClickListener itemClickListener = new InboxItemClickListener(inboxMessage, inboxContent, index);
                holder.containerView.setOnClickListener(itemClickListener);
            }
        }

        protected class InboxViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iconView;
            private final TextView titleView;
            private final TextView messageView;
            private final TextView timeView;
            private final RelativeLayout containerView;

            public InboxViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.titleView);
                messageView = view.findViewById(R.id.messageView);
                timeView = view.findViewById(R.id.timeView);
                iconView = view.findViewById(R.id.iconView);
                containerView = view.findViewById(R.id.containerView);
            }
        }
    }

    /**
     * Returns a 12-hour time when the message falls on the current day of month and month, the
     * localized yesterday string for the previous calendar day, and otherwise a padded day with a
     * month abbreviation.
     */
    public String formatMessageTime(long timestamp) {
        Calendar currentCalendar = Calendar.getInstance();
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(timestamp);

        int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        int messageDay = messageCalendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = currentCalendar.get(Calendar.MONTH);
        int messageMonth = messageCalendar.get(Calendar.MONTH);

        if (currentDay == messageDay && currentMonth == messageMonth) {
            // Same day - show time
            int hour = messageCalendar.get(Calendar.HOUR);
            // Calendar.HOUR runs from 0 to 11, so 0 becomes 12: 00:30 gives '12:30am' and 14:05
            // gives '02:05pm'.
            if (hour == 0) {
                hour = 12;
            }
            return twoDigitFormat.format(hour) + ":" +
                   twoDigitFormat.format(messageCalendar.get(Calendar.MINUTE)) +
                   (messageCalendar.get(Calendar.AM_PM) == 0 ? "am" : "pm");
        }

        // Stepping the calendar back one day handles month boundaries; on 1 March it yields the
        // last day of February to compare against.
        currentCalendar.add(Calendar.DATE, -1);
        currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        currentMonth = currentCalendar.get(Calendar.MONTH);

        if (currentDay == messageDay && currentMonth == messageMonth) {
            // Yesterday
            return AppController.getInstance().getString(R.string.time_yesterday);
        }

        // Any other date renders as a padded day plus a month abbreviation. Calendar.MONTH is
        // zero-based, so 7 January gives '07 ' followed by the abbreviation for 1.
        currentCalendar.add(Calendar.DATE, 1);

        // Other days - show date
        return twoDigitFormat.format(messageCalendar.get(Calendar.DAY_OF_MONTH)) + " " +
               AppUtils.getMonthAbbreviation(messageCalendar.get(Calendar.MONTH) + 1);
    }

    /**
     * Pads to two digits, so 5 formats as '05'; it is used for hours, minutes and day of month. As
     * a field, it is set at construction, before any bind calls formatMessageTime.
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registration lasts from onCreate to onDestroy, so events can arrive while no view
        // exists, which is why onEventMainThread checks isViewAttached first.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_support, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clever, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both support actions use supportPhone; the up arrow finishes the whole activity.
        if (item.getItemId() == R.id.menu_whatsapp) {
            AppUtils.openWhatsAppChat(getActivity(), supportPhone, "");
        } else if (item.getItemId() == R.id.menu_call) {
            AppUtils.dialPhone(getActivity(), supportPhone);
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the reload and the adapter notification run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareStub event) {
        if (isViewAttached()) {
            loadInboxMessages();
        }
    }

    @Subscribe
    public void onEvent(ShareStub event) {
        // No-op on the posting thread; the refresh runs in onEventMainThread
    }
}
