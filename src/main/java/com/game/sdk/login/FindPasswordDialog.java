/*
 * Password-recovery dialog built on BaseDialog's fragment stack. It opens on the select page.
 * Choosing phone pushes the number-entry page, whose SMS step pushes the reset page with that
 * number, while the other option pushes the help page. A finished reset or a close dismisses the
 * dialog, every back request pops one page, and back at the root closes the dialog. It registers
 * with LoginManager when shown and unregisters on teardown.
 */
package com.game.sdk.login;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.game.sdk.ui.activities.fragments.FindPasswordSelectFragment;
import com.game.sdk.ui.activities.fragments.PhoneNumInputFragment;
import com.game.sdk.ui.activities.fragments.ResetPasswordFragment;
import com.game.sdk.ui.activities.fragments.UserHelpFragment;

public class FindPasswordDialog extends BaseDialog
        implements FindPasswordSelectFragment.IFindPasswordSelectFlowCallback,
        PhoneNumInputFragment.IFindPasswordFlowCallback,
        ResetPasswordFragment.IResetPasswordFlowCallback, UserHelpFragment.IUserHelpFlowCallback {
    private FindPasswordSelectFragment findPasswordSelectFragment;
    private PhoneNumInputFragment phoneNumInputFragment;
    private ResetPasswordFragment resetPasswordFragment;
    private UserHelpFragment userHelpFragment;

    public FindPasswordDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void onPasswordReset() {
        dismiss();
    }

    @Override
    protected boolean isPageMaskVisible() {
        return true;
    }

    @Override
    protected void onRootBack() {
        onClose();
    }

    @Override
    protected void initPages() {
        // All four pages are resolved up front so later steps push these same instances; only the
        // select page is shown at start.
        findPasswordSelectFragment = findFragment(FindPasswordSelectFragment.class);
        phoneNumInputFragment = findFragment(PhoneNumInputFragment.class);
        resetPasswordFragment = findFragment(ResetPasswordFragment.class);
        userHelpFragment = findFragment(UserHelpFragment.class);

        addFragment(findPasswordSelectFragment);
    }

    @Override
    public void onFindByOther() {
        addFragment(userHelpFragment);
    }

    @Override
    protected void attachPage(Fragment fragment) {
        // Runs as each fragment attaches, including ones recreated by the fragment manager, so
        // every page gets this dialog as its flow callback.
        if (fragment instanceof FindPasswordSelectFragment) {
            ((FindPasswordSelectFragment) fragment).setCallback(this);
        } else if (fragment instanceof PhoneNumInputFragment) {
            ((PhoneNumInputFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof ResetPasswordFragment) {
            ((ResetPasswordFragment) fragment).setFlowCallback(this);
        } else if (fragment instanceof UserHelpFragment) {
            ((UserHelpFragment) fragment).setFlowCallback(this);
        }
    }

    @Override
    public void onSmsCodeSent(String phoneNum) {
        // The number is set before the push so it is already in place when the page attaches.
        resetPasswordFragment.setAccount(phoneNum);
        addFragment(resetPasswordFragment);
    }

    @Override
    protected void onDestroyPage(boolean fromWindow) {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.unregisterLoginSurface(this);
        // LoginManager hears that the host went away only when teardown came from the destroyed
        // activity.
        if (fromWindow) {
            loginManager.onHostDestroyed(activity);
        }
    }

    @Override
    public void onClose() {
        dismiss();
    }

    @Override
    public void onFindByPhone() {
        addFragment(phoneNumInputFragment);
    }

    @Override
    public void onBackRequested() {
        popBackStack();
    }

    @Override
    public void show() {
        super.show();
        LoginManager.getInstance().registerSurface(this);
    }

    @Override
    public void onBack() {
        popBackStack();
    }

    @Override
    public void onBackClicked() {
        popBackStack();
    }

}
