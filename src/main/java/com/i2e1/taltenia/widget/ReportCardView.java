/*
 * Shows a report card with a two-digit count and a label for page views, reviews or claps, read
 * from app preferences. bind stores the card and click listener and, for a REPORTS_ACTION card,
 * fills the card through bindAction using the card's own action. While attached, the view also
 * receives NameHolder events from the default EventBus on the main thread and passes their name to
 * bindAction, which refreshes only a card whose action matches. The constructor's type picks one
 * of two layouts, and both must define the ids looked up in initViews.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.NameHolder;
import com.i2e1.taltenia.model.PageViewStats;
import com.i2e1.taltenia.model.Stats;
import com.i2e1.taltenia.model.ViewStats;
import com.i2e1.taltenia.cards.model.ActionTheme;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.cards.model.ViewData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportCardView extends FrameLayout {

    private View rootView;

    private CustomFontTextView countView;
    private CustomFontTextView labelView;
    private CustomFontTextView titleView;
    private CustomFontTextView subtitleView;

    private CardView cardView;

    private int type = 0;

    public ReportCardView(Context context, int type) {
        super(context);
        this.type = type;
        initViews();
    }

    private void initViews() {

        View root;

        // 1 selects report_template_2; any other value selects report_template_1.
        if (this.type == 1) {
            root = FrameLayout.inflate(getContext(), R.layout.report_template_2, null);
        } else {
            root = FrameLayout.inflate(getContext(), R.layout.report_template_1, null);
        }

        addView(root);

        rootView = root.findViewById(R.id.item_container);

        countView = rootView.findViewById(R.id.count);

        labelView = rootView.findViewById(R.id.label);

        titleView = rootView.findViewById(R.id.title);

        subtitleView = rootView.findViewById(R.id.subtitle);

        cardView = rootView.findViewById(R.id.parent_card);

    }

    private BoardCard data;

    private OnClickListener clickListener;

    /**
     * This method works on the stored card and listener, so it does nothing until bind has stored
     * a REPORT_1 or REPORT_2 card. For a REPORTS_ACTION card the action must equal the card's own.
     * Cards of other types skip that check and get the theme and listener, but their counters
     * change only for the three action names below.
     */
    private void bindAction(String action) {


        if (data != null && (data.template == TemplateType.TEMPLATE_REPORT_1 || data.template == TemplateType.TEMPLATE_REPORT_2)) {

            if (data.hasValidType() && data.type == ActionType.REPORTS_ACTION) {

                ViewData act = (ViewData) data.getData();

                // Only the card whose action matches the requested one is refreshed
                if (TextUtils.isEmpty(action) || !action.equals(act.action)) {

                    return;

                }

            }

            // The cast assumes these templates carry ActionTheme data. Empty theme fields keep
            // whatever was shown before.
            ActionTheme t = (ActionTheme) data.getTemplateData();

            if (!TextUtils.isEmpty(t.title)) {
                titleView.setText(HtmlCompat.fromHtml(t.title, 63));
            }

            if (!TextUtils.isEmpty(t.subtitle)) {
                subtitleView.setText(HtmlCompat.fromHtml(t.subtitle, 63));
            }

            if (!TextUtils.isEmpty(t.color)) {
                cardView.setCardBackgroundColor(Color.parseColor(t.color));
            }

            // Each action picks its shortest window with a non-zero count: now or the last two
            // hours, then today, then the total.
            if ("view".equals(action)) {

                PageViewStats viewStats = AppController.getAppPreferences().getViewsTracking();

                if (viewStats.pageViewsLast2Hours > 0) {

                    // Counts under 10 get a leading zero, so 7 shows as "07" and 12 as "12". Only
                    // positive counts reach this line.
                    countView.setText("" + (viewStats.pageViewsLast2Hours >= 10 ? "" : "0") + viewStats.pageViewsLast2Hours + "");

                    labelView.setText(getContext().getString(R.string.reports_label_now));

                } else if (viewStats.pageViewsToday > 0) {

                    countView.setText("" + (viewStats.pageViewsToday >= 10 ? "" : "0") + viewStats.pageViewsToday + "");

                    labelView.setText(getContext().getString(R.string.reports_label_today));

                } else if (viewStats.pageViews > 0) {

                    countView.setText("" + (viewStats.pageViews >= 10 ? "" : "0") + viewStats.pageViews + "");

                    labelView.setText(getContext().getString(R.string.reports_label_total));

                } else {

                    // With no page views the count shows str_0, while the review and clap branches
                    // use str_0p.
                    countView.setText(getContext().getString(R.string.str_0));

                    labelView.setText(getContext().getString(R.string.reports_label_total));

                }

            } else if ("review".equals(action)) {

                Stats reviewStats = AppController.getAppPreferences().getReviewsTracking();

                if (reviewStats.now > 0) {

                    countView.setText("" + (reviewStats.now >= 10 ? "" : "0") + reviewStats.now + "");
                    labelView.setText(getContext().getString(R.string.reports_label_now));

                } else if (reviewStats.today > 0) {

                    countView.setText("" + (reviewStats.today >= 10 ? "" : "0") + reviewStats.today + "");
                    labelView.setText(getContext().getString(R.string.reports_label_today));

                } else if (reviewStats.total > 0) {

                    countView.setText("" + (reviewStats.total >= 10 ? "" : "0") + reviewStats.total + "");
                    labelView.setText(getContext().getString(R.string.reports_label_total));

                } else {

                    countView.setText(getContext().getString(R.string.str_0p));

                    labelView.setText(getContext().getString(R.string.reports_label_total));

                }

            } else if ("clap".equals(action)) {

                ViewStats clapStats = AppController.getAppPreferences().getClapsTracking();

                if (clapStats.now > 0) {

                    countView.setText("" + (clapStats.now >= 10 ? "" : "0") + clapStats.now + "");
                    labelView.setText(getContext().getString(R.string.reports_label_now));

                } else if (clapStats.today > 0) {

                    countView.setText("" + (clapStats.today >= 10 ? "" : "0") + clapStats.today + "");
                    labelView.setText(getContext().getString(R.string.reports_label_today));

                } else if (clapStats.total > 0) {

                    countView.setText("" + (clapStats.total >= 10 ? "" : "0") + clapStats.total + "");
                    labelView.setText(getContext().getString(R.string.reports_label_total));

                } else {

                    countView.setText(getContext().getString(R.string.str_0p));

                    labelView.setText(getContext().getString(R.string.reports_label_total));

                }

            }

            // The listener is set only after the theme and counts. A non-matching action returns
            // early and sets nothing.
            cardView.setOnClickListener(clickListener);


        }

    }

    /**
     * card must be non-null, because unlike bindAction this method reads it without a check. Cards
     * that aren't REPORTS_ACTION are stored but stay unfilled until a NameHolder event reaches
     * bindAction.
     */
    public void bind(BoardCard card, OnClickListener click) {

        data = card;

        clickListener = click;

        if (data.hasValidType() && data.type == ActionType.REPORTS_ACTION) {

            ViewData act = (ViewData) data.getData();

            bindAction(act.action);

        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach limits updates to while the view is in
        // a window and keeps the bus from holding a detached view.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameHolder name) {

        // Null events and empty names are ignored. Any other name goes to bindAction, which checks
        // it against the bound card.
        if (name != null && !TextUtils.isEmpty(name.name)) {

            bindAction(name.name);

        }

    }

}
