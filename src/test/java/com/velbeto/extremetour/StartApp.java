/*
 * Runs the app under Robolectric as a scripted session driven by system properties. It takes the
 * shared stub server, optionally logs in through TestSupport.logIn, builds the chosen activity,
 * types into and clicks views, then describes the screen. Between steps, settle() pumps the main
 * looper for a fixed time so that answers posted back to it are delivered. describe() prints the
 * visible texts, saves a PNG and reports the latest dialog and toast. If the first screen started
 * another activity, that one is built from the recorded intent and described as well. logIn waits
 * for its own answer, so the login has finished before any activity exists.
 */
package com.velbeto.extremetour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.AuthFailure;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start command (see README): starts the stub server, launches the manifest's launcher activity, or the
 * one named by -Dscreen, under Robolectric, saves a PNG of the screen under target/ and prints what it shows.
 * Optional: -Dlogin=user:password logs in first, -Dtype="viewId=text;..." types into views, -Dclick=viewId
 * clicks one, -Dwait=seconds (default 4) lets the server's answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.shared();
        // Every mail the server sends, such as a password reset code, is printed, so it can be
        // read from the console.
        server.onMail(mail -> System.out.println("[outbox] " + mail));
        System.out.println("Stub server " + server.baseUrl() + "  API key " + server.apiKey());
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            // The value is split at its first colon, so "ann:pa:ss" gives user "ann" and password
            // "pa:ss". A value with no colon makes indexOf return -1, and substring(0, -1) then
            // throws.
            AuthFailure failure = TestSupport.logIn(login.substring(0, login.indexOf(':')),
                    login.substring(login.indexOf(':') + 1));
            System.out.println(failure == null ? "Logged in as " + login : "Login failed: " + failure.message);
        }

        // The activity gets an ACTION_MAIN intent as a launcher would send it. setup() drives it
        // through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(activityClass(System.getProperty("screen", "")),
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // This gives requests started while the activity was created time to be answered before
        // anything is typed or read.
        settle();
        // "a=1;b=2" yields two pairs. An unset property yields one empty string, which the
        // contains check skips. The text is whatever follows the first '=', so it may hold '=' but
        // never ';'. A view that is not a TextView fails the cast.
        for (String pair : System.getProperty("type", "").split(";")) {
            if (pair.contains("=")) {
                ((TextView) view(activity, pair.substring(0, pair.indexOf('=')))).setText(pair.substring(pair.indexOf('=') + 1));
            }
        }
        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            view(activity, click).performClick();
            settle();
        }

        describe(activity);
        // getNextStartedActivity hands back, and removes, the earliest start not yet taken. A
        // start without a component, that is an implicit intent, is not followed.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("== Next activity: " + next.getComponent().getShortClassName() + " " + next.getExtras());
            // The screen is built from the recorded intent itself, so its extras reach the new
            // activity.
            Activity nextActivity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle();
            describe(nextActivity);
        }
    }

    private static void describe(Activity activity) throws Exception {
        // "(finished)" marks a screen that called finish(), which may be why another activity was
        // started.
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The name depends only on the activity class, so each run overwrites the previous
        // screenshot of the same screen.
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        save(root, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // The latest dialog may be one that was already dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * With an empty name, the first launcher activity of this package is used; if there is none,
     * get(0) throws. Otherwise the manifest entry whose name ends in "." plus the screen name is
     * chosen, so "MainActivity" matches "com.velbeto.extremetour.Activity.MainActivity". If
     * several entries match, the last one listed wins.
     */
    private static Class<? extends Activity> activityClass(String screen) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = null;
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = pm.queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        } else {
            for (ActivityInfo info : pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + screen)) {
                    name = info.name;
                }
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("No activity " + screen + " in the manifest");
        }
        return Class.forName(name).asSubclass(Activity.class);
    }

    private static void settle() throws InterruptedException {
        // The full time is always spent, even when nothing is pending. Integer.getInteger falls
        // back to 4 when wait is unset or not a number, which gives about 80 rounds of idle() plus
        // a 50 ms sleep.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 4);
        while (System.currentTimeMillis() < end) {
            // idle() runs the tasks due on the main looper. The sleep gives other threads, such as
            // network calls, time to post more tasks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static View view(Activity activity, String idName) {
        // getIdentifier returns 0 for an unknown name, so findViewById is only reached with a real
        // id.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The walk is depth-first, with a parent's text printed before its children's texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // With this class's qualifiers (360 by 780 dp at xhdpi, 2 px per dp), this is 720 by 1560
        // pixels.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // An exact measure and layout at screen size gives the decor view a size to draw at,
        // whatever state its last layout pass left it in.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This creates target/ when it is missing. The path always names a folder, so
        // getParentFile() is not null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and Android ignores the quality value of 100 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
