/*
 * Hosts the app under Robolectric as a device would: it keeps its own stack of Screen entries and
 * a map of running service controllers. settle() drains what Robolectric recorded (started and
 * stopped services, started activities, finishing activities) and applies each to the controllers,
 * round after round until nothing changes. Actions look up a view in the front activity's windows,
 * by id name first and by label second, deliver a touch or key to that window, and then settle.
 * The Bindings shadow reaches the Device through the static current, so bindService consults the
 * Device launched most recently. Lifecycle steps and toasts are printed to the given stream.
 */
package cn.renridex.streamer.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of the start and of the tests: runs the app's activities and services under
 * Robolectric as Android would (an activity stack with results, launch modes, started and bound
 * services) and acts on the front screen as a person would. Every action ends with {@link #settle()}.
 * Intents that no component of the app handles (a scanner, a browser, a share target) become a
 * screen of "another app" on top, left with {@link #answer} or {@link #cancel}.
 */
public final class Device {
    /** The action of zxing's scanner app; {@link #answer} returns the text as its SCAN_RESULT. */
    public static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Connects bindService to the app's own services: pending starts are carried out first (Android
     * creates a started service before it connects), BIND_AUTO_CREATE creates the service, and its
     * onBind binder is what onServiceConnected receives; contexts have the default display. Register
     * it with @Config(shadows = ...) or
     * in robolectric.properties ({@code shadows=cn.renridex.streamer.start.Device$Bindings}).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Bindings extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Only a Device whose application is this run's takes part; when bind() says the
            // service is neither running nor auto-created, the call reports success but connects
            // nothing yet.
            if (current != null && current.app == RuntimeEnvironment.getApplication() && !current.bind(intent, flags)) {
                return true; // Android connects once someone starts the service
            }
            // Robolectric then delivers the binder that bind() registered for this intent.
            return super.bindService(intent, connection, flags);
        }

        /** A context shows on the phone's one display (Robolectric gives activities none). */
        @Implementation
        protected Display getDisplay() {
            return ShadowDisplay.getDefaultDisplay();
        }
    }

    /**
     * Set by launch() and read by the Bindings shadow, which Robolectric creates itself and so can
     * only reach through a static; each later launch replaces it.
     */
    private static Device current;

    /** One entry of the activity stack; no controller for another app's screen. */
    private static final class Screen {
        /**
         * Null marks another app's screen, which has no activity and is answered with answer() or
         * cancel().
         */
        final ActivityController<? extends Activity> controller;
        /**
         * The intent as it was started; an activity of the app is built from a copy with the
         * component set.
         */
        final Intent intent;
        /**
         * -1 means no result is expected; a result goes to caller only when this is 0 or more.
         */
        final int requestCode;
        final Activity caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final PrintStream out;
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Keyed by component, in creation order, which is also the order views() lists services and
     * close() destroys them.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * One binder per intent (compared by filterEquals), so repeated binds share a single onBind
     * call; entries go when their service stops.
     */
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    /**
     * Intents bound here that Robolectric also records as started services; services() skips one
     * queue entry for each.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    /**
     * How many of Robolectric's shown toasts have been printed; settle() prints from this index
     * on.
     */
    private int toasts;
    /**
     * Grows by one for each startCommand, so the first start of the run gets 1.
     */
    private int startId;

    private Device(PrintStream out) {
        this.out = out;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public static Device launch(PrintStream out) {
        Device device = new Device(out);
        device.toasts = shadowOf(device.app).getShownToasts().size(); // those of an earlier launch were printed
        current = device;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(device.app.getPackageName());
        // Resolving with the app's package set keeps other apps' launchers out.
        ResolveInfo launcher = device.pm.resolveActivity(main, 0);
        if (launcher == null) {
            throw new IllegalStateException("The manifest names no MAIN/LAUNCHER activity");
        }
        // NEW_TASK together with the explicit class, as a home screen starts an app.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // -1 and no caller: the launcher expects no result.
        device.start(main, -1, null);
        device.settle();
        return device;
    }

    public static Device launch() {
        return launch(System.out);
    }

    /** Makes another app answer {@code filter} (e.g. zxing's scanner for {@link #SCAN}), as if installed. */
    public static void installOtherApp(ComponentName activity, IntentFilter filter) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both steps are needed for resolveActivity to find the activity; resolve() still treats
        // it as another app whenever its package differs from the app's.
        shadowOf(pm).addActivityIfNotPresent(activity);
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }

    // ---- state ----

    /** The resumed activity, or null when another app's screen (or nothing) is in front. */
    public Activity front() {
        Screen top = top();
        return top == null ? null : top.activity();
    }

    /** The intent another app's screen in front was started with, or null. */
    public Intent foreign() {
        Screen top = top();
        // A foreign screen is one with no controller.
        return top != null && top.controller == null ? top.intent : null;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        // The first match in creation order; isInstance also matches subclasses of type.
        for (ServiceController<? extends Service> c : services.values()) {
            if (type.isInstance(c.get())) {
                return type.cast(c.get());
            }
        }
        return null;
    }

    /**
     * The service's foreground notification as shown: the latest one posted under its id (a
     * service updates it through the NotificationManager), null when it is not in the foreground.
     */
    public Notification notification(Service service) {
        // A service that stopped being foreground shows no notification.
        if (shadowOf(service).isForegroundStopped()) {
            return null;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prefers what the manager holds under the foreground id, so a later notify() with that id
        // wins over the notification passed to startForeground.
        Notification posted = shadowOf(manager).getNotification(shadowOf(service).getLastForegroundNotificationId());
        return posted != null ? posted : shadowOf(service).getLastForegroundNotification();
    }

    /** The visible view with this id name, text, content description or hint, or null. */
    public View find(String target) {
        List<View> windows = windows();
        // Pass 0 tries id names over all windows, topmost first; pass 1 tries labels. An id match
        // in a lower window therefore wins over a label match on top.
        for (int pass = 0; pass < 2; pass++) {
            for (int w = windows.size() - 1; w >= 0; w--) {
                View v = search(windows.get(w), target, pass == 0);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    // ---- actions ----

    public void tap(String target) {
        touch(target, 0);
    }

    public void longTap(String target) {
        // Held 100 ms past the long-press timeout, so the press counts as long.
        touch(target, ViewConfiguration.getLongPressTimeout() + 100);
    }

    public void type(String target, String text) {
        // Only views already shown are found; unlike a tap, typing does not scroll lists.
        View v = find(target);
        if (!(v instanceof TextView)) {
            throw new IllegalArgumentException("no text field " + target);
        }
        // Focus first, then setText, so text watchers and focus listeners run as for typed text.
        v.requestFocus();
        ((TextView) v).setText(text);
        settle();
    }

    /** The back key: to a dialog or popup on top, else to the activity; another app's screen is cancelled. */
    public void back() {
        if (foreign() != null) {
            cancel();
            return;
        }
        key(KeyEvent.KEYCODE_BACK);
    }

    /** A key pressed and released on the top window (e.g. KeyEvent.KEYCODE_VOLUME_UP). */
    public void key(int code) {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new IllegalStateException("no screen");
        }
        // The last window is the topmost, a dialog when one shows.
        View root = windows.get(windows.size() - 1);
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        // Both events share the down time, and the second is stamped later, as a real press and
        // release are.
        root.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** A VIEW intent from outside (a link, a QR code), to the app's activity that handles it. */
    public void open(String uri) {
        // BROWSABLE as a link from a browser carries; only an activity of the app may take it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (resolve(view, false) == null) {
            throw new IllegalArgumentException("no activity of the app opens " + uri);
        }
        start(view, -1, null);
        settle();
    }

    /** Another app's screen in front returns RESULT_OK with the text where its caller reads it. */
    public void answer(String text) {
        Intent request = foreign();
        if (request == null) {
            throw new IllegalStateException("no other app's screen is waiting");
        }
        Intent data = new Intent();
        // Scanner results go in extras, where a zxing caller reads them; every other request gets
        // the text as data and as EXTRA_TEXT.
        if (SCAN.equals(request.getAction())) {
            data.putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        } else {
            data.setData(Uri.parse(text)).putExtra(Intent.EXTRA_TEXT, text);
        }
        close(top(), Activity.RESULT_OK, data);
        settle();
    }

    public void cancel() {
        if (foreign() == null) {
            throw new IllegalStateException("no other app's screen is waiting");
        }
        close(top(), Activity.RESULT_CANCELED, null);
        settle();
    }

    /** Closes every screen (top first) and stops every service, as when the app's process ends. */
    public void close() {
        // Screens go top first so that each one is paused before it is destroyed; services follow
        // in creation order.
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        // Runs whatever the destroyed components posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets time pass: the main looper's clock follows real time while background threads deliver. */
    public void waitFor(long ms) throws InterruptedException {
        // The looper's clock advances by the real time that passed, so work timed on it and
        // messages posted from background threads arrive in about real order.
        long last = System.nanoTime();
        long end = last + ms * 1_000_000;
        while (true) {
            long now = System.nanoTime();
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // Settles on every loop, including the last, so anything delivered just before the end
            // is carried out.
            settle();
            if (now >= end) {
                return;
            }
            // Sleeps at most 10 ms and at least 1; for example, 3.5 ms left gives 4 ms.
            Thread.sleep(Math.min(10, (end - now) / 1_000_000 + 1));
        }
    }

    /** Saves the front activity's window, with any dialog or popup over it, as a PNG. */
    public void shot(File file) throws IOException {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new IllegalStateException("no screen");
        }
        // The bottom window is the activity's own and sets the size of the picture.
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        Rect screen = new Rect(0, 0, base.getWidth(), base.getHeight());
        for (View w : windows.subList(1, windows.size())) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // A dimming window darkens everything drawn so far; dimAmount 0.5 gives alpha 127.
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            // Places the window on the screen from its gravity and x/y offsets, the same way a
            // centred dialog is laid out.
            Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), screen, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        // The absolute file always has a parent, even for a bare file name.
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (OutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** The visible views of the front window and any dialog or popup, one line each, indented. */
    public String views() {
        StringBuilder s = new StringBuilder();
        Intent request = foreign();
        if (request != null) {
            s.append("another app's screen: ").append(describe(request)).append("\n  answer <text> | cancel\n");
        }
        // When another app is in front, windows() is empty, so the loop never dereferences a null
        // front.
        Activity front = front();
        for (View w : windows()) {
            s.append(w == front.getWindow().getDecorView() ? "== " + front.getClass().getSimpleName() : "== window")
                    .append(" ==\n");
            print(w, "", s);
        }
        Menu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // The "== menu ==" heading is written before the first visible item only.
                s.append(s.indexOf("== menu ==") < 0 ? "== menu ==\n" : "").append("MenuItem \"").append(item.getTitle())
                        .append('"').append(item.isEnabled() ? "" : " [disabled]").append('\n');
            }
        }
        for (ServiceController<? extends Service> c : services.values()) {
            s.append("== service ").append(c.get().getClass().getSimpleName()).append(" ==\n");
            Notification n = notification(c.get());
            if (n != null) {
                s.append("Notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append("\" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    s.append("  Action \"").append(n.actions[i].title).append("\"\n");
                }
            }
        }
        return s.toString();
    }

    // ---- the host ----

    /** Idles the main looper and carries out what the app asked for, until nothing changes. */
    public void settle() {
        // Each round idles first, so callbacks posted by the previous round's lifecycle calls run;
        // the 50-round cap stops components that keep restarting each other.
        for (int round = 0; round < 50; round++) {
            shadowOf(getMainLooper()).idle();
            boolean changed = services();
            changed |= started();
            changed |= finished();
            if (!changed) {
                break;
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts(); // each one, also when several came at once
        for (; toasts < shown.size(); toasts++) {
            // The toast's text is read from its shadow by reflection.
            out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private boolean started() {
        List<IntentForResult> starts = new ArrayList<>();
        // Prepending reverses the order in which the queue hands them out.
        for (IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            starts.add(0, s);
        }
        // Also clears the plain started-activity list, so no entry is seen twice.
        shadowOf(app).clearNextStartedActivities();
        // The result of each start goes to the activity that was in front when the starts were
        // drained.
        Activity caller = front();
        for (IntentForResult s : starts) {
            start(s.intent, s.requestCode, caller);
        }
        return !starts.isEmpty();
    }

    private void start(Intent intent, int requestCode, Activity caller) {
        ComponentName target = resolve(intent, false);
        if (target == null) {
            // No activity of the app handles the intent: the screen below is paused and stopped,
            // and a foreign entry is pushed on top.
            Screen below = top();
            pause(below);
            if (below != null && below.controller != null) {
                below.controller.stop();
            }
            stack.add(new Screen(null, intent, requestCode, caller));
            out.println("-> another app: " + describe(intent) + "  (answer <text> | cancel)");
            return;
        }
        int flags = intent.getFlags();
        // CLEAR_TASK only counts together with NEW_TASK, and then every screen is destroyed before
        // the start.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        }
        int mode = activityInfo(target).launchMode;
        int at = -1;
        // The loop keeps the last match, which is the highest instance of that class on the stack.
        for (int i = 0; i < stack.size(); i++) {
            Activity a = stack.get(i).activity();
            if (a != null && a.getClass().getName().equals(target.getClassName())) {
                at = i;
            }
        }
        boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // Example: with stack [Main, Settings], starting Main with SINGLE_TOP builds a new Main,
        // because Main is not on top; with CLEAR_TOP, Settings is destroyed and Main gets the
        // intent.
        if (at >= 0 && (clearTop || singleTop && at == stack.size() - 1)) {
            while (stack.size() > at + 1) {
                destroy(stack.remove(stack.size() - 1));
            }
            Screen reused = stack.get(at);
            // A resumed activity is paused around onNewIntent; a stopped one is restarted after
            // it.
            if (reused.activity().isResumed()) {
                reused.controller.pause().newIntent(intent).resume();
            } else {
                reused.controller.newIntent(intent).restart().resume();
            }
            out.println("-> " + target.getShortClassName() + " (new intent)");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(target.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + target.getClassName(), e);
        }
        Screen below = top();
        pause(below);
        // The copy carries the resolved component, while the Screen keeps the intent as given.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(intent).setComponent(target));
        try {
            // setup() runs the activity from create to resumed; if that throws, the screen below
            // is resumed again and nothing is pushed.
            c.setup();
        } catch (RuntimeException e) {
            if (below != null && below.controller != null) {
                below.controller.resume();
            }
            throw e;
        }
        stack.add(new Screen(c, intent, requestCode, caller));
        // The screen below is stopped only after the new one has resumed, the order Android uses.
        if (below != null && below.controller != null) {
            below.controller.stop();
        }
        out.println("-> " + type.getSimpleName());
    }

    private boolean finished() {
        // Top first, and only one screen per call; returning true makes settle() run another round
        // for the rest.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.activity() != null && s.activity().isFinishing()) {
                close(s, shadowOf(s.activity()).getResultCode(), shadowOf(s.activity()).getResultIntent());
                return true;
            }
        }
        return false;
    }

    /** Takes a screen off the stack; the one below comes back with the result when it was on top. */
    private void close(Screen s, int resultCode, Intent data) {
        boolean wasTop = s == top();
        stack.remove(s);
        // Only when the closed screen was on top does the one below come back.
        Screen below = wasTop ? top() : null;
        if (wasTop) {
            pause(s);
            if (below != null && below.controller != null) {
                // onRestart and onStart come before the result, and onResume comes after it, the
                // order Android uses.
                below.controller.restart();
            }
        }
        // No result goes to a caller that was destroyed, or when no result was asked for.
        if (s.requestCode >= 0 && s.caller != null && !s.caller.isDestroyed()) {
            shadowOf(s.caller).receiveResult(s.intent, resultCode, data);
        }
        if (below != null && below.controller != null) {
            below.controller.resume();
        }
        if (s.controller != null) {
            s.controller.stop().destroy();
        }
        String name = s.controller == null ? "another app" : s.activity().getClass().getSimpleName();
        out.println("<- " + name + " closed" + (s.requestCode >= 0
                ? " (" + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode == Activity.RESULT_CANCELED
                ? "RESULT_CANCELED" : String.valueOf(resultCode)) + ")" : "")
                + (stack.isEmpty() ? "; no screen left (open <uri> or quit)" : ""));
    }

    private void destroy(Screen s) {
        // Foreign screens have nothing to destroy, and no result is delivered here.
        if (s.controller != null) {
            pause(s);
            s.controller.stop().destroy();
        }
    }

    private static void pause(Screen s) {
        // Pausing only a resumed activity keeps pause from running twice.
        if (s != null && s.controller != null && s.activity().isResumed()) {
            s.controller.pause();
        }
    }

    private boolean services() {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // remove() drops one matching entry, so a bind and a real start of the same intent
            // still leave the start to run.
            if (binds.remove(new Intent.FilterComparison(intent))) {
                continue; // Robolectric lists a bindService among the started services too
            }
            ComponentName name = resolve(intent, true);
            if (name == null) {
                out.println("-> no service of the app runs " + describe(intent));
                continue;
            }
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                // A start of a service that is not running creates it first, and each start then
                // gets its own start id.
                c = create(name, intent);
            }
            c.withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        List<ComponentName> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop the app cannot resolve is added as null, which matches no running service.
            stopped.add(resolve(i, true));
        }
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> e : services.entrySet()) {
            // Services that called stopSelf count as stopped too.
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                stopped.add(e.getKey());
            }
        }
        for (ComponentName name : stopped) {
            if (services.containsKey(name)) {
                services.remove(name).destroy();
                // Dropping its cached binders makes the next bind call onBind on the new instance.
                binders.keySet().removeIf(k -> name.equals(resolve(k.getIntent(), true)));
                out.println("<- service " + name.getShortClassName() + " stopped");
                changed = true;
            }
        }
        return changed;
    }

    /** Before a bindService: false when the service does not run and the flags do not create it. */
    private boolean bind(Intent intent, int flags) {
        // Pending starts are carried out first, so a service that was just started counts as
        // running.
        services();
        ComponentName name = resolve(intent, true);
        if (name == null) {
            // Services of other apps are left to Robolectric.
            return true;
        }
        if (!services.containsKey(name)) {
            if ((flags & Context.BIND_AUTO_CREATE) == 0) {
                out.println("-> bind waits: service " + name.getShortClassName() + " not started");
                return false;
            }
            create(name, intent);
        }
        Service service = services.get(name).get();
        // onBind runs once per distinct intent, and later binds reuse its binder.
        IBinder binder = binders.computeIfAbsent(new Intent.FilterComparison(intent), k -> service.onBind(intent));
        // This binder is the one that super.bindService hands to onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        // Marks the queue entry that Robolectric adds for this bind, so services() does not start
        // the service for it.
        binds.add(new Intent.FilterComparison(intent));
        return true;
    }

    private ServiceController<? extends Service> create(ComponentName name, Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(name.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + name.getClassName(), e);
        }
        // Only onCreate runs here; callers start or bind the service afterwards.
        ServiceController<? extends Service> c = Robolectric.buildService(type, intent).create();
        services.put(name, c);
        out.println("-> service " + type.getSimpleName());
        return c;
    }

    /** The app's own component for the intent, or null when only another app could handle it. */
    private ComponentName resolve(Intent intent, boolean service) {
        ComponentName explicit = intent.getComponent();
        if (explicit != null) {
            // An explicit component counts only if it is in the app's own package.
            return explicit.getPackageName().equals(app.getPackageName()) ? explicit : null;
        }
        // MATCH_DEFAULT_ONLY, as startActivity requires the DEFAULT category for implicit intents.
        ResolveInfo r = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ComponentInfo info = r == null ? null : service ? r.serviceInfo : r.activityInfo;
        return info != null && info.packageName.equals(app.getPackageName())
                ? new ComponentName(info.packageName, info.name) : null;
    }

    private ActivityInfo activityInfo(ComponentName name) {
        try {
            return pm.getActivityInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A new ActivityInfo has launch mode 0, the standard mode, so an undeclared class is
            // never reused.
            return new ActivityInfo(); // not declared: a standard activity
        }
    }

    // ---- windows and views ----

    /** The front activity's windows that show, bottom first: its own, then dialogs and popups. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity front = front();
        if (front == null) {
            return windows;
        }
        // Window views come in the order they were added, which gives bottom first.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w.isAttachedToWindow() && w.getVisibility() == View.VISIBLE
                    && (w == front.getWindow().getDecorView() || activityOf(w.getContext()) == front)) {
                windows.add(w);
            }
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        // Unwraps themed and other wrapper contexts, such as a dialog's, until an Activity is
        // found; when none is found, it returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void touch(String target, long holdMs) {
        View v = find(target);
        if (v == null) {
            // Fallbacks in order: a row scrolled into a RecyclerView, an adapter item, a menu
            // item, and then a notification action.
            v = scrollTo(target);
        }
        if (v == null) {
            if (!item(target) && !menuItem(target) && !notificationAction(target)) {
                throw new IllegalArgumentException("nothing to tap: " + target);
            }
            settle();
            return;
        }
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) {
            // Asks scrolling parents to bring an off-screen view into view before a second look.
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        }
        if (v.getGlobalVisibleRect(r)) {
            View root = v.getRootView();
            long down = SystemClock.uptimeMillis();
            // A real touch at the centre of the view's visible rectangle, sent to its window's
            // root, so overlays and touch listeners take part.
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
            if (holdMs > 0) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMs));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                    r.exactCenterX(), r.exactCenterY(), 0));
            // lists click after the pressed state shows, gesture detectors confirm a single tap later
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        } else {
            // Views with no visible area get a click on their nearest clickable ancestor instead.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            if (holdMs > 0) {
                v.performLongClick();
            } else {
                v.performClick();
            }
        }
        settle();
    }

    /** An item of a list (AlertDialog items, spinners) by its adapter text, also when scrolled out. */
    private boolean item(String target) {
        for (View w : windows()) {
            for (AdapterView<?> list : all(w, AdapterView.class)) {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    // Compares the item's string form, trimmed and ignoring case, so it also finds
                    // items scrolled out of view.
                    if (target.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)).trim())) {
                        if (list instanceof AbsSpinner) {
                            list.setSelection(i); // a closed spinner: pick the entry
                        } else {
                            // Clicks by position with no row view; listeners that need the view
                            // get null.
                            list.performItemClick(null, i, list.getAdapter().getItemId(i));
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Scrolls each RecyclerView (e.g. a preference screen) until a row shows the target. */
    private View scrollTo(String target) {
        for (View w : windows()) {
            for (RecyclerView list : all(w, RecyclerView.class)) {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                    // Measure and layout at the list's current size make the scrolled-to row's
                    // views exist before the search.
                    list.scrollToPosition(i);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    // For each position, id names are tried first, then labels.
                    for (int pass = 0; pass < 2; pass++) {
                        View v = search(list, target, pass == 0);
                        if (v != null) {
                            return v;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The options menu: the action bar's, else the one Robolectric saw created. */
    private Menu menu() {
        for (View w : windows()) {
            for (ActionMenuView bar : all(w, ActionMenuView.class)) {
                // The first action bar found, androidx before the platform one; Robolectric's
                // recorded options menu is the fallback.
                return bar.getMenu();
            }
            for (android.widget.ActionMenuView bar : all(w, android.widget.ActionMenuView.class)) {
                return bar.getMenu();
            }
        }
        return front() == null ? null : shadowOf(front()).getOptionsMenu();
    }

    private boolean menuItem(String target) {
        Menu menu = menu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && target.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                // MenuBuilder runs the item as a click would; other menus go through
                // onMenuItemSelected.
                return menu instanceof MenuBuilder ? ((MenuBuilder) menu).performItemAction(item, 0)
                        : front().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        return false;
    }

    private boolean notificationAction(String target) {
        for (ServiceController<? extends Service> c : services.values()) {
            Notification n = notification(c.get());
            for (int i = 0; n != null && n.actions != null && i < n.actions.length; i++) {
                if (target.equalsIgnoreCase(String.valueOf(n.actions[i].title))) {
                    try {
                        // Sending the action's PendingIntent; the settle() in touch then carries
                        // out what it started.
                        n.actions[i].actionIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new IllegalStateException(e);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** Depth first over the shown views: by id name, or by text, content description or hint. */
    private View search(View v, String target, boolean byId) {
        // A hidden view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Id names match exactly; labels match ignoring case.
        if (byId ? target.equals(idName(v)) : target.equalsIgnoreCase(label(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = search(((ViewGroup) v).getChildAt(i), target, byId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String label(View v) {
        // Text wins over content description, and content description over hint; empty text falls
        // through to the next.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString().trim();
        }
        if (v.getContentDescription() != null) {
            return v.getContentDescription().toString().trim();
        }
        if (v instanceof TextView && ((TextView) v).getHint() != null) {
            return ((TextView) v).getHint().toString().trim();
        }
        return null;
    }

    private static String idName(View v) {
        // Ids from resources carry a package byte in the top 8 bits, for example 0x7f in
        // 0x7f0a0012; a zero top byte is a generated id with no name.
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) {
            return null; // none, or generated
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null; // a generated id
        }
    }

    private static <T> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Includes v itself and every visible descendant, at any depth.
        if (v.getVisibility() == View.VISIBLE) {
            if (type.isInstance(v)) {
                found.add(type.cast(v));
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Layouts without id, text or click of their own are left out; their children keep the indent. */
    private static void print(View v, String indent, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        // A plain layout has no id, no click and no description; it is not printed, and its
        // children stay at its indent.
        boolean plain = v instanceof ViewGroup && id == null && !v.isClickable() && v.getContentDescription() == null;
        if (!plain) {
            s.append(indent).append(v.getClass().getSimpleName());
            if (id != null) {
                s.append(" #").append(id);
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                s.append(" \"").append(shorten(((TextView) v).getText())).append('"');
            } else if (v instanceof TextView && ((TextView) v).getHint() != null) {
                s.append(" hint=\"").append(shorten(((TextView) v).getHint())).append('"');
            }
            if (v.getContentDescription() != null) {
                s.append(" (").append(shorten(v.getContentDescription())).append(')');
            }
            if (v instanceof Checkable) {
                s.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (!v.isEnabled()) {
                s.append(" [disabled]");
            }
            s.append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i), plain ? indent : indent + "  ", s);
        }
    }

    private static String shorten(CharSequence text) {
        String s = text.toString().replace("\n", "\\n");
        // Newlines are escaped first; anything over 80 characters is cut to 77 plus "...", exactly
        // 80.
        return s.length() > 80 ? s.substring(0, 77) + "..." : s;
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getComponent() != null) {
            s.append(' ').append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        // Extras are listed in key-set order; a nested Intent is described recursively in
        // brackets.
        for (String key : extras == null ? new ArrayList<String>() : new ArrayList<>(extras.keySet())) {
            Object value = extras.get(key);
            s.append(' ').append(key).append('=')
                    .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : shorten(String.valueOf(value)));
        }
        // trim() removes the leading space left when there is no action.
        return s.toString().trim();
    }
}
