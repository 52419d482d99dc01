/*
 * Drives each ApiRequests method once against the test server reached through TestSession, and
 * checks that ResponseParser turns the answer into the response class the app's callers expect,
 * with status 0. The helper ok sends every listener-based call through TestSession.call and then
 * the parser. The helper raw waits on a plain Retrofit callback instead. All tests share the
 * app-wide preferences and API client from AppController, and each signs in with a number of its
 * own. The last three tests follow ApiCallback's token handling: an expired token is renewed and
 * the call sent again, a token the server refuses ends in sign-out, and a closed port reaches the
 * listener as an error string.
 */
package com.i2e1.taltenia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.Question;
import com.i2e1.taltenia.model.Review;
import com.i2e1.taltenia.repository.ApiRequests;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UploadManager;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import account.*;
import api.ApiCallback;
import api.request.*;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One call of each request class through ApiRequests to the backend stand-in, its answer parsed by
 * the app's own parser under the name its callers use; and the session rules of ApiCallback.
 */
@RunWith(AppTestRunner.class)
public class ApiLayerTest {

    /**
     * JUnit builds a new instance for each test method, so this field picks up the AppController
     * client as it stands when each test starts.
     */
    private final ApiRequests api = AppController.getApiClient();

    /** The answer of one call, parsed as its callers parse it: success, of the class they cast to. */
    private static <T extends BaseResponse> T ok(String param, Class<T> type, Consumer<ApiCallback.ResultListener> call) {
        // TestSession.call gives back the listener's answer as text, and the parser picks the
        // response class from the param name, the same key the app's callers pass.
        BaseResponse r = ResponseParser.parse(param, TestSession.call(call));
        // Every call checked through ok must answer with status 0; the message goes into the
        // failure text so that a refusal shows the server's reason.
        assertEquals(param + ": " + r.message, 0, r.status);
        // isInstance rather than class equality, so a subclass passes too; for example,
        // BaseResponse.class accepts any parsed answer and only the status is then checked.
        assertTrue(param + " parsed as " + r.getClass(), type.isInstance(r));
        return type.cast(r);
    }

    /** The raw answer of a call that takes a plain Retrofit callback (getRedirectUrl). */
    private static String raw(Consumer<Callback<String>> call) {
        // One reference carries either outcome out of the callback: a String body on success, or
        // an AssertionError.
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(new Callback<String>() {
            @Override
            public void onResponse(Call<String> c, Response<String> r) {
                // An unsuccessful response, for example HTTP 500, is stored as an AssertionError
                // naming the code, so the wait below ends and the code shows in the failure.
                out.set(r.isSuccessful() ? r.body() : new AssertionError("HTTP " + r.code()));
            }

            @Override
            public void onFailure(Call<String> c, Throwable t) {
                out.set(new AssertionError(t));
            }
        });
        // TestSession.until waits until the callback has filled the reference with a body or an
        // error.
        TestSession.until(() -> out.get() != null);
        // The stored error is rethrown here so that JUnit reports it as this test's failure rather
        // than losing it inside the callback.
        if (out.get() instanceof AssertionError) throw (AssertionError) out.get();
        return (String) out.get();
    }

