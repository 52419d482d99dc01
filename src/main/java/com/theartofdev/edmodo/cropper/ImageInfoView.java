/*
 * A compound view that inflates one layout holding an image, a text box and a length counter.
 * setImageInfo loads the image with Glide and, when a listener is given, stores the listener and
 * position, fills the text box and shows the text container. An inner TextWatcher then forwards
 * each change with that position and updates the counter.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.TouchImageView;

import java.io.File;

/**
 * A view showing an image with an editable text and its length counter.
 */
public class ImageInfoView extends FrameLayout {

  private RelativeLayout container;
  private TouchImageView imageView;
  private CustomFontTextView counterView;
  private EditText editText;

  /**
   * A later setImageInfo call with a null listener hides the container but leaves the previous
   * listener and position in place.
   */
  private TextChangeListener listener = null;
  private int position = -1;

  public ImageInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ImageInfoView(Context context) {
    super(context);
    initViews();
  }

  private void initViews() {
    View view =
        FrameLayout.inflate(getContext(), R.layout.screen_image_info, null);
    addView(view);

    container = findViewById(R.id.gallery_info_container);
    imageView = findViewById(R.id.gallery_info_image);
    counterView = findViewById(R.id.gallery_message_length_text);
    editText = findViewById(R.id.gallery_info_edit_text);
    editText.addTextChangedListener(textWatcher);
  }

  public void setImageInfo(int position, Uri uri, String text, TextChangeListener listener) {

    if (uri != null) {
      RequestOptions options = new RequestOptions();
      options.placeholder(R.drawable.loader);

      // The cache signature joins the file path and its last-modified time, so a file rewritten at
      // the same path gets a new key and is loaded again rather than served from Glide's cache.
      File file = new File(uri.getPath());
      RequestBuilder<Drawable> req = Glide.with(getContext())
          .load(uri)
          .signature(new ObjectKey(file.getPath() + file.lastModified()));
      req.apply(options).into(imageView);
    } else {
      imageView.setImageResource(R.drawable.loader);
    }

    if (listener != null) {
      this.listener = listener;
      this.position = position;
      // The listener is stored before setText, so this call already reports the initial text
      // through afterTextChanged.
      editText.setText(text);
      container.setVisibility(View.VISIBLE);
    } else {
      container.setVisibility(View.INVISIBLE);
    }
  }

  TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      if (listener != null) {
        listener.onTextChanged(position, s.toString());
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Shows the current length over a fixed 160, e.g. 5 characters display 5/160. The watcher
      // does not cut input at that limit.
      StringBuilder counterText =
          new StringBuilder().append(s.length() > 0 ? "" + s.length() : "0")
              .append("/")
              .append(160);
      counterView.setText(counterText.toString());
    }
  };
}
