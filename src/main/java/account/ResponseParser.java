/*
 * Turns a server reply body into a typed response object chosen by an action string. parse wraps
 * the body in a JSONObject and hands it to parseResponse. There a switch builds the matching
 * subclass, copies status and msg, and reads the data payload, usually only when status is 0. A
 * JSONException anywhere along the way is caught in parse, which then returns the generic error
 * response instead of the partly filled object. ParseTask runs parse off the main thread and hands
 * the result to a listener back on it. Some actions also write tokens, flags and share details
 * into the app preferences or config store as a side effect.
 */
package account;

import android.os.AsyncTask;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.LocalizedText;
import com.i2e1.taltenia.model.Marketplace;
import com.i2e1.taltenia.model.Product;
import com.i2e1.taltenia.model.ProductItem;
import com.i2e1.taltenia.model.Question;
import com.i2e1.taltenia.model.QuestionRecord;
import com.i2e1.taltenia.model.Review;
import com.i2e1.taltenia.model.ServiceCategory;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser implements Serializable {
    /**
     * Read once when the class is first loaded, so AppController must already be able to return
     * its preferences by then. Every case that stores a token or user details writes through this
     * shared instance.
     */
    private static AppPreferences userPrefs = AppController.getAppPreferences();

    /**
     * Callback for ParseTask; it receives the parsed response, which parse never returns as null.
     */
    public interface ResponseListener {
        void onResponse(BaseResponse response);
    }

    /**
     * Runs parse on a background thread and delivers the result through onPostExecute, which
     * AsyncTask calls on the main thread, so listener code may touch the UI. The constructor
     * arguments are the only inputs; start the task with execute().
     */
    public static class ParseTask extends AsyncTask<Void, Void, BaseResponse> {
        String action;
        String body;
        ResponseListener listener;

        /**
         * The listener is stored as given and later called without a check, so it must not be
         * null.
         */
        public ParseTask(String action, String body, ResponseListener responseListener) {
            this.action = action;
            this.body = body;
            listener = responseListener;
        }

        @Override
        protected BaseResponse doInBackground(Void... voids) {
            // Parsing runs here on the worker thread, including the preference and config writes
            // that some actions perform.
            return parse(action, body);
        }

        @Override
        protected void onPostExecute(BaseResponse response) {
            super.onPostExecute(response);
            // Receives either the typed response or, after a JSON error, the generic error
            // response with status 605.
            listener.onResponse(response);
        }
    }

    // Builds the typed response for the given action from the server's JSON body.
    private static BaseResponse parseResponse(String action, JSONObject json) throws JSONException {
        // Starts as the generic error so that actions not matched below still have an object to
        // fill; each matching case replaces it with its own subclass. Switching on a null action
        // throws NullPointerException, which parse does not catch.
        BaseResponse response = BaseResponse.genericError();
        switch (action) {
            case "RequestOtpParam":
                ProfileResponse profileResponse = new ProfileResponse();
                response = profileResponse;
                // getInt throws JSONException when status is missing or not numeric, and parse
                // then returns the generic error instead of this object; the same holds for every
                // case that reads status with getInt. A status of 0 counts as success and is the
                // only value that leads to reading data here.
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    if (json.has("message"))
                        json.getString("message");
                    if (json.has("token")) {
                        profileResponse.authToken = json.getString("token");
                        // The token is saved to preferences as soon as it is read, so it stays
                        // stored even if a later key in this branch makes the whole parse fail.
                        userPrefs.setAuthToken(profileResponse.authToken);
                    }
                    if (json.has("isMerchant")) {
                        userPrefs.setMerchant(json.getBoolean("isMerchant"));
                    }
                    if (json.has("wasAutoReplyEnabled")) {
                        // Stored as an int because the config store is written with putInt:
                        // "wasAutoReplyEnabled": true stores 1, while false or a value that cannot
                        // be read as a boolean stores 0.
                        int enabled = json.optBoolean("wasAutoReplyEnabled", false) ? 1 : 0;
                        AppController.getAppConfig().putInt("DEFAULT_STORE", "wasAutoReplyEnabled", enabled);
                    }
                    if (json.has("user")) {
                        // From here json points at the nested user object, so the remaining keys
                        // in this case are read from it rather than from data.
                        json = json.getJSONObject("user");

                        if (json.has("mobile"))
                            json.getString("mobile");
                        if (json.has("nasid"))
                            profileResponse.nasId = json.getString("nasid");
                        if (json.has("appId"))
                            profileResponse.appId = json.getString("appId");
                        if (json.has("name"))
                            profileResponse.userName = json.getString("name");
                        if (json.has("email"))
                            profileResponse.email = json.getString("email");
                        if (json.has("isSalesPerson"))
                            profileResponse.isSalesPerson = json.getBoolean("isSalesPerson");
                    }
                }
                break;
            case "VerifyCallParam":
                UrlResponse urlResponse = new UrlResponse();
                response = urlResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");

                    if (json.has("password"))
                        urlResponse.password = json.getString("password");
                }
                break;
            case "SubmitOtpParam":
                NameResponse nameResponse = new NameResponse();
                response = nameResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    if (json.has("password"))
                        nameResponse.password = json.getString("password");
                }
                break;
            case "RenewTokenParam":
                TextResponse2 textResponse2 = new TextResponse2();
                response = textResponse2;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    if (json.has("token")) {
                        textResponse2.value = json.getString("token");
                        // The renewed token replaces the stored auth token and is also returned in
                        // value for the caller.
                        userPrefs.setAuthToken(textResponse2.value);
                    }
                }
                break;
            case "UpdateUserParam":
                TitleResponse titleResponse = new TitleResponse();
                response = titleResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");

                    if (json.has("user")) {
                        // Only nasid goes into the response; inviteCode and inviteUrl go straight
                        // to preferences.
                        JSONObject user = json.getJSONObject("user");

                        if (user.has("mobile"))
                            user.getString("mobile");
                        if (user.has("nasid"))
                            titleResponse.nasId = user.getString("nasid");
                        if (user.has("appId"))
                            user.getString("appId");
                        if (user.has("name"))
                            user.getString("name");
                        if (user.has("email"))
                            user.getString("email");
                        if (user.has("inviteCode"))
                            userPrefs.setInviteCode(user.optString("inviteCode", ""));
                        if (user.has("inviteUrl"))
                            userPrefs.setInviteUrl(user.optString("inviteUrl", ""));
                    }

                    if (json.has("shareUrl")) {
                        // URLs are collected first and are saved, together with the
                        // updated-details mark, only when at least one is present. An empty array
                        // leaves both the stored list and the mark as they were.
                        ArrayList<String> shareUrls = new ArrayList<>();
                        JSONArray array = json.getJSONArray("shareUrl");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                shareUrls.add(array.getString(i));
                            }
                            if (!shareUrls.isEmpty()) {
                                userPrefs.setShareUrls(shareUrls);
                                userPrefs.markUserDetailsUpdated();
                            }
                        }
                    }

                }
                break;
            case "ElasticMarketPlaceParam":
                ItemListResponse itemListResponse = new ItemListResponse();
                response = itemListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    // bestmatches is required on success, and each element becomes one
                    // Marketplace, in array order. json is reused as the loop variable, so after
                    // the loop it no longer points at data.
                    JSONArray array = json.getJSONArray("bestmatches");
                    for (int i = 0; i < array.length(); i++) {
                        json = array.getJSONObject(i);
                        Marketplace item = new Marketplace(json);
                        itemListResponse.items.add(item);
                    }
                }
                break;
            case "ElasticSubCategoryParam":
                NameListResponse nameListResponse = new NameListResponse();
                response = nameListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    // Same shape as the marketplace case, but each match becomes a ServiceCategory
                    // in entries.
                    JSONArray array = json.getJSONArray("bestmatches");
                    for (int i = 0; i < array.length(); i++) {
                        json = array.getJSONObject(i);
                        ServiceCategory cat = new ServiceCategory(json);
                        nameListResponse.entries.add(cat);
                    }
                }
                break;
            case "GetMarkerByIdParam":
                SingleItemResponse singleItemResponse = new SingleItemResponse();
                response = singleItemResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    // The whole data object is handed to ShopInfo, which reads its own keys.
                    ShopInfo shopInfo = new ShopInfo(json);
                    singleItemResponse.item = shopInfo;
                }
                break;
            case "GetCategoryParam":
                ProductListResponse productListResponse = new ProductListResponse();
                response = productListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // data is read as text and parsed a second time, so its content must be array
                    // JSON; each element becomes one ServiceCategory in products.
                    JSONArray array = new JSONArray(json.getString("data"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        ServiceCategory category = new ServiceCategory(jsonObject);
                        productListResponse.products.add(category);
                    }
                }
                break;
            case "GetConfigParam":
                JsonResponse jsonResponse = new JsonResponse();
                response = jsonResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // Unlike most cases, data is taken whenever it is an object, whatever the status;
                // otherwise payload is left untouched.
                if (json.optJSONObject("data") != null) {
                    jsonResponse.payload = json.getJSONObject("data");
                }
                break;
            case "GetBrandParam":
                DetailResponse detailResponse = new DetailResponse();
                response = detailResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // data is read regardless of status. A missing or null data, or a data object
                // without brand_id, leaves details untouched, and getJSONObject throws if data is
                // present but not an object.
                if (json.has("data") && !json.isNull("data")) {
                    json = json.getJSONObject("data");
                    if (json.has("brand_id")) {
                        BrandInfo brandInfo = new BrandInfo(json);
                        detailResponse.details = brandInfo;
                    }
                }
                break;
            case "GetPaidUserDataParam":
                PagingResponse pagingResponse = new PagingResponse();
                response = pagingResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (json.optJSONObject("data") != null) {
                    json = json.optJSONObject("data");
                    // Read regardless of status, with defaults for absent keys. For example
                    // {"no_of_linq":5,"reports":true} gives pageSize 5 and hasMore true, while an
                    // empty data object gives pageSize 2 and hasMore false.
                    pagingResponse.pageSize = json.optInt("no_of_linq", 2);
                    json.optString("linq_end_date");
                    pagingResponse.hasMore = json.optBoolean("reports", false);
                    json.optString("report_end_date");
                }
                break;
            case "GetAssetsParam":
                AttributeListResponse attributeListResponse = new AttributeListResponse();
                response = attributeListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // A missing data array leaves attributes untouched. Otherwise each element is
                    // routed by sub_field_id: {"sub_field_id":6} becomes a ProductItem, and any
                    // other value or a missing key becomes an Asset, both added to attributes in
                    // array order.
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            if (jsonObject != null && jsonObject.has("sub_field_id") && jsonObject.getInt("sub_field_id") == 6) {
                                ProductItem tag = new ProductItem(jsonObject);
                                attributeListResponse.attributes.add(tag);
                            } else {
                                Asset attribute = new Asset(jsonObject);
                                attributeListResponse.attributes.add(attribute);
                            }
                        }
                    }
                }
                break;
            case "GetProductsParam":
                ReviewListResponse reviewListResponse = new ReviewListResponse();
                response = reviewListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            // This uses the listing Product class, not the model Product imported
                            // at the top; a missing data array leaves reviews untouched.
                            com.i2e1.taltenia.listing.Product product = new com.i2e1.taltenia.listing.Product(jsonObject);
                            reviewListResponse.reviews.add(product);
                        }
                    }
                }
                break;
            case "GetLinqReviewsParam":
                SectionListResponse sectionListResponse = new SectionListResponse();
                response = sectionListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);
                            Review review = new Review(jsonObject);
                            sectionListResponse.sections.add(review);
                        }
                    }
                }
                break;
            case "GetSubListingParam":
            case "GetListingParam":
                // Both listing actions share one parser: listingId is copied only when present,
                // and then loadFromJson reads the rest of data.
                ListingDetails listingDetails = new ListingDetails();
                response = listingDetails;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    if (json.has("listingId"))
                        listingDetails.listingId = json.getInt("listingId");
                    listingDetails.loadFromJson(json);
                }
                break;
            case "CreateListingParam":
                PositionResponse positionResponse = new PositionResponse();
                response = positionResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // Here data is a bare integer, copied straight into listingId; a non-integer
                    // value makes the parse fail.
                    positionResponse.listingId = json.getInt("data");
                }
                break;
            case "GetReferralCardsParam":
                ResultParser referralListResponse = new ResultParser();
                response = referralListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // Item parsing is delegated with the whole reply object, not just data.
                if (response.status == 0) referralListResponse.parseItems(json);
                break;
            case "GetBoardCardByTypeParam":
                ListParser listParser = new ListParser();
                response = listParser;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // Both board actions use ListParser on the whole reply and differ only in the
                // boolean passed to parseItems: true here, false for GetDynamicBoardParam.
                if (response.status == 0) listParser.parseItems(json, true);
                break;
            case "GetDynamicBoardParam":
                listParser = new ListParser();
                response = listParser;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) listParser.parseItems(json, false);
                break;
            case "ClaimRewardParam":
                TextResponse textResponse = new TextResponse();
                response = textResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // A missing or non-object data leaves title and subtitle at their empty-string
                    // defaults; inside data, type and value fall back to empty strings when
                    // absent.
                    json = json.optJSONObject("data");
                    if (json != null) {
                        textResponse.title = json.optString("type", "");
                        textResponse.subtitle = json.optString("value", "");
                    }
                }
                break;
            case "DeleteLinqByIdParam":
                DeleteResponse deleteResponse = new DeleteResponse();
                response = deleteResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // data is passed to parseDeleted as text, so how it is read is left to
                // DeleteResponse.
                if (response.status == 0) deleteResponse.parseDeleted(json.getString("data"));
                break;
            case "VisitorRegistrationParam":
                MediaResponse mediaResponse = new MediaResponse();
                response = mediaResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    // Keys are mapped to differently named fields: image to menu, pdf to offer,
                    // url to catalogue and timestamp to payment. Each is copied only when present.
                    if (json.has("image"))
                        mediaResponse.menu = json.getString("image");
                    if (json.has("pdf"))
                        mediaResponse.offer = json.getString("pdf");
                    if (json.has("url"))
                        mediaResponse.catalogue = json.getString("url");
                    if (json.has("timestamp"))
                        mediaResponse.payment = json.getString("timestamp");
                }
                break;
            case "GetUploadImageUrlParams":
                IdResponse idResponse = new IdResponse();
                response = idResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.getJSONObject("data");
                    // id falls back to -1 when absent, but signedUrl and validInMinutes are
                    // required. If either is missing the parse fails and the generic error is
                    // returned, even though validInMinutes is not kept.
                    idResponse.id = json.optLong("id", -1);
                    idResponse.name = json.getString("signedUrl");
                    json.getInt("validInMinutes");
                }
                break;
            case "UpdateProductsParam":
                IntListResponse intListResponse = new IntListResponse();
                response = intListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // Collected regardless of status whenever data is an array. Each element must be
                // readable as an int, or the whole parse fails.
                if (json.optJSONArray("data") != null) {
                    JSONArray array = json.optJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        intListResponse.ids.add(array.getInt(i));
                    }
                }
                break;
            case "FetchLinqQuestionsParam":
                OfferListResponse offerListResponse = new OfferListResponse();
                response = offerListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // As in the category case, data is read as text and parsed again as an array;
                    // each element becomes a Question in offers.
                    JSONArray array = new JSONArray(json.getString("data"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Question question = new Question(jsonObject);
                        offerListResponse.offers.add(question);
                    }
                }
                break;
            case "FetchLinqAnswersParam":
                GroupedResponse groupedResponse = new GroupedResponse();
                response = groupedResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // data is parsed from text into an object, and its answers text is parsed
                    // again into an array. pageCount, pageNumber and pageSize are read but not
                    // kept, yet each must be present and an int, or the parse fails.
                    json = new JSONObject(json.getString("data"));
                    JSONArray array = new JSONArray(json.getString("answers"));
                    for (int i = 0; i < array.length(); i++) {
                        QuestionRecord questionRecord = new QuestionRecord(array.getJSONObject(i));
                        groupedResponse.records.add(questionRecord);
                    }
                    json.getInt("pageCount");
                    json.getInt("pageNumber");
                    json.getInt("pageSize");
                }
                break;
            case "GetProductSuggestionsParam":
                VariantListResponse variantListResponse = new VariantListResponse();
                response = variantListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    JSONArray array = new JSONArray(json.getString("data"));
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is read as a string and passed to the Product constructor,
                        // so elements must be strings or values convertible to one.
                        Product product = new Product(array.getString(i));
                        variantListResponse.variants.add(product);
                    }
                }
                break;
            case "MailVisitorAnswerParam":
                // Only status and msg matter here; the data value is read but not stored.
                response = new SimpleResponse();
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json.optBoolean("data", false);
                }
                break;
            case "GetSharedListParam":
                BusinessListResponse businessListResponse = new BusinessListResponse();
                response = businessListResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // On success data must be an array, and each element becomes one ShopInfo in
                    // businesses, in order.
                    JSONArray array = json.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        json = array.getJSONObject(i);
                        ShopInfo shopInfo = new ShopInfo(json);
                        businessListResponse.businesses.add(shopInfo);
                    }
                }
                break;
            case "GetLatLngFromClientIPParam":
                CoordinatesResponse coordinatesResponse = new CoordinatesResponse();
                response = coordinatesResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                // Read whatever the status; when data is an object, latitude and longitude must
                // both be numbers, or the parse fails.
                if (json.optJSONObject("data") != null) {
                    coordinatesResponse.latitude = json.getJSONObject("data").getDouble("latitude");
                    coordinatesResponse.longitude = json.getJSONObject("data").getDouble("longitude");
                }
                break;
            case "CoverPhotoHintParam":
                // Each hint object must have urls, title, title_en and title_hi, or the parse
                // fails. For example {"title":"A","title_en":"B","title_hi":"C","urls":["u1"]}
                // yields default text A, English B, Hindi C and alternates [u1]. Hints are set
                // only on success; otherwise the field stays null.
                ArrayList<LocalizedText> hints = new ArrayList<>();
                CoverPhotoHintResponse coverPhotoHintResponse = new CoverPhotoHintResponse();
                response = coverPhotoHintResponse;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    JSONArray hintArray = json.getJSONArray("data");
                    for (int i = 0; i < hintArray.length(); i++) {
                        LocalizedText localizedText = new LocalizedText();
                        JSONArray array = hintArray.getJSONObject(i).getJSONArray("urls");
                        ArrayList<String> strings = new ArrayList<>();
                        for (int j = 0; j < array.length(); j++) {
                            strings.add(array.getString(j));
                        }
                        localizedText.setDefaultText(hintArray.getJSONObject(i).getString("title"));
                        localizedText.setEnglishText(hintArray.getJSONObject(i).getString("title_en"));
                        localizedText.setHindiText(hintArray.getJSONObject(i).getString("title_hi"));
                        localizedText.setAlternates(strings);
                        hints.add(localizedText);
                    }
                    coverPhotoHintResponse.setHints(hints);
                }
                break;
            case "GeneratePdfAssetsParam":
                LinksResponse linksResponse = new LinksResponse();
                response = linksResponse;
                // optInt is used here, so a missing or non-numeric status becomes 1 instead of
                // failing the parse, and with status 1 no URLs are read.
                response.status = json.optInt("status", 1);
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.optJSONObject("data");
                    if (json != null) {
                        // Keys map to differently named fields: tentCard to offerUrl, visitingCard
                        // to menuUrl, sticker to catalogueUrl and inchsticker to paymentUrl. An
                        // absent key leaves its field untouched.
                        if (json.has("tentCard")) linksResponse.offerUrl = json.getString("tentCard");
                        if (json.has("visitingCard")) linksResponse.menuUrl = json.getString("visitingCard");
                        if (json.has("sticker")) linksResponse.catalogueUrl = json.getString("sticker");
                        if (json.has("inchsticker")) linksResponse.paymentUrl = json.getString("inchsticker");
                        if (json.has("timestamp")) json.getString("timestamp");
                    }
                }
                break;
            case "GenerateMagicQRAssetsParam":
                MagicQrResponse magicQrResponse = new MagicQrResponse();
                response = magicQrResponse;
                // Same status default of 1 as the PDF assets case. Here each key maps to the URL
                // field of the same name, and an absent key leaves that field untouched.
                response.status = json.optInt("status", 1);
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    json = json.optJSONObject("data");
                    if (json != null) {
                        if (json.has("catalogue")) magicQrResponse.catalogueUrl = json.getString("catalogue");
                        if (json.has("offer")) magicQrResponse.offerUrl = json.getString("offer");
                        if (json.has("payment")) magicQrResponse.paymentUrl = json.getString("payment");
                        if (json.has("menu")) magicQrResponse.menuUrl = json.getString("menu");
                        if (json.has("brochure")) magicQrResponse.brochureUrl = json.getString("brochure");
                        if (json.has("timestamp")) json.getString("timestamp");
                    }
                }
                break;
            case "GetVelfieCriteriaParam":
                CompletionTracker completionTracker = new CompletionTracker();
                response = completionTracker;
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                if (response.status == 0) {
                    // data is passed to CompletionTracker as text and parsed there.
                    completionTracker.parseJson(json.getString("data"));
                }
                break;
            case "StartTrackingV2Param":
            case "ApproveReviewParam":
            case "NotifyShortenUrlParam":
            case "DeleteAccountParam":
            case "SetBrandParam":
            case "ResendOtpParam":
            case "UserFeedbackParam":
            case "SyncEventsParam":
            case "CardSyncEventsParam":
            // The listed actions and any unknown one keep the generic error object, so only status
            // and msg change. When msg is absent, the message remains the generic error text even
            // if status is 0.
            default:
                response.status = json.getInt("status");
                if (json.has("msg")) response.message = json.getString("msg");
                break;
        }
        return response;
    }

    // Falls back to the generic error response when the body is not valid JSON.
    public static BaseResponse parse(String action, String info) {
        // Starts from the generic error so that it is returned when the body is not a JSON object
        // or any case throws JSONException. Only JSONException is caught, so other exceptions
        // reach the caller.
        BaseResponse response = BaseResponse.genericError();
        try {
            response = parseResponse(action, new JSONObject(info));
        } catch (JSONException e) {
            // The failure is only printed; callers see it as status 605.
            e.printStackTrace();
        }
        return response;
    }
}