    @Test
    public void accountCatalogueAndCardRequestsAreAnsweredAndParsed() throws Exception {
        // The number is both the sign-in and the key the test server uses for lastOtp and
        // listingIds below.
        String mobile = "9000004001";
        TestSession.signIn(mobile);
        AppPreferences prefs = AppController.getAppPreferences();

        // Resending the OTP answers with status 0, so the check reads the message rather than a
        // special class.
        assertEquals("OTP_VERIFICATION_REQUIRED", ok("ResendOtpParam", BaseResponse.class,
                l -> api.resendOtp(new ResendOtpRequest(mobile, "91"), l)).message);
        // The code is read from the test server's record for this number, so verifyCall sends the
        // OTP that was just issued.
        String otp = TestSession.server().lastOtp(mobile);
        assertFalse(ok("VerifyCallParam", UrlResponse.class,
                l -> api.verifyCall(new VerifyCallRequest(mobile, "91", otp), l)).password.isEmpty());
        // The renewed token must also be the one stored in preferences for the server URL, which
        // the next line compares.
        String renewed = ok("RenewTokenParam", TextResponse2.class, l -> api.requestToken(new GenerateTokenRequest(), l)).value;
        assertEquals(renewed, prefs.getTokenForUrl(UrlHelper.getServer()));

        // Besides the parsed class, the referral code held in preferences must be non-empty after
        // the profile update.
        ok("UpdateUserParam", TitleResponse.class, l -> api.updateUserProfile(new UpdateUserProfileRequest("Asha", "asha@example.com", ""), l));
        assertFalse(prefs.getReferralCode().isEmpty());

        // The brand: created with the id the stand-in gave, read back by number.
        ok("SetBrandParam", BaseResponse.class, l -> api.createBrand(new CreateBrandRequest(new BrandInfo()), l));
        // Reading the brand by the signed-in number returns the BrandInfo saved just before; its
        // name is changed and the brand is saved again, so the second read proves the update round
        // trip.
        BrandInfo brand = ok("GetBrandParam", DetailResponse.class, l -> api.getBrand(new GetBrandRequest(mobile), l)).details;
        brand.setBrandName("Asha Stores");
        ok("SetBrandParam", BaseResponse.class, l -> api.createBrand(new CreateBrandRequest(brand), l));
        assertEquals("Asha Stores", ok("GetBrandParam", DetailResponse.class,
                l -> api.getBrand(new GetBrandRequest(mobile), l)).details.getBrandName());

        ok("GetConfigParam", JsonResponse.class, l -> api.getConfig(new GetConfigRequest(), l));
        assertFalse(ok("GetCategoryParam", ProductListResponse.class, l -> api.getCategories(new GetAllCategoriesRequest(), l)).products.isEmpty());
        ok("CoverPhotoHintParam", CoverPhotoHintResponse.class, l -> api.getSampleCoverImages(new SampleCoverImagesRequest(), l));
        ok("GetVelfieCriteriaParam", CompletionTracker.class, l -> api.getVelfieCriteria(new VelfieCriteriaRequest(), l));
        ok("GetLatLngFromClientIPParam", CoordinatesResponse.class, l -> api.getClientIpLocation(new ClientIpLocationRequest(), l));
        // The plan data fits in one page here, so hasMore must be false.
        PagingResponse plan = ok("GetPaidUserDataParam", PagingResponse.class, l -> api.getPaidUserData(new GetPaidUserDataRequest(), l));
        assertFalse(plan.hasMore);
        ok("GetReferralCardsParam", ResultParser.class, l -> api.getReferralCards(new GetReferralCardsRequest(), l));
        ok("GetDynamicBoardParam", ListParser.class, l -> api.getDynamicBoard(new GetNewBoardsRequest(1), l));
        ok("GetBoardCardByTypeParam", ListParser.class, l -> api.getBoardCardByType(new CardByTypeRequest("share_onboarding"), l));
        ok("CardSyncEventsParam", BaseResponse.class, l -> api.syncCardEvents(new CardEventRequest(), l));
        ok("SyncEventsParam", BaseResponse.class, l -> api.captureEvents(new CaptureEventsRequest(AppRunner.app()), l));
        ok("StartTrackingV2Param", BaseResponse.class, l -> api.startTracking(new StartTrackingRequest(), l));
        // One contact keyed by its number, with name and number fields, in the HashMap shape
        // SyncContactsRequest takes.
        HashMap<String, Map<String, String>> contacts = new HashMap<>();
        contacts.put("9000004999", new HashMap<>(Map.of("name", "Ravi", "mobile", "9000004999")));
        ok("SyncContactsParam", BaseResponse.class, l -> api.syncContacts(new SyncContactsRequest(contacts), l));
        ok("UserFeedbackParam", BaseResponse.class, l -> api.registerFeedback(new RegisterFeedbackRequest("Works well", "Feedback", new ArrayList<>()), l));

        // A reward the number has not earned is refused, in the form ClaimReward's caller reads.
        BaseResponse reward = ResponseParser.parse("ClaimRewardParam", TestSession.call(l -> api.claimReward(new ClaimRewardRequest(1), l)));
        // Parsed directly rather than through ok, which would fail on the non-zero status; the
        // refusal must arrive as a TextResponse with status 1.
        assertTrue(reward instanceof TextResponse);
        assertEquals(1, reward.status);

        ok("DeleteAccountParam", BaseResponse.class, l -> api.deleteAccount(new DeleteAccountRequest(), l));
        // Deleting the account must leave the test server with no listings for this number.
        assertEquals(Collections.emptyList(), TestSession.server().listingIds(mobile));
    }

