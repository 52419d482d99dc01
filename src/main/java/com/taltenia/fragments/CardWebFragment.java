/*
 * Shows the latest active listing's card page in a WebView and routes callbacks from that page
 * back to native screens. loadCardUrl builds the page URL from the listing id and session values,
 * then loads it with extra headers. Page script calls CardJsBridge; most bridge methods post a
 * Message to the fragment's handler, which changes the loading views or opens dialogs, share
 * sheets and activities. CardWebViewClient keeps the app's own web URLs inside the WebView and
 * sends other links out. On network failures it swaps in about:blank, and the error code and
 * description it stores are reported by onPageFinished. EventBus events, registered from onCreate
 * to onDestroy, push fresh listing data into a loaded page.
 */
package com.taltenia.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.SessionHelper;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.LocationAddedActivity;
import com.i2e1.taltenia.activities.MarkerWebInfoActivityNew;
import com.i2e1.taltenia.activities.SendProductActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.TemplateContent;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.LocalStorageBridge;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.TrackingViewModel;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Stays registered on the EventBus from onCreate to onDestroy, so it can get events while it has
 * no view; both main-thread subscribers check isViewAttached before touching views.
 */
public class CardWebFragment extends BaseFragment {

    /**
     * Constants
     */
    private static final int CARD_CLICKED = 1001;
    /**
     * Message codes handled by the handler below; the bridge and the load callbacks send them so
     * view changes run on the handler's looper.
     */
    private static final int CARD_WEB_LOAD_COMPLETE = 1002;
    /**
     * Failure state: the loading view stays up without animation and the WebView stays hidden.
     */
    private static final int CARD_LOADING = 1003;

    /**
     * Carries the clicked card id in msg.obj and opens the card options dialog.
     */
    private static final int SHOW_CARD_ACTIVITIES = 1004;
    /**
     * Carries the section name in msg.obj, not the card id, because cardEdited sends its view
     * argument.
     */
    private static final int CARD_EDITED = 1005;

    /**
     * Sent on a downward swipe. The upward swipe uses the literal 1006, which has no constant, so
     * cardSwipe and the handler must change together.
     */
    private static final int SHOW_CARD_BOARD = 1007;
    private static final int CARD_ONAPP_BOARDING=1008;

    /**
     * Views
     */
    private View loadingView;
    /**
     * Top and bottom panels that animate only while a card click is loading.
     */
    private View topPanel;
    private View bottomPanel;
    private WebView webView;
    /**
     * Built with the fragment so onPageStarted can set its pageHost before the page script reaches
     * it; it is registered on the page under the name "Android".
     */
    private final CardJsBridge jsBridge = new CardJsBridge();

    /**
     * Objects
     */
    private String currentSection = "";
    /**
     * Passed as the second argument of updateListingData when listing data is pushed into the
     * page.
     */
    private String currentCard = "";
    /**
     * Set in loadCardUrl. The elapsed time up to pageLoadComplete, or up to the error page, is
     * reported from it.
     */
    private long loadStartTime;

    /**
     * errorCode and errorDescription are set by onReceivedError and read by onPageFinished when
     * about:blank loads. They are reset to 1 and "" after reporting, so an empty description means
     * no error is waiting.
     */
    private int errorCode = 1;
    private String errorDescription = "";

    /**
     * Both view models are created in onViewCreated, so loadCardUrl and the handler cases that use
     * them need that call to have run first.
     */
    private TrackingViewModel trackingViewModel;
    private ListingViewModel  listingViewModel;
    /**
     * Null until loadCardUrl runs. Edit-section calls for COMPLETE_LOCATION and openCardInfo read
     * its listing id.
     */
    private ShopInfo          currentListing           = null;
    /**
     * Set by pageLoadComplete; CountHolder events push data into the page only while it is true.
     */
    private boolean           pageReady                = false;
    /**
     * Set by a COMPLETE_LOCATION choice with label "Card". The next CountHolder event clears it
     * and opens LocationAddedActivity.
     */
    private boolean           pendingLinqAdded         = false;
    /**
     * Copied from the listing id on each load and narrowed to int when a template is shared.
     */
    private long              linqId;
    /**
     * Taken from the EXTRA_DEFAULT_TAG argument and sent as card_id on the first load; an empty
     * value adds no card_id.
     */
    private String            defaultTag               = "";
    /**
     * Does nothing; it only keeps the listing LiveData observed for the life of the view.
     */
    private Observer<Shop>    stateObserver = shop -> {};

