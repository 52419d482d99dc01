/*
 * Shows cover-image suggestions grouped into titled sections: a vertical list of sections, each
 * holding a horizontal list of images. initViews builds both lists, requests the sample covers
 * from the API client, and on a zero status keeps the parsed response in selectedCover and pushes
 * its hints into SectionAdapter. Each section row gets its own CoverImageAdapter, which loads
 * every image through loadSuggestionImage; that method writes the bitmap to the cache directory
 * before showing it. The select button switches the shared language code, relabels the header and
 * rebinds the sections so their titles follow the new language. A tap on an image is passed to the
 * optional OnSuggestionSelectedListener.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.LocalizedText;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.CustomFontTextView;

import api.ApiCallback.ResultListener;
import api.request.SampleCoverImagesRequest;
import account.BaseResponse;
import account.CoverPhotoHintResponse;
import account.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CoverSuggestionFragment extends Fragment {
    private SectionAdapter sectionAdapter;

    private RecyclerView sectionList;
    private View backButton;
    private View selectButton;
    private TextView hintText;

    /**
     * Parsed response of the last successful sample-cover request; it stays null until that
     * request succeeds, and until then refreshSuggestions does nothing.
     */
    private CoverPhotoHintResponse selectedCover;

    private CustomFontTextView titleText;
    /**
     * One-element holder for the current language code, shared between the toggle handler and
     * SectionAdapter, which reads it each time it binds a section title.
     */
    final String[] languageCodeHolder = new String[1];

    private void onLanguageToggleClick(View view) {
        // Switches to whatever code AppUtils.toggleLanguage returns for the current one, then
        // builds a LanguageSetting from that code.
        languageCodeHolder[0] = AppUtils.toggleLanguage(languageCodeHolder[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCodeHolder[0];

        // Strings below are read from the context that applyLocale returns, so they come out in
        // the new language while the fragment's own context is left as it was.
        Context context = LocaleHelper.applyLocale(getContext(),languageSetting);
        LocaleHelper.postLanguageSetting("SelectCoverHint", languageCodeHolder[0], "Page");
        hintText.setText(context.getString(R.string.track));

        Spanned decodeText = HtmlCompat.fromHtml(context.getString(R.string.header_suggested_user_covers), HtmlCompat.FROM_HTML_MODE_COMPACT);
        titleText.setText(decodeText);

        // Rebinding the sections is what relabels their titles, because SectionAdapter looks up
        // languageCodeHolder[0] during binding.
        refreshSuggestions();
    }

    private void onBackClicked(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Copies the hints into the adapter again so every row is rebound; before the API answers,
     * selectedCover is null and the list stays empty.
     */
    private void refreshSuggestions() {
        if(selectedCover != null) {
            sectionAdapter.setSections(selectedCover.hints);
        }
    }

    /**
     * Starts a new bitmap load for one image view and remembers the request's target in the view's
     * R.id.photo tag. A recycled view therefore drops the load for its old URL before starting a
     * new one, so a late bitmap cannot land in the wrong row.
     */
    private void loadSuggestionImage(Context context, String url, ImageView imgMain, final String fileName) {
        Object previous = imgMain.getTag(R.id.photo);
        if (previous instanceof Target) {
            Glide.with(context).clear((Target<?>) previous);
        }
        // Also clears any request made directly into the view, such as the display load started
        // from the listener below.
        Glide.with(context).clear(imgMain);
        imgMain.setTag(R.id.photo, Glide.with(context).asBitmap().load(url).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                Logger.log("fatal","onLoadFailed cover");
                // Returning true from either listener callback means Glide does not notify the
                // CustomTarget, so the target only logs.
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                Logger.log("fatal","onResourceReady cover listener");
                // The bitmap is shown only after the save step reports true, and it is shown
                // through a second Glide load straight into the view, centre-cropped.
                if(saveSuggestionImage(resource,fileName)){
                    Glide.with(context).load(resource).centerCrop().into(imgMain);
                }
                return true;
            }
        }).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Logger.log("fatal","onResourceReady cover");
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                Logger.log("fatal","onLoadCleared cover");
            }
        }));
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to the app cache directory as
     * <fileKey>_suggestion.jpg. For example, key "1_3" gives 1_3_suggestion.jpg, and a rebind of
     * the same position overwrites that file. The result is false only for a null bitmap; an
     * IOException is printed and the method still returns true.
     */
    private boolean saveSuggestionImage(Bitmap resource, String fileKey) {
        if(resource != null) {
            // Process the bitmap
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            resource.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            File path = new File(AppController.getInstance().getCacheDir()+ File.separator + fileKey +"_suggestion.jpg");
            try {
                FileOutputStream fo = new FileOutputStream(path);
                fo.write(bytes.toByteArray());
                fo.flush();
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    private void initViews(View view){
        sectionList = view.findViewById(R.id.list);
        backButton = view.findViewById(R.id.back);
        selectButton = view.findViewById(R.id.select_button);
        hintText = view.findViewById(R.id.hint);

        titleText = view.findViewById(R.id.greeting);

        // The section list scrolls vertically; each row holds its own horizontal list, set up in
        // SectionAdapter.onBindViewHolder.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        sectionList.setLayoutManager(mLayoutManager);
        sectionList.setHasFixedSize(false);
        // The adapter starts with no sections and is filled only by refreshSuggestions.
        sectionAdapter = new SectionAdapter(getContext());
        sectionList.setAdapter(sectionAdapter);

        // The starting language comes from the preferences; onLanguageToggleClick toggles it
        // afterwards.
        languageCodeHolder[0] = AppController.getAppPreferences().getSelectedLanguage();

        // The select button is wired to the language toggle, not to choosing a cover; a cover is
        // chosen through image taps.
        selectButton.setOnClickListener(this::onLanguageToggleClick);
        backButton.setOnClickListener(this::onBackClicked);

        Spanned decodeText = HtmlCompat.fromHtml(getString(R.string.header_suggested_user_covers), HtmlCompat.FROM_HTML_MODE_COMPACT);
        titleText.setText(decodeText);

        SampleCoverImagesRequest coverRequest = new SampleCoverImagesRequest();

        // The response is parsed with the "CoverPhotoHintParam" key and cast to
        // CoverPhotoHintResponse only when status is 0. Any other status, or a call to onError,
        // leaves the list as it was.
        AppController.getApiClient().getSampleCoverImages(coverRequest, new ResultListener() {
            @Override
            public void onSuccess(String data) {
                BaseResponse response = ResponseParser.parse("CoverPhotoHintParam", data);
                if(response.status == 0) {
                    selectedCover = (CoverPhotoHintResponse) response;
                    refreshSuggestions();
                }
            }

            @Override
            public void onError(BaseResponse data) {

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_cover_suggestion_fragment,container,false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Receives the section's index, the image's index inside that section, and the section itself,
     * as taken from CoverImageAdapter's fields when the image was bound.
     */
    public interface OnSuggestionSelectedListener {
        public void onSuggestionSelected(int sectionIndex, int imageIndex, LocalizedText section);
    }

    private OnSuggestionSelectedListener suggestionListener;

    public void setSuggestionListener(OnSuggestionSelectedListener listener) {
        this.suggestionListener = listener;
    }

    /**
     * Adapter for the images of one section, backed by that section's alternates list. setSection
     * must run before RecyclerView asks for the item count, because getItemCount reads section
     * directly; SectionAdapter calls it right after setAdapter.
     */
    public class CoverImageAdapter extends RecyclerView.Adapter<CoverImageAdapter.CoverImageViewHolder> {
        Context context;
        LocalizedText section;
        /**
         * Stays -1 until setSection runs; it goes into each image's cache file name and into the
         * selection callback.
         */
        int sectionIndex = -1;

        public CoverImageAdapter(Context context) {
            this.context = context;
        }

        /**
         * The URI is only logged; the listener gets indexes and the section, and a tap with no
         * listener set does nothing beyond the log.
         */
        private void onImageClicked(String uri, int index, View view) {
            Logger.logFatal("Uri : " + uri);
            if(CoverSuggestionFragment.this.suggestionListener != null) {
                CoverSuggestionFragment.this.suggestionListener.onSuggestionSelected(sectionIndex, index, section);
            }
        }

        @Override
        public int getItemCount() {
            return section.getAlternates().size();
        }

        @Override
        public void onBindViewHolder(@NonNull CoverImageViewHolder holder, int position) {
            String url = section.getAlternates().get(position);

            // Cache key is "<sectionIndex>_<position>"; for example, the third image of section 1
            // is saved as 1_2.
            CoverSuggestionFragment.this.loadSuggestionImage(context, url, holder.photoView, sectionIndex +"_"+ position);
            holder.photoView.setOnClickListener(view -> onImageClicked(url, position, view));
        }

        @NonNull
        @Override
        public CoverImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cover_suggestion_image, parent, false);

            return new CoverImageViewHolder(view);
        }

        /**
         * Replaces the section and redraws every image, since notifyDataSetChanged rebinds all
         * positions.
         */
        public void setSection(int sectionIndex, LocalizedText section) {
            this.sectionIndex = sectionIndex;
            this.section = section;
            notifyDataSetChanged();
        }

        class CoverImageViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;

            public CoverImageViewHolder(@NonNull View itemView) {
                super(itemView);

                photoView = itemView.findViewById(R.id.photo);
            }
        }
    }


    /**
     * Adapter for the outer list, holding its own copy of the sections so later changes to the
     * response's list do not reach it until setSections runs again.
     */
    private class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {
        Context context;
        ArrayList<LocalizedText> sections = new ArrayList<>();

        public SectionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public void onBindViewHolder(@NonNull SectionViewHolder holder, int position) {
            LocalizedText section = sections.get(position);

            holder.titleText.setText(section.getTextForLanguage(languageCodeHolder[0]));

            // Each bind makes a new horizontal layout manager and image adapter, so a recycled row
            // never keeps the images of its previous section.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            holder.photoList.setLayoutManager(mLayoutManager);
            holder.photoList.setHasFixedSize(false);

            CoverImageAdapter coverImageAdapter = new CoverImageAdapter(context);
            holder.photoList.setAdapter(coverImageAdapter);
            // The row position becomes the section index that the image adapter uses for cache
            // keys and for callbacks.
            coverImageAdapter.setSection(position, section);
        }

        @NonNull
        @Override
        public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cover_suggestion_section, parent, false);

            return new SectionViewHolder(view);
        }

        class SectionViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            RecyclerView photoList;

            public SectionViewHolder(@NonNull View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.title);
                photoList = itemView.findViewById(R.id.photo_list);
            }
        }

        /**
         * Clears before copying, so repeated calls with the same hints never duplicate rows.
         */
        public void setSections(ArrayList<LocalizedText> sections) {
            this.sections.clear();
            this.sections.addAll(sections);
            notifyDataSetChanged();
        }
    }
}
