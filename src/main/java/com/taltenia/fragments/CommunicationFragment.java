/*
 * Shows a timeline for one phone number, merging stored messages with recent call-log entries into
 * one list that is sorted by send time and drawn by an inner RecyclerView adapter. onCreate reads
 * the number and the other options from the fragment arguments. onViewCreated then finds the views
 * and registers LiveData observers on four ViewModels. The message observer rebuilds the shared
 * items list and then asks for the call log, whose observer swaps in fresh call rows, so calls
 * reappear after every message refresh. Tapping a row goes through openItem to a screen chosen by
 * the item type, and the toolbar menu offers call, SMS and an options dialog.
 */
package com.taltenia.fragments;

import app.file.PermissionChecker;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddContactActivity;
import com.i2e1.taltenia.activities.LinqReviewsActivity;
import com.i2e1.taltenia.activities.MarkerWebInfoActivityNew;
import com.i2e1.taltenia.activities.NewClapActivity;
import com.i2e1.taltenia.activities.NewCustomerActivity;
import com.i2e1.taltenia.activities.NotificationWebViewActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.CallLogEntry;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.message.MessageItem;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.message.MessageWrapper;
import com.i2e1.taltenia.message.SendMessage;
import com.i2e1.taltenia.message.UrlMessage;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BasicCardImage;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.CallLogViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.SharedViewModel;
import com.i2e1.taltenia.viewmodel.UserDataViewModel;
import com.i2e1.taltenia.widget.CircleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import kotlin.Triple;

public class CommunicationFragment extends BaseFragment{

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView dateView;
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    /**
     * Backing list for TimelineAdapter. Only showItems changes it, while the adapter reads it by
     * position, so every change is followed by notifyDataSetChanged before the list is drawn
     * again.
     */
    private ArrayList<MessageItem> items = new ArrayList<>();
    private UserDataViewModel contactsModel;
    private CallLogViewModel reviewModel;
    private ListingViewModel linqModel;
    private SharedViewModel sharedModel;

    private String mobileNumber;
    private ChatHeadData shareOptions;
    private String customerName = "";
    /**
     * autoClick and origin are read from the arguments in onCreate and only handed on to the child
     * ContactShareFragment. They stay 0 and empty when the argument is absent.
     */
    private int autoClick = 0;
    private String origin = "";
    private Toolbar toolbar;

    /**
     * Fills the header from the contact record. It runs each time the user data LiveData emits,
     * including after setUserId is called again from onActivityResult.
     */
    private Observer<Contact> contactObserver = new Observer<Contact>() {
        @Override
        public void onChanged(@Nullable Contact contact) {
            // A null record becomes a bare Contact built from the number, so the header can still
            // show the number and a default icon.
            if(contact == null)
                contact = new Contact(mobileNumber);

            // The contact is stamped with the current time before it is handed to checkUserStatus.
            contact.timestamp = System.currentTimeMillis();

            contactsModel.checkUserStatus(contact);

            // An empty or null name falls back to the raw mobile number.
            nameView.setText(!TextUtils.isEmpty(contact.name) ? contact.name : contact.mobile);

            // A positive customPic means a local photo file exists. It is loaded from the path of
            // the contact's photo URI rather than from a drawable resource.
            if(contact.getAddressInfo().customPic > 0){
                // The Glide signature combines the path with the file's last-modified time. A
                // photo replaced at the same path therefore gets a new cache key and is not served
                // from the old cached image.
                File imageFile = new File(contact.getPhotoUri().getPath());

                ((RequestBuilder<Drawable>) Glide.with(avatarView.getContext()).load(imageFile).signature(new ObjectKey(imageFile.getPath() + imageFile.lastModified())).placeholder(R.drawable.bg_transparent))
                        .into(avatarView);
            }else{
                // Without a custom photo, a named contact gets its own icon resource and an
                // unnamed one gets the generic person icon.
                int placeholder = !TextUtils.isEmpty(contact.name) ? contact.getIconRes() : R.drawable.person_icon;
                Glide.with(avatarView.getContext())
                        .load(placeholder).into(avatarView);
            }
        }
    };
    /**
     * Content URI of the cached card image, set by cardObserver. Rows of type SEND_BASIC with no
     * icon resource load it as their avatar, and it stays null until a listing with a positive id
     * arrives.
     */
    private Uri cardUri;

