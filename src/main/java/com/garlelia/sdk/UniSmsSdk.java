/*
 * Payment plugin that calls no library. For do_payment it gathers the SMS payment settings from
 * the item mapping and the item details from the JSON payload into a map, and shows a
 * UniPaySmsPaymentDialog with that map. initSdk only checks the SIM operator, and execute accepts
 * do_payment only after that check has passed.
 */
package com.garlelia.sdk;

import android.text.TextUtils;

import com.garlelia.CkGlobalSetting;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.gui.UniPaySmsPaymentDialog;
import com.garlelia.util.CkItemMapping;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UniSmsSdk extends CkSdkPlugin{
	private boolean isOk;
	
	@Override
	public void initialize(CkSdkInterface iface) {
		super.initialize(iface);
		initSdk();
	}
	
	private void initSdk() {
		if (ckinc.getSimOperator(ckinc.getActivity()) != CkGlobalSetting.OPERATOR_CUCC) {

			return;
		}
		// No library setup happens here; isOk only records that the operator check passed.
		if(!isOk){
			isOk = true;
		}
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if (args == null) {
			return false;
		}
		JSONObject jo = args.getJSONObject(0);
		if (action.equals("do_payment")) {
			if(!isOk)
				return false;
			CkItemMapping mapping = ckinc.getItemMapper();
			Map<String,String> map = new HashMap<String,String>();
			map.put("ContentName", mapping.getUniPaySmsContentName());//应用主名称（付费指令配置信息界面对应字段）
			map.put("Channel", mapping.getUniPaySmsChannel());//应用对应的渠道号
			map.put("CpId", mapping.getUniPaySmsCpId());//分配给CP的id
			// TextUtils.isEmpty is true for null as well as "", so this key always holds a string,
			// never null.
			map.put("payCode", TextUtils.isEmpty(getJsonStringSafed(jo,"payCode"))?"":getJsonStringSafed(jo,"payCode"));
			map.put("itemName", getJsonStringSafed(jo,"itemName"));//商品名称
			// The price goes into the map as received, without the division by 100 done in UniSdk.
			map.put("itemPrice", getJsonStringSafed(jo,"itemPrice"));//商品价格，单位为分
			map.put("itemNumber", getJsonStringSafed(jo,"itemNumber"));
			
			// execute returns true right after showing the dialog; the payment outcome is not
			// reported back through this method.
			UniPaySmsPaymentDialog dialog = UniPaySmsPaymentDialog.newInstance(ckinc.getActivity(), map);
			dialog.show();
		}
		return true;
	}
}
