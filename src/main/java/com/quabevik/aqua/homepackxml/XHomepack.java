package com.quabevik.aqua.homepackxml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A homepack file:
 * &lt;homepack&gt;&lt;workspace&gt;&lt;desktop&gt;&lt;panel screenshot="uri"/&gt;...&lt;/desktop&gt;&lt;/workspace&gt;&lt;/homepack&gt;
 */
public class XHomepack {
	/**
	 * Stays null when the document has no workspace tag.
	 */
	private XWorkspace workspace;

	public XWorkspace getWorkspace() {
		return workspace;
	}

	/**
	 * Reads the document from the parser's current position to its end; a panel outside a
	 * desktop, or a desktop outside a workspace, throws.
	 */
	public void unmarshall(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Starts from the current event rather than calling next() first, so a start tag the
		// parser is already on is still handled.
		for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if(eventType != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			// A later workspace or desktop tag replaces the earlier one, and the panels read under
			// it are dropped.
			if("workspace".equals(name))
				workspace = new XWorkspace();
			else if("desktop".equals(name))
				workspace.desktop = new XDesktop();
			else if("panel".equals(name))
				workspace.desktop.panels.add(new XPanel(parser.getAttributeValue(null, "screenshot")));
		}
	}
}
