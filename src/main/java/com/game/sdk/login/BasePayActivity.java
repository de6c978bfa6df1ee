/*
 * Activity twin of BaseDialog: a FragmentActivity that hosts the SDK's own fragment stack in the
 * ug_base_container view, for pages that run in a separate activity such as the pay flow.
 * onCreate sets up the bars and the container and injects DispatchFragment, which forwards this
 * activity's results and lifecycle to its LifecycleDispatcher. Back pops a sub page while there is
 * one, otherwise the subclass handles it in onBackCancel.
 */
package com.game.sdk.login;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public abstract class BasePayActivity extends FragmentActivity implements FragmentContainerHost {

    private final LifecycleDispatcher lifecycleDispatcher = new LifecycleDispatcher();

    private int containerId;

    /**
     * DispatchFragment is added before the first page, so even the root page is pushed with one
     * back stack entry. Only a count above that one entry means a sub page is showing.
     */
    public static boolean hasSubPage(int backStackCount) {
        return backStackCount > 1;
    }

    /**
     * Same rule as hasSubPage: popping is allowed only while it leaves the root entry in place.
     */
    public static boolean canPopBackStack(int backStackCount) {
        return backStackCount > 1;
    }

    public LifecycleDispatcher getLifecycleDispatcher() {
        return lifecycleDispatcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature inside applyToActivity must run before the content is set.
        HostSystemBars.applyToActivity(this);

        setContentView(ResourceUtils.getResourceID(this, "R.layout.ug_layout_base_fragment_container"));
        this.containerId = ResourceUtils.getResourceID(this, "R.id.ug_base_container");

        DispatchFragment.injectToHost(this);
    }

    @Override
    public Context getHostContext() {
        return this;
    }

    @Override
    public int getContainerId() {
        return containerId;
    }

    @Override
    public void onBackPressed() {
        if (hasSubPage(getSupportFragmentManager().getBackStackEntryCount())) {
            ActivityViewHelper.popSubPage(getSupportFragmentManager());
        } else {
            onBackCancel();
        }
    }

    protected void onBackCancel() { // 首页位置, 返回即取消
        Log.d("XSDK", "back at sdk page root. finish.");
        finish();
    }

    protected <T extends Fragment> T findFragment(Class<T> pageClass) {
        // Looks up or builds the page through ActivityViewHelper, keyed by the class's canonical
        // name.
        return ActivityViewHelper.findOrCreateFragment(pageClass, this, pageClass.getCanonicalName());
    }

    protected void showFragment(Fragment next) {
        ActivityViewHelper.pushFragment(this, next);
    }

    /**
     * Pops the page pushed over the pay page (result or help), which brings the pay page back.
     */
    protected void retryPay() {
        ActivityViewHelper.popSubPage(getSupportFragmentManager());
    }

    protected void showLoading() {
        LoadingDialogManager.showLoading(this);
    }

    protected void hideLoading() {
        LoadingDialogManager.hideLoadingDialog();
    }
}
