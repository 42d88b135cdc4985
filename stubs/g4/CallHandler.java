// Stand-in for the host app engine's plug-in API: receives the calls sent over a channel.
package g4;

import d0.MethodCall;
import f4.CallResult;

public interface CallHandler {
    void onMethodCall(MethodCall call, CallResult result);
}
