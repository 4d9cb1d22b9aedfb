package com.elvezo.momolandtopsong;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner posts runnable to start the chain
 * and removes it from handler to stop it.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