    /**
     * The card options dialog. showCardActions replaces it, and openCardInfo and trackBoardClick
     * dismiss it.
     */
    AlertDialog dialog;
    /**
     * Built with no explicit Looper, so it runs on the looper of the thread that creates the
     * fragment. Bridge calls arrive on a WebView thread and reach views only through messages sent
     * here.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj holds the string the bridge passed for codes that carry one; codes not
            // listed fall through with no effect.
            switch (msg.what) {
                // Loading state for a new URL: the loader is shown with the panel animations
                // running and the page hidden.
                case CARD_CLICKED:
                    loadingView.setVisibility(View.VISIBLE);
                    startLoadAnimations();
                    webView.setVisibility(View.GONE);
                    break;
                case CARD_WEB_LOAD_COMPLETE:
                    loadingView.setVisibility(View.GONE);
                    stopLoadAnimations();
                    webView.setVisibility(View.VISIBLE);
                    break;

                // Keeps the loader visible but static, so a failed load does not keep animating.
                case CARD_LOADING:
                    loadingView.setVisibility(View.VISIBLE);
                    stopLoadAnimations();
                    webView.setVisibility(View.GONE);
                    break;

                case SHOW_CARD_ACTIVITIES:
                    String card = (String) msg.obj;
                    showCardActions(card);
                    break;

                case CARD_EDITED:
                    String cardName = (String) msg.obj;
                    // Only COMPLETE_LOCATION gets the real listing id; every other section is
                    // opened with -1.
                    if (ActionType.COMPLETE_LOCATION.getValue().equals(cardName))
                        AppUtils.openEditSection(getContext(), currentListing.getListingId(),cardName,"Card");
                    else AppUtils.openEditSection(getContext(), -1,cardName,"Card");
                    break;

                // card swiped up
                case 1006:
                    // The card id from an upward swipe decides the share target.
                    String tag =(String) msg.obj;
                    // The "end" card picks the first installed of the two listed messaging
                    // packages, then the default SMS app. The SMS lookup can return null when no
                    // default is set.
                    if (!TextUtils.isEmpty(tag) && "end".equals(tag)) {
                        AppController appInstance = AppController.getInstance();
                        String pkg                = "com.whatsapp.w4b";
                        if (!AppUtils.isPackageInstalled(appInstance, pkg)) {
                            pkg = "com.whatsapp";
                            if (!AppUtils.isPackageInstalled(appInstance, pkg)) {
                                pkg = Telephony.Sms.getDefaultSmsPackage(appInstance);
                            }
                        }

                        AppUtils.openUrlInviteWithOrigin(appInstance, "CardSwipeUp", pkg);
                    } else if ("map".equalsIgnoreCase(tag) || "basic".equalsIgnoreCase(tag)  || "payment".equalsIgnoreCase(tag) || "bill_payment".equalsIgnoreCase(tag)) {
                        // map, basic, payment and bill_payment, in any case, open a share bottom
                        // sheet whose message is the tag. Nothing happens when the fragment has no
                        // activity.
                        if (getActivity() != null) {
                            ChatHeadData options = new ChatHeadData();
                            options.chatHeadName = "CardSwipeUp";
                            options.settings = null;
                            options.label = null;
                            options.message = tag;
                            ShareBottomSheetFragment bottomSheet = new ShareBottomSheetFragment(options);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                        }
                    } else if ("catalogue".equalsIgnoreCase(tag)) {
                        // The catalogue card opens the product sending screen.
                        startActivity(new Intent(getContext(), SendProductActivity.class));
                    } else {
                        // Any other tag is shared as an imageText template that carries the tag
                        // and the listing id.
                        TemplateContent content = new TemplateContent();
                        content.content = tag;
                        content.type = "imageText";
                        content.linqId = (int) linqId;
                        // A loaded listing switches these tags to the sharing call that also takes
                        // the listing; without it the plain share is used.
                        if (("basic".equals(tag) || "add_know_us".equals(tag) || "add_social".equals(tag)) && listingViewModel.getListingValue() != null){
                            ShareUtils.shareCardWithListener(getActivity(), "CardSwipeUp", content, listingViewModel.getListingValue(), null);
                        }else {
                            ShareUtils.shareCard(getActivity(), "CardSwipeUp", content);
                        }
                    }
                    break;

                case SHOW_CARD_BOARD:
                    String boardURL = (String) msg.obj;
                    // The swiped card id goes to openBoard.
                    openBoard(boardURL);
                    break;

                case CARD_ONAPP_BOARDING:
                    String boardTag = (String) msg.obj;
                    // Only the SHARE_ONBOARDING action is handled; other performAction values are
                    // ignored.
                    if (ActionType.SHARE_ONBOARDING.getValue().equals(boardTag)) {
                        showOnBoardingSharing();
                    }
                    break;
            }
            // Returning false lets Handler fall back to its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    /**
     * Reloads the card page with no card_id, so the page opens on its default view, then records a
     * board view.
     */
    private void openBoard(String boardURL) {
        loadCardUrl("");
        trackingViewModel.trackBoardView("Board");
    }

