/*
 * Shows three page-view counters read from the app preferences: the last two hours, today and
 * overall. The counters refresh when an EventBus NameHolder event named "view" arrives on the main
 * thread. bind stores the card and listener, then fills the counters. The view registers with
 * EventBus on attach and unregisters on detach, so refreshes happen only while it is on screen.
 * Taps on the three counter cards and the show-all view are passed to the bound listener along
 * with the tapped view.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.NameHolder;
import com.i2e1.taltenia.model.PageViewStats;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.PerformanceReportCard;
import com.i2e1.taltenia.cards.model.TemplateType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PerformanceReportView extends FrameLayout implements android.view.View.OnClickListener {

    private CustomFontTextView firstStatView;
    private CustomFontTextView secondStatView;
    private CustomFontTextView thirdStatView;
    private android.view.View actionView;

    private BoardCard template;
    private android.view.View.OnClickListener clickListener;
    private CardView firstCard;
    private CardView secondCard;
    private CardView thirdCard;

    public PerformanceReportView(Context context, int position, FragmentManager f) {
        super(context);
        initViews();
    }

    private void initViews() {
        android.view.View v = FrameLayout.inflate(getContext(), R.layout.layout_board_card_performance_report, null);
        addView(v);
        firstStatView = v.findViewById(R.id.firstValue);
        secondStatView = v.findViewById(R.id.secondValue);
        thirdStatView = v.findViewById(R.id.thirdValue);
        ImageView firstIcon = v.findViewById(R.id.firstPref);
        ImageView secondIcon = v.findViewById(R.id.secondPred);
        android.view.View header = v.findViewById(R.id.textDetailsTitle);
        actionView = v.findViewById(R.id.showAll);
        RelativeLayout clickTarget = v.findViewById(R.id.placeholderView);
        firstCard = v.findViewById(R.id.firstItem);
        secondCard = v.findViewById(R.id.secondItem);
        thirdCard = v.findViewById(R.id.thirdItem);
    }

    /**
     * Does nothing unless a performance-report card is bound, so events that arrive before bind
     * change nothing.
     */
    private void updateStats() {

        if((template != null) && (template.template == TemplateType.TEMPLATE_CARD_PERFORMANCE_REPORT)) {
            PerformanceReportCard item = (PerformanceReportCard) template.getTemplateData();
            PageViewStats pageViews = AppController.getAppPreferences().getPageViewStats();
            // without any page views yet every counter shows "01"
            if(pageViews.pageViews <= 0) {
                firstStatView.setText(((pageViews.pageViewsLast2Hours < 10) ? "0" : "") + "1");
                secondStatView.setText(((pageViews.pageViewsToday < 10) ? "0" : "") + "1");
                // In this branch pageViews is at most zero, so the third counter always shows
                // "01".
                thirdStatView.setText(((pageViews.pageViews >= 10) ? "" : "0") + "1");
            } else {
                // Counts under 10 get a leading zero, so 7 shows as "07" and 12 as "12"; the total
                // follows the same rule, written as >= 10.
                firstStatView.setText(((pageViews.pageViewsLast2Hours < 10) ? "0" : "") + pageViews.pageViewsLast2Hours + "");
                secondStatView.setText(((pageViews.pageViewsToday < 10) ? "0" : "") + pageViews.pageViewsToday + "");
                thirdStatView.setText(((pageViews.pageViews >= 10) ? "" : "0") + pageViews.pageViews + "");
            }

            // The listeners are set on every bind, and this view routes them through onClick.
            actionView.setOnClickListener(this);
            firstCard.setOnClickListener(this);
            secondCard.setOnClickListener(this);
            thirdCard.setOnClickListener(this);
        }
    }

    public void bind(BoardCard template, android.view.View.OnClickListener clickListener) {
        this.template = template;
        this.clickListener = clickListener;
        updateStats();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration pairs with the unregister in onDetachedFromWindow; EventBus rejects a
        // second registration of the same subscriber, so each attach needs a matching detach.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(android.view.View v) {
        // Only the three counter cards and the show-all view reach the listener; taps on any other
        // id are ignored.
        switch (v.getId()) {
            case R.id.firstItem:
            case R.id.secondItem:
            case R.id.thirdItem:
            case R.id.showAll:
                if(clickListener != null) {
                    clickListener.onClick(v);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameHolder holder) {
        // Only the event named "view" triggers a refresh, which re-reads the stats from
        // preferences.
        if((holder != null) && (!TextUtils.isEmpty(holder.name)) && "view".equals(holder.name)) {
            updateStats();
        }
    }

}