    /**
     * The call-log permission checked in loadCallLogs. Without it the timeline shows messages
     * only.
     */
    private String[] permissions = {Manifest.permission.READ_CALL_LOG};
    private Observer<Shop> cardObserver = new Observer<Shop>() {
        @Override
        public void onChanged(@Nullable Shop shopData) {
            // Listings with an id of zero or below are ignored, which leaves cardUri, customerName
            // and the user update untouched.
            if(shopData.getId() <= 0)
                return;

            // The card image is a fixed file name in the app cache directory. FileProvider turns
            // it into a content URI that image loading and other apps can read.
            File imageFile = new File(AppController.getInstance().getCacheDir().getPath() + File.separator + "basic_card.jpg");

            cardUri = FileProvider.getUriForFile(AppController.getInstance(),
                    "com.i2e1.taltenia",
                    imageFile);

            String businessName = shopData.getBusiness().getName();
            if (!TextUtils.isEmpty(businessName)) {
                // customerName becomes the last space-separated word of the business name. For
                // example, "Green Leaf Cafe" splits into three parts and gives "Cafe". An empty
                // last part leaves the previous value, and the value is later sent with BOOKMARK
                // items.
                String[] dataArray = businessName.split(" ");
                if (dataArray.length > 0 && !dataArray[dataArray.length - 1].trim().isEmpty()) {
                    customerName = dataArray[dataArray.length - 1].trim();
                }
            }

            // The card image is built from the current listing value. The instance is not kept and
            // its completion callback does nothing.
            new BasicCardImage(getActivity(), linqModel.getListingValue(), () -> {});

            // The user record for this number is updated only after the card URI and the name have
            // been set.
            contactsModel.updateUser(mobileNumber);
        }
    };


    private void scrollToBottom(){
        // Index of the last row. showItems calls this only when the list is not empty, so the
        // index is never -1 here.
        recyclerView.scrollToPosition(items.size() - 1);
    }

    private Observer<ArrayList<MessageItem>> itemsObserver = new Observer<ArrayList<MessageItem>>() {

        @Override
        public void onChanged(@Nullable ArrayList<MessageItem> items) {
            // Messages first replace the whole list, which also drops the call rows. Requesting
            // the call log right after lets callDetailsObserver put the call rows back.
            showItems(items, false);

            loadCallLogs();
        }
    };

    /**
     * origin is the enabled state read when the dialog opened. The toggle stores its opposite, so
     * each tap flips the state once.
     */
    private void onToggleOption(boolean origin, AlertDialog dialog, View rippleButton) {
        sharedModel.setEnabled(!origin);
        dialog.dismiss();
    }

    private void onAddContactOption(AlertDialog dialog, View rippleButton) {
        openAddContact();
        dialog.dismiss();
    }

    /**
     * Forwards each sync-state pair unchanged to setMessagesRequest. The string and long it
     * carries are passed through as they are.
     */
    private Observer<Pair<String, Long>> pairObserver = new Observer<Pair<String, Long>>() {

        @Override
        public void onChanged(@Nullable Pair<String, Long> pair) {
            contactsModel.setMessagesRequest(pair);

        }
    };

    private Observer<ArrayList<CallLogEntry>> callDetailsObserver = new Observer<ArrayList<CallLogEntry>>() {
        @Override
        public void onChanged(@Nullable ArrayList<CallLogEntry> callDetails) {
            // A null list is ignored. An empty list still goes to showItems and removes the
            // existing call rows.
            if(callDetails != null){
                Logger.log("callDetailsModal.onChanged : " + callDetails.size());

                ArrayList<MessageItem> callItems = new ArrayList<>();
                for(CallLogEntry call : callDetails){
                    // Each log entry becomes a CALL MessageItem for this number. Its sentTime is
                    // the call date, so it sorts among the messages, and the entry itself is
                    // wrapped as the payload for CallViewHolder.
                    MessageItem item = new MessageItem(mobileNumber);

                    item.setType(MessageType.CALL);
                    item.status = 3;
                    item.sentTime = call.date;
                    item.payload = new MessageWrapper(call);

                    callItems.add(item);
                }

                // isCall true replaces only earlier CALL rows and keeps the messages already
                // shown.
                showItems(callItems, true);
            }
        }
    };


