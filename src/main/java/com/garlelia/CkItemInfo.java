package com.garlelia;

/**
 * One item of ItemMapper.xml as getItemList gives it to the game; the price is in fen.
 */
public class CkItemInfo {
	private final String itemCode;
	private final String itemName;
	private final String itemPrice;
	private final String itemNumber;

	public CkItemInfo(String itemCode, String itemName, String itemPrice, String itemNumber) {
		this.itemCode = itemCode;
		this.itemName = itemName;
		this.itemPrice = itemPrice;
		this.itemNumber = itemNumber;
	}

	public String getItemCode() {
		return itemCode;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemPrice() {
		return itemPrice;
	}

	public String getItemNumber() {
		return itemNumber;
	}
}
