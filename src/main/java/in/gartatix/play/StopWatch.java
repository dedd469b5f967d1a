/*
 * Measures wall-clock time across pauses by adding each finished running segment to
 * cumulativeMilliseconds and reporting the total in whole seconds.
 */
package in.gartatix.play;

class StopWatch {

    private long startTime = 0;
    private long endTime = 0;
    private long cumulativeMilliseconds = 0;

    private StopWatchState currentState = StopWatchState.STOPPED;

    enum StopWatchState {
        RUNNING,
        PAUSED,
        STOPPED
    }

    void start() {
        if (StopWatchState.RUNNING != currentState) {
            // Starting from paused or stopped discards any accumulated time; calling start while
            // already running does nothing.
            cumulativeMilliseconds = 0;

            startTime = System.currentTimeMillis();
            currentState = StopWatchState.RUNNING;
        }
    }

    void stop() {
        if (StopWatchState.RUNNING == currentState) {
            endTime = System.currentTimeMillis();
        }

        currentState = StopWatchState.STOPPED;
    }

    void pause() {
        if (StopWatchState.RUNNING == currentState) {
            cumulativeMilliseconds += (System.currentTimeMillis() - startTime);

            // Zeroing both ends means a read while paused returns only the accumulated time.
            endTime = 0;
            startTime = 0;

            currentState = StopWatchState.PAUSED;
        }
    }

    void resume() {
        if (StopWatchState.PAUSED == currentState) {
            startTime = System.currentTimeMillis();
        }

        currentState = StopWatchState.RUNNING;
    }

    //elapsed time in seconds
    long getElapsedTimeSecs() {
        if (StopWatchState.RUNNING == currentState) {
            // Reading a running watch stops it, so the next read returns the same value. Division
            // truncates: run 3000 ms, pause, resume and run 1500 ms more, and the total of 4500 ms
            // reads as 4.
            stop();
        }
        return ((endTime - startTime + cumulativeMilliseconds) / 1000);
    }
}
