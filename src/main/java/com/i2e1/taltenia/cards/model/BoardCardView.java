/*
 * A FrameLayout that hosts a CardTemplateView2 for a fixed card loaded from a raw JSON resource.
 * On bind it may also swap a DailyGreetingFragment into the linqBoard container. The template view
 * is shown or hidden according to the SmartAlertPrefs reminder-retry flag, and this is recomputed
 * on every bind and whenever a SaveStub event arrives on the main thread. The view is registered
 * with the default EventBus only while attached to a window, so events reach it only during that
 * span.
 */
package com.i2e1.taltenia.cards.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DailyGreetReminderGuideActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.SaveStub;
import com.taltenia.fragments.DailyGreetingFragment;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.widget.CardTemplateView2;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardCardView extends FrameLayout {
    /**
     * Built once per view instance from the raw resource. It stays null if the JSON fails to
     * parse, and the template view then remains hidden.
     */
    BoardCard arFixItem = getARFixBoardItem();

    private CardTemplateView2 templateView;
    private BoardCard card;
    private FragmentManager fragmentManager;

    public BoardCardView(Context context, int boardWidth, FragmentManager fragmentManager) {
        super(context);
        this.fragmentManager = fragmentManager;
        inflateLayout();
    }

    private void inflateLayout() {
        View view = inflate(getContext(), R.layout.view_card_template, null);
        addView(view);

        templateView = view.findViewById(R.id.template_view);
    }

    /**
     * Opens the reminder guide activity with EXTRA_HAS_UI set to false and origin "Board"; it
     * serves as the fixed card's click handler.
     */
    private void openGuideActivity(View view) {
        Intent i = new Intent(getContext(), DailyGreetReminderGuideActivity.class);
        i.putExtra("EXTRA_HAS_UI", false);
        i.putExtra("EXTRA_ORIGIN", "Board");
        getContext().startActivity(i);
    }

    /**
     * The fixed card is bound and shown only when a reminder retry is due and the card parsed.
     * Otherwise the template view is set to GONE and takes no layout space.
     */
    private void refreshVisibility() {
        if (SmartAlertPrefs.getInstance(AppController.getInstance()).isReminderRetryDue() && arFixItem != null) {
            templateView.setVisibility(View.VISIBLE);
            templateView.bind(arFixItem, view -> openGuideActivity(view));
        } else {
            templateView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the fixed card with fixedOnly true, so no loadLater flag is taken from the resource.
     * A JSONException yields null.
     */
    private BoardCard getARFixBoardItem() {
        BoardCard item = null;
        try {
            String rawStrObj = AppUtils.readRawResourceText(AppController.getInstance(), R.raw.arfixitem_v1);
            JSONObject object = new JSONObject(rawStrObj);
            item = new BoardCard(object, true);
        } catch (JSONException e) {
        }
        return item;
    }

    public void bind(BoardCard item, View.OnClickListener listener) {
        this.card = item;
        // The window runs from 6:00:00 to 9:00:00 local time today, inclusive at both ends.
        // Milliseconds are not cleared, so both bounds keep the current millisecond: at 07:30
        // isInRange is true, and at 09:05 it is false.
        Calendar currentCalendar = Calendar.getInstance();

        //morning 6:00:00 AM
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, 6);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);

        //morning 9:00:00 AM
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, 9);
        endCalendar.set(Calendar.MINUTE, 0);
        endCalendar.set(Calendar.SECOND, 0);

        boolean isInRange = false;

        if (currentCalendar.getTimeInMillis() >= startCalendar.getTimeInMillis() && currentCalendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {
            isInRange = true;
        }

        // The fragment is swapped in only for a daily-thoughts card, and only during the morning
        // window or when no daily greeting reminder is set.
        if (isInRange || !AppPreferences.getInstance(AppController.getInstance()).isDailyGreetingReminderSet()) {
            if (card != null && card.template == TemplateType.TEMPLATE_DAILY_THOUGHTS) {
                // Committing after the manager has saved its state or been destroyed would throw
                // IllegalStateException, so the transaction is skipped in those cases.
                if (getContext() != null && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
                    DailyGreetingFragment fragment = new DailyGreetingFragment();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.linqBoard, fragment);
                    transaction.commit();
                }
            }
        }
        // Runs on every bind, whichever branch above was taken.
        refreshVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach ties the subscription to the window
        // lifetime. EventBus throws on a second registration of the same subscriber, so this
        // pairing relies on attach and detach alternating.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SaveStub event) {
        if (templateView != null) {
            refreshVisibility();
        }
    }
}
