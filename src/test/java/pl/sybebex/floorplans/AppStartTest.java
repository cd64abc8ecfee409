/*
 * Checks two start-up paths under Robolectric. The package's launcher intent must open the login
 * form with its container, email and password fields and sign-in button visible. Exceptions handed
 * to ACRA's error reporter must reach the test server as crash reports carrying the stack trace
 * and package name. Both tests rely on AppTestBase, which resets the server before each test and
 * supplies the launch, idle and waitFor helpers.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.ui.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsAppAtLoginForm() {
        // The intent comes from the manifest's launcher entry, with the action and category a home
        // screen sends, rather than being built by hand.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pl.sybebex.floorplans");
        LoginActivity activity = launch(LoginActivity.class, launch);
        idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof FloorplansApp);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_cred).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void handledFailuresReachTheServerAsCrashReports() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("first failure"));
        // Delivery is not immediate, so waitFor repeats services and sleeps 25 ms up to 100 times,
        // about 2.5 s, until the count grows. The second failure is raised only after the first
        // has arrived, so the two reports come in a known order.
        waitFor(() -> server.crashReports.size() == 1);
        ACRA.getErrorReporter().handleException(new IllegalArgumentException("second failure"));
        waitFor(() -> server.crashReports.size() == 2);

        // The assertions take values() in the order the reports were sent, so index 0 is the
        // IllegalStateException.
        List<JsonObject> reports = new ArrayList<>(server.crashReports.values());
        assertTrue(reports.get(0).get("STACK_TRACE").getAsString().contains("IllegalStateException: first failure"));
        assertEquals("pl.sybebex.floorplans", reports.get(0).get("PACKAGE_NAME").getAsString());
        assertTrue(reports.get(1).get("STACK_TRACE").getAsString().contains("IllegalArgumentException: second failure"));
    }
}
