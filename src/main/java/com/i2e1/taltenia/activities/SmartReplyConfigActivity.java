/*
 * Lets the user set up automatic SMS replies for five call outcomes, tied to one shop listing held
 * as a ShopInfo marker. onCreate loads the listings from LocalDataStore and works out which
 * listing auto-reply is already active for (currentMarker) and which one is being edited
 * (selectedMarker). It then binds views and listeners and fills every widget from SmartAlertPrefs.
 * After a 400 ms delay it sets isReady, and from then on each check, text, radio or stepper change
 * goes through onSettingsChanged to enable the save card. Saving validates the form and hands a
 * CallSettings to SetUpAutoReplyDialogActivity. Switching away from the active listing needs
 * confirmation in a dialog, and MarkerAdapter lists the listings inside a picker dialog.
 */
package com.i2e1.taltenia.activities;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.CallSettings;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomCallMessageEditCardView;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.RepeatingStepper;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for every view registered in setupListeners, so onClick dispatches
 * on the view id; check, text and radio-group changes use separate lambdas and watchers instead.
 */
public class SmartReplyConfigActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatRadioButton callTypeOneRadio;
    private AppCompatRadioButton callTypeTwoRadio;
    private AppCompatRadioButton callTypeThreeRadio;
    private AppCompatRadioButton autoModeRadio;
    private AppCompatRadioButton manualModeRadio;
    private AppCompatRadioButton immediateTimingRadio;
    private AppCompatRadioButton delayedTimingRadio;
    private CustomCallMessageEditCardView missedCallMessageCard;
    private CustomFontTextView incrementButton;
    private CustomFontTextView decrementButton;
    private CustomFontTextView countText;

    private CustomCallMessageEditCardView ignoredCallMessageCard;

    private CardView saveCard;
    private TextView statusText;
    private RadioGroup callTypeRadioGroup;
    private LinearLayout callTypeContainer;
    private CustomFontTextView callTypeToggleText;
    private ImageView callTypeToggleIcon;

    private RadioGroup timingRadioGroup;
    private Group callTypeGroup;
    private CardView setupCard;
    private CustomFontTextView callTypeLabel;

    private TextView contactNameText;
    private ImageView headerIcon;
    private CustomFontTextView headerText;
    private CustomFontTextView sectionLabel;
    private CustomCallMessageEditCardView declinedCallMessageCard;

    private CustomCallMessageEditCardView notReachableCallMessageCard;
    private CustomCallMessageEditCardView outgoingCallMessageCard;
    private LinearLayout timingContainer;
    private CustomFontTextView timingToggleText;
    private ImageView timingToggleIcon;
    private Group timingGroup;
    private View permissionBanner;
    private View arBanner;
    private ImageView arToggleIcon;
    private CustomFontTextView arToggleText;
    private CustomFontTextView messageLabel;
    private CustomFontTextView timingLabel;

    /**
     * Entry 0 is always the user listing from AppUtils.createUserListing, followed by the database
     * rows in descending listing_id order; MarkerAdapter reads this list directly.
     */
    private ArrayList<ShopInfo> markers;
    /**
     * The listing whose settings are shown and saved; it stays null until one is chosen, and the
     * picker and change-dialog dismiss handlers finish the activity if it is still null.
     */
    private ShopInfo selectedMarker;
    /**
     * The listing auto-reply is currently active for; it is assigned only in onCreate, and only
     * when SmartAlertPrefs reports auto-reply as active, so it is null otherwise.
     */
    private ShopInfo currentMarker;

    /**
     * Path handed to all five message cards; selectMarker takes it from getListingPath for the
     * active listing and from buildListingPath for any other.
     */
    private String linkText;

    /**
     * The listing picker dialog from showMarkerPicker; onMarkerChecked dismisses it and sets it
     * back to null after a pick.
     */
    public AlertDialog contactsDialog;

    private EventLoggerViewModel viewModel;
    private SmartAlertPrefs smartAlertPrefs = SmartAlertPrefs
            .getInstance(AppController.getInstance());


    /**
     * Daily reply count shown in countText; decreaseCount keeps it at 1 or more, and
     * launchSetUpDialog sends it only when manual mode (402) is chosen.
     */
    long replyCount = 1L;
    /**
     * Forwarded to SetUpAutoReplyDialogActivity; it comes from the intent extra when present,
     * otherwise it is true only while auto-reply is inactive.
     */
    private boolean showGuideScreen = true;
    /**
     * Set to true by the first change after isReady; together with at least one checked card, it
     * is what enables the save card in updateSaveButton.
     */
    private boolean hasChanges = false;

    /**
     * Stays false while onCreate and populateFromSettings set widgets by code, so those
     * programmatic changes do not count as user edits; markReady sets it 400 ms later.
     */
    private boolean isReady = false;

    private void selectAutoMode() {
        manualModeRadio.setChecked(false);
        autoModeRadio.setChecked(true);
        onSettingsChanged();
    }

    /**
     * The background check runs before the decrement: when the count is 2 it is about to become 1,
     * so the button switches to the secondary style. At 1 the count stays put, but
     * onSettingsChanged still runs.
     */
    private void decreaseCount() {

        if (replyCount == 2L)
            decrementButton.setBackgroundResource(R.drawable.btn_circle_secondary);
        if (replyCount > 1L) {
            replyCount = replyCount - 1L;
            updateCountText();
        }

        onSettingsChanged();
    }

    private void selectManualMode() {
        manualModeRadio.setChecked(true);
        autoModeRadio.setChecked(false);
        onSettingsChanged();

    }

    /**
     * Going from 1 to 2 gives the decrement button back its default background; there is no upper
     * bound apart from the range of long.
     */
    private void increaseCount() {
        if (replyCount == 1L) decrementButton.setBackgroundResource(R.drawable.btn_circle_default);
        replyCount = replyCount + 1L;
        updateCountText();

        onSettingsChanged();

    }

    /**
     * Chooses between three paths for READ_CONTACTS. If no rationale is needed and the app
     * preference shows no earlier request, the system prompt is shown with request code 100. If no
     * rationale is needed but a request was already made, the dialog is shown with true, which
     * leads to app settings. If a rationale should be shown, the dialog is shown with false, which
     * re-asks through the system.
     */
    private void requestContactsPermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.READ_CONTACTS")) {
            if (!AppController.getAppPreferences().isPermissionRequested()) {
                ActivityCompat.requestPermissions(this, new String[]{
                                "android.permission.READ_CONTACTS"},
                        100);
            } else {
                showContactsPermissionDialog(true);
            }
        } else {
            showContactsPermissionDialog(false);
        }
    }

    /**
     * Keeps the decrement button styled as disabled-looking exactly when replyCount is at its
     * floor of 1.
     */
    private void updateDecrementStyle() {
        if (replyCount == 1L) {
            decrementButton.setBackgroundResource(R.drawable.btn_circle_secondary);
        } else {
            decrementButton.setBackgroundResource(R.drawable.btn_circle_default);
        }
    }

    /**
     * Must run after bindViews, since it dereferences the bound fields. Every check listener and
     * text watcher on the five cards ends in onSettingsChanged, which does nothing until isReady
     * is set.
     */
    private void setupListeners() {
        headerText.setOnClickListener(this);

        setupCard.setOnClickListener(this);

        callTypeToggleText.setOnClickListener(this);
        timingToggleText.setOnClickListener(this);
        callTypeToggleIcon.setOnClickListener(this);
        timingToggleIcon.setOnClickListener(this);

        // Ticking or unticking a card moves focus to that card's message input before the change
        // is recorded.
        missedCallMessageCard.setOnCheckedChangeListener((buttonView, isChecked) -> onMissedChecked(
                buttonView,
                isChecked));

        // Only onTextChanged is used; any text change, including one made during population,
        // reaches onSettingsChanged, where the isReady guard filters out the early ones.
        missedCallMessageCard.setTextWatcher(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SmartReplyConfigActivity.this.onSettingsChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                }
        );


        declinedCallMessageCard.setOnCheckedChangeListener((buttonView, isChecked) -> onDeclinedChecked(
                buttonView,
                isChecked));

        declinedCallMessageCard.setTextWatcher(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SmartReplyConfigActivity.this.onSettingsChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                }
        );


        outgoingCallMessageCard.setOnCheckedChangeListener((buttonView, isChecked) -> onUnansweredChecked(
                buttonView,
                isChecked));

        outgoingCallMessageCard.setTextWatcher(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SmartReplyConfigActivity.this.onSettingsChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                }
        );


        ignoredCallMessageCard.setOnCheckedChangeListener((buttonView, isChecked) -> onIgnoredChecked(
                buttonView,
                isChecked));

        ignoredCallMessageCard.setTextWatcher(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SmartReplyConfigActivity.this.onSettingsChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                }
        );


        notReachableCallMessageCard.setOnCheckedChangeListener((buttonView,
                                                                isChecked)
                -> onNotReachableChecked(
                buttonView, isChecked));

        notReachableCallMessageCard.setTextWatcher(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SmartReplyConfigActivity.this.onSettingsChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                }
        );


        immediateTimingRadio.setOnClickListener(this);

        delayedTimingRadio.setOnClickListener(this);

        callTypeThreeRadio.setOnClickListener(this);

        autoModeRadio.setOnClickListener(this);

        manualModeRadio.setOnClickListener(this);

        callTypeOneRadio.setOnClickListener(this);

        callTypeTwoRadio.setOnClickListener(this);


        incrementButton.setOnClickListener(this);
        decrementButton.setOnClickListener(this);

        countText.setOnClickListener(this);

        saveCard.setOnClickListener(this);
        // This btn_action lives in the activity layout and opens AutoReplyNotWorkingActivity; the
        // tip dialog has its own btn_action inside its inflated view.
        findViewById(R.id.btn_action).setOnClickListener(this);
        findViewById(R.id.marker_container).setOnClickListener(this);

        // RadioGroup also calls these listeners for check() calls made in code, such as those in
        // populateFromSettings and the permission handlers, so those changes go through
        // onSettingsChanged too.
        callTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onCallTypeChanged(
                group,
                checkedId));
        timingRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onTimingChanged(
                group,
                checkedId));
    }

    /**
     * Fills the view fields that the rest of the class relies on; onCreate calls it before
     * setupListeners and before any populate step.
     */
    private void bindViews() {
        headerIcon = findViewById(R.id.header_icon);
        headerText = findViewById(R.id.description_text);
        outgoingCallMessageCard = findViewById(R.id.call_outgoing_msg_edit_card);
        missedCallMessageCard = findViewById(R.id.call_missed_msg_edit_card);

        declinedCallMessageCard = findViewById(R.id.call_declined_msg_edit_card);
        ignoredCallMessageCard = findViewById(R.id.call_ignored_msg_edit_card);
        notReachableCallMessageCard = findViewById(R.id.call_not_reachable_msg_edit_card);
        sectionLabel = findViewById(R.id.info_text);
        callTypeLabel = findViewById(R.id.info_what_to_share);
        timingLabel = findViewById(R.id.info_when_to_share);
        messageLabel = findViewById(R.id.info_message);
        arToggleIcon = findViewById(R.id.ar_toggle_icon);
        arToggleText = findViewById(R.id.ar_toggle_text);
        setupCard = findViewById(R.id.setup_view);
        CustomFontTextView text_btn_text = findViewById(R.id.text_btn_text);

        callTypeContainer = findViewById(R.id.layout_call_type);
        timingContainer = findViewById(R.id.layout_timing);
        callTypeToggleText = findViewById(R.id.call_type_toggle_text);
        timingToggleText = findViewById(R.id.timing_toggle_text);
        callTypeToggleIcon = findViewById(R.id.call_type_toggle_icon);
        timingToggleIcon = findViewById(R.id.timing_toggle_icon);

        ScrollView scrollView = findViewById(R.id.main_content);
        callTypeRadioGroup = findViewById(R.id.radio_group_what_to_share);
        timingRadioGroup = findViewById(R.id.radio_group_when_to_share);
        callTypeOneRadio = findViewById(R.id.radio_direct_shop_link_share);
        callTypeTwoRadio = findViewById(R.id.radio_web_shop_link);
        callTypeThreeRadio = findViewById(R.id.radio_location_share);
        autoModeRadio = findViewById(R.id.radio_auto_mode);
        manualModeRadio = findViewById(R.id.radio_manual_mode);
        incrementButton = findViewById(R.id.btn_add);
        decrementButton = findViewById(R.id.btn_redu);
        countText = findViewById(R.id.count);
        immediateTimingRadio = findViewById(R.id.radio_immediate);
        delayedTimingRadio = findViewById(R.id.radio_after_10_mins);

        CardView okCard = findViewById(R.id.card_ok);
        saveCard = findViewById(R.id.btn_click);
        statusText = findViewById(R.id.tv_click);
        contactNameText = findViewById(R.id.contact_name);
        callTypeGroup = findViewById(R.id.group_what_to_share);
        timingGroup = findViewById(R.id.group_when_to_share);
        permissionBanner = findViewById(R.id.permission_banner);
        arBanner = findViewById(R.id.ar_banner);
        TextView toolbar_subtitle = findViewById(R.id.toolbar_subtitle);

        // The subtitle string receives the device brand from Build.BRAND in title case as its
        // format argument.
        toolbar_subtitle.setText(
                getString(
                        R.string.app_middle_description,
                        AppUtils.toTitleCase(Build.BRAND)
                )
        );
    }

    /**
     * Locale.ENGLISH keeps the digits in ASCII whatever the device locale is, e.g. replyCount 3
     * always shows as "3".
     */
    private void updateCountText() {
        countText.setText(String.format(Locale.ENGLISH, "%d", replyCount));
    }

    /**
     * Chooses one of two palettes from SmartAlertPrefs.isAutoReplyActive(). While inactive, the
     * permission banner shows, every control is tinted with the light colour and the save card is
     * hidden. While active, the banner is hidden, controls use primary and black, and the save
     * card is shown. onCreate calls this last, so its save card visibility overrides the one set
     * in updateMarkerSection.
     */
    private void applyThemeColors() {
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            permissionBanner.setVisibility(View.VISIBLE);
            missedCallMessageCard.applyPrimaryTheme();
            declinedCallMessageCard.applyPrimaryTheme();
            outgoingCallMessageCard.applyPrimaryTheme();
            ignoredCallMessageCard.applyPrimaryTheme();
            notReachableCallMessageCard.applyPrimaryTheme();
            headerIcon.setColorFilter(
                    ContextCompat.getColor(this, R.color.light),
                    PorterDuff.Mode.SRC_IN);
            headerText.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            callTypeToggleText.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            timingToggleText.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            timingToggleIcon.setColorFilter(ContextCompat.getColor(this, R.color.light), PorterDuff.Mode.SRC_IN);
            callTypeToggleIcon.setColorFilter(ContextCompat.getColor(this, R.color.light), PorterDuff.Mode.SRC_IN);
            sectionLabel.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            messageLabel.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            timingLabel.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            callTypeLabel.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            contactNameText.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            callTypeOneRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    callTypeOneRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );
            callTypeTwoRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    callTypeTwoRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );
            callTypeThreeRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    callTypeThreeRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );
            autoModeRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    autoModeRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );
            manualModeRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    manualModeRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );

            incrementButton.setBackground(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            2131230851, null
                    )
            );
            // In the inactive palette the decrement button always gets the secondary background,
            // whatever replyCount is.
            decrementButton.setBackground(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.btn_circle_secondary, null
                    )
            );
            countText.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            immediateTimingRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    immediateTimingRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );
            delayedTimingRadio.setTextColor(AppUtils.getCompatColor(this, R.color.light));
            CompoundButtonCompat.setButtonTintList(
                    delayedTimingRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.light,
                                    null
                            )
                    )
            );

            saveCard.setCardBackgroundColor(AppUtils.getCompatColor(this, R.color.light));
            // Hides the save card in the inactive palette, even though updateMarkerSection made it
            // visible earlier in onCreate.
            saveCard.setVisibility(View.GONE);

        } else {
            permissionBanner.setVisibility(View.GONE);
            missedCallMessageCard.applyDefaultTheme();
            declinedCallMessageCard.applyDefaultTheme();
            outgoingCallMessageCard.applyDefaultTheme();
            ignoredCallMessageCard.applyDefaultTheme();
            notReachableCallMessageCard.applyDefaultTheme();
            headerIcon.setColorFilter(
                    ContextCompat.getColor(this, R.color.primary),
                    PorterDuff.Mode.SRC_IN);
            headerText.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            callTypeToggleText.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            timingToggleText.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            timingToggleIcon.setColorFilter(ContextCompat
                    .getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);
            callTypeToggleIcon.setColorFilter(ContextCompat
                    .getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);

            sectionLabel.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            messageLabel.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            timingLabel.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            callTypeLabel.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            contactNameText.setTextColor(AppUtils.getCompatColor(this, R.color.primary));
            callTypeOneRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    callTypeOneRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            callTypeTwoRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    callTypeTwoRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            callTypeThreeRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    callTypeThreeRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            autoModeRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    autoModeRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            manualModeRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    manualModeRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            incrementButton.setBackground(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            2131230853,
                            null
                    )
            );
            // In the active palette the decrement background follows replyCount: secondary at 1,
            // default above 1.
            updateDecrementStyle();
            countText.setTextColor(AppUtils.getCompatColor(this, R.color.black
            ));
            immediateTimingRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    immediateTimingRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            delayedTimingRadio.setTextColor(AppUtils.getCompatColor(this, R.color.black));
            CompoundButtonCompat.setButtonTintList(
                    delayedTimingRadio, ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                    getResources(),
                                    R.color.primary,
                                    null
                            )
                    )
            );
            saveCard.setCardBackgroundColor(AppUtils.getCompatColor(this, R.color.primary));
            saveCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the stored settings into the widgets for the selected listing. linkText is pushed to
     * the cards first, then check states, message texts, the three radio choices and the count are
     * set, and then the listing-dependent sections are refreshed. A stored value that matches none
     * of the switch cases leaves that radio group as it was. Ends by building a RepeatingStepper
     * on the plus and minus buttons.
     */
    private void populateFromSettings() {
        updateLinkTexts();
        ArrayList<Integer> selectedListingTypes = smartAlertPrefs.
                getWhichCallTypes();

        // Codes 102 to 106 map to the five cards in the same way collectCallTypes maps them back
        // when saving.
        missedCallMessageCard.setChecked(selectedListingTypes.contains(102));
        declinedCallMessageCard.setChecked(selectedListingTypes.contains(103));
        outgoingCallMessageCard.setChecked(selectedListingTypes.contains(104));
        ignoredCallMessageCard.setChecked(selectedListingTypes.contains(105));
        notReachableCallMessageCard.setChecked(selectedListingTypes.contains(106));
        missedCallMessageCard.setMessageText(smartAlertPrefs.getMissedText(this));
        declinedCallMessageCard.setMessageText(smartAlertPrefs.getDeclinedText(this));
        outgoingCallMessageCard.setMessageText(smartAlertPrefs.getIncomingText(this));
        ignoredCallMessageCard.setMessageText(smartAlertPrefs.getPickedUpText(this));
        notReachableCallMessageCard.setMessageText(smartAlertPrefs.getDidNotPickUpText(this));

        // Values 201, 202 and 203 from getSendSmsTiming choose a button in callTypeRadioGroup,
        // mirroring getCallTypeValue; an unmatched value leaves the group empty, and
        // validateSelection will then reject the form.
        switch (smartAlertPrefs.getSendSmsTiming()) {
            case 201:
                callTypeRadioGroup
                        .check(R.id.radio_direct_shop_link_share);
                break;
            case 202:
                callTypeRadioGroup.check(
                        R.id.radio_web_shop_link);
                break;
            case 203:
                callTypeRadioGroup.check(
                        R.id.radio_location_share);
                break;
        }

        // Values 301 and 302 from getWhomToSendSms choose a button in timingRadioGroup, mirroring
        // getTimingValue.
        switch (smartAlertPrefs.getWhomToSendSms()) {
            case 301:
                timingRadioGroup
                        .check(R.id.radio_immediate);
                break;
            case 302:
                timingRadioGroup
                        .check(R.id.radio_after_10_mins);
                break;
        }
        // Values 401 and 402 select auto or manual mode, mirroring getReplyMode; both helpers call
        // onSettingsChanged, which is ignored until isReady.
        switch (smartAlertPrefs.getSendSmsFrequency()) {
            case 401:
                selectAutoMode();
                break;
            case 402:
                selectManualMode();
                break;
        }

        // The stored count replaces replyCount directly, without the floor of 1 that decreaseCount
        // enforces.
        replyCount = smartAlertPrefs.getSendSmsFrequencyDayCount();
        updateCountText();
        findViewById(R.id.call_not_reachable).requestFocus();
        // updateArViewVisibility runs after updateMarkerSection and sets the same views, so its
        // result is the one that remains.
        updateMarkerSection();
        updateArViewVisibility();
        updateDecrementStyle();
        updateCountText();

        // The listener ignores previousValue, and each callback moves replyCount by one through
        // increaseCount or decreaseCount. The floor of 1 therefore comes from decreaseCount, not
        // from the min, max and step given to the builder.
        RepeatingStepper.Builder builder = new RepeatingStepper.Builder();
        builder.setIncrementView(incrementButton);
        builder.setDecrementView(decrementButton);
        builder.setMinValue(0L);
        builder.setMaxValue(Long.MAX_VALUE);
        builder.setWrap(false);
        builder.setRepeatDelay(200);
        builder.setStep(2L);
        builder.setListener(new RepeatingStepper.StepListener() {
            @Override
            public void onIncrement(View view, long previousValue) {
                increaseCount();
            }

            @Override
            public void onDecrement(View view, long previousValue) {
                decreaseCount();
            }
        });
        builder.build();
    }

    /**
     * Needs selectedMarker to be non-null; it always uses buildListingPath and pushes the result
     * to all five cards.
     */
    private void loadLinkText() {
        linkText = smartAlertPrefs.buildListingPath(selectedMarker.getListingId());
        updateLinkTexts();
    }

    /**
     * Needs selectedMarker when currentMarker is set. When the edited listing is the active one,
     * the AR toggle shows and the setup card hides; for any other listing the setup card shows
     * instead.
     */
    private void updateMarkerSection() {
        saveCard.setVisibility(View.VISIBLE);
        if (currentMarker != null && currentMarker.getListingId() == selectedMarker.getListingId()) {
            statusText.setText(2131952551);
            arToggleIcon.setVisibility(View.VISIBLE);
            arToggleText.setVisibility(View.VISIBLE);
            setupCard.setVisibility(View.GONE);
        } else {
            arToggleIcon.setVisibility(View.GONE);
            arToggleText.setVisibility(View.GONE);
            setupCard.setVisibility(View.VISIBLE);
            statusText.setText(2131952551);
        }
    }

    /**
     * Builds the selected outcome codes in the fixed order 102 to 106; the null checks allow it to
     * run before bindViews. An empty result makes validateSelection fail.
     */
    private ArrayList<Integer> collectCallTypes() {

        ArrayList<Integer> list = new ArrayList<>();
        if (missedCallMessageCard != null && missedCallMessageCard.isChecked())
            list.add(102);
        if (declinedCallMessageCard != null && declinedCallMessageCard.isChecked())
            list.add(103);
        if (outgoingCallMessageCard != null && outgoingCallMessageCard.isChecked())
            list.add(104);
        if (ignoredCallMessageCard != null && ignoredCallMessageCard.isChecked())
            list.add(105);
        if (notReachableCallMessageCard != null && notReachableCallMessageCard.isChecked())
            list.add(106);
        return list;
    }

    /**
     * The null check covers themes where setSupportActionBar leaves no action bar; when there is
     * one, it gets the smart reply title and an up arrow handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.menu_smart_reply));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Returns 401 whenever manual mode is not checked, including the case where neither mode
     * button is checked.
     */
    private int getReplyMode() {
        if (manualModeRadio.isChecked()) {
            return 402;
        }
        return 401;
    }

    /**
     * Asks the user to confirm turning auto-reply off; confirming calls onDisableClick. The window
     * attributes are changed after show() so the dialog spans the full screen width with
     * wrap-content height, the same pattern every dialog in this class follows.
     */
    private void showAutoReplyInfoDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.ConfirmationDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_alert_dialog_1, null);

        builder.setView(dialogView);
        TextView messageText = (CustomFontTextView) dialogView.findViewById(R.id.message);
        CustomFontTextView title = (CustomFontTextView) dialogView.findViewById(R.id.title);
        title.setText(R.string.dialog_confirm_auto_title);
        messageText.setText(getResources().getString(R.string.dialog_message_disable_auto));
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_disable).setOnClickListener(v -> onDisableClick(
                dialog,
                v));
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Returns 0 when the group is not bound yet or no button is checked; validateSelection treats
     * 0 as no selection. Example: with radio_web_shop_link checked, the result is 202.
     */
    private int getCallTypeValue() {
        int sendSmsTiming = 0;
        if (callTypeRadioGroup == null) {
            return sendSmsTiming;
        }
        switch (callTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_direct_shop_link_share:
                sendSmsTiming = 201;
                break;
            case R.id.radio_web_shop_link:
                sendSmsTiming = 202;
                break;
            case R.id.radio_location_share:
                sendSmsTiming = 203;
                break;
        }
        return sendSmsTiming;
    }

    /**
     * Explains why contacts access is needed and cannot be dismissed by tapping outside. It first
     * records in app preferences that the prompt was shown. Grant leads to onGrantPermissionClick.
     * Deny and cancel log a refusal and switch the timing back to immediate.
     */
    private void showContactsPermissionDialog(boolean isPermanentDenied) {
        AppController.getAppPreferences().setPermissionPrompted(true);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.ConfirmationDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_alert_dialog_3, null);
        builder.setView(dialogView);
        CustomFontTextView messageText = dialogView.findViewById(R.id.message);

        messageText.setText(getResources().getString(R.string.permission_rationale_contacts));
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(
                R.id.btn_give_permission).setOnClickListener(view -> onGrantPermissionClick(
                isPermanentDenied,
                dialog,
                view));

        dialogView.findViewById(
                R.id.btn_deny_permission).setOnClickListener(view -> onPermissionDeniedClick(
                dialog,
                view));
        dialog.setOnCancelListener(dialogInterface -> onPermissionDialogCancel(dialogInterface));
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Returns 0 when no timing button is checked; unlike the call type, validateSelection does not
     * reject a missing timing.
     */
    private int getTimingValue() {
        int timing = 0;
        if (timingRadioGroup == null) {
            return timing;
        }
        switch (timingRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_immediate:
                timing = 301;
                break;
            case R.id.radio_after_10_mins:
                timing = 302;
                break;
        }
        return timing;
    }

    /**
     * btn_action in this dialog opens the device's auto-start settings through AppUtils, and
     * btn_ok just closes the dialog.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,
                        R.style.ConfirmationDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_delivery_help, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.btn_action).setOnClickListener(view -> onOpenSettingsClick(
                dialog,
                view));
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(view -> dialog.dismiss());
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * linkText can be null before a listing is chosen; each card receives whatever value is
     * current.
     */
    private void updateLinkTexts() {
        missedCallMessageCard.setLinkText(linkText);
        outgoingCallMessageCard.setLinkText(linkText);
        declinedCallMessageCard.setLinkText(linkText);
        ignoredCallMessageCard.setLinkText(linkText);
        notReachableCallMessageCard.setLinkText(linkText);
    }

    /**
     * Does nothing unless a listing is active and the requested one differs from it, so it only
     * prompts when moving auto-reply to another listing. The title names the listing being left,
     * which is the selected one if any and otherwise the active one; the message names the new
     * one. Cancel and close finish the activity when nothing has been selected yet.
     */
    private void showMarkerChangeDialog(ShopInfo shopInfo) {
        if (currentMarker == null || shopInfo.getListingId() == currentMarker.getListingId()) {
            return;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.ConfirmationDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_alert_dialog_2, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        String currentListingName =
                selectedMarker != null ? selectedMarker
                        .getName() : currentMarker.getName();

        if (TextUtils.isEmpty(currentListingName)) {
            currentListingName = selectedMarker
                    != null ? selectedMarker.getName() : currentMarker
                    .getName();
        }

        String newListingName = shopInfo.getName();
        if (TextUtils.isEmpty(newListingName)) {
            newListingName = shopInfo.getName();
        }
        // Both strings are built with String.format in the default locale, with the listing name
        // as the single argument.
        String title = String.format(getString(R.string.dialog_title_change_current_listing_place),
                currentListingName);
        TextView titleText = dialogView.findViewById(2131363711);
        titleText.setText(title);
        String message = String.format(getString(R
                .string.dialog_message_change_current_listing), newListingName);
        TextView messageText = dialogView.findViewById(2131363712);
        messageText.setText(message);

        // Confirming runs onMarkerConfirmClick with the requested listing, which selects it and
        // reloads the form.
        dialogView.findViewById(2131361985)
                .setOnClickListener(view -> onMarkerConfirmClick(
                        dialog, shopInfo,
                        view));
        dialogView.findViewById(2131361980)
                .setOnClickListener(view -> onMarkerCancelClick(
                        dialog,
                        view));
        dialogView.findViewById(R.id.btn_close)
                .setOnClickListener(view -> onMarkerDialogDismiss(
                        dialog,
                        view));
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Skipped if the activity is already finishing, so a delayed post cannot act on a closing
     * screen. After it, onSettingsChanged starts counting changes and the save button state is
     * refreshed once.
     */
    private void markReady() {
        if (isFinishing()) return;
        isReady = true;
        updateSaveButton();
    }

    /**
     * The banner shows only when auto-reply is active and its shown flag is set; each call also
     * reports AR_Banner as "1" or "0" as an analytics user property.
     */
    private void updateArBanner() {
        HashMap<String, String> map = new HashMap<>();
        if (smartAlertPrefs.isAutoReplyActive()) {
            if (smartAlertPrefs.isArBannerShown()) {
                arBanner.setVisibility(View.VISIBLE);
                arToggleIcon.setImageResource(R.drawable.ic_close_hide);
                map.put("AR_Banner", "1");
            } else {
                arBanner.setVisibility(View.GONE);
                arToggleIcon.setImageResource(2131231678);
                map.put("AR_Banner", "0");
            }
        } else {
            arBanner.setVisibility(View.GONE);
            arToggleIcon.setImageResource(2131231678);
            map.put("AR_Banner", "0");
        }
        Analytics.getInstance(AppController.getInstance()).setUserProperties(map);
    }

    /**
     * Sets selectedMarker and linkText but pushes nothing to the cards; callers follow with
     * populateFromSettings, updateLinkTexts or loadLinkText to do that. The active listing keeps
     * its stored path, while any other listing gets a freshly built path for its id.
     */
    private void selectMarker(ShopInfo shopInfo) {
        selectedMarker = shopInfo;

        if (currentMarker != null && shopInfo.getListingId() == currentMarker.getListingId()) {
            linkText = smartAlertPrefs.getListingPath();
        } else {
            linkText = smartAlertPrefs.buildListingPath(selectedMarker.getListingId());
        }

        String markerName = selectedMarker.getName();
        String alias = selectedMarker.getName();
        if (!TextUtils.isEmpty(alias)) {
            contactNameText.setText(alias);
        } else {
            contactNameText.setText(markerName);
        }
    }

    private void onMissedChecked(CompoundButton buttonView, boolean isChecked) {
        missedCallMessageCard.focusMessageInput();
        onSettingsChanged();
    }

    /**
     * Enables and colours the save card only when at least one card is checked and a change has
     * been recorded since isReady. Example: if the user unticks all five cards, hasChanges is true
     * but nothing is checked, so the card turns light and is disabled.
     */
    private void updateSaveButton() {
        if (missedCallMessageCard.isChecked()
                || declinedCallMessageCard.isChecked()
                || outgoingCallMessageCard.isChecked()
                || notReachableCallMessageCard.isChecked()
                || ignoredCallMessageCard.isChecked()) {
            if (hasChanges) {
                saveCard.setCardBackgroundColor(
                        AppUtils.getCompatColor(this,
                                R.color.primary));
                saveCard.setEnabled(true);
                return;
            }
        }
        saveCard.setCardBackgroundColor(AppUtils.getCompatColor(this, R.color.light));
        saveCard.setEnabled(false);
    }

    /**
     * Compares against the listing id stored in SmartAlertPrefs rather than currentMarker; while
     * auto-reply is inactive the setup card is shown and the AR toggle hidden.
     */
    private void updateArViewVisibility() {
        long currentListingId = smartAlertPrefs.getWhatListingId();
        if (!smartAlertPrefs.isAutoReplyActive()) {
            arToggleIcon.setVisibility(View.GONE);
            arToggleText.setVisibility(View.GONE);
            setupCard.setVisibility(View.VISIBLE);

        } else if (currentListingId == selectedMarker
                .getListingId()) {
            arToggleIcon.setVisibility(View.VISIBLE);
            arToggleText.setVisibility(View.VISIBLE);
            setupCard.setVisibility(View.GONE);
        } else {
            arToggleIcon.setVisibility(View.VISIBLE);
            arToggleText.setVisibility(View.VISIBLE);
            setupCard.setVisibility(View.GONE);
        }
    }

    private void onDeclinedChecked(CompoundButton buttonView, boolean isChecked) {
        declinedCallMessageCard.focusMessageInput();
        onSettingsChanged();
    }

    /**
     * Collects the form into a CallSettings and starts SetUpAutoReplyDialogActivity with it,
     * together with the guide flag. selectedMarker must be set. Message texts are trimmed, so an
     * all-space message arrives as an empty string.
     */
    private void launchSetUpDialog() {
        CallSettings settings = new CallSettings(this);
        settings.linqId = selectedMarker.getListingId();
        settings.shareTypes = collectCallTypes();
        settings.smsTimingType = getCallTypeValue();
        settings.sendWhomType = getTimingValue();
        settings.smsFrequencyType = getReplyMode();
        // The daily count only applies to the manual frequency mode
        if (settings.smsFrequencyType == 402)
            settings.timeFrequencyDailyCount = replyCount;
        // getReplyTarget always returns 502, so this field does not depend on the form.
        settings.timeFrequencyCount = getReplyTarget();
        settings.missedCallMessage = missedCallMessageCard.getMessageText()
                .trim();
        settings.declinedCallMessage = declinedCallMessageCard.getMessageText()
                .trim();
        settings.incomingCallMessage = outgoingCallMessageCard.getMessageText()
                .trim();
        settings.pickedUpCallMessage = ignoredCallMessageCard.getMessageText()
                .trim();
        settings.didNotPickedUpCallMessage = notReachableCallMessageCard.getMessageText()
                .trim();

        Logger.logFatal("before : " + settings.toString());

        // The settings travel as the EXTRA_SMART_REPLY_OBJECT extra; this activity does nothing
        // else after starting the next one.
        Intent intent = new Intent(this, SetUpAutoReplyDialogActivity.class);
        intent.putExtra("EXTRA_SMART_REPLY_OBJECT", settings);
        intent.putExtra(
                "EXTRA_SHOULD_SHOW_GUIDE_SCREEN",
                showGuideScreen
        );
        startActivity(intent);
    }

    /**
     * Checks in order and reports only the first problem as a toast. Example: no card ticked shows
     * "Please select call type" even if the call type group is also empty; the timing group is not
     * checked.
     */
    private boolean validateSelection() {
        if (collectCallTypes().isEmpty()) {
            AppUtils.showToast(this, "Please select call type");
            return false;
        } else if (getCallTypeValue() == 0) {
            AppUtils.showToast(this, "Please select sms timing");
            return false;
        }
        return true;
    }

    private int getReplyTarget() {
        return 502;
    }

    private void onUnansweredChecked(CompoundButton buttonView, boolean isChecked) {
        outgoingCallMessageCard.focusMessageInput();
        onSettingsChanged();
    }

    private void onIgnoredChecked(CompoundButton buttonView, boolean isChecked) {
        ignoredCallMessageCard.focusMessageInput();
        onSettingsChanged();
    }

    private void onNotReachableChecked(CompoundButton buttonView, boolean isChecked) {
        notReachableCallMessageCard.focusMessageInput();
        onSettingsChanged();
    }

    private void onCallTypeChanged(RadioGroup group, int checkedId) {
        onSettingsChanged();
    }

    private void onTimingChanged(RadioGroup group, int checkedId) {
        onSettingsChanged();
    }

    /**
     * Turns auto-reply off through SmartAlertPrefs with a reason string, then closes the screen.
     */
    private void onDisableClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        smartAlertPrefs
                .disableAutoReply("smart reply disabled");
        finish();
    }

    private void onGrantPermissionClick(boolean isPermanentDenied,
                                        AlertDialog dialog,
                                        View view) {
        // This two-argument overload only logs a granted answer through the view model; it does
        // not ask the system for anything.
        requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, true);
        Logger.log(
                "SmartReplyConfigActivity",
                "btnGivePermission on click : " + isPermanentDenied
        );
        // A permanent denial can only be undone in the app settings screen; otherwise the system
        // prompt is requested again with code 100, which onRequestPermissionsResult handles.
        if (isPermanentDenied) {
            PermissionChecker.openAppSettings(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                            "android.permission.READ_CONTACTS"},
                    100);
        }
        dialog.dismiss();
    }

    /**
     * Logs the refusal and switches timing back to immediate, because the delayed option is the
     * one that asks for contacts access in onClick.
     */
    private void onPermissionDeniedClick(AlertDialog dialog, View view) {
        requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, false);
        timingRadioGroup.check(R.id.radio_immediate);
        dialog.dismiss();
    }

    /**
     * Same outcome as the deny button, minus the explicit dismiss, since the dialog is already
     * being cancelled.
     */
    private void onPermissionDialogCancel(DialogInterface dialogInterface) {
        requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, false);
        timingRadioGroup.check(R.id.radio_immediate);
    }

    private void onOpenSettingsClick(
            AlertDialog dialog,
            View view) {
        dialog.dismiss();
        AppUtils.openAutoStartSettings(this);
    }

    /**
     * Closing the change dialog before any listing has been selected leaves nothing to edit, so
     * the activity finishes.
     */
    private void onMarkerDialogDismiss(
            AlertDialog dialog,
            View view) {
        dialog.dismiss();
        if (selectedMarker == null) {
            finish();
        }
    }

    /**
     * Called only after showMarkerChangeDialog confirmed that the listing differs from the active
     * one, so the id check below rebuilds linkText with buildListingPath and pushes it to the
     * cards.
     */
    private void onMarkerConfirmClick(AlertDialog dialog,
                                      ShopInfo shopInfo, View view) {
        dialog.dismiss();
        selectMarker(shopInfo);
        populateFromSettings();
        if (currentMarker == null || currentMarker.getListingId() != selectedMarker.getListingId()) {
            loadLinkText();
        }
    }

    private void onMarkerCancelClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        if (selectedMarker == null) {
            finish();
        }
    }

    /**
     * The single sink for user edits; before isReady it returns at once, so population done in
     * code never marks the form as changed.
     */
    private void onSettingsChanged() {
        if (!isReady) return;
        hasChanges = true;
        updateSaveButton();
    }

    /**
     * The Handler is created on the main thread in onCreate, so markReady runs on it 400 ms later,
     * after the initial programmatic changes have fired their listeners.
     */
    private void scheduleReveal() {
        new Handler().postDelayed(() -> markReady(), 400L);
    }


    // Logs the user's answer for each of the given permissions
    public void requestPermissions(String[] permissions, boolean isGranted) {
        // A null array logs nothing; viewModel is created in onCreate, so this must not run before
        // then.
        if (permissions != null) {
            for (String permission : permissions) {
                viewModel.logGiveOrCancel("SmartReply", permission, isGranted);
            }
        }
    }

    /**
     * Counts the listing rows of types 6 and 1 and returns without a dialog when there are at most
     * one. The markers list also holds the user listing, so with one database row the picker is
     * skipped even though two entries exist.
     */
    public void showMarkerPicker() {
        int count = LocalDataStore.getInstance(AppController.getInstance()).getMarkerCount(
                "select count(*) from " +
                        "t_shared_marker where type in (6,1)");
        if (count <= 1) {
            return;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,
                        R.style.ConfirmationDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_list, null);
        RecyclerView list = dialogView.findViewById(R.id.list_data);
        MarkerAdapter adpter = new MarkerAdapter();
        list.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false));
        list.setAdapter(adpter);

        builder.setView(dialogView);

        builder.setCancelable(true);

        contactsDialog = builder.create();

        // Dismissing the picker without a selected listing leaves nothing to edit, so the activity
        // finishes.
        contactsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedMarker == null) {
                    finish();
                }
            }
        });

        try {
            contactsDialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = contactsDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Save is reachable from both the setup card and the bottom button, and it runs only after
     * validateSelection passes. The toggle cases collapse or expand the call type and timing
     * groups, and the remaining cases route to the mode, count, picker and help actions.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_view:
            case R.id.btn_click:
                if (validateSelection()) launchSetUpDialog();
                break;
            case R.id.call_type_toggle_icon:
            case R.id.call_type_toggle_text:
                if (callTypeGroup.getVisibility()
                        == View.VISIBLE) {
                    callTypeGroup.setVisibility(View.GONE);
                    // A fresh transition with DISAPPEARING turned off lets the hidden views vanish
                    // at once while the rest of the container can still animate; expanding turns
                    // off APPEARING in the same way.
                    LayoutTransition transition = new LayoutTransition();
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                    callTypeContainer.setLayoutTransition(transition);
                    callTypeToggleIcon.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    callTypeGroup.setVisibility(
                            View.VISIBLE);
                    LayoutTransition transition = new LayoutTransition();
                    transition.disableTransitionType(LayoutTransition.APPEARING);
                    callTypeContainer.setLayoutTransition(transition);
                    callTypeToggleIcon.setImageResource(R.drawable.ic_arrow_up);
                }
                break;
            case R.id.timing_toggle_icon:
            case R.id.timing_toggle_text:
                if (timingGroup.getVisibility()
                        == View.VISIBLE) {
                    timingGroup.setVisibility(View.GONE);
                    LayoutTransition transition = new LayoutTransition();
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                    timingContainer.setLayoutTransition(transition);
                    timingToggleIcon.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    timingGroup.setVisibility(
                            View.VISIBLE);
                    LayoutTransition transition = new LayoutTransition();
                    transition.disableTransitionType(LayoutTransition.APPEARING);
                    timingContainer.setLayoutTransition(transition);
                    timingToggleIcon.setImageResource(R.drawable.ic_arrow_up);
                }
                break;
            // Picking the delayed option starts the contacts permission flow if the permission is
            // missing; a later refusal switches the group back to immediate.
            case R.id.radio_after_10_mins:
                if (!PermissionChecker.hasPermissions(this,
                        new String[]{"android.permission.READ_CONTACTS"}
                )) {
                    requestContactsPermission();
                }
                break;
            case R.id.radio_manual_mode:
            // Tapping the description text also selects manual mode.
            case R.id.description_text:
                selectManualMode();
                break;
            case R.id.btn_redu:
                decreaseCount();
                break;
            case R.id.radio_auto_mode:
                selectAutoMode();
                break;
            case R.id.btn_add:
                increaseCount();
                break;
            case R.id.marker_container:
                showMarkerPicker();
                break;
            case R.id.btn_action:
                startActivity(new Intent(this, AutoReplyNotWorkingActivity.class));
                Analytics.trackArHelp("SmartReplyConfig");
                break;
            default:
                break;
        }

    }

    /**
     * Order matters here. The view model and EventBus registration come first, then the intent
     * extras and the listing list, then the decision about which listing is active. Views and
     * listeners are bound before any populate step, one of three start paths runs (confirm dialog,
     * direct select, or picker), and the theme is applied last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131558548);
        this.viewModel = (new ViewModelProvider(this)).get(EventLoggerViewModel.class);
        EventBus.getDefault().register(this);

        ShopInfo marker = null;
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            // A listing can be passed in as EXTRA_MARKER_OBJECT; it is null when the intent has no
            // extras.
            marker = this.getIntent().getExtras().getParcelable("EXTRA_MARKER_OBJECT");
        }

        if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().hasExtra("EXTRA_SHOULD_SHOW_GUIDE_SCREEN")) {
            this.showGuideScreen = this.getIntent().getBooleanExtra("EXTRA_SHOULD_SHOW_GUIDE_SCREEN", true);
        } else {
            // Without the extra, the guide is shown only while auto-reply is not yet active.
            this.showGuideScreen = !SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive();
        }

        ArrayList<ShopInfo> placeArrayList =
                LocalDataStore.getInstance(AppController.getInstance()).
                        getMarkers("select * from t_shared_marker where type in (6,1) " +
                                "order by listing_id DESC");
        ShopInfo userListing = AppUtils.createUserListing();
        this.markers = new ArrayList<>();
        this.markers.add(userListing);
        // The user listing always comes first, so markers.get(0) exists even when the query
        // returns no rows.
        this.markers.addAll(placeArrayList);

        if (smartAlertPrefs.isAutoReplyActive()) {
            long listingId = smartAlertPrefs.getWhatListingId();
            // A stored id of -2 selects the user listing built by AppUtils.createUserListing
            // instead of a database row.
            if (listingId == -2L) {
                this.currentMarker = userListing;
                if (marker == null) {
                    marker = userListing;
                }
            } else {
                this.currentMarker =
                        LocalDataStore.getInstance(AppController.getInstance())
                                .getMarkerByListingId(smartAlertPrefs.getWhatListingId());
                if (marker == null) {
                    // When no listing was passed in, the active one is edited by default.
                    marker = this.currentMarker;
                }
            }
        } else if (marker == null) {
            // With auto-reply inactive and nothing passed in, the user listing at index 0 is
            // edited.
            marker = this.markers.get(0);
        }

        this.setupToolbar();
        this.bindViews();
        this.setupListeners();
        // With fewer than two database rows there is nothing to switch between, so the picker
        // entry is hidden.
        if (placeArrayList.size() < 2) {
            findViewById(R.id.marker_container).setVisibility(View.GONE);
        }
        if (marker != null) {
            // A listing passed in that differs from the active one is not loaded yet; the form
            // fills only after the user confirms in the change dialog.
            if (this.currentMarker != null && this.currentMarker.getListingId() != marker.getListingId()) {
                this.showMarkerChangeDialog(marker);
                this.scheduleReveal();
            } else {
                this.selectMarker(marker);
                this.populateFromSettings();
                // For a listing other than the active one, linkText is rebuilt from its id after
                // population.
                if (this.currentMarker == null || this.currentMarker.getListingId() != this.selectedMarker.getListingId()) {
                    this.loadLinkText();
                }

                this.scheduleReveal();
            }
        } else {
            // No listing could be chosen, so the user must pick one; if the picker is skipped or
            // dismissed without a pick, the related handlers finish the activity.
            this.showMarkerPicker();
            this.scheduleReveal();
        }

        this.applyThemeColors();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(2131623955, menu);
        return true;
    }

    /**
     * Pairs with the registration in onCreate, so EventBus no longer delivers ToastStub events to
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ToastStub event) {
    }

    /**
     * A ToastStub event posted anywhere closes this screen on the main thread, unless it is
     * already finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastStub toastStub) {
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tip and info items open their dialogs, home closes the screen, and video help opens
        // AutoReplyVideoHelpActivity; other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_tip:
                this.showTipDialog();
                return true;
            case R.id.action_info:
                this.showAutoReplyInfoDialog();
                return true;
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_video_help:
                this.startActivity(new Intent(this, AutoReplyVideoHelpActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The tip item needs auto-start settings on the device, and the info item, which offers
     * disabling, shows only while auto-reply is active.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_tip).setVisible(AppUtils.hasAutoStartSettings());
        menu.findItem(R.id.action_info).setVisible(SmartAlertPrefs
                .getInstance(this).isAutoReplyActive());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Code 100 is used by both request sites. Each permission is logged with 1 when a rationale
     * would now be shown and 0 otherwise. Any result other than PERMISSION_GRANTED (0) switches
     * timing back to immediate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            for (String permission : permissions) {
                this.viewModel.logEventWithValue(
                        "SmartReply",
                        permission,
                        "",
                        PermissionChecker.shouldShowRationale(this, permission) ? 1 : 0
                );
            }
            if (ContextCompat.checkSelfPermission(this,
                    "android.permission.READ_CONTACTS") != 0) {
                timingRadioGroup.check(R.id.radio_immediate);
            }
        }
    }

    /**
     * The banner is refreshed on every return to the foreground, so it matches the SmartAlertPrefs
     * values at that moment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.updateArBanner();
    }




    /**
     * Shows every entry of markers as a radio row. The row for selectedMarker is bold, tinted
     * primary and has no check listener; every other row is regular, light and selects its listing
     * when checked.
     */
    private class MarkerAdapter extends RecyclerView.Adapter<MarkerAdapter.MarkerViewHolder> {
        private int selectedTextColor;
        private int normalTextColor;

        public MarkerAdapter() {
            selectedTextColor = AppUtils.getCompatColor(SmartReplyConfigActivity.this, R.color.black);
            normalTextColor = AppUtils.getCompatColor(SmartReplyConfigActivity.this, R.color.light);
        }

        @Override
        public int getItemCount() {
            return markers.size();
        }

        @Override
        public void onBindViewHolder(MarkerViewHolder holder, int position) {
            ShopInfo shopInfo = markers.get(position);
            String markerName = shopInfo.getName();
            String alias = shopInfo.getName();
            if (!TextUtils.isEmpty(alias)) {
                holder.nameText.setText(alias);
            } else {
                holder.nameText.setText(markerName);
            }

            holder.rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radioButton.toggle();
                }
            });

            if (selectedMarker != null && shopInfo.getListingId() == selectedMarker.getListingId()) {
                holder.nameText.setFont("lato_bold");
                holder.nameText.setTextColor(selectedTextColor);
                // The listener is cleared before setChecked(true), so a recycled holder does not
                // fire a selection for the row that is already selected.
                holder.radioButton.setOnCheckedChangeListener(null);
                holder.radioButton.setChecked(true);
                CompoundButtonCompat.setButtonTintList(
                        holder.radioButton,
                        ColorStateList.valueOf(ResourcesCompat.getColor(
                                getResources(),
                                R.color.primary,
                                null
                        ))
                );
            } else {
                holder.nameText.setFont("lato_regular");
                holder.nameText.setTextColor(normalTextColor);
                holder.radioButton.setChecked(false);
                CompoundButtonCompat.setButtonTintList(
                        holder.radioButton,
                        ColorStateList.valueOf(ResourcesCompat.getColor(
                                getResources(),
                                R.color.light,
                                null
                        ))
                );
                // The listener is attached after setChecked(false), so resetting the row does not
                // count as a pick.
                holder.radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> onMarkerChecked(
                        shopInfo,
                        buttonView,
                        isChecked));
            }
        }

        /**
         * isChecked is ignored; any call counts as a pick. Moving off the active listing goes
         * through the change dialog. Otherwise the first pick fills the whole form, while later
         * picks only push the new link text, and a listing other than the active one gets a
         * rebuilt link. In every case the picker is then closed.
         */
        private void onMarkerChecked(ShopInfo shopInfo, CompoundButton buttonView,
                                     boolean isChecked) {
            if (currentMarker != null && currentMarker.getListingId() != shopInfo.getListingId()) {
                showMarkerChangeDialog(shopInfo);
            } else {
                boolean firstPick = selectedMarker == null;
                selectMarker(shopInfo);
                if (firstPick) {
                    populateFromSettings();
                } else {
                    updateLinkTexts();
                }
                if (currentMarker == null || currentMarker.getListingId() != selectedMarker.getListingId()) {
                    loadLinkText();
                }
            }

            // show() and dismiss() are wrapped in try blocks, so a failure does not propagate; the
            // field is cleared either way.
            if (contactsDialog != null) {
                try {
                    contactsDialog.dismiss();
                } catch (Exception ignored) {
                }

                contactsDialog = null;
            }
        }

        @Override
        public MarkerAdapter.MarkerViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_marker_card
                    , parent, false);
            return new MarkerAdapter.MarkerViewHolder(view);
        }

        protected class MarkerViewHolder extends RecyclerView.ViewHolder {
            private final View rowContainer;
            private final RadioButton radioButton;
            private final CustomFontTextView nameText;

            /**
             * Looks up the row container, radio button and name text once per holder so
             * onBindViewHolder can reuse them.
             */
            public MarkerViewHolder(View itemView) {
                super(itemView);
                this.rowContainer = itemView.findViewById(R.id.small_list_item);
                this.radioButton = itemView.findViewById(R.id.list_item_radio_button);
                this.nameText = itemView.findViewById(R.id.list_item_text);
            }
        }
    }
}
