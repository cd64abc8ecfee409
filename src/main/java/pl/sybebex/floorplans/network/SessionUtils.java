/*
 * Logs the user out and returns them to the login screen.
 */
package pl.sybebex.floorplans.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import pl.sybebex.floorplans.intf.UserLoggingInterface;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.utils.UIUtils;

public class SessionUtils {

    /**
     * The application context must implement UserLoggingInterface, or the cast throws
     * ClassCastException. The toast is shown only for a non-empty message, but the message is
     * still passed as an extra even when it is null or empty.
     */
    public static void callLoginActivity(final Context ctx, String msg) {
        UserLoggingInterface loggingInterface = (UserLoggingInterface) ctx.getApplicationContext();
        if (!TextUtils.isEmpty(msg)) {
            UIUtils.showToast(ctx, msg);
        }
        
        // wylogowujemy i pokazujemy ekran logowania
        loggingInterface.setLogout();
        Intent myIntent = new Intent(ctx, LoginActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the
        // existing back stack so back cannot return to screens from the old session.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The extra key is prefixed with the package name, so the receiving activity must read it
        // using the same prefix.
        myIntent.putExtra(ctx.getPackageName() + LoginActivity.EXTRA_LOGIN_MSG, msg);
        ctx.startActivity(myIntent);
    }
    
}
