/*
 * Hosts the payment flow: a pay page (coin or plain), a result page and a help page, switched with
 * showFragment. This activity is the callback for each page. onPayFinished stores the order result
 * and may show the result page. Confirming on the result page runs checkOrder, which queries the
 * order status and ends in success or error. Each ending path finishes the activity and reports to
 * PayManager through notifySuccess, notifyFailed or notifyCanceled. onResume also closes the
 * activity as canceled when a WeChat payment finished without its result page being shown.
 */
package com.game.sdk.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;
import com.game.sdk.login.BasePayActivity;
import com.game.sdk.login.LoginManager;
import com.game.sdk.login.AnalyticsTracker;
import com.game.sdk.login.OrderApi;
import com.game.sdk.login.OrderResult;
import com.game.sdk.login.OrderStatus;
import com.game.sdk.login.PayManager;
import com.game.sdk.login.RestoreGuard;
import com.game.sdk.login.ResultCallback;
import com.game.sdk.ui.activities.fragments.CommonPayFragment;
import com.game.sdk.ui.activities.fragments.PayFragment;
import com.game.sdk.ui.activities.fragments.PayResultFragment;
import com.game.sdk.ui.activities.fragments.PayWithCoinFragment;
import com.game.sdk.ui.activities.fragments.UserHelpFragment;

public class PayActivity extends BasePayActivity implements CommonPayFragment.IPayFlowCallback, UserHelpFragment.IUserHelpFlowCallback, PayResultFragment.IPayResultFlowCallback {

	private UOrder order;
	private CommonPayFragment payFragment;
	private PayResultFragment payResultFragment;
	private UserHelpFragment userHelpFragment;
	/**
	 * resultReady and payType are written in onPayFinished and read in onResume, where they detect
	 * a return from WeChat after a payment.
	 */
	private volatile boolean resultReady = false;
	private volatile int payType = 0;
	/**
	 * Stays null until onPayFinished runs. checkOrder reports an error while it is null.
	 */
	private OrderResult orderResult;
	/**
	 * True only when the latest onPayFinished displayed the result page. Each call resets it to
	 * false first.
	 */
	private boolean resultShown = false;

	private void showPayFragment() {
		showFragment(payFragment);
	}

	/**
	 * Shows a toast, finishes the activity, then reports cancellation. The close button, onCancel
	 * and onBackCancel all end here.
	 */
	private void exitOnCancel() {
		ResourceUtils.showToast(UGApplicationWrapper.getCurrApplication(), "R.string.ug_pay_cancel");
		finish();
		PayManager.getInstance().notifyCanceled();
	}

	@Override
	public void onPaySuccess() {
		ResourceUtils.showToast(UGApplicationWrapper.getCurrApplication(), "R.string.ug_pay_success");
		finish();
		PayManager.getInstance().notifySuccess();
		AnalyticsTracker.getInstance().recordPaySuccess(order);
	}

	@Override
	public void onPayFinished(int payType, OrderResult result, boolean showResult) {
		resultReady = true;
		this.payType = payType;
		orderResult = result;
		resultShown = false;
		// The result is attached to the intent's order before analytics records it, so the record
		// includes the result.
		order.setOrderResult(orderResult);
		AnalyticsTracker.getInstance().recordOrderResult(order);
		if (showResult) {
			resultShown = true;
			showFragment(payResultFragment);
		}
	}

	@Override
	public void onPayError(String message) {
		ResourceUtils.showToast(UGApplicationWrapper.getCurrApplication(),
				"R.string.ug_pay_failed");
		finish();
		PayManager.getInstance().notifyFailed(-1, message);
	}

	@Override
	public void onCloseClick() {
		Log.d("XSDK", "onPayResultCancel called in PayActivity");
		onCancel();
	}

	@Override
	public void onCancel() {
		exitOnCancel();
	}

	@Override
	public void onHelpClick() {
		Log.d("XSDK", "onPayResultNeedHelp called in PayActivity");
		onHelp();
	}

