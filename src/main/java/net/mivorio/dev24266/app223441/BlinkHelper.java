package net.mivorio.dev24266.app223441;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkHelper {

  private static final long PERIOD = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, PERIOD);
    }
  };

  public BlinkHelper(Runnable tick) {
    this.tick = tick;
  }

  /** Starts the ticks; a second start while running keeps the one loop. */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(loop, PERIOD);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(loop);
  }
}
