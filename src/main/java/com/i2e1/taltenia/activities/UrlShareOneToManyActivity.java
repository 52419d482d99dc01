/*
 * Shows a share sheet for one MediaPost passed in the EXTRA_SHARE_ITEM intent extra, then sends it
 * to whichever installed app the user picks. onCreate reads the post and may ask once for storage
 * permissions. loadShareOptions then fills three grids with option views for the apps that answer
 * an image ACTION_SEND query, plus recent-calls and catch-all options. A tap runs through
 * shareOptionListener, which settles a link for the option; dispatchShare then composes the text,
 * hands off to the target app and, for real shares, calls recordShare to log analytics and store
 * the event. The shareItem field is read by nearly every method, and shouldTrackExit decides
 * whether leaving counts as a cancelled share.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.MenuItemView;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every option builder and share path reads shareItem, so onCreate finishes at once when the extra
 * is missing rather than building any views.
 */
public class UrlShareOneToManyActivity extends BaseActivity {

    View backButton;
    View loadingView;
    View contentLayout;
    /**
     * The post being shared, read from the intent in onCreate. It stays non-null once views are
     * built, and recordShare changes its params map and media extras in place.
     */
    MediaPost shareItem;
    GridLayout primaryGrid;
    GridLayout secondaryGrid;
    GridLayout tertiaryGrid;
    View whatsappLayout;
    View twitterLayout;
    /**
     * Cell width in pixels for each option view, set in onCreate before loadShareOptions runs;
     * every addView call in buildShareOptions passes it as the width.
     */
    int itemWidth;
    private EventLoggerViewModel viewModel;
    /**
     * Starts true so that a back press logs a share cancel. The click listener clears it on the
     * first option tapped, so later back presses log nothing.
     */
    private boolean shouldTrackExit = true;

    /**
     * Settles item.actionUrl before sharing. The link is kept on the item, so a second tap on the
     * same option goes straight to dispatchShare. Otherwise the $nothing$ tag uses an empty link.
     * A post with a name gets that name plus the option's tracking query, resolved through a
     * redirect fetch. Anything else gets a short link for recent_calls, or the user's profile
     * link.
     */
    MenuItemView.OnItemClickListener shareOptionListener = new MenuItemView.OnItemClickListener() {
        @Override
        public void onItemClick(MenuItemView v, MenuItemView.Item item) {
            // Already resolved on an earlier tap, so it is reused without another network call.
            if (item.actionUrl != null) {
                dispatchShare(item);
            } else if ("$nothing$".equals(shareItem.tag)) {
                // An empty link; dispatchShare also blanks the share text for this tag, so the
                // share carries no text.
                item.actionUrl = "";
                dispatchShare(item);
            } else if (!TextUtils.isEmpty(shareItem.name)) {
                final StringBuilder url = new StringBuilder();
                url.append(shareItem.name);
                // Joins the tracking query with the right separator: a name of a/b becomes
                // a/b?utm_medium=..., while a/b?x=1 becomes a/b?x=1&utm_medium=....
                if (shareItem.name.contains("?")) {
                    url.append("&");
                } else {
                    url.append("?");
                }
                url.append(item.description);
                // This call is asynchronous. The arrow and shouldTrackExit below are updated
                // before either callback runs, and the share itself starts inside the callback.
                WebRequestUtils.fetchRedirectUrl(UrlShareOneToManyActivity.this, url.toString(), null, new WebRequestUtils.UrlCallback() {
                    @Override
                    public void onSuccess(String result) {
                        item.actionUrl = result;
                        dispatchShare(item);
                    }

                    @Override
                    public void onFailure() {
                        // On failure the unresolved long URL becomes the link, so the share still
                        // goes ahead.
                        item.actionUrl = url.toString();
                        dispatchShare(item);
                    }
                });
            } else {
                if ("recent_calls".equals(item.summary)) {
                    // Recent-calls shares get a newly registered short link, built from the post
                    // id with the option's tracking query sent along as the share text.
                    item.actionUrl = createShortLink(shareItem.postId, item.description);
                } else {
                    item.actionUrl = defaultShareUrl();
                }
                dispatchShare(item);
            }
            // Runs on every path, right after the share has started or, for the redirect fetch,
            // been requested.
            v.setArrowVisibility(1);
            shouldTrackExit = false;
        }
    };

