/*
 * Routes a tapped notification, showing only a tinted spinner. onCreate reads the notification
 * type and card id from the intent, and handleNotification picks a branch by type. The festival
 * branch loads the festival carousel, looks the card up by id and opens
 * FestivalCarouselCardActivity. The daily-thoughts branch does the same with today's thought, but
 * only in a morning window. Every path ends in finish(), either at once, in a network callback or
 * in onActivityResult once the daily carousel returns.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BannerData;
import com.i2e1.taltenia.cards.model.BannerGroup;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.cards.model.GreetingsBundle;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DailyGreetings;
import com.i2e1.taltenia.share.FestivalGreetings;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationHandlerTransparentActivity extends AppCompatActivity {
  
  private ProgressBar progressBar;
  
  /**
   * A missing extra leaves this null; equals(null) on the type values is false, so the activity
   * then just finishes.
   */
  private String notificationType = "";
  /**
   * Stays -1 when the extra is absent; it is only used for the festival lookup, whose result is
   * null-checked before use.
   */
  private long cardId = -1;
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_general_handler);
    
    if (getIntent() != null) {
      notificationType = getIntent().getStringExtra("EXTRA_NOTIFICATION_TYPE");
      cardId = getIntent().getLongExtra("EXTRA_CARD_ID", -1);
    }
    
    handleNotification();
  }
  
  
  
  private void handleNotification() {
    progressBar = findViewById(R.id.progress_bar);
    // SRC_IN keeps the spinner's shape and replaces its colour with the primary colour.
    progressBar.getIndeterminateDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
    
    if (ActionType.SHARE_FESTIVAL_LINQ_CAROUSEL.getValue().equals(notificationType)) {
      WebRequestUtils.loadFestivalCarousel(new WebRequestUtils.ResponseCallback() {
        @Override
        public void onSuccess(String responseString) {
          // A response can arrive after the activity is already finishing; then nothing is
          // started.
          if(isFinishing()) {
            return;
          }
          
          BoardCard card = FestivalGreetings.findGreetingById(cardId);
          
          // The type check guards the casts below, so only a carousel card's data is read as a
          // BannerGroup and its template data as CardContent.
          if (card != null && card.type == ActionType.SHARE_FESTIVAL_LINQ_CAROUSEL) {
            GreetingsBundle item = new GreetingsBundle();
            item.cardId = card.cardId;
            item.clientCardId = card.clientCardId;
            
            ArrayList<BannerData> cards = ((BannerGroup) card.getData()).banners;
            item.items.clear();
            item.items.addAll(cards);
            // itemIds is kept parallel to items, one entry per banner, each the template's title;
            // three banners give three copies of that title.
            item.itemIds.clear();
            String itemId = ((CardContent) card.getTemplateData()).title;
            for (int i = 0; i < item.items.size(); i++) {
              item.itemIds.add(itemId);
            }
            
            Intent intent = new Intent(NotificationHandlerTransparentActivity.this, FestivalCarouselCardActivity.class);
            intent.putExtra("EXTRA_FESTIVAL_ITEM", item);
            intent.putExtra("EXTRA_ORIGIN", "MagicBox");
            
            startActivity(intent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
          }
          
          // Runs whether or not a matching card was found, so a missing card closes the screen
          // without a message.
          finish();
        }
        
        @Override
        public void onFailure(String error) {
          AppUtils.showToast(NotificationHandlerTransparentActivity.this, "Something went wrong");
          finish();
        }
      });
    } else if (ActionType.DAILY_THOUGHTS_CAROUSEL.getValue().equals(notificationType)) {
  
      // The window is today from 06:00:00 to 09:00:00 local time, both ends inclusive: a tap at
      // 08:30 loads the carousel, one at 09:30 just finishes.
      Calendar startTime = Calendar.getInstance();
      startTime.set(Calendar.HOUR_OF_DAY, 6);
      startTime.set(Calendar.MINUTE, 0);
      startTime.set(Calendar.SECOND, 0);
  
      Calendar endTime = Calendar.getInstance();
      endTime.set(Calendar.HOUR_OF_DAY, 9);
      endTime.set(Calendar.MINUTE, 0);
      endTime.set(Calendar.SECOND, 0);
  
      Calendar curr = Calendar.getInstance();
  
      if ((curr.getTimeInMillis() >= startTime.getTimeInMillis()) && (curr.getTimeInMillis() <= endTime.getTimeInMillis())) {
        
        WebRequestUtils.loadDailyThoughtsCarousel(new WebRequestUtils.ResponseCallback() {
          @Override
          public void onSuccess(String responseString) {
            if(isFinishing()) {
              return;
            }
            
            BoardCard card = DailyGreetings.getTodayThought();
            
            if (card != null && card.type == ActionType.DAILY_THOUGHTS_CAROUSEL) {
              GreetingsBundle item = new GreetingsBundle();
              item.cardId = card.cardId;
              item.clientCardId = card.clientCardId;
              // Only this branch sets greetingType; the festival bundle leaves it as constructed.
              item.greetingType = "DailyGreeting";
              
              ArrayList<BannerData> cards = ((BannerGroup) card.getData()).banners;
              
              item.items.clear();
              item.items.addAll(cards);
              item.itemIds.clear();
              for (int i = 0; i < item.items.size(); i++) {
                // Every banner gets the same fixed label, keeping itemIds the same length as
                // items.
                item.itemIds.add("Daily Greeting");
              }
              
              Intent intent = new Intent(NotificationHandlerTransparentActivity.this, FestivalCarouselCardActivity.class);
              intent.putExtra("EXTRA_FESTIVAL_ITEM", item);
              intent.putExtra("EXTRA_ORIGIN", "MagicBox");
              // Started for a result and without finish(), so this activity stays beneath the
              // carousel until onActivityResult closes it.
              startActivityForResult(intent, 1);
              overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
              
            } else {
              finish();
            }
            
            
          }
          
          @Override
          public void onFailure(String error) {
            finish();
          }
        });
      } else {
        finish();
      }
    } else {
      finish();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any request code and result close the handler, whichever activity returned.
    Logger.logFatal("NotificationHandlerTransparentActivity onActivityResult");
    finish();
  }
  
}
