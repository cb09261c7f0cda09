/*
 * Contract for push backends: setup from an activity and cancelling a notification by id.
 */
package de.evridor.mbookmark;

import android.app.Activity;
import android.content.Context;

public interface PushService {

    void initFromActivity(Activity activity);

    void cancelNotification(Context context, String pushId);

}
