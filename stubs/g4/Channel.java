// Stand-in for the host app engine's plug-in API: a named channel on the host's messenger.
package g4;

public final class Channel {
    private final Messenger messenger;
    private final String name;

    // The int is the host's own setting for the channel; the stand-in has no use for it.
    public Channel(Messenger messenger, String name, int mode) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(CallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
