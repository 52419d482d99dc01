/*
 * Opens a board card from a notification without showing a screen of its own. onCreate reads the
 * board type, card type, card id and origin from the intent. With no positive board type it
 * closes; when preferences show no cards stored for that board, it syncs them first.
 * openCardAndFinish then looks the card up locally, by id when the id is positive and otherwise by
 * board and card type. If the card is found it starts CardsTaskHandlerActivity with it, and in
 * every case it finishes.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.share.WebRequestUtils;

import app.database.LocalDataStore;

/**
 * Activity to handle and open Card from Notification.
 */
public class CardHandlerTransparentActivity extends AppCompatActivity {


    /**
     * These defaults hold only when there is no intent; getStringExtra returns null for a missing
     * extra, which replaces the defaults.
     */
    private int boardType = -1;
    private String cardType = ActionType.UNKNOWN.getValue();
    private long cardId = -1;
    private String originTag = "ORIGIN_NOTIFICATION";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_handler_transparent_layout);

        tintProgressBar();

        if (getIntent() != null) {
            this.boardType = getIntent().getIntExtra("EXTRA_BOARD_TYPE", -1);
            this.cardType = getIntent().getStringExtra("EXTRA_CARD_TYPE");
            this.cardId = getIntent().getLongExtra("EXTRA_CARD_ID", -1);
            this.originTag = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        if (this.boardType <= 0) {
            finish();
        } else if (!AppController.getAppPreferences().hasBoardCards(this.boardType)) {

            // Success and failure both continue, so a failed sync still falls back to the local
            // store.
            WebRequestUtils.syncCardEvents(this.boardType, new WebRequestUtils.ResponseCallback() {
                @Override
                public void onSuccess(String posts) {

                    openCardAndFinish();
                }

                @Override
                public void onFailure(String error) {

                    openCardAndFinish();
                }
            });
        } else {
            openCardAndFinish();
        }

    }

    private void tintProgressBar(){

        int colorId = R.color.colorLinqReaction;
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        Drawable drawable = progressBar.getIndeterminateDrawable();
        drawable.setColorFilter(ResourcesCompat.getColor(getResources(), colorId, null), PorterDuff.Mode.SRC_IN);
    }

    private void openCardAndFinish() {

        // The sync callback can arrive after the activity is closing, and this check stops a start
        // from happening then.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        BoardCard boardCardItemFromCardId;
        if(cardId > 0 ) {
            boardCardItemFromCardId = LocalDataStore
                    .getInstance(AppController.getInstance())
                    .getBoardCardById(this.cardId);
        } else {
            boardCardItemFromCardId = LocalDataStore
                    .getInstance(AppController.getInstance())
                    .getBoardCardByType(this.boardType, this.cardType);
        }

        if (boardCardItemFromCardId != null) {

            // start the Task handler Activity
            Intent taskHandlerHeader = new Intent(this, CardsTaskHandlerActivity.class);
            taskHandlerHeader.putExtra("EXTRA_ORIGIN", this.originTag);
            taskHandlerHeader.putExtra("EXTRA_CARD_ITEM", boardCardItemFromCardId);
            startActivity(taskHandlerHeader);
        }

        finish();
    }
}
