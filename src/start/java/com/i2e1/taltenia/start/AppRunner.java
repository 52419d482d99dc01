package com.i2e1.taltenia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app inside Robolectric the way Android would: starts the launcher activity from the
 * package's launcher intent, then starts every activity the app asks for in turn, lets the main
 * looper and the app's background threads run, and reads what the top screen shows.
 */
public class AppRunner {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * On a device androidx.startup's provider initialises WorkManager when the process starts;
     * Robolectric runs no manifest providers, so the host does that step here.
     */
    public AppRunner() {
        try {
            WorkManager.getInstance(app());
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app(), new Configuration.Builder().build());
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the launcher intent of this package resolves to. */
    public Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        return start(launcher);
    }

    /** Starts the given intent's activity and then whatever it starts. */
    public Activity start(Intent intent) {
        startOne(intent);
        settle(300);
        return top();
    }

    @SuppressWarnings("unchecked")
    private void startOne(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app().getPackageManager());
        }
        if (component == null) {
            return; // an outside app (share sheet, browser, ...): nothing to run here
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        if (!component.getPackageName().equals(app().getPackageName())) {
            return;
        }
        Intent copy = new Intent(intent).setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, copy);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            if (!previous.get().isFinishing()) {
                previous.pause();
            }
        }
        stack.add(controller);
        controller.setup();
    }

    /**
     * Lets the app run for about the given time: idles the main looper, gives background threads
     * time, starts activities the app has asked for and drops finished ones.
     */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean started = false;
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                startOne(next);
                started = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing() && stack.size() > 1) {
                    stack.remove(c);
                    c.pause().stop().destroy();
                    started = true;
                }
            }
            if (!stack.isEmpty() && !started) {
                ActivityController<? extends Activity> topController = stack.get(stack.size() - 1);
                if (!topController.get().isFinishing()) {
                    topController.resume();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The texts the top screen shows (and a dialog on top of it), one per line. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the top screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