    /**
     * Shares the post image by URL through the Facebook SDK share dialog in native mode. When
     * canShow reports that mode is unavailable, no dialog appears. The whole composed share text
     * is passed in as the hashtag.
     */
    private void shareToFacebookPhoto(MenuItemView.Item item) {
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setImageUrl(shareItem.mediaUri)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .setShareHashtag(new ShareHashtag.Builder().setHashtag(item.shareText).build())
                .build();
        ShareDialog shareDialog = new ShareDialog(this);
        if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
            shareDialog.show(content, ShareDialog.Mode.NATIVE);
        }
    }

    private void shareToFacebookStory(MenuItemView.Item item) {
        // Hands the image to the story composer through an action intent. resolveActivity guards
        // the start, because starting an intent that no activity answers throws
        // ActivityNotFoundException. The read grant lets the receiving app open mediaUri, and 11
        // is the request code.
        Intent intent = new Intent("com.facebook.stories.ADD_TO_STORY");
        intent.setDataAndType(shareItem.mediaUri, "image/jpeg");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The app id from string resources goes along with the image and the content link.
        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", getString(R.string.facebook_app_id));
        intent.putExtra("content_url", item.actionUrl);
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivityForResult(intent, 11);
        }
    }

    private void shareToInstagramFeed(MenuItemView.Item item) {
        // Uses the same package share helper as the other targets, passing the option's package
        // name from note and its title.
        AppUtils.shareToPackage(this, item.shareText, item.note, item.title, shareItem.mediaUri);
    }

    private void shareToInstagramStory(MenuItemView.Item item) {
        // Mirrors shareToFacebookStory without the app id extra, with request code 12.
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setDataAndType(shareItem.mediaUri, "image/jpeg");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("content_url", item.actionUrl);
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Copies the cached image file, named after the last segment of mediaUri, from the cache dir
     * into a folder under external storage as footer plus .jpg, then asks the media scanner to
     * index it. Returns a FileProvider content URI for the copy. Returns null when shareItem,
     * footer or the media path is missing, or when any read or write fails.
     */
    private Uri prepareImageUri() {
        Uri destinationFileUri = null;
        // Each check is needed: footer names the output file and the media path names the cached
        // input.
        if (shareItem != null && !TextUtils.isEmpty(shareItem.footer) && shareItem.mediaUri != null && !TextUtils.isEmpty(shareItem.mediaUri.getPath())) {
            Logger.logFatal("downloadImage : " + shareItem.footer);
            File cacheDirectory = new File(getCacheDir().getPath() + File.separator + shareItem.mediaUri.getLastPathSegment());
            Logger.logFatal("downloadImage : " + cacheDirectory.getAbsolutePath());
            File dir = new File(Environment.getExternalStorageDirectory(), File.separator + "My Linq" + File.separator + "My Linq Images" + File.separator);
            if (!dir.exists()) {
                // If the folder cannot be created, the FileOutputStream below throws IOException
                // and the method returns null.
                dir.mkdirs();
            }
            File destinationFile = new File(dir, shareItem.footer + ".jpg");
            // Both streams close automatically. A missing cache file throws FileNotFoundException,
            // an IOException, so it ends in the catch.
            try (InputStream is = new FileInputStream(cacheDirectory)) {
                try (OutputStream os = new FileOutputStream(destinationFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                }
                // The scan broadcast goes out only after the output stream has closed, so the
                // scanner sees the complete file.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(destinationFile));
                sendBroadcast(intent);
            } catch (IOException error) {
                Logger.logFatal(error.getMessage());
                destinationFile = null;
            }
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws IllegalArgumentException.
            destinationFileUri = (destinationFile != null ? FileProvider.getUriForFile(AppController.getInstance(), "com.i2e1.taltenia", destinationFile) : null);
        }
        return destinationFileUri;
    }

    /**
     * Builds the story or feed option for the package com.facebook.katana. description holds the
     * tracking query that the listener later appends to shareItem.name. For thumbnail t1 and extra
     * a=1 it reads utm_medium=facebook&utm_source=appshare&utm_campaign=t1&a=1#t1; with neither it
     * is just the first two pairs.
     */
    private MenuItemView.Item createFacebookOption(String summary, String title, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=facebook");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("&utm_campaign=");
            debugUrl.append(shareItem.thumbnail);
        }
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        // The theme-aware getDrawable exists only from API 21, so older releases use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_facebook, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_facebook);
        }
        menu.summary = summary;
        menu.title = title;
        menu.description = debugUrl.toString();
        // note carries the target package for AppUtils.shareToPackage and for recordShare; hint
        // becomes utm_medium in the recorded event.
        menu.note = "com.facebook.katana";
        menu.hint = "Facebook";
        return menu;
    }

    /**
     * Same query shape as the Facebook option, with utm_medium=instagram; buildShareOptions builds
     * only the insta_story entry from it.
     */
    private MenuItemView.Item createInstagramOption(String summary, String title, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=instagram");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("&utm_campaign=");
            debugUrl.append(shareItem.thumbnail);
        }
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_instagram, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_instagram);
        }
        menu.summary = summary;
        menu.title = title;
        menu.description = debugUrl.toString();
        menu.note = "com.instagram.android";
        menu.hint = "Instagram";
        return menu;
    }

    /**
     * Catch-all option. Its summary, others, falls to the default branch of dispatchShare, which
     * opens the system chooser.
     */
    private MenuItemView.Item createOthersOption(String summary, String title, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=others");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("&utm_campaign=");
            debugUrl.append(shareItem.thumbnail);
        }
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_other_circle, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_other_circle);
        }
        // MULTIPLY with opaque black turns every pixel black while keeping the drawable's own
        // transparency.
        menu.icon.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY);
        menu.summary = summary;
        menu.title = title;
        menu.description = debugUrl.toString();
        menu.note = "others";
        menu.hint = "Others";
        return menu;
    }

    /**
     * Joins shareItem.extras into key=value pairs separated by &, in the map's key iteration
     * order. Keys and values are appended as they are, without encoding. For extras {a:1} it
     * yields a=1. With no extras it yields an empty string, which the option builders then skip.
     */
    private String buildExtraParams() {
        StringBuilder result = new StringBuilder();
        if (shareItem.extras != null && !shareItem.extras.isEmpty()) {
            for (String key : shareItem.extras.keySet()) {
                if (result.length() > 0) {
                    result.append("&");
                }
                String value = shareItem.extras.get(key);
                if (!TextUtils.isEmpty(value)) {
                    result.append(key);
                    result.append("=");
                    result.append(value);
                }
            }
        }
        return result.toString();
    }

    /**
     * Tracking query for the recent_calls option. Unlike the other builders it has no utm_campaign
     * pair. For greeting posts with a card param it adds the card id and a zero-based card index.
     */
    private MenuItemView.Item createRecentCallsOption(String summary, String title, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=recent_calls");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (isGreetingShare() && shareItem.params != null && shareItem.params.containsKey("card")) {
            debugUrl.append("&greeting_card_id=");
            debugUrl.append(shareItem.params.get("card"));
            // position in params is one-based and is made zero-based, so 3 gives index 2. Zero,
            // negative or missing positions are not decremented. A value that is not an integer
            // makes parseInt throw NumberFormatException.
            int index = 0;
            if (shareItem.params.containsKey("position") && shareItem.params.get("position") != null) {
                index = Integer.parseInt(shareItem.params.get("position"));
                if (index > 0) index--;
            }
            debugUrl.append("&greeting_card_index=");
            debugUrl.append(index);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_recent_calls, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_recent_calls);
        }
        menu.summary = summary;
        menu.title = title;
        menu.description = debugUrl.toString();
        menu.note = "recent.calls";
        menu.hint = "Recent Calls";
        return menu;
    }

    /**
     * The user's profile link on the share host. It is used when the post has no name and the
     * option is not recent_calls.
     */
    private String defaultShareUrl() {
        return shareHost() + "/" + AppController.getAppPreferences().getUserHandle();
    }

    /**
     * Registers and returns a short link on the share host. Posts without an id (postId 0 or less)
     * get a path under the user handle; others get L plus the id, so postId 42 yields /L42/
     * followed by a generated suffix. notifyShortenUrl is told the path and share text, and the
     * returned link is built locally from the host and that path.
     */
    private String createShortLink(final long postId, final String shareText) {
        String pin;
        if (postId <= 0) {
            pin = "/" + AppController.getAppPreferences().getUserHandle() + "/" + AppUtils.generateRandomString(AppController.getAppPreferences().getUserKey(), 6);
        } else {
            pin = "/L" + postId + "/" + AppUtils.generateRandomString(AppController.getAppPreferences().getUserKey(), 6);
        }
        WebRequestUtils.notifyShortenUrl(shareHost(), pin, shareText, null);
        return shareHost() + pin;
    }

    /** The short-link host (without a scheme, as the links are written), on the server setting. */
    private static String shareHost() {
        // replaceFirst with an anchored pattern strips only a leading http or https scheme; a
        // value without one is returned unchanged.
        return UrlHelper.onServer("https://sharelink.example").replaceFirst("^https?://", "");
    }

    /**
     * Returns an empty string when the option has no link. Story and status options get the fixed
     * status text from resources. All other options get the post text (unless empty or $blank$), a
     * blank line and a signature with the brand display name, bold-marked for whatsapp summaries.
     * Then come the link and a closing line that depends on the target.
     */
    private String buildShareText(Context context, String text, MenuItemView.Item menu) {
        if (TextUtils.isEmpty(menu.actionUrl)) return "";
        if ("whatsapp_status".equals(menu.summary) || "whatsapp_b2b_status".equals(menu.summary)
                || "fb_story".equals(menu.summary) || "insta_story".equals(menu.summary)) {
            text = getString(R.string.status_share_text);
        } else {
            String regards = "";
            if (!TextUtils.isEmpty(text) && !text.equals("$blank$")) {
                regards = text;
            }
            if (!TextUtils.isEmpty(regards)) {
                regards = regards + "\n\n";
            }
            if (menu.summary.contains("whatsapp")) {
                regards = regards + "~ *" + AppController.getBrandPrefs().getDisplayName() + "*";
            } else {
                regards = regards + "~ " + AppController.getBrandPrefs().getDisplayName();
            }
            // %s in the text is the link placeholder, so Hi %s becomes Hi followed by the link.
            // When no %s is present, the link goes on its own line after the signature: text
            // Hello, link U and name N give Hello, a blank line, ~ N, then U.
            text = regards.replace("%s", menu.actionUrl);
            if (!text.contains(menu.actionUrl)) {
                text = regards + "\n" + menu.actionUrl;
            }
            // Feed posts and tweets get a hashtag line. Packages containing com.whatsapp, which
            // includes the business package, get the app-promotion line. The rest get the
            // share-with-me line.
            if ("fb_feed".equals(menu.summary) || "insta_feed".equals(menu.summary) || "tweet".equals(menu.summary)) {
                text = text + "\n\n#OfficialLinq";
            } else if (!TextUtils.isEmpty(menu.note) && menu.note.contains("com.whatsapp")) {
                text = text + "\n\n" + getString(R.string.share_on_app_text, getString(R.string.share_app_name));
            } else {
                text = text + "\n\n" + getString(R.string.share_with_me_text, getString(R.string.share_app_name));
            }
        }
        return text;
    }

    /**
     * Reads one theme attribute and returns the resource id it points to, or 0 when the theme does
     * not set it. The TypedArray must be recycled after reading.
     */
    private int resolveThemeAttribute(int attrRes) {
        final TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{attrRes});
        int colorResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return colorResId;
    }

    /**
     * Tweet option. Unlike the other builders, its title always comes from the tweets string
     * instead of a parameter.
     */
    private MenuItemView.Item createTwitterOption(String summary, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=twitter");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("&utm_campaign=");
            debugUrl.append(shareItem.thumbnail);
        }
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_twitter, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_twitter);
        }
        menu.summary = summary;
        menu.title = getString(R.string.tweets);
        menu.description = debugUrl.toString();
        menu.note = "com.twitter.android";
        menu.hint = "Twitter";
        return menu;
    }

    /**
     * Options for the package com.whatsapp.w4b, with utm_medium=whatsapp_business in the query.
     */
    private MenuItemView.Item createWhatsappBusinessOption(String summary, String title, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=whatsapp_business");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("&utm_campaign=");
            debugUrl.append(shareItem.thumbnail);
        }
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_whatapp_business, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_whatapp_business);
        }
        menu.summary = summary;
        menu.title = title;
        menu.description = debugUrl.toString();
        menu.note = "com.whatsapp.w4b";
        menu.hint = "WhatsApp_Business";
        return menu;
    }

    /**
     * Options for the package com.whatsapp. Status, groups and contacts share this query and
     * differ only in summary and title.
     */
    private MenuItemView.Item createWhatsappOption(String summary, String title, String extra) {
        final StringBuilder debugUrl = new StringBuilder();
        debugUrl.append("utm_medium=whatsapp");
        debugUrl.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("&utm_campaign=");
            debugUrl.append(shareItem.thumbnail);
        }
        if (!TextUtils.isEmpty(extra)) {
            debugUrl.append("&");
            debugUrl.append(extra);
        }
        if (!TextUtils.isEmpty(shareItem.thumbnail)) {
            debugUrl.append("#");
            debugUrl.append(shareItem.thumbnail);
        }
        final MenuItemView.Item menu = new MenuItemView.Item();
        if (Build.VERSION.SDK_INT >= 21) {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_whatapp, getTheme());
        } else {
            menu.icon = getResources().getDrawable(R.drawable.ic_share_whatapp);
        }
        menu.summary = summary;
        menu.title = title;
        menu.description = debugUrl.toString();
        menu.note = "com.whatsapp";
        menu.hint = "WhatsApp";
        return menu;
    }

    /**
     * Both greeting post types enable the recent-calls option and the greeting card params in its
     * query.
     */
    private boolean isGreetingShare() {
        return shareItem.type == MediaPost.PostType.DAILY_GREETING || shareItem.type == MediaPost.PostType.GREETING;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Runs on any dismiss, whether by the OK button or by cancelling, since the dialog is
     * cancelable, so the status share always follows the dialog.
     */
    private void onPreviewDismissed(MenuItemView.Item item, DialogInterface dialog) {
        shareToWhatsappStatus(item);
    }

    /**
     * Hands the post and its short link to UrlShareRecentCallsActivity with request code 13. This
     * path does not call recordShare.
     */
    private void openRecentCalls(MenuItemView.Item item) {
        Intent i = new Intent(UrlShareOneToManyActivity.this, UrlShareRecentCallsActivity.class);
        i.putExtra("EXTRA_SHARE_ITEM", shareItem);
        i.putExtra("EXTRA_SHORT_URL", item.actionUrl);
        startActivityForResult(i, 13);
    }

    /**
     * Composes the share text, then routes by item.summary, which must be non-null because
     * switching on a null String throws NullPointerException. Every branch except recent_calls
     * counts as a share: it stamps the last greeting share time for daily greetings and calls
     * recordShare. RESULT_OK is set in all cases, recent_calls included.
     */
    private void dispatchShare(MenuItemView.Item item) {
        boolean shared = false;
        if (!"$nothing$".equals(shareItem.tag)) {
            item.shareText = buildShareText(UrlShareOneToManyActivity.this, shareItem.description, item);
        } else {
            item.shareText = "";
        }
        switch (item.summary) {
            case "tweet":
                shared = true;
                shareToTwitter(item);
                break;
            case "whatsapp_groups":
            case "whatsapp_contacts":
            case "whatsapp_b2b_groups":
            case "whatsapp_b2b_contacts":
                shared = true;
                shareToWhatsappGroupsOrContacts(item);
                break;
            case "whatsapp_status":
            case "whatsapp_b2b_status":
                shared = true;
                // The flag is set before the dialog shows, so only the first status share sees the
                // dialog and later ones share directly.
                if (session.isWhatsAppStatusShown()) {
                    shareToWhatsappStatus(item);
                } else {
                    // first status share: show the info dialog, the share follows on dismiss
                    session.setWhatsAppStatusShown(true);
                    showPreviewDialog(item);
                }
                break;
            case "fb_feed":
                shared = true;
                shareToFacebookPhoto(item);
                break;
            case "fb_story":
                shared = true;
                shareToFacebookStory(item);
                break;
            case "insta_feed":
                shared = true;
                shareToInstagramFeed(item);
                break;
            case "insta_story":
                shared = true;
                shareToInstagramStory(item);
                break;
            case "recent_calls":
                openRecentCalls(item);
                break;
            default:
                shared = true;
                // Fallback system chooser. The image goes as EXTRA_STREAM with the image/jpeg type
                // when mediaUri is set; otherwise only plain text is sent.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, item.shareText);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share " + getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TITLE, "Share " + getString(R.string.app_name));
                if (shareItem.mediaUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, shareItem.mediaUri);
                    intent.setType("image/jpeg");
                } else {
                    intent.setType("text/plain");
                }
                startActivity(Intent.createChooser(intent, "Share " + getString(R.string.app_name)));
                break;
        }
        // Set before any share outcome is known, so the caller sees OK once any option has been
        // tapped.
        setResult(Activity.RESULT_OK);
        if (shared) {
            // Only daily greetings stamp the share time; plain greetings do not.
            if (shareItem != null && shareItem.type == MediaPost.PostType.DAILY_GREETING) {
                Calendar calendar = Calendar.getInstance();
                AppController.getAppPreferences().setLastGreetingShareTime(calendar.getTimeInMillis());
            }
            recordShare(item, item.actionUrl);
        }
    }

    /**
     * Shows the status info dialog at full width. The share starts from its dismiss listener, not
     * from the OK button directly.
     */
    private void showPreviewDialog(MenuItemView.Item item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UrlShareOneToManyActivity.this, R.style.ThemeOverlay_App_MaterialAlertDialog);
        View customView = getLayoutInflater().inflate(R.layout.layout_facebook_permission, null);
        builder.setView(customView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        customView.findViewById(R.id.button_ok).setOnClickListener((v) -> {
            dialog.dismiss();
        });

        dialog.setOnDismissListener((di) -> onPreviewDismissed(item, di));

        try {
            dialog.show();
        } catch (Exception e) {

        }
        // The width is widened after show, copying the existing attributes so that only width and
        // height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window dialogWindow = dialog.getWindow();
        lp.copyFrom(dialogWindow.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Logs a cancelled share with the post params and media, but only while no option has been
     * tapped.
     */
    @Override
    public void onBackPressed() {
        if (shouldTrackExit) {
            Analytics.trackShareCancel(shareItem.params, shareItem.media);
        }
        super.onBackPressed();
    }

    /**
     * true makes the status bar transparent; false restores the theme's colorPrimaryDark. Below
     * API 21 nothing changes.
     */
    private void setStatusBarTheme(boolean dim) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(dim ? Color.TRANSPARENT : ContextCompat.getColor(this, resolveThemeAttribute(R.attr.colorPrimaryDark)));
        }
    }

    /**
     * Looks up views from activity_url_share_one_to_many, so it must run after setContentView. The
     * loading view is hidden at once.
     */
    private void bindViews() {
        backButton = findViewById(R.id.service_back_btn);
        loadingView = findViewById(R.id.loading_layout);
        whatsappLayout = findViewById(R.id.layout_whatsapp);
        twitterLayout = findViewById(R.id.layout_twitter);
        contentLayout = findViewById(R.id.layout_share_wrapper);

        // Three rows of options. primaryGrid takes status and story entries; secondaryGrid takes
        // groups, feed and tweet; tertiaryGrid takes contacts, recent calls and others.
        primaryGrid = findViewById(R.id.layout_x_share_grid);
        secondaryGrid = findViewById(R.id.layout_x_share_grid_sub1);
        tertiaryGrid = findViewById(R.id.layout_x_share_grid_sub2);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The same pair is checked and requested together, both when asking in onCreate and when
     * deciding whether the image copy runs.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Builds the options first, so the sheet appears even when the copy is skipped or fails. Then,
     * with storage permission held, it copies the cached image out through prepareImageUri.
     */
    private void loadShareOptions(MediaPost data) {
        buildShareOptions(data);
        if (PermissionChecker.hasPermissions(this, storagePermissions)) {
            prepareImageUri();
        }
    }

    /**
     * Queries apps that accept an image ACTION_SEND and keeps the matching package name per
     * target. Each target gets option views only when found. When none of the two whatsapp
     * packages, com.facebook.katana or com.instagram.android is found, the top layout is hidden
     * and only the tweet row may show. Greeting posts add recent calls, and the others option is
     * always added last.
     */
    private void buildShareOptions(MediaPost shareItem) {
        final String extra = buildExtraParams();
        final PackageManager pm = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The query can list several activities for one package; each later hit overwrites the
        // stored name, and every matched entry is removed from the list.
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        String whatsappPackage = "";
        String facebookPackage = "";
        String instaPackage = "";
        String twitterPackage = "";
        String whatsappBizPackage = "";
        // Walks backwards so remove(i) does not shift entries not yet visited. The w4b check must
        // come before com.whatsapp, which is a prefix of it. Instagram needs an exact package
        // match; the others match by substring.
        for (int i = appList.size() - 1; i >= 0; i--) {
            String packageName = appList.get(i).activityInfo.packageName;
            if (packageName.contains("com.whatsapp.w4b")) {
                whatsappBizPackage = packageName;
                appList.remove(i);
            } else if (packageName.contains("com.whatsapp")) {
                whatsappPackage = packageName;
                appList.remove(i);
            } else if (packageName.contains("com.facebook.katana")) {
                facebookPackage = packageName;
                appList.remove(i);
            } else if (packageName.equals("com.instagram.android")) {
                instaPackage = packageName;
                appList.remove(i);
            } else if (packageName.contains("com.twitter.android")) {
                twitterPackage = packageName;
                appList.remove(i);
            }
        }

        contentLayout.setVisibility(View.VISIBLE);
        // The tweet target alone does not count as a primary target; it only gets the tweet row
        // below.
        if (!TextUtils.isEmpty(whatsappBizPackage) || !TextUtils.isEmpty(whatsappPackage) || !TextUtils.isEmpty(facebookPackage) || !TextUtils.isEmpty(instaPackage)) {
            whatsappLayout.setVisibility(View.VISIBLE);
            twitterLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(whatsappBizPackage)) {
                MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
                MenuItemView menuItemView2 = new MenuItemView(UrlShareOneToManyActivity.this);
                MenuItemView menuItemView3 = new MenuItemView(UrlShareOneToManyActivity.this);
                menuItemView.bind(createWhatsappBusinessOption("whatsapp_b2b_status", getString(R.string.status), extra), shareOptionListener);
                menuItemView2.bind(createWhatsappBusinessOption("whatsapp_b2b_groups", getString(R.string.groups), extra), shareOptionListener);
                menuItemView3.bind(createWhatsappBusinessOption("whatsapp_b2b_contacts", getString(R.string.contacts), extra), shareOptionListener);
                primaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
                secondaryGrid.addView(menuItemView2, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
                tertiaryGrid.addView(menuItemView3, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
            }

            if (!TextUtils.isEmpty(whatsappPackage)) {
                MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
                MenuItemView menuItemView2 = new MenuItemView(UrlShareOneToManyActivity.this);
                MenuItemView menuItemView3 = new MenuItemView(UrlShareOneToManyActivity.this);
                menuItemView.bind(createWhatsappOption("whatsapp_status", getString(R.string.status), extra), shareOptionListener);
                menuItemView2.bind(createWhatsappOption("whatsapp_groups", getString(R.string.groups), extra), shareOptionListener);
                menuItemView3.bind(createWhatsappOption("whatsapp_contacts", getString(R.string.contacts), extra), shareOptionListener);
                primaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
                secondaryGrid.addView(menuItemView2, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
                tertiaryGrid.addView(menuItemView3, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
            }

            if (!TextUtils.isEmpty(facebookPackage)) {
                MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
                MenuItemView menuItemView2 = new MenuItemView(UrlShareOneToManyActivity.this);
                menuItemView.bind(createFacebookOption("fb_story", getString(R.string.story), extra), shareOptionListener);
                menuItemView2.bind(createFacebookOption("fb_feed", getString(R.string.facebook_feed), extra), shareOptionListener);
                primaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
                secondaryGrid.addView(menuItemView2, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
            }
            if (!TextUtils.isEmpty(instaPackage)) {
                MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
                menuItemView.bind(createInstagramOption("insta_story", getString(R.string.story), extra), shareOptionListener);
                primaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
            }
            if (!TextUtils.isEmpty(twitterPackage)) {
                MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
                menuItemView.bind(createTwitterOption("tweet", extra), shareOptionListener);
                secondaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
            }
        } else { // no primary option
            whatsappLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(twitterPackage)) {
                twitterLayout.setVisibility(View.VISIBLE);
                MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
                menuItemView.bind(createTwitterOption("tweet", extra), shareOptionListener);
                secondaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
            } else {
                twitterLayout.setVisibility(View.GONE);
            }
        }

        if (isGreetingShare()) {
            MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
            menuItemView.bind(createRecentCallsOption("recent_calls", getString(R.string.recent_calls), extra), shareOptionListener);
            tertiaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);
        }

        // Added for every post, so the sheet always offers at least the system chooser.
        MenuItemView menuItemView = new MenuItemView(UrlShareOneToManyActivity.this);
        menuItemView.bind(createOthersOption("others", getString(R.string.others), extra), shareOptionListener);
        tertiaryGrid.addView(menuItemView, itemWidth, GridLayout.LayoutParams.WRAP_CONTENT);

        // contentLayout may already be visible from above. Setting it again and hiding the loader
        // leaves the sheet showing once all options are in.
        contentLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void shareToTwitter(MenuItemView.Item item) {
        AppUtils.shareToPackage(this, item.shareText, item.note, item.title, shareItem.mediaUri);
    }

    private void shareToWhatsappGroupsOrContacts(MenuItemView.Item item) {
        AppUtils.shareToPackage(this, item.shareText, item.note, item.title, shareItem.mediaUri);
    }

    /**
     * Also the path run when the first-time status dialog is dismissed.
     */
    private void shareToWhatsappStatus(MenuItemView.Item item) {
        AppUtils.shareToPackage(this, item.shareText, item.note, item.title, shareItem.mediaUri);
    }

    /**
     * Records a completed share, returning early when the post or its media is missing. The same
     * keys go into the post's params map, which is changed in place and kept, and into the media
     * extras JSON. A second share therefore overwrites the first one's utm_medium, package and
     * share_url. It then logs the analytics event, saves the media event and, when a location is
     * set, adds the card event.
     */
    public void recordShare(MenuItemView.Item menu, String shareUrl) {

        if (shareItem == null || shareItem.media == null) return;
        HashMap<String, String> params = shareItem.params;
        if (params == null) params = new HashMap<>();
        params.put("Origin", shareItem.media.getAddress());
        params.put("utm_source", "appshare");
        params.put("utm_medium", menu.hint);
        params.put("package", menu.note);
        params.put("share_url", shareUrl);
        params.put("status", "sent");
        if (!TextUtils.isEmpty(shareItem.linkText)) {
            params.put("SentTo", shareItem.linkText);
        }

        String payload = shareItem.media.getExtrasJson();
        // Empty or unparsable extras start a fresh JSON object, so in that case earlier extras are
        // not carried over.
        JSONObject mediaLabel = null;
        if (!TextUtils.isEmpty(payload)) {
            try {
                mediaLabel = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mediaLabel == null) {
            mediaLabel = new JSONObject();
        }
        try {
            mediaLabel.put("utm_source", "appshare");
            mediaLabel.put("utm_medium", menu.hint);
            mediaLabel.put("package", menu.note);
            mediaLabel.put("share_url", shareUrl);
            mediaLabel.put("status", "sent");
            if (!TextUtils.isEmpty(shareItem.linkText)) {
                mediaLabel.put("SentTo", shareItem.linkText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writes the merged JSON back onto the media before saveEvent stores it.
        shareItem.media.setExtrasJson(mediaLabel.toString());

        Analytics.getInstance(AppController.getInstance()).logEvent(shareItem.media.getCity(), params);
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(shareItem.media);
        if (shareItem.location != null) {
            LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(shareItem.location);
        }
    }

    /**
     * Reads the post and finishes right away if it is absent. The storage prompt is offered only
     * while the asked flag in AppPreferences is unset, and only for enabled posts; the flag is set
     * before asking. When the prompt is shown, the options are built in onRequestPermissionsResult
     * instead of here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTheme(true);
        if (getIntent() != null && getIntent().getExtras() != null) {
            shareItem = getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        }
        // Created before the null check; in this class it is used only to log permission results.
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        if (shareItem == null) {
            finish();
        } else {
            setContentView(R.layout.activity_url_share_one_to_many);
            bindViews();
            // 92dp converted to pixels for the current screen density.
            itemWidth = AppUtils.dpToPx(92f, this);
            backButton.setOnClickListener(this::onBackClicked);
            if (!AppPreferences.getInstance(AppController.getInstance()).isDownloadPermissionAsked() && shareItem.enabled) {
                AppPreferences.getInstance(AppController.getInstance()).setDownloadPermissionAsked(true);
                if (!PermissionChecker.hasPermissions(this, storagePermissions)) {
                    ActivityCompat.requestPermissions(this, storagePermissions, 234);
                } else {
                    loadShareOptions(shareItem);
                }
            } else {
                loadShareOptions(shareItem);
            }
        }
    }

    /**
     * Logs 1 or 0 for each requested permission from a fresh check, then builds the options
     * whether or not they were granted. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 234: {
                for (String permission : permissions) {
                    viewModel.logEventWithValue("Share", permission, "", PermissionChecker.hasPermission(this, permission) ? 1 : 0);
                }
                loadShareOptions(shareItem);
            }
            break;
        }
    }
}
