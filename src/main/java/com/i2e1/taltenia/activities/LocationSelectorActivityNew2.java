/*
 * Lets the user pick an address on a Google map and reverse-geocodes wherever the camera comes to
 * rest, handing the result to the address bottom-sheet fragment. The camera is centred from one of
 * three sources: a device location reading, an IP-based estimate, or a place chosen on
 * SetLocationActivity. On startup, onCreate either checks permission and location settings
 * (checkCurrentLocation → requestLocationUpdates → onLocationSettingsSatisfied →
 * fetchCurrentLocation) or launches the search screen, whose result returns through
 * onActivityResult. Camera callbacks share one Handler and one pending runnable, so only the last
 * resting position is geocoded, 300 ms after the camera goes idle. The loading view's visibility
 * serves as shared state: while it is visible, most failure paths call showLocationFallbackUi,
 * which hides it and reveals the picking UI.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.NavDestination;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.taltenia.fragments.AddBusinessAddressBottomSheetFragment;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.model.GeocodeResult;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.Marketplace;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.bumptech.glide.Glide;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.LocationEventViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;

import api.ApiCallback;
import api.request.ClientIpLocationRequest;
import account.BaseResponse;
import account.CoordinatesResponse;
import account.ResponseParser;
import app.file.PermissionChecker;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSelectorActivityNew2 extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener {
    private ViewGroup rootLayout;
    private TextView subtitleText;
    private RelativeLayout bottomSheetContainer;
    private ImageView mapImage;
    private NavController navController;
    private TextView headerText;
    private TextView statusText;
    /**
     * Counts calls to updateLocalizedTexts. The first two calls (counts 0 and 1) show the plain
     * address label, and every later call shows the searching label.
     */
    public int languageCount;
    private TextView titleText;

    private View navBackView;
    private View currentLocationButton;
    private View bottomPanel;
    /**
     * Assigned in onDestinationChanged once the pick destination's fragment is found. It stays
     * null until then, so every use checks it first.
     */
    public AddBusinessAddressBottomSheetFragment bottomSheet;
    private View markerPin;
    private View rippleView;
    /**
     * Holds either the launch extra or the last accepted device reading (accuracy of 50 m or
     * better). onMapReady starts the camera here, or at the app default when it is null.
     */
    private LatLng currentLatLng;
    private View loadingView;
    private GoogleMap googleMap;
    /**
     * Holds the in-flight place lookup. onPredictionSelected cancels it before starting a new one,
     * so at most one result moves the camera.
     */
    private PlaceDetailsTask placeDetailsTask;
    private TextView hintText;
    private View locationCircle;
    private View searchOverlay;
    private ImageView backButton;
    private View languageButton;
    private LanguageViewModel startupViewModel;
    private SelectionViewModel pickerViewModel;
    private ProgressDialog progressDialog;
    private RelativeLayout mapContainer;
    private EventLoggerViewModel onBoardingViewModel;
    /**
     * Fine and coarse location are always requested together under request code 132.
     * saveOnBoardingPermissions also logs one event per entry.
     */
    private String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Set when permission is denied while the loading view is up. If the search screen then
     * returns with no result, this falls back to the IP location once and is cleared.
     */
    private boolean showSettingsOnResume = false;
    /**
     * Holds the current reverse-geocode task. Its onPostExecute clears the field only if the field
     * still points at that task, so a newer task is never dropped.
     */
    private GeocodeTask geocodeTask;
    /**
     * Set after the camera moves to an IP-based location. The next geocode consumes it as its
     * animate flag and resets it, so only that one result is marked.
     */
    private boolean ipLocationFetched = false;
    private LocationEventViewModel selectionViewModel;
    /**
     * Once any settings outcome has been logged, onLocationSettingsSatisfied stops logging the
     * "auto" enable event.
     */
    private boolean permissionResultSent = false;
    private Context context = null;
    /**
     * Gates updateAddressFromLatLng. Camera movement is not geocoded until a location attempt or a
     * search result has set this.
     */
    private boolean locationRequested = false;
    /**
     * Read from the launch intent. When true, the search screen opens first, and a cancelled
     * search finishes this activity.
     */
    private boolean isFromOtherLocation = false;
    /**
     * Tracks whether the search overlay is showing, so a language change re-localises its hint
     * text only while the overlay is visible.
     */
    private boolean overlayShown = false;
    /**
     * Shared by the camera callbacks. Each new idle or move removes the previous pending runnable
     * before another is posted.
     */
    final Handler handler = new Handler();
    Runnable pendingCameraIdle = null;
    /**
     * Detects the soft keyboard on every layout pass by comparing the root view height with the
     * visible window frame.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Looks up the system navigation bar height by resource name. The lookup returns 0
            // when the resource does not exist, and the height then stays 0.
            int resourceId = AppController.getInstance().getResources()
                    .getIdentifier("navigation_bar_height", "dimen", "android");
            int navBarHeight = 0;
            if (resourceId > 0) {
                navBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceId);
            }

            int statusBarHeight = 0;
            int resourceId2 = AppController.getInstance().getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId2 > 0) {
                statusBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceId2);
            }

            Rect visibleArea = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleArea);
            int visibleTop = visibleArea.top;
            // A visible-frame top below the reported status bar height replaces it, so the top
            // inset is never under-counted.
            if (visibleTop > statusBarHeight) {
                statusBarHeight = visibleTop;
            }

            int replacedHeight = rootLayout.getRootView().getHeight();
            // Whatever height is left after the bars and the visible area is taken as the
            // keyboard. For example, root 2400 minus (status 80 + nav 130 + visible 1700) gives
            // 490, which is passed to applyBottomMargin. A visible height of 2190 gives 0, which
            // resets the margin instead.
            int keyboardHeight = replacedHeight - (statusBarHeight + navBarHeight + visibleArea.height());
            if (keyboardHeight <= 0) {
                resetBottomMargin();
            } else {
                applyBottomMargin(keyboardHeight);
            }
        }
    };
    private boolean layoutListenerRegistered = false;
    private boolean keyboardVisible = false;

    /**
     * Receives the array posted by pickerViewModel. When index 0 is "popup", the array is ignored;
     * otherwise index 1 must hold the language code. The localized context returned here replaces
     * the context field, so later getString calls across the activity use the new language.
     */
    private void applyLanguage(final String[] lang) {
        Logger.logFatal("getDisplayLangClick lang : " + Arrays.toString(lang));
        if (!"popup".equals(lang[0])) {
            LanguageSetting language = new LanguageSetting();
            language.languageCode = lang[1];
            context = LocaleHelper.applyLocale(this, language);
            updateLocalizedTexts(context);
        }

    }

    /**
     * Re-reads every visible label from the given context. Because it also advances languageCount,
     * calling it twice changes the status label.
     */
    private void updateLocalizedTexts(Context context) {
        titleText.setText(context.getString(R.string.screen_addresses));
        headerText.setText(context.getString(R.string.new_address));
        subtitleText.setText(androidx.core.text.HtmlCompat.fromHtml(context.getString(R.string.key_koi_daisa_signest), 63));
        if (languageCount == 0 || languageCount == 1) {
            statusText.setText(context.getString(R.string.address));
        } else {
            statusText.setText(context.getString(R.string.searching_address));
        }
        languageCount++;
        if (overlayShown) {
            hintText.setText(androidx.core.text.HtmlCompat.fromHtml(context.getString(R.string.saved_full_addresses_appear_here), 63));
        }

    }

    /**
     * Map taps only toggle the keyboard when the layout listener has recorded it as visible, so a
     * tap never opens the keyboard.
     */
    private void hideKeyboardOnMapTap(LatLng latLng) {
        if (keyboardVisible) {
            AppUtils.toggleKeyboard(this);
        }

    }

    /**
     * Posted 500 ms after the search screen is launched on permission denial. It skips the UI
     * change when the activity is finishing, and it swallows view errors.
     */
    private void showFallbackUiLater() {
        try {
            if (!isFinishing()) {
                showLocationFallbackUi();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Runs 300 ms after an IP lookup finishes, letting the bottom sheet put focus back on its
     * address input.
     */
    private void refreshBottomSheet() {
        if (!isFinishing() && bottomSheet != null) {
            bottomSheet.focusAddressInput();
        }

    }

    /**
     * Handles a failed location-settings check. Leaving the loading state first means the user is
     * not stuck on it. A resolvable failure shows the system dialog, whose answer comes back to
     * onActivityResult under request code 401.
     */
    private void handleLocationError(Exception ex) {
        if (loadingView.getVisibility() == View.VISIBLE) {
            showLocationFallbackUi();
        }

        ex.printStackTrace();
        if (ex instanceof ResolvableApiException) {
            try {
                ((ResolvableApiException) ex).startResolutionForResult(this, 401);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }

    }

    /**
     * Settings already allow location, so the last known position is fetched right away. The
     * "auto" enable event is logged only once.
     */
    private void onLocationSettingsSatisfied(com.google.android.gms.location.LocationSettingsResponse response) {
        fetchCurrentLocation();
        if (!permissionResultSent) {
            selectionViewModel.logLocationEnable("auto");
        }

        permissionResultSent = true;
    }

    /**
     * Logs both permissions as granted. For a permanent denial it opens the app settings page;
     * otherwise it re-runs checkCurrentLocation, which asks for permission again.
     */
    private void onPermissionDialogAllow(boolean permanentlyDenied, androidx.appcompat.app.AlertDialog dialog, View view) {
        saveOnBoardingPermissions(locationPermissions, true);
        if (permanentlyDenied) {
            PermissionChecker.openAppSettings(this);
        } else {
            checkCurrentLocation();
        }

        dialog.dismiss();
    }

    /**
     * Logs both permissions as refused. Unlike allow, this starts no further location work.
     */
    private void onPermissionDialogDeny(androidx.appcompat.app.AlertDialog dialog, View view) {
        saveOnBoardingPermissions(locationPermissions, false);
        dialog.dismiss();
    }

    /**
     * Cancelling the dialog, for example with back or an outside tap, is logged the same way as
     * deny.
     */
    private void onPermissionDialogCancel(DialogInterface dialogInterface) {
        saveOnBoardingPermissions(locationPermissions, false);
    }

    /**
     * Handles three request codes: 401 for the settings-resolution dialog, 104 to re-run the
     * permission check, and 234 for the SetLocationActivity search result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 401) {
            Logger.logFatal("onActivityResult REQUEST_CHECK_SETTINGS");
            String action;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    action = "Allow";
                    // After the user enables location in settings, the fetch is delayed by 1000
                    // ms, and only when fine permission is held on API 23 or above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ContextCompat.checkSelfPermission(LocationSelectorActivityNew2.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        new Handler().postDelayed(() -> fetchCurrentLocation(), 1000);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    action = "Deny";
                    break;
                default:
                    // Any result code other than OK or CANCELED is logged as "auto".
                    action = "auto";
            }

            selectionViewModel.logLocationEnable(action);
            permissionResultSent = true;
        } else if (requestCode == 104) {
            checkCurrentLocation();
        } else if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Choosing "current location" on the search screen replays a tap on the button
                // here, which goes through checkCurrentLocation.
                if (data.hasExtra("EXTRA_CURRENT_LOCATION_CLICKED")
                        && data.getBooleanExtra("EXTRA_CURRENT_LOCATION_CLICKED", false)) {
                    currentLocationButton.performClick();
                } else {
                    // Marks location as requested so the camera-idle that follows the place lookup
                    // is geocoded. The returned intent must carry a "prediction" bundle, and
                    // Prediction keeps only its place_id.
                    locationRequested = true;
                    Bundle prediction = data.getBundleExtra("prediction");
                    onPredictionSelected(new Prediction(prediction.getString("description"),
                            prediction.getString("id"),
                            prediction.getString("place_id")));
                }
            } else if (isFromOtherLocation) {
                finish();
            } else if (showSettingsOnResume) {
                showSettingsOnResume = false;
                locationRequested = true;
                fetchLocationFromIp();
            }

            // Cleared so that later searches started from this screen no longer finish the
            // activity on cancel.
            isFromOtherLocation = false;
        }

    }

    /**
     * Any nested navigation destination is popped first. Only the pick destination lets back leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (navController.getCurrentDestination() != null
                && navController.getCurrentDestination().getId() != R.id.pickLocationFragment) {
            navController.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Carries a selected search prediction. Only the place id is kept, because that is all
     * PlaceDetailsTask needs.
     */
    private class Prediction {
        private String placeId;

        public Prediction(String description, String matchedSubstrings, String placeId) {
            this.placeId = placeId;
        }
    }

    /**
     * Pops the marker pin, then runs the ripple's pop-in. When that ends, it chains the pop-up
     * ripple on the same view. Clearing the ripple's animation first restarts the sequence instead
     * of layering a second one on top.
     */
    private void startPinAnimation() {
        resetMarkerAnimation();
        rippleView.clearAnimation();
        Animation popAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_in_marker_pin);
        popAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener can fire after the activity starts finishing, so the follow-up
                // ripple is skipped in that case.
                if (isFinishing()) {
                    return;
                }
                Animation rippleAnimation = AnimationUtils.loadAnimation(LocationSelectorActivityNew2.this, R.anim.pop_up_ripple);
                rippleView.startAnimation(rippleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rippleView.startAnimation(popAnimation);
    }

    private void resetMarkerAnimation() {
        markerPin.clearAnimation();
        Animation popAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_up_marker_pin);
        markerPin.startAnimation(popAnimation);
    }

    /**
     * Clearing the map removes any earlier marker, so exactly one centred circle marks
     * currentLatLng. Both googleMap and currentLatLng must already be set.
     */
    private void addCurrentLocationMarker() {
        googleMap.clear();
        MarkerOptions marker = new MarkerOptions();
        marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.blue_shadow_circle));
        marker.alpha(1f);
        marker.anchor(0.5f, 0.5f);
        marker.position(currentLatLng);
        googleMap.addMarker(marker);
    }

    /**
     * Cancels any earlier lookup, shows progress, and resolves the place id to coordinates in the
     * background. The camera then moves there, and the resulting idle geocodes the address.
     */
    private void onPredictionSelected(Prediction prediction) {
        try {
            if (placeDetailsTask != null) {
                placeDetailsTask.cancelRequest();
            }
            try {
                // show() can throw once the window is gone; that failure is ignored so the lookup
                // still starts.
                progressDialog.show();
            } catch (Exception ignored) {
            }

            placeDetailsTask = new PlaceDetailsTask();
            placeDetailsTask.execute(prediction.placeId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the superclass directly, skipping the overridden onBackPressed, so the header back
     * button leaves even from a nested destination.
     */
    private void onBackClicked(View view) {
        super.onBackPressed();
    }

    private void onLanguageButtonClicked(View view) {
        // Only publishes a title value to pickerViewModel; nothing else is handled here.
        pickerViewModel.setTitle("PageLanguageChanged");
    }

    /**
     * On the pick destination, it hides the nav-back control and the snapshot container and
     * captures the bottom-sheet fragment. On the add-address destination, it shows both, swaps the
     * live pin for a map snapshot, and hides the pin.
     */
    private void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        if (destination.getId() == R.id.pickLocationFragment) {
            navBackView.setVisibility(View.GONE);
            bottomSheetContainer.setVisibility(View.GONE);
            Fragment candidate = getSupportFragmentManager().findFragmentById(R.id.pickLocationFragment);
            if (candidate instanceof AddBusinessAddressBottomSheetFragment) {
                bottomSheet = (AddBusinessAddressBottomSheetFragment) candidate;
            }
        } else if (destination.getId() == R.id.addAddressFragment) {
            navBackView.setVisibility(View.VISIBLE);
            bottomSheetContainer.setVisibility(View.VISIBLE);
            // Posting defers the snapshot until the container's visibility change has been
            // handled.
            bottomSheetContainer.post(() -> captureMapSnapshot());
            markerPin.clearAnimation();
            markerPin.setVisibility(View.GONE);
        }

    }

    private void onNavBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Fires whenever the camera stops. Any pending geocode is dropped and the search overlay is
     * dismissed first.
     */
    @Override
    public void onCameraIdle() {
        final CameraPosition position = googleMap.getCameraPosition();

        if (pendingCameraIdle != null)
            handler.removeCallbacks(pendingCameraIdle);

        if (overlayShown) {
            searchOverlay.setVisibility(View.GONE);
            overlayShown = false;
        }

        // While still loading, the resting target is geocoded 300 ms from now unless another move
        // cancels it. Once loading has ended, the overlay is shown instead, and the address is
        // only fetched when the user taps it.
        if (loadingView.getVisibility() == View.VISIBLE) {
            pendingCameraIdle = () -> {
                handleCameraIdle(position);
            };

            if (loadingView.getVisibility() != View.VISIBLE) {
                statusText.setText(context.getString(R.string.searching_address));
            }

            handler.postDelayed(pendingCameraIdle, 300);
        } else {
            showCurrentLocationOverlay();
        }
    }

    /**
     * Separate from onCameraIdle so the delayed runnable reads the position captured at idle time
     * rather than a later one.
     */
    private void handleCameraIdle(CameraPosition position) {
        updateAddressFromLatLng(position.target, "onCameraIdle");
    }

    /**
     * Acts only on the transition from keyboard shown to hidden. It collapses the sheet's form and
     * drops the panel margin back to 0.
     */
    protected void resetBottomMargin() {
        if (!keyboardVisible) {
            return;
        }

        keyboardVisible = false;
        if (bottomSheet != null) {
            bottomSheet.collapseForm();
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
        params.bottomMargin = 0;
        bottomPanel.setLayoutParams(params);
    }

    /**
     * Acts only on the transition from hidden to shown. The keyboard height in pixels becomes the
     * panel's bottom margin, so the panel sits just above the keyboard.
     */
    protected void applyBottomMargin(int i) {
        if (keyboardVisible) {
            return;
        }

        keyboardVisible = true;
        if (bottomSheet != null) {
            bottomSheet.expandForm(i);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
        params.bottomMargin = i;
        bottomPanel.setLayoutParams(params);
    }

    /**
     * Logs one choice event per permission under the onboarding origin; a null array logs nothing.
     */
    public void saveOnBoardingPermissions(String[] permissions, boolean isGranted) {
        if (permissions != null) {
            for (String permission : permissions) {
                onBoardingViewModel.logPermissionChoice("AppOnBoarding", permission, isGranted);
            }
        }

    }

    /**
     * Registers at most once. It also assigns rootLayout, which layoutListener and onDestroy both
     * rely on.
     */
    protected void registerLayoutListener() {
        if (layoutListenerRegistered) {
            return;
        }

        rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutListenerRegistered = true;
    }

    /**
     * Shows the search overlay and centres the current-location button vertically at the end of
     * its present parent.
     */
    public void showCurrentLocationOverlay() {
        searchOverlay.setVisibility(View.VISIBLE);
        overlayShown = true;
        hintText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.saved_full_addresses_appear_here), 63));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        currentLocationButton.setLayoutParams(layoutParams);
        // A tap hides the overlay and moves the current-location button into the map container's
        // bottom corner. It also reveals the picking UI and bottom sheet, and schedules a geocode
        // of where the camera is now.
        searchOverlay.setOnClickListener(new View.OnClickListener() {
            private void handleCameraIdle(CameraPosition position) {
                updateAddressFromLatLng(position.target, "onCameraIdle");
            }


            @Override
            public void onClick(View v) {
                searchOverlay.setVisibility(View.GONE);
                overlayShown = false;

                // Remove view from current parent
                ((ViewManager) currentLocationButton.getParent()).removeView(currentLocationButton);

                showLocationFallbackUi();

                // Show bottom sheet
                if (bottomSheet != null) {
                    bottomSheet.getView().setVisibility(View.VISIBLE);
                }

                // Configure layout
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // These margins are raw pixels, not dp.
                layoutParams.setMargins(16, 16, 48, 120);

                currentLocationButton.setLayoutParams(layoutParams);

                // Add the view to the container
                mapContainer.addView(currentLocationButton);

                // Captures the position now, so the runnable geocodes this spot even if the camera
                // moves before the 300 ms delay ends.
                CameraPosition position = googleMap.getCameraPosition();
                pendingCameraIdle = () -> {
                    handleCameraIdle(position);
                };

                if (loadingView.getVisibility() != View.VISIBLE) {
                    statusText.setText(context.getString(R.string.searching_address));
                }

                handler.postDelayed(pendingCameraIdle, 300);
            }
        });
    }


    /**
     * Returns true only when fine or coarse permission is already granted, in which case the
     * settings check starts. Otherwise it requests both permissions under code 132 and returns
     * false. onCreate logs the "auto" permission event only on true.
     */
    public boolean checkCurrentLocation() {
        Logger.logFatal("checkCurrentLocation");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (loadingView.getVisibility() == View.VISIBLE) {

                // While the loading view is still up, the permission prompt waits 2000 ms.
                new Handler().postDelayed(() -> requestLocationPermission(), 2000);
            } else {
                ActivityCompat.requestPermissions(this, locationPermissions, 132);
            }
            return false;
        } else {
            requestLocationUpdates();
            return true;
        }
    }

    /**
     * Asks the backend to estimate location from the client IP, showing a progress dialog that
     * cannot be cancelled. On status 0 the camera moves to the estimate at city zoom 12. Both the
     * success and error paths refocus the bottom sheet 300 ms later.
     */
    public void fetchLocationFromIp() {
        progressDialog.setMessage(getString(R.string.detecting_location));
        progressDialog.setCancelable(false);
        if (progressDialog != null) {
            progressDialog.show();
        }

        ClientIpLocationRequest request = new ClientIpLocationRequest();
        AppController.getApiClient().getClientIpLocation(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                // The response text is parsed under this key. Status 0 means success, and the
                // result is then a CoordinatesResponse.
                BaseResponse response = ResponseParser.parse("GetLatLngFromClientIPParam", data);
                if (response.status == 0) {
                    CoordinatesResponse coordinates = (CoordinatesResponse) response;
                    // Set before the camera moves, so the geocode triggered by that move is told
                    // it came from the IP estimate.
                    ipLocationFetched = true;
                    if (!isFinishing() && googleMap != null) {
                        animateCameraTo(new LatLng(coordinates.latitude, coordinates.longitude), 12.0F);
                        refreshBottomSheetDelayed();
                    }
                } else {
                    Logger.log("fatal", "error : " + data);
                }

            }

            @Override
            public void onError(BaseResponse response) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                if (!isFinishing() && googleMap != null) {
                    refreshBottomSheetDelayed();
                }

                Logger.log("fatal", "error : " + response);
            }
        });
    }

    /**
     * A fresh Handler on the main thread runs refreshBottomSheet after 300 ms.
     */
    public void refreshBottomSheetDelayed() {
        new Handler().postDelayed(() -> refreshBottomSheet(), 300);
    }

    /**
     * Street-level zoom of 16.5, compared with 12 for IP estimates and 5 for the initial view.
     */
    private void moveCameraToLocation(LatLng location) {
        animateCameraTo(location, 16.5F);
    }

    /**
     * Shows the pin and enables geocoding. It then asks Play services whether settings allow a
     * request with a 10 s interval, a 2 s fastest interval, and a 30 s expiry, with the prompt
     * always shown. No updates are subscribed here: success leads to fetchCurrentLocation and
     * failure to handleLocationError.
     */
    private void requestLocationUpdates() {
        markerPin.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.GONE);
        locationRequested = true;

        LocationRequest request = LocationRequest.create();
        request.setPriority(100);
        request.setInterval(10000L);
        request.setExpirationDuration(30000L);
        request.setFastestInterval(2000L);

        com.google.android.gms.location.LocationSettingsRequest.Builder settingsRequest = new com.google.android.gms.location.LocationSettingsRequest.Builder();
        settingsRequest.addLocationRequest(request);
        settingsRequest.setAlwaysShow(true);

        com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> locationSettings =
                com.google.android.gms.location.LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest.build());

        locationSettings.addOnSuccessListener(this, (com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>) result -> onLocationSettingsSatisfied(result));
        locationSettings.addOnFailureListener(this, ex -> handleLocationError(ex));
    }

    /**
     * Re-applies the 2 to 22 zoom bounds and animates over 500 ms with a 60° tilt. A call before
     * onMapReady, while googleMap is null, only prints the NullPointerException.
     */
    private void animateCameraTo(LatLng target, float zoom) {
        try {
            googleMap.setMaxZoomPreference(22.0F);
            googleMap.setMinZoomPreference(2.0F);
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(target);
            builder.zoom(zoom);
            builder.tilt(60.0F);
            CameraPosition newPosition = builder.build();
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(newPosition), 500, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The flag decides whether Allow opens the app settings page (permanent denial) or simply asks
     * again.
     */
    private void showPermissionDeniedDialog(boolean isPermanentlyDenied) {
        selectionViewModel.logLocationPermissionDialog(isPermanentlyDenied);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.location_permission_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        TextView messageText = view.findViewById(R.id.dialogContent);
        messageText.setText(R.string.location_permission_dialog);
        view.findViewById(R.id.allow_btn).setOnClickListener((v) -> {
            onPermissionDialogAllow(isPermanentlyDenied, dialog, v);
        });
        view.findViewById(R.id.deny_btn).setOnClickListener((v) -> {
            onPermissionDialogDeny(dialog, v);
        });
        dialog.setOnCancelListener((di) -> {
            onPermissionDialogCancel(di);
        });


        // show() failures are ignored. The window attributes below are then widened to full screen
        // width with content height.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /**
     * When AppUtils reports at least one active listing, it resets the stored selected address and
     * location to empty and the saved address list to "[]". This runs on every onCreate.
     */
    private void clearSavedLocation() {
        if (AppUtils.countActiveListings() > 0) {
            AppController.getBrandPrefs().setSelectedAddress("");
            AppController.getBrandPrefs().setSelectedLocation("");
            AppController.getBrandPrefs().setSavedAddresses("[]");
        }
    }

    /**
     * Synchronized so the replace-and-start of geocodeTask happens as one step. It does nothing
     * for a null location or before any location attempt. Starting a new task cancels the previous
     * one and consumes ipLocationFetched as the animate flag.
     */
    private synchronized void updateAddressFromLatLng(LatLng location, String source) {
        Logger.log("fatal", "geo code street address updateAddressAsPerLatLng : " + source);
        if (location != null && locationRequested) {
            try {
                Logger.log("fatal", "geo code street address creation : " + location.toString());
                if (bottomSheet != null) {
                    bottomSheet.setHeaderText(context.getString(R.string.fetching_address));
                }

                Logger.log("fatal", "geo code street address creation 2 " + geocodeTask);
                if (geocodeTask != null) {
                    geocodeTask.cancelRequest();
                }

                Logger.log("fatal", "geo code street address creation 3");
                geocodeTask = new GeocodeTask(this.ipLocationFetched);
                ipLocationFetched = false;
                geocodeTask.execute(location);
            } catch (Exception e) {
                // If starting the task throws, loading is still ended so the user can pick by
                // hand.
                if (loadingView.getVisibility() == View.VISIBLE) {
                    showLocationFallbackUi();
                }

                e.printStackTrace();
            }

        }
    }

    /**
     * Tries the last known location first and accepts it only at 50 m accuracy or better. For
     * example, a reading at 120 m accuracy is rejected, and live updates are subscribed; the first
     * update at 30 m is accepted and ends the subscription.
     */
    private void fetchCurrentLocation() {
        Logger.logFatal("initCurrentLocation");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.logFatal("initCurrentLocation after permission check");
            com.google.android.gms.location.FusedLocationProviderClient locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
            locationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location lastLocation) {
                    Logger.log("fatal", "OnSuccess : " + ((lastLocation == null) ? "null" : lastLocation.toString()));
                    // Stays true when there is no usable last reading, which triggers the
                    // live-update path below.
                    boolean zeroAccuracy = true;
                    if (lastLocation != null && lastLocation.getAccuracy() <= 50.0F) {
                        zeroAccuracy = false;
                        currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        AppController.setLastLocation(currentLatLng);
                        if (googleMap != null) {
                            addCurrentLocationMarker();
                            moveCameraToLocation(currentLatLng);
                        } else if (loadingView.getVisibility() == View.VISIBLE) {
                            showLocationFallbackUi();
                        }
                    } else if (loadingView.getVisibility() == View.VISIBLE) {
                        showLocationFallbackUi();
                    }

                    // Permission is checked again because requestLocationUpdates needs one of the
                    // two permissions at call time.
                    if (ContextCompat.checkSelfPermission(LocationSelectorActivityNew2.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(LocationSelectorActivityNew2.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    } else if (zeroAccuracy) {
                        Logger.log("fatal", "initCurrentLocation LocationManager");
                        LocationRequest locRequest = LocationRequest.create();
                        locRequest.setPriority(100);
                        locRequest.setInterval(10000L);
                        locRequest.setExpirationDuration(30000L);
                        locRequest.setFastestInterval(2000L);

                        com.google.android.gms.location.LocationCallback callback = new com.google.android.gms.location.LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult result) {
                                if (result == null) {
                                    return;
                                }
                                Logger.log("fatal", "getLastLocation : " + result.getLastLocation());
                                Location lastLocation = result.getLastLocation();
                                if (lastLocation != null && lastLocation.getAccuracy() <= 50.0F) {
                                    // Removing the callback on the first accepted reading stops
                                    // further updates; otherwise they continue until the 30 s
                                    // expiry.
                                    locationClient.removeLocationUpdates(this);
                                    currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                                    AppController.setLastLocation(currentLatLng);
                                    if (googleMap != null) {
                                        addCurrentLocationMarker();
                                        moveCameraToLocation(currentLatLng);
                                    }
                                }
                            }
                        };

                        // With a null looper, results are delivered on the calling thread's
                        // looper. Here that is the main thread, since this success listener was
                        // registered with the activity.
                        locationClient.requestLocationUpdates(locRequest, callback, null);
                    }

                }
            }).addOnFailureListener(e -> onCurrentLocationFailed(e));
        } else {
            // Without either permission, this only ends the loading state.
            if (loadingView.getVisibility() == View.VISIBLE) {
                showLocationFallbackUi();
            }

        }
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(LocationSelectorActivityNew2.this, locationPermissions, 132);
    }

    /**
     * Losing the last-location task only ends loading; live updates are not tried on this path.
     */
    private void onCurrentLocationFailed(Exception ex) {
        if (loadingView.getVisibility() == View.VISIBLE) {
            showLocationFallbackUi();
        }

        Logger.log("fatal", "OnFailure");
    }

    /**
     * Ends the loading state and lays out the picking UI: a 90 dp location circle, a map bottom
     * margin of 336 dp for the panel, and visible panel, button, and pin. Because loading
     * visibility serves as a flag, this call also switches off every "while loading" branch
     * elsewhere.
     */
    private void showLocationFallbackUi() {
        int circleSize = AppUtils.dpToPx(90.0F, LocationSelectorActivityNew2.this);
        RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) locationCircle.getLayoutParams();
        circleParams.height = circleSize;
        circleParams.width = circleSize;
        locationCircle.setLayoutParams(circleParams);
        loadingView.setVisibility(View.GONE);
        headerText.setVisibility(View.VISIBLE);
        statusText.setText(context.getString(R.string.searching_address));
        RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
        mapParams.bottomMargin = AppUtils.dpToPx(336.0F, LocationSelectorActivityNew2.this);
        mapContainer.setLayoutParams(mapParams);
        bottomPanel.setVisibility(View.VISIBLE);
        currentLocationButton.setVisibility(View.VISIBLE);
        markerPin.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.GONE);
        startPinAnimation();
    }

    /**
     * Sets the bitmap directly and also hands it to Glide for the same ImageView.
     */
    private void showMapSnapshot(Bitmap bitmap) {
        mapImage.setImageBitmap(bitmap);
        Glide.with(this).load(bitmap).into(mapImage);
        statusText.setText(getString(R.string.searching_address));
    }

    /**
     * The snapshot arrives asynchronously and needs googleMap to be set.
     */
    private void captureMapSnapshot() {
        googleMap.snapshot(bitmap -> {
            showMapSnapshot(bitmap);
        });
    }

    private void onCurrentLocationClicked(View view) {
        checkCurrentLocation();
    }

    /**
     * Registers the camera and tap listeners, then opens at country-level zoom 5 over
     * currentLatLng, or over the app default when that is null.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        map.setMaxZoomPreference(22.0F);
        googleMap.setMinZoomPreference(2.0F);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMapClickListener(latLng -> {
            hideKeyboardOnMapTap(latLng);
        });

        LatLng startPoint = currentLatLng == null ? AppController.getDefaultLocation() : currentLatLng;
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(startPoint);
        builder.zoom(5.0F);
        builder.tilt(60.0F);
        CameraPosition startPosition = builder.build();
        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(startPosition), 500, null);
    }

    /**
     * The order matters here: view models and the context field are set before any text is
     * localised. Views are looked up before checkCurrentLocation, which reads loadingView.
     * EventBus registration is paired with unregistering in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_add_address_activity);
        onBoardingViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        EventBus.getDefault().register(this);
        startupViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        startupViewModel.loadLanguages();
        pickerViewModel = new ViewModelProvider(this).get(SelectionViewModel.class);
        selectionViewModel = new ViewModelProvider(this).get(LocationEventViewModel.class);
        context = this;
        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            selectionViewModel.setOrigin(getIntent().getStringExtra("EXTRA_ORIGIN"));
        }

        // An empty or absent origin extra defaults to "AppOnBoarding".
        if (TextUtils.isEmpty(selectionViewModel.getOrigin())) {
            selectionViewModel.setOrigin("AppOnBoarding");
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_IS_FROM_OTHER_LOCATION")) {
            isFromOtherLocation = getIntent().getBooleanExtra("EXTRA_IS_FROM_OTHER_LOCATION", false);
        }

        // Stored as the location state, with -1 when absent. onEventMainThread compares incoming
        // counts against it.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_LINQ_ID")) {
            selectionViewModel.setLocationState(getIntent().getIntExtra("EXTRA_LINQ_ID", -1));
        } else {
            selectionViewModel.setLocationState(-1);
        }

        mapContainer = (RelativeLayout) findViewById(R.id.map_container);
        loadingView = findViewById(R.id.loading_layout);
        markerPin = findViewById(R.id.location_pin_icon);
        rippleView = findViewById(R.id.ripple_view);
        locationCircle = findViewById(R.id.current_location_circle);
        bottomPanel = findViewById(R.id.buttons_container);
        statusText = (TextView) findViewById(R.id.status_text);
        subtitleText = (TextView) findViewById(R.id.section_title);
        headerText = (TextView) findViewById(R.id.title_text_2);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener((v) -> {
            onBackClicked(v);
        });
        // Cancelable by default; fetchLocationFromIp turns that off for the IP lookup.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.detecting_location));
        progressDialog.setCancelable(true);
        bottomSheetContainer = (RelativeLayout) findViewById(R.id.view_bottom_sheet);
        mapImage = (ImageView) findViewById(R.id.location_image);
        findViewById(R.id.bottom_sheet_wrapper);
        findViewById(R.id.select_location_button);
        navBackView = findViewById(R.id.nav_back);
        languageButton = findViewById(R.id.language_btn);
        titleText = (TextView) findViewById(R.id.title_text);
        searchOverlay = findViewById(R.id.search_overlay);

        hintText = (TextView) findViewById(R.id.text_view);

        languageButton.setOnClickListener((v) -> {
            onLanguageButtonClicked(v);
        });
        // Reset so the first localisation shows the plain address label.
        languageCount = 0;
        updateLocalizedTexts(this);
        navController = Navigation.findNavController(this, R.id.nav_host_fragment_container);
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            onDestinationChanged(controller, destination, arguments);
        });
        navBackView.setOnClickListener((v) -> {
            onNavBackClicked(v);
        });
        // Get intent extras
        Intent intent = getIntent();
        Marketplace selectedMarketplace = null;
        // The location extra becomes the initial camera target used by onMapReady.
        if (intent != null && intent.getExtras() != null) {
            currentLatLng = (LatLng) intent.getParcelableExtra("extra_location");
            selectedMarketplace = (Marketplace) intent.getParcelableExtra("extra_market_place");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.new_map_view);
        // onMapReady runs later, so googleMap stays null until then and callers check it.
        mapFragment.getMapAsync(this);
        currentLocationButton = findViewById(R.id.current_location_btn);
        currentLocationButton.setOnClickListener((v) -> {
            onCurrentLocationClicked(v);
        });
        registerLayoutListener();
        // A normal launch animates the pin and starts the permission flow. An "other location"
        // launch goes straight to the picking UI and the search screen.
        if (!isFromOtherLocation) {
            startPinAnimation();
            // "auto" is logged only when permission was already granted and no prompt was shown.
            if (checkCurrentLocation()) {
                selectionViewModel.logLocationPermission("auto");
            }

        } else {
            showLocationFallbackUi();
            Intent setLocationIntent = new Intent(LocationSelectorActivityNew2.this, SetLocationActivity.class);
            setLocationIntent.putExtra("EXTRA_SHOW_OTHER_OPTIONS", true);
            setLocationIntent.putExtra("EXTRA_ORIGIN", selectionViewModel.getOrigin());
            setLocationIntent.putExtra("EXTRA_OPTION", "search");
            setLocationIntent.putExtra("EXTRA_LINQ_ID", selectionViewModel.getLocationState());
            startActivityForResult(setLocationIntent, 234);
        }

        // Runs on every creation, regardless of launch path.
        clearSavedLocation();
        // Each value posted by pickerViewModel is applied as a language change.
        pickerViewModel.getItems().observe(this, lang -> {
            applyLanguage(lang);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only request code 132. Each permission's outcome is logged as 1 or 0 according to
     * the current grant, then the flow branches on fine-location permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.log("onActivityResult", "HomeFragmentNew.onRequestPermissionsResult");
        if (requestCode == 132) {
            if (permissions != null) {
                for (String perm : permissions) {
                    onBoardingViewModel.logPermissionResult("AppOnBoarding", perm, "", PermissionChecker.hasPermission(this, perm) ? 1 : 0);
                }

            }

            // Only fine permission counts as allowed here, although checkCurrentLocation also
            // accepts coarse.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
                selectionViewModel.logLocationPermission("Allow");
            } else {
                selectionViewModel.logLocationPermission("Deny");
                // A denial during loading sends the user to the search screen in "auto" mode. It
                // arms the IP fallback in case that screen is cancelled and ends loading after 500
                // ms.
                if (loadingView.getVisibility() == View.VISIBLE) {
                    showSettingsOnResume = true;
                    Intent intent = new Intent(LocationSelectorActivityNew2.this, SetLocationActivity.class);
                    intent.putExtra("EXTRA_SHOW_OTHER_OPTIONS", true);
                    intent.putExtra("EXTRA_ORIGIN", selectionViewModel.getOrigin());
                    intent.putExtra("EXTRA_OPTION", "auto");
                    intent.putExtra("EXTRA_LINQ_ID", selectionViewModel.getLocationState());
                    startActivityForResult(intent, 234);
                    new Handler().postDelayed(() -> showFallbackUiLater(), 500);
                } else {
                    // When no rationale should be shown after a denial, it is treated as
                    // permanent, and Allow then leads to the app settings page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showPermissionDeniedDialog(true);
                    } else {
                        showPermissionDeniedDialog(false);
                    }

                }
            }
        }

    }

    /**
     * Unregisters from EventBus and removes the keyboard listener only if it was added, then
     * clears both flags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        keyboardVisible = false;
        if (layoutListenerRegistered) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        layoutListenerRegistered = false;
    }

    @Subscribe
    public void onEvent(CountHolder getLang) {
    }

    /**
     * Finishes this screen when a posted count equals the stored location state; that state is -1
     * when no extra was given.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CountHolder countModel) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (countModel.count == selectionViewModel.getLocationState()) {
            finish();
        }

    }

    @Override
    public void onCameraMove() {
        if (pendingCameraIdle != null)
            handler.removeCallbacks(pendingCameraIdle);
    }

    /**
     * After loading has ended, starting a move shows the waiting label and hides a visible bottom
     * sheet. The sheet header switches to "fetching" in every case.
     */
    @Override
    public void onCameraMoveStarted(final int reason) {
        if (loadingView.getVisibility() != View.VISIBLE) {
            statusText.setText(context.getString(R.string.address_wait));
            if (bottomSheet != null && bottomSheet.getView().getVisibility() == View.VISIBLE) {
                hideBottomSheet();
            }
        }

        if (bottomSheet != null) {
            bottomSheet.setHeaderText(context.getString(R.string.fetching_address));
        }

    }

    /**
     * Hiding the sheet also removes the map's bottom margin, so the map fills the space while the
     * user drags.
     */
    private void hideBottomSheet() {
        bottomSheet.getView().setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
        params.bottomMargin = AppUtils.dpToPx(0.0F, LocationSelectorActivityNew2.this);
        mapContainer.setLayoutParams(params);
    }

    /**
     * Reverse-geocodes one position off the main thread. The animate flag records whether the
     * position came from the IP estimate and is passed to the sheet with the result.
     */
    private class GeocodeTask extends AsyncTask<LatLng, Void, GeocodeResult> {
        private boolean animate = false;
        private boolean cancelled = false;
        private HttpURLConnection connection = null;

        public GeocodeTask(boolean animate) {
            this.animate = animate;
            Logger.log("fatal", "geo code street address LocationAsyncTask constructor");
        }

        /**
         * Ends loading even when the result is null. The sheet receives the result only if the
         * task was not cancelled, and its header is refreshed in every case.
         */
        @Override
        protected void onPostExecute(GeocodeResult streetAddress) {
            if (isFinishing()) {
                return;
            }

            Logger.log("fatal", "geo code street address onPostExecute");
            super.onPostExecute(streetAddress);
            if (loadingView.getVisibility() == View.VISIBLE) {
                showLocationFallbackUi();
            }

            if (LocationSelectorActivityNew2.this == null || cancelled) {
                Logger.log("fatal", "geo code street address onPostExecute else");
            } else {
                Logger.log("fatal", "geo code street address onPostExecute if");
                if (!isCancelled() && bottomSheet != null) {
                    bottomSheet.onGeocodeResult(streetAddress, animate, keyboardVisible);
                }
            }

            if (bottomSheet != null) {
                bottomSheet.updateHeader(keyboardVisible);
            }

            // The field is cleared only if no newer task has replaced this one.
            if (geocodeTask == this) {
                geocodeTask = null;
            }

        }

        /**
         * Marks the task cancelled and dismisses the progress dialog. It closes any open
         * connection on a new thread so the calling main thread does no socket work, then cancels
         * with interrupt.
         */
        protected void cancelRequest() {
            Logger.log("fatal", "geo code street address cancelCurrentRequest");
            cancelled = true;
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }

            final HttpURLConnection activeConnection = connection;
            if (activeConnection != null) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            activeConnection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }

            connection = null;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            Logger.log("fatal", "geo code street address onPreExecute");
            super.onPreExecute();
        }

        /**
         * Records the position on the sheet, builds the reverse-geocode URL, and reads the body in
         * 1024-character chunks. Only the first entry of "results" is converted. A network failure
         * leaves an empty body, which fails JSON parsing and yields null, as does an empty results
         * array.
         */
        @Override
        protected GeocodeResult doInBackground(LatLng... params) {
            Logger.log("fatal", "geo code street address doInBackground");
            if (bottomSheet != null) {
                bottomSheet.location = new LatLng(params[0].latitude, params[0].longitude);
            }

            StringBuilder result = new StringBuilder();
            GeocodeResult streetAddressResult = null;
            try {
                StringBuilder urlBuilder = new StringBuilder(UrlHelper.onServer("https://maps.googleapis.com/maps/api/geocode/json"));
                urlBuilder.append("?key=");
                urlBuilder.append("YOUR_GOOGLE_MAPS_API_KEY");
                urlBuilder.append("&latlng=");
                urlBuilder.append(params[0].latitude + "," + params[0].longitude);
                // The request URL carries the API key, so only the coordinates are logged.
                Logger.log("fatal", "latlng=" + params[0].latitude + "," + params[0].longitude);

                String url = urlBuilder.toString();
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                        .openConnection());
                // read the output from the server
                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                char[] buff = new char[1024];
                int read;
                while ((read = inputStreamReader.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }

                connection = null;
            }

            try {
                Logger.log("fatal", "geo code street address");
                JSONObject jsonResponse = new JSONObject(result.toString());
                if (jsonResponse.has("results")) {
                    JSONArray resultsObj = jsonResponse.getJSONArray("results");
                    if (resultsObj.length() > 0) {
                        streetAddressResult = GeocodeResult.fromJson(resultsObj.getJSONObject(0), params[0]);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return streetAddressResult;
        }
    }

    /**
     * Resolves a place id to coordinates off the main thread for onPredictionSelected.
     */
    private class PlaceDetailsTask extends AsyncTask<String, Void, LatLng> {
        private String placeId;
        private boolean cancelled = false;
        private HttpURLConnection connection = null;

        protected void cancelRequest() {
            cancelled = true;
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }

            final HttpURLConnection activeConnection = connection;
            if (activeConnection != null) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            activeConnection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }

            connection = null;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LatLng doInBackground(String... params) {
            if (LocationSelectorActivityNew2.this == null) {
                return null;
            }

            // With no id, the task returns null, so onPostExecute leaves the camera where it is.
            if (params == null || params.length == 0) {
                placeId = "";
                return null;
            }

            // Surrounding whitespace is trimmed before the id is placed in the query string.
            this.placeId = params[0].trim();

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }

            connection = null;
            StringBuilder result = new StringBuilder();
            try {
                StringBuilder urlBuilder = new StringBuilder(UrlHelper.onServer("https://maps.googleapis.com/maps/api/place/details/json"));
                urlBuilder.append("?key=");
                urlBuilder.append("YOUR_GOOGLE_MAPS_API_KEY");
                urlBuilder.append("&placeid=");
                urlBuilder.append(placeId);
                // The request URL carries the API key, so only the place id is logged.
                Logger.log("MY_STRING", "placeid=" + placeId);
                String url = urlBuilder.toString();
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                        .openConnection());
                // read the output from the server
                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                char[] buff = new char[1024];
                int read;
                while ((read = inputStreamReader.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }

                connection = null;
            }

            // Follows result.geometry.location. Any missing key throws JSONException, and the task
            // returns null.
            try {
                Logger.log("fatal", "place details : " + result.toString());
                JSONObject jsnObject = new JSONObject(result.toString());
                jsnObject = jsnObject.getJSONObject("result");
                jsnObject = jsnObject.getJSONObject("geometry");
                jsnObject = jsnObject.getJSONObject("location");
                return new LatLng(jsnObject.getDouble("lat"), jsnObject.getDouble("lng"));
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Moves the camera to street zoom only for a non-null result on a task that was not
         * cancelled. The progress dialog is dismissed in every case that reaches this point.
         */
        @Override
        protected void onPostExecute(LatLng result) {
            if (isFinishing()) {
                return;
            }

            if (LocationSelectorActivityNew2.this != null && !cancelled) {
                if (googleMap != null && result != null) {
                    moveCameraToLocation(result);
                }

            }

            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }

        }
    }
}
