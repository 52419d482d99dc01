/*
 * Shows a grid of installed apps that can receive a shared post, sends the post's text, link and
 * optional image to the app the user picks, then records the share and finishes. onCreate reads
 * the post from the launching intent and may ask once for storage permissions. loadShareTargets
 * then chooses one of three builders by the post's audience: all known apps, only social apps, or
 * a single direct target. The builders query the package manager, map known package names to a
 * channel label and a UTM tracking string, and either fill the grid or share at once. A chosen
 * target goes to shareToTarget, which may resolve a redirect; performShare then composes the
 * message, fires the intent, sets the result and calls recordShare. Each step reads the shareItem
 * field, so onCreate finishes before building anything when it is missing.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.helper.UrlResolver;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.R;

import app.file.PermissionChecker;
import app.database.LocalDataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity launched with a MediaPost in the EXTRA_SHARE_ITEM extra; when a share goes out it
 * returns RESULT_OK with the chosen package under EXTRA_RESULT_PACKAGE_NAME.
 */
public class UrlShareActivity extends BaseActivity {
    /**
     * Four-column grid of share targets, set up in initViews; an adapter is attached only once a
     * builder has a list to show.
     */
    RecyclerView recyclerView;
    private EventLoggerViewModel viewModel;
    View backButton;
    View shareListContainer;
    /**
     * Post being shared, read from the launching intent in onCreate; most methods dereference it
     * without a null check.
     */
    MediaPost shareItem;
    /**
     * Requested together in onCreate and checked again in the result callback; the gallery copy
     * writes under external storage.
     */
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Copies the post's image from the app cache into a folder under external storage, naming it
     * imageName plus .jpg, and asks the media scanner to index it. Returns without doing anything
     * when the target or its imageName is missing or the image URI has no path. The cache file is
     * found by the URI's last path segment alone, so the image must already sit directly in
     * getCacheDir() under that name.
     */
    private void saveImageToGallery(final ShareTarget shareTarget) {
        if (shareTarget == null || TextUtils.isEmpty(shareTarget.imageName))
            return;
        if (shareTarget.imageUri != null && !TextUtils.isEmpty(shareTarget.imageUri.getPath())) {
            Logger.log("downloadImage : " + shareTarget.imageName);
            File cached_file = new File(getCacheDir().getPath() + File.separator + shareTarget.imageUri.getLastPathSegment());
            String temp_file = getCacheDir().getPath() + File.separator + "share_festival.jpg";
            Logger.log("downloadImage : " + new File(temp_file).getAbsolutePath() + "  " + cached_file.getAbsolutePath());
            File myDir = new File(Environment.getExternalStorageDirectory(), File.separator + "My Linq" + File.separator + "My Linq Images" + File.separator);
            // mkdirs' result is not checked; if the folder cannot be created, opening the output
            // stream below throws an IOException, which the catch logs.
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            // A file with the same imageName is overwritten, because FileOutputStream truncates by
            // default.
            String filename = shareTarget.imageName + ".jpg";
            File outFile = new File(myDir, filename);

            // Nested try-with-resources closes both streams even when the copy throws, and the
            // broadcast is sent only after the inner block has closed the output file.
            try (InputStream in = new FileInputStream(cached_file)) {
                try (OutputStream out = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
                    // loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(outFile);
                intent.setData(contentUri);
                this.sendBroadcast(intent);
            } catch (IOException e) {
                Logger.log(e.getMessage());
            }
        }
    }

    /**
     * Looks up the user's default SMS app, which may be null; callers compare with equals on the
     * other string, so null simply matches nothing.
     */
    private static String getDefaultSmsPackage(Context context) {
        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
        return defaultPackage;
    }

    /**
     * Builds the footer-only text used for the $nothingButFooter$ tag. The resource is loaded with
     * a literal %s as its argument, so a %s placeholder in it comes back as %s. The second
     * String.format then fills that placeholder with the label for the post type; every type other
     * than poster, velfie and the two greeting types gets the festival label. A different resource
     * is chosen when the package contains the messaging-app prefix tested here.
     */
    private String buildShareCaption(String packageName) {
        String caption;
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.whatsapp")) {
            caption = getString(R.string.festival_share_caption_whatsapp, "%s");
        } else {
            caption = getString(R.string.festival_share_caption, "%s");
        }
        if (shareItem.type == MediaPost.PostType.POSTER) {
            caption = String.format(caption, getString(R.string.app_b_POSTER));
        } else if (shareItem.type == MediaPost.PostType.VELFIE) {
            caption = String.format(caption, getString(R.string.app_b_VELFIE));
        } else if (shareItem.type == MediaPost.PostType.GREETING || shareItem.type == MediaPost.PostType.DAILY_GREETING) {
            caption = String.format(caption, getString(R.string.app_b_GREETING));
        } else {
            caption = String.format(caption, getString(R.string.app_b_FESTIVAL));
        }
        return caption;

    }

