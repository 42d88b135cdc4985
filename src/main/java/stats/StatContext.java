/*
 * Each context owns one TagWrapper, made with it and never replaced.
 */
package stats;

import app.util.TagWrapper;

// What one statistics context has recorded.
public final class StatContext {
    public final TagWrapper tags = new TagWrapper();
}
