package pl.sybebex.floorplans;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.MainActivity;

/**
 * Not a test: boots the app from its manifest against the stand-in server, launches the launcher
 * intent (or the portal's entry) and prints what the screen shows. Run it with:
 * mvn -q test -Dtest=AppLauncher#launch (or #portal)
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        show(launch(LoginActivity.class, intent));
    }

    /** The web portal, opened from its own launcher entry: mvn -q test -Dtest=AppLauncher#portal */
    @Test
    public void portal() {
        MainActivity portal = launch(MainActivity.class, launcherEntry(R.string.portal_name));
        show(portal);
        System.out.println("Page: " + Shadows.shadowOf((WebView) portal.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    private static void show(Activity activity) {
        idle();
        System.out.println("Server: " + Configuration.REST_SERVER);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
