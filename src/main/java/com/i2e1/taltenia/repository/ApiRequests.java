/*
 * Wraps the app's Retrofit endpoint calls behind one shared object that holds two service proxies
 * built from ApiClient: ApiService, which every request method here calls, and FormPostService,
 * which is only handed out through getService. Each request method reads the endpoint URL from its
 * request object, plus its params, its body or its toRequestBody() result. It then calls the
 * matching ApiService method and enqueues the Call, so the method returns at once and the answer
 * arrives later. Most methods wrap the caller's ResultListener in a new ApiCallback, while
 * postWithToken, downloadFile and getRedirectUrl pass a plain Retrofit Callback straight through.
 * Methods that return their Call let the caller cancel that one request, while cancelAllRequests
 * goes through ApiClient.
 */
package com.i2e1.taltenia.repository;

import api.ApiCallback;
import api.ApiClient;
import api.ApiService;
import api.FormPostService;
import api.request.ApproveReviewsRequest;
import api.request.CardByTypeRequest;
import api.request.CardEventRequest;
import api.request.CaptureEventsRequest;
import api.request.ClaimRewardRequest;
import api.request.ClientIpLocationRequest;
import api.request.CreateBrandRequest;
import api.request.DeleteAccountRequest;
import api.request.DeleteListingRequest;
import api.request.DeleteProductsRequest;
import api.request.GenerateMagicQrRequest;
import api.request.GeneratePdfAssetsRequest;
import api.request.GenerateTokenRequest;
import api.request.GetAllCategoriesRequest;
import api.request.GetBrandRequest;
import api.request.GetConfigRequest;
import api.request.GetListingRequest;
import api.request.GetMarkerByIdRequest;
import api.request.GetNewBoardsRequest;
import api.request.GetPaidUserDataRequest;
import api.request.GetProductsRequest;
import api.request.GetReferralCardsRequest;
import api.request.GetReviewsRequest;
import api.request.LinqAnswersRequest;
import api.request.LinqAssetsRequest;
import api.request.LinqQuestionsRequest;
import app.core.api.request.PostWithTokenRequest;
import api.request.RedirectUrlRequest;
import api.request.RegisterFeedbackRequest;
import api.request.ResendOtpRequest;
import api.request.SampleCoverImagesRequest;
import api.request.SaveLinqQuestionsRequest;
import api.request.SearchRequest;
import api.request.SharedListRequest;
import api.request.ShortenUrlRequest;
import api.request.SignInRequest;
import api.request.StartTrackingRequest;
import api.request.SubSectionRequest;
import api.request.SyncContactsRequest;
import api.request.UpdateListingRequest;
import api.request.UpdateProductsRequest;
import api.request.UpdateUserProfileRequest;
import api.request.UploadUrlRequest;
import api.request.VelfieCriteriaRequest;
import api.request.VerifyCallRequest;
import api.request.VerifyUserRequest;
import api.request.VisitorRegistrationRequest;
import api.request.VisitorReportMailRequest;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * API request repository. Wraps ApiService calls and dispatches
 * them to the callback (listener) of type {@link ApiCallback.ResultListener}.
 * Uses the singleton pattern.
 */
public class ApiRequests {
    /**
     * Written only inside the synchronized block of getInstance; volatile so a thread that reads
     * it on the unlocked fast path sees a fully constructed object rather than one whose proxies
     * are not yet assigned.
     */
    private static volatile ApiRequests instance;
    /**
     * Proxy used by every request method in this class; it is built once in the constructor and
     * reused for all calls.
     */
    private ApiService api;
    /**
     * Never called inside this class; it only leaves through getService.
     */
    private FormPostService service;

    /**
     * Private so getInstance is the only way to get an object, which means both proxies are
     * created a single time for the whole process.
     */
    private ApiRequests() {
        api = ApiClient.getInstance().createService(ApiService.class);
        service = ApiClient.getInstance().createService(FormPostService.class);
    }

