package com.zendetec.lagu.despacito.versi.jawa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start and stop.
 */
public class BlinkTimer {

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, 500L);
    }
  };

  public BlinkTimer(Runnable task) {
    this.task = task;
  }

  public void start() {
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, 500L);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
