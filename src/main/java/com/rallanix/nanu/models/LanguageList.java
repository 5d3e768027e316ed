/*
 * Mutable pair of strings for one language entry, an icon and a name, both null until their
 * setters are called; only the default constructor exists.
 */
package com.rallanix.nanu.models;

public class LanguageList {
    private String settingsIcon;
    private String settingsName;

    public String getSettingsName() {
        return settingsName;
    }

    public void setSettingsName(String settingsName) {
        this.settingsName = settingsName;
    }


    public String getSettingsIcon() {
        return settingsIcon;
    }

    public void setSettingsIcon(String settingsIcon) {
        this.settingsIcon = settingsIcon;
    }
}