    @Test
    public void listingRequestsAnswerWhatTheStandInStored() throws Exception {
        String mobile = "9000004002";
        TestSession.signIn(mobile);

        // No listing id is set, so this request creates a listing and the answer's listingId is
        // the id the server assigned.
        UpdateListingRequest create = new UpdateListingRequest();
        create.setBasicInfo(new JSONObject().put("businessName", "Asha Stores"));
        // The city argument is read back from addressInfo below, and the sixth argument comes back
        // as the marketplace in the search.
        create.setAddress("12 Main Road", "Ward 3", "Pune", "MH", "411001", "Camp", 18.52, 73.85, "", "");
        // Every later call in this test addresses the listing by this id.
        int id = ok("CreateListingParam", PositionResponse.class, l -> api.updateListing(create, l)).listingId;

        assertEquals("Asha Stores", ok("GetMarkerByIdParam", SingleItemResponse.class,
                l -> api.getMarkerById(new GetMarkerByIdRequest(id), l)).item.getName());
        assertEquals("Asha Stores", ok("GetListingParam", ListingDetails.class,
                l -> api.getListing(new GetListingRequest(id, true), l)).basicInfo.getString("businessName"));
        // Only the addressInfo flag is set on the request, so the answer's addressInfo section is
        // the one read next.
        SubSectionRequest address = new SubSectionRequest(id);
        address.addressInfo = true;
        assertEquals("Pune", ok("GetSubListingParam", ListingDetails.class, l -> api.getSubListing(address, l)).addressInfo.getString("city"));
        // This number has only the one listing, so the shared list's first business carries its
        // id.
        assertEquals(id, ok("GetSharedListParam", BusinessListResponse.class,
                l -> api.getSharedList(new SharedListRequest(), l)).businesses.get(0).getListingId());
        // The lower-case query finds the listing by the marketplace given in the address.
        assertEquals("Camp", ok("ElasticMarketPlaceParam", ItemListResponse.class,
                l -> api.searchMarketPlaces(new SearchRequest("camp"), l)).items.get(0).marketplace);

        // A photo: GetUrlForUpload and the PUT (UploadManager), then named in the listing and listed as its asset.
        File photo = File.createTempFile("shop", ".jpg");
        // A small non-empty file is enough for UploadManager to send.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The upload is tracked under the file's path, which getState below looks up, and stored
        // under a key built from the listing id.
        UploadManager.getInstance().startUpload(photo.getPath(), "listings/original/" + id);
        // Waits until UploadManager holds a state for the path; that state supplies the photo's id
        // and URL.
        TestSession.until(() -> UploadManager.getInstance().getState(photo.getPath()) != null);
        UploadManager.UploadState uploaded = UploadManager.getInstance().getState(photo.getPath());
        UpdateListingRequest photos = new UpdateListingRequest();
        photos.setListingId(id);
        // The uploaded id goes into photoIds with its caption at the same index in captions.
        photos.setImageInfo(new JSONObject().put("photoIds", new JSONArray().put(uploaded.id)).put("captions", new JSONArray().put("Front")));
        // With the id set, the same request type edits the listing instead of creating one, and
        // the answer returns the same id.
        assertEquals(id, ok("CreateListingParam", PositionResponse.class, l -> api.updateListing(photos, l)).listingId);
        LinqAssetsRequest assets = new LinqAssetsRequest(id);
        assets.subField2 = true;
        // With subField2 set, the first asset listed must carry the URL the upload recorded.
        assertEquals(uploaded.url, ok("GetAssetsParam", AttributeListResponse.class, l -> api.getAssets(assets, l)).attributes.get(0).url);

        // Products: added, listed, deleted.
        Product tea = new Product();
        tea.setTitle("Masala tea");
        tea.setPrice("20");
        // The ids the server assigned to the new products are kept so the delete names exactly
        // these.
        ArrayList<Integer> ids = ok("UpdateProductsParam", IntListResponse.class,
                l -> api.updateProducts(new UpdateProductsRequest(id, new ArrayList<>(List.of(tea))), l)).ids;
        // Products come back parsed as ReviewListResponse under reviews, the class
        // GetProductsParam's callers use.
        assertEquals("Masala tea", ok("GetProductsParam", ReviewListResponse.class,
                l -> api.getProducts(new GetProductsRequest(id, 1), l)).reviews.get(0).getTitle());
        ok("DeleteProductsParam", BaseResponse.class, l -> api.deleteProducts(new DeleteProductsRequest(id, ids), l));
        assertTrue(ok("GetProductsParam", ReviewListResponse.class, l -> api.getProducts(new GetProductsRequest(id, 1), l)).reviews.isEmpty());

        // Visitor questions saved and fetched; answers, report mail, registration, print assets.
        Question question = new Question();
        question.text = "How did you hear of us?";
        question.status = 1;
        ok("SaveLinqQuestionsParam", BaseResponse.class,
                l -> api.saveLinqQuestions(new SaveLinqQuestionsRequest(new ArrayList<>(List.of(question)), id), l));
        // Saved questions are read back as OfferListResponse.offers, whose first entry must hold
        // the saved text.
        assertEquals(question.text, ok("FetchLinqQuestionsParam", OfferListResponse.class,
                l -> api.fetchLinqQuestions(new LinqQuestionsRequest(id), l)).offers.get(0).text);
        ok("FetchLinqAnswersParam", GroupedResponse.class, l -> api.fetchLinqAnswers(new LinqAnswersRequest(id), l));
        ok("MailVisitorAnswerParam", SimpleResponse.class,
                l -> api.mailVisitorAnswers(new VisitorReportMailRequest(id, "2024-01-01", "2024-12-31", "asha@example.com", "pdf"), l));
        ok("VisitorRegistrationParam", MediaResponse.class, l -> api.registerVisitor(new VisitorRegistrationRequest(id), l));
        ok("GenerateMagicQRAssetsParam", MagicQrResponse.class, l -> api.generateMagicQr(new GenerateMagicQrRequest(id), l));
        ok("GeneratePdfAssetsParam", LinksResponse.class, l -> api.generatePdfAssets(new GeneratePdfAssetsRequest(id), l));

        // A review a customer left on the listing page is listed and approved.
        HttpURLConnection page = (HttpURLConnection) new URL(TestSession.server().baseUrl() + "/linq/" + id + "/review").openConnection();
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = page.getOutputStream()) {
            out.write("name=Ravi&mobile=9000004999&text=Great+tea".getBytes(StandardCharsets.UTF_8));
        }
        // 200 means the page accepted the review, so the app's list below should contain it.
        assertEquals(200, page.getResponseCode());
        Review review = ok("GetLinqReviewsParam", SectionListResponse.class,
                l -> api.getLinqReviews(new GetReviewsRequest(id), l)).sections.get(0);
        assertEquals("Great tea", review.reviewText);
        // Approval names the review by the listId and clientId the listing returned for it.
        ok("ApproveReviewParam", BaseResponse.class, l -> api.approveReview(new ApproveReviewsRequest(review.listId, review.clientId, 1), l));

