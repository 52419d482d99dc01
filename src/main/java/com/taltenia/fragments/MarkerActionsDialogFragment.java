/*
 * A bottom sheet that offers location, catalogue and payment actions for a selected listing. It
 * reads a ChatHeadData from the "options" argument, selects a listing in ListingViewModel and
 * observes it. The button listener either opens a share, options or payment sheet, or sends the
 * user to an edit section and records which section in pendingEditAction. When the observed
 * listing changes, onMarkerChanged replays that pending action once and clears it. The sheet is
 * registered with EventBus while its view exists, and it calls a caller-supplied listener with
 * "dismiss" when it closes.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.activities.CatalogueProductDetailActivity2;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarkerActionsDialogFragment extends BaseBottomSheetFragment {

    private EventLoggerViewModel analyticsViewModel;

    private ListingViewModel markerViewModel;
    /**
     * Single-slot array holding the app session id, filled in onViewCreated.
     */
    private final String[] trackingArgs = new String[1];
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private TextView statusView;
    private View catalogueButton;
    private View locationButton;
    private View paymentButton;
    // Edit section opened from this sheet; resumed once the listing reloads
    private String pendingEditAction = "";
    private SmartAlertPrefs pricingHelper;
    private CompletionListener dismissCallback;
    private ChatHeadData shareOptions;
    /**
     * Shared by the three action buttons; it reads the listing currently held by the view model,
     * so the listing must be loaded before a click.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Shop listing = markerViewModel.getListingValue();

            if (view.getId() == R.id.locationButton) {

                // A listing with a location opens the share sheet with message "map". Without one,
                // the user is sent to the location editor and the action is remembered, so the
                // reload afterwards clicks this button again.
                if (listing.getAddress().isLocationSet()) {
                    openAction("map");
                } else {
                    pendingEditAction = ActionType.COMPLETE_LOCATION.getValue();
                    AppUtils.openEditSection(getContext(), (int) listing.getId(), ActionType.COMPLETE_LOCATION.getValue(), shareOptions.chatHeadName);
                    analyticsViewModel.logChatHeadAction(shareOptions.chatHeadName, "edit_location");
                }

            } else if (view.getId() == R.id.catalogueButton) {

                // A listing with a logo gets the share options dialog for this listing; a listing
                // without one is sent to the catalogue product detail screen.
                if (listing.hasLogo()) {
                    ShareOptionsDialog dialog = new ShareOptionsDialog();
                    Bundle args = new Bundle();
                    args.putParcelable("options", shareOptions);
                    args.putInt("linqId", (int) listing.getId());
                    dialog.setArguments(args);
                    dialog.show(getChildFragmentManager(), dialog.getTag());
                    analyticsViewModel.logChatHeadAction(shareOptions.chatHeadName, "catalog");
                } else {

                    Intent intent = new Intent(getActivity(), CatalogueProductDetailActivity2.class);
                    intent.putExtra("EXTRA_LINQ_ID", (int) listing.getId());
                    intent.putExtra("EXTRA_SHARE_OPTION", shareOptions);
                    startActivity(intent);
                    analyticsViewModel.logChatHeadAction(shareOptions.chatHeadName, "add_catalog");
                }
            } else if (view.getId() == R.id.paymentButton) {
                // Payment always goes through openAction, which shows the payment options sheet.
                openAction("payment");
            }
        }
    };

    /**
     * Used by the payment-or-catalogue popup: it records EDIT_PAYMENT, so the next listing update
     * calls billingCallback with "payment" again.
     */
    private View.OnClickListener editPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pendingEditAction = ActionType.EDIT_PAYMENT.getValue();
            AppUtils.openEditSection(getActivity(), (int) markerViewModel.getListingValue().getId(), ActionType.EDIT_PAYMENT.getValue(), "SmartReplyChatHead");
            analyticsViewModel.logChatHeadAction(shareOptions.chatHeadName, "add_payment");
        }
    };

    /**
     * Receives the payment sheet's result and replays from onMarkerChanged. Any message other than
     * "bill_payment" on a listing with no payment method shows the popup; for example, returning
     * from the editor still without a payment method shows it again. Otherwise a share sheet opens
     * carrying the message.
     */
    private CompletionListener billingCallback = new CompletionListener() {
        @Override
        public void onComplete(String message) {
            if (!"bill_payment".equals(message) && !markerViewModel.getListingValue().getPayment().hasPaymentMethod()) {
                DialogHelper.showPaymentOrCataloguePopup(getContext(), "payment", editPaymentClickListener);
            } else {
                // A fresh ChatHeadData is built so the message can be set without changing the
                // shared shareOptions.
                ChatHeadData chatHeadData = new ChatHeadData();
                chatHeadData.settings = shareOptions.settings;
                chatHeadData.label = shareOptions.label;
                chatHeadData.options = shareOptions.options;
                chatHeadData.message = message;
                chatHeadData.dismissible = shareOptions.dismissible;
                chatHeadData.chatHeadName = shareOptions.chatHeadName;
                chatHeadData.subtitle = shareOptions.subtitle;
                ShareBottomSheetFragment fragment = new ShareBottomSheetFragment(chatHeadData);
                fragment.show(getParentFragmentManager(), fragment.getTag());
                // Closing the share sheet also dismisses this sheet through dismissListener.
                fragment.setDismissListener(dismissListener);
            }
        }
    };


    private Observer<Shop> markerObserver = listingInfo -> {
        onMarkerChanged(listingInfo);
    };

    private Callback dismissListener = () -> dismiss();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flow_bottom_sheet_fragment_product_share_option, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created, for the bottom sheet
        // theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_TalteniaTheme_BottomSheetDialog);
        pricingHelper = SmartAlertPrefs.getInstance(AppController.getInstance());
    }

    private void bindViews(@NonNull View view) {
        titleView = (TextView) view.findViewById(R.id.titleView);
        subtitleView = (TextView) view.findViewById(R.id.subTitleView);
        descriptionView = (TextView) view.findViewById(R.id.descriptionView);
        statusView = (TextView) view.findViewById(R.id.statusView);
        catalogueButton = view.findViewById(R.id.catalogueButton);
        locationButton = view.findViewById(R.id.locationButton);
        paymentButton = view.findViewById(R.id.paymentButton);

        locationButton.setOnClickListener(buttonClickListener);
        catalogueButton.setOnClickListener(buttonClickListener);
        paymentButton.setOnClickListener(buttonClickListener);

    }

    private void onMarkerChanged(Shop listingInfo) {
        Logger.logFatal("markerModelObserver listingModel : " + listingInfo.getId());

        // A listing id of zero or below dismisses the sheet.
        if (listingInfo.getId() <= 0) {
            dismiss();
        }
        // Replays the edit action that sent the user away, so the flow resumes after the edited
        // listing reloads.
        if (!TextUtils.isEmpty(pendingEditAction)) {
            if (ActionType.EDIT_PAYMENT.getValue().equals(pendingEditAction)) {
                billingCallback.onComplete("payment");
            } else if (ActionType.EDIT_CATALOGUE.getValue().equals(pendingEditAction)) {
                catalogueButton.performClick();
            } else if (ActionType.COMPLETE_LOCATION.getValue().equals(pendingEditAction)) {
                locationButton.performClick();
            }

            // Cleared so that later listing updates do not repeat the action.
            pendingEditAction = "";
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so events are delivered only while a view
        // exists.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("options")) {
                shareOptions = bundle.getParcelable("options");
            }
        }

        // Without options the sheet dismisses itself; the listing selection below guards against
        // the null options.
        if (shareOptions == null) {
            dismiss();
        }
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        markerViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        ContactViewModel contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);

        trackingArgs[0] = appSession.getSessionId();

        bindViews(view);

        setLabels(requireContext());

        // Options that carry settings select the listing id stored in SmartAlertPrefs; otherwise
        // -1 is selected.
        int listingToSelect = shareOptions != null && shareOptions.settings != null ? (int) pricingHelper.getWhatListingId() : -1;
        markerViewModel.setSelectedIndex(listingToSelect);

        // Observed with the fragment as owner rather than the view lifecycle owner.
        markerViewModel.getListing().observe(this, markerObserver);
    }

    private void setLabels(Context context) {
        titleView.setText(context.getString(R.string.share_options_title));
        subtitleView.setText(context.getString(R.string.share_options_subtitle));
        descriptionView.setText(context.getString(R.string.share_options_description));
        statusView.setText(context.getString(R.string.share_options_status));
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Tells the caller the sheet closed, with the message "dismiss".
        if (dismissCallback != null) {
            dismissCallback.onComplete("dismiss");
        }
    }

    public void setOnDismissListener(CompletionListener dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    private void openAction(String message) {
        Shop listingInfo = markerViewModel.getListingValue();

        // "payment" and "bill_payment" open the payment options sheet on the child fragment
        // manager, and its result goes to billingCallback. Any other message, such as "map", opens
        // the share sheet on the parent fragment manager.
        if ("payment".equals(message) || "bill_payment".equals(message)) {
            PaymentOptionsSheet fragment = new PaymentOptionsSheet();

            Bundle bundle = new Bundle();
            bundle.putParcelable("options", shareOptions);
            bundle.putInt("linqId", (int) listingInfo.getId());

            fragment.setArguments(bundle);
            fragment.show(getChildFragmentManager(), fragment.getTag());
            fragment.setListener(billingCallback);
            analyticsViewModel.logChatHeadAction(shareOptions.chatHeadName, "BillAndPayment");
        } else {
            ChatHeadData chatHeadData = new ChatHeadData();
            chatHeadData.settings = shareOptions.settings;
            chatHeadData.label = shareOptions.label;
            chatHeadData.options = shareOptions.options;
            chatHeadData.message = message;
            chatHeadData.dismissible = shareOptions.dismissible;
            chatHeadData.chatHeadName = shareOptions.chatHeadName;
            chatHeadData.subtitle = shareOptions.subtitle;
            ShareBottomSheetFragment fragment = new ShareBottomSheetFragment(chatHeadData);
            fragment.show(getParentFragmentManager(), fragment.getTag());
            fragment.setDismissListener(dismissListener);

        }

    }


    /**
     * Delivered on the main thread. The listing is reselected only while the view is attached and
     * the event's count equals the current listing id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder holder) {

        if (holder != null) {
            if (isViewAttached()) {
                if (markerViewModel.getListingValue().getId() == holder.count) {
                    markerViewModel.setSelectedIndex(holder.count);
                }
            }
        }
    }


    @Subscribe
    public void onEvent(CountHolder holder) {
    }

}
