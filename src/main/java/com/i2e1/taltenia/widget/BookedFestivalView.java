/*
 * Shows a booked-festival card with a title, an image and a countdown to a deadline taken from the
 * bound card. bind stores the deadline and marks the timer running. onAttachedToWindow posts the
 * ticker at once, and the ticker reposts itself through the shared Handler until the deadline
 * passes; it then calls the expire listener and clears the timer. Ticks start only on attach, so
 * bind must run before the view is attached for the countdown to begin. onDetachedFromWindow drops
 * pending ticks but leaves timerRunning set, so a later attach resumes the countdown.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.cards.model.TextStyleTemplate;
import com.i2e1.taltenia.cards.model.TimestampData;
import com.i2e1.taltenia.share.Logger;

import java.util.Calendar;

public class BookedFestivalView extends FrameLayout {

    private BoardCard template;
    private android.view.View.OnClickListener expireListener;
    private ImageView thumbnail;
    private TextView countView;
    private TextView unitView;
    private TextView titleView;

    private Handler handler;
    /**
     * Deadline in epoch milliseconds, compared against Calendar time; -1, or any value at or below
     * zero, means there is no countdown.
     */
    private long deadline;
    private boolean timerRunning = false;

    public BookedFestivalView(Context context) {
        super(context);
        deadline = -1;
        initViews();
    }

    private void initViews() {
        View v = FrameLayout.inflate(getContext(), R.layout.layout_board_card_booked_festival, null);
        addView(v);
        thumbnail = findViewById(R.id.festivalImage);
        countView = findViewById(R.id.timeCounter);
        unitView = findViewById(R.id.timeLabel);
        titleView = findViewById(R.id.txtTitle);
        // Handler() binds to the looper of the creating thread, so ticks run on the thread that
        // built the view.
        handler = new Handler();
    }

    private void stopTimer() {
        deadline = -1;
        timerRunning = false;
    }

    // reschedules itself so the next tick lands on the boundary of the displayed unit
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (deadline <= 0) {
                stopTimer();
            } else {
                long diff = deadline - Calendar.getInstance().getTimeInMillis();
                if (diff <= 0) {
                    // The listener receives this view as its argument and fires only once, because
                    // stopTimer follows and no further tick is posted.
                    if(expireListener != null) {
                        expireListener.onClick(BookedFestivalView.this);
                    }
                    stopTimer();
                }else if (diff < 60*1000) {
                    scheduleTick((deadline - Calendar.getInstance().getTimeInMillis()) % 1000);
                } else if (diff < 60*60*1000) {
                    scheduleTick((deadline - Calendar.getInstance().getTimeInMillis()) % (60*1000));
                } else {
                    scheduleTick((deadline - Calendar.getInstance().getTimeInMillis()) % (60*60*1000));
                }
                updateCountdownText(diff);
            }
        }
    };


    private void scheduleTick(long delay) {
        Logger.logFatal("BookedFestivalTemplateView updateTimeCounter : " + delay);
        // do not schedule next time if timer is not running
        if (!timerRunning) {
            return;
        }
        handler.postDelayed(ticker, delay);
    }

    public void updateCountdownText(long millis) {
        if( (this.getContext() == null) || (countView == null)) {
            return;
        }
        if (millis <= 0) {
            countView.setText("" + 0);
            unitView.setText(getContext().getString(R.string.txt_single_line, "secs"));
        } else if (millis < 60*1000) {
            // Integer division plus one rounds a partial unit up: 500 ms shows 1 secs, 61,000 ms
            // shows 2 mins, and exactly 3,600,000 ms shows 2 hours.
            countView.setText("" + (millis / 1000 + 1));
            unitView.setText(getContext().getString(R.string.txt_single_line, "secs"));
        } else if (millis < 60*60*1000) {
            countView.setText("" + (millis / (1000 * 60) + 1));
            unitView.setText(getContext().getString(R.string.txt_single_line, "mins"));
        } else {
            countView.setText("" + (millis / (1000 * 60 * 60) + 1));
            unitView.setText(getContext().getString(R.string.txt_single_line, "hours"));
        }
    }

    public void bind(BoardCard template, View.OnClickListener expireListener) {
        this.template = template;
        this.expireListener = expireListener;

        // Only booked-festival cards fill the view; any other card leaves the views and the timer
        // as they were.
        if((template != null) && (template.template == TemplateType.TEMPLATE_CARD_BOOKED_FESTIVAL)) {
            TextStyleTemplate item = (TextStyleTemplate) template.getTemplateData();
            titleView.setText(item.text);
            try {
                // A colour string that Color.parseColor rejects is ignored, and the current text
                // colour stays.
                titleView.setTextColor(Color.parseColor(item.textColor));
            } catch (Exception ex) {}

            if(!TextUtils.isEmpty(item.subtitle)) {
                // The image URL comes from the subtitle field. Integer.MIN_VALUE is Glide's
                // original-size value, so the image loads at its source dimensions without
                // transformation.
                Glide.with(getContext())
                        .load(item.subtitle)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.festive_dress_template_placeholder)
                                .dontTransform()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .override(Integer.MIN_VALUE))
                        .into(thumbnail);
            } else {
                thumbnail.setImageResource(R.drawable.festive_dress_template_placeholder);
            }

            // getData is cast to TimestampData, so a booked-festival card must carry that data
            // type.
            deadline = ((TimestampData)template.getData()).timestamp;
            timerRunning = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.logFatal("BookedFestivalTemplateView onAttachedToWindow");
        scheduleTick(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.logFatal("BookedFestivalTemplateView onDetachedFromWindow");
        if(handler != null) {
            handler.removeCallbacks(ticker);
        }
    }
}
