// Stand-in for the PB payment SDK's product, not the real SDK: nothing is billed, so it keeps
// nothing.
package com.ck.android.app;

public class ProductInfo {
	public ProductInfo(String desc, String money, String name) {
	}
}
