package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.utils.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    private Intent started;

    @Test
    public void signInOpensMainScreenAndRemembersLogin() throws Exception {
        LoginActivity activity = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        ((EditText) activity.findViewById(R.id.email)).setText("jan");
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.sign_in_button).performClick();

        waitFor(() -> (started = nextActivity()) != null);
        assertEquals(SwipeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("jan", LocalStorage.getStringSharedPrefences(activity, "login"));
        assertEquals("/img/bg.png", LocalStorage.getStringSharedPrefences(activity, "bgurl"));
    }
}