        // A short link registered by Shorten resolves to the listing's page with its section.
        String path = "/L" + id + "/Ab3dE9";
        ok("NotifyShortenUrlParam", BaseResponse.class,
                l -> api.notifyShortenUrl(new ShortenUrlRequest(UrlHelper.getWebBaseUrl(), path, "#whatsapp"), l));
        // getRedirectUrl takes a plain Retrofit callback, hence raw; its body is JSON with the
        // resolved address under "url".
        String resolved = new JSONObject(raw(c -> api.getRedirectUrl(new RedirectUrlRequest(UrlHelper.getWebBaseUrl() + path), c))).getString("url");
        // For example, with id 7 the resolved address must end in "/linq/7#whatsapp".
        assertTrue(resolved, resolved.endsWith("/linq/" + id + "#whatsapp"));

        ok("DeleteLinqByIdParam", DeleteResponse.class, l -> api.deleteListing(new DeleteListingRequest(id), l));
        // Deleting the listing must leave the test server with no listings for this number.
        assertEquals(Collections.emptyList(), TestSession.server().listingIds(mobile));
    }

    @Test
    public void expiredTokenIsRenewedAndTheSameCallSentAgain() {
        TestSession.signIn("9000004003");
        AppPreferences prefs = AppController.getAppPreferences();
        String before = prefs.getTokenForUrl(UrlHelper.getServer());
        // Every token the server issued is now rejected, while the app still holds its old one.
        TestSession.server().expireTokens();
        // Marks the log position so that only the requests made by the call below are compared.
        int from = TestSession.server().requestLog().size();

        // ok passes only because the listener receives the repeated call's answer; the rejected
        // first answer is not passed on.
        PagingResponse plan = ok("GetPaidUserDataParam", PagingResponse.class, l -> api.getPaidUserData(new GetPaidUserDataRequest(), l));

        assertEquals(2, plan.pageSize);
        // Exactly three requests, in order: the rejected call, one token renewal, and the same
        // call sent again.
        assertEquals(List.of("GET /api/LinqApi/getPaidUserData", "POST /api/Linq/generateToken", "GET /api/LinqApi/getPaidUserData"),
                new ArrayList<>(TestSession.server().requestLog()).subList(from, from + 3));
        // The renewed token replaces the old one in preferences.
        assertNotEquals(before, prefs.getTokenForUrl(UrlHelper.getServer()));
    }

    @Test
    public void sessionTheServerDoesNotKnowIsLoggedOutOnRenewal() {
        // A number that was never signed in on this server, holding a token it did not issue.
        AppPreferences prefs = AppController.getAppPreferences();
        // Preferences are filled to look like a verified session, so ApiCallback sends the call
        // with this token.
        prefs.setPhoneNumber("9000004004");
        prefs.setCountryCode("91");
        prefs.setPhoneVerified(true);
        prefs.setAuthToken("not-issued");
        // Marks the log position for the two requests compared below.
        int from = TestSession.server().requestLog().size();

        // Either listener method throwing shows that a session the server will not renew never
        // reaches the caller.
        api.getPaidUserData(new GetPaidUserDataRequest(), new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                throw new AssertionError("listener reached: " + response);
            }

            @Override
            public void onError(BaseResponse response) {
                throw new AssertionError("listener reached: " + response);
            }
        });
        // The sign-out shows as the phone-verified flag being cleared; the test waits for that,
        // since no listener is called.
        TestSession.until(() -> !prefs.isPhoneVerified());

        // Only the call and one renewal attempt: a failed renewal is not followed by a repeat of
        // the call.
        assertEquals(List.of("GET /api/LinqApi/getPaidUserData", "POST /api/Linq/generateToken"),
                new ArrayList<>(TestSession.server().requestLog()).subList(from, from + 2));
        // Signed out, the app holds no token: its next call is answered, not renewed into another logout.
        long settled = System.currentTimeMillis() + 1000;
        TestSession.until(() -> System.currentTimeMillis() > settled);
        // After sign-out no token is held for the server URL.
        assertEquals("", prefs.getTokenForUrl(UrlHelper.getServer()));
        // With no token, the call is answered with NOT_SIGNED_IN and that answer reaches the
        // listener; no renewal starts.
        assertEquals("NOT_SIGNED_IN", ResponseParser.parse("GetPaidUserDataParam",
                TestSession.call(l -> api.getPaidUserData(new GetPaidUserDataRequest(), l))).message);
        // The sign-out also cleared the stored phone number.
        assertEquals("", prefs.getPhoneNumber());
    }

    @Test
    public void unreachableServerReachesTheListenerAsServerNotReachable() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port from the system; closing the socket leaves a port on
        // which nothing listens.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The current server URL is kept so the finally block can put it back.
        String server = System.getProperty("taltenia.server");
        System.setProperty("taltenia.server", "http://127.0.0.1:" + closedPort);
        try {
            // The refused connection reaches the listener's onError, which TestSession.call
            // renders as "error:", the status and the message.
            assertEquals("error:603:Server not reachable.", TestSession.call(l -> api.getConfig(new GetConfigRequest(), l)));
        } finally {
            // Restored even when the assertion fails, because system properties are JVM-wide and
            // later tests share them.
            System.setProperty("taltenia.server", server);
        }
    }
}
