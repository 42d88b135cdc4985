// Stand-in for the host app engine's plug-in API: delivers a call sent under a channel's name to
// the handler set on that channel.
package g4;

import d0.MethodCall;
import f4.CallResult;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, CallHandler> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, CallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    // Returns false when no handler is set on that channel, so the call reaches nothing.
    public boolean send(String channel, MethodCall call, CallResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }
}
