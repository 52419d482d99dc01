/*
 * Shows a list of image URLs as a full-screen, swipeable gallery of zoomable images, starting at a
 * chosen index. Callers build the intent with newIntent. initViews reads the URL list and start
 * index back, gives the pager an ImagePagerAdapter and listens for page changes. The adapter loads
 * each URL into a TouchImageView through Glide with a placeholder. Back leaves the screen, while
 * previous and next step through currentImagePosition and wrap around at both ends.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.ExtendedViewPager;
import com.i2e1.taltenia.widget.TouchImageView;

import java.util.ArrayList;

public class ScaledImageViewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{

	private ExtendedViewPager pager;
	private ImageButton backButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private ArrayList<String> imageUrls = new ArrayList<>();
	/**
	 * Tracks the page used by the previous and next buttons. onPageScrolled overwrites it, so it
	 * follows swipes as well as button taps.
	 */
	private int currentImagePosition = 0;

	/**
	 * Creates one zoomable TouchImageView per page and removes it again when the pager drops that
	 * page.
	 */
	class ImagePagerAdapter extends PagerAdapter
	{

		ArrayList<String> imageUrls;

		ImagePagerAdapter(ArrayList<String> imageUrls)
		{
			this.imageUrls = imageUrls;
			// Get the dimensions of the device display
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position)
		{
			TouchImageView imageViewPreview = new TouchImageView(container.getContext());
			// An empty or null URL string skips Glide and shows only the placeholder. Otherwise
			// the placeholder shows until the load finishes.
			if (!TextUtils.isEmpty(imageUrls.get(position)))
			{
				RequestOptions options = new RequestOptions().placeholder(R.drawable.image_placeholder);
				com.bumptech.glide.Glide.with(ScaledImageViewActivity.this).load(imageUrls.get(position)).apply(options).into(imageViewPreview);
			}
			else
				imageViewPreview.setImageResource(R.drawable.image_placeholder);

			container.addView(imageViewPreview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			Logger.logFatal("Load image for position" + position);
			return imageViewPreview;
		}

		@Override
		public int getCount()
		{
			// A missing EXTRA_URLS extra leaves the list null, which this reports as zero pages.
			return imageUrls != null ? imageUrls.size() : 0;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{

			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

	}

	/**
	 * Builds the launch intent. Its keys must match the ones read in initViews, where an absent
	 * position is read as 0.
	 */
	public static Intent newIntent(Context context, ArrayList<String> images, int position)
	{
		Intent intent = new Intent(context, ScaledImageViewActivity.class);
		intent.putExtra("EXTRA_URLS", images);
		intent.putExtra("EXTRA_SELECTED_POSITION", position);
		return intent;
	}

	private void initViews()
	{

		backButton = (ImageButton) findViewById(R.id.back_btn);
		previousButton = (ImageButton) findViewById(R.id.previous_btn);
		nextButton = (ImageButton) findViewById(R.id.next_btn);

		backButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		imageUrls = getIntent().getStringArrayListExtra("EXTRA_URLS");
		int selectedPosition = getIntent().getIntExtra("EXTRA_SELECTED_POSITION", 0);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		pager.setCurrentItem(selectedPosition);

		pager.addOnPageChangeListener(this);

	}

	@Override
	public void onClick(View v)
	{
		if (v == backButton)
		{
			onBackPressed();
		}
		else if (v == previousButton)
		{
			// Wraps around: with 4 images, previous from index 0 goes to 3.
			if (currentImagePosition > 0)
				currentImagePosition--;
			else
				currentImagePosition = imageUrls.size() - 1;
			pager.setCurrentItem(currentImagePosition);
		}
		else if (v == nextButton)
		{

			// Next from the last index (3 of 4) wraps back to 0.
			if (currentImagePosition >= imageUrls.size() - 1)
				currentImagePosition = 0;
			else
				currentImagePosition++;
			pager.setCurrentItem(currentImagePosition);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scaled_image_view);

		pager = (ExtendedViewPager) findViewById(R.id.view_pager);
		initViews();
	}

	/**
	 * ViewPager passes the index of the first visible page, which equals the current page once
	 * scrolling settles.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		currentImagePosition = position;
	}

	@Override
	public void onPageSelected(int position)
	{

	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}
}
