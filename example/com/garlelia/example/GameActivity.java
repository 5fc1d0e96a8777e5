package com.garlelia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garlelia.CkItemInfo;
import com.garlelia.CkSdkApi;
import com.garlelia.payment.PaymentCallback;
import com.garlelia.payment.PaymentResult;

import java.util.ArrayList;

/**
 * A game's Activity, calling the SDK as a game does: initialize in onCreate, read the channel id
 * and the items, pay for one and show what comes back.
 */
public class GameActivity extends Activity {
	private final CkSdkApi sdk = CkSdkApi.getInstance();
	private String lastResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdk.initialize(this);
	}

	public String getChannelId() {
		return sdk.getChannelId(this);
	}

	public ArrayList<CkItemInfo> getItems() {
		return sdk.getItemList(this);
	}

	public void buy(String itemCode) {
		sdk.doPayment(this, itemCode, new PaymentCallback() {
			@Override
			public void paySuccess(PaymentResult result) {
				show("paid", result);
			}

			@Override
			public void payFailed(PaymentResult result) {
				show("failed", result);
			}

			@Override
			public void payCanceled(PaymentResult result) {
				show("canceled", result);
			}
		});
	}

	/** The text of the last payment result, null before one came back. */
	public String getLastResult() {
		return lastResult;
	}

	private void show(String what, PaymentResult result) {
		lastResult = what + ": " + result.getItemName() + ", " + result.getItemPrice() + " fen, sdk type "
				+ result.getSdkType() + ", " + result.getReason();
		Toast.makeText(this, lastResult, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sdk.onPause();
	}

	@Override
	protected void onDestroy() {
		sdk.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sdk.onActivityResult(requestCode, resultCode, data);
	}
}
