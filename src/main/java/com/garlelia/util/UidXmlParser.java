/*
 * Fills its two fields from parsed elements in visit and writes a file from a map in buildXml,
 * both called through CkXmlParser.
 */
package com.garlelia.util;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * data/uid_info.xml: {@code <uid_info><uid>..</uid><uid_time>..</uid_time></uid_info>}.
 */
public class UidXmlParser extends CkXmlParser {
	// No initializers: the super constructor fills these through visit before they would run.
	private String uid;
	private String uidTime;

	public UidXmlParser(Context context, String filename) {
		super(context, filename);
	}

	@Override
	void visit(Element node) {
		// Other element names, the root included, are ignored, and a repeated uid element
		// overwrites the earlier value, so the last one wins.
		if ("uid".equals(node.getName())) {
			uid = node.getTextTrim();
		} else if ("uid_time".equals(node.getName())) {
			uidTime = node.getTextTrim();
		}
	}

	@Override
	void buildXml(Document doc, Map<String, String> map) {
		Element root = doc.addElement("uid_info");
		// Child elements come out in the map's iteration order, which a HashMap does not fix.
		for (Map.Entry<String, String> e : map.entrySet()) {
			root.addElement(e.getKey()).setText(e.getValue());
		}
	}

	/**
	 * Null when the parsed file had no uid element.
	 */
	public String getUid() {
		return uid;
	}

	public String getUidTime() {
		return uidTime;
	}
}
