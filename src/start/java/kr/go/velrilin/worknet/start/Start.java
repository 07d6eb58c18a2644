/*
 * Starts the app inside Robolectric as a JUnit test launched from main, walks through its screens
 * and prints what each shows. main passes an optional intent URI through a system property, runs
 * the start test with JUnitCore and sets the exit code from the result. start resolves the intent
 * to an activity class, drives it to the resumed state, lets the main looper run three seconds of
 * simulated time, prints the view tree, any dialog of that activity and the latest toast, then
 * follows the activity it started next, for at most five screens. It then backs out to the first
 * screen and finally hands a push token to FCMService.
 */
package kr.go.velrilin.worknet.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.telsarix.v3mobileplus.interfaces.AppInterfaceService;

import kr.go.velrilin.worknet.push.FCMService;

/**
 * The app's start, not a test: Robolectric stands in for the device. It creates the application
 * from the manifest, starts the launcher activity (or the activity that the intent URI given as
 * the first argument resolves to) through create/start/resume, follows the activities that each
 * screen starts, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // a system property: the test below runs in Robolectric's own class loader, with its own statics
        System.setProperty("start.uri", args.length > 0 ? args[0] : "");
        // Each failure's stack trace goes to stderr, and the exit code is 0 only when nothing
        // failed, so a calling script can check the run.
        List<Failure> failures = new JUnitCore().run(Start.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String startUri = System.getProperty("start.uri", "");
        // Boolean.getBoolean reads the system property start.companion and is true only for the
        // text "true", ignoring case; the interface service is installed before any screen starts.
        if (Boolean.getBoolean("start.companion")) {
            System.out.println("host: companion antivirus app installed (stand-in)");
            AppInterfaceService.install(RuntimeEnvironment.getApplication());
        }
        // With no URI the app's launcher intent is used; otherwise the URI is parsed in the
        // intent: scheme form, and either way the package is fixed to this app so resolution stays
        // inside it.
        Intent intent = startUri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
                : Intent.parseUri(startUri, Intent.URI_INTENT_SCHEME).setPackage(pkg);
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        // The limit of five stops screens that keep starting one another; the loop ends early when
        // a screen starts nothing.
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            Class<? extends Activity> activityClass = resolve(intent);
            if (activityClass == null) {
                System.out.println("== no screen of this app answers " + intent);
                return;
            }
            // setup drives the activity through create, start, post-create, resume and visible,
            // and the controller is kept so the first screen can be resumed later.
            screens.add(Robolectric.buildActivity(activityClass, intent).setup());
            Activity activity = screens.get(screens.size() - 1).get();
            // The main looper is paused under Robolectric, so this advances its clock and runs
            // messages posted with delays of up to three seconds before printing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            print(activity);
            // Reading the next started intent also removes it from the shadow's record, so each
            // intent is followed once.
            intent = shadowOf(activity).getNextStartedActivity();
            // Only intents that follow the first one can lack a package; with neither component
            // nor package the target lies outside this app, so the walk stops there.
            if (intent != null && intent.getComponent() == null && intent.getPackage() == null) {
                System.out.println("-> hands on to another app: " + intent);
                return;
            }
        }
        // the user leaves the screens on top with the back key: the first screen comes back
        if (screens.size() > 1 && !screens.get(0).get().isFinishing()) {
            // Goes from the top screen down to index 1, skipping screens that already finished.
            for (int i = screens.size() - 1; i > 0; i--) {
                if (!screens.get(i).get().isFinishing()) {
                    screens.get(i).get().onBackPressed();
                }
            }
            System.out.println("<- back");
            // Pausing then resuming the first controller matches its return to the foreground.
            screens.get(0).pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            print(screens.get(0).get());
        }
        deliverPushToken();
    }

    /** The device's push service (Play services) hands the app its token, as it does after a first start. */
    private static void deliverPushToken() throws InterruptedException {
        String token = UUID.randomUUID().toString();
        System.out.println("host: push token " + token + " handed to " + FCMService.class.getSimpleName());
        // onNewToken is called directly on a created service, and the sleep gives work it hands to
        // other threads two seconds before the test returns.
        Robolectric.buildService(FCMService.class).create().get().onNewToken(token);
        Thread.sleep(2000);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        // An explicit component is loaded by class name without a manifest lookup; an unknown name
        // throws ClassNotFoundException and fails the run.
        if (intent.getComponent() != null) {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        // An implicit intent takes the first activity the package manager matches; with no match,
        // null makes start print that no screen answers.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        return found.isEmpty() ? null : (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        printViews(activity.getWindow().getDecorView(), "  ");
        // The latest dialog is tracked for the whole run, so its owning activity is checked before
        // printing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        // Dialog contexts are often wrappers around the activity, so base contexts are followed
        // until an activity or a non-wrapper is reached.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // owner can only equal the activity when a dialog exists, so dialog is not null when
        // isShowing is called.
        if (owner == activity && dialog.isShowing()) {
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        // This is the latest toast of the whole run, not necessarily one shown by this screen.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printViews(View view, String indent) {
        // A view that is not visible hides its whole subtree, so no children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "web view: " + ((WebView) view).getUrl());
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            System.out.println(indent + "(" + view.getResources().getResourceEntryName(view.getId()) + ")");
        }
        // Children keep the same indent, so the printed tree is flat.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
