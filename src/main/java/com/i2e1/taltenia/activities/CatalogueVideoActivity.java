/*
 * Plays the video attached to a BoardCard whose data is an ActionTemplate, and offers share or
 * edit actions around it. onCreate places a VideoPlayerFragment in the container with the action's
 * video URL, binds the overlay buttons and records a card view event. The action's priority
 * decides what happens next. With 0, the more button opens an options dialog; with any other
 * value, it shares directly. With 1, the end of playback opens a dialog once. Every dialog action
 * ends in shareVideo or editCatalogue. Both resolve the shop by the action's linqId and fall back
 * to the latest active listing.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.exoplayer.PlayerEndListener;
import com.i2e1.exoplayer.VideoPlayerFragment;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ActionTemplate;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.TimedRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import app.database.LocalDataStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueVideoActivity extends BaseActivity
{

	View          moreButton;
	View          backButton;
	View          shareButton;
	/**
	 * Filled only in onCreate's extras branch; every handler casts its data to ActionTemplate
	 * without checking.
	 */
	BoardCard     boardItem;
	/**
	 * Makes the end dialog appear at most once per activity instance, even if the player reports
	 * its end again.
	 */
	boolean       playbackEnded = false;
	private String origin;

	/**
	 * Registered on the player in onAttachFragment rather than in onCreate.
	 */
	PlayerEndListener playerListener = new PlayerEndListener()
	{
		@Override
		public void onPlayerEnd()
		{
			Logger.logFatal("on Player End");
			if(playbackEnded==false)
			{
				ActionTemplate action =  (ActionTemplate) boardItem.getData();
				// Only priority 1 actions get the end dialog; for any other priority the end of
				// playback is just logged.
				if(action.priority==1)
				{
					playbackEnded = true;
					showEndDialog();
				}
			}
		}
	};

	private void onBackClicked(View view)
	{
		finish();
	}

	private void onMoreClicked(View view)
	{
		ActionTemplate action =  (ActionTemplate) boardItem.getData();
		// For example, priority 0 opens the options dialog, while 1 or 2 skip straight to the
		// share screen.
		if(action.priority==0)
			showOptionsDialog();
		else
			shareVideo();
	}

	private void onShareClicked(View view)
	{
		// The view bound as shareButton opens the info dialog, whose action button leads to
		// editCatalogue.
		showInfoDialog();
	}


	/**
	 * Catalogue Info Dialog Actions
	 * */

	private void onInfoDialogEditClicked(AlertDialog dialog,View view)
	{
		// Dismissing before navigating keeps the dialog from staying over this activity when it is
		// resumed.
		dialog.dismiss();
		editCatalogue();
	}

	/**
	 * Options Dialog Actions
	 */

	private void onOptionsDialogEditClicked(AlertDialog dialog, View view)
	{
		dialog.dismiss();
		editCatalogue();
	}


	/**
	 * End Dialog Actions
	 * */


	private void onEndDialogShareClicked(AlertDialog dialog, View view)
	{
		dialog.dismiss();
		shareVideo();
	}

	private void onEndDialogEditClicked(AlertDialog dialog, View view)
	{
		dialog.dismiss();
		editCatalogue();
	}




	// Share Video
	private void shareVideo()
	{
		// The shop comes from the local store by linqId, or from the latest active listing when
		// the store has no match.
		ActionTemplate action = (ActionTemplate) boardItem.getData();
		ShopInfo shop = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(action.linqId);
		if(shop==null)
		{
			shop = AppUtils.getLatestActiveListing();
		}
		// The listing id (as a string) and the shop name travel twice: as params and as the JSON
		// extras of the media record.
		HashMap<String, String> params = new HashMap<>();
		params.put("linq_id", "" + shop.getListingId());
		params.put("shop_name", shop.getName());

		String msg = "ShareCatalogueVideo";
		// The LocationRecord carries share metadata instead of a place: the address holds the
		// event name, and city and country hold "share".
		LocationRecord mediaRecord = new LocationRecord();
		mediaRecord.setAddress(msg);
		mediaRecord.setCity("share");
		mediaRecord.setCountry("share");

		JSONObject object = new JSONObject();
		try
		{
			object.put("linq_id", "" + shop.getListingId());
			object.put("shop_name", shop.getName());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		mediaRecord.setExtrasJson(object.toString());

		// actionUrl is used as a format string; its first specifier receives the device uuid from
		// app preferences. If it has no specifier, String.format ignores the extra argument.
		String url = String.format(action.actionUrl,AppController.getAppPreferences().getUuid());
		MediaPost mediaPost = new MediaPost();
		mediaPost.postId = shop.getListingId();
		mediaPost.name = action.caption;
		// The formatted link travels in the post's description; no media URI is attached, only the
		// "catalogue" thumbnail marker.
		mediaPost.description = url;
		mediaPost.mediaUri = null;
		mediaPost.extras = null;
		mediaPost.thumbnail = "catalogue";
		mediaPost.audience = MediaPost.PostAudience.ALL_TYPE;
		mediaPost.type = MediaPost.PostType.VELFIE;
		mediaPost.params = params;
		mediaPost.media = mediaRecord;
		mediaPost.location = null;
		AppUtils.openShareScreen(this, mediaPost);
	}

	private void showInfoDialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this, 2132017164);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(2131558660, null, false);
		builder.setView(dialogLayout);
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();

		View dialogButtonView,cancelView;


		dialogButtonView = (View) dialogLayout.findViewById(2131362298);
		cancelView = (View) dialogLayout.findViewById(2131362932);

		dialogButtonView.setOnClickListener(v -> onInfoDialogEditClicked((AlertDialog) dialog,v));
		cancelView.setOnClickListener(v->{
			dialog.dismiss();
		});



		// Failures from show are swallowed so the method carries on to size the window.
		try
		{
			dialog.show();
		}
		catch (Exception ex)
		{

		}
		// The window is resized after show, and copyFrom keeps every other attribute, so only
		// width becomes full-screen and height wraps the content.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
	}




	private void showOptionsDialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this, 2132017164);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(2131558662, null, false);
		builder.setView(dialogLayout);
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();

		View dialogButtonView,cancelView;


		dialogButtonView = (View) dialogLayout.findViewById(2131362298);
		cancelView = (View) dialogLayout.findViewById(2131362932);

		dialogButtonView.setOnClickListener(v -> onOptionsDialogEditClicked((AlertDialog) dialog,v));
		cancelView.setOnClickListener(v->{
			dialog.dismiss();
		});

		try
		{
			dialog.show();
		}
		catch (Exception ex)
		{

		}
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
	}



	/**
	 * Unlike the other two dialogs, this one offers share, edit and cancel.
	 */
	private void showEndDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, 2132017164);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(2131558665, null, false);
		builder.setView(dialogLayout);
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();

		View shareButtonView, editButtonView, cancelButtonView;

		shareButtonView = (View) dialogLayout.findViewById(2131362310);
		editButtonView = (View) dialogLayout.findViewById(2131362211);
		cancelButtonView = (View) dialogLayout.findViewById(2131362932);

		shareButtonView.setOnClickListener(v -> onEndDialogShareClicked((AlertDialog) dialog,v));
		editButtonView.setOnClickListener(v -> onEndDialogEditClicked((AlertDialog) dialog,v));
		cancelButtonView.setOnClickListener(v -> dialog.dismiss());

		try
		{
			dialog.show();
		}
		catch (Exception ex)
		{

		}
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
	}

	/**
	 * Requires setContentView to have run; onCreate calls it after the player transaction.
	 */
	private void bindViews()
	{

		moreButton = findViewById(2131362215);
		backButton = findViewById(2131362706);
		shareButton = findViewById(2131362780);


		backButton.setOnClickListener(v -> onBackClicked(v));
		shareButton.setOnClickListener(v -> onShareClicked(v));
		moreButton.setOnClickListener(v -> onMoreClicked(v));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131558454);
		// Without extras there is no board item to play, so the activity closes.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			origin = getIntent().getStringExtra("EXTRA_ORIGIN");
			// An empty or missing origin is reported to analytics as "ShareCatalogueVideo".
			if(TextUtils.isEmpty(origin)) origin = "ShareCatalogueVideo";

			boardItem = getIntent().getParcelableExtra("EXTRA_BOARD_ITEM");
			ActionTemplate action =  (ActionTemplate) boardItem.getData();

			Bundle args = new Bundle();
			// These keys are what VideoPlayerFragment reads; the player's own audio and video
			// controls are hidden.
			args.putString("action", "com.i2e1.taltenia.action.VIEW");
			args.putString("data", action.media.videoUrl);
			args.putBoolean("showAudioVideoControls", false);

			Fragment fragment = new VideoPlayerFragment();
			fragment.setArguments(args);

			// The commit is asynchronous, so the end listener is attached later in
			// onAttachFragment, not here.
			FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
			fm.replace(R.id.container, fragment);
			fm.commit();

			bindViews();

			Analytics.trackViewAssetsBasic(origin, "catalogue video", "none");
			// A card event is stored each time onCreate runs with extras, including after the
			// activity is recreated.
			TimedRecord record  = new TimedRecord(boardItem.clientCardId,boardItem.cardId,1);
			LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(record);
		}
		else
		{
			finish();
		}
	}

	/**
	 * Opens the edit section for the EDIT_CATALOGUE action on the resolved listing, tagged with
	 * the ShareCatalogueVideo origin.
	 */
	private void editCatalogue()
	{
		ActionTemplate action = (ActionTemplate) boardItem.getData();

		ShopInfo shop = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(action.linqId);

		ShopInfo myShop = shop;
		if (myShop == null)
		{
			myShop = AppUtils.getLatestActiveListing();
		}
		int listingId = myShop.getListingId();

		AppUtils.openEditSection(this, listingId, ActionType.EDIT_CATALOGUE.getValue(),"ShareCatalogueVideo");
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		Logger.log("fatal","onAttachFragment : "+fragment);

		// Attaching the listener here also covers a player fragment that the fragment manager
		// restores after recreation.
		if (fragment instanceof VideoPlayerFragment)
		{
			VideoPlayerFragment videoPlayer = (VideoPlayerFragment) fragment;
			videoPlayer.setPlayerEndListener(playerListener);
		}
	}
}
