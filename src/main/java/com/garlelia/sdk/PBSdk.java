/*
 * Offers a choice of payment channels through PBSelectPayment. initSdk registers the app id and
 * secret from the item mapper with InitHelper, and its listener sets isOk later. execute builds a
 * ProductInfo from pbdesc, pbmoney and pbname, creates a PayHelper and shows the selection dialog
 * sized to 320 by 280 dp. typeListener starts the chosen channel, and payListener dismisses the
 * dialog and posts the outcome to the inherited paymentSdk.
 */
package com.garlelia.sdk;

import android.view.View;
import android.view.WindowManager;

import com.ck.android.app.InitHelper;
import com.ck.android.app.InitResultListener;
import com.ck.android.app.PayHelper;
import com.ck.android.app.PaymentResultListener;
import com.ck.android.app.ProductInfo;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.gui.PBSelectPayment;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.LogTag;

import org.json.JSONObject;

public class PBSdk extends CkSdkPlugin {
	private PayHelper _payHelper;
	private ProductInfo _productInfo;
	private PaymentResult feeResult = null;
	/**
	 * Static, so the in-progress flag is shared by every instance; it blocks a second channel
	 * start until a payListener callback clears it.
	 */
	private static boolean isPaying = false;
	private PBSelectPayment _select;
	private boolean isOk;
	
	@Override
	public void initialize(CkSdkInterface ckinc) {
		super.initialize(ckinc);
		initSdk();
	}
	
	private void initSdk(){
		/*
		 * initialize pb
		 */
		if(!isOk){
			CkItemMapping mapping = ckinc.getItemMapper();
			// With no item mapper, InitHelper is never called and isOk stays false, so do_payment
			// returns false.
			if(mapping!=null){
				InitHelper initHelper = new InitHelper(context);
				initHelper.initSDK ( mapping.getPBAppId(), mapping.getPBSecret(), 
					new InitResultListener(){
						public void InitSuccess ()
						{
							LogTag.info("PB InitSuccess");
							isOk = true;
						}
						public void InitFail ()
						{
							LogTag.info("PB InitFail");
							isOk = false;
						}
				});
			}
		}
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if(args==null)
			return false;

		JSONObject jo = args.getJSONObject(0);

		if(action.equals("do_payment")){
			if(! isOk){
				return false;
			}
			_productInfo = new ProductInfo(getJsonStringSafed(jo, "pbdesc"), getJsonStringSafed(jo, "pbmoney"), getJsonStringSafed(jo, "pbname"));
			_payHelper = new PayHelper ( context );
			_select = new PBSelectPayment(context,typeListener, paymentSdk);
			_select.show ();
			// The size is applied after show(), through the dialog window's layout attributes.
			WindowManager.LayoutParams wl = _select.getWindow().getAttributes();
			wl.width = dip2px(320);
			wl.height = dip2px(280);
			_select.getWindow().setAttributes(wl);
		}
		return true;
	}
	
	public int dip2px(float dpValue){
		// Converts dp to pixels with rounding: at density 1.5, 320 dp gives (int)(480 + 0.5) =
		// 480, and 281 dp gives (int)(421.5 + 0.5) = 422.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dpValue*scale + 0.5f);
	}
	
	public View.OnClickListener typeListener = new View.OnClickListener( )
	{
		public void onClick (View v) {
			if( !isPaying ) {
				isPaying = true;
				// View ids 1, 2 and 3 select startAliPay, startUnion and startSZFPay in that
				// order; any other id starts no channel.
				switch( v.getId() )
				{
				case 1:
					_payHelper.startAliPay(_productInfo, payListener);
					break;
				case 2:
					_payHelper.startUnion(_productInfo, payListener);
					break;
				case 3:
					_payHelper.startSZFPay(_productInfo, payListener);
					break;
				}
			}
		}
	};
	public PaymentResultListener payListener = new PaymentResultListener ()
	{
		@Override
		public void PaymentFail ()
		{
			// Each of the three callbacks clears isPaying and dismisses the selection dialog
			// before posting its result, so the next order can pick a channel again.
			isPaying = false;
			_select.dismiss();
			
			feeResult = new PaymentResult(PaymentSdkType.PB_TYPE, PaymentResult.PAY_FAILED);
			paymentSdk.setPayResult(feeResult);
		}
		@Override
		public void PaymentCancel ()
		{
			isPaying = false;
			_select.dismiss();
			
			feeResult = new PaymentResult(PaymentSdkType.PB_TYPE, PaymentResult.PAY_CANCELED);
			paymentSdk.setPayResult(feeResult);
		}
		@Override
		public void PaymentSuccess (String orderNum, int productid, String productName)
		{
			isPaying = false;
			_select.dismiss();
			
			feeResult = new PaymentResult(PaymentSdkType.PB_TYPE, PaymentResult.PAY_SUCCESS);
			paymentSdk.setPayResult(feeResult);
		}
	};


}
