/*
 * Shows an order's price and lets the user choose a pay method and pay. onCreateView builds the
 * form and calls fetchPayInfo. When the pay info arrives, onPayInfo stores it, may put a QR code
 * method at the front of the list, and selects the first method. showPayMethod handles that
 * default and any choice from PayMethodDialog. It writes the method's id into the order as its
 * pay type and redraws the icon, label, discounted price and, for pay type 4, the coin balance
 * note. The pay button creates the order on the server and passes the result to startPay in the
 * base class.
 */
package com.game.sdk.ui.activities.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.login.DeviceIdUtils;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.OrderApi;
import com.game.sdk.login.OrderResult;
import com.game.sdk.login.PayMethod;
import com.game.sdk.login.PayMethodDialog;
import com.game.sdk.login.PayMethodInfo;
import com.game.sdk.login.ResultCallback;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 充值界面
 */
public class PayFragment extends CommonPayFragment
{
    /**
     * Formats prices held in cents with two decimals after division by 100. For example, 480
     * becomes 4.80.
     */
    DecimalFormat priceFormat = new DecimalFormat("0.00");

    /**
     * Last method passed to showPayMethod. createOrder falls back to it when the order has no pay
     * type yet.
     */
    private PayMethod selectedMethod;

    /**
     * Null until onPayInfo runs. The switcher dialog is shown with whatever list is here.
     */
    private List<PayMethod> payMethods;

    TextView priceView;

    ImageView iconView;

    TextView currentMethodView;

    Button payButton;

    LinearLayout coinDescWrapper;

    TextView coinDescView;

    /**
     * Latest pay info, which supplies the discount and the coin balance. Null before the fetch
     * succeeds.
     */
    private PayMethodInfo payInfo;

    public PayFragment()
    {}

