/*
 * Shows a vertical list of board cards for one UI type and opens the chosen card in
 * CardsTaskHandlerActivity. onViewCreated reads the UI type, picks an origin name, observes the
 * activity-scoped TextViewModel and builds the adapter; every text change runs refreshCards.
 * refreshCards loads cards from local storage or from a bundled raw resource, filters them by
 * search text and stored event records, and holds back cards that depend on a card still on
 * screen. EventBus events then refresh the list or remove one card and put back the cards that
 * depended on it. CardAdapter turns each card's template id into a custom view, and each CardGroup
 * into a horizontal inner list served by another CardAdapter.
 */
package com.taltenia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CardsTaskHandlerActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.BoardCardView;
import com.i2e1.taltenia.cards.model.Cardable;
import com.i2e1.taltenia.cards.model.CardGroup;
import com.i2e1.taltenia.cards.model.DownloadCardView;
import com.i2e1.taltenia.cards.model.MagicQrContainer;
import com.i2e1.taltenia.cards.model.ShareVelfieView;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.cards.model.TimedRecord;
import com.i2e1.taltenia.cards.model.YouTubeVideosAction;
import com.i2e1.taltenia.events.ItemHolder;
import com.i2e1.taltenia.events.ValueHolder;
import com.i2e1.taltenia.viewmodel.TextViewModel;
import com.i2e1.taltenia.widget.BookedFestivalView;
import com.i2e1.taltenia.widget.Card4View;
import com.i2e1.taltenia.widget.CardTemplateView2;
import com.i2e1.taltenia.widget.HBannerView;
import com.i2e1.taltenia.widget.HBarTemplateView;
import com.i2e1.taltenia.widget.PerformanceReportView;
import com.i2e1.taltenia.widget.ReportCardView;
import com.i2e1.taltenia.widget.SharePosterView;
import com.i2e1.taltenia.widget.TemplateCard3View;
import com.i2e1.taltenia.widget.TemplateCardView;
import com.i2e1.taltenia.widget.VideoListView;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;

import account.ListParser;
import account.ResponseParser;

import app.database.LocalDataStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered on EventBus from onCreate to onDestroy, which is longer than the view lives, so the
 * main-thread handlers check isViewAttached before touching the view model or adapter.
 */
public class TemplateGridFragment extends BaseFragment {
    /**
     * The top-level adapter holds this same list instance, so refreshCards and the ItemHolder
     * handler change it in place and then notify the adapter instead of swapping lists.
     */
    private ArrayList<Cardable> cards = new ArrayList<>(); // Can hold BoardCard or CardGroup
    /**
     * Cards with a showAfter id whose target card is currently in cards; they stay hidden here
     * until an ItemHolder event removes that target, and are then moved back into cards at its
     * position.
     */
    private ArrayList<Cardable> detailCards = new ArrayList<>();
    private RecyclerView recyclerView;
    private CardAdapter adapter;
    /**
     * Comes from the EXTRA_UI_TYPE argument, default 1. It selects originName, which locally
     * stored cards are read, which bundled resource is parsed, and which ValueHolder events this
     * fragment answers.
     */
    private int uiType = 1;

    /**
     * Set by each YoutubeHolder constructor, so it points at the most recently created
     * VideoListView. onPause and onHiddenChanged use it to remove the video fragment.
     */
    private VideoListView youtubeView;
    /**
     * Scoped to the activity, so its text, which serves as the search key, is shared with anything
     * else using the same model there, and any setText triggers refreshCards here.
     */
    private TextViewModel viewModel;
    /**
     * Sent as EXTRA_ORIGIN when a card opens and passed to the bind calls of some card views.
     */
    private String originName;
    /**
     * Optional; told when a card sync starts and ends, on success and on failure alike.
     */
    private CardsLoadListener loadListener;

    /**
     * onLoadStart fires just before the sync request is sent; onLoadEnd fires from either callback
     * before any view check.
     */
    public interface CardsLoadListener {
        void onLoadStart();

        void onLoadEnd();
    }

    // Bundled default board data, indexed by UI type
    private final int[] titleIds = new int[]{
            2131886100,
            2131886100,
            2131886107,
            2131886103,
            2131886109
    };

