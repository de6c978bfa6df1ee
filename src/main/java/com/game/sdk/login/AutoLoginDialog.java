/*
 * Shows the returning account's name for a moment, then dismisses itself and starts a token login
 * for that account, unless the user taps the switch-account area first. A 2000 ms dismiss
 * countdown runs through the Scheduler on the main-looper Handler, and pause/resume carry its
 * remaining time across backgrounding. The caller hears the outcome once through
 * AutoLoginResultListener, which is nulled after every delivery so later callbacks cannot report
 * again. The finished and changeAccountClicked flags are shared by the click handler, the
 * countdown and the login callbacks, and they decide which outcome wins.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;
import com.game.sdk.ui.utils.HostSystemBars;

public class AutoLoginDialog extends Dialog {

  private final Activity activity;
  private AccountStore.Account accountInfo;

  /**
   * Default scheduler: uptime clock plus main-looper Handler; being package-private, another
   * Scheduler can be assigned before the countdown starts.
   */
  Scheduler scheduler = new HandlerScheduler();

  @Override
  public void show() {
    super.show();
    // Registration runs on every show; the listener installed here undoes only the surface
    // registration, while dismiss() clears the picker.
    LoginManager.getInstance().registerSurface(this);
    LoginManager.getInstance().setPicker(this);
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface di) {
        LoginManager.getInstance().unregisterLoginSurface(di);
      }
    });
  }

  /**
   * Clock and main-thread scheduling used by the dismiss countdown.
   */
  interface Scheduler {
    long now();

    void post(Runnable task);

    void postDelayed(Runnable task, long delayMillis);

    void cancel(Runnable task);
  }

  private static class HandlerScheduler implements Scheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public long now() {
      return SystemClock.uptimeMillis();
    }

    @Override
    public void post(Runnable task) {
      // post goes through ResourceUtils.runOnUiThread, not this handler; cancel() is only ever
      // used on tasks given to postDelayed.
      ResourceUtils.runOnUiThread(task);
    }

    @Override
    public void postDelayed(Runnable task, long delayMillis) {
      handler.postDelayed(task, delayMillis);
    }

    @Override
    public void cancel(Runnable task) {
      handler.removeCallbacks(task);
    }
  }

  public AutoLoginDialog(Activity activity) {
    super(activity
            , ResourceUtils.getResourceID(activity, "R.style.ug_common_dialog_auto_login"));
    this.activity = activity;
  }

  public AutoLoginDialog(Activity activity, AccountStore.Account accountInfo) {
    this(activity);
    this.accountInfo = accountInfo;
  }

  private volatile boolean finished;

  private volatile boolean changeAccountClicked;

  private volatile AutoLoginResultListener resultListener;

  public interface AutoLoginResultListener {
    void onFinish(boolean isContinue, boolean isLoginRet);
  }

  private Runnable pendingDismissTask;
  private long timeoutAt;
  private long remainingMillis;
  private Runnable pausedTask;

  /**
   * The runnable clears pendingDismissTask first, so the dismiss() it calls has nothing to cancel.
   * The action runs in finally, so the login still starts even if dismissing throws.
   */
  private void scheduleDismiss(final DismissAction afterDismiss) {
    pendingDismissTask = new Runnable() {
      @Override
      public void run() {
        pendingDismissTask = null;
        try {
          dismiss();
        } catch (Exception e) {
          Log.e("XSDK", e.getMessage(), e);
        } finally {
          if (afterDismiss != null) {
            afterDismiss.onComplete();
          }
        }
      }
    };
    postTask(pendingDismissTask, 2000);
  }

  private void postTask(Runnable runnable, long delayMillis) {
    pendingDismissTask = runnable;
    // timeoutAt is the absolute deadline on the scheduler clock, which pause() needs: posting at
    // 10000 with a 2000 delay gives 12000, and pausing at 11500 leaves 500.
    timeoutAt = scheduler.now() + delayMillis;
    scheduler.postDelayed(pendingDismissTask, delayMillis);
  }

  public interface DismissAction {
    void onComplete();
  }

  /**
   * Returns early when no countdown is pending, so a second pause in a row changes nothing. The
   * same runnable is kept in pausedTask so resume() reposts it with only the time left; a deadline
   * already passed gives 0 and it fires at once.
   */
  public void pause() {
    if (pendingDismissTask == null) {
      return;
    }
    scheduler.cancel(pendingDismissTask);
    pausedTask = pendingDismissTask;
    pendingDismissTask = null;

    remainingMillis = Math.max(0L, timeoutAt - scheduler.now());
    Log.d("XSDK", "auto login countdown paused in background. remaining millis:" + remainingMillis);
  }

  public void setResultListener(AutoLoginResultListener resultListener) {
    this.resultListener = resultListener;
  }

  /**
   * Only acts after a pause; reposting through postTask sets a fresh deadline of now plus the
   * saved remainder.
   */
  public void resume() {
    if (pausedTask == null) {
      return;
    }
    Runnable runnable = pausedTask;
    pausedTask = null;
    postTask(runnable, remainingMillis);
  }

  /**
   * Without an account, finished is set at once, so switch clicks are ignored and the countdown
   * only closes the dialog. With an account, the action runs after the dismiss. A login type of 0
   * or less reports onFinish(true, true) with no login call; any other type starts TokenLoginFlow
   * with LoginManager's current session id. An exception while starting reports onFinish(false,
   * true).
   */
  void startAutoLogin() {
    DismissAction afterDismiss = null;
    if (accountInfo == null) {
      finished = true;
    } else {
      afterDismiss = new DismissAction() {
        @Override
        public void onComplete() {
          try {
            // Set before the login starts, so a switch click arriving after the countdown has
            // fired is ignored.
            finished = true;
            if (accountInfo.getLoginType() <= 0) {
              if (resultListener != null) {
                resultListener.onFinish(true, true);
                resultListener = null;
              }
              return;
            }
            long sessionId = LoginManager.getInstance().getSessionId();
            TokenLoginFlow.startTokenLogin(activity, RevokeLoginFlow.LoginType.AUTO, accountInfo,
                    sessionId, autoLoginCallback, loginCallback);
          } catch (Exception e) {
            Log.e("XSDK", e.getMessage(), e);
            if (resultListener != null) {
              resultListener.onFinish(false, true);
              resultListener = null;
            }
          }
        }
      };
    }
    scheduleDismiss(afterDismiss);
  }

  @Override
  public void dismiss() {
    // Cancelling here keeps a pending countdown from firing on a closed dialog, and clearing
    // pausedTask stops a later resume() from reposting it.
    if (pendingDismissTask != null) {
      scheduler.cancel(pendingDismissTask);
      pendingDismissTask = null;
    }
    pausedTask = null;
    LoginManager.getInstance().clearPicker(this);
    super.dismiss();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HostSystemBars.applyToWindow(getWindow(), activity);
    setCancelable(false);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ResourceUtils.getResourceID(activity, "R.layout.ug_auto_login_view"));
    final Window window = getWindow();
    if (window == null) return;

    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    TextView tvUsername = (TextView) ResourceUtils.getViewByWindow(window, "R.id.ug_auto_login_username");
    // Without an account the name stays as the layout gives it, and startAutoLogin only closes.
    if (accountInfo != null) {
      tvUsername.setText(accountInfo.isPhoneAccount() ? AppUtils.maskPhone(accountInfo.getName()) : accountInfo.getName());
    }

    LinearLayout switchLayout = (LinearLayout) ResourceUtils.getViewByWindow(window, "R.id.ug_login_switch");
    switchLayout.setEnabled(true);
    switchLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (finished) {
          Log.d("XSDK", "sdk auto login ignore switch account click. canceled now");
          return;
        }
        dismiss();
        // The flags are only set while a listener is still attached; without one, the click just
        // closes the dialog.
        if (resultListener != null) {
          finished = true;
          changeAccountClicked = true;
          resultListener.onFinish(false, true);
          resultListener = null;
        }
      }
    });
    changeAccountClicked = false;
    startAutoLogin();

    window.setWindowAnimations(ResourceUtils.getResourceID(activity, "R.style.ug_anim_auto_login"));
  }

  private final RevokeLoginFlow.RevokeCallback loginCallback = new RevokeLoginFlow.RevokeCallback() {
    @Override
    public void onOutcome(RevokeLoginFlow.Outcome outcome, int errorCode, String errorMessage, long sessionId) {
      // CLEAR_TOKEN first drops the stored token for the uid; both tip outcomes then show the
      // server message, and every outcome ends with onFinish(true, false).
      if (outcome == RevokeLoginFlow.Outcome.ROOT_WITH_TIP_CLEAR_TOKEN) {
        AccountStore.getInstance().invalidateToken(accountInfo.getUid());
      }
      if (outcome == RevokeLoginFlow.Outcome.ROOT_WITH_TIP
              || outcome == RevokeLoginFlow.Outcome.ROOT_WITH_TIP_CLEAR_TOKEN) {
        LoginManager.getInstance().showLoginTip(activity, errorMessage, sessionId);
      }
      if (resultListener != null) {
        resultListener.onFinish(true, false);
        resultListener = null;
      }
    }

    @Override
    public void onLoginSuccess(UUser user, long sessionId) {
      // When LoginManager rejects the result, nothing further happens and the listener is not
      // called.
      if (!LoginManager.getInstance().handleLoginResult(user, sessionId)) return;
      finishLogin(user);
    }

    @Override
    public Activity getActivity() {
      return activity;
    }
  };

  private void finishLogin(final UUser user) {
    // Real-name verification runs only when ID-card login is enabled and the user needs it, and
    // LoginManager.onLoginSuccess then waits for the verifier's onUserReady.
    if (GlobalConfig.getInstance().isIdcLoginEnabled() && user.isNeedRealName()) {
      RealNameVerifier.getInstance().start(activity, new UserCallback() {
        @Override
        public void onUserReady(UUser readyUser) {
          LoginManager.getInstance().onLoginSuccess();
        }
      });
    } else {
      LoginManager.getInstance().onLoginSuccess();
    }
  }

  private final TokenLoginFlow.LoginCallback autoLoginCallback =
          new TokenLoginFlow.LoginCallback() {

            @Override
            public void onTokenInvalid(String message, long sessionId) {
              if (!isStillActive(sessionId)) return;
              notifyResult(true);
            }

            @Override
            public void onSuccess(UUser user, long sessionId) {
              // Success checks only the switch flag here; whether the session is still current is
              // left to handleLoginResult.
              if (changeAccountClicked) {
                Log.d("XSDK", "auto login result ignored because change account clicked.");
                return;
              }
              if (!LoginManager.getInstance().handleLoginResult(user, sessionId)) return;
              finishLogin(user);
            }

            @Override
            public void onError(int errorCode, String errorMessage, long sessionId) {
              if (!isStillActive(sessionId)) return;
              LoginManager.getInstance().showLoginTip(activity, errorMessage, sessionId);
              notifyResult(true);
            }

            // A code failure shows a fixed string resource and reports isContinue false, while
            // onError above shows the server message and reports true.
            @Override
            public void onCodeFailure(int errorCode, String errorMessage, long sessionId) {
              if (!isStillActive(sessionId)) return;
              LoginManager.getInstance().showLoginTip(activity, "R.string.ug_auto_login_failed",
                      sessionId);
              notifyResult(false);
            }

            @Override
            public void runOnMainThread(Runnable runnable) {
              scheduler.post(runnable);
            }
          };

  private void notifyResult(boolean isContinue) {
    if (resultListener != null) {
      resultListener.onFinish(isContinue, false);
      resultListener = null;
    }
  }

  /**
   * Drops a callback after a switch-account click or when sessionId is no longer LoginManager's
   * current session, so a stale login can neither show tips nor reach the listener.
   */
  private boolean isStillActive(long sessionId) {
    if (changeAccountClicked) {
      Log.d("XSDK", "auto login failure ignored because change account clicked.");
      return false;
    }
    if (!LoginManager.getInstance().isCurrentSession(sessionId)) {
      Log.d("XSDK", "auto login failed after the login is over. no fallback to the login page.");
      return false;
    }
    return true;
  }

}
