/*
 * Shows a horizontal list of Magic QR cards, each pairing a CDN thumbnail chosen by screen density
 * with a download URL taken from the MagicQrResponse cached in AppPreferences. When that cache is
 * not fresh, initViews asks the API for new assets, stores the response and its time, and rebuilds
 * the cards if the fragment is still visible. Until then, or when no URL is present, five
 * placeholder cards with empty URLs are shown. A single-card download goes through
 * AnswersViewModel.requestDownload into a cache file, and the progress observer hands that file to
 * DownloadFileTransparentActivity. The download-all button instead sends every network URL in the
 * cache to the same activity.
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

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AssetsPreviewActivity;
import com.i2e1.taltenia.activities.DownloadFileTransparentActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.cards.model.ImageAsset;
import com.i2e1.taltenia.cards.model.MagicQrTemplate;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.viewmodel.AnswersViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import api.ApiCallback;
import api.request.GenerateMagicQrRequest;
import account.BaseResponse;
import account.MagicQrResponse;
import account.ResponseParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MagicBoxFragment extends BaseFragment implements View.OnClickListener {
    private EventLoggerViewModel analytics;
    /**
     * Label of the card whose download is pending; together with downloadFile it carries state
     * from downloadAsset to onDownloadProgress, and both are cleared after the handoff.
     */
    private String assetType = "";
    private ShopInfo config;
    /**
     * cards and cardLabels are parallel lists, so index i of one belongs to index i of the other;
     * the adapter holds these same instances.
     */
    private ArrayList<ImageAsset> cards = new ArrayList<>();
    private ArrayList<String> cardLabels = new ArrayList<>();
    private RecyclerView cardList;
    private MagicCardAdapter cardAdapter;

    private CustomFontTextView titleText;
    private File downloadFile = null;
    private String origin;

    /**
     * Optional title text and colour, read from the "templateData" argument.
     */
    private MagicQrTemplate templateData;
    private AnswersViewModel viewModel;
    /**
     * Built once in the constructor, so the same observer instance is registered with the view
     * lifecycle each time the view is created.
     */
    private Observer<Pair<Integer, Integer>> progressObserver;

    public MagicBoxFragment() {
        this.progressObserver = progressPair -> onDownloadProgress(progressPair);
    }

    private void initViews(View view) {
        CustomFontTextView title = view.findViewById(R.id.tv_title);
        titleText = view.findViewById(R.id.tv_title_text);
        cardList = view.findViewById(R.id.rv_order_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        cardList.setLayoutManager(llm);
        cardAdapter = new MagicCardAdapter(cards, cardLabels);
        cardList.setAdapter(cardAdapter);

        // The title text is parsed as HTML in compact mode, so markup such as <b> is rendered
        // rather than shown as text.
        if (templateData != null && !TextUtils.isEmpty(templateData.titleText)) {
            titleText.setText(HtmlCompat.fromHtml(templateData.titleText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if(templateData != null && !TextUtils.isEmpty(templateData.titleColor)){
            // titleColor must be a string that Color.parseColor accepts, for example "#FF0000".
            titleText.setTextColor(Color.parseColor(templateData.titleColor));
        }

        CardView btn = view.findViewById(R.id.btn_download_menu);
        btn.setOnClickListener(this);
        // The network fetch runs only when the cached URLs are stale; refreshCards below runs in
        // either case, showing the cached or placeholder cards straight away.
        if (!AppPreferences.getInstance(AppController.getInstance()).isMagicQrUrlsFresh()) {
            fetchMagicAssets();
        }
        refreshCards();
    }

    /**
     * Ignores empty or non-network URLs. The target is the cache directory plus "magic_" plus the
     * type, so the type "Magic QR Menu" gives magic_Magic QR Menu, and a later download of the
     * same type reuses that name.
     */
    private void downloadAsset(String url, String type) {
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) return;
        File pdfFile = new File(AppController.getInstance().getCacheDir(), "magic_" + type);
        assetType = type;
        downloadFile = pdfFile;
        viewModel.requestDownload(url, pdfFile);
    }

    private void fetchMagicAssets() {
        // config is set in onCreateView from the latest active listing and must be non-null by the
        // time this runs.
        GenerateMagicQrRequest request = new GenerateMagicQrRequest(config.getListingId());
        AppController.getApiClient().generateMagicQr(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                // A parsed status of 0 means success; only then are the response and the current
                // time in milliseconds stored as the new cache.
                if (ResponseParser.parse("GenerateMagicQRAssetsParam", response).status == 0) {
                    // Success
                    Logger.log("fatal", "success : " + response);
                    AppPreferences.getInstance(AppController.getInstance()).setMagicQrUrls(response);
                    AppPreferences.getInstance(AppController.getInstance()).setMagicQrUrlsUpdated(Calendar.getInstance().getTimeInMillis());
                    // The callback can arrive after the fragment has left the screen; in that case
                    // the cards are rebuilt from the stored cache the next time initViews runs.
                    if (isVisible()) {
                        refreshCards();
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                }
            }

            @Override
            public void onError(BaseResponse err) {
                Logger.log("fatal", "error : " + err);
            }
        });
    }

    /**
     * Acts only when the first value of the pair equals 1 and a file is pending; the second value
     * is not read. The activity receives the local file path rather than the URL, and both pending
     * fields are reset afterwards so that a repeated emission does not launch it again.
     */
    private void onDownloadProgress(Pair<Integer, Integer> progressPair) {
        Logger.logFatal("progressPair : " + progressPair);
        if (progressPair.first != null && progressPair.first.equals(1) && downloadFile != null) {
            Intent intent = new Intent(getActivity(), DownloadFileTransparentActivity.class);
            DownloadItem item = new DownloadItem();
            item.filePath = downloadFile.getAbsolutePath();
            item.title = assetType;
            item.description = "Downloading " + assetType;
            // For example, the label "Magic QR Menu" with timestamp T gives the file name "Magic
            // QR MenuT.pdf".
            item.fileName = assetType + AppUtils.getCurrentTimestamp() + ".pdf";
            item.mimeType = "application/pdf";

            ArrayList<DownloadItem> list = new ArrayList<>();
            list.add(item);
            intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", list);
            intent.putExtra("EXTRA_ORIGIN", "MagicBox");
            requireActivity().startActivity(intent);
            requireActivity().overridePendingTransition(0, 0);

            HashMap<String, String> properties = new HashMap<>();
            properties.put("asset_type", TextUtils.isEmpty(assetType) ? "" : assetType);
            properties.put("active", "none");
            properties.put("status", "download");
            analytics.logEventIfValid("view_assets", origin, properties);
            assetType = "";
            downloadFile = null;
        }
    }

    /**
     * Rebuilds both lists from the cached response. When hasMagicQrLinks is true, one card is
     * added per non-empty URL, in the order menu, catalogue, brochure, offers, payment. Otherwise
     * exactly five cards with empty download URLs are added, so their download buttons stay
     * hidden. Clearing both lists before refilling them keeps their indexes aligned.
     */
    private synchronized void refreshCards() {
        BaseResponse param = AppPreferences.getInstance(AppController.getInstance()).getMagicQrAssetsParam();
        if (param instanceof MagicQrResponse && hasMagicQrLinks()) {
            cards.clear();
            cardLabels.clear();
            MagicQrResponse resp = (MagicQrResponse) param;
            String bucket = AppUtils.getDensityBucket(AppController.getInstance());
            // For a density bucket b, the images live under .../demo_cards/drawable-b/, and
            // UrlHelper.onServer is applied to that base path.
            String basePath = UrlHelper.onServer("https://assets-cdn.example/assets/demo_cards/drawable-" + bucket);
            if (!TextUtils.isEmpty(resp.menuUrl)) {
                cards.add(new ImageAsset(basePath + "/ic_magic_qr_menu.webp", resp.menuUrl));
                cardLabels.add("Magic QR Menu");
            }
            if (!TextUtils.isEmpty(resp.catalogueUrl)) {
                cards.add(new ImageAsset(basePath + "/ic_magic_qr_catalog.webp", resp.catalogueUrl));
                cardLabels.add("Magic QR Catalogue");
            }
            if (!TextUtils.isEmpty(resp.brochureUrl)) {
                cards.add(new ImageAsset(basePath + "/ic_magic_qr_brochure.webp", resp.brochureUrl));
                cardLabels.add("Magic QR Brochure");
            }
            if (!TextUtils.isEmpty(resp.offerUrl)) {
                cards.add(new ImageAsset(basePath + "/ic_magic_qr_offers.webp", resp.offerUrl));
                cardLabels.add("Magic QR Offers");
            }
            if (!TextUtils.isEmpty(resp.paymentUrl)) {
                cards.add(new ImageAsset(basePath + "/ic_magic_qr_payment.webp", resp.paymentUrl));
                cardLabels.add("Magic QR Payment");
            }
            cardAdapter.notifyDataSetChanged();
        } else {
            cards.clear();
            cardLabels.clear();
            String bucket = AppUtils.getDensityBucket(AppController.getInstance());
            String basePath = UrlHelper.onServer("https://assets-cdn.example/assets/demo_cards/drawable-" + bucket);

            cards.add(new ImageAsset(basePath + "/ic_magic_qr_menu.webp", ""));
            cardLabels.add("Magic QR Menu");
            cards.add(new ImageAsset(basePath + "/ic_magic_qr_catalogue.webp", ""));
            cardLabels.add("Magic QR Catalogue");
            cards.add(new ImageAsset(basePath + "/ic_magic_qr_brochure.webp", ""));
            cardLabels.add("Magic QR Brochure");
            cards.add(new ImageAsset(basePath + "/ic_magic_qr_offers.webp", ""));
            cardLabels.add("Magic QR Offers");
            cards.add(new ImageAsset(basePath + "/ic_magic_qr_payment.webp", ""));
            cardLabels.add("Magic QR Payment");

            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when the cached value is a MagicQrResponse and at least one of its five URLs is
     * non-empty; a null cache or any other response type gives false.
     */
    private boolean hasMagicQrLinks() {
        BaseResponse param = AppPreferences.getInstance(AppController.getInstance()).getMagicQrAssetsParam();
        if (param instanceof MagicQrResponse) {
            MagicQrResponse resp = (MagicQrResponse) param;
            if (!TextUtils.isEmpty(resp.catalogueUrl) ||
                    !TextUtils.isEmpty(resp.offerUrl) ||
                    !TextUtils.isEmpty(resp.paymentUrl) ||
                    !TextUtils.isEmpty(resp.menuUrl) ||
                    !TextUtils.isEmpty(resp.brochureUrl)
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds references to the fragment's own lists, so changes made in refreshCards show up after
     * notifyDataSetChanged.
     */
    public class MagicCardAdapter extends RecyclerView.Adapter<MagicCardAdapter.CardViewHolder> {
        private ArrayList<ImageAsset> items;
        private ArrayList<String> labels;

        class CardViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;
            private ImageView downloadButton;

            public CardViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.iv_thumbnail);
                this.downloadButton = itemView.findViewById(R.id.iv_download);
            }

            /**
             * The card label doubles as the download type, so it ends up as the cache file suffix,
             * the item title and the start of the saved file name.
             */
            private void onDownloadClick(ImageAsset item, String title, View v) {
                downloadAsset(item.downloadUrl, title);
            }

            public void bind(ImageAsset mode, final int position, String title) {
                if (!TextUtils.isEmpty(mode.imageUrl)) {
                    Glide.with(getContext())
                            .load(mode.imageUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.placeholder_square))
                            .into(thumbnail);
                } else {
                    thumbnail.setImageResource(R.drawable.ic_demo_partnership);
                }

                // The preview receives the whole item list together with this card's position, so
                // it can open at the tapped card.
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent goToPictureView = new Intent(getContext(), AssetsPreviewActivity.class);
                        goToPictureView.putParcelableArrayListExtra("EXTRA_MAGIC_QR_ARRAYLIST", items);
                        goToPictureView.putExtra("EXTRA_TYPE", 0);
                        goToPictureView.putExtra("EXTRA_POSITION", position);
                        startActivity(goToPictureView);
                    }
                });
                // Show the download button only for a network download URL
                if (URLUtil.isNetworkUrl(mode.downloadUrl)) {
                    downloadButton.setVisibility(View.VISIBLE);
                } else {
                    downloadButton.setVisibility(View.GONE);
                }

                // The listener is attached even when the button is hidden; downloadAsset rejects
                // non-network URLs on its own anyway.
                downloadButton.setOnClickListener(v -> {
                    onDownloadClick(mode, title, v);
                });
            }
        }

        MagicCardAdapter(ArrayList<ImageAsset> menuItems, ArrayList<String> labelItems) {
            this.items = menuItems;
            this.labels = labelItems;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            // labels.get(position) depends on the two lists having the same size, which
            // refreshCards keeps.
            holder.bind(items.get(position), position, labels.get(position));
        }

        @Override
        public MagicCardAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CardViewHolder(inflater.inflate(R.layout.item_card, parent, false));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download_menu:
                // A null cache leaves both lists empty, so the activity is started with an empty
                // item list.
                MagicQrResponse param = (MagicQrResponse) AppPreferences.getInstance(AppController.getInstance()).getMagicQrAssetsParam();
                ArrayList<String> urlList = new ArrayList<>();
                ArrayList<String> labelList = new ArrayList<>();

                if (param != null) {
                    if (!TextUtils.isEmpty(param.menuUrl)) {
                        urlList.add(param.menuUrl);
                        labelList.add("Magic QR Menu");
                    }
                    if (!TextUtils.isEmpty(param.catalogueUrl)) {
                        urlList.add(param.catalogueUrl);
                        labelList.add("Magic QR Catalogue");
                    }
                    if (!TextUtils.isEmpty(param.brochureUrl)) {
                        urlList.add(param.brochureUrl);
                        labelList.add("Magic QR Brochure");
                    }
                    if (!TextUtils.isEmpty(param.offerUrl)) {
                        urlList.add(param.offerUrl);
                        labelList.add("Magic QR Offers");
                    }
                    if (!TextUtils.isEmpty(param.paymentUrl)) {
                        urlList.add(param.paymentUrl);
                        labelList.add("Magic QR Payment");
                    }
                }

                // The event is tracked before any items are built, so it is logged even when
                // nothing can be downloaded.
                Analytics.trackViewAssetsBasic(origin, "All Magic QR", "none");
                Intent intent = new Intent(getActivity(), DownloadFileTransparentActivity.class);
                ArrayList<DownloadItem> list = new ArrayList<>();
                for (int idx = 0; idx < urlList.size(); idx++) {
                    // Only network URLs become items. Each item carries the URL rather than a file
                    // path, unlike the single-card path, which hands over a file already
                    // downloaded.
                    if (URLUtil.isNetworkUrl(urlList.get(idx))) {
                        DownloadItem item = new DownloadItem();
                        item.url = urlList.get(idx);
                        item.title = labelList.get(idx);
                        item.description = "Downloading " + labelList.get(idx);
                        item.fileName = labelList.get(idx) + AppUtils.getCurrentTimestamp() + ".pdf";
                        item.mimeType = "application/pdf";
                        list.add(item);
                    }
                }
                // Unlike onDownloadProgress, this launch passes no EXTRA_ORIGIN.
                intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", list);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            this.templateData = args.getParcelable("templateData");
            origin = args.getString("EXTRA_ORIGIN");
        }
        // config must be set here, before initViews can call fetchMagicAssets.
        config = AppUtils.getLatestActiveListing();
        // A missing or empty EXTRA_ORIGIN becomes "MagicBox", which is then used as the analytics
        // origin.
        if (TextUtils.isEmpty(origin)) {
            origin = "MagicBox";
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_magic_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both view models are scoped to this fragment, and they are obtained before initViews so
        // that viewModel and analytics are set before any card can be tapped.
        this.viewModel = new ViewModelProvider(this).get(AnswersViewModel.class);
        this.analytics = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so progress is never delivered to a dead view.
        this.viewModel.getDownloadProgress().observe(getViewLifecycleOwner(), progressObserver);
        initViews(view);
    }
}
