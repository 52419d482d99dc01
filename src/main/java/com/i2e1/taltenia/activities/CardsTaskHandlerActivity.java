/*
 * Routes one board card, received as an Intent extra, to the action its type calls for, then
 * closes itself. onCreate reads the card and origin, and handleClick sends each type either
 * straight to performCardIconAction or through onCardClick. onCardClick first resolves a linqId of
 * -1, from the single active listing or from SelectSingleLinqActivity via onActivityResult.
 * performCardIconAction runs one launcher, which usually stores a TimedRecord card event, then
 * records stats and click analytics. Most actions end the activity at once through
 * completionListener; the referral claim, tag share and poster share paths leave that to their own
 * callbacks.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.BannerData;
import com.i2e1.taltenia.cards.model.BannerGroup;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.cards.model.CouponRedeemAction;
import com.i2e1.taltenia.cards.model.ExtendedPayment;
import com.i2e1.taltenia.cards.model.GreetingsBundle;
import com.i2e1.taltenia.cards.model.ProgressData;
import com.i2e1.taltenia.cards.model.TemplateContent;
import com.i2e1.taltenia.cards.model.TimedRecord;
import com.i2e1.taltenia.cards.model.ViewData;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.MarkerCard;
import com.i2e1.taltenia.share.ParcelableCopier;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.WebRequestUtils;

import app.database.LocalDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardsTaskHandlerActivity extends BaseActivity {
    /**
     * Read once from EXTRA_CARD_ITEM in onCreate. When it is absent the activity finishes before
     * any dispatch, so every later method can assume a card was supplied.
     */
    BoardCard cardItem;
    /**
     * Passed as EXTRA_ORIGIN to most launched screens and used as the address of every analytics
     * LocationRecord. onCreate replaces a missing or empty extra with "Board", so it is never
     * empty once dispatch starts.
     */
    private String origin = "";
    /**
     * Only referClaim shows this, through showProgress, and it stays up until the claim request
     * answers. showProgress dismisses any earlier instance before replacing this reference.
     */
    private AlertDialog progressDialog;
    /**
     * Holds the card between onCardClick starting the listing picker with request 111 and
     * onActivityResult consuming it. onActivityResult sets it back to null afterward, so a second
     * result for the same request does nothing.
     */
    private BoardCard pendingCard;
    /**
     * Ends the activity whatever message it gets; the "success" and "failure" strings are not read
     * by it. Every path that closes this screen after an action goes through here, either directly
     * from performCardIconAction or later from a callback.
     */
    private CompletionListener completionListener = new CompletionListener() {
        @Override
        public void onComplete(String msg) {
            CardsTaskHandlerActivity.this.finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set anywhere in this class, so the window has nothing to show besides
        // what the launched screens bring; the title feature is removed for it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Both extras are optional. getStringExtra returns null when EXTRA_ORIGIN is missing, and
        // the empty check below catches that as well as an empty string.
        if (getIntent() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            cardItem = getIntent().getParcelableExtra("EXTRA_CARD_ITEM");
        }
        // With no card there is nothing to route. The return stops onCreate before handleClick
        // runs.
        if (cardItem == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }
        // savedInstanceState is not checked, so every run of onCreate for this intent dispatches
        // the same card again.
        handleClick(cardItem);
    }


    /**
     * Splits card types into two groups. The first goes straight to performCardIconAction with
     * option "auto". The second goes through onCardClick, which may first resolve a missing
     * listing id. Types listed in neither group reach default, where nothing runs.
     */
    private synchronized void handleClick(BoardCard boardCard) {
        if (boardCard == null || boardCard.type == null) {
            return;
        }
        Logger.logFatal("handleClick : " + boardCard.type.getValue());
        switch (boardCard.type) {
            case SHARE_LINQ:
            case SHARE_FESTIVAL_LINQ_CAROUSEL:
            case SHARE_VELFIE:
            case SHARE_CATALOGUE_VIDEO:
            case VIEW_URL:
            case DEEP_LINQ:
            case ADD_NEW_LOCATION:
            case PERFORMANCE_REPORT:
            case SMART_REPLY:
            case SMART_REPLY_CRM:
            case ADD_OFFERS:
            case REFER_EARN:
            case REFER_CARD:
            case REFER_CLAIM:
            case COUPON_REDEEM:
            case DOWNLOAD_ASSETS:
            case BOOKED_FESTIVAL:
            case REPORTS_ACTION:
            case EDIT_LINQ:
            case ALL_GREETINGS:
                // This group skips onCardClick's linqId == -1 check. DOWNLOAD_ASSETS and
                // BOOKED_FESTIVAL have no case in performCardIconAction, so for them only the
                // stat, the click tracking and the finish happen.
                performCardIconAction(boardCard, "auto");
                break;
            case VIEW_LINQ:
            case SHARE_LINQ_TAG:
            case SHARE_POSTER:
            case PROMOTE_OFFLINE:
            case EDIT_BASIC:
            case EDIT_LOCATION:
            case EDIT_SPECIAL:
            case EDIT_IMAGES:
            case EDIT_FACILITIES:
            case EDIT_PAYMENT:
            case EDIT_SOCIAL:
            case EDIT_MENU:
            case EDIT_ORDER:
            case EDIT_LINKS:
            case EDIT_CATALOGUE:
            case VISITOR_REGISTRATION:
                // This group depends on a listing id. onCardClick resolves a linqId of -1 before
                // the action runs, and most of these launchers return early when linqId is not
                // positive.
                onCardClick(boardCard);
                break;
            default:
                break;
        }
    }

    /**
     * Needs no listing, and option is unused. The card event is stored after the start request.
     */
    private void openAddNewOutlet(BoardCard boardCard, String option) {
        Intent addNew = new Intent(CardsTaskHandlerActivity.this, AddNewOutletActivity.class);
        addNew.putExtra("EXTRA_ORIGIN", origin);
        startActivity(addNew);
        // Card events go through LocalDataStore's singleton, obtained with the application
        // instance from AppController rather than with this short-lived activity.
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * A linqId of -1 is replaced with the latest active listing's id when there is one. With none,
     * -1 is passed on as EXTRA_LINQ_ID, and the screen still opens and the event is still stored.
     */
    private void openAddOffers(BoardCard boardCard, String option) {
        if (boardCard.getData().linqId == -1) {
            ShopInfo shopInfo = AppUtils.getLatestActiveListing();
            if (shopInfo != null) {
                boardCard.getData().linqId = shopInfo.getListingId();
            }
        }
        Intent addOffers = new Intent(CardsTaskHandlerActivity.this, AddOffersNativeActivity.class);
        addOffers.putExtra("EXTRA_ORIGIN", origin);
        addOffers.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        startActivity(addOffers);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Opens the occasion list with a slide-in-from-right transition. It records no card event and
     * ignores both the card and option.
     */
    private void openAllGreetings(BoardCard boardCard, String option) {
        Intent greetings = new Intent(CardsTaskHandlerActivity.this, OccasionAndFestivalActivity.class);
        startActivity(greetings);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Only CouponRedeemAction data is acted on, and it is handed over whole as the action_data
     * extra. Other data types open nothing. No card event is stored either way.
     */
    private void openCouponRedeem(BoardCard boardCard, String option) {
        if (boardCard.getData() instanceof CouponRedeemAction) {
            CouponRedeemAction couponRedeemAction = (CouponRedeemAction) boardCard.getData();
            Intent intent = new Intent(CardsTaskHandlerActivity.this, CouponRedeemActivity.class);
            intent.putExtra("action_data", couponRedeemAction);
            startActivity(intent);
        }
    }

    /**
     * url holds the target. Schemes starting with "http", which covers http and https, open
     * in the in-app web page. Any other scheme is sent as ACTION_VIEW, and only when some app can
     * handle it.
     */
    private void openDeepLink(BoardCard boardCard, String option) {
        if (boardCard.getData() instanceof ExtendedPayment) {
            ExtendedPayment extendedPayment = (ExtendedPayment) boardCard.getData();
            if (!TextUtils.isEmpty(extendedPayment.url)) {
                Uri webpage = Uri.parse(extendedPayment.url);
                // The prefix check makes both "http" and "https" count as web links. A Uri with no
                // scheme, such as a bare path like "offers", has a null scheme and goes to the
                // ACTION_VIEW branch.
                if (!TextUtils.isEmpty(webpage.getScheme()) && webpage.getScheme().startsWith("http")) {
                    AppUtils.openWebPage(this, webpage.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // resolveActivity returns null when no installed app handles the Uri, and
                    // starting the intent then would throw ActivityNotFoundException. The
                    // analytics event below is logged even when nothing was started.
                    if (intent.resolveActivity(AppController.getInstance().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("deeplink", webpage.toString());
                    Analytics.getInstance(AppController.getInstance()).logEvent("DeepLink_Open", params);
                }
                // The card event is recorded for both branches. Nothing at all happens when
                // url is empty or the data is not an ExtendedPayment.
                TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
                LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
            }
        }
    }

    /**
     * Guard: null data or a linqId of zero or less returns before any screen starts or any event
     * is stored. The caller still finishes this activity, because finishNow stays true for
     * EDIT_BASIC. The other edit launchers below share this guard and behaviour.
     */
    private void openEditBasic(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, EditBasicInfoActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        // EXTRA_SECTION is the card type's getValue() string. EXTRA_OPTION is "auto" after a
        // direct click, or "OKAY" after a listing was picked in onActivityResult.
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Shared by EDIT_MENU and EDIT_CATALOGUE. The type value passed to openEditSection is the only
     * thing that differs between the two.
     */
    private void openMenuEditor(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        AppUtils.openEditSection(CardsTaskHandlerActivity.this, boardCard.getData().linqId, boardCard.type.getValue(), origin);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Same guard and the same four extras as openEditBasic; only the screen started differs.
     */
    private void openFacilities(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, FacilitiesActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Same guard and extras as openEditBasic, starting the business photos screen.
     */
    private void openBusinessPhotos(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, AddBusinessPhotosActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Same guard and extras as openEditBasic, starting the links screen.
     */
    private void openMoreLinks(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, MoreLinksActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Needs no listing id and has no guard, so the card event is always stored. Only origin
     * reaches openTalteNiaScreen.
     */
    private void openLinqEditor(BoardCard boardCard, String option) {
        AppUtils.openTalteNiaScreen(CardsTaskHandlerActivity.this, origin);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * The section string is taken from the type before the extras are filled; otherwise this
     * matches openEditBasic, including the guard.
     */
    private void openEditLocation(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, LocationSelectorActivityNew2.class);
        String section = boardCard.type.getValue();
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", section);
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Same guard and extras as openEditBasic, starting the order screen.
     */
    private void openOrderVia(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, OrderViaActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Same guard and extras as openEditBasic, starting the payment options screen.
     */
    private void openPaymentOptions(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, PaymentOptionsActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Same guard and extras as openEditBasic, starting the social media screen.
     */
    private void openSocialMedia(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, SocialMediaActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Handles EDIT_SPECIAL with the same guard and extras as openEditBasic.
     */
    private void openKnowAboutUs(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, KnowAboutUsActivity.class);
        facilityIntent.putExtra("EXTRA_ORIGIN", origin);
        facilityIntent.putExtra("EXTRA_LINQ_ID", boardCard.getData().linqId);
        facilityIntent.putExtra("EXTRA_SECTION", boardCard.type.getValue());
        facilityIntent.putExtra("EXTRA_OPTION", option);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Starts the reports screen with no extras, not even origin. The card event is stored on every
     * call.
     */
    private void openPerformanceReports(BoardCard boardCard, String option) {
        Intent facilityIntent = new Intent(CardsTaskHandlerActivity.this, PerformanceReportsActivity.class);
        startActivity(facilityIntent);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Looks the listing up locally by linqId and hands the lookup result, as returned, to
     * openDownloadAssets. The card event follows once that call returns.
     */
    private void promoteOffline(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        ShopInfo shopInfo = LocalDataStore.getInstance(CardsTaskHandlerActivity.this).getMarkerByListingId(boardCard.getData().linqId);
        AppUtils.openDownloadAssets(CardsTaskHandlerActivity.this, shopInfo);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Picks the messaging app for the invite in order: WhatsApp Business, then WhatsApp, then the
     * default SMS app. getDefaultSmsPackage returns null when no default SMS app is set, and that
     * null is passed on. No card event is stored.
     */
    private void referCard(BoardCard boardCard, String option) {
        String packName;
        if (AppUtils.isPackageInstalled(CardsTaskHandlerActivity.this, "com.whatsapp.w4b")) {
            packName = "com.whatsapp.w4b";
        } else if (AppUtils.isPackageInstalled(CardsTaskHandlerActivity.this, "com.whatsapp")) {
            packName = "com.whatsapp";
        } else {
            packName = Telephony.Sms.getDefaultSmsPackage(CardsTaskHandlerActivity.this);
        }
        AppUtils.openUrlInviteWithOrigin(CardsTaskHandlerActivity.this, origin, packName);
    }

    /**
     * Sends the claim for the ProgressData total and keeps the activity open until the response
     * arrives, because performCardIconAction sets finishNow to false for REFER_CLAIM. Data of any
     * other non-null type makes the cast throw ClassCastException.
     */
    private void referClaim(BoardCard boardCard, String option) {
        if (boardCard.getData() == null) {
            return;
        }
        // The dialog cannot be cancelled, so the user waits for one of the two callbacks.
        showProgress();
        WebRequestUtils.claimReward(CardsTaskHandlerActivity.this, ((ProgressData) boardCard.getData()).total, new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String responseData) {
                // dismissProgress does its own isFinishing and isDestroyed check, so this path
                // needs no guard. The card event is stored only on success.
                dismissProgress();
                TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
                LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
                completionListener.onComplete("success");
            }

            @Override
            public void onFailure(String errorMessage) {
                // If the activity is already going away, the failure is dropped: no toast is shown
                // and completionListener is not called.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissProgress();
                // Shows a string resource looked up by its numeric id, then ends the activity just
                // as the success path does.
                AppUtils.showToast(CardsTaskHandlerActivity.this, getString(2131952948));
                completionListener.onComplete("failure");
            }
        });
    }

    /**
     * Unlike referCard, leaves the choice of app to openUrlInvite. It stores no card event.
     */
    private void referEarn(BoardCard boardCard, String option) {
        AppUtils.openUrlInvite(CardsTaskHandlerActivity.this, origin);
    }


    /**
     * Requires ViewData. The action string picks one of three report screens; any other value, or
     * an empty one, starts nothing. For example, action "review" opens ReportReviewsActivity. No
     * card event is stored in any case.
     */
    private void openReports(BoardCard boardCard, String option) {
        if (boardCard.getData() == null) {
            return;
        }
        ViewData viewData = (ViewData) boardCard.getData();
        if (!TextUtils.isEmpty(viewData.action)) {
            Intent intentReports = null;
            if ("view".equals(viewData.action)) {
                intentReports = new Intent(CardsTaskHandlerActivity.this, ReportViewsActivity.class);
            } else if ("review".equals(viewData.action)) {
                intentReports = new Intent(CardsTaskHandlerActivity.this, ReportReviewsActivity.class);
            } else if ("clap".equals(viewData.action)) {
                intentReports = new Intent(CardsTaskHandlerActivity.this, ReportClapsActivity.class);
            }
            if (intentReports != null) {
                startActivity(intentReports);
            }
        }
    }

    /**
     * Passes the whole card as EXTRA_BOARD_ITEM together with origin. This method stores no card
     * event.
     */
    private void shareCatalogueVideo(final BoardCard boardCard, String option) {
        Intent intent = new Intent(CardsTaskHandlerActivity.this, CatalogueVideoActivity.class);
        intent.putExtra("EXTRA_BOARD_ITEM", boardCard);
        intent.putExtra("EXTRA_ORIGIN", origin);
        startActivity(intent);
    }

    /**
     * The data must be a BannerGroup and the template data a CardContent. The bundle's cardId and
     * clientCardId are the card's.
     */
    private void shareFestivalCarousel(final BoardCard boardCard, String option) {
        GreetingsBundle greetingsBundle = new GreetingsBundle();
        greetingsBundle.cardId = boardCard.cardId;
        greetingsBundle.clientCardId = boardCard.clientCardId;
        ArrayList<BannerData> bannerData = ((BannerGroup) boardCard.getData()).banners;
        // Clearing before addAll leaves items holding exactly this card's banners, even if a new
        // bundle starts with entries.
        greetingsBundle.items.clear();
        greetingsBundle.items.addAll(bannerData);
        greetingsBundle.itemIds.clear();
        String contentType = ((CardContent) boardCard.getTemplateData()).title;
        // itemIds gets one copy of the template title per banner, so both lists end up the same
        // length. With three banners and the title "Promo", itemIds holds "Promo" three times.
        for (int itemCounter = 0; itemCounter < greetingsBundle.items.size(); itemCounter++) {
            greetingsBundle.itemIds.add(contentType);
        }
        Intent intent = new Intent(CardsTaskHandlerActivity.this, FestivalCarouselCardActivity.class);
        intent.putExtra("EXTRA_FESTIVAL_ITEM", greetingsBundle);
        intent.putExtra("EXTRA_ORIGIN", origin);
        startActivity(intent);
        // It must come right after startActivity to apply to that launch. openAllGreetings uses
        // the same slide pair.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Builds a MediaPost for the share screen, using -2 as both the linq_id parameter and postId
     * and the BrandPrefs brand name as shop_name. The only card fields read are the two ids.
     */
    private void shareLinq(BoardCard boardCard, String option) {
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "-2");
        params.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        // A code-1 card event is stored right away. The code-3 record built below is not stored
        // here; it is attached to the post as its location.
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
        // The LocationRecord carries origin as its address and "share" as its city and country,
        // with the same linq_id and shop_name copied into its extras JSON.
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("share");
        locationRecord.setCountry("share");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("linq_id", "-2");
            jsonObject.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(jsonObject.toString());
        TimedRecord timedRecord1 = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 3);
        MediaPost post = new MediaPost();
        post.postId = -2L;
        post.description = "";
        post.mediaUri = null;
        post.extras = null;
        post.thumbnail = "";
        post.audience = MediaPost.PostAudience.ALL_TYPE;
        post.type = MediaPost.PostType.OTHER;
        post.params = params;
        post.media = locationRecord;
        post.location = timedRecord1;
        // Nothing here finishes the activity; performCardIconAction does that right after this
        // returns.
        AppUtils.openShareScreen(this, post);

    }

    /**
     * Requires TemplateContent data with a positive linqId. completionListener is handed to
     * shareCardDirect because performCardIconAction leaves finishing to this path; this method
     * never calls it itself. The card event is stored after the share call returns.
     */
    private void shareLinqTag(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        TemplateContent templateContent = (TemplateContent) boardCard.getData();
        ShareUtils.shareCardDirect(CardsTaskHandlerActivity.this, origin, templateContent, completionListener);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }


    /**
     * Renders the listing's poster through MarkerCard, then opens the share screen from the render
     * callback. A listing missing from the local store ends the activity with "failure" at once,
     * since performCardIconAction does not finish for SHARE_POSTER.
     */
    private void sharePoster(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(boardCard.getData().linqId);
        if (shopInfo == null) {
            completionListener.onComplete("failure");
            return;
        }
        // params, locationRecord and shopInfo are read inside the anonymous callback, so Java
        // requires them to be final or never reassigned.
        final HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", shopInfo.getListingId() + "");
        params.put("shop_name", shopInfo.getName());
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("SharePoster");
        locationRecord.setCity("share");
        locationRecord.setCountry("share");
        JSONObject jsonObject = new JSONObject();
        try {
            // The "Origin" written here is the fixed "SharePoster" address, not the origin field.
            jsonObject.put("Origin", locationRecord.getAddress());
            jsonObject.put("linq_id", shopInfo.getListingId() + "");
            jsonObject.put("shop_name", shopInfo.getName());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        locationRecord.setExtrasJson(jsonObject.toString());
        MarkerCard markerCard = new MarkerCard(CardsTaskHandlerActivity.this, shopInfo);
        markerCard.showMarker(new MarkerCard.ImageSaveCallback() {
            @Override
            public void onComplete() {
                // The callback can arrive after the activity has closed. In that case nothing is
                // shared and completionListener is not called.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The poster is looked for as share_whatsapp.jpg in the app cache dir. When the
                // file is absent, mediaUri stays null and the share screen still opens.
                File file = new File(AppController.getInstance().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
                Uri posterUri = null;
                if (file.exists()) {
                    // FileProvider resolves the file only under an authority declared for a
                    // provider of the app; "com.i2e1.taltenia" is the authority used here.
                    posterUri = FileProvider.getUriForFile(AppController.getInstance(), "com.i2e1.taltenia", file);
                }
                MediaPost mediaPost = new MediaPost();
                mediaPost.postId = shopInfo.getListingId();
                mediaPost.description = "";
                mediaPost.tag = "$nothing$";
                mediaPost.mediaUri = posterUri;
                mediaPost.extras = null;
                mediaPost.thumbnail = "";
                mediaPost.audience = MediaPost.PostAudience.ALL_TYPE;
                mediaPost.type = MediaPost.PostType.POSTER;
                mediaPost.params = params;
                mediaPost.media = locationRecord;
                mediaPost.location = null;
                mediaPost.footer = "Linq-poster";
                AppUtils.openShareScreen(CardsTaskHandlerActivity.this, mediaPost);
                Analytics.trackViewAssetsBasic(origin, "poster", "none");
                completionListener.onComplete("success");
            }
        });
        // Stored as soon as showMarker returns, so the card event is kept even when the callback
        // later finds the activity closed.
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }

    /**
     * Uses the same -1 fallback as openAddOffers. The card, carrying any new linqId, is then sent
     * whole as EXTRA_BOARD_ITEM. No card event is stored.
     */
    private void shareVelfie(BoardCard boardCard, String option) {
        if (boardCard.getData().linqId == -1) {
            ShopInfo shopInfo = AppUtils.getLatestActiveListing();
            if (shopInfo != null) {
                boardCard.getData().linqId = shopInfo.getListingId();
            }
        }
        Intent velfieIntent = new Intent(CardsTaskHandlerActivity.this, VelfieActivity.class);
        velfieIntent.putExtra("EXTRA_BOARD_ITEM", boardCard);
        velfieIntent.putExtra("EXTRA_ORIGIN", origin);
        startActivity(velfieIntent);
    }

    /**
     * The card event is stored before the branch, so it is kept whichever screen opens. The
     * auto-reply flag in SmartAlertPrefs picks the config screen when it is active and the setup
     * dialog otherwise.
     */
    private void openSmartReply(BoardCard boardCard, String option) {
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
        if (SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            Intent smartReplyIntent = new Intent(CardsTaskHandlerActivity.this, SmartReplyConfigActivity.class);
            startActivity(smartReplyIntent);
        } else {
            Intent smartReplyIntent = new Intent(CardsTaskHandlerActivity.this, SetUpAutoReplyDialogActivity.class);
            startActivity(smartReplyIntent);
        }
    }

    /**
     * Serves SMART_REPLY_CRM. It stores the card event first, then opens the share screen with
     * origin.
     */
    private void openShareCrm(BoardCard boardCard, String option) {
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
        Intent crmIntent = new Intent(CardsTaskHandlerActivity.this, ShareActivityNew.class);
        crmIntent.putExtra("EXTRA_ORIGIN", origin);
        startActivity(crmIntent);
    }

    /**
     * Falls back from the card's listing, to the only active listing, then to the full
     * TalteNiaActivity list. The card event is recorded on all three paths.
     */
    private void viewLinq(BoardCard boardCard, String option) {
        ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(boardCard.getData().linqId);
        if (shopInfo != null) {
            Intent shopInfoIntent = new Intent(CardsTaskHandlerActivity.this, MarkerWebInfoActivityNew.class);
            // The listing id is sent as a String here, whereas the edit launchers send
            // EXTRA_LINQ_ID as a number.
            shopInfoIntent.putExtra("EXTRA_LISTING_ID", shopInfo.getListingId() + "");
            shopInfoIntent.putExtra("EXTRA_TITLE", shopInfo.getName());
            startActivity(shopInfoIntent);
        } else if (AppUtils.countActiveListings() == 1) {
            shopInfo = AppUtils.getLatestActiveListing();
            if (shopInfo != null) {
                Intent shopInfoIntent = new Intent(CardsTaskHandlerActivity.this, MarkerWebInfoActivityNew.class);
                shopInfoIntent.putExtra("EXTRA_LISTING_ID", shopInfo.getListingId() + "");
                shopInfoIntent.putExtra("EXTRA_TITLE", shopInfo.getName());
                startActivity(shopInfoIntent);
            }
        } else {
            // With zero or several active listings, TalteNiaActivity opens with no extras.
            Intent talteNiaIntent = new Intent(CardsTaskHandlerActivity.this, TalteNiaActivity.class);
            startActivity(talteNiaIntent);
        }
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);

    }

    /**
     * Only a null url is skipped; an empty string still reaches openWebPage and stores the event.
     * Unlike openDeepLink, every scheme goes to the in-app web page.
     */
    private void viewUrl(BoardCard boardCard, String option) {
        if (boardCard.getData() instanceof ExtendedPayment) {
            String url = ((ExtendedPayment) boardCard.getData()).url;
            if (url != null) {
                AppUtils.openWebPage(CardsTaskHandlerActivity.this, url);
                TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
                LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
            }
        }
    }

    /**
     * Passes the locally stored listing, as getMarkerByListingId returns it, as
     * EXTRA_SHARED_MARKER.
     */
    private void openVisitorRegistration(BoardCard boardCard, String option) {
        if (boardCard.getData() == null || boardCard.getData().linqId <= 0) {
            return;
        }
        ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(boardCard.getData().linqId);
        Intent visitorRegistration = new Intent(CardsTaskHandlerActivity.this, VisitorsRegistrationActivity.class);
        visitorRegistration.putExtra("EXTRA_SHARED_MARKER", shopInfo);
        startActivity(visitorRegistration);
        TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 1);
        LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
    }


    /**
     * Returns early while the activity is finishing or destroyed, and swallows anything dismiss
     * throws. With no dialog ever shown it does nothing.
     */
    private void dismissProgress() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the launcher for the card type, then always sends the action stat and the click
     * tracking, then finishes the activity unless the action owns its completion. option is "auto"
     * after a plain click and "OKAY" after a listing was picked.
     */
    private void performCardIconAction(BoardCard boardCard, String option) {
        if (boardCard == null || boardCard.type == null) {
            return;
        }
        Logger.logFatal("performCardIconAction : " + boardCard.type.getValue());
        // actions that finish through their own callbacks clear this flag
        boolean finishNow = true;
        switch (boardCard.type) {
            case SHARE_LINQ:
                shareLinq(boardCard, option);
                break;
            case SHARE_FESTIVAL_LINQ_CAROUSEL:
            // SHARE_GREETINGS_LIST uses the carousel launcher, so its data must also be a
            // BannerGroup with CardContent template data.
            case SHARE_GREETINGS_LIST:
                shareFestivalCarousel(boardCard, option);
                break;
            case SHARE_VELFIE:
                shareVelfie(boardCard, option);
                break;
            case SHARE_CATALOGUE_VIDEO:
                shareCatalogueVideo(boardCard, option);
                break;
            case VIEW_URL:
                viewUrl(boardCard, option);
                break;
            case DEEP_LINQ:
                openDeepLink(boardCard, option);
                break;
            case ADD_NEW_LOCATION:
                openAddNewOutlet(boardCard, option);
                break;
            case PERFORMANCE_REPORT:
                openPerformanceReports(boardCard, option);
                break;
            case SMART_REPLY:
                openSmartReply(boardCard, option);
                break;
            case SMART_REPLY_CRM:
                openShareCrm(boardCard, option);
                break;
            case ADD_OFFERS:
                openAddOffers(boardCard, option);
                break;
            case REFER_EARN:
                referEarn(boardCard, option);
                break;
            case REFER_CARD:
                referCard(boardCard, option);
                break;
            case REFER_CLAIM:
                referClaim(boardCard, option);
                // Keeps the activity, and its progress dialog, alive until claimReward calls back.
                finishNow = false;
                break;
            case COUPON_REDEEM:
                openCouponRedeem(boardCard, option);
                break;
            case REPORTS_ACTION:
                openReports(boardCard, option);
                break;
            case EDIT_LINQ:
                openLinqEditor(boardCard, option);
                break;
            case ALL_GREETINGS:
                openAllGreetings(boardCard, option);
                break;
            case VIEW_LINQ:
                viewLinq(boardCard, option);
                break;
            case SHARE_LINQ_TAG:
                shareLinqTag(boardCard, option);
                // Finishing is left to the share flow that received completionListener.
                finishNow = false;
                break;
            case SHARE_POSTER:
                sharePoster(boardCard, option);
                // Finishing is left to the MarkerCard callback or to the missing-listing check.
                finishNow = false;
                break;
            case PROMOTE_OFFLINE:
                promoteOffline(boardCard, option);
                break;
            case EDIT_BASIC:
                openEditBasic(boardCard, option);
                break;
            case EDIT_LOCATION:
                openEditLocation(boardCard, option);
                break;
            case EDIT_SPECIAL:
                openKnowAboutUs(boardCard, option);
                break;
            case EDIT_IMAGES:
                openBusinessPhotos(boardCard, option);
                break;
            case EDIT_FACILITIES:
                openFacilities(boardCard, option);
                break;
            case EDIT_PAYMENT:
                openPaymentOptions(boardCard, option);
                break;
            case EDIT_SOCIAL:
                openSocialMedia(boardCard, option);
                break;
            case EDIT_MENU:
            case EDIT_CATALOGUE:
                openMenuEditor(boardCard, option);
                break;
            case EDIT_ORDER:
                openOrderVia(boardCard, option);
                break;
            case EDIT_LINKS:
                openMoreLinks(boardCard, option);
                break;
            case VISITOR_REGISTRATION:
                openVisitorRegistration(boardCard, option);
                break;
            // Types without a case here still go through sendActionStat and trackCardClick, and
            // then the activity finishes.
            default:
                break;
        }
        // These run before completionListener finishes the activity. sendActionStat skips cards
        // whose data is null.
        sendActionStat(boardCard);
        trackCardClick(boardCard, option, origin);
        // Runs last, so the stat and the tracking above are written before finish is requested.
        if (finishNow) {
            completionListener.onComplete("success");
        }
    }

    /**
     * Writes a code-3 TimedRecord, separate from the code-1 event most launchers store. It runs
     * for every dispatched card, including those whose launcher returned early at its guard.
     */
    private void sendActionStat(BoardCard boardCard) {
        // Only cards whose data sets actionStat get this extra record; null data records nothing.
        if (boardCard.getData() != null && boardCard.getData().showOnce) {
            TimedRecord timedRecord = new TimedRecord(boardCard.clientCardId, boardCard.cardId, 3);
            LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);
        }
    }

    /**
     * Public and static, it uses only the card, option and origin it is given. Each tracked type
     * builds a LocationRecord with origin as its address and the event name as both its city and
     * country, stores it with saveEvent, and logs an Analytics event named after that city with
     * Origin as a parameter. A null or empty option becomes "auto".
     */
    public static void trackCardClick(BoardCard boardCard, String option, String origin) {
        if (boardCard == null || boardCard.type == null) {
            return;
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
        // cases are ordinals of the card type
        switch (boardCard.type.ordinal()) {
            // Because the switch uses ordinal(), inserting or reordering constants in the card
            // type enum changes which branch a type reaches. The case numbers must follow the
            // enum's declaration order.
            case 20: {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(origin);
                locationRecord.setCity("festive_tile_click");
                locationRecord.setCountry("festive_tile_click");
                JSONObject jsonObject = new JSONObject();
                try {
                    // The card id is written as a string, so cardId 42 becomes "42". If put
                    // throws, the key is simply left out.
                    jsonObject.put("card", "" + boardCard.cardId);
                } catch (JSONException e) {
                }
                locationRecord.setExtrasJson(jsonObject.toString());
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                HashMap<String, String> params = new HashMap<>();
                params.put("Origin", locationRecord.getAddress());
                params.put("card", "" + boardCard.cardId);
                Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
                break;
            }

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
                // These types log through trackEditLocation with the listing id as a string. Null
                // data skips the log instead of building one.
                if (boardCard.getData() != null) {
                    Analytics.trackEditLocation(origin, boardCard.type.getValue(), "" + boardCard.getData().linqId, option);
                }
                break;

            case 5: {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(origin);
                locationRecord.setCity("promote_offline");
                locationRecord.setCountry("promote_offline");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("option", option);
                    // option and the listing id are recorded twice: once in the stored extras JSON
                    // and once in the Analytics params.
                    jsonObject.put("location", "" + boardCard.getData().linqId);
                } catch (JSONException e) {
                }
                locationRecord.setExtrasJson(jsonObject.toString());
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                HashMap<String, String> params = new HashMap<>();
                params.put("Origin", locationRecord.getAddress());
                params.put("option", option);
                params.put("location", "" + boardCard.getData().linqId);
                Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
                break;
            }
            case 9: {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(origin);
                locationRecord.setCity("performance_report");
                locationRecord.setCountry("performance_report");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("option", option);
                } catch (JSONException e) {
                }
                locationRecord.setExtrasJson(jsonObject.toString());
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                HashMap<String, String> params = new HashMap<>();
                params.put("Origin", locationRecord.getAddress());
                params.put("option", option);
                Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
                break;
            }

            // No extras JSON is built here; only origin, as the address, and the event name are
            // kept.
            case 22: {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(origin);
                locationRecord.setCity("bulk_crm");
                locationRecord.setCountry("bulk_crm");
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                HashMap<String, String> params = new HashMap<>();
                params.put("Origin", locationRecord.getAddress());
                Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
                break;
            }
            // Delegates to Analytics.trackSmartReplyClick with origin only; option is not
            // recorded.
            case 8:
                Analytics.trackSmartReplyClick(origin);
                break;

            // Like the bulk branch, stores only origin and the event name.
            case 0: {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(origin);
                locationRecord.setCity("view_linq");
                locationRecord.setCountry("view_linq");
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                HashMap<String, String> params = new HashMap<>();
                params.put("Origin", locationRecord.getAddress());
                Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
                break;
            }

            case 28: {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(origin);
                locationRecord.setCity("visitor_registration");
                locationRecord.setCountry("visitor_registration");
                JSONObject jsonObject = new JSONObject();
                try {
                    // option here is "auto", "OKAY" or "CANCEL", depending on whether the listing
                    // picker ran and how it ended.
                    jsonObject.put("option", option);
                } catch (JSONException e) {
                }
                locationRecord.setExtrasJson(jsonObject.toString());
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                HashMap<String, String> params = new HashMap<>();
                params.put("Origin", locationRecord.getAddress());
                params.put("option", option);
                Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dismisses any earlier dialog first, so only one is referenced. The dialog cannot be
     * cancelled by back or by an outside touch. An exception from create or show is swallowed; if
     * only show fails, progressDialog still points at the dialog that was created.
     */
    private void showProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(CardsTaskHandlerActivity.this, 2132017161);
        LayoutInflater inflater = LayoutInflater.from(CardsTaskHandlerActivity.this);
        View dialogContent = inflater.inflate(2131558902, null);
        TextView messageView = dialogContent.findViewById(R.id.tvLoadingText);
        ProgressBar progressBar = dialogContent.findViewById(R.id.pb1);
        messageView.setText(CardsTaskHandlerActivity.this.getString(2131953272));
        // MULTIPLY blends the spinner's indeterminate drawable with the given color, tinting it.
        progressBar.getIndeterminateDrawable().setColorFilter(
                AppUtils.getCompatColor(CardsTaskHandlerActivity.this, 2131099700),
                PorterDuff.Mode.MULTIPLY);

        builder.setView(dialogContent);
        builder.setCancelable(false);
        builder.setOnDismissListener(dialog -> {
        });
        try {
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * A linqId of -1 is resolved before acting. With exactly one active listing, that listing's id
     * is set on the ParcelableCopier result, which is then dispatched. Otherwise the copy waits in
     * pendingCard while SelectSingleLinqActivity starts for request 111. Any other linqId,
     * including 0, is dispatched as it is, and the edit launchers' positive-id guard then stops
     * it.
     */
    public void onCardClick(BoardCard boardCard) {
        if (boardCard.getData().linqId == -1) {
            if (AppUtils.countActiveListings() == 1) {
                ShopInfo latestShop = AppUtils.getLatestActiveListing();
                BoardCard copy = (BoardCard) ParcelableCopier.copy(boardCard);
                copy.getData().linqId = latestShop.getListingId();
                performCardIconAction(copy, "auto");
            } else {
                pendingCard = (BoardCard) ParcelableCopier.copy(boardCard);
                Intent selectLinqIntent = new Intent(CardsTaskHandlerActivity.this, SelectSingleLinqActivity.class);
                startActivityForResult(selectLinqIntent, 111);
                // Zero for both animations makes the picker appear without a transition.
                overridePendingTransition(0, 0);
            }
        } else {
            performCardIconAction(boardCard, "auto");
        }
    }

    /**
     * Acts only on request 111 while a card is pending. On RESULT_OK the chosen listing from
     * EXTRA_SHARED_MARKER supplies the linqId, and the card is dispatched with option "OKAY". Any
     * other result code, including RESULT_CANCELED from the back button, tracks the click as
     * "CANCEL" and finishes without animation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("fatal", "requestCode : " + requestCode + " resultCode : " + resultCode);
        if (requestCode == 111 && pendingCard != null) {
            if (resultCode == Activity.RESULT_OK) {
                ShopInfo latestShop = data.getParcelableExtra("EXTRA_SHARED_MARKER");
                int linqId = latestShop.getListingId();
                pendingCard.getData().linqId = linqId;
                performCardIconAction(pendingCard, "OKAY");
            } else {
                trackCardClick(pendingCard, "CANCEL", origin);
                finish();
                overridePendingTransition(0, 0);
            }
            // Cleared after either branch, so a later result cannot replay the card.
            pendingCard = null;
        }
    }
}
