/*
 * Runs a share screen for a Banner passed in the launching intent: onCreate reads it into the
 * shareItem field, and setupTargets picks the installed apps to offer based on its audience. Each
 * loader turns apps into ShareTarget entries that carry a tracking query string. The loader then
 * either fills a four-column grid or shares at once. shareViaTarget resolves the link to share,
 * launchShare builds the message text and sends it through an app or the system chooser, and
 * recordShare logs the share before the activity returns RESULT_OK and finishes. initViews must
 * run before any loader, because the loaders write to recyclerView and shareContainer.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Banner;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlMultipleShareActivity extends BaseActivity {

    /**
     * Hidden by initViews and shown by a loader only once there is a grid of targets to show.
     */
    View shareContainer;

    View backButton;
    RecyclerView recyclerView;

    /**
     * Read once in onCreate from the launching intent; every other method reads it and assumes it
     * is non-null.
     */
    Banner shareItem;

    /**
     * Builds the footer line that goes after the link. Passing "%s" to getString keeps a %s slot
     * in the text when the resource has one format argument. The second String.format then fills
     * that slot with a label for the card format, or the generic app line when the format is not
     * POSTER, VELFIE or GREETING.
     */
    private String getShareSuffix(String packageName) {
        String shareSuffix;
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.whatsapp")) {
            shareSuffix = UrlMultipleShareActivity.this.getString(R.string.tag_share_text, "%s");
        } else {
            shareSuffix = UrlMultipleShareActivity.this.getString(R.string.tag_share_text_2, "%s");
        }

        if (shareItem.format == Banner.Format.POSTER) {
            shareSuffix = String.format(shareSuffix, UrlMultipleShareActivity.this.getString(R.string.card_type_poster));
        } else if (shareItem.format == Banner.Format.VELFIE) {
            shareSuffix = String.format(shareSuffix, UrlMultipleShareActivity.this.getString(R.string.card_type_velfie));
        } else if (shareItem.format == Banner.Format.GREETING) {
            shareSuffix = String.format(shareSuffix, UrlMultipleShareActivity.this.getString(R.string.card_type_greeting));
        } else {
            shareSuffix = String.format(shareSuffix, UrlMultipleShareActivity.this.getString(R.string.shared_using_app));
        }

        return shareSuffix;
    }

    /**
     * Joins the banner's extras as key=value pairs with "&", for example {a:1, b:2} gives
     * "a=1&b=2" in map iteration order. Returns an empty string when extras is null or empty.
     */
    private String buildQueryParams() {
        StringBuilder stringBuilder = new StringBuilder();

        if (shareItem.extras != null && !shareItem.extras.isEmpty()) {
            for (String key : shareItem.extras.keySet()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                String value = shareItem.extras.get(key);
                if (!TextUtils.isEmpty(value)) {
                    stringBuilder.append(key).append("=").append(value);
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Builds the share link for an item that has no title URL. A positive id gives a path of the
     * form "/L42/<token>", and any other id uses the profile id in place of "L42". The token comes
     * from AppUtils.generateRandomString with the user id and 6.
     */
    private String createShareLink(long id, String queryParams) {
        String shareUrlBase = UrlHelper.getWebBaseUrl();
        String shareUrlPath = null;
        if (id > 0) {
            shareUrlPath = "/L" + id
                    + "/" + AppUtils.generateRandomString(AppController.getAppPreferences().getUserId(), 6);
        } else {
            shareUrlPath = "/" + AppController.getAppPreferences().getProfileId() + "/" +
                    AppUtils.generateRandomString(AppController.getAppPreferences().getUserId(), 6);
        }
        // Registers the path and query with the shortener, passing no callback. The link returned
        // below is built locally and does not wait for that request.
        WebRequestUtils.notifyShortenUrl(shareUrlBase, shareUrlPath, queryParams, null);
        return shareUrlBase + shareUrlPath;
    }

    /**
     * Sends the toolbar back button through onBackPressed so that a cancel is tracked the same way
     * as the system back key.
     */
    private void onBackClick(View  view) {
        onBackPressed();
    }

    /**
     * Works out the URL for the chosen target and then calls launchShare. The two placeholder
     * values skip link building and pass an empty URL.
     */
    private void shareViaTarget(ShareTarget target) {

        if (!"$nothing$".equals(shareItem.placeholder) && !"$nothingButFooter$".equals(shareItem.placeholder)) {
            if (!TextUtils.isEmpty(shareItem.title)) {
                StringBuilder builder = new StringBuilder();
                builder.append(shareItem.title);
                // The target's query string is appended to the title URL. Title "T?a=1" gives
                // "T?a=1&utm_medium=...", and title "T" gives "T?utm_medium=...".
                if (shareItem.title.contains("?")) {
                    builder.append("&");
                } else {
                    builder.append("?");
                }
                builder.append(target.url);
                final String fallbackUrl = builder.toString();
                // Asks for the URL that the combined address redirects to. On success that URL is
                // shared, and on failure the unresolved address is shared instead, so the share
                // goes ahead in both cases.
                WebRequestUtils.fetchRedirectUrl(this, fallbackUrl, null, new WebRequestUtils.UrlCallback() {
                    @Override
                    public void onSuccess(String url) {
                        launchShare(target, url);
                    }

                    @Override
                    public void onFailure() {
                        launchShare(target, fallbackUrl);
                    }
                });
            } else {
                // With no title, target.url is only a query string, so it is sent as the query
                // params of a newly built short link.
                String shareUrl = createShareLink(shareItem.id, target.url);
                launchShare(target, shareUrl);
            }
        } else {
            launchShare(target, "");
        }
    }

    /**
     * Sends the share, sets the result, records it and closes the screen, in that order.
     */
    private void launchShare(ShareTarget target, String shareUrl) {
        String shareTxt;
        // "$nothingButFooter$" sends only the headline, "$nothing$" sends empty text, and any
        // other placeholder sends the description plus the link plus the footer.
        if ("$nothingButFooter$".equals(shareItem.placeholder)) {
            shareTxt = getShareHeadline(target.packageName);
        } else if (!"$nothing$".equals(shareItem.placeholder)) {
            shareTxt = buildShareText(this, shareItem.description, shareUrl, target.packageName, target.label);
        } else {
            shareTxt = "";
        }
        // Any channel except the synthetic "Others" entry is sent straight to that package.
        // "Others" opens the system chooser.
        if (!"Others".equals(target.channelName)) {
            AppUtils.shareMultipleToPackage(this, shareTxt, target.packageName, target.label, shareItem.getImageUris());
        } else {
            String subject = "Share " + getString(R.string.app_name);
            String title = "Share " + getString(R.string.app_name);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
            if (shareItem.getImageUris().size() > 0) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareItem.getImageUris());
            }
            intent.setType("image/*");

            startActivity(Intent.createChooser(intent, title));
        }
        // The result carries the chosen package name back to the caller. setResult must run before
        // finish, or the caller does not receive it.
        Intent result = new Intent();
        result.putExtra("EXTRA_RESULT_PACKAGE_NAME", target.packageName);
        UrlMultipleShareActivity.this.setResult(RESULT_OK, result);
        recordShare(target, shareUrl);
        // finish here
        finish();
    }

    /**
     * Resolves a theme attribute to the resource id it points at. Returns 0 when the theme does
     * not set it. The TypedArray is recycled because it is a pooled object.
     */
    private int resolveThemeAttr(int attrRes){
        TypedArray a = getTheme().obtainStyledAttributes(new int[] {attrRes});
        int attributeResourceId = a.getResourceId(0,0);
        a.recycle();
        return attributeResourceId;
    }

    /**
     * setStatusBarColor exists only from Lollipop on, so on older versions this call changes
     * nothing. onCreate passes true, which makes the bar transparent.
     */
    private void updateStatusBar(boolean translucent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color;
            if (translucent) {
                color = Color.TRANSPARENT;
            } else {
                color = ContextCompat.getColor(
                        this,
                        resolveThemeAttr(R.attr.colorPrimaryDark)
                );
            }
            getWindow().setStatusBarColor(color);
        }
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.title);
        titleView.setText(getString(R.string.title_share));
        recyclerView = findViewById(R.id.recycler_view);
        // Four app icons per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(UrlMultipleShareActivity.this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        backButton = findViewById(R.id.back);
        shareContainer = findViewById(R.id.share_container);
        shareContainer.setVisibility(View.GONE);
    }

    /**
     * ALL_TYPE offers every known messaging and social app plus an "Others" chooser entry.
     * SOCIAL_MEDIA offers only the social apps. Any other audience goes straight to WhatsApp.
     */
    private void setupTargets(Banner shareItem) {
        if (shareItem.audience == Banner.Audience.ALL_TYPE) {
            // show all the applications
            loadAllTargets(shareItem);
        } else if (shareItem.audience == Banner.Audience.SOCIAL_MEDIA) {
            // show all the social media applications
            loadSocialTargets(shareItem);
        } else {
            // show WhatsApp only
            loadWhatsAppTarget(shareItem);
        }
    }

    private void loadAllTargets(Banner shareItem) {
        final PackageManager packageManager = getPackageManager();
        final String combinedParams = buildQueryParams();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        final List<ShareTarget> targets = new ArrayList<>();
        List<ResolveInfo> pinfo = packageManager.queryIntentActivities(intent, 0);
        for (int i = 0; i < pinfo.size(); i++) {
            ResolveInfo info = pinfo.get(i);
            String packageName = info.activityInfo.packageName;
            StringBuilder builder = new StringBuilder();
            String channelName = "";
            // Sets utm_medium and the channel name by package prefix, testing in the order
            // written, so the first matching branch wins. A package that matches no branch gets no
            // utm_medium.
            if (packageName.contains("com.whatsapp")) {
                builder.append("utm_medium=whatsapp");
                channelName = "WhatsApp";
            } else if (packageName.contains("com.linkedin")) {
                builder.append("utm_medium=linkedin");
                channelName = "Linkedin";
            } else if (packageName.contains("com.facebook.orca") || packageName.contains("com.facebook.mlite")) {
                builder.append("utm_medium=messenger");
                channelName = "Messenger";
            } else if (packageName.contains("com.facebook.katana") || packageName.contains("com.facebook.lite")) {
                builder.append("utm_medium=facebook");
                channelName = "Facebook";
            } else if (packageName.contains("com.google.android.talk")) {
                builder.append("utm_medium=hangouts");
                channelName = "Hangouts";
            } else if (packageName.equals("com.instagram.android")) {
                builder.append("utm_medium=instagram");
                channelName = "Instagram";
            } else if (packageName.contains("com.twitter.android")) {
                builder.append("utm_medium=twitter");
                channelName = "Twitter";
            } else if (packageName.contains("com.whatsapp.w4b")) {
                builder.append("utm_medium=whatsapp_business");
                channelName = "WhatsApp_Business";
            }
            // With link "abc" and extras {k:v}, the WhatsApp string becomes
            // "utm_medium=whatsapp&utm_source=appshare&utm_campaign=abc&k=v#abc".
            builder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(shareItem.link)) {
                builder.append("&utm_campaign=").append(shareItem.link);
            }
            if (!TextUtils.isEmpty(combinedParams)) {
                builder.append("&").append(combinedParams);
            }
            if (!TextUtils.isEmpty(shareItem.link)) {
                builder.append("#").append(shareItem.link);
            }
            // utm_source is always appended, so this test keeps only the packages that matched a
            // branch above. Other share handlers are left out of the grid.
            if (builder.toString().contains("utm_medium")) {
                ShareTarget target = new ShareTarget();
                target.icon = info.loadIcon(packageManager);
                target.label = info.loadLabel(packageManager).toString();
                target.packageName = info.activityInfo.packageName;
                target.url = builder.toString();
                target.channelName = channelName;
                targets.add(target);
            }
        }
        // The "Others" entry and the grid are added only when at least one known app was found.
        // Otherwise nothing is shown, and the activity stays open from here.
        if (!targets.isEmpty()) {

            StringBuilder builder = new StringBuilder();
            String channelName = "Others";
            builder.append("utm_medium=others");
            builder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(shareItem.link)) {
                builder.append("&utm_campaign=").append(shareItem.link);
            }
            if (!TextUtils.isEmpty(combinedParams)) {
                builder.append("&").append(combinedParams);
            }
            if (!TextUtils.isEmpty(shareItem.link)) {
                builder.append("#").append(shareItem.link);
            }
            ShareTarget target = new ShareTarget();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The overload that takes a theme exists from Lollipop on. The older call is used
                // below that level.
                target.icon = getResources().getDrawable(R.drawable.ic_other_apps, getTheme());
            } else {
                target.icon = getResources().getDrawable(R.drawable.ic_other_apps);
            }
            target.label = getString(R.string.others);
            // "others" is not a real package. launchShare picks the chooser by the channel name
            // "Others", not by this value.
            target.packageName = "others";
            target.url = builder.toString();
            target.channelName = channelName;
            targets.add(target);

            ShareAdapter shareAdapter = new ShareAdapter(targets);
            recyclerView.setAdapter(shareAdapter);
            shareContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same target building as loadAllTargets, limited to LinkedIn, Messenger, Facebook, Instagram
     * and Twitter, and with no "Others" entry.
     */
    private void loadSocialTargets(Banner banner) {
        final PackageManager packageManager = getPackageManager();
        final String combinedParams = buildQueryParams();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        final List<ShareTarget> targets = new ArrayList<>();
        List<ResolveInfo> pinfo = packageManager.queryIntentActivities(intent, 0);
        for (int i = 0; i < pinfo.size(); i++) {
            ResolveInfo info = pinfo.get(i);
            String packageName = info.activityInfo.packageName;
            StringBuilder builder = new StringBuilder();
            String channelName = "";
            if (packageName.contains("com.linkedin")) {
                builder.append("utm_medium=linkedin");
                channelName = "Linkedin";
            } else if (packageName.contains("com.facebook.orca") || packageName.contains("com.facebook.mlite")) {
                builder.append("utm_medium=messenger");
                channelName = "Messenger";
            } else if (packageName.contains("com.facebook.katana") || packageName.contains("com.facebook.lite")) {
                builder.append("utm_medium=facebook");
                channelName = "Facebook";
            } else if (packageName.equals("com.instagram.android")) {
                builder.append("utm_medium=instagram");
                channelName = "Instagram";
            } else if (packageName.contains("com.twitter.android")) {
                builder.append("utm_medium=twitter");
                channelName = "Twitter";
            }
            builder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(banner.link)) {
                builder.append("&utm_campaign=").append(banner.link);
            }
            if (!TextUtils.isEmpty(combinedParams)) {
                builder.append("&").append(combinedParams);
            }
            if (!TextUtils.isEmpty(banner.link)) {
                builder.append("#").append(banner.link);
            }
            if (builder.toString().contains("utm_medium")) {
                ShareTarget target = new ShareTarget();
                target.icon = info.loadIcon(packageManager);
                target.label = info.loadLabel(packageManager).toString();
                target.packageName = info.activityInfo.packageName;
                target.url = builder.toString();
                target.channelName = channelName;
                targets.add(target);
            }
        }
        if (!targets.isEmpty()) {
            // A single match is shared at once without showing the grid. That share also finishes
            // the activity through launchShare.
            if (targets.size() == 1) {
                // there is only one target, no need to show anything, proceed as if the user clicked
                shareViaTarget(targets.get(0));
            } else {
                ShareAdapter shareAdapter = new ShareAdapter(targets);
                recyclerView.setAdapter(shareAdapter);
                shareContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Social Media is not installed, show toast and return
            AppUtils.showToast(UrlMultipleShareActivity.this,
                    UrlMultipleShareActivity.this.getString(R.string.error_social_apps_not_available));
            finish();
        }
    }

    /**
     * Builds the headline sent for "$nothingButFooter$". It uses the same two-step "%s" formatting
     * as getShareSuffix, but with the header strings.
     */
    private String getShareHeadline(String packageName) {
        String shareText;
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.whatsapp")) {
            shareText = UrlMultipleShareActivity.this.getString(R.string.tag_share_hdr, "%s");
        } else {
            shareText = UrlMultipleShareActivity.this.getString(R.string.tag_share_hdr2, "%s");
        }
        if (shareItem.format == Banner.Format.POSTER) {
            shareText = String.format(shareText, UrlMultipleShareActivity.this.getString(R.string.card_type_poster));
        } else if (shareItem.format == Banner.Format.VELFIE) {
            shareText = String.format(shareText, UrlMultipleShareActivity.this.getString(R.string.card_type_velfie));
        } else if (shareItem.format == Banner.Format.GREETING) {
            shareText = String.format(shareText, UrlMultipleShareActivity.this.getString(R.string.card_type_greeting));
        } else {
            shareText = String.format(shareText, UrlMultipleShareActivity.this.getString(R.string.shared_using_app));
        }
        return shareText;
    }

    /**
     * Returns "" when there is no link, which happens for the placeholder cases. Otherwise it
     * returns the message text with the link, a newline, and the footer for the package.
     */
    private String buildShareText(Context context, String description, String shareUrl, String packageName, String user) {
        if (TextUtils.isEmpty(shareUrl)) {
            return "";
        }
        String shareTxt = description;
        if (!TextUtils.isEmpty(shareTxt)) {
            // "$blank$" is a marker for no text, and the result is then just the link and the
            // footer.
            if (shareTxt.equals("$blank$")) {
                shareTxt = "";
            }
        } else {
            // With no description, the text is picked by package. LinkedIn, Messenger Lite,
            // Facebook and Twitter get the social text, unless the target label is "Direct
            // Message". WhatsApp gets its own text. Everything else, including com.facebook.orca,
            // gets the general text.
            if (packageName.contains("com.linkedin") || packageName.contains("com.facebook.mlite") ||
                    packageName.contains("com.facebook.katana") || packageName.contains("com.facebook.lite") || packageName.contains("com.twitter.android")) {

                if (user.equals("Direct Message")) {
                    shareTxt = context.getString(R.string.share_text_general);
                } else {
                    shareTxt = context.getString(R.string.share_text_social);
                }
            } else if (packageName.contains("com.whatsapp")) {
                shareTxt = context.getString(R.string.share_text_whatsapp);
            } else {
                shareTxt = context.getString(R.string.share_text_general);
            }
        }
        if (!TextUtils.isEmpty(shareTxt)) {
            String formattedTxt = AppUtils.formatOrKeep(shareTxt, shareUrl);
            // If the formatted text does not contain the link, the link is placed on its own line
            // after the unformatted text.
            if (!formattedTxt.contains(shareUrl)) {
                //If original data does not contain url, it means share text doesnt have url
                //so we need to append it explicitly.
                formattedTxt = shareTxt + "\n" + shareUrl;
            }
            shareUrl = formattedTxt;
        }


        // Example: with text "Hi", link U and footer F, and when formatting leaves "Hi" unchanged,
        // the result is "Hi\nU\nF".
        return shareUrl + "\n" + getShareSuffix(packageName);
    }

    /**
     * Does nothing unless the item has an attachment. Otherwise it adds the channel, package, link
     * and a "sent" status to both the analytics map and the attachment's extras JSON, then logs
     * and stores them.
     */
    public void recordShare(ShareTarget intent, String shareUrl) {

        if (shareItem == null || shareItem.attachment == null) {
            // nothing to record here;
            return;
        }

        // This is the banner's own metadata map when present, so the puts below also change
        // shareItem.metadata.
        HashMap<String, String> share_extras = shareItem.metadata;
        if (share_extras == null) {
            share_extras = new HashMap<>();
        }

        share_extras.put("Origin", shareItem.attachment.getAddress());

        share_extras.put("utm_source", "appshare");
        share_extras.put("utm_medium", intent.channelName);
        share_extras.put("package", intent.packageName);
        share_extras.put("share_url", shareUrl);

        share_extras.put("status", "sent");

        JSONObject jsonAux = null;
        String aux = shareItem.attachment.getExtrasJson();
        // Malformed extras JSON is dropped after the stack trace is printed, and a new object is
        // started, so the keys it held are lost.
        if (!TextUtils.isEmpty(aux)) {
            try {
                jsonAux = new JSONObject(aux);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonAux == null) {
            jsonAux = new JSONObject();
        }

        // put replaces any earlier values under these keys, so sharing again overwrites the last
        // share's fields.
        try {
            jsonAux.put("utm_source", "appshare");
            jsonAux.put("utm_medium", intent.channelName);
            jsonAux.put("package", intent.packageName);
            jsonAux.put("share_url", shareUrl);
            jsonAux.put("status", "sent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON is written back before saveEvent, so the stored attachment includes the share
        // fields.
        shareItem.attachment.setExtrasJson(jsonAux.toString());

        Analytics.getInstance(AppController.getInstance())
                .logEvent(shareItem.attachment.getCity(), share_extras);

        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(shareItem.attachment);

        if (shareItem.media != null) {
            LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(shareItem.media);
        }
    }

    /**
     * Prefers WhatsApp Business when both apps are installed. It shares straight to the chosen app
     * without showing the grid, and shows a toast and finishes when neither app can be launched.
     */
    public void loadWhatsAppTarget(Banner banner) {
        final PackageManager packageManager = getPackageManager();
        Intent intent = null;
        if (AppUtils.isPackageInstalled(this, "com.whatsapp.w4b")) {
            intent = packageManager.getLaunchIntentForPackage("com.whatsapp.w4b");
        } else if (AppUtils.isPackageInstalled(this, "com.whatsapp")) {
            intent = packageManager.getLaunchIntentForPackage("com.whatsapp");
        }

        if (intent == null) {
            AppUtils.showToast(UrlMultipleShareActivity.this, getString(R.string.whatsapp_no_whatsapp_desc));
            finish();
            return;
        }
        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category, and
        // only the first match is used.
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infoList.size() > 0)
        {
            ResolveInfo info = infoList.get(0);
            String packageName = info.activityInfo.packageName;
            final String combinedParams = buildQueryParams();
            StringBuilder builder = new StringBuilder();
            String channelName = "";
            // "com.whatsapp.w4b" also contains "com.whatsapp", so the first branch decides here.
            if (packageName.contains("com.whatsapp")) {
                builder.append("utm_medium=whatsapp");
                channelName = "WhatsApp";
            } else if (packageName.contains("com.whatsapp.w4b")) {
                builder.append("utm_medium=whatsapp_business");
                channelName = "WhatsApp_Business";
            }
            builder.append("&utm_source=appshare");
            if (!TextUtils.isEmpty(banner.link)) {
                builder.append("&utm_campaign=").append(banner.link);
            }
            if (!TextUtils.isEmpty(combinedParams)) {
                builder.append("&").append(combinedParams);
            }
            if (!TextUtils.isEmpty(banner.link)) {
                builder.append("#").append(banner.link);
            }
            ShareTarget target = new ShareTarget();
            // The target's fields are set only when a medium was matched. Otherwise an empty
            // target is shared.
            if (builder.toString().contains("utm_medium")) {
                target.icon = info.loadIcon(packageManager);
                target.label = info.loadLabel(packageManager).toString();
                target.packageName = info.activityInfo.packageName;
                target.url = builder.toString();
                target.channelName = channelName;
            }
            shareViaTarget(target);
            // launch the target
        } else {
            AppUtils.showToast(UrlMultipleShareActivity.this, getString(R.string.whatsapp_no_whatsapp_desc));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Records the cancel with the banner's metadata and attachment before the activity is
        // closed.
        Analytics.trackShareCancel(shareItem.metadata, shareItem.attachment);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStatusBar(true);
        // Without extras, shareItem stays null and the activity finishes without a layout.
        if (getIntent() != null && getIntent().getExtras() != null) {
            shareItem = getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        }

        if (shareItem == null) {
            finish();
        } else {
            // The layout must be inflated before initViews looks up its views. initViews must run
            // before setupTargets, because the loaders use recyclerView and shareContainer.
            setContentView(R.layout.app_multiple_share);
            initViews();

            backButton.setOnClickListener(view -> onBackClick(view));

            setupTargets(shareItem);
        }
    }

    /**
     * One share option. url holds only a query string, which is appended to the title URL or
     * passed to createShareLink. A channelName of "Others" sends the share through the system
     * chooser.
     */
    private static class ShareTarget {
        public Drawable icon;
        public String label;
        public String packageName;
        public String url;
        public String channelName;
    }

    /**
     * Shows each target's label and icon in the grid. A tap starts the share, which then finishes
     * the activity.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {

        private List<ShareTarget> targets;

        ShareAdapter(List<ShareTarget> targets) {
            this.targets = targets;
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return targets != null ? targets.size() : 0;
        }

        @Override
        public void onBindViewHolder(ShareViewHolder shareViewHolder, int i) {
            final ShareTarget target = targets.get(i);
            shareViewHolder.labelView.setText(target.label);
            shareViewHolder.iconView.setImageDrawable(target.icon);
            shareViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareViaTarget(target);
                }
            });
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.item_share_card, viewGroup, false);
            return new ShareViewHolder(view);
        }


        /**
         * Holds the label, icon and clickable container views from item_share_card, so binding
         * does not look them up again.
         */
        class ShareViewHolder extends RecyclerView.ViewHolder {

            private final TextView labelView;
            private final ImageView iconView;
            private final View container;
            ShareViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                labelView = itemView.findViewById(R.id.label);
                iconView = itemView.findViewById(R.id.icon);
            }
        }

    }

}
