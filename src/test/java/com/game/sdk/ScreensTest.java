package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.data.UInitParams;
import com.game.sdk.data.UOrder;
import com.game.sdk.data.UUser;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.web.WebLoadFailurePanel;
import com.game.sdk.login.AccountListDialog;
import com.game.sdk.login.AccountStore;
import com.game.sdk.login.ActivityViewHelper;
import com.game.sdk.login.AutoLoginDialog;
import com.game.sdk.login.ConfirmDialog;
import com.game.sdk.login.FindPasswordDialog;
import com.game.sdk.login.FloatIcon;
import com.game.sdk.login.LoadingDialogManager;
import com.game.sdk.login.LoginDialog;
import com.game.sdk.login.LoginState;
import com.game.sdk.login.NoticeDialog;
import com.game.sdk.login.PayMethodDialog;
import com.game.sdk.login.PayMethodInfo;
import com.game.sdk.login.ProgressDialog;
import com.game.sdk.login.ProtocolDialog;
import com.game.sdk.login.RealNameTipDialog;
import com.game.sdk.login.RemovalConfirmDialog;
import com.game.sdk.login.SessionInfo2;
import com.game.sdk.login.ThemedFragmentHost;
import com.game.sdk.login.UpdateDialog;
import com.game.sdk.login.UserCenterDrawer;
import com.game.sdk.service.pay.alipay.h5.AliPayH5Activity;
import com.game.sdk.service.pay.mihua.MiHuaPayActivity;
import com.game.sdk.service.pay.qrcode.QRCodePayActivity;
import com.game.sdk.service.pay.weixin.h5.WXH5Activity;
import com.game.sdk.ui.activities.PayActivity;
import com.game.sdk.ui.activities.ProtocolWebActivity;
import com.game.sdk.ui.activities.fragments.AutoRegisterTipFragment;
import com.game.sdk.ui.activities.fragments.PayFragment;
import com.game.sdk.ui.activities.fragments.PayResultFragment;
import com.game.sdk.ui.activities.fragments.PayWithCoinFragment;
import com.game.sdk.ui.activities.fragments.PhoneBindFragment;
import com.game.sdk.ui.activities.fragments.PhoneNumInputFragment;
import com.game.sdk.ui.activities.fragments.QuickLoginFragment;
import com.game.sdk.ui.activities.fragments.RealNameFragment;
import com.game.sdk.ui.activities.fragments.ResetPasswordFragment;
import com.game.sdk.ui.activities.fragments.UserHelpFragment;
import com.game.sdk.ui.widgets.ExtendEditText;

