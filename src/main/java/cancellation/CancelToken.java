/*
 * A cancellation check whose throwIfCancelled turns the cancelled state into TtsException
 * "cancelled".
 */
package cancellation;

import app.offlinetts.TtsException;

public interface CancelToken {
    boolean isCancelled();

    default void throwIfCancelled() {
        if (isCancelled()) throw new TtsException("cancelled");
    }
}
