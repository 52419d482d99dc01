/*
 * Shows a full-width dialog that closes itself four seconds after its view is created, or earlier
 * if dismissed, and then notifies an optional listener. A delayed Runnable writes "dismiss" into a
 * fragment-scoped ActionViewModel, and its observer calls dismiss(). onDismiss removes the
 * Runnable and forwards the event to the listener. Creating the view also resets the saved
 * onboarding step to 0.
 */
package com.i2e1.taltenia.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.ActionViewModel;

public class SetToGoDialogFragment extends DialogFragment {

    private ActionViewModel viewModel;
    /**
     * Logs every action value; only "dismiss" closes the dialog, and other values are ignored.
     */
    private Observer<String> clickObserver = s -> handleClick(s);

    public SetToGoDialogFragment() {
    }

    private void handleClick(String s) {
        Logger.logFatal("SetToGoDialogFragment clickObserver :" + s);
        if ("dismiss".equals(s)) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL
                , R.style.CardDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            wmProp.copyFrom(window.getAttributes());
            wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wmProp);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.v_dialog_set_to_go, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so each dialog instance has its own ViewModel. The observer is
        // tied to the fragment's lifecycle, not the view's.
        viewModel = new ViewModelProvider(this).get(ActionViewModel.class);
        viewModel.getAction().observe(this, clickObserver);

        // Fires 4000 ms after the view is created. The Runnable goes through the ViewModel rather
        // than calling dismiss() directly.
        handler.postDelayed(dismissRunnable, 4000);

        AppController.getAppPreferences().setOnboardingStep(0);
    }

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            viewModel.setAction("dismiss");
        }
    };
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removed so an early dismissal leaves no pending Runnable to post "dismiss" later.
        handler.removeCallbacks(dismissRunnable);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Only this constructor sets the listener. An instance built with the no-argument constructor,
     * as when the system recreates the fragment, forwards no dismiss callback.
     */
    public SetToGoDialogFragment(DialogInterface.OnDismissListener dismissListener) {

        this.dismissListener = dismissListener;

    }

}
