/*
 * Shows a tab row over a pager of cards: first the saved scratch cards (a parallel list of amounts
 * and times read from LanguageStore, minus any older than three days), then one info card and one
 * offer card picked by SendCounter.randomInRange(0, 3). onCreate renders three scratch cover
 * bitmaps before setupViews builds the adapter, because scratch pages take those covers when they
 * are instantiated. When a card is revealed, its callback deletes the card's entry from both
 * stored lists, shows a caption, and 2.5 seconds later RemoveCardTask drops its tab and page and
 * rebuilds the tab views. The highlighted tab index is shared between the tab listener and
 * createTabView, so a rebuilt tab row keeps its highlight.
 */
package com.i2e1.taltenia.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.CardItem;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.LanguageStore;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.SendCounter;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomViewPager;
import com.i2e1.taltenia.widget.ScratchInfoCardView;
import com.i2e1.taltenia.widget.scratch.listener.ScratchCallback;
import com.i2e1.taltenia.widget.scratchcardlayout.ui.ScratchCardLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.TimeUnit;

public class ScratchCardsListActivity extends BaseActivity {
    private CustomViewPager viewPager;
    private ScratchCardPagerAdapter pagerAdapter;

    private ImageView backButton;
    TabLayout tabLayout;
    /**
     * Index of the highlighted tab. The tab listener updates it, and createTabView reads it so
     * rebuilt tab views stay highlighted; 0 matches the pager's first page.
     */
    private int selectedTab = 0;
    /**
     * Set in onCreate from the EXTRA_ORIGIN extra, with "MagicBox" when it is absent, and passed
     * to Analytics when a card is revealed.
     */
    String origin = null;

    /**
     * Cover drawables rendered once in onCreate, one for each how-to background; they must exist
     * before setupViews runs, since instantiateItem hands them to the scratch layouts.
     */
    private BitmapDrawable firstBackground = null;
    private BitmapDrawable secondBackground = null;
    private BitmapDrawable thirdBackground = null;

