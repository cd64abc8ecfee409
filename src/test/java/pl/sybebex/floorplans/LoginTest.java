/*
 * Drives the login screen under Robolectric against the test base's fake server and checks where
 * each path leads: a form sign-in, a sign-in by the phone's line number on mobile data, form
 * errors, an already signed-in start, an expired session, and a retry when the network returns.
 * Each test opens LoginActivity through openLogin, acts on it, then reads the started Intent or
 * the app's stored state. The started field is shared. assertMainScreenOpens fills it, and the
 * expired-session test relaunches the main screen with that same Intent.
 */
package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Holds the last Intent taken from nextActivity during a wait. It is a field because the
     * lambdas passed to waitFor can assign fields but not captured locals.
     */
    private Intent started;

    private LoginActivity openLogin() {
        LoginActivity activity = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // Idles so that any work the activity posted while starting has run before the caller
        // inspects it.
        idle();
        return activity;
    }

    private static void signIn(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only starts the sign-in and server replies come later, so callers either wait
        // or assert on a result that needs no server.
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    private void assertMainScreenOpens() throws Exception {
        // Polls until an activity start is recorded. The assignment inside the condition keeps
        // that Intent for the class check here and for later use by the tests.
        waitFor(() -> (started = nextActivity()) != null);
        assertEquals(SwipeActivity.class.getName(), started.getComponent().getClassName());
    }

    private static void phoneNumber(String msisdn) {
        Context app = RuntimeEnvironment.getApplication();
        // The line number is only readable with READ_PHONE_STATE granted, so the permission is
        // given before the number is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(msisdn);
        // Switches to mobile data, the case in which the tests expect the app to sign in by number
        // without using the form.
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void signInOpensMainScreenAndRemembersLoginAndBackground() throws Exception {
        LoginActivity activity = openLogin();
        signIn(activity, "jan", "secret1");

        assertMainScreenOpens();
        // Besides opening the main screen, sign-in must store the login and the background path,
        // and must write the downloaded background into a non-empty bg_new.png.
        assertEquals("jan", LocalStorage.getStringSharedPreferences(activity, "login"));
        assertEquals("/img/bg.png", LocalStorage.getStringSharedPreferences(activity, "bgurl"));
        assertTrue(new File(activity.getFilesDir(), "bg_new.png").length() > 0);
        assertTrue(((FloorplansApp) activity.getApplication()).isLogged());
    }

    @Test
    public void formChecksKeepTheForm() throws Exception {
        LoginActivity activity = openLogin();
        EditText login = (EditText) activity.findViewById(R.id.email);
        EditText password = (EditText) activity.findViewById(R.id.password);
        TextView error = (TextView) activity.findViewById(R.id.textViewError);

        // An empty login is rejected on the field itself, before any request is sent.
        signIn(activity, "", "secret1");
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(login.getError()));
        // A three-character password is rejected as invalid on the password field.
        signIn(activity, "jan", "abc");
        assertEquals(activity.getString(R.string.error_invalid_password), String.valueOf(password.getError()));

        // With network(-1) the 601 message is asserted at once with no wait, so this check happens
        // before any server round trip.
        network(-1);
        signIn(activity, "jan", "secret1");
        assertEquals(activity.getString(R.string.error_code_601), error.getText().toString());

        network(ConnectivityManager.TYPE_WIFI);
        signIn(activity, "jan", "wrong-password");
        // A wrong password is refused by the server, so the 401 text arrives asynchronously and
        // has to be waited for.
        waitFor(() -> activity.getString(R.string.error_code_401).equals(error.getText().toString()));
        idle();
        // After the refusal the form stays visible, no activity starts and the app is not marked
        // as logged in.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_cred).getVisibility());
        assertNull(nextActivity());
        assertFalse(((FloorplansApp) activity.getApplication()).isLogged());
    }

    @Test
    public void mobileDataSignsInByPhoneNumber() throws Exception {
        phoneNumber("48600100200");
        openLogin();
        assertMainScreenOpens();
    }

    @Test
    public void unknownPhoneNumberShowsTheForm() throws Exception {
        // A number the server does not know falls back to showing the form instead of opening the
        // main screen.
        phoneNumber("48999999999");
        LoginActivity activity = openLogin();
        waitFor(() -> activity.findViewById(R.id.login_cred).getVisibility() == View.VISIBLE);
        assertNull(nextActivity());
    }

    @Test
    public void signedInUserGoesStraightToMainScreen() throws Exception {
        signIn(openLogin(), "jan", "secret1");
        assertMainScreenOpens();

        // A second launch after a successful sign-in skips the form and opens the main screen
        // again.
        openLogin();
        assertMainScreenOpens();
    }

    @Test
    public void expiredSessionReturnsToLoginWithMessage() throws Exception {
        signIn(openLogin(), "jan", "secret1");
        assertMainScreenOpens();
        FloorplansApp app = (FloorplansApp) RuntimeEnvironment.getApplication();
        // The project list is cached on the app after sign-in. The null check further down shows
        // that being sent back to login clears it.
        assertTrue(app.getItem("Network/getProjects") != null);

        // Resetting the fake server makes it forget the session, so requests the main screen sends
        // next are expected to be refused.
        server.reset();
        // Relaunches the main screen with the Intent that first opened it. Its requests now fail,
        // and the app has to route back to LoginActivity.
        launch(SwipeActivity.class, started);
        waitFor(() -> (started = nextActivity()) != null
                && LoginActivity.class.getName().equals(started.getComponent().getClassName()));
        assertFalse(app.isLogged());
        assertNull(app.getItem("Network/getProjects"));

        // The Intent that brought the login screen back carries enough for it to show the 401
        // message on launch.
        LoginActivity login = launch(LoginActivity.class, started);
        assertEquals(app.getString(R.string.error_code_401),
                ((TextView) login.findViewById(R.id.textViewError)).getText().toString());
    }

    @Test
    public void networkComingBackRetriesSignIn() throws Exception {
        network(-1);
        LoginActivity activity = openLogin();
        // Without a network the login screen cannot sign in, so no activity starts.
        assertNull(nextActivity());

        phoneNumber("48600100200");
        // The connectivity broadcast makes the login screen retry. With a known number now on
        // mobile data, the retry opens the main screen.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertMainScreenOpens();
    }
}
