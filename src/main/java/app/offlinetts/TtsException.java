/*
 * Unchecked, so it passes through callers without throws clauses; the code doubles as the
 * exception message.
 */
package app.offlinetts;

// A failure whose code is the error code that the app gets.
public class TtsException extends RuntimeException {
    public final String code;

    public TtsException(String code) {
        super(code);
        this.code = code;
    }
}
