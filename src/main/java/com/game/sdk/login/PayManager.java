/*
 * Runs a payment request through validation, a notice and an age-limit check. It then either opens
 * the pay screen or creates a sandbox order on the server. pay stores the order and listener as
 * shared pending state, and each later step moves back onto the activity's UI thread. Whichever
 * branch ends the flow calls notifySuccess, notifyFailed or notifyCanceled, which report the
 * pending order to the listener and then clear it. While an order is pending, repeated pay calls
 * within two seconds are ignored.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;
import com.game.sdk.service.pay.IPayListener;
import com.game.sdk.ui.activities.PayActivity;

/**
 * The Pay Manager Class.
 */
public class PayManager {
    private static PayManager instance = null;

    public static PayManager getInstance(){
        if(null == instance){
            instance = new PayManager();
        }
        return instance;
    }

    private PayManager() {

    }

    /**
     * Replaced on every accepted pay call, so the results of an earlier flow go to the newest
     * listener.
     */
    private IPayListener payListener ;
    private UOrder pendingOrder = null;
    /**
     * Wall-clock milliseconds of the last accepted pay call, used only by the two-second repeat
     * guard.
     */
    private long lastPayTime = 0 ;

    /**
     * Checks the id card limit, then starts paying the order.
     */
    private void checkLimitAndPay(final Activity activity, final UOrder order){

        // checkidcard
        AgeLimitManager.getInstance().checkOrderLimit(order, new AgeLimitManager.PayCallback() {
            @Override
            public void onResult(final boolean isAllow) {

                // The limit result is posted to the UI thread before the activity is used or the
                // listener is told.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isAllow){
                            startPay(activity, order);
                        }else{
                            Log.e("XSDK", "pay canceled by id card limit system");
                            notifyCanceled();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the pay activity, or otherwise creates a sandbox order
     * for the current user.
     ***/
    final void startPay (final Activity activity, final UOrder order){

        // When this flag is off, the flow hands the order to PayActivity and returns without
        // notifying the listener here.
        if(!GlobalConfig.getInstance().isPaySandboxEnabled()){
            Intent intent = new Intent(activity, PayActivity.class);
            intent.putExtra("order",order);
            activity.startActivity(intent);
            return ;
        }

        UUser user = LoginManager.getInstance().getCurrentUser();

        if(null == user ){
            Log.e("XSDK", "createOrder failed. the user is null. user not login?");
            notifyCanceled();
            return ;
        }

        // The loading dialog shown here is closed in both server callbacks before any tip is shown
        // or the listener is called.
        LoadingDialogManager.startPending(activity, ResourceUtils.getString(activity
                , "R.string.ug_rn_tip_for_sandbox_loading"));
        order.setPayType(0);

        OrderApi.createOrder(order, user.getUid(), DeviceIdUtils.getDeviceId(activity)
                , 0L, 0L, new ResultCallback<OrderResult>() {
                    @Override
                    public void onFailure(final int code, final String msg) {

                        Log.e("XSDK", "sandbox pay failed. createOrder failed. " +
                                "code:"+code+";msg:"+msg);

                        // Both outcomes switch to the UI thread, close the dialog, show a tip and
                        // then notify, so pendingOrder is cleared either way.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LoadingDialogManager.cancelPending();

                                ResourceUtils.showTip(activity
                                        ,"R.string.ug_rn_tip_for_sandbox_failed");

                                // notify failed.
                                notifyFailed( 1,"create order failed");
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final OrderResult result) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LoadingDialogManager.cancelPending();

                                Log.d("XSDK", "create order for sandbox success.");
                                //save order result.
                                order.setOrderResult(result);

                                ResourceUtils.showTip(activity
                                        ,"R.string.ug_rn_tip_for_sandbox_suc");

                                // notify
                                notifySuccess();
                            }
                        });
                    }
                });
    }

    /**
     * call pay method
     */
    public void pay(final Activity activity, final UOrder order, IPayListener listener){

        // A null activity or order fails at once; the listener, if one is given, receives the
        // order, which may be null.
        if(null == activity || null == order){
            ResourceUtils.showTip(activity
                    ,ResourceUtils.getString(activity,"R.string.ug_params_invalid"));

            if(null != listener){
                listener.onPayFailed(order,"params error");
            }
            return ;
        }

        // check params
        if(order.getPrice().intValue()<=0 || TextUtils.isEmpty(order.getProductID()) || TextUtils.isEmpty(order.getProductName())
                || TextUtils.isEmpty(order.getServerID()) || TextUtils.isEmpty(order.getRoleID())){
            // Reached when the price is zero or less, or when the product id, product name, server
            // id or role id is empty; the flow stops before any pending state is set.
            ResourceUtils.showTip(activity
                    ,ResourceUtils.getString(activity,"R.string.ug_params_invalid"));
            if(null != listener){
                listener.onPayFailed(order,"params error");
            }

            return ;
        }

        // check paying
        if(null != pendingOrder && System.currentTimeMillis() - lastPayTime < 2000){
            Log.w("XSDK", "now is paying. just ignore");
            return;
        }

        // Stored before the notice is shown, so the notify methods can report this order from any
        // later step.
        this.pendingOrder = order;
        this.payListener = listener;
        // record time.
        this.lastPayTime = System.currentTimeMillis();

        // show notice
        NoticeManager.getInstance().showNoticeWithCallback(activity, Constants.NoticePosType.BEFORE_PAY, new NoticeManager.NoticeFinishListener() {
            @Override
            public void onNoticeFinished() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkLimitAndPay(activity, order);
                    }
                });

        }});
    }

    public void notifySuccess(){

        // pendingOrder is cleared even when there is no listener, which lets the next pay call
        // pass the repeat guard at once.
        if(null != this.payListener){
            this.payListener.onPaySuccess(this.pendingOrder);
        }

        this.pendingOrder = null;
    }

    public void notifyFailed(int code, String msg){

        // The code argument is not passed on; only the message reaches the listener.
        if(null != this.payListener){
            this.payListener.onPayFailed(this.pendingOrder, msg);
        }

        this.pendingOrder = null;
    }

    public void notifyCanceled() {

        if(null != this.payListener){
            this.payListener.onPayCanceled(this.pendingOrder);
        }

        this.pendingOrder = null;
    }
}
