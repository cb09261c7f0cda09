/*
 * Push setup and cancellation backed by Google Play services: activity startup checks availability
 * and shows the system error dialog for fixable states, while cancellation is passed to
 * FcmListenerService.
 */
package de.evridor.mbookmark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePushService implements PushService {

    @Override
    public void initFromActivity(Activity activity) {
        int googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // SUCCESS needs nothing, the three listed states show the dialog with request code 1, and
        // any other result is ignored.
        switch (googleAvailable) {
            case ConnectionResult.SUCCESS:
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googleAvailable,
                        activity, 1);
                dialog.show();
                break;
        }

    }

    @Override
    public void cancelNotification(Context context, String notificationId) {
        // Only the context-based cancel method is used, since this instance is never started as a
        // service.
        new FcmListenerService().cancelNotification(context, notificationId);
    }
}
