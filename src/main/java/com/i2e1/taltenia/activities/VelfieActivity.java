/*
 * Plays a business video card in an embedded player and lets the user share it, edit its listing
 * or read an info dialog. onCreate reads the board card from the intent, fills a missing listing
 * id (-1) from the latest active listing, places a VideoPlayerFragment with the card's video URL,
 * stores a timed record, then loads the criteria and assets. The criteria come from the session
 * cache and are refetched when the cache is not fresh; the assets are fetched on every creation
 * while the network is connected. Both network callbacks set fields that onShareClick reads later,
 * so a tap before they arrive decides from the card's priority and the cached criteria alone. When
 * playback ends on a card with priority 1, a dialog offering share or edit opens once.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.exoplayer.PlayerEndListener;
import com.i2e1.exoplayer.VideoPlayerFragment;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.LinqAction;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.ActionTemplate;
import com.i2e1.taltenia.cards.model.TimedRecord;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.Analytics;

import app.database.LocalDataStore;
import api.ApiCallback;
import api.request.VelfieCriteriaRequest;
import api.request.LinqAssetsRequest;
import account.BaseResponse;
import account.ResponseParser;
import account.AttributeListResponse;
import account.CompletionTracker;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelfieActivity extends BaseActivity {

    View shareButton;
    View backButton;
    View infoButton;
    /**
     * Card passed in as a parcelable extra; its data is cast to ActionTemplate wherever it is
     * used, and onCreate may overwrite its linqId.
     */
    BoardCard boardItem;
    private String origin;
    /**
     * Null until the session cache or fetchCriteria supplies it; onShareClick reads its valid flag
     * to choose between the two refusal dialogs.
     */
    private CompletionTracker criteria;
    /**
     * Set only when an assets response parses with status 0; the first attribute entry may carry
     * an isShareable flag.
     */
    private AttributeListResponse assetsParam;

    /**
     * Keeps the playback-end dialog to at most one showing per activity instance.
     */
    boolean playerEndHandled = false;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof VideoPlayerFragment) {
            ((VideoPlayerFragment) fragment).setPlayerEndListener(playerEndListener);
        }
    }

    /**
     * Must run after setContentView, or findViewById returns null and setting the click listeners
     * throws.
     */
    private void bindViews() {
        shareButton = findViewById(2131362215);
        backButton = findViewById(2131362706);
        infoButton = findViewById(2131362780);

        backButton.setOnClickListener(this::onBackClick);
        infoButton.setOnClickListener(this::onInfoClick);
        shareButton.setOnClickListener(this::onShareClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558566);


        // Without extras there is no card to show, so the activity closes; the return keeps the
        // rest of onCreate from running on a finishing activity.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        // A missing or empty origin falls back to "ShareVelfie"; here the origin only feeds the
        // analytics call.
        origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        if (TextUtils.isEmpty(origin))
            origin = "ShareVelfie";

        boardItem = getIntent().getParcelableExtra("EXTRA_BOARD_ITEM");

        // -1 marks a card with no listing; it is filled from the latest active listing, and if
        // none exists it stays -1. The write changes the card this activity holds, so later reads
        // of linqId see the filled value.
        if (boardItem.getData().linqId == -1) {
            ShopInfo shopInfo = AppUtils.getLatestActiveListing();
            if (shopInfo != null)
                boardItem.getData().linqId = shopInfo.getListingId();
        }

        // The card data must be an ActionTemplate, or this cast throws a ClassCastException.
        ActionTemplate card = (ActionTemplate) boardItem.getData();
        Fragment playerFragment = new VideoPlayerFragment();
        Bundle extras = new Bundle();
        // The player receives the video URL under "data", with its audio and video controls
        // hidden.
        extras.putString("EXTRA_ORIGIN", "ShareVelfie");
        extras.putString("action", "com.i2e1.taltenia.action.VIEW");
        extras.putString("data", card.media.videoUrl);
        extras.putBoolean("showAudioVideoControls",false);
        playerFragment.setArguments(extras);

        // replace removes any fragment already in the container; commit only schedules the
        // transaction, so the fragment attaches after this line.
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, playerFragment);
        fragmentTransaction.commit();

        bindViews();
        Analytics.trackViewAssetsBasic(origin, "business video", "none");

        // The record is stored under the card's client and server ids before any data loading
        // starts.
        TimedRecord record = new TimedRecord(boardItem.clientCardId, boardItem.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addTimedRecord(record);
        loadInitialData();
    }

    /**
     * Looks up the listing locally and falls back to the latest active one. Then it opens the edit
     * screen and closes this one; with no listing at all it does nothing.
     */
    private void openEditLinq() {
        LinqAction data = (ActionTemplate) boardItem.getData();
        ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(data.linqId);
        if(shopInfo==null)
            shopInfo = AppUtils.getLatestActiveListing();
        if (shopInfo == null)
            return;

        Intent intent = new Intent(this, EditLinqActivity.class);
        intent.putExtra("EXTRA_ORIGIN", "ShareVelfie");
        intent.putExtra("EXTRA_EDIT_MODE", 101);
        // The listing id is passed as a String, built by concatenation.
        intent.putExtra("EXTRA_LISTING_ID", shopInfo.getListingId() + "");
        startActivity(intent);
        // Finishing means that leaving the edit screen does not return to this player.
        finish();
    }

    private void fetchAssets() {
        // When offline, nothing is requested and assetsParam stays null, so sharing falls back to
        // the card's priority.
        if (!UrlHelper.isNetworkConnected(this))
            return;

        // Repeats onCreate's fallback in a local variable only; the card itself is not changed
        // here.
        int listingId = boardItem.getData().linqId;
        if (listingId == -1) {
            ShopInfo shopInfo = AppUtils.getLatestActiveListing();
            if (shopInfo != null)
                listingId = shopInfo.getListingId();
        }

        LinqAssetsRequest request = new LinqAssetsRequest(listingId);
        request.subField1 = true;

        AppController.getApiClient().getAssets(request,new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse result = ResponseParser.parse("GetAssetsParam", response);
                // On a non-zero status the previous assetsParam is kept; the cast relies on the
                // parser returning an AttributeListResponse for "GetAssetsParam".
                if (result.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    assetsParam = (AttributeListResponse) result;
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
            }
        });
    }

    private void fetchCriteria() {
        if (!UrlHelper.isNetworkConnected(this))
            return;

        VelfieCriteriaRequest request = new VelfieCriteriaRequest();
        AppController.getApiClient().getVelfieCriteria(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse result = ResponseParser.parse("GetVelfieCriteriaParam", response);
                // The instanceof check keeps an unexpected response type from replacing the
                // current criteria.
                if (result.status == 0 && result instanceof CompletionTracker) {
                    criteria = (CompletionTracker) result;
                    // The fetch time and raw JSON go into the session, which becomes the cache
                    // that loadInitialData reads on later creations.
                    session.setVelfieCriteriaTime(Calendar.getInstance().getTimeInMillis());
                    session.setVelfieCriteria(criteria.rawJson);
                    // Validity is judged against the card's current linqId, which may already hold
                    // the fallback listing from onCreate.
                    criteria.updateValidity(boardItem.getData().linqId);
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
            }
        });
    }

    private void loadInitialData() {
        // Use the cached criteria first; refresh them from the server when stale
        JSONArray setup = session.getVelfieCriteria();
        // A null or empty cached array counts as no cache, so criteria stays null until
        // fetchCriteria succeeds.
        if (setup != null && setup.length() > 0) {
            criteria = new CompletionTracker(setup.toString());
            criteria.updateValidity(boardItem.getData().linqId);
        }

        if (!session.isVelfieCriteriaFresh())
            fetchCriteria();

        // Assets have no cache here and are requested on every creation.
        fetchAssets();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onInfoClick(View view) {
        showInfoDialog();
    }

    private void onShareClick(View view) {

        // A card with priority 1 is shareable by default. For example, with priority 1 and an
        // asset isShareable of 0, the result is false; a valid criteria then shows the
        // not-shareable dialog, and otherwise the edit dialog is shown.
        boolean isShareable = ((ActionTemplate) boardItem.getData()).priority == 1;
        // The asset's own "isShareable" flag, when present, overrides the card's default
        if (assetsParam != null && !assetsParam.attributes.isEmpty()
                && assetsParam.attributes.get(0).attributes != null
                && assetsParam.attributes.get(0).attributes.has("isShareable")) {
            try {
                // If the JSON read fails, the priority-based value stays in place.
                isShareable = assetsParam.attributes.get(0).attributes.getInt("isShareable") == 1;
            } catch (JSONException e) {
            }
        }

        if (isShareable)
            shareVelfie();
        else if (criteria != null && criteria.valid)
            showNotShareableDialog();
        else
            showEditDialog();
    }

    /**
     * The edit, yes and continue handlers all dismiss their dialog and open the listing editor in
     * the same way.
     */
    private void onEditDialogOkClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        openEditLinq();
    }

    private void onEditDialogYesClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        openEditLinq();
    }

    private void onEditDialogContinueClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        openEditLinq();
    }

    /**
     * Used by the playback-end dialog's share button.
     */
    private void onShareDialogOkClick(AlertDialog dialog, View view) {
        dialog.dismiss();
        shareVelfie();
    }

    private void shareVelfie() {

        ActionTemplate actionTemplate = (ActionTemplate) boardItem.getData();
        // The listing is found in the same way as in openEditLinq: the local store first, then the
        // latest active listing; with neither, nothing is shared.
        ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance())
                .getMarkerByListingId(actionTemplate.linqId);
        if(shopInfo==null)
            shopInfo = AppUtils.getLatestActiveListing();
        if (shopInfo == null)
            return;


        // The listing id and shop name go both into the params map and into the location's JSON
        // extras.
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", shopInfo.getListingId() + "");
        params.put("shop_name", shopInfo.getName());

        LocationRecord media = new LocationRecord();
        media.setAddress("ShareVelfie");
        media.setCountry("share");
        media.setCity("share");
        JSONObject extras = new JSONObject();
        try {
            extras.put("linq_id", shopInfo.getListingId() + "");
            extras.put("shop_name", shopInfo.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        media.setExtrasJson(extras.toString());

        String description = actionTemplate.actionUrl;
        // actionUrl acts as a format string with the user id as its one argument; a "%s" in it is
        // replaced by the id, and without a specifier the argument is ignored.
        description = String.format(description,
                AppController.getBrandPrefs().getUserId());
        MediaPost post = new MediaPost();
        // The post is identified by the listing id, not by the card id.
        post.postId = shopInfo.getListingId();
        post.name = actionTemplate.caption;
        post.description = description;
        post.mediaUri = null;
        post.extras = null;
        post.thumbnail = "";

        post.audience = MediaPost.PostAudience.ALL_TYPE;
        post.type = MediaPost.PostType.VELFIE;
        post.params = params;
        post.media = media;

        post.location = null;
        AppUtils.openShareScreen(this, post);
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        // Every dialog in this class follows the same pattern: inflate a custom view into a
        // cancelable dialog, wire its buttons, show it, then widen its window.
        builder = new AlertDialog.Builder(this, 2132017164);
        View dialogView = getLayoutInflater().inflate(2131558661, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        dialog = builder.create();

        // This button leads into the listing editor through openEditLinq.
        dialogView.findViewById(2131362298)
                .setOnClickListener(v -> onEditDialogOkClick(dialog, v));

        dialogView.findViewById(2131362932)
                .setOnClickListener(v -> dialog.dismiss());

        // An exception from show() is swallowed, so the window sizing below still runs.
        try {
            dialog.show();
        } catch (Exception ignore) {
        }
        // The current window attributes are copied first, so only the width (full screen) and the
        // height (wrap content) change.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    private void showEditDialog() {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(this, 2132017164);
        // Shown when the card cannot be shared and the criteria is missing or not valid; its
        // confirm button opens the listing editor.
        View dialogView = getLayoutInflater().inflate(2131558663, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        dialog = builder.create();

        dialogView.findViewById(2131362298)
                .setOnClickListener(v -> onEditDialogYesClick(dialog, v));

        dialogView.findViewById(2131362932)
                .setOnClickListener(v -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception ignore) {
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    private void showPlayerEndDialog() {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(this, 2132017164);
        // Offers sharing, continuing to the editor, or dismissing the dialog.
        View dialogView = getLayoutInflater().inflate(2131558666, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        dialog = builder.create();

        dialogView.findViewById(2131362310)
                .setOnClickListener(v -> onShareDialogOkClick(dialog, v));

        dialogView.findViewById(2131362211)
                .setOnClickListener(v -> onEditDialogContinueClick(dialog, v));

        dialogView.findViewById(2131362932)
                .setOnClickListener(v -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception ignore) {
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    private void showNotShareableDialog() {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(this, 2132017164);
        // Both buttons only dismiss the dialog; this path leads neither to sharing nor to editing.
        View dialogView = getLayoutInflater().inflate(2131558711, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        dialog = builder.create();

        dialogView.findViewById(2131362285)
                .setOnClickListener((v) -> dialog.dismiss());

        dialogView.findViewById(2131362932)
                .setOnClickListener(v -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception ignore) {
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    PlayerEndListener playerEndListener = new PlayerEndListener() {
        @Override
        public void onPlayerEnd() {
            Logger.logFatal("on Player End");
            // The same priority check that makes a card shareable by default. The flag is set
            // before the dialog opens, so a later end event on this activity does not open it
            // again.
            if (!playerEndHandled && ((ActionTemplate) boardItem.getData()).priority == 1) {
                playerEndHandled = true;
                showPlayerEndDialog();
            }
        }
    };
}
