/*
 * Walks the user through turning on auto-reply after calls. It first obtains the runtime phone,
 * call log and contacts permissions. It then sends the user through a separate permission guide
 * screen if that step is not yet done, and starts the foreground service that activates
 * auto-reply. Finally it plays a staged guide animation or shows a sample notification dialog.
 * checkPermissionsAndActivate is the single re-entry point: permission results for its request
 * code, dialog buttons and returning activities update permissionState, permissionRequested or
 * permissionGuideDone and call it again, so each pass resumes at the first unmet step. Activation
 * failures are recorded both in the local event store and in analytics.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.data.MissingIdFinder;
import com.i2e1.taltenia.model.CallSettings;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.NotificationConfig;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.services.SmartReplyHandleService;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUpAutoReplyDialogActivity extends BaseActivity {

    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult ignores results
     * with any other code.
     */
    private static final int KEY_REQUEST_CODE_PERMISSION = 2;
    /**
     * Request code used when the permission dialog opens the app details settings screen; its
     * return ends all further asking.
     */
    private static final int KEY_OVERLAY_PERMISSION = 501;
    /**
     * Request code for the permission guide awaited during activation; its return marks the guide
     * step done.
     */
    private static final int KEY_PERMISSION_GUIDE = 502;
    private static final String KEY_EXTRA_PERMISSION_ARRAY = "EXTRA_PERMISSION_ARRAY";
    private static final String KEY_EXTRA_ORIGIN = "EXTRA_ORIGIN";
    private static final String KEY_EXTRA_TYPE = "EXTRA_TYPE";
    private static final String COL_STATUS = "Status";
    private static final String COL_ACTION = "action";
    private static final String COL_MODE = "mode";

    private View guideLayout, firstStepView, secondStepView, thirdStepView, fourthStepView, fifthStepView, sixthStepView;
    private CardView enableCard;
    private TextView enableButton;
    AlertDialog permissionRequestDialog;
    private CallSettings smartReplyObject;
    private String origin;
    private EventLoggerViewModel viewModel;
    /**
     * Permissions asked for in the first stage. The activation check later requires only a subset
     * of these, so once asking ends, activation can go ahead without WRITE_CONTACTS.
     */
    public static final String REQUIRED_PERMISSIONS[] = {"android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    /**
     * ASK_ALL_PERMISSIONS lets checkPermissionsAndActivate prompt for missing permissions; NONE
     * skips straight to the hard requirements check.
     */
    private PermissionState permissionState = PermissionState.ASK_ALL_PERMISSIONS;
    /**
     * Rebuilt by collectMissingPermissions to hold only the still-ungranted entries of
     * REQUIRED_PERMISSIONS; this is the list that gets requested, inspected by the dialog and
     * tracked.
     */
    public String[] pendingPermissions = {"android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    private SmartAlertPrefs prefs = SmartAlertPrefs.getInstance(AppController.getInstance());
    /**
     * permissionRequested turns true once the first system prompt returns, so the next pass with
     * missing permissions shows the explanatory dialog instead of prompting again.
     * permissionGuideDone gates the guide step before activation.
     */
    private boolean permissionRequested = false, shouldShowGuide = true, permissionGuideDone = false;
    /**
     * permissionArray goes to the guide awaited during activation; guidePermissions, derived from
     * it in onCreate, goes to the guide opened when the user leaves this screen.
     */
    private int[] permissionArray = new int[0], guidePermissions = new int[0];

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().hasExtra(KEY_EXTRA_ORIGIN))
            origin = getIntent().getStringExtra(KEY_EXTRA_ORIGIN);
        viewModel = new ViewModelProvider(SetUpAutoReplyDialogActivity.this).get(EventLoggerViewModel.class);
        // Falls back to "SmartReply" when the extra is absent or empty; origin is forwarded to the
        // service and stored as the address of activation events.
        if (TextUtils.isEmpty(origin))
            origin = "SmartReply";

        // The extra is inverted: EXTRA_SHOULD_CHECK_FOR_PERMISSION set to false means the guide
        // step counts as done. Without the extra, an auto-reply that is already active skips the
        // guide.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("EXTRA_SHOULD_CHECK_FOR_PERMISSION")) {
            permissionGuideDone = !getIntent().getBooleanExtra("EXTRA_SHOULD_CHECK_FOR_PERMISSION", true);
        } else {
            permissionGuideDone = SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive();
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra(KEY_EXTRA_PERMISSION_ARRAY))
            permissionArray = getIntent().getIntArrayExtra(KEY_EXTRA_PERMISSION_ARRAY);
        else
            permissionArray = new int[0];

        // An absent or empty array is replaced by a fixed default pair, so the guide is not sent
        // an empty list.
        if (permissionArray.length <= 0)
            permissionArray = new int[]{101, 104};

        guidePermissions = MissingIdFinder.findMissing(permissionArray);

        Logger.logFatal("getIntent : " + getIntent());
        Logger.logFatal("getIntent hasExtra : " + getIntent().hasExtra("EXTRA_SMART_REPLY_OBJECT"));
        if (getIntent() != null) {
            smartReplyObject = getIntent().getParcelableExtra("EXTRA_SMART_REPLY_OBJECT");
            Logger.logFatal("inside : " + smartReplyObject);
        }
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("EXTRA_SHOULD_SHOW_GUIDE_SCREEN"))
            shouldShowGuide = getIntent().getBooleanExtra("EXTRA_SHOULD_SHOW_GUIDE_SCREEN", true);

        // Without a parcelled settings object a fresh CallSettings is built, so the later
        // sendWhomType reads and the service extra have an object to use.
        if (smartReplyObject == null)
            smartReplyObject = new CallSettings(SetUpAutoReplyDialogActivity.this);
        Logger.log("fatal", smartReplyObject.toString());
        setContentView(2131558551);
        // Views must be bound before the first check, because that pass can reach
        // handleGuideScreen and the animation code that touches them.
        bindViews();

        // Each launch starts in the asking stage; checkPermissionsAndActivate then drives the rest
        // of the flow.
        setPermissionState(PermissionState.ASK_ALL_PERMISSIONS);
        checkPermissionsAndActivate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == KEY_REQUEST_CODE_PERMISSION) {
            // Logs 1 or 0 per permission by rechecking the current grant rather than reading
            // grantResults.
            if (permissions != null) {
                for (String permission : permissions)
                    viewModel.logEventWithValue("SmartReply", permission, "", PermissionChecker.hasPermission(this, permission) ? 1 : 0);
            }

            // The first result only sets permissionRequested, so the recheck shows the explanatory
            // dialog if anything is still missing. A second result, coming from the dialog's okay
            // button, ends the asking stage, so the recheck moves on to the hard requirements.
            // Example: deny all, tap okay, deny again, and the second pass fails with the call
            // permission toast.
            if (permissionRequested)
                setPermissionState(PermissionState.NONE);
            else
                permissionRequested = true;
            checkPermissionsAndActivate();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the app settings screen stops any further asking, whether or not the
        // permission was granted. The re-check then either activates or fails.
        if (requestCode == KEY_OVERLAY_PERMISSION) {
            setPermissionState(PermissionState.NONE);
            checkPermissionsAndActivate();
        } else if (requestCode == KEY_PERMISSION_GUIDE) {
            permissionGuideDone = true;
            checkPermissionsAndActivate();
        }
    }

    @Override
    public void onBackPressed() {
        // The button is enabled only at the end of the guide animation, so backing out earlier
        // skips clearing the sample notification and opening the guide.
        if (enableButton != null && enableButton.isEnabled()) {
            cancelNotification();

            if (guidePermissions.length > 0) {
                Intent permissionIntent = createPermissionGuideIntent();
                startActivity(permissionIntent);
            }
        }
        super.onBackPressed();
    }

    /**
     * Reached from the enable card and from the sample dialog's guide button.
     */
    private void openGuideAndFinish() {
        cancelNotification();
        if (guidePermissions.length > 0) {
            Intent permissionIntent = createPermissionGuideIntent();
            startActivity(permissionIntent);
        }
        finish();
    }

    /**
     * Shared by back press, the guide button and the config path, so every exit hands the guide
     * the same guidePermissions list.
     */
    private Intent createPermissionGuideIntent() {
        Intent permissionIntent = new Intent(SetUpAutoReplyDialogActivity.this, AutoReplyPermissionGuideActivity.class);
        permissionIntent.putExtra(KEY_EXTRA_PERMISSION_ARRAY, guidePermissions);
        return permissionIntent;
    }

    private void onConfigClicked(final View v) {
        openConfigAndFinish();
    }
    private void onGuideClicked(final View view) {
        openGuideAndFinish();
    }

    /**
     * Tapping the preview posts a real sample notification under id 1001, which cancelNotification
     * later removes.
     */
    private void onSampleClicked(final View v) {
        showSampleNotification();
    }

    private void onSampleDialogConfigClicked(final View v) {
        openConfigAndFinish();
        sampleNotificationDialog.dismiss();
    }
    private void onSampleDialogGuideClicked(final View v) {
        openGuideAndFinish();
        sampleNotificationDialog.dismiss();
    }

    /**
     * Cancelling counts as refusing: the pending permissions are logged as not continued, and
     * asking stops before the recheck.
     */
    private void onPermissionDialogCancelled(final DialogInterface dialog) {
        trackPermissions(pendingPermissions, false);
        setPermissionState(PermissionState.NONE);
        checkPermissionsAndActivate();
    }

    /**
     * showSettings means some permission was denied with no rationale, so asking again through the
     * system prompt would not help. In that case okay opens the app settings screen instead.
     * Otherwise the pending list is rebuilt first, because grants may have changed while the
     * dialog was open.
     */
    private void onPermissionDialogAllowed(final boolean showSettings, final View view) {
        // Logs the list as it was when the dialog opened, before it is rebuilt below.
        trackPermissions(pendingPermissions, true);
        if (showSettings) {
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(settingsIntent, KEY_OVERLAY_PERMISSION);
        } else {
            collectMissingPermissions();
            ActivityCompat.requestPermissions(SetUpAutoReplyDialogActivity.this, pendingPermissions, KEY_REQUEST_CODE_PERMISSION);
        }
        permissionRequestDialog.dismiss();
    }

    /**
     * Same outcome as cancelling, plus an explicit dismiss, since a button in a custom dialog view
     * does not close the dialog by itself.
     */
    private void onPermissionDialogDenied(final View view) {
        trackPermissions(pendingPermissions, false);
        setPermissionState(PermissionState.NONE);
        checkPermissionsAndActivate();
        permissionRequestDialog.dismiss();
    }

    /**
     * Each stage runs from a delayed Handler callback, so isFinishing keeps views from being
     * animated after the activity has closed. One loaded Animation instance is started on both
     * views.
     */
    private void animateFirstStep() {
        if (!isFinishing()) {
            Animation rise = AnimationUtils.loadAnimation(this, R.anim.rise_up);
            firstStepView.setVisibility(View.VISIBLE);
            firstStepView.startAnimation(rise);

            secondStepView.setVisibility(View.VISIBLE);
            secondStepView.startAnimation(rise);

            scheduleSecondStepAnimation();
        }
    }

    /**
     * Reveals steps three to six together, then schedules enabling the action button.
     */
    private void animateSecondStep() {
        if (!isFinishing()) {
            Animation rise = AnimationUtils.loadAnimation(this, R.anim.rise_up);
            thirdStepView.setVisibility(View.VISIBLE);
            thirdStepView.startAnimation(rise);

            fourthStepView.setVisibility(View.VISIBLE);
            fourthStepView.startAnimation(rise);

            fifthStepView.setVisibility(View.VISIBLE);
            fifthStepView.startAnimation(rise);

            sixthStepView.setVisibility(View.VISIBLE);
            sixthStepView.startAnimation(rise);

            scheduleEnableButton();
        }
    }

    /**
     * Runs 400 ms after the last steps appear. Until then the card and button are disabled, so
     * clicks on them do nothing and back press skips its extra work.
     */
    private void enableActionButton() {
        if (!isFinishing()) {
            enableCard.setCardBackgroundColor(AppUtils.getCompatColor(this, 2131099712));
            enableCard.setEnabled(true);

            enableButton.setTextColor(AppUtils.getCompatColor(this, 2131099712));
            enableButton.setBackgroundResource(2131230921);
            enableButton.setEnabled(true);
        }
    }

    /**
     * The very first pass uses the system prompt; once one prompt has returned, later passes show
     * the explanatory dialog instead.
     */
    private void requestPendingPermissions() {
        collectMissingPermissions();

        if (!permissionRequested)
            ActivityCompat.requestPermissions(SetUpAutoReplyDialogActivity.this, pendingPermissions, KEY_REQUEST_CODE_PERMISSION);
        else
            showPermissionDialog();
    }

    /**
     * Rebuilds pendingPermissions in REQUIRED_PERMISSIONS order; it becomes an empty array when
     * everything is granted.
     */
    private void collectMissingPermissions() {
        final List<String> missingPermissions = new ArrayList<>();
        for (final String permission : REQUIRED_PERMISSIONS) {
            if (!PermissionChecker.hasPermission(SetUpAutoReplyDialogActivity.this, permission))
                missingPermissions.add(permission);
        }
        pendingPermissions = new String[missingPermissions.size()];
        for (int i = 0; i < missingPermissions.size(); i++)
            pendingPermissions[i] = missingPermissions.get(i);
    }

    /**
     * Records an activation outcome twice. It saves a LocationRecord in the local store, with
     * origin as the address and a fixed action label as city and country, and it logs an analytics
     * event named by that label. mode is chat_head when overlays may be drawn; below Android M,
     * where canDrawOverlays does not exist, it is always chat_head.
     */
    private void sendActivationStatus(String status) {
        Logger.log("SmartReplyActivate", "sendFailedEvent");
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("Smart_Reply_Action");
        locationRecord.setCountry("Smart_Reply_Action");

        JSONObject jsonObject = new JSONObject();
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isPermissionGranted = Settings.canDrawOverlays(SetUpAutoReplyDialogActivity.this);
        try {
            jsonObject.put(COL_STATUS, status);
            // action holds the stored active flag at the time of the event, independent of the
            // status argument.
            jsonObject.put(COL_ACTION, prefs.isAutoReplyActive());
            jsonObject.put(COL_MODE, isPermissionGranted ? "chat_head" : "push");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(jsonObject.toString());

        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        HashMap<String, String> params = new HashMap<>();
        params.put(COL_STATUS, status);
        params.put(COL_ACTION, prefs.isAutoReplyActive() + "");
        params.put(COL_MODE, isPermissionGranted ? "chat_head" : "push");

        Analytics.getInstance(AppController.getInstance())
                .logEvent(locationRecord.getCity(), params);
    }

    /**
     * Logs each permission as given or cancelled using one shared flag; a null array logs nothing.
     */
    public void trackPermissions(final String[] grantedPermissions, final boolean didContinue) {
        if (grantedPermissions != null) {
            for (final String permission : grantedPermissions) {
                viewModel.logGiveOrCancel("SmartReply", permission, didContinue);
            }
        }
    }

    private void setPermissionState(final PermissionState permissionState) {
        this.permissionState = permissionState;
    }

    private void bindViews() {
        guideLayout = findViewById(R.id.layoutGuide);
        firstStepView = findViewById(R.id.firstStepView);
        secondStepView = findViewById(R.id.secondStepView);
        thirdStepView = findViewById(R.id.thirdStepView);
        fourthStepView = findViewById(R.id.fourthStepView);
        fifthStepView = findViewById(R.id.fifthStepView);
        sixthStepView = findViewById(R.id.sixthStepView);

        // Loads the default listing's logo into the header, or sets the placeholder drawable
        // directly when no URL is present.
        ShopInfo shopInfo = AppUtils.createDefaultListing();

        ImageView shopIcon = findViewById(R.id.shopIcon);
        if (!TextUtils.isEmpty(shopInfo.getOwnerInfo().getLogoUrl()))
            Glide.with(shopIcon.getContext()).load(shopInfo.getOwnerInfo().getLogoUrl()).apply(new RequestOptions().placeholder(2131231042)).into(shopIcon);
        else
            shopIcon.setImageResource(2131231042);

        enableCard = findViewById(R.id.enableCard);
        enableButton = findViewById(R.id.enableButton);

        // The button leads to the config screen and the card to the permission guide; both stay
        // disabled until enableActionButton runs.
        enableButton.setOnClickListener(v -> onConfigClicked(v));
        enableCard.setOnClickListener(view -> onGuideClicked(view));

        enableButton.setEnabled(false);
        enableCard.setEnabled(false);
    }

    AlertDialog sampleNotificationDialog;

    /**
     * Posts the sample on channel channel_id_smreply, with notification id and pending intent
     * request code both 1001, so a repost replaces the previous one and cancelNotification can
     * remove it. Tapping it opens GhostActivity with the quick-send action code passed as a
     * string.
     */
    private void showSampleNotification() {
        NotificationConfig config = new NotificationConfig(AppController.getInstance(), "channel_id_smreply");
        config.setAction("This is a sample notification");
        config.setText("You will receive a notification like this after every call");
        config.setRequestCode(1001);
        Intent intent = new Intent(AppController.getInstance(), GhostActivity.class);
        intent.putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.QUICK_SEND.getCode());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(config.getContext(), config.getChannelId());
        builder.setSmallIcon(config.getIcon());
        builder.setColor(-14835214);
        builder.setContentTitle(config.getAction());
        builder.setChannelId(config.getChannelId());
        builder.setContentText(config.getText());
        builder.setAutoCancel(config.isEnabled());
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code; from Android 12 on, a mutability flag such as FLAG_IMMUTABLE is required.
        PendingIntent contentIntent = PendingIntent.getActivity(AppController.getInstance(), 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) config.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(config.getRequestCode(), builder.build());
    }

    /**
     * Shown instead of the animated guide when AppUtils reports that the overlay permission is
     * needed. Any earlier instance is dismissed first. The dialog is not cancelable, so it closes
     * only through its ok or guide buttons.
     */
    private void showSampleNotificationDialog() {
        if (sampleNotificationDialog != null) {
            try {
                sampleNotificationDialog.dismiss();
            } catch (final Exception e) {
            }
        }
        AppController.getAppPreferences().setDialogShowing(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(SetUpAutoReplyDialogActivity.this, 2132017164);
        View view = getLayoutInflater().inflate(2131558638, null);
        builder.setView(view);

        sampleNotificationDialog = builder.create();
        sampleNotificationDialog.setCancelable(false);

        view.findViewById(R.id.notificationBox).setOnClickListener(v -> onSampleClicked(v));

        view.findViewById(R.id.ok).setOnClickListener(v -> onSampleDialogConfigClicked(v));

        view.findViewById(R.id.guide).setOnClickListener(v -> onSampleDialogGuideClicked(v));

        try {
            sampleNotificationDialog.show();
        } catch (final Exception e) {
            // ignore silently
        }

        // Widened to the screen width after show, with the height wrapping its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = sampleNotificationDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    private void showPermissionDialog() {
        if (permissionRequestDialog != null) {
            try {
                permissionRequestDialog.dismiss();
            } catch (final Exception e) {
            }
        }
        AppController.getAppPreferences().setDialogShowing(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, 2132017164);
        final View view = getLayoutInflater().inflate(2131558704, null);
        builder.setView(view);
        final CustomFontTextView message = view.findViewById(R.id.message);
        message.setText(HtmlCompat.fromHtml(getString(2131953389), HtmlCompat.FROM_HTML_MODE_COMPACT));
        boolean showSettings = false;
        for (int i = 0; i < pendingPermissions.length; i++) {
            // Stops at the first match. Below Android M the check never passes, so okay always
            // re-prompts instead of opening settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionChecker.hasPermission(SetUpAutoReplyDialogActivity.this, pendingPermissions[i]) && !shouldShowRequestPermissionRationale(pendingPermissions[i])) {
                showSettings = true;
                break;
            }
        }
        // The builder flag is overridden below: the created dialog is cancelable, so back press
        // reaches onPermissionDialogCancelled.
        builder.setCancelable(false);
        permissionRequestDialog = builder.create();
        permissionRequestDialog.setCancelable(true);

        final boolean shouldShowSettings = showSettings;
        view.findViewById(R.id.okay).setOnClickListener(v -> onPermissionDialogAllowed(shouldShowSettings, v));

        view.findViewById(R.id.cancel).setOnClickListener(v -> onPermissionDialogDenied(v));

        permissionRequestDialog.setOnCancelListener(dialog -> onPermissionDialogCancelled(dialog));

        try {
            permissionRequestDialog.show();
        } catch (final Exception e) {
            // ignore silently
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = permissionRequestDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    /**
     * Runs only after the service has been started. With the guide disabled the screen simply
     * closes; otherwise the overlay check chooses between the sample notification dialog and the
     * staged animation.
     */
    private void handleGuideScreen() {
        if (shouldShowGuide) {
            if (AppUtils.needsOverlayPermission(AppController.getInstance()))
                showSampleNotificationDialog();
            else {
                guideLayout.setVisibility(View.VISIBLE);
                scheduleFirstStepAnimation();
            }
        } else
            finish();
    }

    /* Schedule the staged animations on the step views */
    private void scheduleFirstStepAnimation() {
        // Timing chain: steps one and two appear after 1000 ms, steps three to six 800 ms later
        // and the buttons 400 ms after that, about 2.2 s in total. The no-argument Handler binds
        // to the main looper because this runs on the main thread.
        new Handler().postDelayed(() -> animateFirstStep(), 1000);
    }

    private void scheduleSecondStepAnimation() {
        new Handler().postDelayed(() -> animateSecondStep(), 800);
    }

    private void scheduleEnableButton() {
        new Handler().postDelayed(() -> enableActionButton(), 400);
    }

    private enum PermissionState {
        NONE,
        ASK_ALL_PERMISSIONS
    }

    private void checkPermissionsAndActivate() {
        // Refreshes pendingPermissions first, so the asking check below sees current grants.
        collectMissingPermissions();
        // 1. check if original permissions are missing, first ask them
        if (permissionState == PermissionState.ASK_ALL_PERMISSIONS && !PermissionChecker.hasPermissions(SetUpAutoReplyDialogActivity.this, pendingPermissions)) {
            requestPendingPermissions();
            return;
        }

        // 2. Check call permissions, and fail if they are absent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String[] first = smartReplyObject.sendWhomType == 302 ?
                    new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS} :
                    new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE};
            if (!PermissionChecker.hasPermissions(SetUpAutoReplyDialogActivity.this, first)) {
                sendActivationStatus("Failed - Call Permission Required");
                AppUtils.showToast(AppController.getInstance(), getString(2131953219));
                finish();
                return;
            }
        } else {
            final String[] first = smartReplyObject.sendWhomType == 302 ?
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS} :
                    new String[]{Manifest.permission.READ_PHONE_STATE};
            if (!PermissionChecker.hasPermissions(SetUpAutoReplyDialogActivity.this, first)) {
                sendActivationStatus("Failed - Call Permission Required");
                AppUtils.showToast(AppController.getInstance(), getString(2131953219));
                finish();
                return;
            }
        }

        // The guide is started for a result; onActivityResult marks it done and re-enters here, so
        // activation happens on that later pass.
        if (!permissionGuideDone) {
            Intent permissionIntent = new Intent(SetUpAutoReplyDialogActivity.this, AutoReplyPermissionGuideActivity.class);
            permissionIntent.putExtra(KEY_EXTRA_PERMISSION_ARRAY, permissionArray);
            startActivityForResult(permissionIntent, KEY_PERMISSION_GUIDE);
            return;
        }

        // Activate the auto-reply
        Intent serviceIntent = new Intent(SetUpAutoReplyDialogActivity.this, SmartReplyHandleService.class);
        serviceIntent.putExtra("EXTRA_SMART_REPLY_OBJECT", smartReplyObject);
        serviceIntent.putExtra(KEY_EXTRA_ORIGIN, origin);
        serviceIntent.putExtra(KEY_EXTRA_TYPE, "activate_auto_reply");
        // Uses startForegroundService on Android O and later and plain startService before; the
        // settings object, origin and an activate command travel as extras.
        ContextCompat.startForegroundService(SetUpAutoReplyDialogActivity.this, serviceIntent);

        AppUtils.hideKeyboard(this, getCurrentFocus());
        handleGuideScreen();
    }

    /**
     * Removes the sample notification posted under id 1001, if one is showing.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }

    /**
     * startActivities puts the last intent on top, so the config screen shows first and backing
     * out of it lands on the permission guide. The config screen is told not to show its own
     * guide.
     */
    private void openConfigAndFinish() {
        cancelNotification();
        Intent configIntent = new Intent(SetUpAutoReplyDialogActivity.this, SmartReplyConfigActivity.class);
        configIntent.putExtra("EXTRA_SHOULD_SHOW_GUIDE_SCREEN", false);

        if (guidePermissions.length > 0) {
            Intent permissionIntent = createPermissionGuideIntent();
            startActivities(new Intent[]{permissionIntent, configIntent});
        } else
            startActivity(configIntent);
        finish();
    }

}
