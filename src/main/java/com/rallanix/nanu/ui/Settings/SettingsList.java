/*
 * Plain holder for one settings row: its display label and an icon tag such as "subheader", which
 * SettingsListAdapter reads to choose the row's icon.
 */
package com.rallanix.nanu.ui.Settings;

public class SettingsList {

    private String settingsName;
    private String settingsIcon;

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