    /**
     * Needs onCreateView to have run, since it writes to the views directly. The icon is looked up
     * as the drawable named ug_icon_ plus the method key, and the label text comes from getName.
     */
    private void showPayMethod(PayMethod method)
    {
        if (method == null)
        {
            return;
        }
        selectedMethod = method;

        int iconId = ResourceUtils.getResourceID(hostActivity, "R.drawable.ug_icon_" + selectedMethod.getMethod());
        iconView.setImageResource(iconId);

        currentMethodView.setText(selectedMethod.getName());
        payButton.setEnabled(true);

        if (order != null)
        {
            order.setPayType(selectedMethod.getId());
            // 默认使用原价
            int priceCent = order.getPrice();
            
            // 设置折扣
            if (payInfo != null && payInfo.getDiscount() < 10)
            {
                // 实际支付的价格
                priceCent = (int) Math.floor(order.getPrice() * payInfo.getDiscount() / 10);
                // The discount is on a scale where 10 means full price. An order of 600 cents at
                // discount 8 gives floor(600*8/10) = 480, shown as 4.80. A result of 0, such as 1
                // cent at discount 5, is raised to 1 so the amount never reaches zero.
                if (priceCent <= 0)
                {
                    priceCent = 1;
                }

                // The price view changes only in this branch. Without a discount it keeps the text
                // set from the order.
                priceView.setText(priceFormat.format(priceCent / 100d));
            }

            // Pay type 4 uses coins at 10 cents each in this arithmetic. 485 cents needs
            // ceil(48.5) = 49 coins, and a balance of 50 coins is shown as 5.00. With fewer coins
            // than needed, the shortfall text is shown and the pay button is disabled.
            if (order.getPayType() == Constants.PayType.XCOIN)
            {
                coinDescWrapper.setVisibility(View.VISIBLE);
                // 消耗游戏币的数量
                long coins = (long) Math.ceil(priceCent / 10f);
                // 拥有的游戏币的数量
                long ownerCoin = payInfo == null ? 0 : payInfo.getCoin();
                // 拥有的游戏币折合CNY
                String ownerCoinPrice = new DecimalFormat("0.00").format(ownerCoin / 10d);

                if (coins > ownerCoin)
                {
                    String desc = String.format(ResourceUtils.getString(hostActivity,
                                                                        "R.string.ug_pay_coin_desc_not"),
                                                payInfo.getCoin(),
                                                ownerCoinPrice);
                    coinDescView.setText(desc);
                    payButton.setEnabled(false);
                }
                else
                {
                    String desc = String.format(ResourceUtils.getString(hostActivity,
                                                                        "R.string.ug_pay_coin_desc_normal"),
                                                payInfo.getCoin(),
                                                ownerCoinPrice,
                                                coins);
                    coinDescView.setText(desc);
                }
            }
            else
            {
                // Other methods hide the coin note, so switching away from type 4 clears it.
                coinDescWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 添加二维码支付方式
     */
    private void addQrcodeMethod()
    {
        // 只有模拟器支持使用二维码支付
        if (!DeviceIdUtils.isSimulator(UGApplicationWrapper.getCurrApplication()))
        {
            // Returns without adding anything unless DeviceIdUtils.isSimulator is true for the
            // application.
            Log.d("XSDK", "curr device is not simulator. no qrcode support.");
            return;
        }
        
        // 二维码支付
        PayMethod method = new PayMethod();
        // Id 8 matches the QR branch in startPay. The method qrcode makes showPayMethod look up
        // ug_icon_qrcode.
        method.setId(Constants.PayType.QRCode);
        method.setBalance(0);
        method.setDiscount(0);
        method.setMethod("qrcode");
        
        String desc = ResourceUtils.getString(hostActivity,
                                              "R.string.ug_pay_type_qrcode");
        method.setName(desc);
        
        // Inserted at index 0, so on devices that pass the check it becomes the default that
        // onPayInfo selects.
        payMethods.add(0, method);
    }
    
    /**
     * 创建订单
     */
    private void createOrder()
    {
        // Expects setOrder to have supplied an order before the pay button is pressed, since its
        // pay type is read below.
        UUser user = LoginManager.getInstance().getCurrentUser();
        if (user == null)
        {
            Log.e("XSDK",
                  "createOrder failed. the user is null. user not login?");
            return;
        }

        // A pay type of zero or less counts as unset and is filled from the selected method. If no
        // method was ever selected, a toast is shown and no request is made.
        if (order.getPayType() <= 0 && selectedMethod != null)
        {
            order.setPayType(selectedMethod.getId());
        }


        // 若没有选择支付方式, 则无法支付
        if (order.getPayType() <= 0)
        {
            ResourceUtils.showToast(hostActivity,
                                    "R.string.ug_no_pay_methods");
            return;
        }

        // The bars stay shown until one of the callbacks resets them on the UI thread.
        showLoading();
        OrderApi.createOrder(order, user.getUid(),
                             DeviceIdUtils.getDeviceId(hostActivity),
                             0,
                             0,
                             new ResultCallback<OrderResult>()
                             {
                                 @Override
                                 public void onFailure(final int code, final String msg)
                                 {
                                     Log.e("XSDK",
                                           "pay failed. createOrder failed. code:"
                                                   + code + ";msg:" + msg);
                                     hostActivity.runOnUiThread(new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             hideLoading();
                                             // Code 1 shows the server message, and any other code
                                             // shows the generic failure text. Both then report
                                             // onPayError.
                                             if (code == 1)
                                             {
                                                 ResourceUtils.showToast(hostActivity,
                                                                         msg);
                                             }
                                             else
                                             {
                                                 ResourceUtils.showToast(hostActivity,
                                                                         "R.string.ug_create_order_failed");
                                             }

                                             callback.onPayError("create order failed");
                                         }
                                     });
                                 }

                                 @Override
                                 public void onSuccess(final OrderResult result)
                                 {
                                     hostActivity.runOnUiThread(new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             hideLoading();
                                             Log.d("XSDK",
                                                   "create order success. begin call pay plugin");
                                             // The OrderResult returned for the created order
                                             // decides the route in startPay.
                                             startPay(order, result);
                                         }
                                     });
                                 }
                             });
    }

    /**
     * Choosing a method in the dialog reruns showPayMethod, which updates the order's pay type and
     * the price shown.
     */
    private void showMethodSwitcher()
    {
        PayMethodDialog.show(hostActivity,
                             payMethods,
                             new PayMethodDialog.PayMethodListener()
                             {
                                 @Override
                                 public void onPayMethodSelected(PayMethod method)
                                 {
                                     showPayMethod(method);
                                 }
                             });
    }

    /**
     * Runs on the UI thread from fetchPayInfo, and a null info is ignored. An empty or missing
     * method list only shows a toast: no QR method is added and no method is selected.
     */
    @Override
    public void onPayInfo(PayMethodInfo info)
    {
        if (info == null)
        {
            return;
        }
        this.payInfo = info;
        payMethods = info.getMethods();
        if (payMethods != null && payMethods.size() > 0)
        {
            // 在支付列表中添加二维码选项
            addQrcodeMethod();
            showPayMethod(payMethods.get(0));
        }
        else
        {
            ResourceUtils.showToast(hostActivity,
                                    "R.string.ug_no_pay_methods");
        }
    }

    /**
     * Shows the undiscounted order price. setOrder calls this only after storing a non-null order.
     */
    @Override
    public void updatePriceView()
    {
        if (priceView != null)
        {
            priceView.setText(priceFormat.format(order.getPrice() / 100d));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        int layoutId = ResourceUtils.getResourceID(hostActivity, "R.layout.ug_pay_view");
        View v = inflater.inflate(layoutId, container, false);

        View closeBtn = ResourceUtils.findViewByName(v, "R.id.ug_btn_close");
        closeBtn.setClickable(true);

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onCancel();
                }
            }
        });

        View helpBtn = ResourceUtils.findViewByName(v, "R.id.ug_pay_help");
        helpBtn.setClickable(true);
        helpBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onHelp();
                }
            }
        });

        priceView = (TextView) ResourceUtils.findViewByName(v, "R.id.ug_pay_price");
        // Covers an order set before the view existed, when updatePriceView had no view to write
        // to.
        if (order != null)
        {
            priceView.setText(priceFormat.format(order.getPrice() / 100d));
        }

        iconView = (ImageView) ResourceUtils.findViewByName(v, "R.id.ug_pay_icon");

        currentMethodView = (TextView) ResourceUtils.findViewByName(v, "R.id.ug_pay_curr_method");

        coinDescWrapper = (LinearLayout) ResourceUtils.findViewByName(v,
                                                                      "R.id.ug_coin_desc_wrapper");
        // Hidden until a pay type 4 method is shown.
        coinDescWrapper.setVisibility(View.GONE);

        coinDescView = (TextView) ResourceUtils.findViewByName(v, "R.id.ug_coin_desc");
        coinDescView.setTextColor(Color.RED);

        payButton = (Button) ResourceUtils.findViewByName(v, "R.id.ug_pay_ok");
        payButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createOrder();
            }
        });

        // 切换支付方式
        View methodView = ResourceUtils.findViewByName(v,
                                                       "R.id.ug_pay_method_switch");
        methodView.setClickable(true);
        methodView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMethodSwitcher();
            }
        });

        // Starts the fetch only after every view is assigned, because its result writes into them
        // through showPayMethod.
        fetchPayInfo();
        return v;
    }
}
