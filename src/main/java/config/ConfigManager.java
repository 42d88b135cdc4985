/*
 * One eagerly made instance reads the static field on every call instead of caching it, so a
 * change to that field is seen at once.
 */
package config;

import app.util.AppUtils;

// The statistics setting, held in AppUtils.enabled; unset counts as off.
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(AppUtils.enabled);
    }
}
