/*
 * A dialog that hosts the RealNameFragment page and receives its results. It registers itself with
 * LoginManager while started and unregisters on stop and on final destruction. A verified user is
 * handed to RealNameVerifier.verifyAge after the dialog closes. Closing without verifying either
 * declines a saved token or logs out and retries login, depending on the current login mode.
 */
package com.game.sdk.login;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.game.sdk.data.UUser;
import com.game.sdk.ui.activities.fragments.RealNameFragment;

/**
 * 功能描述: 实名验证流程
 */
public class RealNameFlow extends BaseDialog implements RealNameFragment.IRealNameFlowCallback {

  public RealNameFlow(Activity activity) {
    super(activity);
  }

  @Override
  protected boolean isPageMaskVisible() {
    return true;
  }

  @Override
  protected void initPages() {
    addFragment(findFragment(RealNameFragment.class));
  }

  @Override
  protected void attachPage(Fragment fragment) {
    // Sets this dialog as the fragment's callback so that onRealNameVerified and onCloseRequested
    // reach it.
    if (fragment instanceof RealNameFragment) {
      ((RealNameFragment) fragment).setFlowCallback(this);
    }
  }

  @Override
  public void onRealNameVerified(final UUser user, final boolean underflow) {
    dismiss();
    RealNameVerifier.getInstance().verifyAge(user, underflow);
  }

  @Override
  protected void onDestroyPage(final boolean destroyed) {
    // Only a final destruction also drops the login surface for the activity; otherwise
    // registration is left to onStart and onStop.
    if (destroyed) {
      LoginManager.getInstance().unregisterView(this);
      LoginManager.getInstance().unregisterLoginSurface(activity);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    LoginManager.getInstance().registerView(this);
  }

  @Override
  protected void onStop() {
    LoginManager.getInstance().unregisterView(this);
    super.onStop();
  }

  @Override
  public void onCloseRequested() {
    dismiss();
    LoginManager loginManager = LoginManager.getInstance();
    if (loginManager.getLoginMode() == LoginMode.SAVED_TOKEN) {
      // The session id is read before clearCurrentUser so the decline refers to the session that
      // was open when the user closed the dialog.
      long sessionOnClose = loginManager.getSessionId();
      loginManager.clearCurrentUser();
      loginManager.declineSavedToken(sessionOnClose);
    } else {
      // For an interactive login, the user and the agreement are cleared and the user is sent
      // back to login.
      loginManager.clearCurrentUser();
      LoginStateManager.getInstance().clearAgreement();
      loginManager.retryLogin();
    }
  }

}
