// Stand-in for the host app engine's plug-in API: the host attaches and detaches each plug-in.
package c4;

public interface EnginePlugin {
    void onAttachedToEngine(EngineBinding binding);

    void onDetachedFromEngine(EngineBinding binding);
}