    /**
     * Every click path in the adapter ends here, sending the tapped card and the origin name to
     * CardsTaskHandlerActivity.
     */
    private void openCard(BoardCard card) {
        Intent intent = new Intent(getContext(), CardsTaskHandlerActivity.class);
        intent.putExtra("EXTRA_CARD_ITEM", card);
        intent.putExtra("EXTRA_ORIGIN", originName);
        startActivity(intent);
    }

    // --- Helper Methods ---
    private void initRecycler(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // Turns off nested scrolling for this list, so its scrolling is not coordinated with a
        // nested-scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Passes the fragment's own cards list, not a copy, with layout mode 0; inner group lists
        // get mode 1.
        adapter = new CardAdapter(cards, 0);
        recyclerView.setAdapter(adapter);
    }


    /**
     * One adapter class serves both the top-level vertical list and every group's horizontal list.
     * layoutMode is only forwarded to the constructors of some card views.
     */
    public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Cardable> cards;
        private int layoutMode;

        class CardHolder extends RecyclerView.ViewHolder {
            private final TemplateCardView cardView;

            CardHolder(TemplateCardView cardView) {
                super(cardView);
                this.cardView = cardView;
            }
        }

        class Card2Holder extends RecyclerView.ViewHolder {
            private final CardTemplateView2 card2View;

            Card2Holder(CardTemplateView2 card2View) {
                super(card2View);
                this.card2View = card2View;
            }
        }

        class Card3Holder extends RecyclerView.ViewHolder {
            private final TemplateCard3View card3View;

            Card3Holder(TemplateCard3View card3View) {
                super(card3View);
                this.card3View = card3View;
            }
        }

        class Card4Holder extends RecyclerView.ViewHolder {
            private final Card4View card4View;

            Card4Holder(Card4View card4View) {
                super(card4View);
                this.card4View = card4View;
            }
        }

        class PerformanceHolder extends RecyclerView.ViewHolder {
            private final PerformanceReportView performanceView;

            PerformanceHolder(PerformanceReportView performanceView) {
                super(performanceView);
                this.performanceView = performanceView;
            }
        }

        class ReportHolder extends RecyclerView.ViewHolder {
            private final ReportCardView reportView;

            ReportHolder(ReportCardView reportView) {
                super(reportView);
                this.reportView = reportView;
            }
        }

        class HBarHolder extends RecyclerView.ViewHolder {
            private final HBarTemplateView hBarView;

            HBarHolder(HBarTemplateView hBarView) {
                super(hBarView);
                this.hBarView = hBarView;
            }
        }

        class HBannerHolder extends RecyclerView.ViewHolder {
            private final HBannerView hBannerView;

            HBannerHolder(HBannerView hBannerView) {
                super(hBannerView);
                this.hBannerView = hBannerView;
            }
        }

        class ShareVelfieHolder extends RecyclerView.ViewHolder {
            private final ShareVelfieView shareVelfieView;
            ShareVelfieHolder(ShareVelfieView shareVelfieView) {
                super(shareVelfieView);
                this.shareVelfieView = shareVelfieView;
            }
        }

        class DownloadAssetsHolder extends RecyclerView.ViewHolder {
            private final DownloadCardView downloadAssetsView;

            DownloadAssetsHolder(DownloadCardView downloadAssetsView) {
                super(downloadAssetsView);
                this.downloadAssetsView = downloadAssetsView;
            }
        }

        class MagicQrHolder extends RecyclerView.ViewHolder {
            private final MagicQrContainer magicQrView;
            MagicQrHolder(MagicQrContainer magicQrView) {
                super(magicQrView);
                this.magicQrView = magicQrView;
            }
        }


        /**
         * Keeps no field of its own; it hands its view to the fragment's youtubeView instead,
         * replacing any earlier one.
         */
        class YoutubeHolder extends RecyclerView.ViewHolder {

            YoutubeHolder(VideoListView youtubeView) {
                super(youtubeView);
                TemplateGridFragment.this.youtubeView = youtubeView;
            }
        }

        class PosterHolder extends RecyclerView.ViewHolder {

            private final SharePosterView posterView;

            PosterHolder(SharePosterView itemView) {
                super(itemView);
                this.posterView = itemView;
            }
        }
        class BookedFestivalHolder extends RecyclerView.ViewHolder {

            private final BookedFestivalView bookedFestivalView;

            BookedFestivalHolder(BookedFestivalView itemView) {
                super(itemView);
                this.bookedFestivalView = itemView;
            }
        }

