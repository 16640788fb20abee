/*
 * Per-variant entry in the extension's container, keyed by name, with an optional plist override
 * and an enabled flag that starts true, so an entry with no settings leaves its variant enabled.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

public class VariantConfig {
    private final String name;
    private String plist;
    private boolean enabled;

    public VariantConfig(String name) {
        this.enabled = true;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPlist() {
        return plist;
    }

    public void setPlist(String plist) {
        this.plist = plist;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
