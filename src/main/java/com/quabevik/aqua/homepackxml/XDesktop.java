package com.quabevik.aqua.homepackxml;

import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen panels, in the order the file lists them.
 */
public class XDesktop {
	/**
	 * Filled only by XHomepack.unmarshall, one entry per panel tag, in document order.
	 */
	final List<XPanel> panels = new ArrayList<XPanel>();

	public int getChildCount() {
		return panels.size();
	}

	public XPanel getChildAt(int index) {
		return panels.get(index);
	}
}
