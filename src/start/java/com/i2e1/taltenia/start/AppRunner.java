/*
 * Drives the app's activities under Robolectric the way a device would. A list of controllers is
 * the back stack: start pushes a screen, and settle pumps the main looper, starts every intent the
 * app fired, destroys finished screens and resumes the new top. The paused list records which
 * controllers got pause(), so no controller is paused twice. The constructor must run first, since
 * it prepares WorkManager and the MQTT service binding.
 */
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
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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

    /**
     * Started controllers, bottom first; the last entry is the top screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents that resolved to no activity or to another package, in the order the app sent them.
     */
    private final List<Intent> outside = new ArrayList<>();
    /** Screens paused because another one started on top; resumed when they are on top again. */
    private final List<ActivityController<? extends Activity>> paused = new ArrayList<>();

    /**
     * On a device androidx.startup's provider initialises WorkManager when the process starts;
     * Robolectric runs no manifest providers, so the host does that step here.
     */
    public AppRunner() {
        try {
            // Returns normally when WorkManager is already set up; the catch installs a default
            // configuration only when it is not.
            WorkManager.getInstance(app());
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app(), new Configuration.Builder().build());
        }
        // On a device, binding paho's MqttService (declared in the manifest) creates it and hands
        // its binder to the client; Robolectric hands null unless the host names the binder.
        Intent mqtt = new Intent().setClassName(app(), MqttService.class.getName());
        // A real service is created so its onBind binder can be registered; later bindService
        // calls with this intent receive it.
        MqttService service = Robolectric.buildService(MqttService.class, mqtt).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(mqtt, mqtt.getComponent(), service.onBind(mqtt));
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
        // settle then runs the app about 300 ms, so screens started from onCreate or onResume are
        // stacked too and top() returns the last one.
        startOne(intent);
        settle(300);
        return top();
    }

    @SuppressWarnings("unchecked")
    private void startOne(Intent intent) {
        // An explicit component wins; otherwise the package manager resolves the intent, which may
        // give null.
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app().getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            outside.add(intent); // an outside app (share sheet, browser, WhatsApp, ...): nothing to run here
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // A class missing from the classpath is skipped: neither stacked nor recorded in
            // outside.
            return;
        }
        // The copy carries the resolved component, and the caller's intent is left unchanged.
        Intent copy = new Intent(intent).setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, copy);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            // The previous top is paused at most once: a finishing one is left for settle, which
            // pauses it when it tears it down.
            if (!previous.get().isFinishing() && !paused.contains(previous)) {
                previous.pause();
                paused.add(previous);
            }
        }
        stack.add(controller);
        // Lifecycle order as on a device: create, start, postCreate, resume, then the window is
        // attached before visible().
        controller.create().start().postCreate(null).resume();
        attachWindow(controller.get());
        controller.visible().topActivityResumed(true);
    }

    /**
     * On a device the first traversal, which attaches the screen's views to its window, runs before
     * any answer that arrived while the activity started (the traversal's sync barrier holds other
     * messages back). Robolectric's visible() idles the looper before that traversal, so such an
     * answer would reach views without a window (Fragment.isVisible() false); attach it here first.
     */
    private static void attachWindow(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        // makeVisible adds mDecor to the window manager, so the field is set first.
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
        // the decor's parent is its ViewRootImpl once added (getViewRootImpl() needs the traversal)
        if (activity.getWindow().getDecorView().getParent() instanceof ViewRootImpl) {
            // doTraversal runs the first traversal now rather than waiting for the posted one.
            ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "doTraversal");
        }
    }

    /**
     * Lets the app run for about the given time: idles the main looper, gives background threads
     * time, starts activities the app has asked for and drops finished ones.
     */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the main looper's clock by 50 ms and runs the messages due in that span,
            // such as postDelayed callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean started = false;
            Intent next;
            // Drains, in order, every intent the app passed to startActivity since the last pass;
            // each may stack a screen or go to outside.
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                startOne(next);
                started = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                // At least one screen always remains: the last one stays even if it is finishing.
                if (c.get().isFinishing() && stack.size() > 1) {
                    stack.remove(c);
                    // A controller still in paused already got pause(); only a running one is
                    // paused here, so stop and destroy always follow a pause.
                    if (!paused.remove(c)) {
                        c.pause();
                    }
                    c.stop().destroy();
                    // A removal also counts, so the resume below waits for a pass in which the
                    // stack did not change.
                    started = true;
                }
            }
            if (!stack.isEmpty() && !started) {
                ActivityController<? extends Activity> topController = stack.get(stack.size() - 1);
                // Resumes the top only if an earlier start paused it: when B, started over A,
                // finishes, A resumes one pass later.
                if (!topController.get().isFinishing() && paused.remove(topController)) {
                    topController.resume();
                }
            }
            try {
                // Real time for background threads, such as network callbacks, to post their
                // results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever is already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intents the app handed to other apps (share sheets, WhatsApp, SMS, browser, ...), in order. */
    public List<Intent> outside() {
        return outside;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The topmost running activity of this class (one under the top screen too), or null. */
    public Activity find(Class<? extends Activity> cls) {
        // Searches from the top down, so the most recently stacked instance wins.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).get())) {
                return stack.get(i).get();
            }
        }
        return null;
    }

    /** The texts the top screen shows (and a dialog on top of it), one per line. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), out);
        }
        // Only the latest dialog Robolectric tracked is read, and only while it is showing.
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
            // Whitespace-only texts are skipped; order is depth-first in child order, and buttons
            // and edit fields count as TextViews.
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
        // An unmeasured decor view falls back to 480x800 so the bitmap can still be created.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White first, because a new ARGB_8888 bitmap is transparent where the window draws
        // nothing.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
