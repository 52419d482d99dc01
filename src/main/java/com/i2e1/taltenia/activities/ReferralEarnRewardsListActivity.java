/*
 * Shows referral reward cards in a horizontally paging carousel, with buttons that send an invite
 * for the card in view through Facebook, WhatsApp or any other app. onCreate reads the origin,
 * logs a screen event, sets up the toolbar, pager and share buttons, then calls loadCards, which
 * hides the pager behind a progress view until the request ends. On success the parsed cards are
 * copied into the list the adapter shares, and the adapter is notified. On failure a retry button
 * runs the load again. The page change listener keeps currentPosition, which all three bottom
 * share buttons use.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.Cardable;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CounterData;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ReferEarnStorage;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.widget.ReferAndEarnCardView;

import app.database.LocalDataStore;
import account.BaseResponse;
import account.ResponseParser;
import account.ResultParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReferralEarnRewardsListActivity extends BaseActivity
{
	private ViewPager viewPager;
	private CardsAdapter adapter;

	/**
	 * Cleared on the first page selection, so the manual scaling in onPageSelected runs only once.
	 */
	private boolean firstLoad = true;
	private CardPageTransformer pageTransformer;

	private CustomProgressBarView progressView;

	/**
	 * Index of the selected card; the Facebook, WhatsApp and other-apps buttons all share
	 * whichever card this points to.
	 */
	private int currentPosition = 0;
	/**
	 * Origin from the EXTRA_ORIGIN extra, or ReferrerCards by default; it is passed with every
	 * invite and logged in trackScreenView.
	 */
	private String origin;

	/**
	 * Shrinks cards away from the centre. Position is the page's offset from the current page (0
	 * centred, -1 left, 1 right), and the content view is scaled to 1 - |position| but never below
	 * 0.8.
	 */
	public class CardPageTransformer implements ViewPager.PageTransformer
	{

		@Override
		public void transformPage(View page, float position)
		{
			if (position <= 1)
			{
				// Example: an offset of 0.1 gives 0.9, while 0.5 or -3 both clamp to 0.8, so any
				// page more than a fifth of a page away is at the minimum size.
				float scaleFactor = Math.max(0.8f, 1 - Math.abs(position));

				if (page.findViewById(R.id.content) != null)
				{
					page.findViewById(R.id.content).setScaleX(scaleFactor);
					page.findViewById(R.id.content).setScaleY(scaleFactor);
				}
			}
			else if (page.findViewById(R.id.content) != null)
			{
				page.findViewById(R.id.content).setScaleX(0.8f);
				page.findViewById(R.id.content).setScaleY(0.8f);
			}
		}

	}

	/**
	 * Must run after setContentView. The pager stays hidden until loadCards succeeds, and the
	 * adapter is bound to the shared cards list, so later loads only need notifyDataSetChanged.
	 */
	private void initViews()
	{
		progressView = (CustomProgressBarView) findViewById(R.id.progress_bar_view);
		progressView.setAnalyticsOrigin("ReferrerCards");
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setPageMargin(AppUtils.dpToPx(16, this));
		viewPager.setVisibility(View.GONE);
		pageTransformer = new CardPageTransformer();
		viewPager.setPageTransformer(false, pageTransformer);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				currentPosition = position;
				// Before the first scroll the transformer has not run, so it is applied by hand to
				// the cached selected page and its neighbours to give them their centred and side
				// scales.
				if (firstLoad)
				{
					if (adapter.viewCache != null)
					{
						firstLoad = false;
						if (adapter.viewCache.containsKey(position) && adapter.viewCache.get(position) != null)
							pageTransformer.transformPage(adapter.viewCache.get(position), 0);
						if (adapter.viewCache.containsKey(position - 1) && adapter.viewCache.get(position - 1) != null)
							pageTransformer.transformPage(adapter.viewCache.get(position - 1), -1);
						if (adapter.viewCache.containsKey(position - 1) && adapter.viewCache.get(position + 1) != null)
							pageTransformer.transformPage(adapter.viewCache.get(position + 1), 1);

					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
		// The adapter keeps this same list object, so clearing and refilling cards in loadCards
		// changes what it shows.
		adapter = new CardsAdapter(cards);

		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(adapter.getCount());

		setupShareButtons();
	}

	/**
	 * Ignores positions outside the list and cards that are not REFER_EARN. For a REFER_EARN card
	 * the data is cast to CounterData and its total becomes the invite label; a total of 5 gives
	 * Invite_5.
	 */
	private void shareCardVia(int position, String flavor)
	{
		if (position >= 0 && position <= cards.size() - 1)
		{
			BoardCard card = cards.get(position);
			if (card.type == ActionType.REFER_EARN)
			{
				CounterData cd = (CounterData) card.getData();

				AppUtils.startUrlInvite(this, origin, flavor, "Invite_" + cd.total);
			}
		}
	}

	/**
	 * The package found in setupShareButtons is passed as the flavor, together with the card
	 * currently selected.
	 */
	private void shareViaFacebook(String facebookPackage, View v)
	{
		shareCardVia(currentPosition, facebookPackage);
	}

	private void shareViaWhatsApp(String whatsappPackage, View v)
	{
		shareCardVia(currentPosition, whatsappPackage);
	}

	private void shareViaOthers(View v)
	{
		shareCardVia(currentPosition, "others");
	}

	private void onRetryClick(View v)
	{
		loadCards();
	}

	View.OnClickListener retryListener = (v) -> this.onRetryClick(v);

	/**
	 * Hides the pager and shows a loading message, then either replaces the cards on success or
	 * shows a retry button that calls this method again.
	 */
	private void loadCards()
	{
		viewPager.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		progressView.showLoading(getString(R.string.message_progress_running_wait));
		WebRequestUtils.loadReferralCards(new WebRequestUtils.ResponseCallback()
		{
			@Override
			public void onFailure(String responseMsg)
			{
				viewPager.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				progressView.showRetry(getString(R.string.title_retry_now), retryListener);
			}

			@Override
			public void onSuccess(String responseMsg)
			{
				// The cards are parsed from the content held by ReferEarnStorage, under the
				// GetReferralCardsParam key, rather than from responseMsg.
				BaseResponse params = ResponseParser.parse("GetReferralCardsParam", ReferEarnStorage.getContent());

				ResultParser resultParser = new ResultParser();
				// Only a zero status with a ResultParser result counts as success; anything else
				// falls through to the retry state.
				if (params.status == 0 && params instanceof ResultParser)
				{
					resultParser = (ResultParser) params;
					// Clearing first makes repeated loads replace the list instead of appending to
					// it, and results that are not BoardCard instances are skipped.
					cards.clear();
					for (Cardable card : resultParser.results)
					{
						if (card instanceof BoardCard)
						{
							cards.add((BoardCard) card);
						}
					}
					viewPager.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
				else
				{
					viewPager.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
					progressView.showRetry(getString(R.string.title_retry_now), retryListener);
				}
			}
		});
	}

	/**
	 * Shared by reference with CardsAdapter. The field initializer runs before onCreate, so the
	 * list exists when initViews builds the adapter.
	 */
	private ArrayList<BoardCard> cards = new ArrayList<BoardCard>();

	public class CardsAdapter extends PagerAdapter
	{

		private ArrayList<BoardCard> cards;
		/**
		 * Maps a page position to the root view built in instantiateItem until destroyItem drops
		 * it; onPageSelected reads it for the first-load scaling.
		 */
		private HashMap<Integer, View> viewCache = new HashMap<>();

		CardsAdapter(ArrayList<BoardCard> cards)
		{
			this.cards = cards;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
			viewCache.remove(position);
		}

		@Override
		public int getCount()
		{
			return cards.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The page is inflated without being attached and then added explicitly, because a
			// PagerAdapter must place the page in the container itself. The returned root view is
			// also the key that isViewFromObject compares.
			View parentView = LayoutInflater.from(container.getContext()).inflate(R.layout.card_layout_page, container, false);
			container.addView(parentView);
			ReferAndEarnCardView view = (ReferAndEarnCardView) parentView.findViewById(R.id.card_view);
			// The card's own share action uses the position this page was built for, not
			// currentPosition.
			view.bind(cards.get(position), (v) -> shareCardViaOthers(position, v));
			viewCache.put(position, parentView);
			return parentView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		private void shareCardViaOthers(int position, View v)
		{
			shareCardVia(position, "others");
		}

	}

	/**
	 * Finds installed apps that accept plain-text ACTION_SEND and keeps a WhatsApp and a Facebook
	 * package if present; when several match, the last one in the query result wins.
	 */
	private void setupShareButtons()
	{
		PackageManager pm = getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		String facebookPackage = "";
		String whatsappPackage = "";
		for (int i = 0; i < resInfo.size(); i++)
		{
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			if (packageName.contains("com.whatsapp.w4b") || packageName.contains("com.whatsapp"))
			{
				whatsappPackage = packageName;
			}
			else if (packageName.contains("com.facebook.katana") || packageName.contains("com.facebook.lite"))
			{
				facebookPackage = packageName;
			}

		}
		View facebook = findViewById(R.id.action_facebook);
		View whatsapp = findViewById(R.id.action_whatsapp);
		View others = findViewById(R.id.action_other_apps);

		// The values are copied into new locals because lambdas need effectively final variables,
		// and the originals are reassigned in the loop.
		String f = facebookPackage;
		facebook.setOnClickListener((v) -> shareViaFacebook(f, v));
		String w = whatsappPackage;
		whatsapp.setOnClickListener((v) -> shareViaWhatsApp(w, v));
		others.setOnClickListener((v) -> shareViaOthers(v));
		// A button is hidden when no package was found for its app, so its listener can only fire
		// once a package name has been set.
		if (!TextUtils.isEmpty(facebookPackage))
		{
			facebook.setVisibility(View.VISIBLE);
		}
		else
		{
			facebook.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(whatsappPackage))
		{
			whatsapp.setVisibility(View.VISIBLE);
		}
		else
		{
			whatsapp.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves a local LocationRecord event that carries the origin. It then logs an analytics event
	 * named by the record's city value, with the origin as its Origin parameter.
	 */
	private void trackScreenView()
	{
		LocationRecord record = new LocationRecord();
		record.setAddress(origin);
		record.setCity("refreferrer_cards");
		record.setCountry("refreferrer_cards");
		LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);
		HashMap<String, String> map = new HashMap<>();
		map.put("Origin", record.getAddress());
		Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), map);
	}

	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.title_referral_processing);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral_processing);

		// If the extra is missing or empty, origin falls back to the ReferrerCards default below.
		if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN"))
		{
			origin = getIntent().getStringExtra("EXTRA_ORIGIN");
		}
		if (TextUtils.isEmpty(origin))
			origin = "ReferrerCards";
		trackScreenView();
		setupToolbar();
		// initViews must come before loadCards, because loadCards uses the viewPager and
		// progressView looked up there.
		initViews();
		loadCards();
		Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Refer & Earn");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The toolbar's up arrow closes this screen; other items go to the base class.
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