        class DailyThoughtsHolder extends RecyclerView.ViewHolder {

            private final BoardCardView thoughtsView;

            DailyThoughtsHolder(BoardCardView itemView) {
                super(itemView);
                this.thoughtsView = itemView;
            }
        }

        /**
         * Row for a CardGroup: a horizontal inner list whose adapter is set on every bind, not
         * here.
         */
        class GroupHolder extends RecyclerView.ViewHolder {
            private final RecyclerView innerRecycler;

            GroupHolder(View itemView) {
                super(itemView);
                innerRecycler = itemView.findViewById(R.id.innerRecycler);
                TextView groupTitle = itemView.findViewById(R.id.groupTitle);

                innerRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                innerRecycler.setNestedScrollingEnabled(false);
                // Makes the inner list settle on one item per fling, like a pager.
                androidx.recyclerview.widget.PagerSnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
                snapHelper.attachToRecyclerView(innerRecycler);
            }
        }

        /**
         * Fallback row for view types with no matching template; it shows the template's key as
         * text.
         */
        class TextHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            TextHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.name_tv);
            }
        }

        /**
         * Keeps the given list by reference, so changes the fragment makes to it show up after a
         * notify call.
         */
        CardAdapter(ArrayList<Cardable> cards, int layoutMode) {
            this.cards = cards;
            this.layoutMode = layoutMode;
        }

        @Override
        public int getItemCount() {
            // A null list is shown as an empty adapter rather than failing.
            return cards != null ? cards.size() : 0;
        }

        /**
         * View type 0 is reserved for groups; any other item is cast to BoardCard and its template
         * id is used. For example, a CardGroup at position 3 gives 0, and onCreateViewHolder then
         * inflates the group container.
         */
        @Override
        public int getItemViewType(int position) {
            // 0 = Group (Horizontal), otherwise the card's template id
            return (cards.get(position) instanceof CardGroup) ? 0 : ((BoardCard) cards.get(position)).template.getId();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof TextHolder) {
                // Works the template back out from the view type, because a TextHolder row has no
                // card view to bind.
                TemplateType templateType = TemplateType.fromId(getItemViewType(position));
                ((TextHolder) holder).titleView.setText(templateType.getKey());
            } else if (holder instanceof CardHolder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((CardHolder) holder).cardView.bind(cardData, view -> openCardFromCardHolder(cardData, view), originName);
            }
            else if (holder instanceof Card2Holder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((Card2Holder) holder).card2View.bind(cardData, view -> openCardFromCard2Holder(cardData, view));
            }
            else if (holder instanceof Card3Holder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((Card3Holder) holder).card3View.bind(cardData, view -> openCardFromCard3Holder(cardData, view), originName);
            } else if (holder instanceof Card4Holder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((Card4Holder) holder).card4View.bind(cardData, view -> openCardFromCard4Holder(cardData, view));
            }  else if (holder instanceof PerformanceHolder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((PerformanceHolder) holder).performanceView.bind(cardData, v->openCardFromPerformanceHolder(cardData,v));
            } else if (holder instanceof ReportHolder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((ReportHolder) holder).reportView.bind(cardData, v->openCardFromReportHolder(cardData,v));
            } else if (holder instanceof HBarHolder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((HBarHolder) holder).hBarView.bind(cardData, v->openCardFromHBarHolder(cardData,v));
            } else if (holder instanceof HBannerHolder) {
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((HBannerHolder) holder).hBannerView.bind(cardData, v->openCardFromHBannerHolder(cardData,v));
            } else if (holder instanceof DownloadAssetsHolder) {
                // If the activity is gone or finishing, the row is left as it is and nothing is
                // bound; the same guard is used for MagicQr, ShareVelfie and DailyThoughts rows.
                if (getActivity() == null || getActivity().isFinishing()) return;
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((DownloadAssetsHolder) holder).downloadAssetsView.bind(cardData, v->openCardFromDownloadHolder(cardData,v));

            } else if (holder instanceof MagicQrHolder) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((MagicQrHolder) holder).magicQrView.bind(cardData, v->openCardFromMagicQrHolder(cardData,v));
            }
            else if (holder instanceof ShareVelfieHolder) {

                if (getActivity() == null || getActivity().isFinishing()) return;
                final BoardCard cardData = (BoardCard) cards.get(position);
                ((ShareVelfieHolder) holder).shareVelfieView.bind(cardData, v->openCardFromShareVelfieHolder(cardData,v));

            }
            else if (holder instanceof GroupHolder) {
                // Use the unified CardAdapter for the inner list
                CardAdapter innerAdapter = new CardAdapter(((CardGroup) cards.get(position)).cards, 1);
                ((GroupHolder) holder).innerRecycler.setItemViewCacheSize(( ((CardGroup) cards.get(position)).cards.size() ) );
                ((GroupHolder) holder).innerRecycler.setAdapter(innerAdapter);
            } else if (holder instanceof PosterHolder) {
                PosterHolder h = (PosterHolder) holder;
                // The click handler gets the position, not the card, so the card opened is the one
                // at that position at click time.
                h.posterView.bind((BoardCard) cards.get(position), v->openPosterCard(position,v));
            }  else if (holder instanceof YoutubeHolder) {
                // The video items are set only once the row is attached to a window. The listener
                // removes itself first, so it runs once for each bind.
                holder.itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(@NonNull View v) {
                        Logger.log("fatal", "onViewAttachedToWindow");
                        holder.itemView.removeOnAttachStateChangeListener(this);
                        BoardCard cardData = (BoardCard) cards.get(position);
                        // Items are set only for a YOUTUBE_VIDEOS card whose data is a
                        // YouTubeVideosAction; otherwise the view keeps whatever items it had
                        // before.
                        if(cardData != null && cardData.type==ActionType.YOUTUBE_VIDEOS && cardData.getData() instanceof YouTubeVideosAction){
                            YouTubeVideosAction action=(YouTubeVideosAction)cardData.getData();
                            // Uses this row's own VideoListView.
                            ((VideoListView) holder.itemView).setItems(action.videos);
                        }

                    }

                    @Override
                    public void onViewDetachedFromWindow(@NonNull View v) {

                    }


                });
            }else if (holder instanceof BookedFestivalHolder){

                BookedFestivalHolder h=(BookedFestivalHolder)holder;
                // Like the poster row, it resolves the card from the position when clicked.
                h.bookedFestivalView.bind((BoardCard) cards.get(position), v->openBookedFestivalCard(position,v));
            } else if (holder instanceof DailyThoughtsHolder) {
                if (getActivity() == null || getActivity().isFinishing()) return;

                DailyThoughtsHolder h = (DailyThoughtsHolder) holder;
                BoardCard cardData = (BoardCard) cards.get(position);
                h.thoughtsView.bind(cardData, view -> openCardFromDailyThoughtsHolder(cardData, view));

            }

        }

        /**
         * Each openCardFrom... method, and the two position-based ones, ignores the clicked view
         * and just calls openCard.
         */
        private void openCardFromReportHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromPerformanceHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromHBarHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromHBannerHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromDownloadHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromMagicQrHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromCardHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromCard2Holder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromShareVelfieHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        /**
         * Reads the list at click time, so the card opened depends on the current list contents.
         */
        private void openPosterCard(int position, View view) {
            openCard((BoardCard)cards.get(position));
        }

        private void openBookedFestivalCard(int position, View view) {
            openCard((BoardCard)cards.get(position));
        }

        private void openCardFromDailyThoughtsHolder(BoardCard cardData, View view) {
            openCard(cardData);
        }




        private void openCardFromCard3Holder(BoardCard cardData, View view) {
            openCard(cardData);
        }

        private void openCardFromCard4Holder(BoardCard cardData, View view) {
            openCard(cardData);
        }


        /**
         * Builds a distinct custom view per template type. Several constructors also take
         * layoutMode and the child fragment manager, presumably so those views can host fragments
         * tied to this one.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TemplateType templateType=TemplateType.fromId(viewType);
            // Tested before any template match, so a group row is always the view type 0 produced
            // in getItemViewType.
            if (viewType == 0) { // Group View
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_container, parent, false);
                return new GroupHolder(v);
            } else if (templateType == TemplateType.TEMPLATE_CARD) {
                TemplateCardView cardView = new TemplateCardView(parent.getContext(), layoutMode, getChildFragmentManager());
                return new CardHolder(cardView);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_2) {
                CardTemplateView2 card2View = new CardTemplateView2(parent.getContext(), layoutMode, getChildFragmentManager());
                return new Card2Holder(card2View);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_3) {
                TemplateCard3View card3View = new TemplateCard3View(parent.getContext());
                return new Card3Holder(card3View);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_4) {
                Card4View card4View = new Card4View(parent.getContext());
                return new Card4Holder(card4View);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_PERFORMANCE_REPORT) {
                PerformanceReportView performanceView = new PerformanceReportView(parent.getContext(), layoutMode, getChildFragmentManager());
                return new PerformanceHolder(performanceView);
            }
            else if (templateType == TemplateType.TEMPLATE_REPORT_1) {
                // Both report templates use ReportCardView and differ only in the second argument,
                // 0 here and 1 for TEMPLATE_REPORT_2.
                ReportCardView reportView = new ReportCardView(parent.getContext(),0);
                return new ReportHolder(reportView);
            } else if(templateType == TemplateType.TEMPLATE_REPORT_2) {
                ReportCardView reportView = new ReportCardView(parent.getContext(),1);
                return new ReportHolder(reportView);
            }
            else if (templateType == TemplateType.TEMPLATE_H_BAR_1) {
                HBarTemplateView hBarView = new HBarTemplateView(parent.getContext());
                return new HBarHolder(hBarView);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_H_BANNER) {
                HBannerView hBannerView = new HBannerView(parent.getContext());
                return new HBannerHolder(hBannerView);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_SHARE_VELFIE) {
                ShareVelfieView shareVelfieView = new ShareVelfieView(parent.getContext(), layoutMode, getChildFragmentManager());
                return new ShareVelfieHolder(shareVelfieView);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_DOWNLOAD_ASSETS) {
                DownloadCardView downloadAssetsView = new DownloadCardView(parent.getContext(), layoutMode, getChildFragmentManager());
                return new DownloadAssetsHolder(downloadAssetsView);
            }
            else if (templateType == TemplateType.TEMPLATE_CARD_MAGIC_QR) {
                MagicQrContainer magicQrView = new MagicQrContainer(parent.getContext(), layoutMode, getChildFragmentManager());
                return new MagicQrHolder(magicQrView);
            }
            else if (templateType == TemplateType.TEMPLATE_YOUTUBE_VIDEOS) {
                // Creating this holder also updates the fragment's youtubeView field through the
                // YoutubeHolder constructor.
                VideoListView youtubeView=new VideoListView(parent.getContext(), getChildFragmentManager());
                return new YoutubeHolder(youtubeView);
            }

            else if (templateType == TemplateType.TEMPLATE_SHARE_POSTER) {
                SharePosterView posterView = new SharePosterView(parent.getContext());
                return new PosterHolder(posterView);

            }else if (templateType == TemplateType.TEMPLATE_CARD_BOOKED_FESTIVAL) {
                BookedFestivalView festivalView = new BookedFestivalView(parent.getContext());
                return new BookedFestivalHolder(festivalView);
            }
            else if (templateType == TemplateType.TEMPLATE_DAILY_THOUGHTS) {

                BoardCardView thoughtsView = new BoardCardView(parent.getContext(),
                        layoutMode,
                        getChildFragmentManager());

                return new DailyThoughtsHolder(thoughtsView);
            } else {
                // Any view type that matches none of the templates above becomes a plain text row.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_list_item, parent, false);
                return new TextHolder(v);
            }
        }
    }

    /**
     * Can be set at any time; fetchCards reads it at start and again in its callbacks.
     */
    public void setLoadListener(CardsLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Ignores the new text value; refreshCards reads the current text from the view model itself.
     */
    private Observer<String> refreshObserver = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            refreshCards();
        }
    };

    /**
     * Rebuilds cards and detailCards from scratch. Cards are read from local storage when any
     * exist for uiType, otherwise from the bundled resource, and are filtered by search text and
     * event counts. Dependent cards are then held back, and the adapter is told the whole data set
     * changed. It is synchronized, so two rebuilds do not interleave on this fragment's lists.
     */
    private synchronized void refreshCards() {
        // This flag decides both whether a sync is started and which source is read below.
        boolean localDateExist = AppController.getAppPreferences().hasLocalCards(uiType);

        // Fetch from server if nothing is stored locally
        if (!localDateExist) {
            // The request is asynchronous, so this pass still continues with the bundled board.
            // When the sync succeeds and cards are stored, fetchCards sets the text to "", and
            // the observer runs this method again.
            fetchCards();
        }

        // Stored card events, by client card id
        HashMap<Long, TimedRecord> times = LocalDataStore.getInstance(AppController.getInstance()).getCardEvents();

        // Load raw board data
        ListParser data;
        // Local cards are grouped by template through ListParser; the false argument is passed
        // through as given.
        if (localDateExist) {
            data = new ListParser();
            data.groupByTemplate(
                    LocalDataStore.getInstance(AppController.getInstance()).getBoardCards(uiType),
                    false
            );
        } else {
            // The resource is picked by position in titleIds, so uiType 3 reads the entry at index
            // 3, and any uiType must be between 0 and 4.
            data = (ListParser) ResponseParser.parse(
                    "GetDynamicBoardParam",
                    AppUtils.readRawResourceText(AppController.getInstance(), titleIds[uiType])
            );
        }

        // Used as the keyword for matchesKeyword on each card and nested card.
        String searchKey = viewModel.getText();

        // Ids of the cards that are shown
        ArrayList<Long> detailIds = new ArrayList<>();

        // Both lists are cleared in place because the adapter holds cards by reference.
        cards.clear();
        detailCards.clear();

        // Filter Logic
        for (Cardable o : data.groups) {

            // Case 1: Normal Card
            if (o instanceof BoardCard) {

                BoardCard c = (BoardCard) o;
                // Event records are keyed by clientCardId; a null result means no event has been
                // stored for that card.
                TimedRecord lastEventRecord = times.get(c.clientCardId);

                if (c.matchesKeyword(searchKey)) {
                    // A card shows only with no record or a record count of exactly 1; a count of
                    // 2, for example, keeps it off the list.
                    if (lastEventRecord == null || lastEventRecord.count == 1) {
                        cards.add(c);
                        detailIds.add(c.cardId);

                        // Cards that name another card in showAfter are only candidates for
                        // hiding; the pass after the loop decides.
                        if (c.getData().showAfter > 0) {
                            detailCards.add(c);
                        }
                    }
                }

                // Skips the group branch, since a BoardCard is never a CardGroup.
                continue;
            }

            // Case 2: Inner Card Group
            if (o instanceof CardGroup) {

                CardGroup group = (CardGroup) o;
                // Filters into a new group, so the parsed group is never modified. Nested items
                // that are not BoardCards are dropped, and nested cards are not added to detailIds
                // or detailCards.
                CardGroup filteredGroup = new CardGroup();

                for (Cardable nested : group.cards) {

                    if (nested instanceof BoardCard) {
                        BoardCard c = (BoardCard) nested;
                        TimedRecord lastEventRecord = times.get(c.clientCardId);

                        if (c.matchesKeyword(searchKey)) {
                            if (lastEventRecord == null || lastEventRecord.count == 1) {
                                filteredGroup.cards.add(c);
                            }
                        }
                    }
                }

                // Groups left with no visible cards get no row at all.
                if (filteredGroup.cards.size() > 0) {
                    cards.add(filteredGroup);
                }
            }
        }

        // Hide cards whose linked card is still shown; keep them aside until it is gone
        ArrayList<Cardable> copy = new ArrayList<>(detailCards);

        for (Cardable card : copy) {
            if (card instanceof BoardCard &&
                    detailIds.contains(((BoardCard) card).getData().showAfter)) {

                cards.remove(card);
            } else {
                detailCards.remove(card);
            }
        }

        // A full refresh, because both the size and the order of the list may have changed.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive while no view
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid_fragment, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives the event on the posting thread and does nothing; the main-thread handler below
     * does the work.
     */
    @Subscribe
    public void onEvent(ValueHolder event) {
    }

    @Subscribe
    public void onEvent(ItemHolder event) {
    }

    /**
     * Asks for a reload of this fragment's UI type by resetting the search text, which runs
     * refreshCards through the observer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ValueHolder event) {
        // viewModel is only assigned in onViewCreated, so nothing is done before a view exists.
        if (!isViewAttached()) return;

        if (event == null)
            return;
        // Events for other UI types are ignored; for example, a value of 3 leaves a fragment with
        // uiType 1 unchanged.
        if (event.value != uiType) {
            return;
        }

        viewModel.setText("");
    }

    /**
     * Removes the first card, scanning from the end, whose clientCardId equals the event item's
     * startTime, provided the item's count is not 1. This mirrors refreshCards, where only a count
     * of 1 or no record keeps a card visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ItemHolder event) {
        if (event == null || event.item == null)
            return;
        if (!isViewAttached()) return;

        // ---- 1. Remove from top-level cards ----
        for (int i = cards.size() - 1; i >= 0; i--) {

            Cardable card = cards.get(i);

            if (card instanceof BoardCard) {
                BoardCard c = (BoardCard) card;

                // For example, an item with startTime 42 and count 2 removes the top-level card
                // whose clientCardId is 42; with count 1 nothing is removed.
                if (c.clientCardId == event.item.startTime &&
                        event.item.count != 1) {

                    BoardCard removedCard = (BoardCard) cards.remove(i);

                    // Restore detail cards (if any)
                    for (Cardable detailObj : new ArrayList<>(detailCards)) {

                        if (detailObj instanceof BoardCard &&
                                ((BoardCard) detailObj).getData().showAfter == removedCard.cardId) {

                            // Dependent cards take the removed card's index. Each later match is
                            // inserted at the same index i, so it ends up before the ones added
                            // earlier.
                            cards.add(i, detailObj);
                            detailCards.remove(detailObj);
                        }
                    }

                    // Full refresh because rows were removed and inserted; the handler stops after
                    // the first matching card.
                    adapter.notifyDataSetChanged();
                    return;
                }

                continue;
            }

            // ---- 2. Remove from CardGroup ----
            if (card instanceof CardGroup) {

                CardGroup group = (CardGroup) card;

                for (int j = group.cards.size() - 1; j >= 0; j--) {

                    Cardable nested = group.cards.get(j);

                    if (nested instanceof BoardCard &&
                            ((BoardCard) nested).clientCardId == event.item.startTime &&
                            event.item.count != 1) {

                        // Only the nested card is removed. A group can be left empty, and no
                        // held-back detail cards are put back for grouped cards.
                        group.cards.remove(j);

                        // Refresh only this group inside RecyclerView
                        adapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the text and its LiveData are shared across fragments of the
        // same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(TextViewModel.class);

        if (getArguments() != null)
            uiType = getArguments().getInt("EXTRA_UI_TYPE", 1);

        // UI types 2, 3 and 4 get their own origin names; any other value, including the default
        // 1, uses "Board".
        switch (uiType) {
            case 2:
                originName = "MagicBox";
                break;
            case 3:
                originName = "Community";
                break;
            case 4:
                originName = "Performance Report";
                break;
            default:
                originName = "Board";
                break;
        }

        // Observing with the view lifecycle drops the observer when the view is destroyed, so no
        // refresh reaches an old view.
        viewModel.getTextLiveData().observe(getViewLifecycleOwner(), refreshObserver);
        initRecycler(view);
        // Called after initRecycler so that the adapter notified by refreshCards already exists;
        // this is what loads the first list.
        viewModel.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the most recently created VideoListView is reached through this field.
        if (youtubeView != null)
            youtubeView.removeVideoFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment stops video the same way pausing does; showing it again does nothing
        // here.
        if (hidden) {
            if (youtubeView != null)
                youtubeView.removeVideoFragment();
        }
    }

    /**
     * Syncs card events for uiType with the server, then causes a reload through the view model
     * text once local cards exist.
     */
    public void fetchCards() {

        if (loadListener != null)
            loadListener.onLoadStart();

        // Asynchronous; refreshCards goes on with the bundled data while this request is still
        // running.
        WebRequestUtils.syncCardEvents(uiType, new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The listener hears the end of loading even when the view is already gone.
                if (loadListener != null)
                    loadListener.onLoadEnd();
                if (!isViewAttached())
                    return;
                // Resetting the text makes the observer run refreshCards with the synced state,
                // but only once cards are stored. On failure the list is left as it is.
                if (!AppController.getAppPreferences().hasLocalCards(uiType))
                    return;
                // Runs refreshCards through the observer, which now finds local cards and reads
                // from storage.
                viewModel.setText("");
            }

            @Override
            public void onFailure(String error) {
                // On failure only the listener is told; the list stays as it was.
                if (loadListener != null)
                    loadListener.onLoadEnd();

            }

        });
    }

}