    /**
     * Double-checked locking: the first null check skips the lock once the object exists, and the
     * second, inside the lock, stops two threads that both saw null from each building an
     * instance.
     */
    public static ApiRequests getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ApiRequests.class) {
            if (instance == null) {
                instance = new ApiRequests();
            }
            return instance;
        }
    }


    /**
     * Pattern shared by most methods below: the request object supplies both the URL and its
     * params, and a fresh ApiCallback is made per call because each enqueued Call needs its own
     * callback bound to the caller's listener.
     */
    public void notifyShortenUrl(ShortenUrlRequest request, ApiCallback.ResultListener listener) {
        api.shortenUrl(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void getPaidUserData(GetPaidUserDataRequest request, ApiCallback.ResultListener listener) {
        api.getPaidUserData(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void getProducts(GetProductsRequest request, ApiCallback.ResultListener listener) {
        api.getProducts(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void getReferralCards(GetReferralCardsRequest request, ApiCallback.ResultListener listener) {
        api.getReferralCards(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void getSharedList(SharedListRequest request, ApiCallback.ResultListener listener) {
        api.getSharedList(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * Takes a plain Callback<String>, so the caller receives Retrofit's raw Response or failure
     * with no ApiCallback handling in between.
     */
    public void postWithToken(PostWithTokenRequest request, Callback<String> listener) {
        api.postWithToken(request.getUrl(), request.getParams())
            .enqueue(listener);
    }

    public void getSubListing(SubSectionRequest request, ApiCallback.ResultListener listener) {
        api.getSubSection(request.getUrl(), request.getParams())
            .enqueue(new ApiCallback(listener));
    }

    public void getVelfieCriteria(VelfieCriteriaRequest request, ApiCallback.ResultListener listener) {
        api.getVelfieCriteria(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void registerVisitor(VisitorRegistrationRequest request, ApiCallback.ResultListener listener) {
        api.registerVisitor(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * Returns the same Call it enqueued so the caller can cancel it; a Retrofit Call can be
     * enqueued only once, so the returned object is for cancel or isCanceled checks, not for
     * sending again.
     */
    public Call<String> mailVisitorAnswers(VisitorReportMailRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.sendVisitorReportMail(request.getUrl(), request.getParams());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    /**
     * Uses getBody() rather than getParams(); which of getParams, getBody or toRequestBody a
     * method passes must match the parameter type of the ApiService method it calls, so changing
     * one means changing the other.
     */
    public void startTracking(StartTrackingRequest request, ApiCallback.ResultListener listener) {
        api.startTracking(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * toRequestBody() converts the request into the body handed to generateToken, the same route
     * signIn, resendOtp, search and several update and delete calls take.
     */
    public void requestToken(GenerateTokenRequest request, ApiCallback.ResultListener listener) {
        api.generateToken(request.getUrl(), request.toRequestBody())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * Returned for the same reason as in mailVisitorAnswers.
     */
    public Call<String> resendOtp(ResendOtpRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.resendOtp(request.getUrl(), request.toRequestBody());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    public void saveLinqQuestions(SaveLinqQuestionsRequest request, ApiCallback.ResultListener listener) {
        api.saveLinqQuestions(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    public void syncContacts(SyncContactsRequest request, ApiCallback.ResultListener listener) {
        api.syncContacts(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    public void registerFeedback(RegisterFeedbackRequest request, ApiCallback.ResultListener listener) {
        api.registerFeedback(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * The public name differs from the endpoint it calls, sendCardEvent, so searches for one name
     * will not find the other.
     */
    public void syncCardEvents(CardEventRequest request, ApiCallback.ResultListener listener) {
        api.sendCardEvent(request.getUrl(), request.toRequestBody())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * requestOtp, verifyCall, submitOtp and searchMarketPlaces also return their Call, so a caller can cancel an
     * earlier attempt before starting another.
     */
    public Call<String> requestOtp(SignInRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.signIn(request.getUrl(), request.toRequestBody());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    public void captureEvents(CaptureEventsRequest request, ApiCallback.ResultListener listener) {
        api.captureEvents(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    public void createBrand(CreateBrandRequest request, ApiCallback.ResultListener listener) {
        api.createBrand(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    public void updateListing(UpdateListingRequest request, ApiCallback.ResultListener listener) {
        api.updateListing(request.getUrl(), request.toRequestBody())
                .enqueue(new ApiCallback(listener));
    }

    public void updateProducts(UpdateProductsRequest request, ApiCallback.ResultListener listener) {
        api.updateProducts(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    public void updateUserProfile(UpdateUserProfileRequest request, ApiCallback.ResultListener listener) {
        api.updateUserProfile(request.getUrl(), request.getBody())
                .enqueue(new ApiCallback(listener));
    }

    public Call<String> verifyCall(VerifyCallRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.verifyCall(request.getUrl(), request.getBody());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    public Call<String> submitOtp(VerifyUserRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.verifyUser(request.getUrl(), request.getBody());
        call.enqueue(new ApiCallback(listener));
        return call;
    }



    public void approveReview(ApproveReviewsRequest request, ApiCallback.ResultListener listener) {
        api.approveReviews(request.getUrl(), request.toRequestBody())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * Delegates entirely to ApiClient; this class keeps no reference to any Call it enqueues, so
     * it has nothing of its own to cancel.
     */
    public void cancelAllRequests() {
        ApiClient.getInstance().cancelAllRequests();
    }

    /**
     * Like most other delete calls it sends getParams(), while deleteProducts sends a built body
     * instead.
     */
    public void deleteAccount(DeleteAccountRequest request, ApiCallback.ResultListener listener) {
        api.deleteAccount(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }


    public void deleteListing(DeleteListingRequest request, ApiCallback.ResultListener listener) {
        api.deleteListing(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void deleteProducts(DeleteProductsRequest request, ApiCallback.ResultListener listener) {
        api.deleteProducts(request.getUrl(), request.toRequestBody())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * Takes a plain Retrofit callback of okhttp3.ResponseBody instead of a ResultListener, so no ApiCallback
     * handling applies. The token is passed through unchanged.
     */
    public void downloadFile(String token, Callback<okhttp3.ResponseBody> listener) {
        // The token is the only argument to removeToken, and its result goes straight to the
        // caller's callback.
        api.removeToken(token).enqueue(listener);
    }

    /**
     * Like postWithToken, the plain Retrofit callback gets the raw answer, a {"url": ...} object
     * for the link the request resolves.
     */
    public void getRedirectUrl(RedirectUrlRequest request, Callback<String> listener) {
        // Only the URL is sent; no params or body from the request go into this call.
        api.getJson(request.getUrl()).enqueue(listener);
    }

    public void fetchLinqAnswers(LinqAnswersRequest request, ApiCallback.ResultListener listener) {
        api.getLinqAnswers(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public void fetchLinqQuestions(LinqQuestionsRequest request, ApiCallback.ResultListener listener) {
        api.getLinqQuestions(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    public Call<String> searchMarketPlaces(SearchRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.search(request.getUrl(), request.toRequestBody());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    public void generateMagicQr(GenerateMagicQrRequest request, ApiCallback.ResultListener listener) {
        api.generateMagicQr(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void generatePdfAssets(GeneratePdfAssetsRequest request, ApiCallback.ResultListener listener) {
        api.generatePdfAssets(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getCategories(GetAllCategoriesRequest request, ApiCallback.ResultListener listener) {
        api.getAllCategories(request.getUrl(), request.getParams())
                .enqueue(new ApiCallback(listener));
    }

    /**
     * Requests made through the returned proxy bypass every wrapper method here and get no
     * ApiCallback handling unless the caller adds it.
     */
    public FormPostService getService() {
        return service;
    }

    public void getAssets(LinqAssetsRequest request, ApiCallback.ResultListener listener) {
        api.getLinqAssets(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getDynamicBoard(GetNewBoardsRequest request, ApiCallback.ResultListener listener) {
        api.getNewBoards(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getBrand(GetBrandRequest request, ApiCallback.ResultListener listener) {
        api.getBrand(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getBoardCardByType(CardByTypeRequest request, ApiCallback.ResultListener listener) {
        api.getCardByType(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void claimReward(ClaimRewardRequest request, ApiCallback.ResultListener listener) {
        api.claimReward(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getConfig(GetConfigRequest request, ApiCallback.ResultListener listener) {
        api.getConfig(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    /**
     * Calls the same getJson endpoint as getRedirectUrl, but routes the result through ApiCallback
     * and returns the Call so the caller can cancel it.
     */
    public Call<String> getSampleCoverImages(SampleCoverImagesRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.getJson(request.getUrl());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    /**
     * Returns its Call as well, so the caller can cancel an upload-URL request that is no longer
     * needed.
     */
    public Call<String> getUploadImageUrl(UploadUrlRequest request, ApiCallback.ResultListener listener) {
        Call<String> call = api.getUploadUrl(request.getUrl(), request.getParams());
        call.enqueue(new ApiCallback(listener));
        return call;
    }

    public void getClientIpLocation(ClientIpLocationRequest request, ApiCallback.ResultListener listener) {
        api.getClientIpLocation(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getLinqReviews(GetReviewsRequest request, ApiCallback.ResultListener listener) {
        api.getReviews(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getListing(GetListingRequest request, ApiCallback.ResultListener listener) {
        api.getListing(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }

    public void getMarkerById(GetMarkerByIdRequest request, ApiCallback.ResultListener listener) {
        api.getMarkerById(request.getUrl(), request.getParams()).enqueue(new ApiCallback(listener));
    }
}
