/*
 * Full-screen, non-cancelable dialog that hosts its own fragment stack, so SDK pages can be pushed
 * and popped inside a dialog over the game's activity. onCreate builds the window and a
 * FragmentController whose host resolves views inside this dialog. onStart brings the fragments up
 * to resumed. Teardown happens once, in onDismissed, which is reached either from dismiss or from
 * the decor view detaching after the activity is destroyed. Subclasses supply the first pages,
 * wire each attached fragment's callbacks, and release their own state in onDestroyPage.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentHostCallback;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

public abstract class BaseDialog extends Dialog implements FragmentContainerHost {
    protected final Activity activity;

    private FragmentManager fragmentManager;

    private FragmentController fragmentController;

    private int containerId;

    /**
     * Set once by onDismissed. It stops dismiss, teardown and popBackStack from running after the
     * fragments are destroyed.
     */
    private boolean dismissed;

    protected BaseDialog(Activity activity) {
        super(activity, ResourceUtils.getResourceID(activity, "R.style.ug_dialog_with_mask"));
        this.activity = activity;
    }

    /**
     * Makes the dialog act as a fragment host: views are looked up in the dialog's content,
     * inflation uses the dialog's context, and every attached fragment is passed to attachPage.
     */
    private final class FragmentHost extends FragmentHostCallback<BaseDialog>
            implements FragmentOnAttachListener {

        FragmentHost(Context context, Handler handler) {
            super(context, handler, 0);
        }

        @Override
        public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment) {
            // 供二级页（子类）实现，子页面持有父页面的回调引用
            attachPage(fragment);
        }

        @Override
        public BaseDialog onGetHost() {
            return BaseDialog.this;
        }

        @Override
        public boolean onHasView() {
            Window w = getWindow();
            // peekDecorView does not create the decor view, so this reports false until the
            // window's view exists.
            return (w != null && w.peekDecorView() != null);
        }

        @Override
        public LayoutInflater onGetLayoutInflater() {
            // 统一 LayoutInflater 的 context
            Context c = getContext();
            // Cloning in the dialog context gives fragment layouts the dialog's theme rather than
            // the activity's.
            return LayoutInflater.from(c).cloneInContext(c);
        }

        @Override
        public View onFindViewById(int id) {
            return findViewById(id);
        }
    }

    @Override
    public void dismiss() {
        // A dismiss after teardown is ignored.
        if (dismissed) return;

        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.warnWithCause("XSDK", "dismiss page failed.", e);
        }
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    public Context getHostContext() {
        return getContext();
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onBackPressed() {
        // Pops when BasePayActivity.hasSubPage accepts the back-stack count; otherwise the root
        // page handles back. fragmentManager is set only in onCreate, so this relies on the dialog
        // having been created.
        if (BasePayActivity.hasSubPage(fragmentManager.getBackStackEntryCount())) {
            popBackStack();
        } else {
            onRootBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) { // ESC 返回
            onBackPressed();
            return true; // 拦截不再往下传
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        Window window = getWindow();

        HostSystemBars.applyToWindow(window, activity);

        // Back and outside touches never cancel the dialog; back goes through onBackPressed
        // instead.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setWindowAnimations(ResourceUtils.getResourceID(context, "R.style.ug_page_dialog_anim")); // create animation

        setContentView(ResourceUtils.getResourceID(context, "R.layout.ug_layout_base_fragment_container"));
        // create full size layout
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.containerId = ResourceUtils.getResourceID(context, "R.id.ug_base_container");

        // The main-looper handler keeps fragment work on the UI thread. attachHost must come
        // before getSupportFragmentManager and dispatchCreate.
        this.fragmentController = FragmentController.createController(new FragmentHost(context, new Handler(Looper.getMainLooper())));
        fragmentController.attachHost(/*parent=*/null);
        this.fragmentManager = fragmentController.getSupportFragmentManager();
        fragmentController.dispatchCreate();

        DispatchFragment.injectToHost(this);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 主动调用 dismiss() 进入此逻辑
                onDismissed(false);
            }
        });

        // The decor view also detaches on an ordinary dismiss. The isDestroyed check leaves that
        // case to the dismiss listener, and the dismissed flag stops a second teardown.
        window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // 宿主 Activity 已销毁时 DecorView 被移除
                if (activity.isDestroyed()) {
                    onDismissed(true);
                }
            }
        });

        // Called last, once the fragment manager exists, so subclasses can look up and push pages.
        initPages();
    }

    /**
     * Runs once. It notifies NoticeManager, then drives the fragments through pause, stop and
     * destroy in that order before the subclass hook.
     */
    private void onDismissed(boolean fromWindow) {
        if (dismissed) return;
        dismissed = true;
        NoticeManager.getInstance().onHostRemoved(this);

        if (fragmentController != null) {
            fragmentController.dispatchPause();
            fragmentController.dispatchStop();
            fragmentController.dispatchDestroy();
        }

        onDestroyPage(fromWindow);
    }

    protected boolean isDismissed() {
        return dismissed;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Moves the fragments from created to resumed. Pending transactions, such as the first
        // page added in initPages, run between the steps so those fragments reach each state too.
        fragmentController.noteStateNotSaved();
        fragmentController.dispatchActivityCreated();
        fragmentController.execPendingActions();
        fragmentController.dispatchStart();
        fragmentController.noteStateNotSaved();
        fragmentController.execPendingActions();
        fragmentController.dispatchResume();
    }

    @Override
    public int getContainerId() {
        return containerId;
    }

    @Override
    public void show() {
        super.show();
        // Reports the mask setting only after the window is shown.
        NoticeManager.getInstance().onHostStateChanged(this, isPageMaskVisible());
    }

    /*********** 以下交由子类实现 ************/
    protected abstract boolean isPageMaskVisible(); // 是否显示遮罩蒙层
    protected abstract void initPages(); // 首页, 初始化入口
    protected abstract void attachPage(Fragment page); // 二级页，设置父页面持有的接口回调
    protected abstract void onDestroyPage(boolean fromWindow); // dialog 销毁时调用

    protected void onRootBack() { // 首页位置, 返回事件的拦截
        Log.d("XSDK", "back at sdk page root. consumed.");
    }

    public void showLoading() {
        LoadingDialogManager.showLoading(activity);
    }

    public void hideLoading() {
        LoadingDialogManager.hideLoadingDialog();
    }

    protected <T extends Fragment> T findFragment(Class<T> pageClass) {
        // Looks up or builds the page through ActivityViewHelper, keyed by the class's canonical
        // name.
        return ActivityViewHelper.findOrCreateFragment(pageClass, this, pageClass.getCanonicalName());
    }

    protected void popBackStack() {
        // Ignored after teardown, once the fragment host is destroyed.
        if (dismissed) return; // 已销毁
        ActivityViewHelper.popSubPage(this.fragmentManager);
    }

    protected void addFragment(Fragment next) {
        ActivityViewHelper.pushFragment(this, next);
    }
}
