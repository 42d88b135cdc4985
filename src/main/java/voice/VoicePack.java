/*
 * Returned by AppUtils.findVoicePack; the tests compare both files as canonical paths.
 */
package voice;

import java.io.File;

// A voice pack's model folder and its voice style file.
public final class VoicePack {
    public final File model;
    public final File style;

    public VoicePack(File model, File style) {
        this.model = model;
        this.style = style;
    }
}
