// Stand-in for the host app engine's plug-in API: what the host hands a plug-in when it attaches.
package c4;

import android.content.Context;
import g4.Messenger;

public final class EngineBinding {
    private final Context applicationContext;
    private final Messenger messenger;

    public EngineBinding(Context applicationContext, Messenger messenger) {
        this.applicationContext = applicationContext;
        this.messenger = messenger;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Messenger getMessenger() {
        return messenger;
    }
}