    /**
     * Same two-step formatting as buildShareCaption but with the alternate caption resources;
     * buildShareMessage appends its result as the last line of most messages.
     */
    private String buildShareCaptionAlt(String packageName) {
        String caption;
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.whatsapp")) {
            caption = getString(R.string.festival_share_caption_alt_whatsapp, "%s");
        } else {
            caption = getString(R.string.festival_share_caption_alt, "%s");
        }
        if (shareItem.type == MediaPost.PostType.POSTER) {
            caption = String.format(caption, getString(R.string.app_b_POSTER));
        } else if (shareItem.type == MediaPost.PostType.VELFIE) {
            caption = String.format(caption, getString(R.string.app_b_VELFIE));
        } else if (shareItem.type == MediaPost.PostType.GREETING || shareItem.type == MediaPost.PostType.DAILY_GREETING) {
            caption = String.format(caption, getString(R.string.app_b_GREETING));
        } else {
            caption = String.format(caption, getString(R.string.app_b_FESTIVAL));
        }
        return caption;

    }

    /**
     * Joins the post's extras into key=value pairs separated by &, in the map's iteration order,
     * for appending to each target's tracking string. Extras {a=1, b=2} give a=1&b=2 or b=2&a=1.
     * With no extras it returns an empty string, which callers test before appending.
     */
    private String buildUtmParams() {
        StringBuilder builder = new StringBuilder();
        if (shareItem.extras != null && !shareItem.extras.isEmpty()) {
            for (String key : shareItem.extras.keySet()) {
                if (builder.length() > 0)
                    builder.append("&");
                String value = shareItem.extras.get(key);
                if (!TextUtils.isEmpty(value)) {
                    builder.append(key).append("=").append(value);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Chooses the link for a post without a name. The exact thumbnail value covid19 selects a
     * fixed URL from AppUtils; any other thumbnail, including an empty one, goes to getShareUrl
     * with the post id and the target's tracking params.
     */
    private String buildShareUrl(long postId, String trackingParams) {
        String shareUrl;
        if (!TextUtils.isEmpty(shareItem.thumbnail) && "covid19".equals(shareItem.thumbnail)) {
            shareUrl = AppUtils.getCovidShareUrl();
        } else {
            shareUrl = AppUtils.getShareUrl(true, shareItem.thumbnail, postId, trackingParams);
        }
        return shareUrl;
    }

    /**
     * Composes the shared text from a caption and the link passed as prefix, returning the full
     * message body. When the caption is empty, a stock caption is chosen by package name. The
     * caption is then merged with the link, and most posts get the alternate caption on a final
     * line. The channel argument receives the target's label from performShare, so the Direct
     * Message test compares against the app's visible label.
     */
    private String buildShareMessage(Context context, String caption, String prefix, String packageName, String channel) {
        if (!TextUtils.isEmpty(caption)) {
            // The $blank$ sentinel yields an empty caption, so both the stock-caption branch and
            // the merge step are skipped and the message begins with the link alone. A null or
            // empty caption instead falls into the stock-caption branch.
            if (caption.equals("$blank$"))
                caption = "";
        } else {
            if (packageName.contains("com.linkedin") || packageName.contains("com.facebook.mlite") || packageName.contains("com.facebook.katana") || packageName.contains("com.facebook.lite") || packageName.contains("com.twitter.android")) {
                if (channel.equals("Direct Message")) {
                    caption = context.getString(R.string.feed_share_caption2);
                } else {
                    caption = context.getString(R.string.feed_share_caption);
                }
            } else if (packageName.contains("com.whatsapp")) {
                caption = context.getString(R.string.feed_share_caption2_whatsapp);
            } else {
                caption = context.getString(R.string.feed_share_caption2);
            }
        }
        // If formatting the caption with the link yields text that contains the link, that text
        // becomes the message; otherwise the caption goes above the link on its own line. For
        // caption Hi and link L, a result without L gives Hi, a newline, then L.
        if (!TextUtils.isEmpty(caption)) {
            String message = AppUtils.formatOrKeep(caption, prefix);
            if (!message.contains(prefix)) {
                prefix = caption + "\n" + prefix;
            } else {
                prefix = message;
            }
        }
        // Only the thumbnail value reviews suppresses the trailing alternate caption; an empty
        // thumbnail still gets it.
        if (TextUtils.isEmpty(shareItem.thumbnail) || !"reviews".equals(shareItem.thumbnail)) {
            prefix = prefix + "\n" + buildShareCaptionAlt(packageName);
        }
        return prefix;
    }

    /**
     * Resolves a theme attribute to the resource id it points at; getResourceId returns the
     * default 0 when the attribute does not name a resource. The TypedArray is pooled, so it is
     * recycled before returning.
     */
    private int getThemeAttrResId(int attr) {
        TypedArray a = getTheme().obtainStyledAttributes(
                new int[]{
                        attr
                });
        int attributeResourceId = a.getResourceId(0, 0);
        a.recycle();
        return attributeResourceId;
    }

    /**
     * Sends the toolbar back button through onBackPressed, so the cancel is tracked the same way
     * as the system back key.
     */
    private void onBackClicked(final View v) {
        onBackPressed();
    }

    /**
     * Decides which URL the message will carry, then hands off to performShare. The three tag
     * sentinels share with an empty URL. A post with a name treats the name as a base URL, adds
     * the target's tracking params and tries to expand it through UrlResolver; otherwise
     * buildShareUrl makes the link. performShare therefore runs either directly or later from a
     * resolver callback.
     */
    private void shareToTarget(final ShareTarget target) {
        if ("$nothing$".equals(shareItem.tag) || "$nothingButFooter$".equals(shareItem.tag) || "$textWithoutUrl$".equals(shareItem.tag)) {
            performShare(target, "" );
        } else if (!TextUtils.isEmpty(shareItem.name)) {
            final StringBuilder builder = new StringBuilder();
            builder.append(shareItem.name);
            // The join character depends on whether the name already has a query: a name ending in
            // ?id=5 gets &utm_medium=..., while a name without ? gets ?utm_medium=...
            if (shareItem.name.contains("?")) {
                builder .append("&");
            } else {
                builder.append("?");
            }

            builder.append(target.trackingParams);
            // Both callbacks reach performShare, so the share still goes out when resolution
            // fails; builder is final so onFailure can send the unresolved URL with its tracking
            // params.
            UrlResolver.resolveUrl(this, builder.toString(), null, new UrlResolver.Callback() {
                @Override
                public void onRedirectResolved(String longUrl) {
                   performShare(target, longUrl);
                }

                @Override
                public void onFailure() {
                    performShare(target, builder.toString());
                }
            });

        } else {
            performShare(target, buildShareUrl(shareItem.postId, target.trackingParams));
        }
    }

    /**
     * Builds the message, launches the share, returns the chosen package as the activity result,
     * records the share and finishes. setResult has to precede finish for the caller to receive
     * it, and recordShare runs before finish while the activity still holds shareItem.
     */
    private void performShare(final ShareTarget target, final String url) {
        String shareMsg;
        // $nothingButFooter$ sends only the footer caption and $nothing$ sends empty text.
        // $textWithoutUrl$ reaches buildShareMessage with an empty link, so its text carries no
        // URL.
        if ("$nothingButFooter$".equals(shareItem.tag)) {
            shareMsg = buildShareCaption(target.packageName);
        } else if ("$nothing$".equals(shareItem.tag)) {
            shareMsg = "";
        } else {
            shareMsg = buildShareMessage(this, shareItem.description, url, target.packageName, target.label);
        }

        // Others opens the system chooser; an attached image switches the MIME type to image/jpeg
        // and adds the image as EXTRA_STREAM beside the text.
        if ("Others".equals(target.channel)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share " + getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Share " + getString(R.string.app_name));
            if (target.imageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, target.imageUri);
                shareIntent.setType("image/jpeg");
            } else {
                shareIntent.setType("text/plain");
            }
            startActivity(Intent.createChooser(shareIntent, "Share " + getString(R.string.app_name)));
        } else {
            // Direct-audience posts with a linkText recipient go through AppUtils helpers that
            // take that recipient, chosen by whether the package contains the messaging-app
            // prefix; any other package is sent as SMS.
            if (shareItem.audience == MediaPost.PostAudience.DIRECT && !TextUtils.isEmpty(shareItem.linkText)) {
                if (target.packageName.contains("com.whatsapp")) {
                    AppUtils.shareViaWhatsApp(UrlShareActivity.this, shareItem.linkText, shareMsg);
                } else {
                    AppUtils.shareViaSms(UrlShareActivity.this, shareItem.linkText, shareMsg);
                }
            } else if (!target.packageName.equals(getDefaultSmsPackage(this))) {
                AppUtils.shareToApp(UrlShareActivity.this, shareMsg, target.packageName, target.label, target.imageUri);
            } else {
                AppUtils.shareToApp(UrlShareActivity.this, shareMsg, target.packageName, target.label, null);
            }
        }
        // The result is set on every path through this method; for the chooser path the package
        // recorded is the literal others.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EXTRA_RESULT_PACKAGE_NAME", target.packageName);
        setResult(Activity.RESULT_OK, returnIntent);
        if (shareItem != null) {
            // A daily greeting stores the current time as the reminder's last show time.
            if (shareItem.type == MediaPost.PostType.DAILY_GREETING) {
                Calendar calendar = Calendar.getInstance();
                AppController.getAppPreferences().setDailyGreetingReminderLastShowTime(calendar.getTimeInMillis());
            }
        }
        // url is the empty string for the three tag sentinels, so share_url is recorded empty for
        // them.
        recordShare(target, url);
        finish();
    }

    /**
     * Sets the status bar to transparent or to the theme's colorPrimaryDark.
     * Window.setStatusBarColor does not exist below Lollipop, so nothing happens there.
     */
    private void applyStatusBarColor(boolean transparent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int color = transparent ? Color.TRANSPARENT : ContextCompat.getColor(this, getThemeAttrResId(R.attr.colorPrimaryDark));
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Binds the title, back button and grid. The list container starts hidden; only a builder that
     * puts targets in the grid makes it visible, so direct and single-target shares never show the
     * grid.
     */
    private void initViews() {
        TextView titleView = findViewById(R.id.title_text);
        titleView.setText(getString(R.string.share_title));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        GridLayoutManager recyclerLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        backButton = findViewById(R.id.imageBack);
        shareListContainer = findViewById(R.id.share_list_container);
        shareListContainer.setVisibility(View.GONE);
    }

    /**
     * Dispatches on audience: ALL_TYPE and SOCIAL_MEDIA have their own builders, and every other
     * value falls to loadDirectShareTargets. Called from onCreate, or from
     * onRequestPermissionsResult when a permission request was issued.
     */
    private void loadShareTargets(MediaPost shareItem) {
        if (shareItem.audience == MediaPost.PostAudience.ALL_TYPE) {
            loadAllShareTargets(shareItem);
        } else if (shareItem.audience == MediaPost.PostAudience.SOCIAL_MEDIA) {
            loadSocialShareTargets(shareItem);
        } else {
            loadDirectShareTargets(shareItem);
        }
    }

    /**
     * Lists each installed plain-text share handler whose package matches a known channel, gives
     * it its own tracking string, and appends a final Others entry that opens the system chooser.
     * When nothing matches, no adapter is set and the container stays hidden.
     */
    private void loadAllShareTargets(final MediaPost shareItem) {
        PackageManager packageManager = getPackageManager();
        String defaultSmsApp = getDefaultSmsPackage(this);
        String extraUtmParams = buildUtmParams();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ShareTarget> targetList = new ArrayList<>();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageNameItem = ri.activityInfo.packageName;
            String channel = "";

            StringBuilder trackingParamsBuilder = new StringBuilder();
            // The business variant's package name contains the plain one, so it is excluded here
            // and reaches the last branch instead of being labelled as the plain channel.
            if (packageNameItem.contains("com.whatsapp") && !packageNameItem.contains("com.whatsapp.w4b")) {
                trackingParamsBuilder.append("utm_medium=whatsapp");
                channel = "WhatsApp";
            } else if (packageNameItem.contains("com.linkedin")) {
                trackingParamsBuilder.append("utm_medium=linkedin");
                channel = "Linkedin";
            } else if (packageNameItem.contains("com.facebook.orca") || packageNameItem.contains("com.facebook.mlite")) {
                trackingParamsBuilder.append("utm_medium=messenger");
                channel = "Messenger";
            } else if (packageNameItem.contains("com.facebook.katana") || packageNameItem.contains("com.facebook.lite")) {
                trackingParamsBuilder.append("utm_medium=facebook");
                channel = "Facebook";
            } else if (packageNameItem.contains("com.google.android.talk")) {
                trackingParamsBuilder.append("utm_medium=hangouts");
                channel = "Hangouts";
            } else if (packageNameItem.equals("com.instagram.android")) {
                trackingParamsBuilder.append("utm_medium=instagram");
                channel = "Instagram";
            } else if (packageNameItem.contains("com.twitter.android")) {
                trackingParamsBuilder.append("utm_medium=twitter");
                channel = "Twitter";
            } else if (packageNameItem.equals(defaultSmsApp)) {
                trackingParamsBuilder.append("utm_medium=sms");
                channel = "SMS";
            } else if (packageNameItem.contains("com.whatsapp.w4b")) {
                trackingParamsBuilder.append("utm_medium=whatsapp_business");
                channel = "WhatsApp_Business";
            }
            // For channel sms, thumbnail promo and extras x=1 the string becomes
            // utm_medium=sms&utm_source=appshare&utm_campaign=promo&x=1#promo; the fragment after
            // # repeats the thumbnail and stays last.
            trackingParamsBuilder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                trackingParamsBuilder.append("&utm_campaign=").append(shareItem.thumbnail);
            }
            if (!TextUtils.isEmpty(extraUtmParams)) {
                trackingParamsBuilder.append("&").append(extraUtmParams);
            }
            if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                trackingParamsBuilder.append("#").append(shareItem.thumbnail);
            }
            String trackingParamsStr = trackingParamsBuilder.toString();
            // Unmatched packages produce a string that starts with &utm_source and has no
            // utm_medium, so this test drops them.
            if (trackingParamsStr.contains("utm_medium")) {
                ShareTarget shareTarget = new ShareTarget();
                shareTarget.icon = ri.loadIcon(packageManager);
                shareTarget.label = ri.loadLabel(packageManager).toString();
                shareTarget.packageName = ri.activityInfo.packageName;
                shareTarget.trackingParams = trackingParamsBuilder.toString();
                shareTarget.channel = channel;
                shareTarget.imageUri = shareItem.mediaUri;
                shareTarget.imageName = shareItem.footer;
                targetList.add(shareTarget);
            }

        }
        // The Others entry is added only when at least one app matched, and it is always last in
        // the grid.
        if (!targetList.isEmpty()) {
            StringBuilder trackingParamsBuilder = new StringBuilder();
            trackingParamsBuilder.append("utm_medium=others");
            trackingParamsBuilder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                trackingParamsBuilder.append("&utm_campaign=").append(shareItem.thumbnail);
            }
            if (!TextUtils.isEmpty(extraUtmParams)) {
                trackingParamsBuilder.append("&").append(extraUtmParams);
            }
            if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                trackingParamsBuilder.append("#").append(shareItem.thumbnail);
            }
            ShareTarget shareTarget = new ShareTarget();
            // The getDrawable overload that takes a theme exists from Lollipop on; older releases
            // use the one without it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                shareTarget.icon = getResources().getDrawable(R.drawable.ic_more_grey_24dp_circle, this.getTheme());
            } else {
                shareTarget.icon = getResources().getDrawable(R.drawable.ic_more_grey_24dp_circle);
            }
            shareTarget.label = getString(R.string.others);
            shareTarget.packageName = "others";
            shareTarget.trackingParams = trackingParamsBuilder.toString();
            shareTarget.channel = "Others";
            shareTarget.imageUri = shareItem.mediaUri;
            shareTarget.imageName = shareItem.footer;
            targetList.add(shareTarget);
            ShareTargetAdapter adapter = new ShareTargetAdapter(targetList);
            recyclerView.setAdapter(adapter);
            shareListContainer.setVisibility(View.VISIBLE);
        }
    }

    private void loadSocialShareTargets(final MediaPost shareItem) {
        PackageManager packageManager = getPackageManager();
        String extraUtmParams = buildUtmParams();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (shareItem.mediaUri != null)
            shareIntent.setType("image/*");
        else
            shareIntent.setType("text/plain");

        List<ShareTarget> targetList = new ArrayList<>();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageNameItem = ri.activityInfo.packageName;
            String channel = "";
            StringBuilder trackingParamsBuilder = new StringBuilder();
            if (packageNameItem.contains("com.linkedin")) {
                trackingParamsBuilder.append("utm_medium=linkedin");
                channel = "Linkedin";
            } else if (packageNameItem.contains("com.facebook.orca") || packageNameItem.contains("com.facebook.mlite")) {
                trackingParamsBuilder.append("utm_medium=messenger");
                channel = "Messenger";
            } else if (packageNameItem.contains("com.facebook.katana") || packageNameItem.contains("com.facebook.lite")) {
                trackingParamsBuilder.append("utm_medium=facebook");
                channel = "Facebook";
            } else if (packageNameItem.equals("com.instagram.android")) {
                trackingParamsBuilder.append("utm_medium=instagram");
                channel = "Instagram";
            } else if (packageNameItem.contains("com.twitter.android")) {
                trackingParamsBuilder.append("utm_medium=twitter");
                channel = "Twitter";
            }
            trackingParamsBuilder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                trackingParamsBuilder.append("&utm_campaign=").append(shareItem.thumbnail);
            }
            if (!TextUtils.isEmpty(extraUtmParams)) {
                trackingParamsBuilder.append("&").append(extraUtmParams);
            }
            if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                trackingParamsBuilder.append("#").append(shareItem.thumbnail);
            }
            String trackingParamsStr = trackingParamsBuilder.toString();
            if (trackingParamsStr.contains("utm_medium")) {
                ShareTarget shareTarget = new ShareTarget();
                shareTarget.icon = ri.loadIcon(packageManager);
                shareTarget.label = ri.loadLabel(packageManager).toString();
                shareTarget.packageName = ri.activityInfo.packageName;
                shareTarget.trackingParams = trackingParamsBuilder.toString();
                shareTarget.channel = channel;
                shareTarget.imageUri = shareItem.mediaUri;
                shareTarget.imageName = shareItem.footer;
                targetList.add(shareTarget);
            }

        }
        if (!targetList.isEmpty()) {
            if (targetList.size() == 1) {
                shareToTarget(targetList.get(0));
            } else {
                ShareTargetAdapter adapter = new ShareTargetAdapter(targetList);
                recyclerView.setAdapter(adapter);
                shareListContainer.setVisibility(View.VISIBLE);
            }
        } else {
            AppUtils.showToast(this, getString(R.string.default_error_message));
            finish();
        }

    }

    /**
     * Writes the share to analytics and local storage, and only when the post has media. The same
     * fields go into a string map for Analytics and into the media's extras JSON, which is parsed
     * if present, updated and saved back through setExtrasJson before saveEvent stores the media.
     * If parsing fails, the JSON starts empty, so the earlier extras are replaced by just these
     * keys.
     */
    public void recordShare(final ShareTarget target, final String shareUrl) {
        if (shareItem != null && shareItem.media != null) {
            // When eventParams exists, this is the same map, so the keys below are written into
            // shareItem.params itself.
            HashMap<String,String> shareNotes = shareItem.params;
            if(shareNotes == null)
                shareNotes = new HashMap<>();
            shareNotes.put("Origin",shareItem.media.getAddress());
            shareNotes.put("utm_source","appshare");
            shareNotes.put("utm_medium",target.channel);
            shareNotes.put("package",target.packageName);
            shareNotes.put("share_url", shareUrl);
            shareNotes.put("status", "sent");
            if (!TextUtils.isEmpty(shareItem.linkText)) {
                shareNotes.put("SentTo", shareItem.linkText);
            }
            JSONObject extraInfo = null;
            String extra_str = shareItem.media.getExtrasJson();
            if(!TextUtils.isEmpty(extra_str)) {
                try {
                    extraInfo = new JSONObject(extra_str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(extraInfo == null)
                extraInfo = new JSONObject();
            try {
                extraInfo.put("utm_source", "appshare");
                extraInfo.put("utm_medium",target.channel);
                extraInfo.put("package",target.packageName);
                extraInfo.put("share_url",shareUrl);
                extraInfo.put("status", "sent");
                if (!TextUtils.isEmpty(shareItem.linkText)) {
                    extraInfo.put("SentTo", shareItem.linkText);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            shareItem.media.setExtrasJson(extraInfo.toString());
            Analytics.getInstance(AppController.getInstance()).logEvent(shareItem.media.getCity(), shareNotes);
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(shareItem.media);
            // A card event is added only when the post has a location.
            if(shareItem.location != null)
                LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(shareItem.location);
        }
    }

    /**
     * Picks one target for direct posts and shares at once without showing the grid. It prefers
     * the business messaging app if installed, then the plain one. Without either, media whose
     * address is SendViaGallery gets no intent and ends in the install toast and finish; otherwise
     * the default SMS app is targeted through a plain-text ACTION_SEND intent.
     */
    public void loadDirectShareTargets(final MediaPost shareItem) {
        PackageManager packageManager = getPackageManager();
        Intent shareIntent = null;
        if (AppUtils.isAppInstalled(this, "com.whatsapp.w4b")) {
            shareIntent = packageManager.getLaunchIntentForPackage("com.whatsapp.w4b");
        } else if (AppUtils.isAppInstalled(this, "com.whatsapp")) {
            shareIntent = packageManager.getLaunchIntentForPackage("com.whatsapp");
        } else if ((shareItem.media != null && !TextUtils.isEmpty(shareItem.media.getAddress()) && "SendViaGallery".equals(shareItem.media.getAddress()))) {
            // Sent via gallery: no app to share to
        } else {
            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(UrlShareActivity.this);
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // With no default SMS app the intent stays unrestricted, so any text handler can come
            // first in the query.
            if (defaultSmsApp != null) {
                shareIntent.setPackage(defaultSmsApp);
            }
        }
        if (shareIntent == null) {
            AppUtils.showToast(this, getString(R.string.message_install_whatsapp));
            finish();
        } else {
            // Only the first resolved activity is used; MATCH_DEFAULT_ONLY limits the query to
            // activities in the default category.
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo.size() > 0) {
                ResolveInfo ri = resInfo.get(0);
                String packageName = ri.activityInfo.packageName;
                String extraUtmParams = buildUtmParams();
                StringBuilder trackingParamsBuilder = new StringBuilder();
                String channel;
                if (packageName.contains("com.whatsapp") && !packageName.contains("com.whatsapp.w4b")) {
                    trackingParamsBuilder.append("utm_medium=whatsapp");
                    channel = "WhatsApp";
                } else if (packageName.contains("com.whatsapp.w4b")) {
                    trackingParamsBuilder.append("utm_medium=whatsapp_business");
                    channel = "WhatsApp_Business";
                } else {
                    trackingParamsBuilder.append("utm_medium=sms");
                    channel = "SMS";
                }
                trackingParamsBuilder.append("&utm_source=appshare");
                if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                    trackingParamsBuilder.append("&utm_campaign=").append(shareItem.thumbnail);
                }
                if (!TextUtils.isEmpty(extraUtmParams)) {
                    trackingParamsBuilder.append("&").append(extraUtmParams);
                }
                if (!TextUtils.isEmpty(shareItem.thumbnail)) {
                    trackingParamsBuilder.append("#").append(shareItem.thumbnail);
                }
                String trackingParamsStr = trackingParamsBuilder.toString();
                ShareTarget shareTarget = new ShareTarget();
                // Every branch above starts the string with utm_medium, so this test always passes
                // and the target is filled before shareToTarget.
                if (trackingParamsStr.contains("utm_medium")) {
                    shareTarget.icon = ri.loadIcon(packageManager);
                    shareTarget.label = ri.loadLabel(packageManager).toString();
                    shareTarget.packageName = ri.activityInfo.packageName;
                    shareTarget.trackingParams = trackingParamsBuilder.toString();
                    shareTarget.channel = channel;
                    shareTarget.imageUri = shareItem.mediaUri;
                    shareTarget.imageName = shareItem.footer;
                }
                shareToTarget(shareTarget);
            } else {
                AppUtils.showToast(this, getString(R.string.message_install_whatsapp));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Analytics.trackShareCancel(shareItem.params, shareItem.media);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(true);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // getParcelableExtra returns null when the extra is absent, leaving shareItem null so
            // the check below finishes the activity.
            shareItem = getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        }

        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        if (shareItem == null) {
            finish();
        } else {
            setContentView(R.layout.activity_url_share);
            initViews();
            backButton.setOnClickListener(this::onBackClicked);
            if (!AppPreferences.getInstance(AppController.getInstance()).isDownloadPermissionAsked() && shareItem.enabled) {
                AppPreferences.getInstance(AppController.getInstance()).setDownloadPermissionAsked(true);
                if (!PermissionChecker.hasPermissions(this, storagePermissions)) {
                    // 234 is the request code that onRequestPermissionsResult checks; the two must
                    // stay in step.
                    ActivityCompat.requestPermissions(this, storagePermissions, 234);
                } else {
                    loadShareTargets(shareItem);
                }
            } else {
                loadShareTargets(shareItem);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 234) {
            for (String permission : permissions) {
                viewModel.logEventWithValue("Share", permission, "", PermissionChecker.hasPermission(this, permission) ? 1 : 0);
            }
            loadShareTargets(shareItem);
        }
    }

    /**
     * One selectable destination: icon and label for display, the package to send to, its tracking
     * query, the channel label used for routing and analytics, and the image URI and file name
     * copied from the post.
     */
    private static class ShareTarget {
        public Drawable icon;
        public String label;
        public String packageName;
        public String trackingParams;
        public String channel;
        public Uri imageUri;
        public String imageName;
    }

    /**
     * Shows targets as icon-and-label cells, holding the list it is given without copying it.
     */
    private class ShareTargetAdapter extends RecyclerView.Adapter<ShareTargetAdapter.ShareTargetViewHolder> {

        private List<ShareTarget> targets;

        ShareTargetAdapter(List<ShareTarget> targets) {
            this.targets = targets;
        }

        @Override
        public int getItemCount() {
            // A null list shows as an empty grid.
            return targets != null ? targets.size() : 0;
        }

        @Override
        public void onBindViewHolder(ShareTargetViewHolder holder, int position) {
            final ShareTarget target = targets.get(position);
            holder.titleView.setText(target.label);
            holder.iconView.setImageDrawable(target.icon);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs before the share and only logs its failures, so the share proceeds
                    // regardless; targets shared without the grid never get this gallery copy.
                    saveImageToGallery(target);
                    shareToTarget(target);
                }
            });
        }

        @Override
        public ShareTargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_target, parent, false);
            return new ShareTargetViewHolder(view);
        }


        /**
         * Caches the three views of item_share_target, looked up once when each holder is created.
         */
        class ShareTargetViewHolder extends RecyclerView.ViewHolder {

            private final View container;
            private final TextView titleView;
            private final ImageView iconView;

            ShareTargetViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.share_btn_container);
                titleView = itemView.findViewById(R.id.share_nav_title);
                iconView = itemView.findViewById(R.id.share_nav_icon);
            }
        }
    }
}
