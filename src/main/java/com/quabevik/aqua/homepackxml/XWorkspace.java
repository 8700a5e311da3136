/*
 * Holds the desktop that XHomepack.unmarshall sets when it reads a desktop tag.
 */
package com.quabevik.aqua.homepackxml;

public class XWorkspace {
	XDesktop desktop;

	public XDesktop getDesktop() {
		return desktop;
	}
}