    // Loads the calls of the last seven days with this number
    private void loadCallLogs() {
        // Without the permission no request is made, so no call rows are added.
        if (!PermissionChecker.hasPermissions(requireContext(), permissions))  // No permission to read the call log
            return;

        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();

        // Example: at Wednesday 15:30, the time fields go to today's 00:00, and subtracting seven
        // days gives the previous Wednesday at 00:00. The window runs from there up to the current
        // moment, not the end of today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        calendar.add(Calendar.DATE, -7);

        long startTime = calendar.getTimeInMillis();

        // The Triple carries the start time, end time and number. The filtered result comes back
        // through callDetailsObserver.
        reviewModel.requestFilteredCallDetails(new Triple<>(startTime,
                endTime, mobileNumber));

    }

    /**
     * Chooses a target screen by message type. Types that match none of the branches, such as
     * CALL, do nothing when tapped.
     */
    private void openItem(MessageItem item) {
        if (item.getType() == MessageType.CLAP) {
            Intent intent = new Intent(getActivity(), NewClapActivity.class);
            startActivity(intent);
        } else if (item.getType() == MessageType.REVIEW) {
            Intent intent = new Intent(getContext(), LinqReviewsActivity.class);
            // The payload list id is passed as a long extra.
            intent.putExtra("EXTRA_LINQ_ID", (long) item.getPayload().listId);
            intent.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
            startActivity(intent);
        } else if (item.getType() == MessageType.BOOKMARK) {
            Intent intent = new Intent(getActivity(), NewCustomerActivity.class);
            intent.putExtra("customer_name", customerName);
            startActivity(intent);
        } else if (item.getType() == MessageType.ENQUIRY || item.getType() == MessageType.ORDER) {
            // ENQUIRY and ORDER rows open a web view only when the payload is a UrlMessage with a
            // non-empty url. Otherwise the tap is ignored.
            if (item.payload instanceof UrlMessage) {
                if (!TextUtils.isEmpty(((UrlMessage) item.payload).url)) {
                    Intent privacyPolicyIntent = new Intent(getActivity(), NotificationWebViewActivity.class);
                    privacyPolicyIntent.putExtra("EXTRA_ORIGIN", "PrivacyPolicy");
                    privacyPolicyIntent.putExtra("url", ((UrlMessage) item.payload).url);
                    startActivity(privacyPolicyIntent);
                }

            }
        }else if((item.getType() == MessageType.SEND_BASIC
                || item.getType() == MessageType.SEND_PRODUCT
                || item.getType() == MessageType.SEND_PAYMENT
                || item.getType() == MessageType.SEND_MAP)
                && item.payload instanceof SendMessage){

            // SEND_* rows need a SendMessage payload. The listing id is passed as a string, and
            // the payload tag selects the card section.
            Intent intent = new Intent(getContext(),
                    MarkerWebInfoActivityNew.class);
            intent.putExtra("EXTRA_LISTING_ID",
                    ""+item.payload.listId);
            intent.putExtra("EXTRA_TITLE", getString(R.string.string_taltenia));
            intent.putExtra("EXTRA_CARD_SECTION", ((SendMessage)item.payload).tag);
            startActivity(intent);
        }
    }

    /**
     * Must run after initViews has found the toolbar. Each requireNonNull throws a
     * NullPointerException if the activity has no support action bar.
     */
    private void setupToolbar() {
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        Objects.requireNonNull(bar).setTitle("");
        bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        Objects.requireNonNull(bar).setDisplayHomeAsUpEnabled(true);
        bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        Objects.requireNonNull(bar).setDisplayShowHomeEnabled(true);
    }

