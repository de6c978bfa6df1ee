/*
 * Checks a real-name-verified user's age and decides whether that user may enter the game. start
 * stores the UserCallback and opens the real-name page. When verification finishes, verifyAge lets
 * adults straight through. Minors see a tip dialog whose confirm button either exits the SDK or
 * still releases the user, depending on the underflow flag.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;

import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.data.UUser;

/**
 * 功能描述: 实名验证
 */
public class RealNameVerifier {

  private static RealNameVerifier instance;
  private UserCallback callback;

  private RealNameVerifier() {

  }

  public static RealNameVerifier getInstance() {
    if (instance == null) {
      instance = new RealNameVerifier();
    }
    return instance;
  }

  /**
   * Picks the tip text by priority: underflow wins regardless of age, then the age thresholds
   * apply. For example, age 17 uses the over-16 string, 10 the over-8 string and 5 the below-8
   * string. The chosen text is then passed through AgreementLinkHelper.linkify.
   */
  public static CharSequence buildRealNameTip(Context context, int age, boolean underflow) {
    String tipText;
    RealNameTipType type;
    if (underflow) {
      type = RealNameTipType.REALNAME_BLOCKED;
      tipText = ResourceUtils.getString(context, type.messageRes);
    } else if (age >= 16) {
      tipText = ResourceUtils.getString(context, "R.string.ug_rn_tip_over_16");
    } else if (age >= 8) {
      tipText = ResourceUtils.getString(context, "R.string.ug_rn_tip_over_8");
    } else {
      tipText = ResourceUtils.getString(context, "R.string.ug_rn_tip_below_8");
    }
    return AgreementLinkHelper.linkify(context, tipText);
  }

  public void start(Activity activity, UserCallback cb) {
    this.callback = cb;
    LoginManager.getInstance().openRealNameFlow(activity);
  }

  public void verifyAge(final UUser user, final boolean underflow) {
    // Age 18 and above skips the dialog entirely. The callback is copied into a local before the
    // null check.
    if (user.getAge() >= 18) {
      UserCallback cb = callback;
      if (cb != null) {
        cb.onUserReady(user);
      }
    } else {
      CharSequence text = buildRealNameTip(LoginManager.getInstance().getHostActivity(),
          user.getAge(), underflow);
      RealNameTipDialog.showWithDefaultButton(LoginManager.getInstance().getHostActivity(), text,
          !underflow, new RealNameTipDialog.Callback() {
            @Override
            public void onConfirm() {
              // The callback field is read when the button is pressed. If start is called in the
              // meantime, the result goes to the newer callback.
              if (underflow) {
                SdkManager.getInstance().exit();
              } else {
                //未成年可以进游戏
                if (callback != null) {
                  callback.onUserReady(user);
                }
              }
            }
          });
    }
  }


}
