/*
 * Shows a guide screen for auto-reply. onCreate reads an origin from the launching intent, builds
 * the views, then records one event both in the local store and in analytics. Its two buttons
 * either track the origin and open SetUpAutoReplyDialogActivity, or close the screen. The activity
 * stays registered on the default EventBus from onCreate to onDestroy, and a ToastStub posted
 * there finishes it on the main thread.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import app.database.LocalDataStore;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartReplyGuide2Activity extends BaseActivity {
   private String origin;

   private void setupViews() {
      ShopInfo shop = AppUtils.createDefaultListing();
      ProfilePicOrNameView picView = this.findViewById(2131362125);
      ImageView iv = this.findViewById(2131362742);
      // Glide loads the owner image only when a URL exists; otherwise the same placeholder
      // drawable is set directly, so the view never stays blank.
      if (!TextUtils.isEmpty(shop.getOwnerInfo().getImageUrl())) {
         Glide.with(iv.getContext()).load(shop.getOwnerInfo().getImageUrl()).apply((new RequestOptions()).placeholder(2131231042)).into(iv);
      } else {
         iv.setImageResource(2131231042);
      }

      this.findViewById(2131361971).setOnClickListener((view) -> {
         onAutoReplyClick(view);
      });
      this.findViewById(2131362737).setOnClickListener((view) -> {
         onCloseClick(view);
      });
   }

   private void onAutoReplyClick(View v) {
      Analytics.trackSmartReplyClick(this.origin);
      this.startActivity(new Intent(this, SetUpAutoReplyDialogActivity.class));
   }

   private void onCloseClick(View v) {
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(2131558552);
      EventBus.getDefault().register(this);
      if (this.getIntent() != null && this.getIntent().hasExtra("EXTRA_ORIGIN")) {
         this.origin = this.getIntent().getStringExtra("EXTRA_ORIGIN");
      }

      // A missing extra and an empty extra both fall back to "ARSuggestion", so origin is never
      // empty when setupViews, tracking or the event below read it.
      if (TextUtils.isEmpty(this.origin)) {
         this.origin = "ARSuggestion";
      }

      this.setupViews();
      // The LocationRecord carries the event: address holds the origin and city/country hold the
      // event name. The same record feeds both the local save and the analytics call, so the
      // Origin property and the event name always match.
      LocationRecord record = new LocationRecord();
      record.setAddress(this.origin);
      record.setCity("ar_know_more");
      record.setCountry("ar_know_more");
      LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);
      HashMap<String, String> props = new HashMap<>();
      props.put("Origin", record.getAddress());
      Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), props);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      EventBus.getDefault().unregister(this);
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onEventMainThread(ToastStub event) {
      // Guarded so that a ToastStub arriving while the screen is already finishing does not call
      // finish a second time.
      if (!this.isFinishing()) {
         this.finish();
      }

   }

   /**
    * A second subscriber for the same event type, delivered on the posting thread, which does
    * nothing.
    */
   @Subscribe
   public void onEvent(ToastStub event) {
   }
}