    /**
     * Modify/complete card details
     */
    private void trackBubbleClick(String cardName) {
        // Same rule as the CARD_EDITED case, but with the "Bubble" origin: the real listing id
        // only for COMPLETE_LOCATION, otherwise -1.
        if (ActionType.COMPLETE_LOCATION.getValue().equals(cardName))
            AppUtils.openEditSection(getContext(), currentListing.getListingId(), cardName,"Bubble");
        else AppUtils.openEditSection(getContext(), -1, cardName,"Bubble");
    }

    //card => Info
    private void openCardInfo(String cardName, View view) {
        // The listing id travels as a String extra. The options dialog is dismissed after the
        // activity starts.
        Intent intent = new Intent(getContext(), MarkerWebInfoActivityNew.class);
        intent.putExtra("EXTRA_LISTING_ID", ""+currentListing.getListingId());
        intent.putExtra("EXTRA_TITLE", getString(R.string.card_tab_others));
        intent.putExtra("EXTRA_CARD_SECTION", cardName);
        startActivity(intent);
        dialog.dismiss();
    }

    //card => Board
    private void trackBoardClick(View view) {
        // Opens the edit screen with an empty section and the "Board" origin, then closes the
        // options dialog.
        AppUtils.openEditSection(getContext(), currentListing.getListingId(), "","Board");
        dialog.dismiss();
    }

