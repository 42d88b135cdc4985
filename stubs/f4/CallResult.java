// Stand-in for the host app engine's plug-in API: the reply to one call, given once.
package f4;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
