/*
 * Lets the user edit their name and email, pick a gender through two icons, and send the profile
 * to the API client. Gender is read from and written to AppPreferences when an icon is tapped. The
 * chosen icon is shown in colour and the other in grey, and a panel's width changes between 0 and
 * 64dp to show or hide the second icon. The shared animating flag blocks icon taps while an
 * animation runs, and saving blocks repeat submits until the request callback fires. A successful
 * save updates the session and finishes the screen. onDestroy then records a local event and an
 * analytics event whose contents depend on whether a save succeeded.
 */
package com.i2e1.taltenia.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.TimerStub;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.database.LocalDataStore;
import api.ApiCallback;
import api.request.UpdateUserProfileRequest;
import account.BaseResponse;
import account.ResponseParser;
import account.TitleResponse;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivityNew extends com.i2e1.taltenia.activities.BaseActivity {

    /**
     * This is true from the start of saveProfile until either request callback runs. While it is
     * set, the save button ignores clicks.
     */
    private boolean saving = false;
    private EditText nameInput,emailInput;
    private CustomFontTextView phoneText;
    private View rootView;
    private ImageView femaleIcon, maleIcon;
    private View maleSelector;
    private View femaleSelector;
    private View animatedPanel,animatedPanelInner;
    /**
     * The start listeners of the rotate, expand and collapse animations set this, and their end
     * listeners or setPanelVisible(false) clear it. Both icon click handlers return early while it
     * is true.
     */
    private boolean animating = false;
    /**
     * The origin label comes from the launching intent, and onCreate falls back to
     * "ORIGIN_MY_PROFILE". onDestroy records it as the event address and the "Origin" property.
     */
    private String origin;
    /**
     * This is set only after a response with status 0. onDestroy uses it to decide whether profile
     * fields are added to the logged event.
     */
    private boolean saved = false;

    /**
     * Both branches end with the panel at width 0 and the icon for the unselected gender hidden.
     * With visible true the width falls from 64dp to 0 over 300ms and the icon is hidden at the
     * end. With visible false both happen at once.
     */
    private void setPanelVisible(boolean visible) {
        // On the instant path no end listener will run, so the flag is cleared here.
        if (!visible) {
            animating = false;
        }
        // gender: 1 = male, 2 = female
        if (AppPreferences.getInstance(EditProfileActivityNew.this).getGender() == 2) {
            // Only a stored value of 2 brings the female selector forward. Any other value,
            // including an unset one, brings the male selector forward.
            femaleSelector.bringToFront();
        } else {
            maleSelector.bringToFront();
        }
        if (visible) {
            final int panelWidth = AppUtils.dpToPx(64f, EditProfileActivityNew.this);
            Animation expand = new Animation() {
                @Override
                protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                    // The width shrinks in a straight line. With 64dp at a density of 2 (128px),
                    // the width is 64px at interpolatedTime 0.5 and 0 at 1.
                    final float newWidth = (panelWidth * (1f - interpolatedTime));
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) animatedPanelInner.getLayoutParams();
                    layoutParams.width = (int) newWidth;
                    animatedPanelInner.setLayoutParams(layoutParams);

                    final RelativeLayout.LayoutParams paramsOuter = (RelativeLayout.LayoutParams) animatedPanel.getLayoutParams();
                    // The outer panel copies the inner width so both views shrink together.
                    paramsOuter.width = layoutParams.width;
                    animatedPanel.setLayoutParams(paramsOuter);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            expand.setDuration(300);
            expand.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    maleIcon.clearAnimation();
                    // After the collapse, a stored 2 hides the male icon and any other value hides
                    // the female icon.
                    if (AppPreferences.getInstance(EditProfileActivityNew.this).getGender() == 2) {
                        maleIcon.setVisibility(View.GONE);
                    } else {
                        femaleIcon.setVisibility(View.GONE);
                    }
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The animation is attached to maleIcon only to drive it. applyTransformation resizes
            // the two panels and leaves the Transformation unchanged, so the icon itself is not
            // moved.
            maleIcon.startAnimation(expand);
        } else {
            // Both widths are set straight to 0 without animating, as in the initial layout from
            // initViews.
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) animatedPanelInner.getLayoutParams();
            layoutParams.width = 0;
            animatedPanelInner.setLayoutParams(layoutParams);

            final RelativeLayout.LayoutParams paramsOuter = (RelativeLayout.LayoutParams) animatedPanel.getLayoutParams();
            paramsOuter.width = 0;
            animatedPanel.setLayoutParams(paramsOuter);

            if (AppPreferences.getInstance(EditProfileActivityNew.this).getGender() == 2) {
                maleIcon.setVisibility(View.GONE);
            } else {
                femaleIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the name, the email and an empty string through the API client. The progress dialog
     * can be cancelled, but nothing here cancels the request, so saving stays true until a
     * callback fires.
     */
    private void saveProfile(final String name, final String email) {
        saving = true;
        final ProgressDialog progressDialog = new ProgressDialog(EditProfileActivityNew.this);
        progressDialog.setMessage(getString(2131952693));
        progressDialog.setCancelable(true);
        // If showing the dialog throws, the exception is ignored and the request is still sent.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
        UpdateUserProfileRequest request = new UpdateUserProfileRequest(name, email, "");
        AppController.getApiClient().updateUserProfile(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                // Both callbacks reset saving first, so the button works again whatever the
                // outcome.
                saving = false;
                if (EditProfileActivityNew.this != null && progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {

                    }
                }
                // Status 0 counts as success. For any other status the dialog is dismissed and the
                // screen stays open with no toast or snackbar.
                final BaseResponse baseResponse = ResponseParser.parse("UpdateUserParam", response);
                if (baseResponse.status == 0) {
                    saved = true;
                    // The cast assumes the parser returns a TitleResponse for the
                    // "UpdateUserParam" key when the status is 0.
                    final TitleResponse responseNasId = (TitleResponse) baseResponse;
                    session.setPhoneVerified(true);
                    session.setUserName(name);
                    session.setEmail(email);
                    session.setProfileLastUpdatedName(name);
                    // The response nasId is stored as the session's nas id.
                    session.setNasId(responseNasId.nasId);

                    // The field is set to the email that was actually sent. This may be the stored
                    // preference email if the field was left blank.
                    if (emailInput!=null)
                        emailInput.setText(email);

                    AppUtils.setCrashlyticsKeys();

                    final TimerStub timerStub = new TimerStub();
                    // Subscribers registered on the default EventBus for TimerStub are told that
                    // the profile was saved.
                    EventBus.getDefault().post(timerStub);

                    if (!isFinishing()) {
                        // The toast uses the application context, so it can outlive this activity
                        // after finish().
                        AppUtils.showToast(AppController.getInstance(), getString(2131953433));
                        finish();
                    }
                }
            }

            @Override
            public void onError(BaseResponse error) {
                saving = false;
                if (EditProfileActivityNew.this != null && progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {

                    }
                }
                if (!isFinishing()) {
                    // The snackbar message depends on connectivity: one string when a network is
                    // connected, another when it is not. Nothing is shown if the activity is
                    // finishing.
                    if (UrlHelper.isNetworkConnected(AppController.getInstance())) {
                        Snackbar.make(rootView, getString(2131953396), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(rootView, getString(2131953185), Snackbar.LENGTH_LONG).show();
                    }
                }
                Logger.log("EditUserProfile", "Error " + error);
            }
        });
    }

    /**
     * Makes both icons visible and grows the panel from 0 to 64dp over 300ms. For example, at
     * interpolatedTime 0.25 with a 128px target the width is 32px. It is used when the selected
     * icon is tapped while the other icon is hidden.
     */
    private void showPanel() {
        femaleIcon.setVisibility(View.VISIBLE);
        maleIcon.setVisibility(View.VISIBLE);
        final int panelWidth = AppUtils.dpToPx(64f, EditProfileActivityNew.this);
        Animation expand = new Animation() {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                final float newWidth = (panelWidth * interpolatedTime);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) animatedPanelInner.getLayoutParams();
                layoutParams.width = (int) newWidth;
                animatedPanelInner.setLayoutParams(layoutParams);

                final RelativeLayout.LayoutParams paramsOuter = (RelativeLayout.LayoutParams) animatedPanel.getLayoutParams();
                paramsOuter.width = layoutParams.width;
                animatedPanel.setLayoutParams(paramsOuter);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        expand.setDuration(300);
        expand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlike setPanelVisible, this hides no icon at the end, so both icons stay
                // visible with the panel open.
                maleIcon.clearAnimation();
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        maleIcon.startAnimation(expand);
    }

    /**
     * Must run after setContentView, because it looks up the toolbar view and sets the action bar
     * title, the up arrow and its indicator.
     */
    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setTitle(getString(2131952249));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(2131231312);
    }

    /**
     * The selector and panel views must be found before the gender branch below, because
     * setPanelVisible uses them.
     */
    private void initViews() {
        setupToolbar();
        rootView = findViewById(R.id.rootView);
        nameInput = (EditText) findViewById(R.id.nameInput);
        emailInput = (EditText) findViewById(R.id.emailInput);

        phoneText = (CustomFontTextView) findViewById(R.id.phoneText);

        femaleIcon = (ImageView) findViewById(R.id.femaleIcon);
        maleIcon = (ImageView) findViewById(R.id.maleIcon);

        maleSelector = findViewById(R.id.maleSelector);
        femaleSelector = findViewById(R.id.femaleSelector);
        animatedPanel = findViewById(R.id.animatedPanel);
        animatedPanelInner = findViewById(R.id.animatedPanelInner);

        final View leave = findViewById(R.id.leave);
        leave.setVisibility(View.GONE);

        final View clickGuard = findViewById(R.id.clickGuard);
        clickGuard.setVisibility(View.VISIBLE);

        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
        final AppPreferences prefs = AppPreferences.getInstance(AppController.getInstance());
        // For 2 the male icon is greyed and for 1 the female icon is greyed. Both cases collapse
        // the panel at once so only the chosen icon shows. Any other value greys both icons and
        // leaves the panel as laid out.
        if (prefs.getGender() == 2) {
            // The filter is posted to the view's queue, so it is applied on a later UI-thread pass
            // rather than during this call.
            maleIcon.post(new Runnable() {
                @Override
                public void run() {
                    final ColorMatrix grayMatrix = new ColorMatrix();
                    // Saturation 0 turns the icon grey. Saturation 1, used in the tap handlers,
                    // brings back full colour.
                    grayMatrix.setSaturation(0f);

                    maleIcon.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
                }
            });
            setPanelVisible(false);
        } else if (prefs.getGender() == 1) {
            femaleIcon.post(new Runnable() {
                @Override
                public void run() {
                    final ColorMatrix grayMatrix = new ColorMatrix();
                    grayMatrix.setSaturation(0f);

                    femaleIcon.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
                }
            });
            setPanelVisible(false);
        } else {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            maleIcon.setColorFilter(filter);
            femaleIcon.setColorFilter(filter);
        }

        maleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while any animation runs, so a second tap cannot start rotate
                // and panel animations that overlap.
                if (animating) return;
                final Animation rotate = AnimationUtils.loadAnimation(EditProfileActivityNew.this, R.anim.rotate);
                rotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        maleIcon.clearAnimation();
                        animation.setAnimationListener(null);

                        // If male is already chosen, the tap toggles the panel: showPanel reopens
                        // it when the female icon is hidden, otherwise the panel collapses and
                        // hides the female icon.
                        if (prefs.getGender() == 1) {
                            if(femaleIcon.getVisibility()!=View.VISIBLE){
                                showPanel();
                            }else {
                                setPanelVisible(true);
                            }
                        } else {
                            femaleIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ColorMatrix grayMatrix = new ColorMatrix();
                                    grayMatrix.setSaturation(0f);

                                    femaleIcon.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
                                }
                            });
                            maleIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ColorMatrix matrix = new ColorMatrix();
                                    matrix.setSaturation(1f);
                                    maleIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
                                }
                            });
                            // Otherwise male becomes selected: the colours swap, the gender is
                            // saved at once as 1 apart from the Save button, and the panel
                            // collapses to hide the female icon.
                            prefs.setGender(1);
                            setPanelVisible(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                maleIcon.startAnimation(rotate);
            }
        });

        femaleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating) return;
                final Animation rotate = AnimationUtils.loadAnimation(EditProfileActivityNew.this, R.anim.rotate);
                rotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        femaleIcon.clearAnimation();
                        animation.setAnimationListener(null);

                        // This mirrors the male handler with value 2. Tapping female when it is
                        // already chosen toggles the panel; otherwise the colours swap, the gender
                        // is stored as 2, and the male icon is hidden.
                        if (prefs.getGender() == 2) {
                            if(maleIcon.getVisibility()!=View.VISIBLE){
                                showPanel();
                            }else{
                                setPanelVisible(true);
                            }
                        } else {
                            femaleIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ColorMatrix matrix = new ColorMatrix();
                                    matrix.setSaturation(1f);
                                    femaleIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
                                }
                            });

                            maleIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ColorMatrix grayMatrix = new ColorMatrix();
                                    grayMatrix.setSaturation(0f);
                                    maleIcon.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
                                }
                            });

                            prefs.setGender(2);
                            setPanelVisible(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                femaleIcon.startAnimation(rotate);
            }
        });

        // Each field is filled in, trimmed, only when its stored value is non-null and not blank.
        // Otherwise it keeps its layout contents.
        final String phoneNo = prefs.getPhoneNumber();
        if (phoneNo != null && !phoneNo.trim().isEmpty()) {
            phoneText.setText(phoneNo.trim());
        }

        final String name = prefs.getUserName();
        if (name != null && !name.trim().isEmpty()) {
            nameInput.setText(name.trim());
        }

        final String email = prefs.getEmail();
        if (email != null && !email.trim().isEmpty()) {
            emailInput.setText(email.trim());
        }

        // The keyboard is hidden whenever either field loses focus.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideKeyboard(EditProfileActivityNew.this,nameInput);
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideKeyboard(EditProfileActivityNew.this,emailInput);
                }
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order: ignore the click while a save is in flight, then
                // validate, then hide the keyboard and read the fields.
                if (saving) return;

                if(!validateInputs()) return;

                AppUtils.hideKeyboard(EditProfileActivityNew.this,nameInput);

                String emailInputText = emailInput.getText().toString().trim();

                // A blank email field falls back to the stored email. For example, if the field is
                // empty and the preferences hold an address, that address is sent, so clearing the
                // field does not remove it. With nothing stored, an empty string is sent.
                if(emailInputText.isEmpty() && prefs.getEmail()!=null && !prefs.getEmail().isEmpty())
                    emailInputText = prefs.getEmail();

                saveProfile(nameInput.getText().toString().trim(), emailInputText);
            }
        });
    }

    /**
     * The negative button only dismisses the dialog. The positive button calls AppUtils.logout and
     * then dismisses.
     */
    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivityNew.this,2132017161);
        builder.setCancelable(true);
        builder.setTitle(getString(2131953251));
        builder.setNegativeButton(getString(2131952154), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(2131952447), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logout(EditProfileActivityNew.this);
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
        }

        // After showing, the current window attributes are copied and the dialog is widened to
        // full width with a height that wraps its content.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * The name is required and must pass isAlphabetic. The email is optional, but if it is not
     * blank after trimming it must pass isValidEmail. The first failure sets an error on that
     * field and returns false, so only one error shows at a time.
     */
    private boolean validateInputs(){
        if (nameInput.getText() == null || nameInput.getText().toString().trim().isEmpty()) {
            nameInput.setError(getString(2131952920));
            return false;
        }

        if (!AppUtils.isAlphabetic(nameInput.getText().toString().trim())) {
            nameInput.setError(getString(2131953205));
            return false;
        }

        if (emailInput.getText()!=null && !emailInput.getText().toString().trim().isEmpty() &&
                !AppUtils.isValidEmail(emailInput.getText().toString().trim())) {
            emailInput.setError(getString(2131953131));
            return false;
        }

        return true;

    }


    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the exit transition, including when the up
        // button finishes the activity.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558471);

        Analytics.getInstance(AppController.getInstance()).trackScreen(this,"Profile");

        // origin comes from EXTRA_ORIGIN. A null or empty value falls back to the default two
        // lines below.
        if(getIntent()!=null)
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");

        if(TextUtils.isEmpty(origin))
            origin = "ORIGIN_MY_PROFILE";
        initViews();

        // The snackbar shows only when the extra is present and true, because the boolean read
        // defaults to false.
        if(getIntent().hasExtra("EXTRA_SHOW_VERIFIED_USER_SNACKBAR")
                && getIntent().getBooleanExtra("EXTRA_SHOW_VERIFIED_USER_SNACKBAR",false)){
            Snackbar.make(findViewById(R.id.rootView), "Mobile number is already verified", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event address holds origin and the city "my_profile" becomes the analytics event
        // name.
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("my_profile");
        locationRecord.setCountry("my_profile");

        JSONObject obj = new JSONObject();
        try {
            // "save" is stored as the string "true" or "false". Only when it is true are name,
            // email, phone and gender added from the session, with an empty string for a blank
            // name or email.
            obj.put("save",""+saved);
            if(saved){
                session.setPhoneVerified(true);

                if(!TextUtils.isEmpty(session.getUserName()))
                    obj.put("name",session.getUserName());
                else
                    obj.put("name","");

                if(!TextUtils.isEmpty(session.getEmail()))
                    obj.put("email",session.getEmail());
                else
                obj.put("email","");

                obj.put("phone",session.getPhoneNumber());

                // Gender 1 maps to "MALE", 2 to "FEMALE", and anything else to an empty string.
                if(session.getGender() == 1)
                    obj.put("gender","MALE");
                else if(session.getGender() == 2)
                    obj.put("gender","FEMALE");
                else
                    obj.put("gender","");
            }
        } catch (JSONException e) { }

        locationRecord.setExtrasJson(obj.toString());

        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        // The analytics properties repeat the JSON extras as a flat string map, keyed the same
        // way, with "Origin" added.
        HashMap<String, String> props = new HashMap<>();
        props.put("Origin", locationRecord.getAddress());

        props.put("save",""+saved);
        if(saved){
            session.setPhoneVerified(true);

            if(!TextUtils.isEmpty(session.getUserName()))
                props.put("name",session.getUserName());
            else
                props.put("name","");

            if(!TextUtils.isEmpty(session.getEmail()))
                props.put("email",session.getEmail());
            else
                props.put("email","");

            props.put("phone",session.getPhoneNumber());

            if(session.getGender() == 1)
                props.put("gender","MALE");
            else if(session.getGender() == 2)
                props.put("gender","FEMALE");
            else
                props.put("gender","");
        }

        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), props);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow finishes the activity through the finish override. Other items go to the
        // superclass.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
