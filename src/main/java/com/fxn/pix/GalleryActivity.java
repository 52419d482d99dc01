package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.activities.SelectCoverPhotoHintActivity;
import com.i2e1.taltenia.activities.BaseActivity;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.R;
import com.theartofdev.edmodo.cropper.PermissionHelper;
import app.file.PermissionChecker;
import media.picker.model.ImageResult;
import media.picker.query.MediaSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseActivity {
    private RequestOptions imageOptions;
    private RequestManager requestManager;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<Bucket> buckets;
    private PickOptions options = null;
    private boolean hasStoragePermission;
    /**
     * Used as the title of the combined bucket, and also to recognise that bucket when it is
     * opened.
     */
    public String allPicturesLabel = "All Pictures";
    private EventLoggerViewModel viewModel;
    private String origin = "";

    private void populateAppChooser() {
        List<Intent> targetedShareIntents = PermissionHelper.getPickImageIntents(this);

        HashSet<String> seenNames = new HashSet<String>();

        PackageManager pm = getPackageManager();
        // This local count shadows the options field and only caps how many chooser entries are
        // added.
        int options = 0;
        for (int i = 0; i < targetedShareIntents.size(); i++) {
            Intent intent = targetedShareIntents.get(i);
            ResolveInfo info = intent.getParcelableExtra("resolved_info");
            Logger.logFatal("position : " + i + " info-name : " + info.activityInfo.name);
            String label = info.loadLabel(pm).toString();
            if (seenNames.contains(info.activityInfo.name) || label.toLowerCase().equals("browser")) {
                continue;
            }

            Intent targetedShareIntent = targetedShareIntents.get(i);

            // A "gallery" entry is always shown; any other app is shown only while fewer than two
            // entries have been added. For example, with Camera, Photos, Files and Gallery in that
            // order, Camera and Photos are shown, Files is dropped and Gallery is still added as a
            // third entry.
            if (label.toLowerCase().equals("gallery") || options <= 1) {
                View item = LayoutInflater.from(this).inflate(R.layout.item_app, optionsContainer, false);

                ImageView icon = item.findViewById(R.id.icon);
                icon.setImageDrawable(info.loadIcon(pm));

                TextView labelView = item.findViewById(R.id.label);
                labelView.setText(label);

                // Chooser results come back under 3001, so onActivityResult tags them with the
                // same source as the camera flow.
                item.setOnClickListener(v -> startIntent(targetedShareIntent, v));
                optionsContainer.addView(item);
                options++;
            }
            // The name is recorded even for entries that were not shown, so a later intent for the
            // same activity is skipped.
            seenNames.add(info.activityInfo.name);
        }
    }

    class Bucket {
        // 0 = album, 1 = take photo, 2 = cover photo
        public int viewType = 0;
        public String bucketName;
        public String coverPath;
        public int count;
    }

    private void loadImages() {
        String[] projection = new String[]{Media._ID, Media.DATA, Media.BUCKET_DISPLAY_NAME, Media.DATE_TAKEN};
        final Cursor cursor = managedQuery(Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaSort.DEFAULT_SORT);
        Log.i("ListingImages", " query count=" + cursor.getCount());
        HashMap<String, Bucket> map = new HashMap<>();

        Bucket all = new Bucket();
        all.bucketName = allPicturesLabel;

        if (cursor.moveToFirst()) {
            int bucketColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
            int dateColumn = cursor.getColumnIndex(Media.DATE_TAKEN);
            int col3 = cursor.getColumnIndex(Media.DATA);
            do {
                String bucketName = cursor.getString(bucketColumn);
                String data = cursor.getString(col3);
                // A null bucket name is a valid HashMap key, so unnamed rows are grouped together.
                // openBucket then opens them with a null title, the same as "all".
                Bucket bucket = map.get(bucketName);
                if (bucket == null) {
                    bucket = new Bucket();
                    bucket.bucketName = bucketName;
                    bucket.coverPath = data;
                    bucket.count = 1;
                    map.put(bucketName, bucket);
                } else {
                    bucket.count++;
                }

                // Rows come in MediaSort.DEFAULT_SORT order, so the "all" cover is the first row
                // returned. Each album's cover is the first row seen for that album.
                if (all.coverPath == null)
                    all.coverPath = data;
                // The total counts every row. For example, 3 rows in one album and 2 in another
                // give all.count = 5.
                all.count++;
            } while (cursor.moveToNext());
        }
        // "All" goes after the take-photo and cover entries that onCreate adds first. The albums
        // follow in HashMap iteration order, which is not sorted.
        buckets.add(all);
        for (Bucket bucket : map.values()) {
            buckets.add(bucket);
        }
        adapter.notifyDataSetChanged();
        recyclerView.invalidate();
        recyclerView.requestLayout();
    }

    private void startIntent(Intent targetedShareIntent, View v) {
        startActivityForResult(targetedShareIntent, 3001);
    }

    /**
     * The result is delivered to the fragment under the request code carried by options.
     */
    public static void startFromFragment(Fragment fragment, PickOptions options, String origin) {
        Intent intent = new Intent(fragment.getActivity(), GalleryActivity.class);
        intent.putExtra("options", options);
        intent.putExtra("EXTRA_ORIGIN", origin);
        fragment.startActivityForResult(intent, options.getRequestCode());
    }

    public static void startFromActivity(FragmentActivity activity, PickOptions options, String origin) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("options", options);
        intent.putExtra("EXTRA_ORIGIN", origin);
        activity.startActivityForResult(intent, options.getRequestCode());
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private LinearLayout optionsContainer;

    private void showOptions(View container, View view) {
        // Without permission the panel is not shown. The user has to tap again after granting.
        if (hasStoragePermission) {
            optionsContainer.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
        } else {
            checkStoragePermission();
        }
    }

    private void hideOptions(View container, View view) {
        optionsContainer.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the permission is already held. Otherwise it asks, using request code
     * 1, and returns false. The answer arrives in onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        boolean response;
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                response = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                response = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            response = true;
        }
        return response;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored, and this screen stays open.
        if (resultCode != Activity.RESULT_OK) return;
        // Request codes: 3003 comes from the album list, 12345 from preview or crop, 200 from the
        // pick-image result, 3001 from the camera or app chooser, and 3002 from the cover hint.
        switch (requestCode) {
            case 3003:
                ArrayList<String> returnValues = data.getStringArrayListExtra("image_results");
                // Exactly one path goes to the single-image preview. Any other size, including a
                // null list, goes to the crop screen.
                if (returnValues != null && returnValues.size() == 1) {
                    String path = returnValues.get(0);
                    Intent intent = new Intent(this, PicturePreviewActivity.class);
                    intent.putExtra("ASPECT_RATIO_X", options.aspectRatioX);
                    intent.putExtra("ASPECT_RATIO_Y", options.aspectRatioY);
                    intent.putExtra("IMAGE_URL", path);
                    startActivityForResult(intent, 12345);
                } else {
                    Intent intent = new Intent(this, CropPicsActivity.class);
                    intent.putExtra("ASPECT_RATIO_X", options.aspectRatioX);
                    intent.putExtra("ASPECT_RATIO_Y", options.aspectRatioY);
                    intent.putStringArrayListExtra("IMAGE_URLS", returnValues);
                    startActivityForResult(intent, 12345);
                }
                break;
            case 12345:
                // Only this step returns to the caller. A source already set downstream is kept,
                // and "photogallery" is only the fallback.
                if (data != null && !data.hasExtra("source")) {
                    data.putExtra("source", "photogallery");
                }
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case 200:
                ImageResult result = new ImageResult();
                Uri uri = PermissionHelper.getPickImageResult(this, data);
                result.uri = uri;

                Intent intent = new Intent(this, PicturePreviewActivity.class);
                intent.putExtra("ASPECT_RATIO_X", options.aspectRatioX);
                intent.putExtra("ASPECT_RATIO_Y", options.aspectRatioY);
                intent.putExtra("IMAGE_MODEL", result);
                startActivityForResult(intent, 12345);
                break;
            case 3001:
                if (data != null && !data.hasExtra("source")) {
                    data.putExtra("source", "camera");
                }
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case 3002:
                if (data != null && !data.hasExtra("source")) {
                    data.putExtra("source", "linqgallery");
                }
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_activity_gallery);
        // A missing "options" extra falls back to PickOptions defaults, so options is never null
        // below.
        options = getIntent().getParcelableExtra("options");
        if (options == null) options = PickOptions.init();

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        // An empty or absent origin becomes "CropImages", so event logging always has a non-empty
        // origin.
        if (TextUtils.isEmpty(origin)) origin = "CropImages";
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        // Thumbnails are decoded at 500x500, center-cropped and then circle-cropped, in that
        // order.
        imageOptions = new RequestOptions()
                .override(500, 500)
                .transform(new CenterCrop())
                .transform(new CircleCrop());
        requestManager = Glide.with(this);

        findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        recyclerView = findViewById(R.id.grid);

        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        buckets = new ArrayList<>();
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
        hasStoragePermission = PermissionChecker.hasPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The take-photo entry is always first in the grid.
        Bucket action = new Bucket();
        action.bucketName = getString(R.string.take_photo);
        action.viewType = 1;
        buckets.add(action);

        // Only COVER, CATALOG and CREATE_YOUR_OWN ask for storage permission here. Other types
        // leave the albums empty until a permission request is granted.
        if (!TextUtils.isEmpty(options.getType())) {
            if (options.getType().equals("COVER")) {
                Bucket coverOption = new Bucket();
                coverOption.bucketName = getString(R.string.select_a_cover_photo);
                coverOption.viewType = 2;
                buckets.add(coverOption);
                ((TextView) findViewById(R.id.title)).setText(HtmlCompat.fromHtml(getString(R.string.select_an_action), HtmlCompat.FROM_HTML_MODE_COMPACT));
                if (!hasStoragePermission)
                    checkStoragePermission();
            } else if ("CATALOG".equals(options.getType())) {
                ((TextView) findViewById(R.id.title)).setText(HtmlCompat.fromHtml(getString(R.string.select_an_action_product), HtmlCompat.FROM_HTML_MODE_COMPACT));
                if (!hasStoragePermission)
                    checkStoragePermission();
            } else if ("CREATE_YOUR_OWN".equals(options.getType())) {
                ((TextView) findViewById(R.id.title)).setText(HtmlCompat.fromHtml(getString(R.string.create_your_own), HtmlCompat.FROM_HTML_MODE_COMPACT));
                if (!hasStoragePermission)
                    checkStoragePermission();
            }
        }

        optionsContainer = findViewById(R.id.options_container);
        final View container = findViewById(R.id.options);
        findViewById(R.id.add).setOnClickListener(v -> showOptions(container, v));
        container.setOnClickListener(v -> hideOptions(container, v));

        // Albums are only queried with permission. Otherwise loadImages runs after a grant in
        // onRequestPermissionsResult.
        if (hasStoragePermission)
            loadImages();
        populateAppChooser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The logged value is the live permission state, 1 or 0, for every request code and not
        // only code 1.
        if (permissions != null) {
            for (String permission : permissions) {
                viewModel.logEventWithValue(origin, permission, "",
                        (PermissionChecker.hasPermission(this, permission) ? 1 : 0));
            }
        }
        switch (requestCode) {
            case 1:
                // Only the first grant result is checked, since request code 1 asks for one
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Called if permission granted
                    hasStoragePermission = true;
                    loadImages();
                }
                break;
        }
    }

    class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private FrameLayout.LayoutParams layoutParams;

        public GalleryAdapter() {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // Each cell is half the screen width to match the two-column grid. For example, a
            // width of 1080 px gives 540x540 cells. The size is computed once, when the adapter is
            // built.
            int size = (int) ((float) metrics.widthPixels / 2.0F);
            layoutParams = new FrameLayout.LayoutParams(size, size);
        }

        private void launchCamera(View view) {
            // The camera flow always picks a single image with request code 3001 and keeps the
            // caller's aspect ratio.
            Pix.start(GalleryActivity.this,
                    PickOptions.init()
                            .setRequestCode(3001)
                            .setCount(1)
                            .setPreview(false)
                            .setShowCamera(true)
                            .setMode(1)
                            .setAspectRatio(options.aspectRatioX, options.aspectRatioY),
                    origin);
        }

        private void openCoverHint(View view) {
            Intent intent = new Intent(GalleryActivity.this, SelectCoverPhotoHintActivity.class);
            startActivityForResult(intent, 3002);
        }

        private void openBucket(Bucket bucket, View v) {
            String title;
            // The "all" bucket is recognised by comparing against allPicturesLabel, so changing
            // that label also changes which bucket opens untitled.
            if (bucket.bucketName != null && !bucket.bucketName.equals(allPicturesLabel)) {
                title = bucket.bucketName;
            } else {
                title = null;
            }

            // The album list reports back under 3003, keeps the caller's count and is capped at 30
            // images.
            ImageList.startWithBucket(GalleryActivity.this,
                    title,
                    PickOptions.init()
                            .setRequestCode(3003)
                            .setCount(options.getCount())
                            .setPreview(false)
                            .setShowCamera(true)
                            .setImageLimit(30)
                            .setMode(1));
        }

        @Override
        public int getItemCount() {
            return buckets.size();
        }

        @Override
        public int getItemViewType(int position) {
            return buckets.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            Bucket bucket = buckets.get(i);
            if (viewHolder instanceof  ActionHolder) {
                ActionHolder holder = (ActionHolder) viewHolder;
                holder.titleView.setText(bucket.bucketName);
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.dacx_pix_icon_camera));
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
                params.gravity = Gravity.CENTER;
                holder.imageView.setLayoutParams(params);
                holder.rootView.setBackground(getResources().getDrawable(R.drawable.dacx_pix_rect_dashed));
                holder.rootView.findViewById(R.id.cover_association_hint).setVisibility(View.GONE);
                holder.rootView.setOnClickListener(this::launchCamera);
            } else if (viewHolder instanceof  CoverHolder) {
                CoverHolder holder = (CoverHolder) viewHolder;
                holder.titleView.setText(bucket.bucketName);
                holder.badgeView.setVisibility(View.VISIBLE);
                // The badge is chosen by whether the default locale's display language name ends
                // with "English". Every other language gets the alternate banner.
                boolean isEng  = Locale.getDefault().getDisplayLanguage().endsWith("English");
                Logger.log("fatalLocale", Locale.getDefault().getDisplayLanguage() + isEng);
                holder.badgeView.setImageDrawable(getResources().getDrawable(isEng ? R.drawable.ic_new_banner : R.drawable.ic_new_banner_kn));

                // The cover image is loaded only when a non-empty coverPath is set.
                if (!TextUtils.isEmpty(bucket.coverPath)) {
                    requestManager.load(bucket.coverPath)
                            .apply(imageOptions)
                            .into(holder.iconView);
                }
                holder.rootView.setOnClickListener(this::openCoverHint);
            } else {
                AlbumHolder holder = (AlbumHolder) viewHolder;
                holder.titleView.setText(bucket.bucketName);
                holder.countView.setText("" + bucket.count);
                if (!TextUtils.isEmpty(bucket.coverPath)) {
                    requestManager.load(bucket.coverPath)
                            .apply(imageOptions)
                            .into(holder.thumbView);
                }
                holder.rootView.setOnClickListener(v -> openBucket(bucket, v));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // View types 1 and 2 share the action layout but get different holders. Every other
            // type is treated as an album.
            if (viewType == 1) {
                View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pix_item_action, viewGroup, false);
                rootView.setLayoutParams(layoutParams);
                return new ActionHolder(rootView);
            }
            if (viewType == 2) {
                View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pix_item_action, viewGroup, false);
                rootView.setLayoutParams(layoutParams);
                return new CoverHolder(rootView);
            }

            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pix_item_album, viewGroup, false);
            rootView.setLayoutParams(layoutParams);
            return new AlbumHolder(rootView);
        }
        public class AlbumHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView titleView;
            public TextView countView;
            public ImageView thumbView;
            public AlbumHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                titleView = itemView.findViewById(R.id.title);
                thumbView = rootView.findViewById(R.id.image);
                countView = rootView.findViewById(R.id.count);
            }
        }
        public class ActionHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView titleView;
            public ImageView imageView;
            public ActionHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                titleView = itemView.findViewById(R.id.title);
                imageView = rootView.findViewById(R.id.image);
            }
        }
        public class CoverHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView titleView;
            public ImageView iconView;
            public ImageView badgeView;
            public CoverHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                titleView = itemView.findViewById(R.id.title);
                iconView = rootView.findViewById(R.id.image);
                badgeView = rootView.findViewById(R.id.new_banner);
            }
        }
    }
}
