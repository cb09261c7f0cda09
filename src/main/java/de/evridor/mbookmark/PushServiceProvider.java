/*
 * Lazily creates one GooglePushService, keeps it in a static field and returns it on every
 * getInstance call; the private constructor blocks instantiating the provider.
 */
package de.evridor.mbookmark;

public class PushServiceProvider extends GooglePushService {

    private static PushService pushService;

    private PushServiceProvider() {

    }

    @SuppressWarnings("PMD")
    public static PushService getInstance() {
        if (pushService == null) {
            pushService = new GooglePushService();
        }
        return pushService;
    }
}
