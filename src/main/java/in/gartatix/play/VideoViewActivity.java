/*
 * Plays one content file through a local HTTP server that this activity starts, and records watch
 * position and watch time through the database and stopwatch held by MainActivity. onCreate takes
 * the file from the launching intent, or from the saved state when the activity is re-created. It
 * then starts the server on a random port, registers the file under a random code and points the
 * VideoView at a localhost URL carrying that code. onStart and onStop work as a pair: they start
 * and stop serving, the stopwatch and the tick listener, and onStop stores the resume position and
 * played seconds. For files that ask for interstitials, a timer tick shows the file's token ID at
 * a random spot while playback is not paused.
 */
package in.gartatix.play;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import in.gartatix.httpserv.CGartatixServer;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CWatchData;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class VideoViewActivity extends Activity implements
		CCustomTimer.TickListener {

	/**
	 * Bundle keys; VIDEOFILE is also the intent extra key the launcher uses to pass the file.
	 */
	private static final String VIDEOFILE = "vidfile";
	private static final String VIDEOPOS = "vidpos";
	private static final String VIDEOPLAYING = "vidplaying";

	private static final String TAG = "VideoViewActivity-gartatix";
	CustomVideoView vvMain;
	/**
	 * Static, so every instance shares these two objects; ToggleFullScreen compares by identity,
	 * so the view must hold one of them for toggling to alternate.
	 */
	private static RelativeLayout.LayoutParams mrlpvFullScreen = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
	private static RelativeLayout.LayoutParams mrlpvNormal = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);

	View mDecorView;
	int mCurrentPos = 0;
	/**
	 * Defaults to true so a fresh start plays at once; onPause and the saved state overwrite it.
	 */
	boolean mIsPlaying = true;
	/**
	 * Set by the play/pause listener; while true, onTick shows no token toast.
	 */
	boolean mPausePopup;
	Toast mToast;
	/**
	 * Placeholder sizes until onCreate computes real pixels; onTick needs both above 80 for its
	 * random inset.
	 */
	int mPixelWidth = 240;
	int mPixelHeight = 240;
	Random mRandom = new Random();
	Handler mHandler = new Handler();
	CGartatixServer mServer;
	int mServerPort;

	CContentFile mVideoFile;

	/**
	 * Any layout params other than the shared normal object, such as ones from the inflated
	 * layout, count as full screen, so the first toggle then sets normal.
	 */
	public static void ToggleFullScreen(VideoView vv) {
		RelativeLayout.LayoutParams rlpvActive;
		rlpvActive = (RelativeLayout.LayoutParams) vv.getLayoutParams();
		vv.setLayoutParams((rlpvActive == mrlpvNormal ? mrlpvFullScreen
				: mrlpvNormal));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CWatchData pw;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoview);
		Intent i = getIntent();
		CContentFile vf = null;
		if (i != null) {
			vf = (CContentFile) i.getSerializableExtra(VIDEOFILE);
		}
		if (vf != null) {
			// Start of a new instance
			mVideoFile = vf;
			// getIntent returns the same intent when the activity is re-created, so without
			// clearing it a rotation would reload the stored position and repeat the toast instead
			// of using the saved state.
			i.putExtra(VIDEOFILE, (Serializable) null); // Forget video
			pw = MainActivity.mSQlite.getWatchData(vf.get_videoGUID(),
					vf.get_package(),vf.get_videoName(), vf.get_videoDuration());
			mCurrentPos = pw.get_lastPlayPos();
			// Minutes are rounded, e.g. 150 s watched gives 3; with a 3600 s quota and 1500 s
			// watched the balance reads 35 of 60.
			String sh = String.format(Locale.ENGLISH,
					"%s%n%nViewed %d times, %d minutes watched.%s%s",
					vf.get_videoName(), pw.get_views(),
					Math.round(pw.get_watchTime() / 60.0f),
					vf.is_showExpiry() ? String.format(Locale.ENGLISH,
							"%n%nPackage expires in %d days",
							vf.get_packageExpiry()) : "",
					vf.get_watchTimeQuotaSeconds() > 0 ? String.format(
							Locale.ENGLISH,
							"%n%nBalance watch miniutes %d of %d allowed.",
							Math.round((vf.get_watchTimeQuotaSeconds() - pw.get_watchTime()) / 60.0f),
							Math.round(vf.get_watchTimeQuotaSeconds() / 60.0f)) : "");
			// Divisor 1 when the file reports a fast system timer, otherwise 2; set only for files
			// that show interstitials.
			if (mVideoFile.is_showInterstitial()) {
				MainActivity.mTimer.set_divideByCounter(vf.is_isSystemTimerFast() ? 1
						: 2);
			}
			Toast.makeText(this, sh, Toast.LENGTH_LONG).show();
		} else {
			// Restore from the saved instance state.
			if (savedInstanceState != null) {
				mVideoFile = (CContentFile) savedInstanceState
						.getSerializable(VIDEOFILE);
				mCurrentPos = savedInstanceState.getInt(VIDEOPOS, 0);
				mIsPlaying = savedInstanceState.getBoolean(VIDEOPLAYING, true);
			}
		}
		Random r = new Random();
		// nextInt(15001) yields 0..15000, so the port falls in 50000..65000.
		mServerPort = r.nextInt(15001) + 50000;
		startServer();
		vvMain = findViewById(R.id.vvMain);
		mrlpvFullScreen.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mrlpvFullScreen.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mrlpvFullScreen.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mrlpvFullScreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mrlpvFullScreen.addRule(RelativeLayout.CENTER_IN_PARENT);
		mrlpvNormal.addRule(RelativeLayout.CENTER_IN_PARENT);
		Log.d(TAG, "Created!");
		makeSecure();
		// Converts dp to pixels as dp * densityDpi / 160, e.g. 640 dp at 480 dpi gives 1920 px.
		mPixelHeight = getResources().getConfiguration().screenHeightDp
				* getResources().getDisplayMetrics().densityDpi / 160;
		mPixelWidth = getResources().getConfiguration().screenWidthDp
				* getResources().getDisplayMetrics().densityDpi / 160;
		MediaController mc = new MediaController(this);
		// Bottom padding of a quarter of the screen height lifts the controller away from the
		// bottom edge.
		mc.setPadding(0, 0, 0, mPixelHeight / 4);
		vvMain.setMediaController(mc);
		// Pausing also pauses the stopwatch, so only playing time reaches the saved watch seconds.
		vvMain.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

			@Override
			public void onPlay() {
				mPausePopup = false;
				MainActivity.mStopWatch.resume();
			}

			@Override
			public void onPause() {
				mPausePopup = true;
				MainActivity.mStopWatch.pause();
			}

			@Override
			public void onSeek(int where) {
			}

		});
		// Finishing on completion leads to onStop, which saves watch time; a position near the end
		// falls outside the resume-save window.
		vvMain.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "media ended event");
				finish();
			}
		});
		// Maps what and extra to readable names and shows them in a toast posted to the main
		// handler; returning false leaves the error not handled by this listener.
		vvMain.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String msg = "";
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					msg = "MEDIA_ERROR_UNKNOWN: ";
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					msg = "MEDIA_ERROR_SERVER_DIED: ";
					break;
				default:
					msg = "MEDIA_ERROR_UNLISTED: ";
					break;
				}
				switch (extra) {
				case MediaPlayer.MEDIA_ERROR_IO:
					msg += "MEDIA_ERROR_IO";
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					msg += "MEDIA_ERROR_MALFORMED";
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					msg += "MEDIA_ERROR_TIMED_OUT";
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					msg += "MEDIA_ERROR_UNSUPPORTED";
					break;
				default:
					msg += "MEDIA_ERROR_UNLISTED";
					break;
				}
				final String finalMsg = msg;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(VideoViewActivity.this, finalMsg,
								Toast.LENGTH_LONG).show();
					}
				});
				return false;
			}
		});

		// Built once and reused by every tick; the text is the file's token ID in the file's popup
		// color.
		mToast = new Toast(this);
		TextView tv = new TextView(this);
		tv.setTextColor(mVideoFile.get_popUpColor());
		tv.setText(mVideoFile.get_tokenID());
		mToast.setView(tv);
		mToast.setDuration(Toast.LENGTH_SHORT);
		// Needs the server from startServer and vvMain from findViewById, so it must stay after
		// both.
		setVideoFileToPlay();
		mDecorView = getWindow().getDecorView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape gets the full-screen params, any other orientation the normal ones; the pixel
		// sizes are recomputed for toast placement and controller padding.
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "Orientation NOT Landscape");
			vvMain.setLayoutParams(mrlpvNormal);
		} else {
			Log.d(TAG, "Orientation IS Landscape");
			vvMain.setLayoutParams(mrlpvFullScreen);
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mPixelWidth = newConfig.screenWidthDp * dm.densityDpi / 160;
		mPixelHeight = newConfig.screenHeightDp * dm.densityDpi / 160;
		vvMain.getMediaController().setPadding(0, 0, 0, mPixelHeight / 4);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Reapplied on each focus gain because the system clears the hidden-navigation state
			// when the user interacts with the screen.
			mDecorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void makeSecure() {
		// setSecure exists from API 17; it keeps the video surface out of screenshots and
		// non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			vvMain.setSecure(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the video file, the playback position (in milliseconds) and the
		// playing state that onPause captured to the instance state bundle.
		outState.putSerializable(VIDEOFILE, mVideoFile);
		outState.putInt(VIDEOPOS, mCurrentPos);
		outState.putBoolean(VIDEOPLAYING, mIsPlaying);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MainActivity.mStopWatch.start();
		mServer.startServingFiles();
		// mIsPlaying decides between playing and staying paused after a return from the
		// background.
		if (mIsPlaying) {
			vvMain.start();
		} else {
			vvMain.pause();
		}
		if (mVideoFile.is_showInterstitial()) {
			MainActivity.mTimer.setTickListener(this, TAG);
		}
		// The seek runs 1000 ms later on the main thread and uses mCurrentPos as it is at that
		// moment.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				vvMain.seekTo(mCurrentPos);
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int orientation = getResources().getConfiguration().orientation;
		vvMain.setLayoutParams(orientation == Configuration.ORIENTATION_LANDSCAPE ? mrlpvFullScreen
				: mrlpvNormal);
		Log.d(TAG, "onResume....");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captured here, before onSaveInstanceState and onStop read these fields.
		mCurrentPos = vvMain.getCurrentPosition();
		mIsPlaying = vvMain.isPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		vvMain.pause();
		mServer.stopServingFiles();
		if (mVideoFile.is_showInterstitial()) {
			MainActivity.mTimer.removeTickListener(TAG);
		}
		// For a 600 s video the window is 30000 to 540000 ms; a position of 120000 ms is stored as
		// 110000.
		if (mCurrentPos > 30000
				&& mCurrentPos < (mVideoFile.get_videoDuration() - 60) * 1000) {
			// Between 30 sec and total duration - 1 min.
			MainActivity.mSQlite.savePlayPos(mCurrentPos - 10000,
					mVideoFile.get_videoGUID()); // 10 sec before.
			Log.d(TAG, "mCurrentPos saved!");
		}

		MainActivity.mStopWatch.stop();
		// Played seconds are capped at the video duration, e.g. 700 s on the stopwatch for a 600 s
		// video stores 600.
		MainActivity.mSQlite.savePlaySeconds(Math.min(
				(int) MainActivity.mStopWatch.getElapsedTimeSecs(),
				mVideoFile.get_videoDuration()), mVideoFile.get_videoGUID(),
				mVideoFile.get_package());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopServer();
		Log.d(TAG, "Destroyed");
	}

	private void startServer() {
		// If both constructions fail, mServer stays null and later calls such as startServingFiles
		// dereference it.
		stopServer(); // If already running.
		try {
			mServer = new CGartatixServer(mServerPort);
		} catch (IOException e) {
			// The random port is in use: serve on a free one that the system picks.
			try {
				// Port 0 lets the system pick a free port; reading it back keeps the URL built in
				// setVideoFileToPlay in step.
				mServer = new CGartatixServer(0);
				mServerPort = mServer.getListeningPort();
			} catch (IOException e2) {
				mServer = null;
			}
		}
	}

	private void stopServer() {
		if (mServer != null) {
			mServer.stopServingFiles();
			mServer.stopServer();
			// Nulling the field makes a second call, such as startServer followed by onDestroy, do
			// nothing.
			mServer = null;
		}
	}

	private void setVideoFileToPlay() {
		SecureRandom r = new SecureRandom();
		// Range is 50000 to Integer.MAX_VALUE - 1, with no overflow; the server is told this code
		// with the path, package and size.
		int code = r.nextInt(Integer.MAX_VALUE - 50000) + 50000;
		mServer.setFileToPlay(mVideoFile.get_absolutePath(),
				code,
				mVideoFile.get_package(),
				mVideoFile.get_videoSize());
		vvMain.setVideoURI(Uri.parse(String.format(Locale.ENGLISH,
				"http://localhost:%d?x=%d", mServerPort, code)));
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		// Back closes the player, which runs onStop's saving; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_back:
			finish();
			break;
		case R.id.menu_togglefullscreen:
			ToggleFullScreen(vvMain);
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	// Menu

	// Interstitial
	@Override
	public void onTick() {
		// The toast is posted to the handler created on the main thread, since the tick may arrive
		// on another thread.
		if (!mPausePopup && mVideoFile.is_showInterstitial()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Offsets fall in 40..width-41 and 40..height-41, e.g. 40..1039 for a 1080 px
					// width.
					mToast.setGravity(Gravity.START | Gravity.TOP,
							mRandom.nextInt(mPixelWidth - 80) + 40, // 40 inset
							mRandom.nextInt(mPixelHeight - 80) + 40); // 40 inset
					mToast.show();
				}

			});
		}
	}
	// Interstitial

}
