/*
 * Builds share posts and share texts for listing cards, and maps card type strings to section
 * titles, message types, demo image URLs and card labels. The two share methods follow the same
 * steps. They look up listing data, choose text by card type and target app, and attach tracking
 * params plus a JSON extras string. For "imageText" cards they wait for a rendered image in the
 * cache before opening the share screen; any other card opens it at once with no media. The text
 * builders fill string resources with an id or name and return a WhatsApp variant when the target
 * app name contains "whatsapp". The methods at the end are alternate names that only delegate.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.cards.model.TemplateContent;

import app.database.LocalDataStore;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {
    /**
     * With a shop, renders the card image through ShareCardPresenter before sharing. Without one,
     * it hands everything to shareTemplateWithListener, which renders through ShareCard instead.
     * The listener receives "success" after openShareScreen has been called on either branch.
     */
    public static void shareShopCard(Context context, String postDescription, TemplateContent item, Shop shop, CompletionListener listener) {
        // A null context returns before any work, so the listener is never called.
        if (context == null) return;

        if (shop == null) {
            shareTemplateWithListener(context, postDescription, item, listener);
            return;
        }

        String description = postDescription;
        // A null or empty description becomes "Board", which ends up as the address of the
        // LocationRecord built below.
        if (TextUtils.isEmpty(description)) {
            description = "Board";
        }

        // Looks up the listing data in the local store by linqId and falls back to the latest
        // active listing when there is none. In this method the result feeds only the share text.
        ShopInfo data = LocalDataStore.getInstance(context)
                .getMarkerByListingId(item.linqId);

        if (data == null) {
            data = AppUtils.getLatestActiveListing();
        }

        // This package name is passed as the app argument. If it contains "whatsapp",
        // buildShareText returns the WhatsApp wording; if it is null or empty, the generic wording
        // is used.
        String whatsAppBusinessPackage = AppUtils.getWhatsAppBusinessPackage(context);

        String shareText;
        // item.content serves as the card type for choosing the text. It is also stored as the
        // "type" param and as the post thumbnail.
        shareText = getShareText(context, item.content, whatsAppBusinessPackage, data);

        // The same three values, linq_id, type and shop_name, go into this map and into the extras
        // JSON below, so both carry identical tracking data.
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "" + item.linqId);
        params.put("type", item.content);
        params.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());

        // The LocationRecord carries the description and the extras JSON. City and country are
        // both fixed to "share".
        LocationRecord media = new LocationRecord();
        media.setAddress(description);
        media.setCity("share");
        media.setCountry("share");


        JSONObject extras = new JSONObject();
        try {
            extras.put("linq_id", item.linqId);
            extras.put("type", item.content);
            extras.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        } catch (JSONException e) {
            // If a put fails, the error is only printed, and extras keeps the keys added before
            // the failure.
            e.printStackTrace();
        }

        media.setExtrasJson(extras.toString());

        // Only the type "imageText" gets a rendered image. Every other type, including null,
        // shares text alone.
        if (!TextUtils.isEmpty(item.type) && "imageText".equals(item.type)) {
            new ShareCardPresenter(context, shop, new ShareCardPresenter.SaveCallback() {
                @Override
                public void onComplete() {
                    if (context == null) return;
                    // The rendered image is expected at this fixed cache file name.
                    // shareTemplateWithListener reads the same name, so the two flows use one
                    // file.
                    File file = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
                    Uri uri = null;
                    // A missing file leaves mediaUri null, and the post is shared without an
                    // image. FileProvider.getUriForFile needs a provider declared with this
                    // authority and a path that covers the cache directory.
                    if (file.exists()) {
                        uri = FileProvider.getUriForFile(context,
                                "com.i2e1.taltenia", file);
                    }

                    MediaPost mediaPost = new MediaPost();
                    mediaPost.postId = item.linqId;
                    mediaPost.description = shareText;
                    mediaPost.mediaUri = uri;
                    // Copies item.extras into a new map, so later changes to item's map don't
                    // alter the post's map. A null map stays null.
                    mediaPost.extras = item.extras == null ? null : new HashMap<>(item.extras);
                    mediaPost.thumbnail = item.content;
                    mediaPost.audience = MediaPost.PostAudience.DIRECT;
                    mediaPost.type = MediaPost.PostType.OTHER;
                    mediaPost.params = params;
                    mediaPost.media = media;
                    mediaPost.location = null;

                    // The share screen is opened before the listener runs, so "success" only means
                    // the screen was requested.
                    AppUtils.openShareScreen(context, mediaPost);

                    if (listener != null) {
                        listener.onComplete("success");
                    }
                }
            });
        } else {
            // Builds the same post as the image branch but with no media URI, and finishes
            // synchronously before the method returns.
            MediaPost mediaPost = new MediaPost();
            mediaPost.postId = item.linqId;
            mediaPost.description = shareText;
            mediaPost.mediaUri = null;
            mediaPost.extras = item.extras == null ? null : new HashMap<>(item.extras);
            mediaPost.thumbnail = item.content;
            mediaPost.audience = MediaPost.PostAudience.DIRECT;
            mediaPost.type = MediaPost.PostType.OTHER;
            mediaPost.params = params;
            mediaPost.media = media;
            mediaPost.location = null;

            AppUtils.openShareScreen(context, mediaPost);

            if (listener != null) {
                listener.onComplete("success");
            }
        }

    }

    /**
     * The no-listener form; any completion signal is lost.
     */
    public static void shareTemplate(Context context, String postDescription, TemplateContent item) {
        shareTemplateWithListener(context, postDescription, item, null);
    }

    /**
     * Same steps as shareShopCard, except that an "imageText" card is rendered by ShareCard from
     * the listing data and item.content rather than from a Shop.
     */
    public static void shareTemplateWithListener(Context context, String postDescription, TemplateContent item, CompletionListener listener) {
        if (context == null) return;

        String description = postDescription;
        if (TextUtils.isEmpty(description)) {
            description = "Board";
        }

        ShopInfo data = LocalDataStore.getInstance(context)
                .getMarkerByListingId(item.linqId);

        if (data == null) {
            data = AppUtils.getLatestActiveListing();
        }

        String whatsAppBusinessPackage = AppUtils.getWhatsAppBusinessPackage(context);

        String shareText;
        shareText = getShareText(context, item.content, whatsAppBusinessPackage, data);

        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "" + item.linqId);
        params.put("type", item.content);
        params.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());

        LocationRecord media = new LocationRecord();
        media.setAddress(description);
        media.setCity("share");
        media.setCountry("share");


        JSONObject extras = new JSONObject();
        try {
            extras.put("linq_id", item.linqId);
            extras.put("type", item.content);
            extras.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        media.setExtrasJson(extras.toString());

        if (!TextUtils.isEmpty(item.type) && "imageText".equals(item.type)) {
            // populate renders the card. onDone then looks for the same share_whatsapp.jpg cache
            // file, and shares without an image if the file is absent.
            new ShareCard(context, data, item.content).populate(new ShareCard.OnSaveListener() {
                @Override
                public void onDone() {
                    if (context == null) return;
                    File file = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
                    Uri uri = null;
                    if (file.exists()) {
                        uri = FileProvider.getUriForFile(context,
                                "com.i2e1.taltenia", file);
                    }

                    MediaPost mediaPost = new MediaPost();
                    mediaPost.postId = item.linqId;
                    mediaPost.description = shareText;
                    mediaPost.mediaUri = uri;
                    mediaPost.extras = item.extras == null ? null : new HashMap<>(item.extras);
                    mediaPost.thumbnail = item.content;
                    mediaPost.audience = MediaPost.PostAudience.DIRECT;
                    mediaPost.type = MediaPost.PostType.OTHER;
                    mediaPost.params = params;
                    mediaPost.media = media;
                    mediaPost.location = null;

                    AppUtils.openShareScreen(context, mediaPost);

                    if (listener != null) {
                        listener.onComplete("success");
                    }
                }
            });
        } else {
            // A non-image card shares text only and calls the listener before this method returns.
            MediaPost mediaPost = new MediaPost();
            mediaPost.postId = item.linqId;
            mediaPost.description = shareText;
            mediaPost.mediaUri = null;
            mediaPost.extras = item.extras == null ? null : new HashMap<>(item.extras);
            mediaPost.thumbnail = item.content;
            mediaPost.audience = MediaPost.PostAudience.DIRECT;
            mediaPost.type = MediaPost.PostType.OTHER;
            mediaPost.params = params;
            mediaPost.media = media;
            mediaPost.location = null;

            AppUtils.openShareScreen(context, mediaPost);

            if (listener != null) {
                listener.onComplete("success");
            }
        }

    }

    /**
     * Null, empty and unlisted types return "Basic Info". The isEmpty guard is needed because a
     * switch on a null String throws NullPointerException.
     */
    public static String getSectionTitle(String type) {
        String label = "Basic Info";
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "map":
                    label = "Location";
                    break;

                case "payment":
                    label = "Payment";
                    break;

                case "catalogue":
                    label = "Products";
                    break;
            }
        }

        return label;
    }

    public static String getDemoCardUrl(String type) {
        // The prefix ends in a density-specific folder chosen from the app's screen density and is
        // passed through UrlHelper.onServer. A null, empty or unlisted type keeps the default
        // image, prefix + "/group_76284.webp".
        String prefix = UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityName(AppController.getInstance()));
        String url = prefix + "/group_76284.webp";

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "quickinfo":
                    url = prefix + "/group_76285.webp";
                    break;

                case "images":
                    url = prefix + "/group_76286.webp";
                    break;

                case "facebook":
                    url = prefix + "/group_76287.webp";
                    break;

                case "insta":
                    url = prefix + "/group_76288.webp";
                    break;

                case "twitter":
                    url = prefix + "/group_76291.webp";
                    break;

                case "linkedin":
                    url = prefix + "/group_76292.webp";
                    break;

                case "zomato":
                    url = prefix + "/group_76293.webp";
                    break;

                case "facility":
                    url = prefix + "/group_76294.webp";
                    break;

                // Menu and brochure share one choice. The FNB brand category gives prefix +
                // "/menu.webp"; any other category gives the brochure image.
                case "menu":
                case "brochure":
                    if (BrandPrefs.BrandCategory.FNB.id == AppController.getBrandPrefs().getBrandCategory()) {
                        url = prefix + "/menu.webp";
                    } else {
                        url = prefix + "/group_76299.webp";
                    }
                    break;

                case "catalogue":
                    url = prefix + "/group_91020.webp";
                    break;

                case "practo":
                    url = prefix + "/group_91299.webp";
                    break;

                case "products":
                    url = prefix + "/group_76296.webp";
                    break;

                case "offer":
                    url = prefix + "/group_76298.webp";
                    break;

                case "famousfor":
                    url = prefix + "/group_76300.webp";
                    break;

                case "payment":
                    url = prefix + "/group_76310.webp";
                    break;

                case "map":
                    url = prefix + "/group_76311.webp";
                    break;

                case "youtube":
                    url = prefix + "/group_76290.webp";
                    break;

                case "order":
                    url = prefix + "/card_order_online_1.webp";
                    break;

                case "story":
                    url = prefix + "/card_story_1.webp";
                    break;

                case "externallink":
                    url = prefix + "/card_other_web_1.webp";
                    break;
            }
        }

        return url;
    }

    /**
     * Only "basic", "map", "payment" and "catalogue" map to a send type. Null, empty and any other
     * string give MessageType.UNKNOWN.
     */
    public static MessageType getMessageType(String type) {
        MessageType messageType = MessageType.UNKNOWN;

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "basic":
                    messageType = MessageType.SEND_BASIC;
                    break;

                case "map":
                    messageType = MessageType.SEND_MAP;
                    break;

                case "payment":
                    messageType = MessageType.SEND_PAYMENT;
                    break;

                case "catalogue":
                    messageType = MessageType.SEND_PRODUCT;
                    break;
            }
        }

        return messageType;
    }

    /**
     * Some labels are fixed English strings and others come from string resources, so only the
     * latter follow the app's locale. Null, empty and unlisted types return "Details". context is
     * read only for resource-backed types.
     */
    public static String getCardName(String type, Context context) {
        String name = "Details";

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "quickinfo":
                    name = "Quick Info";
                    break;

                case "images":
                    name = context.getString(R.string.pref_photo_key_linq);
                    break;

                case "facebook":
                    name = "Facebook Profile";
                    break;

                case "insta":
                    name = "Instagram Profile";
                    break;

                case "twitter":
                    name = "Twitter Profile";
                    break;

                case "zomato":
                    name = "Zomato Profile";
                    break;

                case "linkedin":
                    name = "Linkedin Profile";
                    break;

                case "facility":
                    name = context.getString(R.string.pref_facility_key_linq);
                    break;

                case "menu":
                case "brochure":
                    name = context.getString(R.string.pref_menu_key_linq);
                    break;

                case "catalogue":
                    name = context.getString(R.string.pref_catalogue_key_linq);
                    break;

                case "practo":
                    name = "Practo Profile";
                    break;

                case "products":
                    name = context.getString(R.string.share_card_premium_title_products);
                    break;

                case "offer":
                    name = context.getString(R.string.share_card_premium_title_offer);
                    break;

                case "famousfor":
                    name = "Famous For";
                    break;

                case "payment":
                    name = context.getString(R.string.share_card_premium_title_payment);
                    break;

                case "map":
                    name = context.getString(R.string.share_card_premium_title_map);
                    break;

                case "youtube":
                    name = "Videos";
                    break;

                case "order":
                    name = context.getString(R.string.share_card_premium_title_order);
                    break;

                case "story":
                    name = context.getString(R.string.share_card_premium_title_story);
                    break;

                case "externallink":
                    name = context.getString(R.string.share_card_premium_title_externallink);
                    break;

                case "add_social":
                    name = context.getString(R.string.pref_social_key_linq);
                    break;

                case "add_know_us":
                    name = context.getString(R.string.pref_know_us_key_linq);
                    break;
            }
        }

        return name;
    }

    /**
     * Every resource gets listingId in its first slot and the literal "%s" in its second. If a
     * resource has a second placeholder, the result therefore still holds "%s" for a later format
     * call. Unlisted, null or empty types keep the generic pair set before the switch.
     */
    private static String buildShareText(Context context, String type, String app, String listingId) {
        String shareText;
        String whatsapp;

        shareText = context.getString(R.string.share_generic_sharetext,
                listingId, "%s");
        whatsapp = context.getString(R.string.share_generic_whatsapp_sharetext, listingId, "%s");

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "covid19":
                    shareText = context.getString(R.string.share_generic_covid19_sharetext, listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_covid19_sharetext, listingId, "%s");
                    break;

                case "map":
                    shareText = context.getString(R.string.share_generic_whatsapp_map_sharetext, listingId, "%s");
                    whatsapp = context.getString(R.string.share_location_shelf_whatsapp_sharetext, listingId, "%s");
                    break;

                case "famousfor":
                    shareText = context.getString(R.string.share_generic_famousfor_sharetext, listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_famousfor_sharetext, listingId, "%s");
                    break;

                case "catalogue":
                    shareText = context.getString(R.string.share_generic_whatsapp_catalogue_sharetext, listingId, "%s");
                    whatsapp = context.getString(R.string.new_share_basic_info_catalogue_message, listingId, "%s");
                    break;

                // Menu and brochure share one branch. The FNB brand category picks the menu texts;
                // any other category picks the brochure texts.
                case "brochure":
                case "menu":
                    // check category

                    if (BrandPrefs.BrandCategory.FNB.id == AppController.getBrandPrefs().getBrandCategory()) {
                        shareText = context.getString(R.string.share_generic_menu_sharetext, listingId, "%s");
                        whatsapp = context.getString(R.string.share_generic_whatsapp_menu_sharetext, listingId, "%s");
                    } else {
                        shareText = context.getString(R.string.share_generic_brochure_sharetext, listingId, "%s");
                        whatsapp = context.getString(R.string.share_generic_whatsapp_brochure_sharetext, listingId, "%s");
                    }

                    break;

                case "reviews":
                    shareText = context.getString(R.string.share_generic_reviews_sharetext, listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_reviews_sharetext, listingId, "%s");
                    break;

                case "images":
                    shareText = context.getString(R.string.share_generic_images_sharetext, listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_images_sharetext, listingId, "%s");
                    break;

                case "facebook":
                    shareText = context.getString(R.string.share_generic_facebook_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_facebook_sharetext,
                            listingId, "%s");
                    break;

                case "insta":
                    shareText = context.getString(R.string.share_generic_instagram_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_instagram_sharetext,
                            listingId, "%s");
                    break;

                case "linkedin":
                    shareText = context.getString(R.string.share_generic_linkedin_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_linkedin_sharetext,
                            listingId, "%s");
                    break;

                case "facility":
                    shareText = context.getString(R.string.share_generic_amenities_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_amenities_sharetext,
                            listingId, "%s");
                    break;

                case "quickinfo":
                    shareText = context.getString(R.string.share_generic_overview_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_overview_sharetext,
                            listingId, "%s");
                    break;

                case "products":
                    shareText = context.getString(R.string.share_generic_products_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_products_sharetext,
                            listingId, "%s");
                    break;

                case "payment":
                    shareText = context.getString(R.string.share_generic_payment_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_payment_sharetext,
                            listingId, "%s");
                    break;

                case "practo":
                    shareText = context.getString(R.string.share_generic_practo_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_practo_sharetext,
                            listingId, "%s");
                    break;

                case "twitter":
                    shareText = context.getString(R.string.share_generic_twitter_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_twitter_sharetext,
                            listingId, "%s");
                    break;

                case "youtube":
                    shareText = context.getString(R.string.share_generic_youtube_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_youtube_sharetext,
                            listingId, "%s");
                    break;

                case "zomato":
                    shareText = context.getString(R.string.share_generic_zomato_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_zomato_sharetext,
                            listingId, "%s");
                    break;

                case "story":
                    shareText = context.getString(R.string.share_generic_stories_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_stories_sharetext,
                            listingId, "%s");
                    break;

                case "offer":
                    shareText = context.getString(R.string.share_generic_offer_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_offer_sharetext,
                            listingId, "%s");
                    break;

                case "order":
                    shareText = context.getString(R.string.share_generic_order_sharetext,
                            listingId, "%s");
                    whatsapp = context.getString(R.string.share_generic_whatsapp_order_sharetext,
                            listingId, "%s");
                    break;
            }
        }

        // The match is case-sensitive: an app name containing "whatsapp" gets the WhatsApp
        // variant, while null, empty or "WhatsApp" spellings get shareText. Both variants are
        // always built, even though only one is returned.
        if (!TextUtils.isEmpty(app) && app.contains("whatsapp")) {
            return whatsapp;
        }

        return shareText;
    }

    public static String getShopShareText(Context context, String type, String app, Shop item) {
        // The shop's id is turned into a string and fills the first slot. For example, id 42
        // becomes "42".
        return buildShareText(context, type, app, "" + item.getId());
    }

    /**
     * The value from ShopInfo.formatOwnerAndShopName goes into the same first slot that the other methods
     * fill with the business id.
     */
    public static String getShareText(Context context, String type, String app, ShopInfo shopData) {
        String id = ShopInfo.formatOwnerAndShopName(shopData);

        return buildShareText(context, type, app, id);
    }

    /**
     * Buy-now texts follow the same slot and app rules as buildShareText. isShelf picks the shelf
     * pair of resources; false picks the demo pair.
     */
    public static String getBuyNowShareText(Context context, String app, Shop item, boolean isShelf) {
        String id = "" + item.getId();

        String shareText;
        String whatsapp;

        if (isShelf) {
            shareText = context.getString(R.string.share_generic_buy_now_text_shelf,
                    id, "%s");
            whatsapp = context.getString(R.string.share_generic_buy_now_whatsapp_text_shelf,
                    id, "%s");
        } else {
            shareText = context.getString(R.string.share_generic_buy_now_text_demo,
                    id, "%s");
            whatsapp = context.getString(R.string.share_generic_buy_now_whatsapp_text_demo,
                    id, "%s");
        }

        if (!TextUtils.isEmpty(app) && app.contains("whatsapp")) {
            return whatsapp;
        }

        return shareText;
    }

    /**
     * demoUrl fills the second slot instead of the literal "%s", so no placeholder is left for a
     * later format call. The app test matches buildShareText.
     */
    public static String getDemoShareText(Context context, String app, String demoUrl, Shop item) {
        String id = "" + item.getId();

        String shareText;
        String whatsapp;

        shareText = context.getString(R.string.share_generic_sharetext_with_demo, id,
                demoUrl);
        whatsapp = context.getString(R.string.share_generic_whatsapp_sharetext_with_demo, id,
                demoUrl);

        if (!TextUtils.isEmpty(app) && app.contains("whatsapp")) {
            return whatsapp;
        }

        return shareText;
    }

    /* ---- Other names callers use for the methods above ---- */

    public static void shareCard(Context context, String postDescription, TemplateContent item) {
        // Shares with no listener, as shareTemplate does.
        shareTemplate(context, postDescription, item);
    }

    public static void shareCardDirect(Context context, String postDescription, TemplateContent item, CompletionListener listener) {
        // Delegates unchanged, so a null listener is allowed.
        shareTemplateWithListener(context, postDescription, item, listener);
    }

    public static void shareCardWithListener(Context context, String postDescription, TemplateContent item, Shop shop, CompletionListener listener) {
        // Delegates unchanged, so a null shop falls back to the template flow.
        shareShopCard(context, postDescription, item, shop, listener);
    }

    public static String getCardLabel(String type, Context context) {
        // Same labels and "Details" default as getCardName.
        return getCardName(type, context);
    }

    public static MessageType getSendType(String type) {
        // Unlisted types give MessageType.UNKNOWN.
        return getMessageType(type);
    }

    public static String getTitleForType(String type) {
        // Unlisted types give "Basic Info".
        return getSectionTitle(type);
    }

    public static String buildShareMessage(Context context, String type, String app, ShopInfo shopData) {
        // The first text slot gets the formatted owner and shop name rather than an id.
        return getShareText(context, type, app, shopData);
    }

    public static String buildShareMessageForCard(Context context, String type, String app, Shop item) {
        // The first text slot gets the Shop's id.
        return getShopShareText(context, type, app, item);
    }

    public static String buildShareTemplate(Context context, String app, Shop item, boolean isShelf) {
        // Returns the buy-now text; isShelf selects the shelf or the demo resources.
        return getBuyNowShareText(context, app, item, isShelf);
    }

    /**
     * text is passed as demoUrl, so it fills the second slot of the demo share text. The WhatsApp
     * wording is returned only when app contains "whatsapp".
     */
    public static String buildWhatsappMessage(Context context, String app, String text, Shop item) {
        return getDemoShareText(context, app, text, item);
    }
}