import com.xxx.sdk.privacy.agreement.PrivacyDetailDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens every screen of the SDK through its own classes and checks that each one inflated: a
 * missing layout, id or style makes the screen throw or leaves its key view out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Turns the SDK's logging on, so that each name ResourceUtils cannot find is logged. */
    @Before
    public void logMissingNames() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("xlog.enable", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        Log.init(app);
    }

    @After
    public void noNameMissing() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XSDK")) {
            assertFalse(item.msg, item.msg.startsWith("resource not found"));
        }
    }

    /** Returns the view with the id in the dialog shown last. */
    private static View latest(int id) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        assertNotNull(view);
        return view;
    }

    /** Pushes a page onto a fragment host and returns its view once it is shown. */
    private static View page(ThemedFragmentHost host, Fragment fragment) {
        ActivityViewHelper.pushFragment(host, fragment);
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertNotNull(fragment.getView());
        return fragment.getView();
    }

    @Test
    public void loginScreensOpen() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UUser user = new UUser();
        user.setUid("1001");
        user.setLoginName("player01");
        user.setPassword("pw123456");
        AccountStore.getInstance().saveAccount(user);

        LoginDialog login = new LoginDialog(activity, false, false);
        login.show();
        assertTrue(latest(R.id.ug_phone_num) instanceof ExtendEditText);
        TextView protocol = login.findViewById(R.id.ug_protocol_txt);
        assertTrue(protocol.getText().toString().contains("《用户协议》"));

        login.onPasswordLoginClick();
        assertNotNull(latest(R.id.ug_login_register));
        login.onRegisterClick();
        assertNotNull(latest(R.id.ug_register_username));
        login.onSmsCodeReady("13800000000");
        assertNotNull(latest(R.id.ug_sms_phone_resend));
        login.onSmsLoginClick();
        assertNotNull(latest(R.id.ug_phone_send_sms));
        login.onPhonePwdLoginClick();
        assertNotNull(latest(R.id.ug_login_with_sms_code));
        assertNotNull(page(login, new QuickLoginFragment()).findViewById(R.id.btn_curr_account));
        assertNotNull(page(login, new PhoneBindFragment()).findViewById(R.id.ug_bind_ok));
        assertNotNull(page(login, new RealNameFragment()).findViewById(R.id.ug_real_name_card));
        assertNotNull(page(login, new AutoRegisterTipFragment()).findViewById(R.id.ug_close));

        login.onForgetPasswordClick();
        FindPasswordDialog find = (FindPasswordDialog) ShadowDialog.getLatestDialog();
        assertNotNull(latest(R.id.ug_find_by_other));
        find.onFindByPhone();
        assertNotNull(latest(R.id.ug_phone_ok));
        find.onSmsCodeSent("13800000000");
        assertNotNull(latest(R.id.ug_new_password));
        find.onFindByOther();
        assertNotNull(latest(R.id.ug_help_qq));

        new AutoLoginDialog(activity, AccountStore.getInstance().getLatestAccount()).show();
        assertEquals("player01", ((TextView) latest(R.id.ug_auto_login_username)).getText().toString());
        AccountListDialog.open(activity, null);
        assertNotNull(latest(R.id.ug_btn_remove));
        new RemovalConfirmDialog(activity, 0L, 7, null).show();
        assertTrue(((TextView) latest(R.id.ug_removal_confirm_content)).getText().toString().contains("7"));
    }

    @Test
    public void dialogsOpen() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RealNameTipDialog.show(activity, "tip", null, true, null);
        assertNotNull(latest(R.id.ug_rn_ok));
        NoticeDialog.create(activity, "title", "<p>notice</p>", null);
        assertNotNull(latest(R.id.ug_webview));
        LoginState.AuthInfo version = new LoginState.AuthInfo();
        UpdateDialog.showUpdateDialog(activity, version, null);
        assertNotNull(latest(R.id.ug_update_ok));
        new ConfirmDialog(activity, "confirm").show(true, true);
        assertNotNull(latest(R.id.ug_confirm_ok));
        new ProgressDialog(activity).show();
        ImageView loading = (ImageView) latest(R.id.ug_loading_image);
        assertTrue(loading.getDrawable() instanceof AnimationDrawable);
        LoadingDialogManager.startPending(activity, "wait");
        assertNotNull(latest(R.id.ug_progress_txt));
        ProtocolDialog.show(activity, "protocol", "http://127.0.0.1:18080/agreement");
        assertNotNull(latest(R.id.ug_webview));
        new UserCenterDrawer(activity).show();
        assertNotNull(latest(R.id.ug_webview_wrapper));
        GlobalConfig config = GlobalConfig.getInstance();
        config.applyInitParams(new UInitParams(config.getAppId(), config.getAppKey(), UInitParams.ORIENTATION_LANDSCAPE));
        new UserCenterDrawer(activity).show();
        assertNotNull(latest(R.id.ug_drawer_root));
        config.applyInitParams(new UInitParams(config.getAppId(), config.getAppKey(), UInitParams.ORIENTATION_PORTRAIT));

        FloatIcon.getInstance().show(activity);
        ShadowLooper.idleMainLooper();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        assertNotNull(windows.get(windows.size() - 1).findViewById(R.id.ug_sdk_floating_icon));
    }

    @Test
    public void payAndWebPagesOpen() {
        UOrder order = new UOrder();
        order.setPrice(600);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("order", order)).setup().get();
        ShadowLooper.idleMainLooper();
        PayFragment payFragment = (PayFragment) pay.getSupportFragmentManager()
                .findFragmentByTag(PayFragment.class.getCanonicalName());
        assertEquals("6.00", ((TextView) payFragment.getView().findViewById(R.id.ug_pay_price)).getText().toString());

        // Each method title the pay pages can show has an icon: the list and the QR method the
        // page adds on a device without Alipay and WeChat.
        List<SessionInfo2> methods = new ArrayList<>();
        for (String title : new String[] {"alipay", "weixin", "coin"}) {
            SessionInfo2 method = new SessionInfo2();
            method.setTitle(title);
            methods.add(method);
        }
        PayMethodInfo info = new PayMethodInfo();
        info.setMethods(methods);
        payFragment.onPayInfo(info);
        assertEquals(4, methods.size());
        PayMethodDialog.show(pay, methods, null);
        pay.getFragmentManager().executePendingTransactions();
        ListView list = ((DialogFragment) pay.getFragmentManager().findFragmentByTag("PayListDialog"))
                .getDialog().findViewById(R.id.ug_pay_list);
        for (int i = 0; i < methods.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(methods.get(i).getTitle(), ((ImageView) row.findViewById(R.id.ug_pay_icon)).getDrawable());
        }

        pay.onPayFinished(0, null, true);
        assertNotNull(page(pay, new PayResultFragment()).findViewById(R.id.ug_pay_result_retry));
        assertNotNull(page(pay, new UserHelpFragment()).findViewById(R.id.ug_help_wx));
        PayWithCoinFragment coinFragment = new PayWithCoinFragment();
        coinFragment.setOrder(order);
        assertNotNull(page(pay, coinFragment).findViewById(R.id.ug_coin_cost_switch));

        Intent web = new Intent().putExtra("url", "http://127.0.0.1:18080/pay")
                .putExtra("redirectUrl", "http://127.0.0.1:18080/done")
                .putExtra("orderForm", "<form></form>").putExtra("name", "protocol");
        assertNotNull(Robolectric.buildActivity(AliPayH5Activity.class, web).setup().get().findViewById(R.id.ug_ali_web_client));
        assertNotNull(Robolectric.buildActivity(QRCodePayActivity.class, web).setup().get().findViewById(R.id.ug_qrcode_web_client));
        assertNotNull(Robolectric.buildActivity(MiHuaPayActivity.class, web).setup().get().findViewById(R.id.ug_mihua_web_client));
        assertNotNull(Robolectric.buildActivity(WXH5Activity.class, web).setup().get().findViewById(R.id.ug_wx_web_client));
        ProtocolWebActivity protocol = Robolectric.buildActivity(ProtocolWebActivity.class, web).setup().get();
        WebView webView = protocol.findViewById(R.id.ug_webview);
        new WebLoadFailurePanel(webView, null).onMainFrameLoadFailed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, protocol.findViewById(R.id.ug_web_load_failure_retry).getVisibility());

        PrivacyDetailDialog.show(protocol, "privacy", "http://127.0.0.1:18080/privacy", "portrait");
        assertNotNull(latest(R.id.xg_protocol_detail_title));
    }
}