    /**
     * Merges one source into the shared list. A message update (isCall false) replaces everything,
     * while a call update replaces the earlier call rows and keeps the messages. The list is then sorted oldest
     * first, so the newest item is last: it is the one scrolled to and shown in dateView.
     */
    private synchronized void showItems(ArrayList<MessageItem> items, boolean isCall) {
        if(!isCall)
            this.items.clear();
        else {
            // Walking backwards keeps the indexes that are still to be checked valid while rows
            // are removed.
            for (int i = this.items.size() - 1; i >= 0; i--) {
                if (this.items.get(i).getType() == MessageType.CALL)
                    this.items.remove(i);
            }
        }

        this.items.addAll(items);

        // Collections.sort is stable, so items with equal sentTime keep their insertion order. For
        // a call update, a message and a call at the same instant list the message first, because
        // calls are appended after the existing rows.
        Collections.sort(this.items, new Comparator<MessageItem>() {
            @Override
            public int compare(MessageItem lhs, MessageItem rhs) {
                return Long.compare(lhs.sentTime, rhs.sentTime);
            }
        });

        // An empty merged list hides both the timeline and the last-activity date.
        if (this.items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // Posting the scroll delays it until the RecyclerView has handled the data change, so
            // the last position exists.
            recyclerView.post(() -> scrollToBottom());
            dateView.setVisibility(View.VISIBLE);

            // The newest item's time fills the header. For example, 3:07 PM on March 4 shows as
            // "Mar 4, 3:07 PM".
            dateView.setText(formatShortDateTime(this.items.get(this.items.size() - 1).sentTime));
        }
    }

