/*
 * Wires a Messenger and an EngineBinding to a new OfflineVoicePlugin and attaches it in the
 * constructor, so a Host can send as soon as it exists. send wraps a method name and its arguments
 * as a MethodCall on CHANNEL and returns a Reply at once. The plug-in may answer during the call
 * or later through the main looper, which Reply.await drives. reportMemory is static and changes
 * the shadow ActivityManager for the whole application, so it can run before or after a Host is
 * made.
 */
package app.offlinetts;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import c4.EngineBinding;
import d0.MethodCall;
import f4.CallResult;
import g4.Messenger;

import java.util.Map;

// Plays the host app engine's part: attaches the plug-in and sends it calls over its channel.
final class Host {
    static final String CHANNEL = "com.wallingtech.inboundstore/offline_voice_pack";
    final Messenger messenger = new Messenger();
    final EngineBinding binding;
    final OfflineVoicePlugin plugin = new OfflineVoicePlugin();

    Host(Context context) {
        binding = new EngineBinding(context, messenger);
        // Attaching registers the plug-in's handler; the detach test shows that sends stop being
        // delivered once it is undone.
        plugin.onAttachedToEngine(binding);
    }

    // Robolectric's device reports no free memory; this reports it as a phone would.
    static void reportMemory(Context context, long available) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Total 6L << 30 is 6 GiB and the threshold 216L << 20 is 216 MiB; only availMem varies,
        // e.g. 3L << 30 (3 GiB) in the normal setup or 300L << 20 (300 MiB) for the low-memory
        // case.
        memory.totalMem = 6L << 30;
        memory.availMem = available;
        memory.threshold = 216L << 20;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    Reply send(String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        // delivered is false when the messenger has nothing registered to take the call; text then
        // stays null.
        reply.delivered = messenger.send(CHANNEL, new MethodCall(method, arguments), reply);
        return reply;
    }

    // The reply as the app gets it: the success value (a byte array as its length), the error
    // code, or not implemented.
    static final class Reply implements CallResult {
        boolean delivered;
        /**
         * volatile because the plug-in may reply from another thread while await polls on the test
         * thread.
         */
        volatile String text;

        @Override
        public void success(Object result) {
            text = "success " + describe(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            text = "error " + code;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }

        // Runs the main looper until the reply has come, or gives null after the given seconds.
        String await(int seconds) throws InterruptedException {
            // seconds * 1000L multiplies in long, so a large wait cannot overflow int; await(60)
            // gives a 60,000 ms deadline.
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (text == null && System.currentTimeMillis() < end) {
                // Idling runs whatever was posted to the main looper, which is where replies
                // posted by the plug-in run under Robolectric.
                shadowOf(Looper.getMainLooper()).idle();
                // Sleeps only while still empty, leaving background threads time to finish their
                // work.
                if (text == null) Thread.sleep(10);
            }
            // null means no reply came before the deadline.
            return text;
        }

        private static String describe(Object value) {
            // A 100-byte array prints as "100 bytes", so the array's contents are never printed.
            if (value instanceof byte[]) return ((byte[]) value).length + " bytes";
            if (!(value instanceof Map)) return String.valueOf(value);
            StringBuilder text = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((key, item) -> text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(describe(item)));
            return text.append('}').toString();
        }
    }
}
