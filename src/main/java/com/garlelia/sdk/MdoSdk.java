/*
 * Starts a CMCC MDO payment. Fixed content, business, deduction-number, expense and channel values
 * from the item mapper are merged with per-item fields from the first JSON argument. The resulting
 * map is handed to MdoPaymentDialog, which is then shown. This class posts no PaymentResult
 * itself.
 */
package com.garlelia.sdk;

import com.garlelia.CkGlobalSetting;
import com.garlelia.CkSdkApi;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.gui.MdoPaymentDialog;
import com.garlelia.util.CkItemMapping;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MdoSdk extends CkSdkPlugin {

	private boolean isOk;

	@Override
	public void initialize(CkSdkInterface ckinc) {
		super.initialize(ckinc);
		initSdk();
	}

	private void initSdk() {
		if (ckinc.getSimOperator(ckinc.getActivity()) != CkGlobalSetting.OPERATOR_CMCC) {
			return;
		}
		/*
		 * initialize mdo
		 */
		if (!isOk) {
			// Initialisation only records that the operator check passed; isOk is the only gate
			// execute tests.
			isOk = true;
		}
	}

	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if (args == null)
			return false;

		JSONObject jo = args.getJSONObject(0);

		if (action.equals("do_payment")) {
			if (!isOk) {
				return false;
			}
			// The mapper is used without a null check, so do_payment needs a configured item
			// mapper.
			CkItemMapping mapping = this.ckinc.getItemMapper();
			
			Map<String,String> map = new HashMap<String,String>();
			map.put("content_index", mapping.getMDOContentIndex());
			map.put("content_name", mapping.getMDOContentName());
			map.put("content_id", getJsonStringSafed(jo, "content_id"));
			map.put("bussiness_index", getJsonStringSafed(jo, "bussiness_index"));
			map.put("bussiness_name", mapping.getMDOBusinessName());
			map.put("pay_number", mapping.getMDODeductionNum());
			map.put("pay_code_index", getJsonStringSafed(jo, "pay_code_index"));
			map.put("expenses", mapping.getMDOExpenses());
			map.put("channel", mapping.getMDOChannel());
			// Keeps the unified order ID from character 20 onward, which requires an ID of at
			// least 20 characters.
			map.put("order_id", ((CkSdkApi)this.ckinc).getUniOrderID(this.ckinc.getActivity()).substring(20));
			map.put("itemName", getJsonStringSafed(jo, "itemName"));
		    map.put("itemPrice", getJsonStringSafed(jo, "itemPrice"));
		    map.put("itemNumber", getJsonStringSafed(jo, "itemNumber"));
			
			MdoPaymentDialog dialog = MdoPaymentDialog.newInstance(this.ckinc.getActivity(),map);
			dialog.show();
		}
		return true;
	}
}
