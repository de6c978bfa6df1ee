/*
 * Base class for pay screens. It loads the current user's pay information and hands it to the
 * onPayInfo hook on the UI thread. It also launches a pay route from the result of creating an
 * order. startPay picks the route from the pay type of the OrderResult it is given. It wraps the
 * outcome in a PageCallback that replays success, error and cancel onto IPayFlowCallback on the UI
 * thread. Subclasses supply the order, override onPayInfo and updatePriceView, and set the
 * callback before paying.
 */
package com.game.sdk.ui.activities.fragments;

import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;
import com.game.sdk.login.AliPayRouter;
import com.game.sdk.login.BasePageFragment;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.MihuaPayManager;
import com.game.sdk.login.OrderApi;
import com.game.sdk.login.OrderResult;
import com.game.sdk.login.PageCallback;
import com.game.sdk.login.PayMethodInfo;
import com.game.sdk.login.QrCodePayManager;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.login.WeixinPayManager;

public class CommonPayFragment extends BasePageFragment
{
    /**
     * Set through setCallback. It must be set before startPay runs: the page callbacks and the
     * pay type 4 branch call it directly, and only onPayFinished is guarded.
     */
    protected IPayFlowCallback callback;

    protected UOrder order;

    /**
     * A null order is ignored, so any previous order and its shown price stay in place. Otherwise
     * the stored order is shown through updatePriceView.
     */
    public void setOrder(UOrder order)
    {
        if (order == null)
        {
            return;
        }
        this.order = order;
        updatePriceView();
    }

    protected void startPay(UOrder order, OrderResult info)
    {
        // Each outcome from a pay route is posted to hostActivity's UI thread before reaching
        // callback. IPayFlowCallback is therefore called on the UI thread whatever thread the
        // route reports on.
        final PageCallback cb = new PageCallback()
        {
            @Override
            public void onSuccess()
            {
                hostActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onPaySuccess();
                    }
                });
            }

            @Override
            public void onFailure(final String msg)
            {
                hostActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onPayError(msg);
                    }
                });
            }

            @Override
            public void onCancel()
            {
                hostActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onCancel();
                    }
                });
            }
        };

        // The pay type of the OrderResult selects the route: 1 and 7 go to AliPayRouter, and 3 and
        // 6 go to WeixinPayManager. Either pair switches to the MihuaPayManager H5 page when
        // getPayProvider is PayProvider.MIHUA, ignoring case. Example: pay type 6 with that
        // provider opens the H5 page, not WeixinPayManager.
        int payType = info.getPayType();
        switch (payType)
        {
            case Constants.PayType.Alipay:
            case Constants.PayType.AlipayH5:
                if (!Constants.PayProvider.MIHUA.equalsIgnoreCase(info.getPayProvider()))
                {
                    AliPayRouter.getInstance().pay(hostActivity,
                                                   payType,
                                                   false,
                                                   info.getOrderId(),
                                                   info.getOrderData(),
                                                   cb);
                }
                else
                {
                    MihuaPayManager.getInstance().startH5Pay(hostActivity,
                                                             false,
                                                             info.getOrderId(),
                                                             info.getOrderData(),
                                                             cb);
                }
                break;
            case Constants.PayType.Weixin:
            case Constants.PayType.WeixinH5:
                if (Constants.PayProvider.MIHUA.equalsIgnoreCase(info.getPayProvider()))
                {
                    MihuaPayManager.getInstance().startH5Pay(hostActivity,
                                                             false,
                                                             info.getOrderId(),
                                                             info.getOrderData(),
                                                             cb);
                }
                else
                {
                    WeixinPayManager.getInstance().pay(hostActivity,
                                                       payType,
                                                       false,
                                                       info.getOrderId(),
                                                       info.getOrderData(),
                                                       cb);
                }
                break;
            // Pay type 4 reports success at once and returns, so onPayFinished is never called for
            // it.
            case Constants.PayType.XCOIN:
                callback.onPaySuccess();
                return;
            // Pay type 8 opens QrCodePayManager. Any pay type not listed launches nothing but still
            // reaches onPayFinished.
            case Constants.PayType.QRCode:// 二维码
                QrCodePayManager.getInstance().startPay(hostActivity,
                                                        false,
                                                        info.getOrderId(),
                                                        info.getOrderData(),
                                                        cb);
                break;
        }

        // Runs right after a route is started, not when it completes. The third argument is true
        // whenever getPayProvider is PayProvider.MIHUA, which for pay types 1, 3, 6 and 7 means
        // the H5 route was used.
        if (callback != null)
        {
            callback.onPayFinished(payType, info, Constants.PayProvider.MIHUA.equalsIgnoreCase(info.getPayProvider()));
        }
    }

    /**
     * Hook run on the UI thread with a successful fetchPayInfo result. Subclasses override it to
     * fill in pay methods.
     */
    protected void onPayInfo(PayMethodInfo info)
    {
        /* do nothing */
    }

    /**
     * @param cb
     *            the callback to set
     */
    public void setCallback(IPayFlowCallback cb)
    {
        this.callback = cb;
    }

    /**
     * 获取支付信息
     */
    protected void fetchPayInfo()
    {
        // Requires a logged-in user. Without one it only logs and returns, so onPayInfo is never
        // called and the user sees nothing.
        UUser user = LoginManager.getInstance().getCurrentUser();
        if (user == null)
        {
            Log.e("XSDK",
                  "fetchPayMethods failed. the user is null. user not login?");
            return;
        }

        // Both outcomes move to the UI thread. A failure shows the server message as a toast, and
        // a success goes to onPayInfo.
        OrderApi.getPayInfo(user.getUid(), new ResultCallback<PayMethodInfo>()
        {

            @Override
            public void onFailure(int code, final String msg)
            {
                Log.e("XSDK", "fetchPayInfo failed." + msg);

                hostActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ResourceUtils.showToast(hostActivity, msg);
                    }
                });
            }

            @Override
            public void onSuccess(final PayMethodInfo info)
            {
                hostActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onPayInfo(info);
                    }
                });
            }

        });
    }

    /**
     * 更新金额
     */
    protected void updatePriceView()
    {

    }

    /**
     * Events a pay screen reports to its host. onPayFinished means a route was launched, while
     * onPaySuccess, onPayError and onCancel carry the outcome.
     */
    public interface IPayFlowCallback
    {
        void onCancel();

        void onPayError(String msg);

        void onPaySuccess();

        void onHelp();

        /**
         * 已发起支付
         * 
         * @param type
         *            支付类型
         * @param isH5Pay
         *            是否是H5支付
         */
        void onPayFinished(int type, OrderResult info, boolean isH5Pay);
    }
}
