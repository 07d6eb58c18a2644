/*
 * Drives the first-run screens. On the first launch, IntroActivity waits on the main looper, then
 * starts PermissionCheckActivity and stores the "worknet.permissions.check" flag in
 * WorknetPreferences. A second launch finds the flag, starts nothing and finishes.
 * PermissionCheckActivity's button requests permissions with code 7000, and the activity closes
 * once the result arrives, even when every entry is denied.
 */
package kr.go.velrilin.worknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void introHandsOverToPermissionCheckOnFirstRunOnly() {
        ActivityController<IntroActivity> first = Robolectric.buildActivity(IntroActivity.class).setup();
        // Advancing the main looper by 2100 ms runs work the intro posted with a delay; the
        // handover and the flag write can only be seen after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE)
                .getBoolean("worknet.permissions.check", false));

        // The flag written by the first launch carries over in the same application, so this
        // launch is expected to finish without starting anything.
        ActivityController<IntroActivity> later = Robolectric.buildActivity(IntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(shadowOf(later.get()).getNextStartedActivity());
        assertTrue(later.get().isFinishing());
    }

    @Test
    public void permissionButtonRequestsLocationAndClosesOnResult() {
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        activity.findViewById(R.id.permission_request_button).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7000, request.requestCode);
        // The fine location permission is expected at index 1, so this assertion depends on the
        // order in which the activity lists its permissions.
        assertEquals("android.permission.ACCESS_FINE_LOCATION", request.requestedPermissions[1]);

        // Each answer is -1, which is PERMISSION_DENIED, and the activity must still finish.
        activity.onRequestPermissionsResult(7000, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(activity.isFinishing());
    }
}
