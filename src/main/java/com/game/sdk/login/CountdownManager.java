/*
 * Keeps named countdowns, counted in seconds, in one synchronized map. A single daemon Timer
 * advances them every 1000 ms from the moment the lazily built singleton is created. Each tick
 * lowers every countdown by one. It either calls onTick or, on reaching zero, removes the entry
 * and calls onExpired, so listeners run on the Timer thread, not the UI thread. Callers either
 * poll get(key) for the remaining seconds or pass a listener.
 */
package com.game.sdk.login;

import android.text.TextUtils;

import com.game.sdk.common.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class CountdownManager {

  private static CountdownManager instance;

  private Map<String, Countdown> countdowns;

  private TimerTask timerTask;

  private Timer timer;

  public interface CountdownListener {
    void onTick(Countdown countdown);

    void onExpired();
  }

  private static final CountdownListener noOpListener = new CountdownListener() {
    @Override
    public void onTick(Countdown countdown) {
    }

    @Override
    public void onExpired() {
    }
  };

  private CountdownManager() {
    countdowns = Collections.synchronizedMap(new HashMap<String, Countdown>());
    timer = new Timer(true);
    timerTask = new TimerTask() {
      @Override
      public void run() {
        tick();
      }
    };
    timer.schedule(timerTask, 0, 1000);
  }

  private void tick() {
    try {
      // Iterates over a copy, so entries added or removed during the loop by listeners or other
      // threads cannot break it.
      List<Countdown> list = new ArrayList<>(countdowns.values());
      for (Countdown countdown : list) {
        // start(key, 3) gives 2 and 1 via onTick, and the third tick removes it and calls
        // onExpired; because ticks are already running, it lasts between two and three seconds.
        if (countdown.remaining.decrementAndGet() <= 0) {
          countdowns.remove(countdown.key);
          countdown.listener.onExpired();
        } else {
          countdown.listener.onTick(countdown);
        }
      }
    } catch (Exception ex) {
      Log.e("XSDK", "global timer task failed.", ex);
    }
  }

  public static synchronized CountdownManager getInstance() {
    if (instance != null) {
      return instance;
    }
    instance = new CountdownManager();
    return instance;
  }

  public Countdown get(String key) {
    if (countdowns.containsKey(key)) {
      return countdowns.get(key);
    }
    return null;
  }

  public void start(String key, int seconds) {
    if (TextUtils.isEmpty(key)) {
      Log.e("XSDK", "record left secs failed. key cannot be null or empty");
      return;
    }
    if (seconds <= 0) return;

    Countdown countdown = countdowns.get(key);
    if (countdown != null) {
      // Restarting an existing key only resets remaining; its listener and its seconds field stay
      // as they were.
      countdown.remaining.set(seconds);
      return;
    }

    countdowns.put(key, new Countdown(key, seconds, noOpListener));
  }

  public void start(String key, int seconds, CountdownListener countdownListener) {
    if (TextUtils.isEmpty(key) || countdownListener == null) {
      Log.e("XSDK", "delay run failed. key and runTask cannot be null or empty");
      return;
    }
    // A duplicate key is replaced without telling the old listener, and seconds of 0 or less
    // expire immediately on the caller's thread.
    if (countdowns.containsKey(key)) {
      Log.w("XSDK", "delay already in map.");
      countdowns.remove(key);
    }
    if (seconds <= 0) {
      countdownListener.onExpired();
      return;
    }

    countdowns.put(key, new Countdown(key, seconds, countdownListener));
  }

  public static class Countdown {
    public String key;

    public int seconds;

    public AtomicInteger remaining;

    public CountdownListener listener;

    public Countdown(String key, int seconds, CountdownListener countdownListener) {
      this.key = key;
      this.seconds = seconds;
      this.remaining = new AtomicInteger(seconds);
      this.listener = countdownListener;
    }

    public int getRemaining() {
      return remaining.get();
    }
  }
}
