/*
 * Shows four printable brand assets (tent card, business card, A5 sticker and QR sticker), each
 * previewed as a drawable with the shop's name and description drawn over it, and lets the user
 * open a preview or download each one as a PDF. On creation it asks the server to generate PDF
 * asset links unless the links cached in app preferences are still fresh. A successful response is
 * stored in preferences, and the four download buttons appear only when all four cached links are
 * present. A download click hands a URL to the progress view model and keeps the asset name and
 * target file in fields; the progress observer opens a transparent download activity when the
 * download finishes and then clears those fields.
 */
package com.taltenia.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AssetsPreviewActivity;
import com.i2e1.taltenia.activities.DownloadFileTransparentActivity;
import com.i2e1.taltenia.activities.ReferralEarnRewardsListActivity;
import com.i2e1.taltenia.activities.SubscriptionActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.TextColorTemplate;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.AnswersViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomImageViewWithOverlayText;

import api.ApiCallback;
import api.request.GeneratePdfAssetsRequest;
import account.BaseResponse;
import account.LinksResponse;
import account.ResponseParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BuyPrintsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Title text and colour come from the "templateData" argument; bindViews reads it without a
     * null check, so the fragment must be created with that argument.
     */
    private TextColorTemplate templateData;
    private CustomFontTextView titleText;
    private CardView subscriptionCard;
    private ImageView tentCardDownloadButton;
    private ImageView businessCardDownloadButton;
    private ImageView a5DownloadButton;
    private ImageView qrStickerDownloadButton;
    private CustomImageViewWithOverlayText tentCardView;
    private CustomImageViewWithOverlayText businessCardView;
    private CustomImageViewWithOverlayText a5StickerView;
    private CustomImageViewWithOverlayText qrStickerView;
    /**
     * Latest active listing, read once in onCreateView; it supplies the listing id for the asset
     * request and the shop name and description drawn on the previews.
     */
    private ShopInfo config;
    /**
     * Filled by a successful asset request with the four links in a fixed order: menu, payment,
     * catalogue, offer.
     */
    private ArrayList<String> assetUrls = new ArrayList<>();
    private AnswersViewModel progressViewModel;
    /**
     * Name of the asset whose download is pending; downloadAsset sets it and onProgressChanged
     * uses it for the file name and analytics, then resets it to "".
     */
    private String assetType = "";
    /**
     * Cache file of the pending download; while it is null, progress updates are ignored.
     */
    private File downloadFile = null;
    /**
     * Analytics origin from the "EXTRA_ORIGIN" argument; it is replaced by "MagicBox" when the
     * argument is missing or empty.
     */
    private String origin;
    private EventLoggerViewModel analyticsViewModel;
    /**
     * Kept as a field so that one observer instance is registered on the download progress
     * LiveData.
     */
    private Observer<Pair<Integer, Integer>> progressObserver = fileDownloadProgress -> {
        onProgressChanged(fileDownloadProgress);
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            templateData = bundle.getParcelable("templateData");
            origin = bundle.getString("EXTRA_ORIGIN");
        }

        // Read before the view is inflated because requestPdfAssets needs the listing id.
        config = AppUtils.getLatestActiveListing();

        if (TextUtils.isEmpty(origin)) {
            origin = "MagicBox";
        }

        // Asset links are regenerated only when the cached ones are not fresh; otherwise the
        // buttons rely entirely on the cached links.
        if (!AppPreferences.getInstance(AppController.getInstance()).isPdfAssetUrlsFresh()) {
            requestPdfAssets();
        }

        return inflater.inflate(R.layout.fragment_ai_brand_kit_prints, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both view models are scoped to this fragment, so they survive configuration changes
        // together with it.
        progressViewModel = new ViewModelProvider(this).get(AnswersViewModel.class);
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        // Bound to the view lifecycle, so progress callbacks stop when the view is destroyed and
        // resume with a new view.
        progressViewModel.getDownloadProgress().observe(getViewLifecycleOwner(), progressObserver);
        bindViews(view);
    }

    private void bindViews(@NonNull View view) {
        CustomFontTextView buttonText = (CustomFontTextView) view.findViewById(R.id.buttonText);
        CustomFontTextView titleSecondIcon = (CustomFontTextView) view.findViewById(R.id.titleSecondIcon);
        titleText = (CustomFontTextView) view.findViewById(R.id.titleText);

        // The title text is parsed as HTML, so markup in the template is rendered rather than
        // shown literally.
        if (!TextUtils.isEmpty(templateData.text)) {
            titleText.setText(HtmlCompat.fromHtml(templateData.text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if (!TextUtils.isEmpty(templateData.textColor)) {
            // Color.parseColor throws IllegalArgumentException for a string it does not recognise,
            // so the template colour must be a valid colour string such as "#FF0000".
            titleText.setTextColor(Color.parseColor(templateData.textColor));
        }

        subscriptionCard = (CardView) view.findViewById(R.id.subscriptionCard);
        CardView card2 = (CardView) view.findViewById(R.id.card2);
        CardView card3 = (CardView) view.findViewById(R.id.card3);
        CardView card4 = (CardView) view.findViewById(R.id.card4);
        CardView card5 = (CardView) view.findViewById(R.id.card5);
        a5DownloadButton = (ImageView) view.findViewById(R.id.a5DownloadButton);
        tentCardDownloadButton = (ImageView) view.findViewById(R.id.tentCardDownloadButton);
        businessCardDownloadButton = (ImageView) view.findViewById(R.id.businessCardDownloadButton);
        qrStickerDownloadButton = (ImageView) view.findViewById(R.id.qrStickerDownloadButton);
        a5StickerView = (CustomImageViewWithOverlayText) view.findViewById(R.id.a5Sticker);
        tentCardView = (CustomImageViewWithOverlayText) view.findViewById(R.id.tentCard);
        businessCardView = (CustomImageViewWithOverlayText) view.findViewById(R.id.businessCard);
        qrStickerView = (CustomImageViewWithOverlayText) view.findViewById(R.id.qrSticker);

        tentCardDownloadButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_download, null));
        businessCardDownloadButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_download, null));
        a5DownloadButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_download, null));
        qrStickerDownloadButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_download, null));

        // Shop name fallback: the listing's name, else the default listing's name, else "" when no
        // default listing can be created.
        String shopName = TextUtils.isEmpty(config.getName()) ? (AppUtils.createDefaultListing() != null ? AppUtils.createDefaultListing().getName() : "") : config.getName();
        String description = "";
        // Description fallback order: owner description, then the brand preference "famous for"
        // text, then "".
        if (!TextUtils.isEmpty(config.getOwnerInfo().getDescription())) {
            description = config.getOwnerInfo().getDescription();
        } else if (AppController.getBrandPrefs().getFamousFor() != null) {
            description = AppController.getBrandPrefs().getFamousFor();
        }

        // One pixel size, converted from 200 dp, is shared by all four previews so they render at
        // the same size.
        int dimens = AppUtils.dpToPx(200.0F, getContext());

        // All four previews use the same text sizes and font; only the drawable and the integer
        // layout argument differ between them.
        businessCardView.applyLayout(ResourcesCompat.getDrawable(getResources(), R.drawable.asset_business_card, null),
                1, "", shopName, description, dimens, 15, "lato_regular", 12);
        tentCardView.applyLayout(ResourcesCompat.getDrawable(getResources(), R.drawable.asset_tent_card, null),
                2, "", shopName, description, dimens, 15, "lato_regular", 12);
        a5StickerView.applyLayout(ResourcesCompat.getDrawable(getResources(), R.drawable.asset_a5_sticker, null),
                3, "", shopName, description, dimens, 15, "lato_regular", 12);
        qrStickerView.applyLayout(ResourcesCompat.getDrawable(getResources(), R.drawable.asset_qr_sticker, null),
                4, "", shopName, description, dimens, 15, "lato_regular", 12);

        // Every clickable view routes to onClick, which tells them apart by view id.
        tentCardDownloadButton.setOnClickListener(this);
        businessCardDownloadButton.setOnClickListener(this);
        a5DownloadButton.setOnClickListener(this);
        qrStickerDownloadButton.setOnClickListener(this);

        subscriptionCard.setOnClickListener(this);
        qrStickerView.setOnClickListener(this);
        a5StickerView.setOnClickListener(this);
        tentCardView.setOnClickListener(this);
        businessCardView.setOnClickListener(this);
        view.findViewById(R.id.referralCard).setOnClickListener(this);

        // Sets the initial state from the cached links, so the download buttons stay hidden until
        // all four links are cached.
        updateButtonVisibility();
    }

    private void downloadAsset(String assetUrl, String name) {
        // URLs that are empty or not http/https are skipped silently, so a click does nothing.
        if (!TextUtils.isEmpty(assetUrl) && URLUtil.isNetworkUrl(assetUrl)) {
            // The target lives in the app cache directory and is named after the asset; for
            // example, "Tent Card" becomes "assets_Tent Card".
            File outFile = new File(AppController.getInstance().getCacheDir(), "assets_" + name);
            // Only one pending download is tracked; a second click before completion replaces the
            // name and file that the completion handler will use.
            assetType = name;
            downloadFile = outFile;
            progressViewModel.requestDownload(assetUrl, outFile);
        }
    }

    private void requestPdfAssets() {
        // Assets are generated for the listing loaded in onCreateView.
        GeneratePdfAssetsRequest request = new GeneratePdfAssetsRequest(config.getListingId());
        AppController.getApiClient().generatePdfAssets(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GeneratePdfAssetsParam", response);
                // A status of 0 means success; any other status only logs, and the buttons keep
                // their current visibility.
                if (res.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    // The raw response and the time it was stored are saved together; the
                    // freshness check in onCreateView and hasAllAssets both rely on these stored
                    // values.
                    AppPreferences.getInstance(AppController.getInstance()).setPdfAssetUrls(response);
                    AppPreferences.getInstance(AppController.getInstance()).setPdfAssetUrlsUpdated(Calendar.getInstance().getTimeInMillis());
                    // The cast assumes the parser returns a LinksResponse for the
                    // "GeneratePdfAssetsParam" key.
                    LinksResponse linksResponse = (LinksResponse) res;
                    assetUrls.clear();
                    assetUrls.add(0, linksResponse.menuUrl);
                    assetUrls.add(1, linksResponse.paymentUrl);
                    assetUrls.add(2, linksResponse.catalogueUrl);
                    assetUrls.add(3, linksResponse.offerUrl);
                    // Re-evaluates the buttons now that preferences hold the new links.
                    updateButtonVisibility();
                } else {
                    Logger.log("fatal", "error : " + response);
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
            }
        });
    }

    private void onProgressChanged(Pair<Integer, Integer> fileDownloadProgress) {
        Logger.logFatal("progressPair : " + fileDownloadProgress);

        // A first value of 1 marks a finished download
        if (fileDownloadProgress.first != null && fileDownloadProgress.first.equals(1) && downloadFile != null) {
            Intent intent = new Intent(getActivity(), DownloadFileTransparentActivity.class);

            DownloadItem fileModel = new DownloadItem();
            fileModel.filePath = downloadFile.getAbsolutePath();
            fileModel.assetType = assetType;
            fileModel.title = "Downloading " + assetType;
            // Builds a user-facing file name from the asset name, the current timestamp and
            // ".pdf".
            fileModel.fileName = assetType + AppUtils.getCurrentTimestamp() + ".pdf";
            fileModel.mimeType = "application/pdf";

            ArrayList<DownloadItem> fileModelList = new ArrayList<>();
            fileModelList.add(fileModel);
            intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", fileModelList);
            intent.putExtra("EXTRA_ORIGIN", origin);

            requireActivity().startActivity(intent);
            // Passing 0 for both animations switches off the transition, so the transparent
            // activity appears without animation.
            requireActivity().overridePendingTransition(0, 0);

            HashMap<String, String> map = new HashMap<>();
            map.put("asset_type", TextUtils.isEmpty(assetType) ? "" : assetType);
            map.put("active", "none");
            map.put("status", "download");
            analyticsViewModel.logEventIfValid("view_assets", origin, map);

            // Resetting the pending state stops a later update with a first value of 1 from
            // reopening the download activity.
            assetType = "";
            downloadFile = null;
        }
    }

    private boolean hasAllAssets() {
        BaseResponse res = AppPreferences.getInstance(AppController.getInstance()).getPdfAssetsParam();
        // A missing cache, or a value of another response type, counts as not having the assets;
        // instanceof is false for null.
        if (!(res instanceof LinksResponse)) {
            return false;
        }
        LinksResponse linksResponse = (LinksResponse) res;
        // All four links must be non-empty; one missing link hides every download button.
        return !TextUtils.isEmpty(linksResponse.paymentUrl) &&
                !TextUtils.isEmpty(linksResponse.catalogueUrl) &&
                !TextUtils.isEmpty(linksResponse.menuUrl) &&
                !TextUtils.isEmpty(linksResponse.offerUrl);
    }

    // Download buttons are shown only when every cached asset URL is present
    private void updateButtonVisibility() {
        if (hasAllAssets()) {
            tentCardDownloadButton.setVisibility(View.VISIBLE);
            businessCardDownloadButton.setVisibility(View.VISIBLE);
            a5DownloadButton.setVisibility(View.VISIBLE);
            qrStickerDownloadButton.setVisibility(View.VISIBLE);
        } else {
            tentCardDownloadButton.setVisibility(View.GONE);
            businessCardDownloadButton.setVisibility(View.GONE);
            a5DownloadButton.setVisibility(View.GONE);
            qrStickerDownloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The download cases rely on this cast value; their buttons are visible only when
        // hasAllAssets found a LinksResponse with all four links.
        LinksResponse linksResponse = (LinksResponse) AppPreferences.getInstance(AppController.getInstance()).getPdfAssetsParam();
        switch (view.getId()) {
            case R.id.subscriptionCard:
                Intent subscriptionIntent = new Intent(getContext(), SubscriptionActivity.class);
                subscriptionIntent.putExtra("type", "buy_prints");
                subscriptionIntent.putExtra("EXTRA_ORIGIN", "buy_prints");
                startActivity(subscriptionIntent);
                break;
            case R.id.qrSticker:
                Analytics.trackViewAssets(origin, "QR Sticker", "none", "view");
                Intent qrStickerIntent = new Intent(getContext(), AssetsPreviewActivity.class);
                // Each preview opens the preview screen with type 1 and its own position: business
                // card 0, tent card 1, A5 sticker 2, QR sticker 3.
                qrStickerIntent.putExtra("EXTRA_TYPE", 1);
                qrStickerIntent.putExtra("EXTRA_POSITION", 3);
                startActivity(qrStickerIntent);
                break;
            case R.id.tentCard:
                Analytics.trackViewAssets(origin, "Tent Card", "none", "view");
                Intent tentCardIntent = new Intent(getContext(), AssetsPreviewActivity.class);
                tentCardIntent.putExtra("EXTRA_TYPE", 1);
                tentCardIntent.putExtra("EXTRA_POSITION", 1);
                startActivity(tentCardIntent);
                break;
            case R.id.businessCard:
                Analytics.trackViewAssets(origin, "Business Card", "none", "view");
                Intent businessCardIntent = new Intent(getContext(), AssetsPreviewActivity.class);
                businessCardIntent.putExtra("EXTRA_TYPE", 1);
                businessCardIntent.putExtra("EXTRA_POSITION", 0);
                startActivity(businessCardIntent);
                break;
            case R.id.a5Sticker:
                Analytics.trackViewAssets(origin, "A5 Sticker", "none", "view");
                Intent a5StickerIntent = new Intent(getContext(), AssetsPreviewActivity.class);
                a5StickerIntent.putExtra("EXTRA_TYPE", 1);
                a5StickerIntent.putExtra("EXTRA_POSITION", 2);
                startActivity(a5StickerIntent);
                break;
            case R.id.qrStickerDownloadButton:
                // Link mapping: QR sticker uses the payment link, tent card the offer link,
                // business card the menu link, and A5 sticker the catalogue link; the name passed
                // here becomes the file name and the analytics asset type.
                downloadAsset(linksResponse.paymentUrl, "QR Sticker");
                break;
            case R.id.tentCardDownloadButton:
                downloadAsset(linksResponse.offerUrl, "Tent Card");
                break;
            case R.id.businessCardDownloadButton:
                downloadAsset(linksResponse.menuUrl, "Business Card");
                break;
            case R.id.a5DownloadButton:
                downloadAsset(linksResponse.catalogueUrl, "A5 Sticker");
                break;
            case R.id.referralCard:
                Intent referralEarnRewardsListIntent = new Intent(getContext(), ReferralEarnRewardsListActivity.class);
                referralEarnRewardsListIntent.putExtra("EXTRA_ORIGIN", "buy_prints");
                startActivity(referralEarnRewardsListIntent);
                break;
        }
    }
}
