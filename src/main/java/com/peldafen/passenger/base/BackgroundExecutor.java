/*
 * Runs tasks either on a shared pool of two threads or on the main thread through one main-looper
 * Handler. Delayed background tasks wait on that Handler and then move to the pool, which is why
 * cancel can still remove them while they wait.
 */
package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * At most two tasks run at the same time, and further ones queue behind them.
     */
    static Executor defaultExecutor = Executors.newFixedThreadPool(2);

    public static void cancel(Runnable runnable) {
        if (sHandler != null) {
            sHandler.removeCallbacks(runnable);
            if (runnable != null) {
                sHandler.removeCallbacksAndMessages(runnable); // the delayed wrapper of runnable
            }
        }
    }

    public static void executeOnBackground(Runnable runnable) {
        defaultExecutor.execute(runnable);
    }

    public static void executeOnMainThread(Runnable runnable) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        // When the caller is already on the main thread, the runnable runs inline and finishes
        // before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }

    public static void executeOnBackground(Runnable runnable, long delay) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        // Passing runnable as the token lets cancel remove the waiting wrapper before it moves to
        // the pool.
        sHandler.postAtTime(() -> executeOnBackground(runnable), runnable, SystemClock.uptimeMillis() + delay);
    }

    public static void executeOnMainThread(Runnable runnable, long delay) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.postDelayed(runnable, delay);
    }

}
