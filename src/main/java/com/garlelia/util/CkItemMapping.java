package com.garlelia.util;

import com.garlelia.payment.PaymentSdkType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads assets/ItemMapper.xml, where every value is an attribute:
 * <pre>
 * itemMapper
 *   app: id, name, version, channel
 *   settings: one element per SDK (MM, PB, MDO, UNIPAY_WEB, UNIPAY_SMS) with its settings
 *   item: itemCode, itemName, itemPrice (fen), itemNumber
 *     one element per SDK service name (DEBUG, GB, MM, ...): channel and the plugin's parameters
 * </pre>
 * A missing attribute reads as an empty string.
 */
public class CkItemMapping {
	private static final String[] ITEM_INFO = { "itemName", "itemPrice", "itemNumber" };
	private final Element root;

	/**
	 * Throws IOException also for a file that is not well-formed XML.
	 */
	public CkItemMapping(InputStream is) throws IOException {
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	public NodeList getXMLItemObjects() {
		return root.getElementsByTagName("item");
	}

	public String getElementAttribute(Element element, String name) {
		return element.getAttribute(name);
	}

	/**
	 * itemName, itemPrice and itemNumber of the item, null when there is no such item.
	 */
	public Map<String, String> getPaySdkItemInfo(String payCode) {
		Element item = getItem(payCode);
		if (item == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String name : ITEM_INFO) {
			map.put(name, item.getAttribute(name));
		}
		return map;
	}

	/**
	 * The item's parameters for the SDK of sdkType with itemName, itemPrice and itemNumber, null
	 * when the item or its entry for that SDK is missing.
	 */
	public Map<String, String> getPaySDKInfo(String payCode, int sdkType) {
		Element entry = getEntry(payCode, sdkType);
		if (entry == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = entry.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (!"channel".equals(attr.getNodeName())) {
				map.put(attr.getNodeName(), attr.getNodeValue());
			}
		}
		map.putAll(getPaySdkItemInfo(payCode));
		return map;
	}

	public String getPaySDKChannel(String payCode, int sdkType) {
		Element entry = getEntry(payCode, sdkType);
		return (entry == null) ? null : entry.getAttribute("channel");
	}

	private Element getItem(String payCode) {
		NodeList items = getXMLItemObjects();
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (item.getAttribute("itemCode").equals(payCode)) {
				return item;
			}
		}
		return null;
	}

	private Element getEntry(String payCode, int sdkType) {
		Element item = getItem(payCode);
		if (item != null) {
			for (Map.Entry<String, Integer> e : PaymentSdkType.PAYMENT_SDK_MAP.entrySet()) {
				if (e.getValue() == sdkType) {
					return child(item, e.getKey());
				}
			}
		}
		return null;
	}

	private static Element child(Element parent, String tag) {
		NodeList nl = parent.getElementsByTagName(tag);
		return (nl.getLength() > 0) ? (Element) nl.item(0) : null;
	}

	private String app(String name) {
		return child(root, "app").getAttribute(name);
	}

	private String setting(String sdk, String name) {
		return child(child(root, "settings"), sdk).getAttribute(name);
	}

	public String getAppID() {
		return app("id");
	}

	public String getAppName() {
		return app("name");
	}

	public String getAppVer() {
		return app("version");
	}

	public String getChannelID() {
		return app("channel");
	}

	public String getMMID() {
		return setting("MM", "id");
	}

	public String getMMKey() {
		return setting("MM", "key");
	}

	public String getPBAppId() {
		return setting("PB", "appId");
	}

	public String getPBSecret() {
		return setting("PB", "secret");
	}

	public String getMDOContentIndex() {
		return setting("MDO", "contentIndex");
	}

	public String getMDOContentName() {
		return setting("MDO", "contentName");
	}

	public String getMDOBusinessName() {
		return setting("MDO", "businessName");
	}

	public String getMDODeductionNum() {
		return setting("MDO", "deductionNum");
	}

	public String getMDOExpenses() {
		return setting("MDO", "expenses");
	}

	public String getMDOChannel() {
		return setting("MDO", "channel");
	}

	public String getUniPayWebAppId() {
		return setting("UNIPAY_WEB", "appId");
	}

	public String getUniPayWebCpId() {
		return setting("UNIPAY_WEB", "cpId");
	}

	public String getUniPayWebCpCode() {
		return setting("UNIPAY_WEB", "cpCode");
	}

	public String getUniPayWebCpName() {
		return setting("UNIPAY_WEB", "cpName");
	}

	public String getUniPayWebCpTel() {
		return setting("UNIPAY_WEB", "cpTel");
	}

	public String getUniPayWebGameName() {
		return setting("UNIPAY_WEB", "gameName");
	}

	public String getUniPayWebChannelCode() {
		return setting("UNIPAY_WEB", "channelCode");
	}

	public String getUniPaySmsContentName() {
		return setting("UNIPAY_SMS", "contentName");
	}

	public String getUniPaySmsChannel() {
		return setting("UNIPAY_SMS", "channel");
	}

	public String getUniPaySmsCpId() {
		return setting("UNIPAY_SMS", "cpId");
	}
}
