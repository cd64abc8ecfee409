package pl.sybebex.floorplans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sybebex.floorplans.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPortalTest extends AppTestBase {

    private static MainActivity open() {
        Intent entry = launcherEntry(R.string.portal_name);
        assertEquals(MainActivity.class.getName(), entry.getComponent().getClassName());
        return launch(MainActivity.class, entry);
    }

    @Test
    public void portalPageLoadsWithBridgeAndBackHandling() throws Exception {
        signedIn("jan", "secret1");
        MainActivity portal = open();
        ViewFlipper switcher = (ViewFlipper) portal.findViewById(R.id.layoutSwitcher);
        WebView web = (WebView) portal.findViewById(R.id.mainWebView);
        assertEquals(Configuration.HTML_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, Configuration.HTML_URL, null);
        assertEquals(MainActivity.CHILD_LOADING, switcher.getDisplayedChild());
        shadowOf(web).getWebViewClient().onPageFinished(web, Configuration.HTML_URL);
        assertEquals(MainActivity.CHILD_WEB_VIEW, switcher.getDisplayedChild());

        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("android");
        bridge.showToast("Portal");
        assertEquals("Portal", ShadowToast.getTextOfLatestToast());
        bridge.sendSms("123");
        assertEquals("smsto:123", nextActivity().getDataString());

        portal.onBackPressed();
        assertEquals("javascript:JsCallbacks.backKeyPressed();", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void noConnectionOffersRetry() {
        network(-1);
        MainActivity portal = open();
        assertEquals(portal.getString(R.string.dialog_text_no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
