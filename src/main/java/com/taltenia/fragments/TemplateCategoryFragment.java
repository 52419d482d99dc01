/*
 * Shows a template search screen made of a search field, a fixed five-item category list laid out
 * by a flexbox manager, and a nested TemplateGridFragment. Typed text, or a keyword filled in by
 * tapping a category, reaches an activity-scoped TextViewModel through the field's text watcher.
 * Labels come from a locale-specific context built from the stored language code, and tapping the
 * search label flips that language and reloads the labels. onViewCreated must run initViews before
 * it builds the context and calls refreshLabels, because refreshLabels reads both the views and
 * the context.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.TextViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class TemplateCategoryFragment extends BaseFragment {
    private AppCompatEditText searchInput;
    private ImageView backButton;
    private RecyclerView categoryList;
    private CustomFontTextView searchButton;

    private CategoryAdapter adapter;
    private TemplateGridFragment childFragment;
    /**
     * Locale-wrapped context used for all label strings; it stays null until onViewCreated assigns
     * it, so refreshLabels and getTitle must not run earlier.
     */
    private Context context;
    /**
     * Replaced in onViewCreated by the stored preference, then changed by each language toggle; it
     * is never saved back here.
     */
    private String languageCode = "";

    private TextViewModel viewModel;

    private void onBackClick(View v) {
        requireActivity().finish();
    }

    // Switches the UI language and reloads the labels with the new locale
    private void onLanguageToggleClick(View v) {

        // languageCode is seeded in onViewCreated
        // and flipped on each tap.
        languageCode = AppUtils.toggleLanguage(languageCode);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCode;
        context = LocaleHelper.applyLocale(AppController.getInstance(), languageSetting);
        refreshLabels(true);
    }

    /**
     * Re-reads both labels from the current context. Passing true also forces every category row
     * to rebind after a language change.
     */
    private void refreshLabels(boolean notifyAdapter) {
        searchButton.setText(context.getString(2131953684));
        searchInput.setHint(context.getString(2131953626));

        if (notifyAdapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Backs the category list with a fixed number of rows; position alone selects the title,
     * keyword and icon, so no data list is kept.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return 5;
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            private View rootView;
            private CustomFontTextView titleView;
            private ImageView iconView;

            CategoryViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.word);
                titleView = itemView.findViewById(R.id.textView36);
                iconView = itemView.findViewById(R.id.imageView32);
            }
        }

        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131558618, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only CategoryViewHolder is ever created, so this check always passes here.
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder vh = (CategoryViewHolder) holder;
                vh.titleView.setText(getTitle(position));
                vh.titleView.setTextColor(Color.parseColor("#6f6f6f"));
                vh.iconView.setImageResource(getIconRes(position));

                // The lambda keeps the bind-time position, which stays valid because the list
                // never changes size.
                vh.rootView.setOnClickListener(v -> onItemClick(position, v));
            }
        }

        /**
         * Setting the text fires the field's watcher, so a tap feeds the keyword to the view model
         * the same way typing does; every keyword is longer than one character, so each tap pushes
         * it.
         */
        private void onItemClick(int position, View rootView) {
            String keyword = getKeyword(position);
            searchInput.setText(keyword);

        }

        public String getKeyword(int position) {
            switch (position) {
                case 0:
                    return "poster";
                case 1:
                    return "video";
                case 2:
                    return "greeting";
                case 3:
                    return "qr";
                case 4:
                    return "tips";
                default:
                    // Reached only for positions outside 0 to 4, which getItemCount never yields.
                    return "";
            }
        }

        public String getTitle(int position) {
            switch (position) {
                case 0:
                    return "Poster";
                case 1:
                    return "Videos";
                case 2:
                    return "Greeting";
                case 3:
                    return "QR";
                case 4:
                    return "Tips";
                default:
                    // Like the keyword default, this only runs for positions the adapter never
                    // produces.
                    return context.getString(2131952686);
            }
        }

        public int getIconRes(int position) {
            switch (position) {
                case 0:
                    return 2131231402;
                case 1:
                    return 2131231407;
                case 2:
                    return 2131231397;
                case 3:
                    return 2131231403;
                default:
                    // Position 4 and any out-of-range position share this icon.
                    return 2131231406;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(2131558774, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so other fragments of the same activity that request
        // TextViewModel receive this same instance.
        viewModel = new ViewModelProvider(requireActivity()).get(TextViewModel.class);
        initViews(view);
        // Replaces the initial empty value, so the first toggle starts from the saved language.
        languageCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCode;
     context = LocaleHelper.applyLocale(AppController.getInstance(), languageSetting);


        // No notify is needed here because the newly attached adapter binds its rows on the first
        // layout pass.
        refreshLabels(false);
    }

    private void initViews(View rootView) {


        searchInput = rootView.findViewById(R.id.searchKeywordEditText);
        backButton = rootView.findViewById(R.id.backButton);

        categoryList = rootView.findViewById(R.id.categoryList);
        rootView.findViewById(R.id.filterButton);
        searchButton = rootView.findViewById(R.id.serachTemplateText);

        adapter = new CategoryAdapter();


        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(requireContext());
        // The list is set to wrap its items across lines in a row direction with start alignment.
        flexboxLayoutManager.setFlexWrap(1);
        flexboxLayoutManager.setFlexDirection(0);
        flexboxLayoutManager.setJustifyContent(0);
        flexboxLayoutManager.setAlignItems(0);
        categoryList.setLayoutManager(flexboxLayoutManager);
        categoryList.setAdapter(adapter);

        // Embedded in R.id.container with "EXTRA_UI_TYPE" set to 2; replace ensures that a
        // recreated view holds only one grid instead of stacking copies.
        childFragment = new TemplateGridFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_UI_TYPE", 2);
        childFragment.setArguments(bundle);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container, childFragment);
        transaction.commit();

        backButton.setOnClickListener(this::onBackClick);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Single-character input is ignored, so the view model keeps its previous value.
                // For example, typing "q" sends nothing, while "qr" sends "qr".
                if (!TextUtils.isEmpty(s) && s.length() > 1) {

                    viewModel.setText(s.toString());
                } else if (TextUtils.isEmpty(s)) {
                    // Clearing the field pushes an empty string, so the previous query does not
                    // stay set.
                    viewModel.setText("");
                }
            }
        });

        // This label's click handler switches the language; it does not start a search.
        searchButton.setOnClickListener(this::onLanguageToggleClick);
    }
}
