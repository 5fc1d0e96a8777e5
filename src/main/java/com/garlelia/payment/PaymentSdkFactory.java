/*
 * Creates the single PaymentSdk and reports changes of the chosen SDK type to a server.
 * makePaymentSdk may run once and in turn calls PaymentSdk.make, so the factory must be built
 * before any PaymentResult is constructed. setSdkType sets the type on the PaymentSdk and posts a
 * switch record together with the device uid read from uid_info.xml.
 */
package com.garlelia.payment;

import com.garlelia.CkGlobalSetting;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.util.CkSdkHttpClient;
import com.garlelia.util.UidXmlParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PaymentSdkFactory {

    private static PaymentSdkFactory mInstance;
    private PaymentSdk mPaymentSdk;
    private int mSdkType = PaymentSdkType.UNKNOWN;
    private CkSdkInterface ckinc;

    public static PaymentSdkFactory makePaymentSdk(CkSdkInterface ckinc) {
        if(mInstance != null)
            throw new RuntimeException("PaymentSdkFactory.makePaymentSdk() should only be called once");
        mInstance = new PaymentSdkFactory(ckinc);
        return mInstance;
    }

    public static PaymentSdkFactory getInstance() {
        if(mInstance == null)
            throw new RuntimeException("PaymentSdkFactory.getInstance() can't be called before make()");
        return mInstance;
    }

    private PaymentSdkFactory(CkSdkInterface ckinc) {
        this.ckinc = ckinc;
        mPaymentSdk = PaymentSdk.make(ckinc);
    }

    public void setSdkType(int sdkType) {
        mPaymentSdk.setSdkType(sdkType);

        // Builds result-origin-intent-final with result 1 and the new type as both intent and
        // final; moving from UNKNOWN to MM_TYPE gives "1-256-1-1". mSdkType is updated only after
        // the post, so here it still holds the previous type.
        String strSDKSwitchResult = getSDKSwitchResult(mSdkType, sdkType, sdkType, 1);
        doPostSDKSwitchResult(strSDKSwitchResult);

        mSdkType = sdkType;
    }

    public int getSdkType() {
        return mPaymentSdk.getSdkType();
    }

    public PaymentSdk getPaymentSdk() {
        return mPaymentSdk;
    }

    private String getSDKSwitchResult(int originSDKType,int intentSDKType,int finalSDKType,int result){
        return String.valueOf(result) +"-" +String.valueOf(originSDKType)+"-" +String.valueOf(intentSDKType)+"-" +String.valueOf(finalSDKType);
    }

    private void doPostSDKSwitchResult(String strSDKSwitchResult){
        UidXmlParser mXmlParser = new UidXmlParser(ckinc.getActivity(), "uid_info.xml");
        RequestParams paras = new RequestParams();
        paras.put("sr", strSDKSwitchResult);
        paras.put("uid", mXmlParser.getUid());

        // The handlers are empty, so the server's answer and any failure have no effect here.
        CkSdkHttpClient.doCommand(CkGlobalSetting.COMMAND_POST_SDK_SWITCH_RESULT, paras, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailure(Throwable error, String content) {

            }

            @Override
            public void onFinish() {
            }
        });
    }
}
