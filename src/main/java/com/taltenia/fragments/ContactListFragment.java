/*
 * Shows the device's contacts as a paged list once READ_CONTACTS is granted, and lets the user
 * open a communication screen for any contact. loadContacts asks ContactViewModel for a page
 * starting at the current list size, and contactListObserver appends each delivered page to the
 * list that the adapter shares. A search event clears the list and reloads it from offset zero,
 * and a language event rebuilds the localized context and relabels the views. Permission requests
 * go through the system prompt first, then through a custom dialog that can send the user to the
 * app settings. Views and the localized context must be set in onViewCreated before any load runs.
 */
package com.taltenia.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.ShareToNumberActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.ContactGroup;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.ItemRef;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.MessageStore;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.ContactSyncViewModel;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;

import app.file.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactListFragment extends BaseFragment {
    /**
     * This is the same list instance handed to ContactAdapter in initViews, so changes here show
     * up after notifyDataSetChanged. Its size is also the offset for the next page request.
     */
    private ArrayList<ItemRef> contacts = new ArrayList<>();
    /**
     * Keyed by normalized phone number: onBindViewHolder looks entries up with
     * AppUtils.normalizePhoneNumber. Entries are only added, never removed, including when a
     * search clears the list.
     */
    private HashMap<String, Contact> photoInfoMap = new HashMap<>();
    private boolean isWhatsApp;
    private Bundle arguments;

    private ContactSyncViewModel syncViewModel;
    private EventLoggerViewModel permissionViewModel;
    private TextView syncButton;
    private View loadingView;
    private TextView statusText;
    private TextView helpText;
    private TextView footerText;
    private RecyclerView contactsRecycler;
    /**
     * Stops scroll-triggered paging while a request is in flight. It is set in loadContacts and
     * cleared when a page arrives.
     */
    private boolean isLoading = false;
    private ContactViewModel contactListViewModel;
    /**
     * Set by every loadContacts call. onResume reads it to avoid a second load when onViewCreated
     * already started one.
     */
    private boolean isSynced = false;
    /**
     * Localized context from LocaleHelper, through which every visible string is read so labels
     * follow the chosen language. It is assigned in onViewCreated and again on each language
     * change.
     */
    private Context context;
    private ContactAdapter adapter;
    /**
     * Lowercased search text. An empty value means no search, and only then does scrolling to the
     * bottom load more pages.
     */
    private String searchQuery = "";

    /**
     * Receives a language code from the sync view model's status message, then rebuilds the
     * localized context and relabels the views with it.
     */
    private Observer<String> syncObserver = new Observer<String>() {
        @Override
        public void onChanged(String languageCode) {
            LanguageSetting newLanguageSetting = new LanguageSetting();
            newLanguageSetting.languageCode = languageCode;
            context = LocaleHelper.applyLocale(requireActivity(), newLanguageSetting);
            refreshLabels();
        }
    };
    /**
     * Limits the permission check in onResume to the first resume of this fragment instance.
     */
    private boolean hasResumed = false;
    /**
     * After the system prompt has been denied once, requestContactsPermission shows the custom
     * dialog instead of asking again directly.
     */
    private boolean permissionDenied = false;

    /**
     * Pages are appended rather than replacing the list. For example, after a first page of 20
     * items, the next loadContacts requests offset 20.
     */
    private Observer<MessageStore> contactListObserver = new Observer<MessageStore>() {
        @Override
        public void onChanged(MessageStore details) {
            Logger.logFatal("UserPhoneDetail details onChanged " + details);
            isLoading = false;
            loadingView.setVisibility(View.GONE);
            contacts.addAll(details.items);
            photoInfoMap.putAll(details.itemsByKey);
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Only the text of the pair is used. Clearing the list first makes the following loadContacts
     * request offset 0 with the new query.
     */
    private Observer<Pair<String, ContactGroup>> searchObserver = new Observer<Pair<String, ContactGroup>>() {
        @Override
        public void onChanged(Pair<String, ContactGroup> searchInput) {
            searchQuery = searchInput.first.toLowerCase();
            contacts.clear();
            loadContacts();
        }
    };

    /**
     * Logs one grant-or-cancel event per permission with the given flag. A null array logs
     * nothing.
     */
    public void recordContactPermission(String[] permissions, boolean grant) {
        if (permissions != null) {
            for (String permission : permissions) {
                permissionViewModel.logGiveOrCancel("contact", permission, grant);
            }
        }
    }

    /**
     * Binds each contact's name, number and photo. It reads photoInfoMap and syncViewModel from
     * the enclosing fragment.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

        /**
         * Holds the fragment's list by reference, not as a copy, so appended pages appear without
         * rebuilding the adapter.
         */
        private ArrayList<ItemRef> contacts;

        ContactAdapter(Context context, ArrayList<ItemRef> contacts) {
            this.contacts = contacts;
        }

        /**
         * Starts ClientCommunicationActivity for the tapped contact, passing its number both as an
         * extra and as the chat-head label.
         */
        private void openClientCommunication(ItemRef item, View view) {
            Intent intent;
            ChatHeadData options = new ChatHeadData();
            options.settings = null;
            options.label = item.value;
            // The chat head can be dismissed unless the sync view model's query mentions the
            // WhatsApp package.
            options.dismissible = !syncViewModel.getQuery().contains("com.whatsapp");
            options.chatHeadName = "contact";
            options.subtitle = "contact";
            intent = new Intent(requireActivity(), ClientCommunicationActivity.class);
            intent.putExtra("EXTRA_MOBILE_NO", item.value);
            intent.putExtra("EXTRA_SHARE_OPTIONS", options);
            intent.putExtra("EXTRA_ORIGIN", "contact");
            startActivity(intent);
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_contact, viewGroup, false);
            return new ContactViewHolder(view);
        }


        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            ItemRef item = contacts.get(position);
            // A number with no entry in the map yields null, which selects the default person icon
            // below.
            Contact itemData = photoInfoMap.get(AppUtils.normalizePhoneNumber(item.value));
            holder.nameText.setText(item.title);
            holder.phoneText.setText(getString(R.string.phone_with_prefix, item.value));
            holder.shareButton.setOnClickListener(view -> openClientCommunication(item, view));
            // Three cases: a stored custom picture is loaded from its file; a missing entry or an
            // empty name gets the default person drawable; any other contact gets its icon
            // resource.
            if (itemData != null && itemData.getAddressInfo().customPic > 0) {
                File photo = new File(itemData.getPhotoUri().getPath());
                // the file's modification time is part of the cache key so an updated photo is reloaded
                Glide.with(holder.photoView.getContext()).load(photo).signature(new ObjectKey(photo.getPath() + photo.lastModified()))
                        .placeholder(R.drawable.bg_image_default).into(holder.photoView);
            } else if (itemData == null || TextUtils.isEmpty(itemData.name)) {
                Glide.with(holder.photoView.getContext()).load(R.drawable.ic_person_color_default).into(holder.photoView);
            } else {
                Glide.with(holder.photoView.getContext()).load(itemData.getIconRes()).into(holder.photoView);
            }
        }

        @Override
        public int getItemCount() {
            // Guards against a null list by reporting zero rows.
            return contacts != null ? contacts.size() : 0;
        }

        /**
         * Looks up each row's views once. The checkbox and divider are always hidden in this list.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView phoneText;
            private final View shareButton;
            private final CheckBox checkBox;
            private final View divider;
            private final ImageView photoView;

            ContactViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
                phoneText = itemView.findViewById(R.id.phoneText);
                shareButton = itemView.findViewById(R.id.shareButton);
                itemView.findViewById(R.id.root);
                checkBox = itemView.findViewById(R.id.checkBox);
                divider = itemView.findViewById(R.id.divider);
                photoView = itemView.findViewById(R.id.photoView);
                checkBox.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Logs the user's tap as a grant, not the real outcome. Settings mode uses request code 501,
     * handled in onActivityResult; otherwise the system prompt uses code 100, handled in
     * onRequestPermissionsResult.
     */
    private void onPermissionDialogAllow(AlertDialog permissionDialog, boolean showSettings, View allowButton) {
        recordContactPermission(new String[]{Manifest.permission.READ_CONTACTS}, true);
        permissionDialog.dismiss();
        if (showSettings) {
            PermissionChecker.openAppSettings(requireActivity(), 501);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
        }
    }

    /**
     * Runs when the dialog is cancelled by back or an outside touch, which setCancelable allows.
     * The cancel has already dismissed the dialog.
     */
    private void onPermissionDialogCancel(DialogInterface dialog) {
        recordContactPermission(new String[]{Manifest.permission.READ_CONTACTS}, false);
        showEmptyState();
    }

    /**
     * Every caller must run after initViews and after context is set, because this touches the
     * views and reads a string through context.
     */
    private void loadContacts() {
        isSynced = true;
        isLoading = true;
        syncButton.setVisibility(View.GONE);
        statusText.setText(context.getString(R.string.importing_contacts));
        contactListViewModel.requestContactPage(searchQuery, contacts.size());
    }

    /**
     * Asks the system on the first attempt; after a denial it shows the explanatory dialog.
     */
    private void requestContactsPermission() {
        if (!permissionDenied) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
        } else {
            showPermissionDialog();
        }
    }

    /**
     * A visible sync button means nothing has been loaded, so the help title is shown; otherwise
     * the importing message is shown.
     */
    private void refreshLabels() {
        syncButton.setText(context.getString(R.string.imported));
        if (syncButton.getVisibility() == View.VISIBLE) {
            statusText.setText(context.getString(R.string.help_screen_title));
        } else {
            statusText.setText(context.getString(R.string.importing_contacts));
        }
        helpText.setText(context.getString(R.string.sync_contact_instruction));
        footerText.setText(context.getString(R.string.contact_footer_info));
    }

    private void initViews(View view) {
        loadingView = view.findViewById(R.id.loadingView);
        statusText = view.findViewById(R.id.statusText);
        syncButton = view.findViewById(R.id.syncButton);
        helpText = view.findViewById(R.id.helpText);
        footerText = view.findViewById(R.id.footerText);
        contactsRecycler = view.findViewById(R.id.contactsRecycler);
        // The adapter receives the fragment's own list, so both always see the same contents.
        adapter = new ContactAdapter(requireActivity(), contacts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity(),
                RecyclerView.VERTICAL, false);
        contactsRecycler.setLayoutManager(layoutManager);
        contactsRecycler.setAdapter(adapter);
        contactsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the list has been scrolled to the bottom
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Logger.logFatal("onScrollStateChanged : " + newState);
                    // Paging is skipped during a search and while a page is already loading.
                    if (!isLoading && TextUtils.isEmpty(searchQuery)) {
                        loadContacts();
                    }
                }
            }
        });
        syncButton.setOnClickListener(this::onSyncClick);
        view.findViewById(R.id.retryButton).setOnClickListener(this::onRetryClick);
        view.findViewById(R.id.inviteButton).setOnClickListener(this::onInviteClick);
    }

    /**
     * Builds the custom permission dialog. Its allow button either re-requests the permission or
     * opens settings, and its deny button and a cancel both fall back to the empty state.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.MaterialDialogTheme);
        View permissionView = getLayoutInflater().inflate(R.layout.permission_dialog, null);
        dialogBuilder.setView(permissionView);
        dialogBuilder.setCancelable(true);

        AlertDialog permissionDialog = dialogBuilder.create();
        ((TextView) permissionView.findViewById(R.id.permission_dialog_header))
                .setText(HtmlCompat.fromHtml(context.getString(R.string.permission_dialog_heading), 63));
        ((TextView) permissionView.findViewById(R.id.permission_dialog_description))
                .setText(HtmlCompat.fromHtml(context.getString(R.string.permission_dialog_content), 63));
        ((TextView) permissionView.findViewById(R.id.permission_dialog_allow))
                .setText(HtmlCompat.fromHtml(context.getString(R.string.permission_dialog_allow), 63));
        ((TextView) permissionView.findViewById(R.id.permission_dialog_deny))
                .setText(HtmlCompat.fromHtml(context.getString(R.string.permission_dialog_deny), 63));
        permissionView.findViewById(R.id.permission_dialog_deny).setOnClickListener(view ->
                onPermissionDialogSkip(permissionDialog, view));
        // permanently denied: the permission can only be granted from the settings screen
        boolean showSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !PermissionChecker.hasPermissions(requireActivity(), new String[]{Manifest.permission.READ_CONTACTS}) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        permissionView.findViewById(R.id.permission_dialog_allow).setOnClickListener(view ->
                onPermissionDialogAllow(permissionDialog, showSettings, view));
        permissionDialog.setOnCancelListener(dialog -> {
            onPermissionDialogCancel(dialog);
        });
        try {
            permissionDialog.show();
        } catch (Exception exception) {

        }
        // The current window attributes are copied first so that only the width and height are
        // overridden.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = permissionDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = -1;
        layoutParams.height = -2;
        window.setAttributes(layoutParams);
    }

    /**
     * Shows the help title and the sync button again. Because the button is visible, refreshLabels
     * keeps the help title after a language change.
     */
    private void showEmptyState() {
        loadingView.setVisibility(View.VISIBLE);
        statusText.setText(context.getString(R.string.help_screen_title));
        syncButton.setVisibility(View.VISIBLE);
    }

    /**
     * Loads at once when the permission is held; otherwise the result arrives in
     * onRequestPermissionsResult under request code 100.
     */
    private void onSyncClick(View v) {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
        } else {
            loadContacts();
        }
    }

    private void onRetryClick(View v) {
        // Resets progress on the activity-scoped sync view model, which other observers of that
        // model will see.
        syncViewModel.setProgress(0);
    }

    private void onInviteClick(View v) {
        Intent intent = new Intent(getActivity(), ShareToNumberActivity.class);
        startActivity(intent);
    }

    /**
     * Deny button handler. It logs a refusal, closes the dialog and leaves the sync button
     * available for a later attempt.
     */
    private void onPermissionDialogSkip(AlertDialog dialog, View view) {
        recordContactPermission(new String[]{Manifest.permission.READ_CONTACTS}, false);
        dialog.dismiss();
        showEmptyState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen, the permission is checked again because the user may
        // or may not have granted it there.
        if (requestCode == 501 && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else if (requestCode == 501) {
            AppUtils.showToast(requireActivity(), context.getString(R.string.permission_reject));
            showEmptyState();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        if (arguments != null) {
            // When arguments exist but lack the key, this defaults to true; with no arguments at
            // all it stays false.
            isWhatsApp = arguments.getBoolean("isWhatsApp", true);
        }
        Logger.log("fatalcontacts", "facts its coming from whatsapp " + isWhatsApp);
        // Both sync and contact view models are scoped to the activity, so they are shared with
        // other fragments of the same activity; the event logger is scoped to this fragment.
        syncViewModel = new ViewModelProvider(requireActivity()).get(ContactSyncViewModel.class);
        contactListViewModel = new ViewModelProvider(requireActivity()).get(ContactViewModel.class);
        permissionViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_imported_contacts, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission is logged with its actual state as 1 or 0. A denial then sets
        // permissionDenied, so the retry shows the custom dialog; choosing allow there requests
        // again, so the cycle repeats until the permission is granted or the user skips or
        // cancels.
        if (requestCode == 100) {
            for (String permission : permissions) {
                permissionViewModel.logEventWithValue("contact", permission, "",
                        PermissionChecker.hasPermission(getActivity(), permission) ? 1 : 0);
            }
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                AppUtils.showToast(requireActivity(), context.getString(R.string.permission_reject));
                permissionDenied = true;
                requestContactsPermission();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first resume, a missing permission starts the request flow. If the permission is
        // held, onViewCreated has already loaded and set isSynced, so no second load happens.
        if (!hasResumed) {
            hasResumed = true;
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestContactsPermission();
            } else if (!isSynced) {
                loadContacts();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.getInstance(AppController.getInstance()).trackScreen(requireActivity(), "Contact List");
        // initViews runs before the observers are registered and before loadContacts, because both
        // use the views it looks up.
        initViews(view);
        syncViewModel.getStatusMessage().observe(getViewLifecycleOwner(), syncObserver);
        syncViewModel.getGroupRequest().observe(getViewLifecycleOwner(), searchObserver);
        LanguageSetting newLanguageSetting = new LanguageSetting();
        newLanguageSetting.languageCode = SessionHelper.getLanguageCode();
        // The context must be set here, before refreshLabels and loadContacts read strings through
        // it.
        context = LocaleHelper.applyLocale(requireActivity(), newLanguageSetting);
        refreshLabels();
        contactListViewModel.getContactPage().observe(getViewLifecycleOwner(), contactListObserver);
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }
}
