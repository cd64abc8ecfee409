package pl.sybebex.floorplans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.Callable;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.fragment.HereAndNowFragmentIndexList;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import stubserver.FloorplansServer;

/**
 * Starts the stand-in server once, where the build points the app (floorplans.host), and runs the
 * app's services as the system would.
 */
public abstract class AppTestBase {

    /**
     * The test device has Google Play services installed, as a phone with push does. It is set for
     * all tests in robolectric.properties: one sandbox, so the stand-in server starts once.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesOnTheDevice {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    protected static FloorplansServer server;

    static {
        try {
            server = new FloorplansServer(new File("stubs/server"));
            server.start(URI.create(System.getProperty("floorplans.host")).getPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetServerAndClient() throws Exception {
        server.reset();
        // Statics outlive the test's application: the service's HTTP client (with the first app's
        // cookies), the image loader, the local broadcast manager (with earlier tests' receivers)
        // and the news tab.
        for (String name : new String[]{"restAdapter", "serviceRetrofit", "requestInterceptor"}) {
            setStatic(NetworkIntentService.class, name, null);
        }
        setStatic(CustomPicasso.class, "sPicasso", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(HereAndNowFragmentIndexList.class, "tabID", 1);
        network(ConnectivityManager.TYPE_WIFI);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Connects the device by Wi-Fi or mobile data, or (with -1) disconnects it. */
    protected static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean on = t == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    t, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(t, info);
            if (on) {
                active = info;
            }
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /** Runs every service the app has started, and what their results start, until none is left. */
    protected static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(NetworkIntentService.class.getName())) {
                Robolectric.buildIntentService(NetworkIntentService.class, intent).create().handleIntent().destroy();
            } else if (service.equals(GcmIntentService.class.getName())) {
                Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent().destroy();
            }
            idle();
        }
    }

    /** Lets the main thread run what is due, animations and delayed posts of up to a second included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Runs services and the main thread until the condition holds (work on other threads included). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            runServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not met");
    }

    /** The activity the app started last. */
    protected static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs in through the login screen and opens the main screen as sign-in starts it. */
    protected static SwipeActivity signedIn(String login, String password) throws Exception {
        return signedInController(login, password).get();
    }

    protected static ActivityController<SwipeActivity> signedInController(String login, String password) throws Exception {
        LoginActivity activity = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextActivity()) != null);
        ActivityController<SwipeActivity> swipe = Robolectric.buildActivity(SwipeActivity.class, started[0]).setup();
        runServices();
        return swipe;
    }

    /** Presses Enter on a hardware keyboard in the field. */
    protected static void pressEnter(TextView field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps the soft keyboard's action key: the field's labelled action if it has one, else its IME option. */
    protected static void pressKeyboardAction(TextView field) {
        EditorInfo info = new EditorInfo();
        field.onCreateInputConnection(info)
                .performEditorAction(info.actionLabel != null ? info.actionId : info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /** The launcher's start intent for the app's entry with this label, as a tap on the entry sends it. */
    protected static Intent launcherEntry(int label) {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.loadLabel(app.getPackageManager()).toString().equals(app.getString(label))) {
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        throw new AssertionError("no launcher entry " + app.getString(label));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
