/*
 * Extends VideoView so that one optional listener hears of each start, pause and seek, always
 * after the base class has acted. It also keeps its own reference to the MediaController it was
 * given, so code in the package can read it back.
 */
package in.gartatix.play;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/* A VideoView that tells its listener of play, pause and seek */
public class CustomVideoView extends VideoView {

    /**
     * When null, playback works as in a plain VideoView and no callbacks are made.
     */
    private PlayPauseListener mListener;
    private MediaController mMediaController;

    interface PlayPauseListener {
        void onPlay();
        void onPause();
        void onSeek(int where);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        mMediaController = controller;
    }

    MediaController getMediaController() {
        return mMediaController;
    }

    @Override
    public void start() {
        // The listener runs after super.start(), so it sees playback already started.
        super.start();
        if (mListener != null)
            mListener.onPlay();
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null)
            mListener.onPause();
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        // The listener gets the same position in milliseconds that was passed to seekTo.
        if (mListener != null)
            mListener.onSeek(msec);
    }
}
