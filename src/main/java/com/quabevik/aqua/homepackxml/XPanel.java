package com.quabevik.aqua.homepackxml;

public class XPanel {
	/**
	 * Null when the panel tag has no screenshot attribute.
	 */
	private final String screenshot;

	XPanel(String screenshot) {
		this.screenshot = screenshot;
	}

	/**
	 * The URI of the panel's screenshot.
	 */
	public String getScreenshot() {
		return screenshot;
	}
}