	@Override
	public void onRetryClick() {
		Log.d("XSDK", "onPayResultRetry called in PayActivity");
		retryPay();
	}

	@Override
	public void onHelp() {
		showFragment(userHelpFragment);
	}

	@Override
	public void onConfirmClick() {
		Log.d("XSDK", "onPayResultComplete called in PayActivity");
		checkOrder();
	}

	@Override
	protected void onBackCancel() {
		exitOnCancel();
	}

	/**
	 * Requires a logged-in user and a stored orderResult. If either is missing, the flow ends
	 * through onPayError without querying.
	 */
	public void checkOrder() {
		UUser user = LoginManager.getInstance().getCurrentUser();
		if (user == null) {
			Log.e("XSDK", "checkOrder failed. user is not exists. not login ? ");
			onPayError("user not login");
		} else if (orderResult == null) {
			Log.e("XSDK", "checkOrder failed. orderResult is null. create order failed?");
			onPayError("order create failed. order result is null");
		} else {
			Log.d("XSDK", "h5 pay begin check order for game charge...");
			showLoading();
			// Only the order id from the stored orderResult is checked.
			OrderApi.queryOrder(user.getUid(), orderResult.getOrderId(), new ResultCallback<OrderStatus>() {
				@Override
				public void onFailure(final int code, final String msg) {
					// Both callbacks post their work to the UI thread before hiding the loading
					// view and ending the flow.
					runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
							onPayError(msg);
						}
					});
				}

				@Override
				public void onSuccess(final OrderStatus orderStatus) {
					runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
							// Only status 3 ends the flow as a success. Every other status is
							// reported as an error.
							if (orderStatus.getStatus() == 3) {
								onPaySuccess();
							} else {
								onPayError("order check result: not success");
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Gives each known fragment type this activity as its callback when the fragment attaches.
		// A fragment of any other type is left unwired.
		if (fragment instanceof PayFragment) {
			((PayFragment) fragment).setCallback(this);
		} else if (fragment instanceof PayWithCoinFragment) {
			((PayWithCoinFragment) fragment).setCallback(this);
		} else if (fragment instanceof UserHelpFragment) {
			((UserHelpFragment) fragment).setFlowCallback(this);
		} else if (fragment instanceof PayResultFragment) {
			((PayResultFragment) fragment).setCallback(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before super.onCreate, and only in landscape configuration.
		if (GlobalConfig.getInstance().isOrientationLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		}
		super.onCreate(savedInstanceState);
		if (RestoreGuard.isRestoredWithoutSdk(savedInstanceState)) {
			Log.w("XSDK", "PayActivity restored into a process where the sdk is not initialized. finishing.");
			finish();
			return;
		}

		order = (UOrder) getIntent().getSerializableExtra("order");
		// g_coin_pay_state picks the page that lets coins cover part or all of the order.
		payFragment = GlobalConfig.getInstance().getSwitches().isCoinPayEnabled()
				? findFragment(PayWithCoinFragment.class) : findFragment(PayFragment.class);
		userHelpFragment = findFragment(UserHelpFragment.class);
		payResultFragment = findFragment(PayResultFragment.class);
		// The pay page gets the order on every creation, including after a restore.
		payFragment.setOrder(order);
		// savedInstanceState is null only on a fresh start. On a restore, the pay page is not
		// shown again here.
		if (savedInstanceState == null) {
			showPayFragment();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("XSDK", "onPause called in PayActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("XSDK", "onResume called in PayActivity");
		// Example: onPayFinished(Weixin, result, false) leaves resultReady true and resultShown
		// false. The next onResume then closes the activity as canceled. With showResult true,
		// resultShown is true and the result page stays.
		if ((resultReady) && (payType == Constants.PayType.Weixin) && (!resultShown)) {
			finish();
			PayManager.getInstance().notifyCanceled();
		}
	}

	@Override
	public void onBackClicked() {
		// Back from a flow page restarts payment through retryPay, while onBackCancel closes the
		// activity as canceled.
		retryPay();
	}
}
