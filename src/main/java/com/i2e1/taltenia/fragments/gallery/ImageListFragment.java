/*
 * Fragment that shows a set of image URLs in a wrapping flex grid. onCreate takes the URL list
 * from the arguments, drops null and empty entries, and logs each remaining URL. onViewCreated
 * then builds an ImageAdapter over that list and attaches a FlexboxLayoutManager. It hides the
 * images section when no URLs remain.
 */
package com.i2e1.taltenia.fragments.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageListFragment extends Fragment {

    /**
     * Starts as an empty list. If the arguments hold no list under the key, getStringArrayList
     * replaces it with null.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    private void setupRecycler(View view) {
        View imagesSection = view.findViewById(R.id.images_section);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);

        ImageAdapter adapter = new ImageAdapter(imageUrls);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        // The flex settings place rows of items whose individual widths and heights come from
        // ImageViewHolder.
        layoutManager.setFlexWrap(1);
        layoutManager.setFlexDirection(0);
        layoutManager.setJustifyContent(0);
        layoutManager.setAlignItems(0);

        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off so that an enclosing scrolling parent handles the scroll
        // gestures.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);

        recyclerView.setAdapter(adapter);

        // The adapter is still attached when the list is empty, but the whole section is removed
        // from layout.
        if (imageUrls == null || imageUrls.size() == 0) {
            imagesSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            // The list is used as returned from the arguments, and the filtering below modifies it
            // in place.
            imageUrls = getArguments().getStringArrayList("EXTRA_IMAGE_URL_LIST");
        }
        if (imageUrls != null) {
            // Removes every empty string and every null entry. For example, ["a", "", null, "b"]
            // becomes ["a", "b"].
            imageUrls.removeAll(Arrays.asList("", null));
            for (String url : imageUrls) {
                Logger.log("imageUrlList", url);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRecycler(view);
    }
}
