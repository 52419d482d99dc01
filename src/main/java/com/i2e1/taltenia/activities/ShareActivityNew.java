/*
 * Hosts a share screen where a phone-verified user picks recipients either from recent calls or
 * from contacts, then shares through a package chosen from what is installed. onCreate checks
 * verification and a default share package, builds a localized Context, and fills
 * ContactSyncViewModel with the share package (setQuery), the view mode (setProgress: 0 for
 * recents, 1 for contacts) and a search/filter pair (setGroup). uiObserver reacts to the mode by
 * swapping fragment, title and search styling; countObserver keeps the selection count, which is
 * shown only in recents mode. The toolbar search item reveals a text field and, in recents mode,
 * three filter chips whose taps are combined with the typed text into the same group pair.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.ContactGroup;
import com.taltenia.fragments.ContactListFragment;
import com.taltenia.fragments.RecentCallsFragment;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodels.ShareOriginViewModel;
import com.i2e1.taltenia.viewmodel.ContactSyncViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class ShareActivityNew extends BaseActivity {

    /**
     * Holds the language code returned by DeviceLocale.getLanguageCode(), which is used to build
     * localeContext.
     */
    private String userId;
    /**
     * Context with the user's language applied; every user-facing string in this screen is
     * resolved through it rather than through the activity itself.
     */
    private Context localeContext;
    private int toolbarColor, navIconColor;
    private int activeHintColor, inactiveHintColor;
    /**
     * Package names found by resolveSharePackages; each stays null when its app is not installed,
     * and the send-via row in the dialog is hidden unless both are set.
     */
    private String whatsAppPackage, smsPackage;
    /**
     * Last count delivered by countObserver, cached so updateCountLabel can redraw the label when
     * the mode changes without waiting for a new count.
     */
    private int selectedCount = 0;
    /**
     * Current chip filter, shared by searchWatcher and the chip click handler so that each
     * setGroup call carries both the text and the filter.
     */
    private ContactGroup filter = ContactGroup.ALL_CONTACTS;
    private ShareOriginViewModel originViewModel;
    private ContactSyncViewModel shareViewModel;
    private Toolbar toolbar;
    private TextView titleView, countView;
    private EditText searchField;
    private RecyclerView filterList;
    private FilterAdapter filterAdapter;

    private final TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Every keystroke pushes the full text with the current filter. Programmatic setText(null)
        // calls in uiObserver and onBackPressed also land here, which resets the query to an empty
        // string.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) {
                shareViewModel.setGroup(new Pair<>("", filter));
            } else {
                shareViewModel.setGroup(new Pair<>(s.toString(), filter));
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * Runs on each change of the view-mode value. It resets the search UI before swapping
     * fragments, so a new mode never starts with a stale query.
     */
    private Observer<Integer> uiObserver = new Observer<Integer>() {

        @Override
        public void onChanged(Integer selectedUi) {
            // Mode 1 (contacts) gets white text with the active hint colour; any other value gets
            // black text with the inactive one.
            if (selectedUi == 1) {
                searchField.setTextColor(Color.WHITE);
                searchField.setHintTextColor(activeHintColor);
            } else {
                searchField.setTextColor(Color.BLACK);
                searchField.setHintTextColor(inactiveHintColor);
            }
            searchField.setText(null);
            searchField.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            // Order matters: showModeFragment sets a title, and updateTitle then sets it again
            // from the mode value. invalidateOptionsMenu runs last so onPrepareOptionsMenu sees
            // the field already hidden and restores the share and search items.
            updateCountLabel();
            showModeFragment(selectedUi);
            updateTitle();
            invalidateOptionsMenu();
        }
    };

    private Observer<Integer> countObserver = new Observer<Integer>() {

        @Override
        public void onChanged(Integer count) {
            // Stored before the label update because updateCountLabel reads the field, not the
            // argument.
            selectedCount = count;
            updateCountLabel();
        }
    };

    /**
     * The more specific package name is tried first, and the general one only if the first is
     * absent. The default SMS package is then checked to be installed. Any missing package leaves
     * its field null.
     */
    private void resolveSharePackages() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo("com.whatsapp.w4b", 0);
            if (info != null) {
                whatsAppPackage = info.packageName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (TextUtils.isEmpty(whatsAppPackage)) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo("com.whatsapp", 0);
                if (info != null) {
                    whatsAppPackage = info.packageName;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        String smsPkg = android.provider.Telephony.Sms.getDefaultSmsPackage(this);
        if (!TextUtils.isEmpty(smsPkg)) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(smsPkg, 0);
                if (info != null) {
                    smsPackage = info.packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- Share options dialog callbacks ----

    private void chooseSharePackage(AlertDialog alertDialog, View view) {
        // Both possible values of whatsAppPackage contain this prefix, so either one counts as the
        // current mode. Example: a query of "com.whatsapp.w4b" gives wa = true, so the query
        // switches to smsPackage; any other query switches to whatsAppPackage.
        boolean wa = shareViewModel.getQuery().contains("com.whatsapp");
        String mode = wa ? smsPackage : whatsAppPackage;
        shareViewModel.setQuery(mode);
        alertDialog.dismiss();
    }

    private void toggleViewMode(AlertDialog alertDialog, View view) {
        // Flips between the two modes: 0 becomes 1, and any other value becomes 0. uiObserver,
        // registered on getProgress, is what then swaps the fragment and the title.
        int nextUi = shareViewModel.getProgress().getValue() == 0 ? 1 : 0;
        shareViewModel.setProgress(nextUi);
        alertDialog.dismiss();
    }

    // ---- UI helpers ----

    private void applyListVisibility(int visibility) {
        filterList.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            toolbar.setBackgroundColor(Color.WHITE);
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon().setColorFilter(navIconColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            toolbar.setBackgroundColor(toolbarColor);
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Only value 1 opens contacts; 0 and any unexpected value fall back to recent calls.
     */
    private void showModeFragment(int ui) {
        switch (ui) {
            case 1:
                showContactsFragment();
                break;
            case 0:
            default:
                showRecentCallsFragment();
                break;
        }
    }

    private void updateTitle() {
        // Value 0 uses the same title resource as showRecentCallsFragment, and anything else uses
        // the one showContactsFragment sets.
        int stringRes = shareViewModel.getProgress().getValue() == 0 ? 2131952525 : 2131953754;
        titleView.setText(localeContext.getString(stringRes));
        updateCountLabel();
    }

    private void setupToolbar() {
        // Needs setContentView to have run first; getSupportActionBar is only non-null after
        // setSupportActionBar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(2131231232);
    }

    private void initViews() {
        titleView = findViewById(R.id.recent_call);
        countView = findViewById(R.id.context_data_count);

        searchField = findViewById(R.id.search_view);
        // The watcher is attached once here, so any later change of the field's text, typed or
        // programmatic, reaches setGroup.
        searchField.addTextChangedListener(searchWatcher);

        filterList = findViewById(R.id.filter_list);
        // One adapter instance backs the chip strip for the whole activity life; it binds a fixed
        // three chips.
        filterAdapter = new FilterAdapter();
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexWrap(1);
        layoutManager.setFlexDirection(0);
        layoutManager.setJustifyContent(0);
        layoutManager.setAlignItems(0);
        filterList.setLayoutManager(layoutManager);
        filterList.setAdapter(filterAdapter);
    }

    private void showShareOptionsDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this, 2132017165);
        View v = getLayoutInflater().inflate(2131558959, null);
        b.setView(v);
        b.setCancelable(true);
        AlertDialog alertDialog = b.create();

        // In recents mode the view toggle row gets its own label and icon. Otherwise it reuses the
        // string that showRecentCallsFragment puts in the title, paired with toggleViewMode
        // switching back to recents.
        if (shareViewModel.getProgress().getValue() == 0) {
            ((TextView) v.findViewById(R.id.tvCallType))
                    .setText(localeContext.getString(2131953432));
            ((ImageView) v.findViewById(R.id.ivCallType)).setImageResource(2131231322);
        } else {
            ((TextView) v.findViewById(R.id.tvCallType))
                    .setText(localeContext.getString(2131952525));
            ((ImageView) v.findViewById(R.id.ivCallType)).setImageResource(2131231544);
        }

        // The send-via row only makes sense when both packages resolved; with either one missing
        // it is hidden, and chooseSharePackage can't be reached.
        if (!TextUtils.isEmpty(whatsAppPackage) && !TextUtils.isEmpty(smsPackage)) {
            boolean wa = shareViewModel.getQuery().contains("com.whatsapp");
            int lblRes = wa ? 2131953293 : 2131953295;
            ((TextView) v.findViewById(R.id.tvSendVia)).setText(localeContext.getString(lblRes));
            ((ImageView) v.findViewById(R.id.ivSendVia)).setImageResource(wa ? 2131231439 : 2131231817);
        } else {
            v.findViewById(R.id.sendViaToggle).setVisibility(View.GONE);
        }

        // The dialog is passed into each callback so the callback can dismiss it after changing
        // the view model.
        v.findViewById(R.id.sendViaToggle)
                .setOnClickListener(sv -> chooseSharePackage(alertDialog, sv));
        v.findViewById(R.id.viewToggle)
                .setOnClickListener(sv -> toggleViewMode(alertDialog, sv));

        View btnClose = v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(btnV -> alertDialog.dismiss());

        View llMain = v.findViewById(R.id.llMain);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llMain.getLayoutParams();
        // The dialog content is pushed down by a fixed dimension resource so it starts below the
        // top of the full-screen window.
        layoutParams.topMargin = getResources().getDimensionPixelSize(2131165379);
        llMain.setLayoutParams(layoutParams);

        // A failed show is only logged; the window sizing below still runs on the dialog's window.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        // The existing attributes are copied first so only width and height change when they are
        // reapplied.
        wmParams.copyFrom(window.getAttributes());
        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the same colour resource as toolbarColor so the status bar matches the toolbar.
            // The API check guards setStatusBarColor, which needs Lollipop or later.
            int color = AppUtils.getColorCompat(ShareActivityNew.this, 2131099712);
            window.setStatusBarColor(color);
        }
        window.setAttributes(wmParams);
    }

    private void updateCountLabel() {
        // The count is shown only in recents mode. Example: selectedCount 3 with mode 0 shows the
        // formatted label; the same count in mode 1, or a count of 0, hides it.
        if (shareViewModel.getProgress().getValue() == 0 && selectedCount > 0) {
            countView.setText(localeContext.getString(2131953676, selectedCount));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    public void showContactsFragment() {
        // A new fragment replaces whatever occupies the container, so the previous mode's fragment
        // and its state are discarded on each switch.
        ContactListFragment fragment = new ContactListFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
        titleView.setText(localeContext.getString(2131953754));
        updateCountLabel();
    }

    public void showRecentCallsFragment() {
        RecentCallsFragment fragment = new RecentCallsFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
        titleView.setText(localeContext.getString(2131952525));
        updateCountLabel();
    }

    @Override
    public void onBackPressed() {
        // While searching, Back closes the search instead of leaving. Clearing the text resets the
        // group query through searchWatcher, and hiding the chip strip also restores the toolbar
        // colours.
        if (searchField.getVisibility() == View.VISIBLE) {
            AppUtils.hideKeyboard(this, searchField);
            searchField.setText(null);
            searchField.setVisibility(View.GONE);
            applyListVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            updateCountLabel();
            // Rebuilds the menu so onPrepareOptionsMenu shows the share and search items again.
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unverified users are sent either to the onboarding screen, if it is marked visible, or
        // to the splash screen brought to the front. Then this activity finishes. The early return
        // leaves every view and view model unset.
        if (!AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
            if (OnBoardingActivityNew.isOnboardingVisible) {
                startActivity(OnBoardingActivityNew.createIntent(this));
            } else {
                Intent onBoardingIntent = new Intent(this, SplashActivityNew.class);
                onBoardingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(onBoardingIntent);
            }
            finish();
            return;
        }

        toolbarColor = ResourcesCompat.getColor(getResources(), 2131099712, getTheme());
        navIconColor = ResourcesCompat.getColor(getResources(), 2131099893, getTheme());
        activeHintColor = ResourcesCompat.getColor(getResources(), 2131100019, getTheme());
        inactiveHintColor = ResourcesCompat.getColor(getResources(), 2131099978, getTheme());

        // Must run before any share package is used, because the dialog and chooseSharePackage
        // rely on these fields.
        resolveSharePackages();

        String initialMode = AppUtils.getDefaultSharePackage(this);
        // Without a default share package the screen has nothing to share through, so it shows a
        // toast built from a format string with a fixed app name and closes.
        if (TextUtils.isEmpty(initialMode)) {
            AppUtils.showToast(this, String.format(getString(2131952107), "WhatsApp"));
            finish();
            return;
        }

        userId = DeviceLocale.getLanguageCode();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = userId;
        localeContext = LocaleHelper.applyLocale(this, languageSetting);
        // Both view models are scoped to this activity, so fragments created in container can
        // share them.
        shareViewModel = new ViewModelProvider(this).get(ContactSyncViewModel.class);
        originViewModel = new ViewModelProvider(this).get(ShareOriginViewModel.class);

        shareViewModel.setQuery(initialMode);

        // EXTRA_ORIGIN: screen that opened this activity; defaults to "ShareOptions"
        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            originViewModel.setOrigin(getIntent().getStringExtra("EXTRA_ORIGIN"));
        }
        // Covers both a missing extra and an extra present but empty.
        if (TextUtils.isEmpty(originViewModel.getOrigin())) {
            originViewModel.setOrigin("ShareOptions");
        }

        // EXTRA_SELECTED_UI: which view mode to open in (0 = recents, 1 = contacts)
        int selectedUi = (getIntent() != null && getIntent().hasExtra("EXTRA_SELECTED_UI"))
                ? getIntent().getIntExtra("EXTRA_SELECTED_UI", 0) : 0;
        // Set before the observers are registered so getProgress().getValue() is never read before
        // it holds a mode; the title, dialog and count-label code all unbox it.
        shareViewModel.setProgress(selectedUi);

        setContentView(2131558541);

        setupToolbar();
        initViews();

        // Registered last, after initViews, because both observers touch searchField, titleView
        // and countView.
        shareViewModel.getProgress().observe(this, uiObserver);
        shareViewModel.getCountLiveData().observe(this, countObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623954, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button goes through onBackPressed, so it closes an open search before leaving the
        // screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.share) {
            showShareOptionsDialog();
            return true;
        } else if (id == R.id.search) {
            // Reveal search field and move focus to it
            searchField.setText(null);
            // Clearing before showing ensures the search starts from an empty query, which also
            // resets the group through searchWatcher.
            searchField.setVisibility(View.VISIBLE);
            AppUtils.showKeyboard(this, searchField);
            titleView.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);

            // Show the filter chip strip only when in recents mode and not already visible
            if (shareViewModel.getProgress().getValue() == 0 && filterList.getVisibility() == View.GONE) {
                applyListVisibility(View.VISIBLE);
            } else {
                applyListVisibility(View.GONE);
            }

            // Unlike the other branches, this one does not return true; it falls through to the
            // superclass result.
            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide action items while the search field is active
        menu.findItem(R.id.share).setVisible(searchField.getVisibility() != View.VISIBLE);
        // Both items are hidden while the search field is visible, so the share dialog and a
        // second search can't be opened over an active search.
        menu.findItem(R.id.search).setVisible(searchField.getVisibility() != View.VISIBLE);
        return super.onPrepareOptionsMenu(menu);
    }

    // =========================================================================
    // Inner adapter: displays filter-chip buttons (Customers / Unknown / Missed)
    // =========================================================================

    public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FilterViewHolder) {
                final FilterViewHolder filterHolder = (FilterViewHolder) holder;
                // A single-element array keeps the chip's group fixed for the click listener
                // created at bind time.
                final ContactGroup[] selected = new ContactGroup[]{filterAt(position)};
                filterHolder.labelView.setText(labelAt(position));
                filterHolder.iconView.setImageResource(iconAt(position));
                filterHolder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggle: tapping the active filter resets it to ALL_CONTACTS
                        if (selected[0] == filter) {
                            filter = ContactGroup.ALL_CONTACTS;
                            shareViewModel.setGroup(new Pair<>(
                                    searchField.getText().toString(), filter));
                        } else {
                            filter = selected[0];
                            shareViewModel.setGroup(new Pair<>(
                                    searchField.getText().toString(), filter));
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131558618, parent, false);
            return new FilterViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Positions are therefore only 0 to 2, so the default branches of filterAt, labelAt
            // and iconAt are never reached through this adapter.
            return 3; // Customers, Unknown Numbers, Missed Call
        }

        /**
         * Caches the three views of a chip. rowView is the click target, and the other two are
         * filled from labelAt and iconAt.
         */
        class FilterViewHolder extends RecyclerView.ViewHolder {
            private View rowView;
            private CustomFontTextView labelView;
            private ImageView iconView;

            FilterViewHolder(View itemView) {
                super(itemView);
                rowView = itemView.findViewById(R.id.outline);
                labelView = itemView.findViewById(R.id.category);
                iconView = itemView.findViewById(R.id.icon);
            }
        }

        /**
         * Position order must match labelAt and iconAt, which use the same 0 to 2 layout for label
         * and icon.
         */
        public ContactGroup filterAt(int position) {
            switch (position) {
                case 0:
                    return ContactGroup.CUSTOMERS;
                case 1:
                    return ContactGroup.UNKNOWN_NUMBERS;
                case 2:
                    return ContactGroup.MISSED_CALL;
                default:
                    return ContactGroup.ALL_CONTACTS;
            }
        }

        /**
         * Labels are resolved through localeContext so the chips follow the user's chosen
         * language.
         */
        public String labelAt(int position) {
            switch (position) {
                case 0:
                    return localeContext.getString(2131952208);
                case 1:
                    return localeContext.getString(2131952687);
                case 2:
                    return localeContext.getString(2131953479);
                default:
                    return localeContext.getString(2131952686);
            }
        }

        public int iconAt(int position) {
            switch (position) {
                case 0:
                    return 2131231329;
                case 1:
                    return 2131231596;
                case 2:
                    return 2131231456;
                default:
                    return 2131231391;
            }
        }
    }
}
