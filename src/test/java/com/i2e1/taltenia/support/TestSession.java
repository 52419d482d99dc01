package com.i2e1.taltenia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.i2e1.taltenia.activities.DeviceLocale;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.start.AppRunner;
import com.taltenia.application.AppController;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Assert;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import account.BaseResponse;
import account.NameResponse;
import account.PositionResponse;
import account.ProfileResponse;
import account.ResponseParser;
import api.ApiCallback;
import api.request.CreateBrandRequest;
import api.request.SignInRequest;
import api.request.UpdateListingRequest;
import api.request.VerifyUserRequest;
import stubs.server.StubServer;

/**
 * Test support: waits for the app's asynchronous work, and signs a number in through the app's own
 * sign-in requests against the backend stand-in (the same three calls VerificationActivity makes),
 * storing the session the way VerificationActivity does.
 */
public final class TestSession {

    private TestSession() {
    }

    public static StubServer server() {
        return StubServer.shared();
    }

    /** Runs the main looper (and gives background threads time) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays a list out on a tall screen and returns the row at the position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The raw answer of one ApiRequests call, waited for. */
    public static String call(java.util.function.Consumer<ApiCallback.ResultListener> request) {
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept(new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                answer.set(result);
            }

            @Override
            public void onError(BaseResponse error) {
                answer.set("error:" + error.status + ":" + error.message);
            }
        });
        until(() -> answer.get() != null);
        return answer.get();
    }

    /** Signs the number in with the OTP the stand-in issued; afterwards the app holds a session. */
    public static void signIn(String mobile) {
        ProfileResponse first = (ProfileResponse) ResponseParser.parse("RequestOtpParam", call(l ->
                AppController.getApiClient().requestOtp(new SignInRequest(mobile, "91", "", 0), l)));
        assertEquals("OTP_VERIFICATION_REQUIRED", first.message);
        String otp = server().lastOtp(mobile);
        assertNotNull(otp);

        NameResponse verified = (NameResponse) ResponseParser.parse("SubmitOtpParam", call(l ->
                AppController.getApiClient().submitOtp(new VerifyUserRequest(mobile, "91", otp), l)));
        assertEquals(0, verified.status);

        ProfileResponse signedIn = (ProfileResponse) ResponseParser.parse("RequestOtpParam", call(l ->
                AppController.getApiClient().requestOtp(new SignInRequest(mobile, "91", verified.password, 0), l)));
        assertEquals("USER_VERIFIED", signedIn.message);

        DeviceLocale.setMobileNumber(mobile);
        DeviceLocale.setCountryCode("91");
        DeviceLocale.setLoggedIn(true);
        if (signedIn.appId != null && !signedIn.appId.isEmpty()) {
            DeviceLocale.setAppId(signedIn.appId);
        }
        assertTrue(AppController.getAppPreferences().isPhoneVerified());
    }

    /** createListing(name, "Central Market"). */
    public static long createListing(String name) {
        return createListing(name, "Central Market");
    }

    /**
     * Creates a listing for the signed-in user the way LinqCreationService does (brand, then
     * UpdateListing with the stored brand name, the user's number and an address in Delhi in
     * the given market); returns its id.
     */
    public static long createListing(String name, String market) {
        AppController.getBrandPrefs().setBrandName(name);
        // the brand is made, then gets the stored details under the id it was given (which the start loads)
        String made = call(l -> AppController.getApiClient().createBrand(new CreateBrandRequest(new BrandInfo()), l));
        try {
            AppController.getBrandPrefs().setBrandIdentifier(new org.json.JSONObject(made).getJSONObject("data").getInt("brand_id"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(made, e);
        }
        call(l -> AppController.getApiClient().createBrand(new CreateBrandRequest(AppController.getBrandPrefs().toBrandData()), l));
        UpdateListingRequest request = new UpdateListingRequest();
        request.setBusinessDetails(ShopInfo.createDefaultHours(),
                new org.json.JSONArray().put(new org.json.JSONObject(java.util.Map.of("number",
                        AppController.getAppPreferences().getPhoneNumber()))));
        request.setAddress("12 Market Road", "Lajpat Nagar", "Delhi", "Delhi", "110024", market, 28.56, 77.24, "", "");
        PositionResponse saved = (PositionResponse) ResponseParser.parse("CreateListingParam", call(l ->
                AppController.getApiClient().updateListing(request, l)));
        assertEquals(0, saved.status);
        AppController.getBrandPrefs().setListId(saved.listingId);
        return saved.listingId;
    }

    /**
     * Fetches a page the way the app's WebView would (with the headers it passed to loadUrl) and
     * returns its HTML with the entities decoded, as the page's script sees its attribute values.
     */
    public static String page(String url, java.util.Map<String, String> headers) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (headers != null) headers.forEach(c::setRequestProperty);
            java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            String html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers a push as Firebase does: the MESSAGING_EVENT intent, its extras the message's wire
     * form (data entries as strings, gcm.n.* for a notification payload), to the app's service.
     */
    public static void push(String... keyValues) {
        android.content.Intent intent = new android.content.Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        org.robolectric.Robolectric.buildService(com.i2e1.taltenia.services.MyFirebaseMessagingService.class, intent)
                .create().startCommand(0, 1).destroy();
    }

    /**
     * The phone's call log as Robolectric's content resolver gives it: every query of
     * CallLog.Calls answers these rows, newest first. A row is {number, CallLog type, date ms,
     * duration s}.
     */
    public static void callLog(Object[]... rows) {
        org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
        cursor.setColumnNames(java.util.Arrays.asList(android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.DURATION));
        Object[][] results = new Object[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            results[i] = new Object[]{rows[i][0], rows[i][1], rows[i][2], String.valueOf(i + 1), rows[i][3]};
        }
        cursor.setResults(results);
        shadowOf(AppController.getInstance().getContentResolver()).setCursor(android.provider.CallLog.Calls.CONTENT_URI, cursor);
    }

    /** A contact saved on the phone: the contacts provider's number lookup finds it by this number. */
    public static void phoneContact(String number, String name) {
        org.robolectric.fakes.RoboCursor cursor = new org.robolectric.fakes.RoboCursor();
        cursor.setColumnNames(java.util.Arrays.asList(android.provider.ContactsContract.PhoneLookup._ID,
                android.provider.ContactsContract.PhoneLookup.NUMBER, android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{1L, number, name}});
        shadowOf(AppController.getInstance().getContentResolver()).setCursor(android.net.Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, android.net.Uri.encode(number)), cursor);
    }

    /**
     * Runs the service the app last started with an intent for the given class, as Android would
     * (Robolectric records started services but runs none): create, then onStartCommand.
     */
    public static <T extends android.app.Service> T runStartedService(Class<T> service) {
        java.util.List<android.content.Intent> started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getAllStartedServices();
        for (int k = started.size() - 1; k >= 0; k--) {
            android.content.Intent intent = started.get(k);
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return org.robolectric.Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError("the app started no " + service.getSimpleName());
    }

    /** From the launcher to the main screen, as the app gets there for a signed-in user. */
    public static void launchToMain(AppRunner runner) {
        runner.launch();
        until(() -> { runner.settle(100); return runner.top() instanceof com.i2e1.taltenia.activities.MainActivityWithTabs; });
    }

    /** From the launcher to the Manage hub the way a user gets there: main screen, its menu, "Manage". */
    public static android.app.Activity launchToManage(AppRunner runner) {
        launchToMain(runner);
        runner.top().findViewById(com.i2e1.taltenia.R.id.iv_more).performClick();
        runner.settle(200);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.i2e1.taltenia.R.id.textview_menu_retrieveregister).performClick();
        runner.settle(1000);
        assertEquals(com.i2e1.taltenia.activities.ManageOptionsActivity.class, runner.top().getClass());
        return runner.top();
    }

    /** What the app's cropper hands back for a small picture, written to the cache as name. */
    public static android.content.Intent croppedPicture(String name) throws java.io.IOException {
        java.io.File picture = new java.io.File(AppRunner.app().getCacheDir(), name);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        java.nio.file.Files.write(picture.toPath(), jpeg.toByteArray());
        return new android.content.Intent().putExtra(com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT,
                new com.theartofdev.edmodo.cropper.CropImage.ActivityResult(null, android.net.Uri.fromFile(picture), null, null, null, 0, null, 1));
    }

    /**
     * Hands the result a finished activity set to the activity that started it for a result, as
     * Android does when the finished one closes.
     */
    public static void deliverResult(android.app.Activity caller, android.app.Activity finished) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(caller).getNextStartedActivityForResult();
        // requests for other screens (the permission prompt, settings, other apps) are passed over
        while (true) {
            android.content.ComponentName target = request.intent.getComponent() != null ? request.intent.getComponent()
                    : request.intent.resolveActivity(caller.getPackageManager());
            if (target != null && target.getClassName().equals(finished.getClass().getName())) {
                break;
            }
            request = shadowOf(caller).getNextStartedActivityForResult();
        }
        org.robolectric.shadows.ShadowActivity done = shadowOf(finished);
        shadowOf(caller).receiveResult(request.intent, done.getResultCode(), done.getResultIntent());
    }

    /**
     * The phone has WhatsApp: its package, its launcher screen, and a chat screen taking wa.me
     * links (ACTION_VIEW) and shares (ACTION_SEND, ACTION_SEND_MULTIPLE), as WhatsApp declares them.
     */
    public static void installWhatsApp() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(AppController.getInstance().getPackageManager());
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        pm.installPackage(info);
        android.content.ComponentName chat = new android.content.ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        android.content.pm.ActivityInfo chatInfo = new android.content.pm.ActivityInfo();
        chatInfo.packageName = "com.whatsapp";
        chatInfo.name = chat.getClassName();
        chatInfo.nonLocalizedLabel = "WhatsApp";
        chatInfo.applicationInfo = info.applicationInfo;
        pm.addOrUpdateActivity(chatInfo);
        try {
            android.content.IntentFilter view = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
            view.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            view.addDataScheme("https");
            view.addDataAuthority("wa.me", null);
            pm.addIntentFilterForActivity(chat, view);
            android.content.IntentFilter send = new android.content.IntentFilter(android.content.Intent.ACTION_SEND, "*/*");
            send.addAction(android.content.Intent.ACTION_SEND_MULTIPLE);
            send.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(chat, send);
            android.content.ComponentName main = new android.content.ComponentName("com.whatsapp", "com.whatsapp.Main");
            pm.addActivityIfNotPresent(main);
            android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
            launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            launcher.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(main, launcher);
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The phone's contacts provider as far as the app writes to it: every row inserted (raw
     * contacts and their data rows) is kept and answered with its new uri, as Android's provider
     * does. A query of the phone numbers (CommonDataKinds.Phone) lists every number row with its
     * contact's name, whatever the selection; other queries find nothing. Registered for the
     * contacts authority by phoneContactsProvider().
     */
    public static class PhoneContacts extends android.content.ContentProvider {
        public static final java.util.List<android.content.ContentValues> ROWS = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            ROWS.add(values);
            return android.content.ContentUris.withAppendedId(uri, ROWS.size());
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return null;
            }
            String phone = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            android.database.MatrixCursor numbers = new android.database.MatrixCursor(new String[]{"raw_contact_id",
                    "display_name", "data1", "photo_uri", "mimetype"});
            for (android.content.ContentValues row : ROWS) {
                if (phone.equals(row.getAsString("mimetype"))) {
                    String name = ROWS.stream().filter(r -> android.provider.ContactsContract.CommonDataKinds.StructuredName
                            .CONTENT_ITEM_TYPE.equals(r.getAsString("mimetype"))
                            && java.util.Objects.equals(r.get("raw_contact_id"), row.get("raw_contact_id")))
                            .map(r -> r.getAsString("data1")).findFirst().orElse("");
                    numbers.addRow(new Object[]{row.get("raw_contact_id"), name, row.get("data1"), null, phone});
                }
            }
            return numbers;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }
    }

    /** Installs PhoneContacts as the phone's contacts provider; returns the rows it keeps. */
    public static java.util.List<android.content.ContentValues> phoneContactsProvider() {
        org.robolectric.Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        return PhoneContacts.ROWS;
    }

    /**
     * Runs the unique work the app enqueued the way WorkManager's processor does once it is due:
     * the worker made by the configured factory, started on WorkManager's background executor.
     * (The first run of this periodic work is due only after ten minutes of wall-clock time.)
     */
    public static androidx.work.ListenableWorker.Result runEnqueued(String uniqueName) throws Exception {
        androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance(AppRunner.app());
        androidx.work.WorkInfo info = work.getWorkInfosForUniqueWork(uniqueName).get().get(0);
        String workerClass = info.getTags().stream().filter(t -> t.contains(".")).findFirst().get();
        androidx.work.WorkerParameters parameters = new androidx.work.WorkerParameters(info.getId(), androidx.work.Data.EMPTY,
                info.getTags(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, 0, work.getConfiguration().getExecutor(),
                work.getWorkTaskExecutor(), work.getConfiguration().getWorkerFactory(), null, null);
        com.google.common.util.concurrent.ListenableFuture<androidx.work.ListenableWorker.Result> result = work.getConfiguration()
                .getWorkerFactory().createWorkerWithDefaultFallback(AppRunner.app(), workerClass, parameters).startWork();
        until(result::isDone);
        return result.get();
    }
}
