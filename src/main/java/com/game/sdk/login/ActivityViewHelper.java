/*
 * Static helpers for the SDK's login screens. They build the agreement line with tappable links;
 * find, create, push, switch and pop fragments in a FragmentContainerHost; keep a check box in step
 * with LoginStateManager; toggle password visibility; and validate required fields. The fragment
 * helpers tag fragments with a string, by default the class's canonical name. They use
 * findFragmentByTag or getFragments to decide whether a page is new or only needs to be shown
 * again.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.game.sdk.app.GlobalConfig;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;

import java.util.List;

/**
 * 功能描述: Activity 帮助类
 */
public class ActivityViewHelper {

  /**
   * Splits the agreement text at the first two pairs of corner brackets U+300A and U+300B. For the
   * text a《b》c《d》 the indices are 1, 3, 5 and 7, so the first link covers only b (from 1+1 to 3),
   * while its gray color also covers the brackets (from 1 to 3+1). A missing bracket leaves the
   * later indices at -1, so that pair's comparison fails and its spans are skipped. The check box
   * is looked up and returned unchanged.
   */
  public static CheckBox setupProtocolCheck(final Activity activity, View root) {
    CheckBox check = (CheckBox) ResourceUtils.findView(root, "R.id.ug_protocol_check");
    TextView protocolTxt = (TextView) ResourceUtils.findView(root, "R.id.ug_protocol_txt");
    String text = ResourceUtils.getString(activity, "R.string.ug_protocol_tip");
    SpannableStringBuilder spannable = new SpannableStringBuilder();
    spannable.append(text);
    int first = text.indexOf('\u300a');
    int second = first < 0 ? -1 : text.indexOf('\u300b', first + 1);
    int third = second < 0 ? -1 : text.indexOf('\u300a', second + 1);
    int fourth = third < 0 ? -1 : text.indexOf('\u300b', third + 1);
    if (second > first) {
      ClickableLinkSpan userAgreement = new ClickableLinkSpan(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The first link opens the user agreement with the user protocol URL; the second opens
          // the privacy policy with the privacy protocol URL.
          ProtocolDialog.show(activity,
              ResourceUtils.getString(activity, "R.string.ug_protocol_user"),
              GlobalConfig.getInstance().getUserProtocolUrl());
        }
      });
      spannable.setSpan(userAgreement, first + 1, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ForegroundColorSpan userAgreementColor = new ForegroundColorSpan(
          Color.parseColor("#666666"));
      spannable.setSpan(userAgreementColor, first, second + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (fourth > third) {
      ClickableLinkSpan privacyPolicy = new ClickableLinkSpan(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProtocolDialog.show(activity,
              ResourceUtils.getString(activity, "R.string.ug_protocol_private"),
              GlobalConfig.getInstance().getPrivacyProtocolUrl());
        }
      });
      spannable.setSpan(privacyPolicy, third + 1, fourth, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ForegroundColorSpan privacyPolicyColor = new ForegroundColorSpan(Color.parseColor("#666666"));
      spannable.setSpan(privacyPolicyColor, third, fourth + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // Without LinkMovementMethod, the clickable spans would not receive taps.
    protocolTxt.setMovementMethod(LinkMovementMethod.getInstance());
    protocolTxt.setText(spannable);
    return check;
  }

  public static Fragment findTopFragment(FragmentManager manager) {
    return findFragmentAt(manager, 0);
  }

  public static Fragment findSecondFragment(FragmentManager manager) {
    return findFragmentAt(manager, 1);
  }

  /**
   * Walks backwards from the most recently added fragment, skipping null entries and fragments
   * without a view, and counts only the rest. With fragments [A, B (no view), C], index 0 gives C,
   * 1 gives A and 2 gives null.
   */
  private static Fragment findFragmentAt(FragmentManager manager, int visibleIndex) {
    if (manager == null) {
      return null;
    }
    List<Fragment> currentFragments = manager.getFragments();
    for (int pos = currentFragments.size() - 1, index = 0; pos >= 0; pos -= 1) {
      Fragment currentFragment = currentFragments.get(pos);
      if (currentFragment == null || currentFragment.getView() == null) {
        continue;
      }
      if (index == visibleIndex) {
        return currentFragment;
      }
      index += 1;
    }
    return null;
  }

  /**
   * Returns the fragment already registered under tag, cast without checking, or else a new
   * instance from the no-arg constructor. A new instance is not added to the manager. Null comes
   * back when reflection fails.
   */
  public static <T extends Fragment> T findOrCreateFragment(Class<T> clz, FragmentContainerHost host,
      final String tag) {
    final FragmentManager fragmentManager = host.getSupportFragmentManager();
    T fragment = (T) fragmentManager.findFragmentByTag(tag);
    if (fragment == null) {
      try {
        fragment = clz.newInstance();
      } catch (InstantiationException e) {
        Log.e("XSDK", "findOrCreateFragment failed. can not instantiate fragment:"
            + clz.getName(), e);
      } catch (IllegalAccessException e) {
        Log.e("XSDK", "findOrCreateFragment failed. fragment constructor not accessible:"
            + clz.getName(), e);
      }
    }
    return fragment;
  }

  public static void popSubPage(FragmentManager fragmentManager) {
    if (fragmentManager == null) {
      return;
    }
    // BasePayActivity.canPopBackStack decides whether the stack may be popped at this entry count.
    // popBackStack itself runs asynchronously.
    int count = fragmentManager.getBackStackEntryCount();
    if (!BasePayActivity.canPopBackStack(count)) {
      Log.d("XSDK", "pop sub page ignored. already at root fragment.");
      return;
    }
    fragmentManager.popBackStack();
  }

  /**
   * Binds the box and the agreement state both ways: the box starts from isAgreed, user taps write
   * setAgreed, and state changes call syncCheckBox. The listener is returned so the caller holds
   * the registration.
   */
  public static LoginStateManager.LoginStateListener bindCheckBox(final CheckBox box) {
    final LoginStateManager manager = LoginStateManager.getInstance();
    box.setChecked(manager.isAgreed());
    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        manager.setAgreed(isChecked);
      }
    });
    LoginStateManager.LoginStateListener listener = new LoginStateManager.LoginStateListener() {
      @Override
      public void onStateChanged(boolean agreed) {
        // syncCheckBox only calls setChecked when the box differs from the state, so a change
        // echoed back through setAgreed ends without another toggle.
        ActivityViewHelper.syncCheckBox(box);
      }
    };
    manager.addListener(listener);
    return listener;
  }

  /**
   * A field whose input type is exactly text plus a password variation is switched by changing its
   * input type. Any other field keeps its type and swaps its transformation method instead. The
   * cursor is saved first and restored, clamped to the text length, because changing these
   * properties can move the selection.
   */
  public static void togglePasswordVisible(EditText editText, boolean visible) {
    if (editText == null) {
      return;
    }
    int cursorIndex = editText.getSelectionEnd();
    int textLength = editText.getText().toString().length();
    int inputType = editText.getInputType();
    if (inputType == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)
        || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
      // 原来是隐藏，显示为可视密码
      if (visible) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      } else {
        // 显示为不可视
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
      }
    } else {
      if (visible) {
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      } else {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
    }
    editText.setSelection(Math.min(cursorIndex, textLength));
  }

  /**
   * Tags by canonical class name, so a second push of the same class finds the existing tag and
   * shows the page under it.
   */
  public static void pushFragment(FragmentContainerHost host, Fragment fragment) {
    pushFragmentWithTag(host, fragment, fragment.getClass().getCanonicalName());
  }

  /**
   * If to is new, it is added under its canonical class name in the host's getContainerId
   * container; otherwise it is only shown. Either way, from is hidden rather than removed, and no
   * back stack entry is made, so back does not undo the switch.
   */
  public static void switchFragment(FragmentContainerHost host, Fragment from, Fragment to) {
    Log.d("XSDK", "switchFragment called.");
    final FragmentManager supportFragmentManager = host.getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
    if (!to.isAdded()) {
      fragmentTransaction.hide(from)
          .add(host.getContainerId(), to, to.getClass().getCanonicalName());
    } else {
      fragmentTransaction.hide(from).show(to);
    }
    // commitAllowingStateLoss lets the commit go through after the host has saved its state, at
    // the cost of losing the change if that state is restored.
    fragmentTransaction.commitAllowingStateLoss();
  }

  public static void pushFragmentWithTag(FragmentContainerHost host, Fragment to, String tag) {
    Log.d("XSDK", "UGActivityHelper::will to push a fragment. tag:" + tag);
    final FragmentManager fragmentManager = host.getSupportFragmentManager();
    // The list is read before the transaction, so it describes the stack as it was before this
    // push.
    List<Fragment> currentFragments = fragmentManager.getFragments();
    FragmentTransaction trans = host.getSupportFragmentManager().beginTransaction();
    Log.d("XSDK", "UGActivityHelper::curr fragment size in stack:"
        + currentFragments.size());
    // Slide animations are set only when a fragment already exists, so the first page appears
    // without them.
    if (currentFragments.size() != 0) {
      Context ctx = host.getHostContext();
      int enterAnim = ResourceUtils.getResourceID(ctx, "R.anim.ug_push_in_left");
      int exitAnim = ResourceUtils.getResourceID(ctx, "R.anim.ug_push_out_left");
      int popEnterAnim = ResourceUtils.getResourceID(ctx, "R.anim.ug_push_in_right");
      int popExitAnim = ResourceUtils.getResourceID(ctx, "R.anim.ug_push_out_right");
      trans.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
    }
    // Adds the fragment only when it is new and the tag is free; otherwise the call shows the page
    // under the tag.
    if (!to.isAdded() && host.getSupportFragmentManager().findFragmentByTag(tag) == null) {
      trans.add(host.getContainerId(), to, tag);
      Log.d("XSDK", "UGActivityHelper::add the fragment into stack:"
          + currentFragments.size() + "; tag:" + tag);
      // The first fragment gets no back stack entry and stays as the root. Later pushes hide the
      // last fragment in the list and record a back stack entry under the tag, so popping brings
      // the hidden page back.
      if (currentFragments.size() != 0) {
        Fragment lastFrag = currentFragments.get(currentFragments.size() - 1);
        if (lastFrag != null) {
          trans.hide(lastFrag);
        } else {
          Log.w("XSDK", "UGActivityHelper::push notice. last fragment is null.");
        }
        trans.addToBackStack(tag);
      }
    } else {
      Log.d("XSDK", "fragment exists. just show...");
      // A new instance under a tag in use stands for the page already added, and the last page
      // is hidden as it is for a new page.
      Fragment shown = to.isAdded() ? to : fragmentManager.findFragmentByTag(tag);
      if (currentFragments.size() != 0) {
        Fragment lastFrag = currentFragments.get(currentFragments.size() - 1);
        if (lastFrag != null && lastFrag != shown) {
          trans.hide(lastFrag);
        }
      }
      trans.show(shown);
    }
    trans.commitAllowingStateLoss();
  }

  /**
   * Returns true when the input should be rejected: for an empty field, after showing a toast with
   * the tip resource, and also for a null field, without a toast. False means the field holds
   * text.
   */
  public static boolean rejectIfEmpty(Activity activity, EditText editText, String tip) {
    if (editText == null) {
      return true;
    }
    String text = editText.getText().toString();
    if (!TextUtils.isEmpty(text)) {
      return false;
    }
    Toast.makeText(activity, ResourceUtils.getString(activity, tip), Toast.LENGTH_SHORT).show();
    return true;
  }

  public static void syncCheckBox(CheckBox box) {
    if (box == null) {
      return;
    }
    boolean shouldCheck = LoginStateManager.getInstance().isAgreed();
    if (box.isChecked() != shouldCheck) {
      box.setChecked(shouldCheck);
    }
  }


}
