/*
 * Holds an ordered list of ActivityListener objects and forwards host activity events to each one
 * in list order; listenerCount reports how many are held. Every dispatch method iterates the same
 * ArrayList, so changing the list during a dispatch would break the loop.
 */
package com.game.sdk.login;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述: ActivityListener 事件 分发对象
 */
public class LifecycleDispatcher {

  private List<ActivityListener> listeners = new ArrayList<ActivityListener>();

  public void dispatchDestroy() {
    for (ActivityListener listener : listeners) {
      listener.onDestroy();
    }
  }

  /**
   * Passes the request code, result code and intent unchanged to every listener.
   */
  public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
    for (ActivityListener listener : listeners) {
      listener.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void dispatchStop() {
    for (ActivityListener listener : listeners) {
      listener.onStop();
    }
  }

  public void dispatchStart() {
    for (ActivityListener listener : listeners) {
      listener.onStart();
    }
  }

  public int listenerCount() {
    return listeners.size();
  }

}
