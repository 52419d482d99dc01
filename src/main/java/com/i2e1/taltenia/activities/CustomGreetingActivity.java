/*
 * Crops images received as share streams, shows them in a swipeable preview, and lets the user
 * upload and share them. onCreate reads the streams, and filterUnsupportedFiles drops any that
 * don't resolve to one of four image types. startCropping then resizes the rest on a background
 * thread. The crop callback stores the outputs in photoUris, builds the pager and creates the
 * ShareImageSaver used by both send buttons. Each button saves, then uploads through
 * SendImagesViaLinqViewModel; the observed status drives a progress dialog and, when done, opens a
 * share screen for the uploaded link. onDestroy deletes cached files whose names start with
 * cropped or send_via_linq.
 */
package com.i2e1.taltenia.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.tabs.TabLayout;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Banner;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.StringPair;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ShareImageSaver;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.SendImagesViaLinqViewModel;
import com.i2e1.taltenia.widget.CoverView;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.ExtendedViewPager;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.ImagesProcessCallback;
import com.theartofdev.edmodo.cropper.ImagesProcessTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

import org.json.JSONObject;

public class CustomGreetingActivity extends BaseActivity {

    private ExtendedViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView placeholderImage;
    private GreetingPagesAdapter pagesAdapter;
    private ImagesProcessTask cropTask;
    /**
     * Input URIs read from the share intent. They are filtered in place before cropping and later
     * handed unchanged to AddBusinessPhotosActivity.
     */
    private ArrayList<Uri> selectedUris = new ArrayList<>();
    /**
     * Cropped outputs. These back the pager, the ShareImageSaver and the count used when naming
     * share files.
     */
    private ArrayList<Uri> photoUris = new ArrayList<>();
    /**
     * Filled in step with selectedUris by filterUnsupportedFiles, so index i of both lists refers
     * to the same input.
     */
    private ArrayList<String> mimeTypeList = new ArrayList<>();
    private int currentPage = 0;
    /**
     * Stays null until a crop succeeds, because it is built from the cropped photoUris.
     */
    private ShareImageSaver shareDialog = null;
    private ProgressDialog processingDialog;
    /**
     * Set on the first showShareDialog call, so later share results with request code 1062 don't
     * reopen the dialog.
     */
    private boolean shareDialogShown = false;
    private String origin = "gallery";
    private EventLoggerViewModel greetingViewModel;
    private SendImagesViaLinqViewModel uploadViewModel;
    private ProgressDialog uploadDialog;
    /**
     * One worker thread, so crop tasks run one at a time off the main thread. It is shut down and
     * nulled in onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Receives the crop result from the executor thread. Any non-empty result replaces photoUris
     * wholesale; an empty or null one ends the screen with a toast.
     */
    private ImagesProcessCallback cropCallback = new ImagesProcessCallback() {
        @Override
        public void onSuccess(ArrayList<Uri> result) {
            Logger.log("fatal", "New photo size ==> " + (result != null ? result.toString() : "No Image Selected"));
            // The crop can end after the screen is destroyed; its views and image loads are gone.
            if (isDestroyed()) return;
            try {
                if (processingDialog != null && processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignore
            }

            // Rebuilding the pager here is what makes the preview appear: the pager has no adapter
            // until the first crop finishes.
            if (result != null && result.size() > 0) {
                photoUris.clear();
                photoUris.addAll(result);
                setupViewPager();
                shareDialog = new ShareImageSaver(CustomGreetingActivity.this, photoUris);
            } else {
                AppUtils.showToast(CustomGreetingActivity.this, "Some error occurred.");
                finish();
            }
        }

        @Override
        public void onError(Throwable error) {
            error.printStackTrace();
            if (isDestroyed()) return;

            Logger.log("fatal", "Error occurred");

            try {
                if (processingDialog != null && processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            } catch (Exception e) {
                // Ignore
            }

            // Once cropping fails there is nothing to preview, so the screen closes after the
            // toast.
            AppUtils.showToast(CustomGreetingActivity.this, "Some error occurred.");
            finish();
        }
    };

    /**
     * Removes top-level cache files whose names start with "cropped" or "send_via_linq". Any
     * exception, including from a missing cache directory, is printed and swallowed.
     */
    public static void clearCache(Context ctx) {
        try {
            File sdcache = ctx.getCacheDir();

            deleteCachedFiles(sdcache, "cropped");
            deleteCachedFiles(sdcache, "send_via_linq");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches on a name prefix, so "send_via_linq" also catches every numbered file such as
     * send_via_linq_1.jpg. Subdirectories are left alone.
     */
    private static void deleteCachedFiles(File file, String fileName) {
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File value : files) {
                if (value.isFile()) {
                    if (value.getName().startsWith(fileName)) {
                        value.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates a fresh adapter each time. It must run after bindViews has set the view fields and
     * after photoUris holds the cropped images.
     */
    private void setupViewPager() {
        pagesAdapter = new GreetingPagesAdapter();

        viewPager.setAdapter(pagesAdapter);
        viewPager.setCurrentItem(currentPage);

        tabLayout.setupWithViewPager(viewPager);

        // With one photo the tab strip is hidden and the placeholder gets rounded corners; with
        // two or more the tabs show and the placeholder gets a square stroke.
        if (photoUris.size() == 1) {
            tabLayout.setVisibility(View.GONE);
            placeholderImage.setImageResource(R.drawable.bg_rounded_with_solid);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            placeholderImage.setImageResource(R.drawable.bg_with_square_corners_stroke);
        }

        // setupWithViewPager creates one tab per adapter page, so custom thumbnail views can only
        // be attached after that call.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagesAdapter.createPageView(i));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.log("fatal", "Fragment no. : " + position + " is visible now.");
                // Remembered so that a later rebuild of the pager reopens on the same page.
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Nothing to do
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing to do
            }
        });
    }

    /**
     * Builds one path per cropped photo, numbered from 1 because idx is incremented before use.
     * With three photos this yields send_via_linq_1.jpg, _2 and _3 in the cache directory. Only
     * called from the save callback, after ShareImageSaver has finished.
     */
    private ArrayList<String> buildSharePaths() {
        ArrayList<String> sharePaths = new ArrayList<>();
        int idx = 0;
        while (idx < photoUris.size()) {
            idx++;
            File sourceFile = new File(AppController.getInstance().getCacheDir().getPath() + File.separator + "send_via_linq_" + idx + ".jpg");
            sharePaths.add(sourceFile.getAbsolutePath());
        }
        return sharePaths;
    }

    /**
     * Uses the same numbering as buildSharePaths, so entry k pairs with file
     * send_via_linq_(k+1).jpg. The result's size always equals photoUris.size(), which picks
     * single versus multi share below.
     */
    private ArrayList<Uri> buildShareUris() {
        ArrayList<Uri> shareUris = new ArrayList<>();
        int idx = 0;
        Uri uri = null;
        while  (idx < photoUris.size()) {
            idx++;
            File sourceFile = new File(AppController.getInstance().getCacheDir().getPath() +File.separator+ "send_via_linq_" +idx+ ".jpg");
            if (sourceFile.exists()) {
                uri = FileProvider.getUriForFile(AppController.getInstance(), "com.i2e1.taltenia", sourceFile);
            }
            shareUris.add(uri);
        }
        return shareUris;
    }

    /**
     * Index-aligned with extensions below: a match on extensions[i] maps to mimeTypes[i]. These
     * four values are also the only types isSupportedMimeType accepts.
     */
    private final String[] mimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/webp"};
    private final String[] extensions = {".jpeg", ".jpg", ".png", ".webp"};

    /**
     * Returns the first extension the text ends with, or -1 for empty or unmatched text. Example:
     * ".../photo.webp" gives 3, which maps to "image/webp". The check is case-sensitive, so ".JPG"
     * gives -1.
     */
    private int findExtensionIndex(String text) {
        int index = -1;
        if (TextUtils.isEmpty(text)) {
            return index;
        }

        for (int i = 0; i < extensions.length; ++i) {
            if (text.endsWith(extensions[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Needs an exact match against mimeTypes, so an empty type, such as the blank recorded for
     * unrecognised files, is always rejected.
     */
    private boolean isSupportedMimeType(String mimeType) {
        boolean isSupported = false;
        if (TextUtils.isEmpty(mimeType)) {
            return isSupported;
        }

        for (String item : mimeTypes) {
            if (item.equals(mimeType)) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    private Observer<Pair<Integer, StringPair>> uploadObserver = status -> onUploadStatus(status);

    /**
     * Status 1 means an upload started and shows the progress dialog. Status 2 means it finished:
     * the dialog is dismissed and the link is routed by the tag passed as the first argument to
     * uploadFiles. Other values are only logged.
     */
    private void onUploadStatus(Pair<Integer, StringPair> status) {
        Logger.debug("upload status " + status.getFirst() + " -> " + status.getSecond());
        if (status.getFirst() == 1) {
            showUploadDialog();
        } else if (status.getFirst() == 2) {
            dismissUploadDialog();
            if ("social".equals(status.getSecond().first)) {
                shareSocialLink(status.getSecond().second);
            } else if ("whatsapp".equals(status.getSecond().first)) {
                shareWhatsappLink(status.getSecond().second);
            }
        }
    }

    private void dismissUploadDialog() {
        if (uploadDialog != null) uploadDialog.dismiss();
    }

    /**
     * Sends the original filtered inputs, not the cropped copies, to AddBusinessPhotosActivity for
     * the latest active listing. If there is no active listing, only the dialog closes.
     */
    private void launchAddPhotos(AlertDialog dialog, View view) {
        dialog.dismiss();

        ShopInfo shopInfo = AppUtils.getLatestActiveListing();
        if (shopInfo == null) {
            return;
        }

        int linqId = shopInfo.getListingId();

        Intent descIntent = new Intent(CustomGreetingActivity.this, AddBusinessPhotosActivity.class);
        descIntent.putExtra("EXTRA_ORIGIN", "SendViaGallery");
        descIntent.putExtra("EXTRA_LINQ_ID", linqId);
        descIntent.putExtra("EXTRA_SECTION", ActionType.EDIT_IMAGES.getValue());
        descIntent.putExtra("EXTRA_OPTION", "auto");
        descIntent.putExtra("EXTRA_PICTURES_LIST", selectedUris);
        startActivity(descIntent);
    }

    /**
     * First pass finds a type for each URI, from the content resolver or else the file extension,
     * and records a blank when neither works. Second pass walks backwards so removals don't shift
     * indices still to be checked. Example: three inputs typed jpeg, blank, png lose the middle
     * one, show the partial warning and go on to crop the other two.
     */
    private void filterUnsupportedFiles() {
        ContentResolver cR = getContentResolver();
        int idx = 0;
        while (idx < selectedUris.size()) {
            if (selectedUris.get(idx) != null) {
                String tempMimeType = cR.getType(selectedUris.get(idx));
                if (!TextUtils.isEmpty(tempMimeType)) {
                    mimeTypeList.add(tempMimeType);
                    Logger.debug("MimeType : " + tempMimeType);
                } else {
                    String tempUriValue = selectedUris.get(idx).toString();
                    int extIdx = findExtensionIndex(tempUriValue);
                    if (extIdx >= 0 && extIdx < mimeTypes.length) {
                        tempMimeType = mimeTypes[extIdx];
                        mimeTypeList.add(tempMimeType);
                        Logger.debug("MimeType : " + tempMimeType);
                    } else {
                        mimeTypeList.add("");
                        Logger.debug("MimeType : blank");
                    }
                }
            }
            idx++;
        }

        int initialSize = selectedUris.size();

        idx = initialSize - 1;
        while (idx >= 0) {
            if (!isSupportedMimeType(mimeTypeList.get(idx))) {
                selectedUris.remove(idx);
                mimeTypeList.remove(idx);
            }
            idx--;
        }

        // If every file was rejected, the screen closes and cropping never starts.
        if (selectedUris.size() == 0) {
            mimeTypeList.clear();
            AppUtils.showToast(CustomGreetingActivity.this, "Selected file(s) are not supported.");
            finish();
        } else {
            if (selectedUris.size() < initialSize) {
                AppUtils.showToast(CustomGreetingActivity.this, "Some of selected file(s) are not supported.");
            }
            startCropping();
        }
    }

    /**
     * The two buttons keep their older ids: the photos button starts the WhatsApp flow and the
     * videos button the social flow.
     */
    private void bindViews() {
        viewPager = findViewById(R.id.sliding_frags);
        tabLayout = findViewById(R.id.sliding_tabs);
        placeholderImage = findViewById(R.id.placeholder_img);

        CustomFontTextView whatsappLabel = findViewById(R.id.txt_send_via_wa);
        whatsappLabel.setText(HtmlCompat.fromHtml(getString(R.string.label_send_via_wa), HtmlCompat.FROM_HTML_MODE_COMPACT));

        findViewById(R.id.btn_add_biz_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWhatsappUpload();
            }
        });

        CustomFontTextView socialLabel = findViewById(R.id.txt_send_via_social);
        socialLabel.setText(HtmlCompat.fromHtml(getString(R.string.label_send_via_social), HtmlCompat.FROM_HTML_MODE_COMPACT));

        findViewById(R.id.btn_add_biz_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSocialUpload();
            }
        });
    }

    /**
     * Saves the cropped images first. The upload of the numbered share files begins only in
     * onFinished, under a folder keyed by the user id and tagged "social" for onUploadStatus.
     */
    private void startSocialUpload() {
        shareDialog.start(new ShareImageSaver.SaveCallback() {
            @Override
            public void onFinished() {
                uploadViewModel.uploadFiles("social", "externalShares/"+session.getUserId(), buildSharePaths());
            }
        });
    }

    /**
     * Builds the share payload for the uploaded link. The same params map is also serialised to
     * JSON in the attachment. One image goes through the single-post share screen, and more
     * through the multi-share screen. This method differs from shareWhatsappLink only in the
     * SOCIAL_MEDIA audience.
     */
    private void shareSocialLink(String uploadUrl) {
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "-2"); params.put("shop_name", AppController.getBrandPrefs().getShopName());
        params.put("type", "custom");
        params.put("upload_url", uploadUrl);
        LocationRecord attachment = new LocationRecord();
        attachment.setAddress("SendViaGallery");attachment.setCountry("share");attachment.setCity("share"); attachment.setExtrasJson(new JSONObject(params).toString());

        ArrayList<Uri> uris = buildShareUris();
        if (uris.size() == 1) {
            MediaPost postToShare = new MediaPost();
            postToShare.postId = -2L; postToShare.description = ""; postToShare.tag = "$nothingButFooter$"; postToShare.mediaUri = uris.get(0); postToShare.extras = null;
            postToShare.thumbnail = "";
            postToShare.audience = MediaPost.PostAudience.SOCIAL_MEDIA;
            postToShare.type = MediaPost.PostType.OTHER;
            postToShare.params = params; postToShare.media = attachment; postToShare.location = null;
            AppUtils.openShareScreen(this, postToShare);
        } else {
            Banner toShare = new Banner();
            toShare.id = -2L; toShare.description = ""; toShare.placeholder = "$nothingButFooter$"; toShare.setImageUris(uris); toShare.extras = null;
            toShare.link = ""; toShare.audience = Banner.Audience.SOCIAL_MEDIA; toShare.format = Banner.Format.OTHER;
            toShare.metadata = params; toShare.attachment = attachment; toShare.media = null;

            AppUtils.openMultiShare(this, toShare);
        }
    }

    /**
     * Same save-then-upload sequence as startSocialUpload, but tagged "whatsapp", so
     * onUploadStatus routes the link to shareWhatsappLink.
     */
    private void startWhatsappUpload() {
        shareDialog.start(new ShareImageSaver.SaveCallback() {
            @Override
            public void onFinished() {
                uploadViewModel.uploadFiles("whatsapp", "externalShares/"+session.getUserId(), buildSharePaths());
            }
        });
    }

    /**
     * Mirrors shareSocialLink but with the DIRECT audience on both the single-post and multi-share
     * paths.
     */
    private void shareWhatsappLink(String uploadUrl) {
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "-2"); params.put("shop_name", AppController.getBrandPrefs().getShopName());
        params.put("type", "custom");
        params.put("upload_url", uploadUrl);
        LocationRecord attachment = new LocationRecord();
        attachment.setAddress("SendViaGallery");attachment.setCountry("share");attachment.setCity("share"); attachment.setExtrasJson(new JSONObject(params).toString());

        ArrayList<Uri> uris = buildShareUris();
        if (uris.size() == 1) {
            MediaPost postToShare = new MediaPost();
            postToShare.postId = -2L; postToShare.description = ""; postToShare.tag = "$nothingButFooter$"; postToShare.mediaUri = uris.get(0); postToShare.extras = null;
            postToShare.thumbnail = "";
            postToShare.audience = MediaPost.PostAudience.DIRECT;
            postToShare.type = MediaPost.PostType.OTHER;
            postToShare.params = params; postToShare.media = attachment; postToShare.location = null;

            AppUtils.openShareScreen(this, postToShare);
        } else {
            Banner toShare = new Banner();
            toShare.id = -2L; toShare.description = ""; toShare.placeholder = "$nothingButFooter$"; toShare.setImageUris(uris); toShare.extras = null;
            toShare.link = ""; toShare.audience = Banner.Audience.DIRECT; toShare.format = Banner.Format.OTHER;
            toShare.metadata = params; toShare.attachment = attachment; toShare.media = null;

            AppUtils.openMultiShare(this, toShare);
        }
    }

    /**
     * A new dialog is created for each start status. dismissUploadDialog closes the latest one.
     */
    private void showUploadDialog() {
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setMessage(getString(R.string.msg_wait_uploading));
        uploadDialog.setCancelable(false);

        if (uploadDialog != null) {
            uploadDialog.show();
        }
    }

    /**
     * The blocking progress dialog stays up until cropCallback dismisses it on success or error.
     */
    private void startCropping() {
        processingDialog = new ProgressDialog(CustomGreetingActivity.this);
        processingDialog.setMessage(getString(R.string.msg_processing_images));
        processingDialog.setCancelable(false);

        if (processingDialog != null) {
            processingDialog.show();
        }

        CropImageOptions options = new CropImageOptions();
        options.validate();
        // Outputs are requested at 1600 by 1600 in WEBP format. These values are set after
        // validate().
        options.outputRequestWidth = 1600; options.outputRequestHeight = 1600; options.outputCompressFormat = Bitmap.CompressFormat.WEBP;

        cropTask = new ImagesProcessTask(this, selectedUris, options, cropCallback);

        // Cropping runs on the single-thread executor
        executor.execute(cropTask);
    }

    class GreetingPagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return (photoUris != null ? photoUris.size() : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Builds the thumbnail for a tab, not a pager page. The Glide signature combines the file
         * path with its last-modified time, so rewriting a file at the same path gets a new cache
         * key and the image reloads.
         */
        public View createPageView(int position) {
            View page = LayoutInflater.from(CustomGreetingActivity.this).inflate(R.layout.layout_simple_image_slide, null);
            ImageView image = page.findViewById(R.id.shop_preview_img);

            File file = new File(photoUris.get(position).getPath());
            ObjectKey dataSignature = new ObjectKey(file.getPath() + file.lastModified());
            Glide.with(image.getContext())
                    .load(photoUris.get(position))
                    .signature(dataSignature)
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.icon_placeholder_materialized))
                    .into(image);
            return page;
        }

        /**
         * Pages are plain views that are added to the container and returned as their own key,
         * which is why isViewFromObject compares by identity.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            CoverView page = new CoverView(container.getContext());
            bindPage(position, page);
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Logger.debug("Load image for position" + position);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }

    /**
     * Shared by the adapter to fill a page. position must be within photoUris.
     */
    public void bindPage(int position, CoverView page) {
        page.setImage(position, photoUris.get(position));
    }

    /**
     * Does nothing once the screen is finishing. A package name containing "facebook" selects the
     * Facebook description, and anything else, including an empty name, gets the WhatsApp one.
     */
    public void showShareDialog(String packageName) {
        if (CustomGreetingActivity.this.isFinishing()) return;

        shareDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LightAlertDialogTheme);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_promotional_options, null);
        builder.setView(viewInflated);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        if (!TextUtils.isEmpty(packageName) && packageName.contains("facebook"))
            ((TextView) viewInflated.findViewById(R.id.label_description)).setText(R.string.aop_description_facebook);
        else
            ((TextView) viewInflated.findViewById(R.id.label_description)).setText(R.string.aop_description_whatsapp);

        viewInflated.findViewById(R.id.dialog_btn_create_promotion).setOnClickListener(v -> launchAddPhotos(dialog, v));
        viewInflated.findViewById(R.id.dialog_btn_cancel).setOnClickListener(v -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception e) {
            // Ignore
        }

        // Widens the dialog to the full screen width while its height wraps the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1062 with an OK result, and a dialog not yet shown, opens the promotion
        // dialog. The package name, if present, picks its text.
        if (requestCode == 1062 && resultCode == RESULT_OK && !shareDialogShown) {
            String shareListener = "";
            if (data != null) {
                if (data.hasExtra("EXTRA_RESULT_PACKAGE_NAME")) {
                    shareListener = data.getStringExtra("EXTRA_RESULT_PACKAGE_NAME");
                }
            }
            showShareDialog(shareListener);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who is not logged in is sent to GhostActivity in a cleared task, before any
        // layout or view model is set up.
        if (!session.isLoggedIn()) {
            Intent i= new Intent(this, GhostActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            CustomGreetingActivity.this.startActivity(i);
            CustomGreetingActivity.this.finish();
            return;
        }

        setContentView(R.layout.activity_photos_preview);

        ShareCompat.IntentReader result = ShareCompat.IntentReader.from(this);
        // Without at least one stream there is nothing to crop, so the screen closes with a toast.
        if (result.getStreamCount() > 0) {
            if (getIntent() != null) {
                if (getIntent().hasExtra("EXTRA_ORIGIN")) {
                    origin = getIntent().getStringExtra("EXTRA_ORIGIN");
                }
            }

            for (int i = 0; i < result.getStreamCount(); i++) {
                selectedUris.add(result.getStream(i));
            }

            greetingViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
            uploadViewModel = new ViewModelProvider(this).get(SendImagesViaLinqViewModel.class);

            // Views must be bound before filtering, because filtering may start the crop whose
            // callback builds the pager into these views.
            bindViews();

            filterUnsupportedFiles();

            greetingViewModel.logEventIfValid("create_greeting_save", origin, null);
            // Observation is tied to this activity's lifecycle, so status updates arrive only
            // while it is active and stop when it is destroyed.
            uploadViewModel.getUploadStatus().observe(this, uploadObserver);

        } else {
            AppUtils.showToast(this, "No file(s) selected.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the cropped and share files before teardown. The executor is shut down
        // afterwards, so a crop still running can finish but no new task is accepted.
        clearCache(CustomGreetingActivity.this);
        super.onDestroy();
        executor.shutdown();
        executor = null;
        cropTask = null;
    }
}
