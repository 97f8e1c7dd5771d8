/*
 * Wraps an android.os.CountDownTimer so a countdown can be paused and resumed: each tick stores
 * the time left in remaining, and pause discards the timer so the next start builds a new one from
 * that value. Subclasses supply onTick and onFinish, and the finished and cancelled flags record
 * how the countdown ended.
 */
package app.ad.listener;

import android.os.CountDownTimer;

public abstract class ProgressTimer {
    private long remaining = 0;
    private long interval = 0;
    private CountDownTimer timer = null;
    private boolean finished = false;
    private boolean cancelled = false;

    ProgressTimer(long time, long interval) {
        remaining = time;
        this.interval = interval;
    }

    private void createTimer() {
        // remaining changes only on ticks, so a pause between ticks resumes from the last tick's
        // value, up to one interval more than the time actually left.
        timer = new CountDownTimer(remaining, interval) {
            @Override
            public void onTick(long remaining) {
                ProgressTimer.this.remaining = remaining;
                ProgressTimer.this.onTick(remaining);
            }

            @Override
            public void onFinish() {
                ProgressTimer.this.onFinish();
                // finished is set after the subclass callback, so isFinished still returns false
                // inside onFinish.
                finished = true;
            }
        };
    }

    /**
     * Unlike pause, this keeps the timer object, so a later start restarts it from the full time
     * it was created with rather than from remaining.
     */
    final void cancel() {
        if (timer != null) {
            timer.cancel();
        }

        finished = false;
        cancelled = true;
    }

    /**
     * Stops the countdown but keeps what remains of it; the next start() counts down from there.
     */
    void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    void markFinished() {
        finished = true;
    }

    boolean isFinished() {
        return finished;
    }

    void start() {
        if (timer == null) {
            createTimer();
        }

        timer.start();
        finished = false;
    }

    abstract void onFinish();

    abstract void onTick(long ms);
}