    /**
     * Keyed by object identity, so two cards with equal fields still keep their own timestamps; a
     * card's timestamp is how its entry is found in the stored lists at reveal time.
     */
    private final IdentityHashMap<CardItem, Long> cardTimes = new IdentityHashMap<>();

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Maps the card type to an analytics label: 1 gives scratchcard_where, 2, 3 and 4 give
            // scratchcard_how, and 0 (saved scratch cards) gives scratchcard.
            Analytics.trackAction("MagicBox",
                    pagerAdapter.items.get(position).type == 1 ? "scratchcard_where" :
                            pagerAdapter.items.get(position).type == 2 || pagerAdapter.items.get(position).type == 3 ||
                                    pagerAdapter.items.get(position).type == 4 ? "scratchcard_how" : "scratchcard", "none");
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    public class ScratchCardPagerAdapter extends PagerAdapter {

        ArrayList<CardItem> items;

        ScratchCardPagerAdapter(ArrayList<CardItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of throwing.
            return items != null ? items.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page view itself as the page key, so identity
            // comparison is enough.
            return view == object;
        }

        /**
         * After the removal, notifyDataSetChanged rebuilds the pages (see getItemPosition), and
         * the loop gives every remaining tab a fresh custom view, because icons and highlight are
         * chosen by index and the items after the removed one have shifted down by one. The caller
         * has to remove the tab first so the tab count matches the item count here.
         */
        public void removeItem(int position) {
            items.remove(position);
            notifyDataSetChanged();
            for(int i = 0; i<tabLayout.getTabCount(); i++)
                tabLayout.getTabAt(i).setCustomView((pagerAdapter.createTabView(i)));

        }

        /**
         * Builds one tab for index i. The view v is shown with zero margins when i equals
         * selectedTab, and otherwise hidden with 16 px margins, the same two states the tab
         * listener sets. Non-scratch cards get their colorRes as the card color. The icon is the
         * card's own iconRes for type 0, a chat icon for type 1, and an offers icon enlarged to 60
         * dp for any other type.
         */
        public View createTabView(int i) {
            RelativeLayout relativeLayout = new RelativeLayout(ScratchCardsListActivity.this);
            LayoutInflater layoutInflater = LayoutInflater.from(ScratchCardsListActivity.this);
            View v = layoutInflater.inflate(R.layout.tab_scratchcard_item, relativeLayout, false);

            ImageView tabIcon = v.findViewById(R.id.ivTabWidgetIcon);

            View view = v.findViewById(R.id.v);

            CardView cardView = v.findViewById(R.id.cvBackground);

            // The cast requires view v to sit inside a ConstraintLayout in the tab layout; its
            // margins are edited in place and applied through setLayoutParams.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
            if(selectedTab == i){
                view.setVisibility(View.VISIBLE);
                params.topMargin = 0;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.bottomMargin = 0;
            }else{
                view.setVisibility(View.INVISIBLE);
                params.topMargin = 16;
                params.leftMargin = 16;
                params.rightMargin = 16;
                params.bottomMargin = 16;
            }

            view.setLayoutParams(params);

            if(items.get(i).type != 0)
                cardView.setCardBackgroundColor(ContextCompat.getColor(ScratchCardsListActivity.this,
                        items.get(i).colorRes));

            if(items.get(i).type == 0) {
                tabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), items.get(i).iconRes, null));
            } else if(items.get(i).type == 1) {
                tabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_role_chat, null));
            } else {
                // The existing layout params are changed in place, so requestLayout is needed for
                // the 60 dp size to take effect.
                tabIcon.getLayoutParams().height = AppUtils.dpToPx(60, ScratchCardsListActivity.this);
                tabIcon.getLayoutParams().width = AppUtils.dpToPx(60, ScratchCardsListActivity.this);
                tabIcon.requestLayout();
                tabIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_offers, null));
            }
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate
            // all pages, so after a removal each page is rebuilt against the shortened list.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
            View view = layoutInflater.inflate(R.layout.scratchcard_item, container, false);
            ScratchCardLayout scratchCardLayout = view.findViewById(R.id.scratchCardLayout);

            View containerView = view.findViewById(R.id.container);
            ScratchInfoCardView scratchInfoCardView = view.findViewById(R.id.scratchInfoCardView);

            // Type 0 pages show the scratch layout over the amount; every other type shows the
            // info card view filled from the item.
            if(items.get(position).type == 0) {
                scratchCardLayout.setVisibility(View.VISIBLE);
                scratchInfoCardView.setVisibility(View.INVISIBLE);

                // The cover is chosen by the card's background icon, and any icon other than
                // how-to 2 or 3 falls back to the first cover.
                if(items.get(position).iconRes == R.drawable.ic_how_to_2)
                    scratchCardLayout.setScratchDrawable(secondBackground);
                else if (items.get(position).iconRes == R.drawable.ic_how_to_3)
                    scratchCardLayout.setScratchDrawable(thirdBackground);
                else
                    scratchCardLayout.setScratchDrawable(firstBackground);

                CustomFontTextView amount =
                        (CustomFontTextView) (view.findViewById(R.id.amount));
                CustomFontTextView scratchAmount =
                        (CustomFontTextView) (view.findViewById(R.id.scratch_amount));

                amount.setText("+" + items.get(position).amount);
                // The caption view stays hidden until the reveal callback makes it visible and
                // fills it in.
                scratchAmount.setVisibility(View.GONE);

                scratchCardLayout.setScratchEnabled(true);
                scratchCardLayout.setRevealFullAtPercent(30);
                // The width passed is 40 dp already converted to pixels for this screen.
                scratchCardLayout.setScratchWidthDip(AppUtils.dpToPx(40, ScratchCardsListActivity.this));
                // The callback keeps the card this page was created for.
                scratchCardLayout.setScratchListener(new ScratchCallbackImpl(this, position, scratchAmount));
                Handler handler = new Handler();
                // The handler belongs to the main thread that instantiates pages, so 300 ms later
                // this runs there and turns on the white background and the content container.
                handler.postDelayed(() -> {
                    scratchCardLayout.setBackgroundColor(Color.WHITE);
                    containerView.setVisibility(View.VISIBLE);
                }, 300);
                container.addView(view);
            } else {
                scratchCardLayout.setVisibility(View.INVISIBLE);
                scratchInfoCardView.setVisibility(View.VISIBLE);

                scratchInfoCardView.setView(items.get(position));

                container.addView(view);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Keeps the CardItem captured at construction, so which card it refers to does not change when
     * earlier removals shift positions; the reveal logic works from that item, not from position.
     */
    class ScratchCallbackImpl implements ScratchCallback {
        final ScratchCardPagerAdapter adapter;
        final int position;
        final CustomFontTextView amountView;
        final CardItem item;

        ScratchCallbackImpl(ScratchCardPagerAdapter adapter, int position, CustomFontTextView amountView) {
            this.adapter = adapter;
            this.position = position;
            this.amountView = amountView;
            this.item = adapter.items.get(position);
        }

        @Override
        public void onScratchStarted() {
        }

        @Override
        public void onScratchProgress(ScratchCardLayout layout, int percent) {
        }

        @Override
        public void onScratchRevealed() {
            // The index comes from matching this card's timestamp in the stored times list. It is
            // used on both parallel lists: with times [t1, t2, t3] and this card at t2, the index
            // is 1, so amount[1] and time[1] are removed and both lists are saved back.
            ArrayList<Integer> iconList = LanguageStore.getInstance(AppController.getInstance()).getScratchCardAmounts();

            // The bounds checks make a card that is not found (-1) leave a list untouched instead of
            // throwing.
            int storedIndex = LanguageStore.getInstance(AppController.getInstance()).getScratchCardTimes().indexOf(cardTimes.get(item));

            if(storedIndex >= 0 && storedIndex < iconList.size())
                iconList.remove(storedIndex);

            LanguageStore.getInstance(AppController.getInstance()).setScratchCardAmounts(iconList);

            // The times list is read again here and cut at the same index found earlier, so the
            // two lists stay aligned.
            ArrayList<Long> timesList = LanguageStore.getInstance(AppController.getInstance()).getScratchCardTimes();

            if(storedIndex >= 0 && storedIndex < timesList.size())
                timesList.remove(storedIndex);

            LanguageStore.getInstance(AppController.getInstance()).setScratchCardTimes(timesList);
            amountView.setVisibility(View.VISIBLE);
            // The caption number is SendCounter's send value plus the card amount, for example 40
            // + "10" gives 50. Integer.parseInt throws if the amount is not a plain integer.
            String captionText = ScratchCardsListActivity.this.getString(R.string.you_have_received_amount_in_linqpay,
                    SendCounter.getInstance(AppController.getInstance()).getSendValue() + Integer.parseInt(item.amount));
            amountView.setText(HtmlCompat.fromHtml(captionText, 63));

            Handler handler = new Handler();
            // The 2.5 s delay leaves the revealed caption on screen before RemoveCardTask takes
            // the card out of the pager.
            handler.postDelayed(new RemoveCardTask(this), 2500);

            Analytics.logScratchCardRevealed(ScratchCardsListActivity.this.origin);
        }
    }

    /**
     * Looks up the card's index when it runs, not when it was scheduled, and does nothing if the
     * card is no longer in the list. It removes the tab before the item so the two counts match
     * while removeItem rebuilds the tab views.
     */
    class RemoveCardTask implements Runnable {
        final ScratchCallbackImpl callback;

        RemoveCardTask(ScratchCallbackImpl callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            int index = callback.adapter.items.indexOf(callback.item);
            if(index < 0)
                return;
            ScratchCardsListActivity.this.tabLayout.removeTabAt(index);
            callback.adapter.removeItem(index);
        }
    }

    private void setupViews() {
        backButton = findViewById(R.id.back_button);
        // The adapter is set before setupWithViewPager so the tabs are created from its pages. The
        // offscreen limit equals the initial page count, so all pages stay alive.
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setPagingEnabled(false);
        pagerAdapter = new ScratchCardPagerAdapter(buildCardItems());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Called by hand because adding the listener does not report the page that is already
        // showing, so the first page would otherwise never be logged.
        pageChangeListener.onPageSelected(0);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setHorizontalScrollBarEnabled(false);

        // Custom views can only be attached after setupWithViewPager has created the tabs; their
        // count equals the adapter's.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView((pagerAdapter.createTabView(i)));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScratchCardsListActivity.this.finish();
            }
        });

        // Selecting and reselecting a tab both apply the highlighted state and store the index;
        // unselecting restores the hidden state with 16 px margins. These match the two branches
        // in createTabView.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                if (tab.getCustomView() != null) {
                    View view = tab.getCustomView().findViewById(R.id.v);
                    view.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    view.setLayoutParams(params);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    View view = tab.getCustomView().findViewById(R.id.v);
                    view.setVisibility(View.INVISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
                    params.topMargin = 16;
                    params.leftMargin = 16;
                    params.rightMargin = 16;
                    params.bottomMargin = 16;
                    view.setLayoutParams(params);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    View view = tab.getCustomView().findViewById(R.id.v);
                    view.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;
                    view.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Builds the page list in order: saved scratch cards, then the type-1 info card, then one
     * offer card. The loop condition is checked on every pass, so if more than three amounts are
     * stored, or the two list sizes differ, no scratch cards are made at all. The background icon
     * comes from the stored index, so a skipped card still uses up its icon: amounts [5, 10] with
     * times [1 hour ago, 4 days ago] give one card worth 5 with the how_to_1 background.
     */
    public ArrayList<CardItem> buildCardItems() {
        Integer[] arr = {R.drawable.ic_how_to_1, R.drawable.ic_how_to_2, R.drawable.ic_how_to_3};
        ArrayList<Integer> icons = new ArrayList<>(Arrays.asList(arr));
        ArrayList<CardItem> items = new ArrayList<>();

        ArrayList<Integer> amountList = LanguageStore.getInstance(AppController.getInstance()).getScratchCardAmounts();
        ArrayList<Long> timesList = LanguageStore.getInstance(AppController.getInstance()).getScratchCardTimes();

        for(int i = 0; i < amountList.size() && amountList.size() <= 3 && amountList.size() == timesList.size(); i++) {
            if(!isOlderThanDays(3, timesList.get(i))) {
                CardItem card = new CardItem(getString(R.string.scratch_card), "", "",
                    R.color.primaryDarkColor, 0, amountList.get(i), icons.get(i), timesList.get(i));
                cardTimes.put(card, timesList.get(i));
                items.add(card);
            }
        }

        items.add(new CardItem(getString(R.string.where_when_share),
                getString(R.string.heres_how_linq_works), "",R.color.fsLike, 1));

        // A random value of 0 adds a type 2 card, 1 adds a type 3 card, and 2 or any other value
        // adds a type 4 card.
        switch (SendCounter.randomInRange(0,  3)) {
            case 1:
                items.add(new CardItem(getString(R.string.claim_free_offers), getString(R.string.explore_offers),
                        getString(R.string.view_offers), R.color.darkOrangeColor, 3));
                break;
            case 2:
                items.add(new CardItem(getString(R.string.claim_free_offers), getString(R.string.explore_deals),
                        "", R.color.deepskyblue, 4));
                break;
            case 0:
                items.add(new CardItem(getString(R.string.claim_free_offers), getString(R.string.claim_deal),
                        getString(R.string.view_linq_deals), R.color.primaryColor, 2));
                break;
            default:
                items.add(new CardItem(getString(R.string.claim_free_offers), getString(R.string.explore_deals),
                        "", R.color.deepskyblue, 4));
                break;

        }


        return items;
    }

    /**
     * Converts the elapsed milliseconds to whole hours (the fraction is dropped) and checks
     * whether that exceeds days × 24. With days = 3, 72 h 59 min gives 72, which is not older,
     * while 73 h is older. A timestamp in the future gives a negative difference and counts as not
     * older.
     */
    public boolean isOlderThanDays(int days, long serverTime) {
        long diff = System.currentTimeMillis() - serverTime;
        long minutes = TimeUnit.MILLISECONDS.toHours(diff);

        return minutes > days*24;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            this.origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        if(this.origin == null)
            this.origin = "MagicBox";

        setContentView(R.layout.activity_scratchcards);

        // Render the scratch cover once per card background and reuse the bitmaps
        View first = LayoutInflater.from(this).inflate(2131558955, null, false);
        // The cast requires the container view in the inflated layout to be a ConstraintLayout.
        ConstraintLayout firstView = (ConstraintLayout)first.findViewById(R.id.container);
        // One inflated view is reused: its background is swapped and captured three times, and
        // each capture is drawn into its own bitmap, so later swaps do not change earlier covers.
        // The screen width is passed as both width and height.
        firstView.setBackground((ResourcesCompat.getDrawable(getResources(), R.drawable.ic_how_to_1, null)));
        firstBackground =
                new BitmapDrawable(getResources(),
                        captureViewBitmap(first, AppUtils.getScreenWidth(), AppUtils.getScreenWidth()));

        firstView.setBackground((ResourcesCompat.getDrawable(getResources(), R.drawable.ic_how_to_2, null)));
        secondBackground =
                new BitmapDrawable(getResources(),
                        captureViewBitmap(first, AppUtils.getScreenWidth(), AppUtils.getScreenWidth()));

        firstView.setBackground((ResourcesCompat.getDrawable(getResources(), R.drawable.ic_how_to_3, null)));
        thirdBackground =
                new BitmapDrawable(getResources(),
                        captureViewBitmap(first, AppUtils.getScreenWidth(), AppUtils.getScreenWidth()));

        // Runs last because the pages built here take the three covers rendered above.
        setupViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 and 0 turns off the transition animation when the activity pauses.
        overridePendingTransition(0,0);
    }

    /**
     * Measures the view at exactly bitmapWidth with unbounded height, lays it out, and draws it
     * into an ARGB_8888 bitmap of the measured size. The layout height scales the measured height
     * by width divided by height, so with equal arguments, as in onCreate, a measured 800 stays
     * 800. Any exception is printed and returns null.
     */
    public Bitmap captureViewBitmap(View view, int bitmapWidth, int bitmapHeight) {
        try {
            view.measure(View.MeasureSpec.makeMeasureSpec(bitmapWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int height = (int) ((view.getMeasuredHeight() * 1.0f * bitmapWidth) / bitmapHeight);
            view.layout(0, 0, bitmapWidth, height);

            Logger.log("fatal", "loadBitmapFromView : " + view.getMeasuredWidth() + ", " + bitmapWidth + ", bitmapWidth : " + bitmapHeight);

            Bitmap b = Bitmap.createBitmap( view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            view.draw(canvas);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
