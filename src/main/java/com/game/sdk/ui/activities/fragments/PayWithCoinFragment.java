/*
 * Lets the user pay an order partly or wholly with account coins and pick a pay channel, then
 * creates the order on the server and hands it to startPay. onCreateView binds the views and calls
 * fetchPayInfo last; onPayInfo stores the coin account, runs updateCoinDisplay and selects the
 * first channel. updateCoinDisplay is the only method that sets coinsToUse and coinValue, and
 * createOrder sends whatever they last held, so the split shown on screen is the split submitted.
 * The order, hostActivity, callback and the loading and pay helpers come from the parent classes.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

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

public class PayWithCoinFragment extends CommonPayFragment {
    // 用户账户余额
    private PayMethodInfo coinAccount;

    // 记录当前使用的支付渠道。
    private PayMethod currentPayMethod;

    // 支付界面控件
    ImageView methodIcon;
    TextView methodName;
    TextView priceView;     // 订单原始金额
    TextView totalPriceView; // 实际使用的金额
    TextView coinLeftView;  // 用于显示余额。
    TextView coinCostView;  // 用于更加具体的信息，包含实际消耗的
    Switch coinSwitch;      // 是否使用币抵扣。

    // 用户实际付款的金币和等值的人民币。用于提交订单。
    private long coinsToUse;
    /**
     * coinsToUse is a number of coins, and coinValue is the part of the order price they cover, in
     * the same units as order.getPrice(). Both stay 0 when no coins are used.
     */
    private long coinValue;

    /**
     * Formats amounts that were already divided by 100, always with two decimals; for example, 305
     * becomes 3.05.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * 根据选中的支付渠道，更新UI
     */
    private void selectPayMethod(PayMethod method) {
        // Runs with the first channel from onPayInfo and with the user's pick from the dialog. The
        // channel's method key selects the icon drawable by name, its name is shown as the label,
        // and its id is copied onto the order as the pay type, but only if an order already
        // exists.
        this.currentPayMethod = method;

        // 先设置支付渠道图标，以及名称。
        methodIcon.setVisibility(View.VISIBLE);
        methodIcon.setImageResource(ResourceUtils.getResourceID(hostActivity, "R.drawable.ug_icon_" + currentPayMethod.getMethod()));
        methodName.setText(currentPayMethod.getName());

        if (order != null) {
            order.setPayType(currentPayMethod.getId());
        }
    }

    /**
     * 创建需要支付的订单信息。
     */
    private void createOrder() {
        UUser user = LoginManager.getInstance().getCurrentUser();
        // Needs a logged-in user. Otherwise it logs and returns before showLoading, so no loading
        // view is left to hide.
        if (user == null) {
            Log.e("XSDK", "createOrder failed. the user is null. user not login?");
            return;
        }
        showLoading();

        // Sends the coins and coin value from the last updateCoinDisplay run together with the
        // order and the device id. Both result callbacks post to the UI thread before they touch
        // views.
        OrderApi.createOrder(order, user.getUid(), DeviceIdUtils.getDeviceId(hostActivity)
                , coinsToUse, coinValue
                , new ResultCallback<OrderResult>() {
                    @Override
                    public void onFailure(final int code, final String msg) {
                        Log.e("XSDK", "pay failed. createOrder failed. code:" + code + ";msg:" + msg);
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Code 1 marks a message meant for the user, which is shown as it
                                // is. Any other code shows the generic create-order string. Either
                                // way the failure is reported to callback as a pay error.
                                hideLoading();
                                // code :1 直接输出msg的错误消息。
                                ResourceUtils.showToast(hostActivity,
                                        code == 1 ? msg : "R.string.ug_create_order_failed");
                                callback.onPayError("create order failed");
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final OrderResult orderResult) {
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                Log.d("XSDK", "create order success. begin call pay plugin");
                                // startPay receives the same order object whose pay type
                                // selectPayMethod set, together with the server's orderResult.
                                startPay(order, orderResult);
                            }
                        });
                    }
                });
    }

    /**
     * 如果用户切换了使用币支付，或者用户不用币支付，需要更新一下对应显示的金额。
     */
    private void updateCoinDisplay() {
        // 考虑用户有可能币个数0.
        long coinsCount = coinAccount != null ? coinAccount.getCoin() : 0;
        // With no account yet or a zero balance, the switch is disabled, nothing is deducted and
        // the balance line shows the count. This also covers the switch listener firing before
        // onPayInfo has stored an account.
        if (coinsCount <= 0) {
            // 显示已有的币总个数：
            coinsToUse = 0;
            coinValue = 0;

            coinSwitch.setEnabled(false);
            coinCostView.setVisibility(View.GONE);
            coinLeftView.setVisibility(View.VISIBLE);
            coinLeftView.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_pay_coin_left"),
                    coinsCount));
            return;
        }

        // 用户有币，允许用户选择是否使用
        coinSwitch.setEnabled(true);

        long coinEquivalentValue;
        long coinsUsed;
        // The label lets the not-enough-coins case leave the if block early and fall through to
        // the shared assignment of coinsToUse and coinValue at the end.
        coinSplit:
        if (coinSwitch.isChecked()) {
            // 使用币支付。
            coinCostView.setVisibility(View.VISIBLE);
            coinLeftView.setVisibility(View.GONE);

            // 可以用于抵消的额度
            coinEquivalentValue = coinsCount * 10;
            // Each coin covers 10 units of price. Example: 50 coins cover 500, which is less than
            // a price of 800, so all 50 coins are used, the cost line shows 5.00 and the total
            // shows 800 - 500 = 300, shown as 3.00.
            if (coinEquivalentValue < order.getPrice()) {
                // 所有的金币都用来抵消RMB的量不足总体的付款量
                coinCostView.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_pay_coin_cost"),
                        coinsCount, moneyFormat.format(coinEquivalentValue / 100d)));

                // 支付金额：（原订单金额 - 金币抵消金额）
                totalPriceView.setText("¥ " + moneyFormat.format((order.getPrice() - coinEquivalentValue) / 100d));

                // 实际使用的币数量
                coinsUsed = coinsCount;
                break coinSplit;
            }

            // Math.ceil(XXX) 返回大于等于此值的最小整数。
            long coinsNeed = (long) Math.ceil(order.getPrice() / 10d);
            coinCostView.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_pay_coin_cost"),
                    coinsNeed, moneyFormat.format(order.getPrice() / 100d)));
            totalPriceView.setText("¥ 0.00");
            // 金币的总个数是足够的，更新实际使用的金币个数，以及使用的金币价值人民币的额度。
            coinsUsed = coinsNeed;
            coinEquivalentValue = order.getPrice();
        } else {
            // 不使用币支付
            coinsUsed = 0;
            // With the switch off, nothing is deducted, the balance line comes back and the total
            // returns to the full order price.
            coinEquivalentValue = 0;
            coinCostView.setVisibility(View.GONE);
            coinLeftView.setVisibility(View.VISIBLE);
            coinLeftView.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_pay_coin_left"),
                    coinAccount.getCoin()));
            // 支付的时候，还是原订单金额：
            if (order != null) {
                totalPriceView.setText("¥ " + moneyFormat.format(order.getPrice() / 100d));
            }
        }

        coinsToUse = coinsUsed;
        coinValue = coinEquivalentValue;

    }

    /**
     * 显示筛选对话框，用于选择用户使用的支付渠道。
     */
    private void switchPayMethod() {
        // currentPayMethod is set only once onPayInfo has found at least one channel, so passing
        // this check also means coinAccount is present for getMethods.
        if (currentPayMethod == null) {
            // 如果当前的支付方式不存在。
            Log.e("XSDK", "there is no valid pay methods");
            return;
        }

        PayMethodDialog.show(hostActivity, coinAccount.getMethods(), new PayMethodDialog.PayMethodListener() {
            @Override
            public void onPayMethodSelected(PayMethod method) {
                selectPayMethod(method);
            }
        });
    }

    @Override
    public void onPayInfo(PayMethodInfo coinAccount) {
        // A null account is ignored, and the views keep their setup values or the last account
        // shown.
        if (coinAccount == null) {
            return;
        }

        this.coinAccount = coinAccount;
        // 更新金币的显示。
        updateCoinDisplay();

        // 选取默认的支付渠道
        if (coinAccount.getMethods() != null && coinAccount.getMethods().size() > 0) {
            // 直接取第一个支付渠道。
            selectPayMethod(coinAccount.getMethods().get(0));
        } else {
            // With no channels, the icon is hidden and the label shows the no-methods text.
            // currentPayMethod stays null, so the switch button then only logs.
            methodIcon.setVisibility(View.GONE);
            methodName.setText(ResourceUtils.getString(hostActivity, "R.string.ug_no_pay_methods"));
        }
    }

    @Override
    public void updatePriceView() {
        // The null checks cover calls made before onCreateView has assigned the views. Both views
        // get the plain order price; once the views exist, updateCoinDisplay then works the coin
        // split out again for the new price.
        if (priceView != null) {
            priceView.setText("¥ " + moneyFormat.format(order.getPrice() / 100d));
        }
        if (totalPriceView != null) {
            totalPriceView.setText("¥ " + moneyFormat.format(order.getPrice() / 100d));
            updateCoinDisplay();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceID(hostActivity, "R.layout.ug_pay_view_with_coin"), container, false);

        View closeBtn = ResourceUtils.findView(view, "R.id.ug_btn_close");
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        View helpBtn = ResourceUtils.findView(view, "R.id.ug_pay_help");
        helpBtn.setClickable(true);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onHelp();
                }
            }
        });



        priceView = (TextView) ResourceUtils.findView(view, "R.id.ug_pay_price");
        totalPriceView = (TextView) ResourceUtils.findView(view, "R.id.ug_pay_total_price");
        // order may still be null here; in that case the price views keep their layout text.
        if (order != null) {
            priceView.setText("¥ " + moneyFormat.format(order.getPrice() / 100d));
            totalPriceView.setText("¥ " + moneyFormat.format(order.getPrice() / 100d));
        }
        methodIcon = (ImageView) ResourceUtils.findView(view, "R.id.ug_pay_icon");
        methodName = (TextView) ResourceUtils.findView(view, "R.id.ug_pay_curr_method");
        coinLeftView = (TextView) ResourceUtils.findView(view, "R.id.ug_coin_left");
        coinCostView = (TextView) ResourceUtils.findView(view, "R.id.ug_coin_cost");
        coinSwitch = (Switch) ResourceUtils.findView(view, "R.id.ug_coin_cost_switch");
        // The switch is reset and the balance shows 0 before the change listener is attached, so
        // this setup triggers no updateCoinDisplay call.
        coinSwitch.setChecked(false);
        coinCostView.setVisibility(View.GONE);
        coinLeftView.setVisibility(View.VISIBLE);
        coinLeftView.setText(String.format(ResourceUtils.getString(hostActivity, "R.string.ug_pay_coin_left"),
                "0"));

        coinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update the coin display.
                updateCoinDisplay();
            }
        });

        LinearLayout ok = (LinearLayout) ResourceUtils.findView(view, "R.id.ug_pay_ok");
        // Creates the order with the current coin split; the pay type is on the order only if a
        // channel was selected earlier.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrder();
            }
        });

        View switchBtn = ResourceUtils.findView(view, "R.id.ug_pay_method_switch");
        switchBtn.setClickable(true);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPayMethod();
            }
        });
        // fetchPayInfo runs only after every view field is assigned, because onPayInfo and
        // updateCoinDisplay write to those fields.
        fetchPayInfo();
        return view;
    }
}
