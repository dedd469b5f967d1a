/*
 * Calls every registered listener from a background Timer, first after one second and then every
 * 15 seconds, but only on ticks where the counter is divisible by _divideByCounter.
 */
package in.gartatix.play;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

class CCustomTimer {

    private Timer mTimer;
    private HashMap<String, TickListener> mAllListeners;
    private long tickCounter = 20;
    private int _divideByCounter = 1;

    void set_divideByCounter(int _divideByCounter) {
        this._divideByCounter = _divideByCounter;
    }

    interface TickListener {
        void onTick();
    }

    CCustomTimer() {
        mTimer = new Timer();
        mAllListeners = new HashMap<>();
    }

    void start() {
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The counter starts at 20: with a divisor of 4, ticks 20, 24 and 28 fire, once a
                // minute, while a divisor of 3 first fires on the second tick; a divisor of 0
                // throws on the timer thread.
                if (0 == tickCounter++ % _divideByCounter)
                    for (TickListener tl : mAllListeners.values()) {
                        tl.onTick();
                    }
            }
        }, 1000, 1000 * 15);
    }

    void stop() {
        // A cancelled Timer cannot be scheduled again, so calling start after stop throws
        // IllegalStateException.
        mTimer.cancel();
    }

    void setTickListener(TickListener listener, String activityName) {
        // Listeners are keyed by name, so registering under a name already in use replaces the
        // earlier listener.
        mAllListeners.put(activityName, listener);
    }

    void removeTickListener(String id) {

        mAllListeners.remove(id);
    }

}
