// Stand-in for the phone around the app: runs it in Robolectric, starts what it asks for, shows
// its screen and taps on it for the person at the command line.
//
// Start: mvn -q test-compile exec:exec@start -Dstart.args="<switches>"
//   --contacts <file>    contacts loaded into the contacts provider stand-in before the start
//   --deny               leave the runtime (dangerous) permissions denied
//   --component <class>  start this Activity, Service or BroadcastReceiver instead of the launcher
//                        activity (".Name" is in the app's package)
//   --extra key=value    a string extra of that start (repeatable)
//   --tap <text>         tap the view, dialog button or notification showing this text, after
//                        everything before it is done (repeatable, in order); "[x] label" or
//                        "[ ] label" taps a checkbox as printed
//   --png <path>         where the last screen is saved (default target/screen.png)
//   --log                print the app's log
//
// Contacts file: one contact per line, fields separated by '|', each optional:
//   Display Name | email1, email2 | phone1, phone2 | accountType/accountName
// The account defaults to com.google/user@gmail.com; vnd.sec.contact.sim/SIM is a SIM contact.
// Lines starting with # are comments. Example:
//   John Smith | john@example.com | +1 555 0100 | com.google/me@gmail.com
package com.alviza.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Robolectric loads this class again in its sandbox, so the arguments travel as a property. */
    public static void main(String[] args) {
        System.setProperty("host.args", String.join("\n", args));
        if (Arrays.asList(args).contains("--log")) {
            System.setProperty("robolectric.logging", "stdout");
        }
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Started activities, the top one last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private int toastsSeen = 0;
    /** AsyncTasks that stopped making progress (waiting on something that never comes). */
    private int stuckTasks = 0;

    @Test
    public void session() throws Exception {
        String contacts = null, component = null, png = "target/screen.png";
        boolean deny = false;
        Map<String, String> extras = new HashMap<>();
        List<String> taps = new ArrayList<>();
        String joined = System.getProperty("host.args", "");
        List<String> args = joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split("\n"));
        for (int i = 0; i < args.size(); i++) {
            switch (args.get(i)) {
                case "--contacts": contacts = args.get(++i); break;
                case "--deny": deny = true; break;
                case "--component": component = args.get(++i); break;
                case "--extra": String[] kv = args.get(++i).split("=", 2); extras.put(kv[0], kv.length > 1 ? kv[1] : ""); break;
                case "--tap": taps.add(args.get(++i)); break;
                case "--png": png = args.get(++i); break;
                case "--log": break;
                default: throw new IllegalArgumentException("Unknown switch " + args.get(i));
            }
        }

        install();
        if (contacts != null) {
            int count = 0;
            for (String line : Files.readAllLines(Paths.get(contacts))) {
                count += addContact(line);
            }
            System.out.println("Loaded " + count + " contacts from " + contacts);
        }
        if (deny) {
            denyRuntimePermissions();
        }
        Intent intent = component == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setComponent(new ComponentName(app.getPackageName(),
                        component.startsWith(".") ? app.getPackageName() + component : component));
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        launch(intent);
        System.out.print(screen());
        for (String tap : taps) {
            System.out.println("> tap " + tap);
            if (!tap(tap)) {
                System.out.println("Nothing on the screen shows \"" + tap + "\"");
                break;
            }
            settle();
            System.out.print(screen());
        }
        savePng(png);
    }

    /**
     * The phone as it is before the start: the contacts and call log providers, Play's billing
     * service and the servers (on this machine) are there, and every permission the manifest asks
     * for is granted, as if the person allowed the runtime ones.
     */
    public void install() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        PlayBillingService.register(app);
        Servers.start(app);
        shadowOf(app).grantPermissions(requestedPermissions());
    }

    /** The person said no to every runtime (dangerous) permission. */
    public void denyRuntimePermissions() throws Exception {
        PackageManager pm = app.getPackageManager();
        for (String permission : requestedPermissions()) {
            try {
                if (pm.getPermissionInfo(permission, 0).getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                    shadowOf(app).denyPermissions(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not a runtime permission
            }
        }
    }

    private String[] requestedPermissions() throws Exception {
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        return requested == null ? new String[0] : requested;
    }

    /** Starts what the intent names, as the launcher or another app would, and lets it run. */
    public void launch(Intent intent) throws Exception {
        // A receiver is built with its no-argument constructor and its onReceive is called at
        // once, without the intent-filter matching or permission checks Android applies when it
        // delivers a broadcast.
        if (className(intent, true) != null) {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (className(intent, false) != null) {
            app.startService(intent);
        } else {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor()
                    .newInstance()).onReceive(app, intent);
        }
        settle();
    }

    /** Adds the contact a line of the contacts file describes; returns 1, or 0 for a comment. */
    public int addContact(String line) {
        if (line.trim().isEmpty() || line.trim().startsWith("#")) {
            return 0;
        }
        String[] f = line.split("\\|", -1);
        String account = field(f, 3).isEmpty() ? "com.google/user@gmail.com" : field(f, 3);
        int slash = account.indexOf('/');
        ContactsProvider.addContact(app.getContentResolver(), slash < 0 ? account : account.substring(0, slash),
                slash < 0 ? null : account.substring(slash + 1), field(f, 0).isEmpty() ? null : field(f, 0),
                list(field(f, 1)), list(field(f, 2)));
        return 1;
    }

    private static String field(String[] fields, int i) {
        return i < fields.length ? fields[i].trim() : "";
    }

    private static List<String> list(String field) {
        List<String> values = new ArrayList<>();
        for (String value : field.split(",")) {
            if (!value.trim().isEmpty()) values.add(value.trim());
        }
        return values;
    }

    /**
     * Does what Android does for what the app asked until nothing is pending: runs the main
     * looper (time moves on 100 ms a round), waits for background work, creates and starts
     * services, stops those that stopped, starts activities and closes the finished ones.
     */
    public void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            // The clock moves only in 100 ms steps, one per round, while on a phone it runs on by
            // itself, so delayed messages fire only as rounds go by.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            waitForBackground();
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // A stopped service is destroyed even while clients are still bound to it, whereas
                // Android keeps a bound service alive until the last client unbinds.
                ServiceController<? extends Service> service = services.remove(className(intent, false));
                if (service != null) service.destroy();
            }
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    busy = true;
                    services.remove(e.getKey()).destroy();
                }
            }
            // A service that stopped itself is gone before later starts, which create a new one.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> activity = activities.get(i);
                if (activity.get().isFinishing()) {
                    busy = true;
                    // The finishing top activity is paused, stopped and destroyed before the one
                    // below restarts and resumes, whereas Android resumes the one below right
                    // after the pause and stops and destroys the finished one later.
                    boolean top = i == activities.size() - 1;
                    activities.remove(i);
                    (top ? activity.pause().stop() : activity).destroy();
                    if (top && !activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                startActivity(intent);
            }
        }
    }

    /**
     * Waits until the background loopers (an IntentService's) and AsyncTasks are done, running
     * the main looper meanwhile as they may wait on it. AsyncTasks that finish nothing for 5 s
     * are left running.
     */
    private void waitForBackground() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount(), since = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean loopersIdle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                loopersIdle &= looper == Looper.getMainLooper() || !looper.getThread().isAlive() || shadowOf(looper).isIdle();
            }
            stuckTasks = Math.min(stuckTasks, pool.getActiveCount());
            if (pool.getCompletedTaskCount() != done) {
                done = pool.getCompletedTaskCount();
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 5000) {
                stuckTasks = pool.getActiveCount();
            }
            if (loopersIdle && pool.getActiveCount() <= stuckTasks && pool.getQueue().isEmpty()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** The class an intent starts, as the package manager resolves it (an alias to its target). */
    private String className(Intent intent, boolean activity) {
        PackageManager pm = app.getPackageManager();
        if (activity) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            return info == null ? null : info.activityInfo.targetActivity != null
                    ? info.activityInfo.targetActivity : info.activityInfo.name;
        }
        ResolveInfo info = pm.resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    private void startService(Intent intent) throws Exception {
        String name = className(intent, false);
        if (name == null) {
            System.out.println("No service for " + intent);
            return;
        }
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        // One start ID counter serves every service, whereas Android counts start IDs per service,
        // so one service's IDs can skip numbers here; the flags are always 0.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Every start builds a new instance on top of the stack whatever its launch mode or flags such
     * as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, which Android uses to reuse or clear
     * activities; the one below gets no onSaveInstanceState.
     */
    private void startActivity(Intent intent) throws Exception {
        String name = className(intent, true);
        if (name == null) {
            System.out.println("No activity for " + intent);
            return;
        }
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) below.pause();
        ActivityController<? extends Activity> activity =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
        if (activity.get().isFinishing()) {
            // finish() in onCreate: destroyed at once, the one below comes back
            activity.destroy();
            if (below != null) below.resume();
            return;
        }
        activity.start().postCreate(null).resume().visible();
        if (below != null) below.stop();
        activities.add(activity);
    }

    public Activity topActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Measures and lays out a window's views at the screen size (a dialog as its window wants). */
    private View layout(View decor, boolean dialog) {
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        boolean fullWidth = !dialog || decor.getLayoutParams() == null
                || decor.getLayoutParams().width == WindowManager.LayoutParams.MATCH_PARENT;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, fullWidth ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        return decor;
    }

    /** What the screen shows: the top activity, a showing dialog, notifications, a new toast. */
    public String screen() {
        StringBuilder out = new StringBuilder("---- screen ----\n");
        Activity activity = topActivity();
        if (activity == null) {
            out.append("(no activity of the app is showing)\n");
        } else {
            out.append("Activity ").append(activity.getClass().getName()).append('\n');
            printViews(layout(activity.getWindow().getDecorView(), false), out);
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            out.append("Dialog\n");
            printViews(layout(dialog.getWindow().getDecorView(), true), out);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            out.append("Notification: ").append(notificationText(sbn.getNotification())).append('\n');
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            // Only the newest toast is printed, however many were shown since the last screen,
            // whereas a phone shows each of them in turn.
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static String notificationText(Notification n) {
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (title == null && text == null) return String.valueOf(n.tickerText);
        return title + (text == null ? "" : " | " + text);
    }

    /** What a person reads off a view, or null: texts, checkboxes as [x]/[ ], buttons as [ text ]. */
    private static String describe(View v) {
        String disabled = v.isEnabled() ? "" : " (disabled)";
        if (v instanceof CompoundButton) {
            return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + label(v) + disabled;
        }
        if (v instanceof Button) {
            return "[ " + ((Button) v).getText() + " ]" + disabled;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        if (v.isClickable() && v.getContentDescription() != null) {
            return "<" + v.getContentDescription() + ">" + disabled;
        }
        return null;
    }

    /** A checkbox's text, or without one, the text before it in its row. */
    private static String label(View box) {
        CharSequence text = ((TextView) box).getText();
        ViewParent parent = box.getParent();
        if (text.length() == 0 && parent instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) parent;
            for (int i = row.indexOfChild(box) - 1; i >= 0; i--) {
                if (row.getChildAt(i) instanceof TextView) return ((TextView) row.getChildAt(i)).getText().toString();
            }
        }
        return text.toString();
    }

    /** Prints what the views show, top to bottom and left to right as on the screen. */
    private static void printViews(View root, StringBuilder out) {
        List<Object[]> lines = new ArrayList<>();
        collect(root, lines);
        lines.sort(Comparator.comparingInt((Object[] line) -> (Integer) line[0]).thenComparingInt(line -> (Integer) line[1]));
        for (Object[] line : lines) {
            out.append("  ").append(line[2]).append('\n');
        }
    }

    private static void collect(View v, List<Object[]> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        if (line != null) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            lines.add(new Object[] { at[1] + v.getHeight() / 2, at[0], line });
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), lines);
            }
        }
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence own = v instanceof TextView ? ((TextView) v).getText() : null;
        if (text.equals(String.valueOf(own)) || text.equals(String.valueOf(v.getContentDescription()))
                || (v instanceof CompoundButton && text.equals(describe(v).replace(" (disabled)", "")))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps what shows the text: the showing dialog first, then the activity, then a
     * notification (its content intent is sent). A view that takes no clicks passes the tap to
     * the clickable view or list row around it.
     */
    public boolean tap(String text) throws Exception {
        Dialog dialog = showingDialog();
        Activity activity = topActivity();
        View v = dialog != null ? find(layout(dialog.getWindow().getDecorView(), true), text)
                : activity != null ? find(layout(activity.getWindow().getDecorView(), false), text) : null;
        for (View child = v; child != null; ) {
            ViewParent parent = child.getParent();
            if (child.isClickable()) {
                // performClick runs the click listener even on a disabled view, whereas a real
                // touch on a disabled view clicks nothing; a view covered by another one is tapped
                // all the same.
                child.performClick();
                return true;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return true;
            }
            child = parent instanceof View ? (View) parent : null;
        }
        if (v != null) {
            return true;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (notificationText(n).equals(text) || notificationText(n).startsWith(text + " | ")
                    || notificationText(n).endsWith(" | " + text)) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
                if (n.contentIntent != null) n.contentIntent.send();
                return true;
            }
        }
        return false;
    }

    /** Draws the activity's window, and a showing dialog over it dimmed, into a PNG file. */
    private void savePng(String path) throws Exception {
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Only the app's windows are drawn: no status bar, navigation bar, notification or toast
        // appears in the picture, unlike on a phone's screen.
        canvas.drawColor(Color.BLACK);
        Activity activity = topActivity();
        if (activity != null) {
            layout(activity.getWindow().getDecorView(), false).draw(canvas);
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            View decor = layout(dialog.getWindow().getDecorView(), true);
            canvas.translate((w - decor.getMeasuredWidth()) / 2f, (h - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
        }
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
    }
}