    /**
     * Closes the dialog, then tells the page with deleteAddCard(false, section). The section is
     * placed between double quotes as a JavaScript string argument.
     */
    private void cancelAddCard(AlertDialog dialog, Handler handler, String section, View view) {
        dialog.dismiss();
        // Posted through the main-looper handler passed in, so the script runs on the UI thread
        // after the dismiss.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = "deleteAddCard(false,\"" + section + "\")";
                final String script = url;
                // The page's return value is not used.
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Opens the edit section for cardName first, then tells the page deleteAddCard(true, section)
     * through the same posted-script path as cancelAddCard.
     */
    private void confirmAddCard(String cardName, AlertDialog dialog, Handler handler, String section, View view) {
        trackBubbleClick(cardName);
        dialog.dismiss();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = "deleteAddCard(true,\"" + section + "\")";
                final String script = url;
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * For listing 42 and cardTag "x" the URL is the helper's /mylinqv1/42 URL plus &mobile,
     * &appId, &token when a token exists, and &card_id=x. An empty cardTag leaves out card_id.
     */
    private void loadCardUrl(String cardTag) {
        // The loading state is queued, not applied at once; the handler shows it after this method
        // returns.
        handler.sendEmptyMessage(CARD_CLICKED);
        // The listing is fetched again on every load, so linqId and currentListing always follow
        // the active listing.
        currentListing = AppUtils.getLatestActiveListing();
        linqId = currentListing.getListingId();
        StringBuilder url        = new StringBuilder();
        url.append(UrlHelper.appendTalteniaWebParams("/mylinqv1/" + currentListing.getListingId()));
        url.append("&mobile=" + SessionHelper.getMobile());

        url.append("&appId=" + SessionHelper.getAppId());
        // The token lookup gets the URL built so far, before token and card_id are appended.
        String accessToken = SessionHelper.getAuthToken(url.toString());
        if (!TextUtils.isEmpty(accessToken)) {
            url.append("&token=" + accessToken);
        }
        if (!TextUtils.isEmpty(cardTag)) {
            url.append("&card_id=" + cardTag);
        }
        // the token is masked so it never reaches the log
        String loggedUrl = TextUtils.isEmpty(accessToken) ? url.toString() : url.toString().replace(accessToken, "***");
        Logger.log("fatal", "Url : " + loggedUrl);
        // Fixed version code, version name and package name headers go with the request. When a
        // token exists it is sent both in the query and as a Bearer Authorization header.
        final HashMap<String, String> additionalHttpHeaders = new HashMap<>();
        additionalHttpHeaders.put("version-code", String.valueOf(436));
        additionalHttpHeaders.put("version-name", "2.2.7");
        additionalHttpHeaders.put("package-name", "com.i2e1.taltenia");
        if (!TextUtils.isEmpty(accessToken)) {
            additionalHttpHeaders.put("Authorization", "Bearer " + accessToken);
        }
        // The timing start and the cleared "sent" flag are set just before loadUrl, so
        // reportLoadTime measures this load only.
        loadStartTime = SystemClock.elapsedRealtime();
        trackingViewModel.setApiTimingSent(false);
        webView.loadUrl(url.toString(), additionalHttpHeaders);
    }

    /**
     * Any exception from scrolling is printed and ignored.
     */
    private void resetScroll() {
        try {
            webView.scrollTo(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before loadCardUrl: loading uses webView, and the queued handler messages use the
     * loading view and panels found here.
     */
    private void bindViews(View rootView) {

        rootView.findViewById(R.id.parent_view).requestFocus();

        loadingView = rootView.findViewById(R.id.loading_view);
        topPanel = rootView.findViewById(R.id.top_panel);
        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        webView = (WebView) rootView.findViewById(R.id.webview);
        // The safe-browsing setter exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        // onPageFinished repeats the transparent background after every page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackground(null);

        // JavaScript must be on for the page to call the "Android" bridge; DOM storage enables the
        // page's web storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The WebView's application cache is placed in the app's cache directory.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new CardWebViewClient());
        webView.addJavascriptInterface(jsBridge, "Android");
        resetScroll();
    }

    /**
     * Opens the sharing sheet as a child fragment with a non-dismissible option set and type
     * "Static".
     */
    private void showOnBoardingSharing() {
        ChatHeadData options = new ChatHeadData();
        options.settings = null;
        options.label = null;
        options.dismissible = false;
        options.chatHeadName = "AppOnBoarding";
        options.subtitle = "AppOnBoarding";
        OnBoardingLinqSharingFragment fragment = new OnBoardingLinqSharingFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("options", options);
        arg.putString("type", "Static");
        fragment.setArguments(arg);
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    /**
     * **************************Events ********************************************
     */

    private void showCloseDialog(String cardName, String sectionKey) {
        // Builds a local dialog that hides the dialog field, so showCardActions never dismisses
        // it. Through onClose, cardName is the last loaded section; through onCloseV2, it is the
        // page's section and the key is its card.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_New);
        View view             = getLayoutInflater().inflate(R.layout.dialog_card_exit, null);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // Both buttons post their scripts on this main-looper handler.
        final Handler handler     = new Handler(Looper.getMainLooper());
        view.findViewById(R.id.txt_cancel).setOnClickListener(view1 -> cancelAddCard(dialog, handler, sectionKey, view1));
        view.findViewById(R.id.txt_proceed).setOnClickListener(view1 -> confirmAddCard(cardName, dialog, handler, sectionKey, view1));
        // Failures from show are swallowed, and the window is sized either way.
        try {
            dialog.show();
        } catch (Exception e) {

        }
        // Copies the window's attributes and changes only the size: full width, height wrapping
        // the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window                 = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Starts the two panel animations from the anim resources; stopLoadAnimations clears them.
     */
    private void startLoadAnimations() {
        Animation transTop    = AnimationUtils.loadAnimation(getContext(), R.anim.trans_animate_top_black);
        topPanel.startAnimation(transTop);
        Animation transBottom = AnimationUtils.loadAnimation(getContext(), R.anim.trans_animate_bottom_black);
        bottomPanel.startAnimation(transBottom);
    }

    private void stopLoadAnimations() {
        topPanel.clearAnimation();
        bottomPanel.clearAnimation();
    }

    /**
     * Called from the bridge thread. It reports the time since loadStartTime with code "0" against
     * the path without the listing id, then queues the loaded state.
     */
    private void reportLoadTime() {
        long endTime = SystemClock.elapsedRealtime();
        trackingViewModel.trackApiTiming((endTime - loadStartTime), "0", "", UrlHelper.appendTalteniaWebParams("/mylinqv1"));

        handler.sendEmptyMessage(CARD_WEB_LOAD_COMPLETE);
    }

    /**
     * Only queues CARD_LOADING; the caller records any error details.
     */
    private void showLoadError() {
        handler.sendEmptyMessage(CARD_LOADING);
    }

    /**
     * **************************End Events ********************************************
     */
    public void showCardActions(String cardTag) {
        // Dismisses the previous options dialog so the field keeps just one open dialog; a failed
        // dismiss is ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {

            }
        }
        // Info opens openCardInfo for the clicked card, and Board opens trackBoardClick.
        AlertDialog.Builder builder   = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_New);
        View parentView               = getLayoutInflater().inflate(R.layout.dialog_card_options, null);
        builder.setView(parentView);
        builder.setCancelable(true);
        dialog = builder.create();
        parentView.findViewById(R.id.card_info).setOnClickListener(view -> openCardInfo(cardTag, view));
        parentView.findViewById(R.id.card_board).setOnClickListener(view -> trackBoardClick(view));
        try {
            dialog.show();
        } catch (Exception e) {

        }

        // Same full-width sizing as the close dialog, applied after show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window                 = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Logger.log("fatal", "onAttachFragment : " + childFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses "" when the argument is missing, so the first load adds no card_id.
        if (getArguments() != null && getArguments().containsKey("EXTRA_DEFAULT_TAG")) {
            defaultTag = getArguments().getString("EXTRA_DEFAULT_TAG", "");
        }
        Logger.logFatal("defaultTag : " + defaultTag);
        // Registered here and unregistered in onDestroy, which ties event delivery to the
        // fragment's lifetime, not to its view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated here; onViewCreated binds it and starts loading.
        return inflater.inflate(R.layout.fragment_card_web, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder eventHolder) {
        // Pushes data only when the page has loaded and the event's count equals the active
        // listing id. For example, with count 42 and listing 42 it runs updateListingData(<listing
        // JSON>,'<current card>'), with the JSON inserted as a raw script literal.
        if (!isViewAttached()) return;
        if (pageReady) {
            ShopInfo currentShop        = AppUtils.getLatestActiveListing();
            int      currentActiveIndex = currentShop.getListingId();
            if (currentActiveIndex == eventHolder.count) {
                String businessJson = ListingUtils.readListing(currentActiveIndex);
                String script = "updateListingData(" + businessJson + ",'" + currentCard + "')";
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        }
        // Checked even when the page is not ready or the ids differ, so a pending location-added
        // screen opens on the next CountHolder event.
        if (pendingLinqAdded) {
            pendingLinqAdded = false;
            Intent intent = new Intent(getActivity(), LocationAddedActivity.class);
            intent.putExtra("EXTRA_LINQ_ID", linqId);
            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both view models are scoped to this fragment and must exist before loadCardUrl, which
        // uses trackingViewModel.
        trackingViewModel = new ViewModelProvider(this).get(TrackingViewModel.class);
        listingViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        listingViewModel.getListing().observe(getViewLifecycleOwner(), stateObserver);
        // Clears any selected listing index.
        listingViewModel.setSelectedIndex(-1);
        bindViews(view);
        // The first load opens the card named by defaultTag.
        loadCardUrl(defaultTag);
        trackingViewModel.trackBoardRefresh("resume");
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Choice choice) {
        if (choice == null) return;
        if (!isViewAttached()) return;
        // Only COMPLETE_LOCATION with label "Card", in any case, marks a pending location-added
        // screen; other choices are ignored.
        if (choice.choice == ActionType.COMPLETE_LOCATION) {
            if ("Card".equalsIgnoreCase(choice.label)){
                pendingLinqAdded = true;
            }
        }
    }

    @Subscribe
    public void onEvent(CountHolder eventHolder) {
    }

    @Subscribe
    public void onEvent(Choice choice) {
    }

    /**
     * The WebView calls these methods on its own background thread, not the main thread. UI work
     * is sent as handler messages or posted, while cardLoaded and pageLoadComplete write fields
     * directly.
     */
    public class CardJsBridge extends LocalStorageBridge {

        @JavascriptInterface
        public void cardClicked(String view, String cardId, String viewUrl) {
            Logger.logFatal("cardClicked section : " + view + " card : " + cardId + " view_url :" + viewUrl);
            // Only cardId is forwarded; view and viewUrl are just logged.
            Message message         = handler.obtainMessage();
            message.what = CardWebFragment.SHOW_CARD_ACTIVITIES;
            message.obj = cardId;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void cardEdited(String view, String cardId) {
            Logger.logFatal("cardEdited section : " + view + " card : " + cardId);
            // Forwards the section (view), which CARD_EDITED compares with COMPLETE_LOCATION;
            // cardId is only logged.
            Message message         = handler.obtainMessage();
            message.what = CardWebFragment.CARD_EDITED;
            message.obj = view;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void cardLoaded(String view, String cardId) {
            Logger.logFatal("cardLoaded section : " + view + " card : " + cardId);
            // Remembers the visible section and card for onClose and for updateListingData.
            currentSection = view;
            currentCard = cardId;
        }

        @JavascriptInterface
        public void cardSwipe(String direction, String view, String cardId) {
            Logger.logFatal("cardSwipe direction : " + direction + " section : " + view + " card : " + cardId);
            // "up" and "down" send the card id to the handler; an empty or any other direction is
            // ignored.
            if (!TextUtils.isEmpty(direction)) {
                if ("up".equals(direction)) {
                    Message message = handler.obtainMessage();
                    message.what = 1006;
                    message.obj = cardId;
                    message.sendToTarget();
                } else if ("down".equals(direction)) {
                    Message message = handler.obtainMessage();
                    message.what = SHOW_CARD_BOARD;
                    message.obj = cardId;
                    message.sendToTarget();
                }
            }
        }

        @JavascriptInterface
        public void closeWebPage() {
            Logger.logFatal("closeWebPage called");
            // Finishes the host activity; requireActivity throws if the fragment is detached.
            requireActivity().finish();
        }

        @JavascriptInterface
        public void gotoHomeTab(String tagName) {
            // Goes through GhostActivity, which gets the select-tab feature code as a String extra
            // and the tab name.
            Intent intent = new Intent(getActivity(), GhostActivity.class);
            intent.putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.SELECT_TAB_ON_MAIN.getCode());
            intent.putExtra("tab_name", tagName);
            startActivity(intent);
        }

        @JavascriptInterface
        public int getAppVersion() {
            // Returns the same number sent in the version-code header.
            return 436;
        }

        @JavascriptInterface
        public void onClose(String section) {
            Logger.logFatal("onClose: card : " + section);
            // The page's section becomes the dialog key, and the last loaded section becomes the
            // card name. It is posted because dialogs need the handler's thread.
            handler.post(() -> showCloseDialog(currentSection, section));
        }

        @JavascriptInterface
        public void onCloseV2(String section, String card) {
            Logger.logFatal("onCloseV2 section : " + section + " card : " + card);
            // The page supplies both values, so nothing depends on the last cardLoaded call.
            handler.post(() -> showCloseDialog(section, card));
        }

        @JavascriptInterface
        public void pageLoadComplete() {
            Logger.logFatal("pageLoadComplete");
            // pageReady is set before the timing report, so CountHolder events can push data from
            // then on.
            pageReady = true;
            reportLoadTime();
        }

        @JavascriptInterface
        public void performAction(String action) {
            Logger.logFatal("performAction action : " + action);
            // The action string is checked on the handler against SHARE_ONBOARDING.
            Message message         = handler.obtainMessage();
            message.what = CARD_ONAPP_BOARDING;
            message.obj = action;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Uses the application context, so a toast still shows if the fragment is detached.
            AppUtils.showToast(AppController.getInstance(), message);
        }
    }

    /**
     * Keeps app web pages in the WebView, sends other links out, and turns main-frame network
     * failures on the listed hosts into an about:blank error state.
     */
    public class CardWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records the host of each page that starts loading on the bridge, before that page's
            // scripts can call it.
            jsBridge.pageHost = Uri.parse(url).getHost();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.log("fatal", "onPageFinished :  url : " + url);
            // The background is reset after every page, error pages included.
            webView.setBackground(null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // about:blank only comes from the error path below. It shows the failure state and,
            // when an error is stored, reports it with its time and code before clearing it.
            if ("about:blank".equalsIgnoreCase(url)) {
                showLoadError();
                if (!TextUtils.isEmpty(errorDescription)) {
                    long endTime = SystemClock.elapsedRealtime();
                    trackingViewModel.trackApiTiming((endTime - loadStartTime), ""+errorCode, errorDescription, UrlHelper.appendTalteniaWebParams("/mylinqv1"));

                    errorCode = 1;
                    errorDescription = "";
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Error and not-found page URLs are blocked: returning true without opening anything
            // keeps the current page.
            if (("" + request.getUrl()).contains(UrlHelper.errorPagesUrl)
                    || ("" + request.getUrl()).contains(UrlHelper.pageNotFoundUrl)) {
                return true;
            } else {
                Uri url = request.getUrl();
                // URLs under the app's web host load in this WebView.
                if (!TextUtils.isEmpty(url.toString()) && url.toString().startsWith(UrlHelper.getTalteniaWebUrl())) {
                    return false;
                }

                // Other http(s) links open through openWebPage. Other schemes go to any activity
                // that handles ACTION_VIEW and are dropped when none does.
                if (URLUtil.isNetworkUrl(url.toString())) {
                    AppUtils.openWebPage(getContext(), url.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only host-lookup, connect and timeout failures are handled; any other code is just
            // logged.
            super.onReceivedError(view, request, error);
            Logger.log("fatal", "onReceivedError1 : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
            switch (error.getErrorCode()) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_TIMEOUT:
                    // Needs a main-frame request whose host exactly matches one of the three
                    // listed hosts, so failures on subresources or other hosts leave the page
                    // alone.
                    if (request.isForMainFrame() && ("primary-site.example".equalsIgnoreCase(request.getUrl().getHost())
                            || "short-site.example".equalsIgnoreCase(request.getUrl().getHost())
                            || "web-site.example".equalsIgnoreCase(request.getUrl().getHost()))) {
                        errorCode = error.getErrorCode();
                        errorDescription = "" + error.getDescription();
                        // Loading about:blank leads to onPageFinished, which reports the stored
                        // error.
                        view.loadUrl("about:blank");
                        showLoadError();
                    }
                    break;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload from older API levels, with the same rules as the request
            // version above.
            if (url.contains(UrlHelper.errorPagesUrl)
                    || url.contains(UrlHelper.pageNotFoundUrl)) {
                return true;
            } else {
                Uri uri = Uri.parse(url);
                if (!TextUtils.isEmpty(uri.toString()) && uri.toString().startsWith(UrlHelper.getTalteniaWebUrl())) {
                    return false;
                }

                if (URLUtil.isNetworkUrl(uri.toString())) {
                    AppUtils.openWebPage(getContext(), uri.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal", "onReceivedError2 : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
            switch (errorCode) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_TIMEOUT:
                    if (failingUrl.contains("primary-site.example")
                            || failingUrl.contains("short-site.example")
                            || failingUrl.contains("web-site.example")) {
                        CardWebFragment.this.errorCode = errorCode;
                        CardWebFragment.this.errorDescription = description;
                        view.loadUrl("about:blank");
                        showLoadError();
                    }
                    break;
            }
        }
    }
}
