/*
 * Holds one list row's display name and a second string; LanguageActivity stores a language code
 * in settingsIcon.
 */
package com.rallanix.nanu.ui.Language;

public class LanguageList {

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