    private void showOptionsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PauseDialog);
        View popupView = getLayoutInflater().inflate(R.layout.dialog_options_contacts, null);
        builder.setView(popupView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();


        TextView title = popupView.findViewById(R.id.optionTitle);
        ImageView toggleIcon = popupView.findViewById(R.id.optionIcon);

        // The current enabled state picks the title and icon, and the toggle click uses this same
        // captured value.
        boolean origin = sharedModel.isEnabled();
        title.setText(getString(origin ? R.string.string_disable_header : R.string.string_enable_header));
        toggleIcon.setImageResource(origin ? R.drawable.ddstart_filled : R.drawable.ddstart);

        popupView.findViewById(R.id.toggleOption).setOnClickListener((v) -> {onToggleOption(origin, dialog, v); });
        popupView.findViewById(R.id.addContactOption).setOnClickListener((v) -> { onAddContactOption(dialog, v); });
        popupView.findViewById(R.id.cancelOption).setOnClickListener((v)-> { dialog.dismiss(); });

        View content = popupView.findViewById(R.id.card_container);
        // The cast requires card_container's parent in the dialog layout to be a RelativeLayout.
        // The top margin is taken from a dimension resource.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.reply_view_elevation);
        content.setLayoutParams(params);

        // A failure in show is only printed, and the window sizing below still runs.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The attributes are changed after show so the dialog window fills the screen in both
        // directions.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    private void initViews(View view, Bundle savedInstanceState) {
        // Only a fresh start adds the child share fragment. After recreation the child fragment
        // manager restores it, and adding it again would stack a second copy in share_view.
        if(savedInstanceState == null) {
            ContactShareFragment shareFragment = new ContactShareFragment();

            Bundle args = new Bundle();
            args.putString("EXTRA_MOBILE", mobileNumber);
            args.putParcelable("EXTRA_SHARE_OPTIONS", shareOptions);
            args.putInt("EXTRA_AUTO_CLICK", autoClick);
            args.putString("EXTRA_ORIGIN", origin);

            shareFragment.setArguments(args);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.share_view, shareFragment);
            transaction.commit();
        }

        // Giving focus to this placeholder view keeps focus off the other views when the screen
        // opens.
        View dummy = view.findViewById(R.id.dummy);
        dummy.requestFocus();


        toolbar = view.findViewById(R.id.toolbar);

        avatarView = view.findViewById(R.id.contact_avatar);
        view.findViewById(R.id.verified);
        nameView = view.findViewById(R.id.name);
        dateView = view.findViewById(R.id.last_message_time);
        recyclerView = view.findViewById(R.id.items);
        view.findViewById(R.id.address);


        adapter = new TimelineAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // setStackFromEnd fills the list from the bottom, so a short timeline sits against the
        // bottom edge like a chat.
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The avatar and the name both open the add-contact screen for this number.
        avatarView.setOnClickListener(this::onAvatarClick);
        nameView.setOnClickListener(this::onNameClick);

    }

    private void openAddContact() {
        Intent intent = new Intent(getActivity(), AddContactActivity.class);
        intent.putExtra("phone", mobileNumber);
        intent.putExtra("EXTRA_ORIGIN", "ClientCommunication");
        // Request code 1001 is the one that onActivityResult matches.
        startActivityForResult(intent, 1001);
    }

    private void onNameClick(View view) {
        openAddContact();

    }

    private void onAvatarClick(View view) {
        openAddContact();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The result code is not checked. Any return from the add-contact screen calls setUserId
        // again with the same number.
        if (requestCode == 1001) {
            contactsModel.setUserId(mobileNumber);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu, onCreateOptionsMenu and onOptionsItemSelected would not be
        // called for this fragment.
        setHasOptionsMenu(true);

        // Each argument is read only when its key is present. Otherwise mobileNumber and
        // shareOptions stay null, autoClick stays 0 and origin stays empty.
        if(getArguments() != null && getArguments().containsKey("EXTRA_MOBILE_NO")){
            mobileNumber = getArguments().getString("EXTRA_MOBILE_NO");
        }


        if(getArguments() != null && getArguments().containsKey("EXTRA_SHARE_OPTIONS")){
            shareOptions = getArguments().getParcelable("EXTRA_SHARE_OPTIONS");
        }

        if(getArguments() != null && getArguments().containsKey("EXTRA_AUTO_CLICK")){
            autoClick = getArguments().getInt("EXTRA_AUTO_CLICK");
        }

        if(getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")){
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_communication, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled action runs its effect, and the method then still returns the superclass
        // result. Home finishes the hosting activity.
        if (item.getItemId() == R.id.action_call) {
            AppUtils.makeCall(getActivity(), mobileNumber, "");
        } else if (item.getItemId() == R.id.action_message) {
            AppUtils.sendSms(getActivity(), mobileNumber);
        }
        else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }else if (item.getItemId() == R.id.action_options) {
            showOptionsDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three models are scoped to this fragment. SharedViewModel is scoped to the activity, so
        // its enabled flag can be shared with other fragments in the same activity.
        reviewModel = new ViewModelProvider(this).get(CallLogViewModel.class);
        contactsModel = new ViewModelProvider(this).get(UserDataViewModel.class);
        linqModel = new ViewModelProvider(this).get(ListingViewModel.class);
        sharedModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);

        // Views and the toolbar must exist before the observers are attached, because the
        // observers write to them when LiveData already holds a value.
        initViews(view, savedInstanceState);
        setupToolbar();

        // Share options that are not dismissible turn the shared flag on; dismissible ones turn it
        // off.
        if(shareOptions != null)
            sharedModel.setEnabled(!shareOptions.dismissible);

        // The user id is set before observing, so the first user data and messages belong to this
        // number.
        contactsModel.setUserId(mobileNumber);
        contactsModel.getUserData().observe(getViewLifecycleOwner(), contactObserver);
        contactsModel.getUserMessages().observe(getViewLifecycleOwner(), itemsObserver);
        contactsModel.observeSyncState().observe(getViewLifecycleOwner(), pairObserver);
        linqModel.getListing().observe(getViewLifecycleOwner(), cardObserver);
        reviewModel.getFilteredCallLogs().observe(getViewLifecycleOwner(), callDetailsObserver);

    }

    /**
     * Draws the items list with three layouts picked by getItemViewType: CALL rows, confirmed
     * items and unconfirmed items.
     */
    private class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected class SentViewHolder extends RecyclerView.ViewHolder {
            private final View bubble;


            private final ImageView avatar;
            private final TextView titleView;
            private final TextView timeView;
            private final ImageView statusIcon;
            private final CardView actionCard;
            private final TextView actionText;

            public SentViewHolder(View itemView) {
                super(itemView);

                ConstraintLayout layout = itemView.findViewById(R.id.container);
                bubble = itemView.findViewById(R.id.bubble);

                avatar = itemView.findViewById(R.id.avatar);
                titleView = itemView.findViewById(R.id.title);
                timeView = itemView.findViewById(R.id.time);
                statusIcon = itemView.findViewById(R.id.status);
                actionCard = itemView.findViewById(R.id.actionView);
                actionText = itemView.findViewById(R.id.actionText);

            }
        }

        protected class ReceivedViewHolder extends RecyclerView.ViewHolder {

            private final View bubble;


            private final ImageView avatar;
            private final TextView titleView;
            private final TextView timeView;
            private final ImageView statusIcon;

            private final CardView actionCard;
            private final TextView actionText;

            public ReceivedViewHolder(View itemView) {
                super(itemView);

                ConstraintLayout layout = itemView.findViewById(R.id.container);
                bubble = itemView.findViewById(R.id.bubble);

                avatar = itemView.findViewById(R.id.avatar);
                titleView = itemView.findViewById(R.id.title);
                timeView = itemView.findViewById(R.id.time);
                statusIcon = itemView.findViewById(R.id.status);
                actionCard = itemView.findViewById(R.id.actionView);
                actionText = itemView.findViewById(R.id.actionText);

            }
        }

        /**
         * Holds the call row views. layout is shown or hidden depending on whether the item
         * carries a call entry.
         */
        protected class CallViewHolder extends RecyclerView.ViewHolder {

            private ConstraintLayout layout;
            private ImageView icon;
            private TextView titleView;
            private TextView timeView;


            public CallViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.container);
                itemView.findViewById(R.id.bubble);
                icon = itemView.findViewById(R.id.avatar);
                titleView = itemView.findViewById(R.id.title);
                timeView = itemView.findViewById(R.id.time);


            }
        }

        public TimelineAdapter() {

        }

        /**
         * The four click handlers all forward to openItem, so actions and bubbles in both bubble
         * kinds behave the same way.
         */
        private void onAttachmentClick(MessageItem item, View view) {
            openItem(item);

        }

        private void onCardClick(MessageItem item, View view) {
            openItem(item);
        }

        private void onFooterActionClick(MessageItem item, View view) {
            openItem(item);
        }

        private void onBadgeClick(MessageItem item, View view) {
            openItem(item);
        }

        @Override
        public int getItemViewType(int position) {
            // CALL items map to 2. Other items map to 0 when confirmed and 1 when not, and
            // onCreateViewHolder maps these back to layouts.
            if(items.get(position).getType() == MessageType.CALL)
                return 2;
            else
                return items.get(position).isConfirmed() ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 2 gives the call layout and 0 the sent layout. Any other value falls through to the
            // received layout.
            if(viewType == 2)
                return new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.communication_item_call, parent, false));
            else if(viewType == 0)
                return new SentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.communication_item_sent, parent, false));

            return new ReceivedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.communication_item_received, parent, false));

        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageItem item = items.get(position);

            if (holder instanceof SentViewHolder) {
                SentViewHolder vh = (SentViewHolder) holder;
                // The avatar shows when there is an icon resource. A SEND_BASIC item without one
                // falls back to cardUri, the cached card image.
                if (item.getIconRes() != 0 || item.getType() == MessageType.SEND_BASIC) {
                    vh.avatar.setVisibility(View.VISIBLE);

                    RequestBuilder<Drawable> glide = Glide.with(requireContext())
                            .load(item.getIconRes() != 0 ? item.getIconRes() : cardUri);

                    ((RequestBuilder<Drawable>) glide.placeholder(R.drawable.bg_transparent)).into(vh.avatar);
                } else {
                    vh.avatar.setVisibility(View.GONE);
                }

                if (item.getTitleRes() != 0) {
                    vh.titleView.setVisibility(View.VISIBLE);
                    vh.titleView.setText(getString(item.getTitleRes()));
                } else {
                    vh.titleView.setVisibility(View.GONE);
                }

                // A sentTime of 0 shows "--" instead of a date from the epoch.
                if (item.sentTime != 0) {
                    vh.timeView.setText(formatDateTime(item.sentTime));
                } else {
                    vh.timeView.setText("--");
                }


                vh.statusIcon.setVisibility(item.isRead() ? View.VISIBLE : View.GONE);

                // The action card shows only with a description resource, and tapping it opens the
                // item.
                if (item.getDescriptionRes() != 0) {
                    vh.actionCard.setVisibility(View.VISIBLE);
                    vh.actionText.setText(item.getDescriptionRes());
                    vh.actionCard.setOnClickListener((v) -> { onAttachmentClick(item, v); });
                } else {
                    vh.actionCard.setVisibility(View.GONE);
                    // The listener is cleared because holders are recycled, so a row without an
                    // action must not keep the click handler of a row bound earlier.
                    vh.actionCard.setOnClickListener(null);
                }

                // The bubble is clickable only for SendMessage payloads, and it is reset to null
                // otherwise for the same recycling reason.
                if (item.payload instanceof SendMessage) {
                    vh.bubble.setOnClickListener((v) -> { onCardClick(item, v); });
                } else {
                    vh.bubble.setOnClickListener(null);
                }

            } else if (holder instanceof ReceivedViewHolder) {
                ReceivedViewHolder vh = (ReceivedViewHolder) holder;
                // Received rows use the same avatar, title, time and status rules as sent rows.
                // Only the click handler names differ.
                if (item.getIconRes() != 0 || item.getType() == MessageType.SEND_BASIC) {
                    vh.avatar.setVisibility(View.VISIBLE);

                    RequestBuilder<Drawable> glide = Glide.with(requireContext())
                            .load(item.getIconRes() != 0 ? item.getIconRes() : cardUri);

                    ((RequestBuilder<Drawable>) glide.placeholder(R.drawable.bg_transparent)).into(vh.avatar);
                } else {
                    vh.avatar.setVisibility(View.GONE);
                }

                if (item.getTitleRes() != 0) {
                    vh.titleView.setVisibility(View.VISIBLE);
                    vh.titleView.setText(getString(item.getTitleRes()));
                } else {
                    vh.titleView.setVisibility(View.GONE);
                }

                if (item.sentTime != 0) {
                    vh.timeView.setText(formatDateTime(item.sentTime));
                } else {
                    vh.timeView.setText("--");
                }


                vh.statusIcon.setVisibility(item.isRead() ? View.VISIBLE : View.GONE);

                if (item.getDescriptionRes() != 0) {
                    vh.actionCard.setVisibility(View.VISIBLE);
                    vh.actionText.setText(item.getDescriptionRes());
                    vh.actionCard.setOnClickListener((v) -> { onFooterActionClick(item, v); });
                } else {
                    vh.actionCard.setVisibility(View.GONE);
                    vh.actionCard.setOnClickListener(null);
                }

                if (item.payload instanceof SendMessage) {
                    vh.bubble.setOnClickListener((v) -> { onBadgeClick(item, v); });
                } else {
                    vh.bubble.setOnClickListener(null);
                }
            }
            else if (holder instanceof CallViewHolder) {
                // A CALL item with no wrapped call entry hides its row content instead of showing
                // an empty call.
                if(item.getPayload() instanceof MessageWrapper && ((MessageWrapper)item.getPayload()).payload != null){
                    CallLogEntry call = ((MessageWrapper)item.getPayload()).payload;

                    CallViewHolder vh = (CallViewHolder) holder;
                    vh.layout.setVisibility(View.VISIBLE);


                    // The call's type and duration together choose the icon and label through
                    // CallItem.CallType.
                    CallItem.CallType callType = CallItem.CallType.fromCallState(call.type, call.duration);
                    vh.icon.setImageResource(callType.getIconResId());
                    vh.titleView.setText(callType.getLabel(requireContext()));

                    if (item.sentTime != 0) {
                        vh.timeView.setText(formatDateTime(item.sentTime));
                    } else {
                        vh.timeView.setText("--");
                    }
                }
                else{
                    CallViewHolder vh = (CallViewHolder) holder;
                    vh.layout.setVisibility(View.GONE);
                }

            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Pads minutes to two digits, so 7 becomes "07".
     */
    private DecimalFormat dateFormat = new DecimalFormat("00");
    public String formatDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR);
        // Calendar.HOUR gives 0 to 11, and this branch maps 0 to 12 as |0 − 12|. For example,
        // 00:05 gives hour 12 and "12:05 AM". The time uses the default time zone and English
        // month names.
        if (hour < 1 || hour > 12) {
            hour -= 12;
            hour = Math.abs(hour);
        }

        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG_FORMAT, Locale.ENGLISH)
                + " " + calendar.get(Calendar.DATE)
                + ", " + hour
                + ":" + dateFormat.format(calendar.get(Calendar.MINUTE))
                + " " + calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.ENGLISH);
    }


    /**
     * Same conversion as formatDateTime, but with the short month name, for example "Mar 4, 3:07
     * PM". It is used for the header date.
     */
    public String formatShortDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR);
        if (hour < 1 || hour > 12) {
            hour -= 12;
            hour = Math.abs(hour);
        }

        return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                + " " + calendar.get(Calendar.DATE)
                + ", " + hour
                + ":" + dateFormat.format(calendar.get(Calendar.MINUTE))
                + " " + calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.ENGLISH);
    }
}
