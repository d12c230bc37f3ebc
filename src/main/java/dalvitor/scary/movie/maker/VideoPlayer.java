/*
 * Plays one video file named by the "videopath" extra, with a banner ad, controls that a tap
 * toggles and that hide after 3 s, and buttons to play, pause, share and delete. The position and
 * playing state are saved in onPause and restored in onStart, and across configuration changes
 * they travel in a PlaybackState object. A screen-off broadcast clears screenWasOn, after which
 * onPause stops saving and onStart no longer resumes playback. When the video ends, the controls
 * and the resume image show, and the next tap on the player restarts it.
 */
package dalvitor.scary.movie.maker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;

public class VideoPlayer extends BaseActivity {

	private boolean wasPlaying;

	private int savedPosition;

	private ViewGroup backgroundLayout;

	@Override
	protected void applyBackground() {
		ScaryApp app = (ScaryApp) getApplication();
		app.setCachedBackground(backgroundLayout, R.drawable.player_background);
	}	
	
    /**
     * True only if the screen was on when onCreate ran; the receiver sets it false and nothing
     * here sets it back.
     */
    private boolean screenWasOn;
    
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	screenWasOn = false;
        }
    };
    
    @Override
    public void onStart() {
        super.onStart();
        // Seeks to the saved position first, then resumes only if the video was playing and the
        // screen was on; the hide timer starts 3 s later.
        videoView.seekTo(savedPosition);
        if (wasPlaying && screenWasOn) {
            startPlayback(false);
        }
        playerLayout.invalidate();
        handler.postDelayed(hideControlsTask, 3000);
    }
    
	@Override
	protected void onPause() {
		Log.d("onPause", "isPlaying?" + videoView.isPlaying());
	    if (screenWasOn) {
			Log.d("onPause", "saving");
	        wasPlaying = videoView.isPlaying();
	        if (wasPlaying) {
	            videoView.pause();
	        }
	        // After completion the position is saved as 0, so the next start replays from the
	        // beginning.
	        savedPosition = completed ? 0 : videoView.getCurrentPosition();
	    }
		
		super.onPause();
		Log.d("VideoPlayer", "onPause ended");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("VideoPlayer", "onStop ended");
	}
	
	@Override
	protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(screenOffReceiver);
		adView.destroy();
		super.onDestroy();
		Log.d("VideoPlayer", "onDestroy ended");
	}
	
	private AdView adView;
	private Handler handler = new Handler();

	boolean adsLoaded = false;
    int selectedIndex = 0;
    public int selectedCount = 0;

    private final Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
            // hide the playback controls
            controlLayout.setVisibility(View.GONE);
    		playerLayout.invalidate();
        }

    };	
	
    /**
     * Each down press toggles the controls, and showing them restarts the 3 s timer. Returning
     * true consumes the whole gesture.
     */
    private View.OnTouchListener playerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			if (controlLayout.getVisibility() == View.VISIBLE) {
    				controlLayout.setVisibility(View.GONE);
    			} else {
    				controlLayout.setVisibility(View.VISIBLE);
    				restartHideTimer();
    			}
    			playerLayout.invalidate();
            }
            return true;
        }
    };


    /**
     * Removing first keeps a single pending hide task, so each interaction pushes the hide 3 s
     * past the latest touch.
     */
    private void restartHideTimer(){
    	handler.removeCallbacks(hideControlsTask);
    	
        handler.postDelayed(hideControlsTask, 3000);
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		setContentView(R.layout.player);
		backgroundLayout = (ViewGroup) findViewById(R.id.player_backgroundLayout);
		super.onCreate(savedInstanceState);
        
		adView = new AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);

        RelativeLayout relative_adlayout = (RelativeLayout)findViewById(R.id.relative_player);
        relative_adlayout.addView(adView);

		adView.loadAd();
		
		extras = getIntent().getExtras();
		// Requires the launching intent to carry extras with a "videopath" string; the extras are
		// read without a null check.
		videoPath = extras.getString("videopath");

		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    registerReceiver(screenOffReceiver, screenOffFilter);
	    
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    if (pm.isScreenOn()) {
	        screenWasOn = true;
	    }
		
		// Check if we are recreating Activity due to rotation.
		PlaybackState ps = (PlaybackState) getLastCustomNonConfigurationInstance();
		// A retained state comes from a configuration change. A fresh start defaults to playing
		// from 0, so onStart begins playback.
		if (ps != null) {
			wasPlaying = ps.wasPlaying;
			savedPosition = ps.position;
		} else {
			wasPlaying = true;
			savedPosition = 0;
		}
        playerLayout = (ViewGroup) findViewById(R.id.relative_player);

		controlLayout = (ViewGroup) findViewById(R.id.player_controlLayout);
		resumeImage = (ImageView) findViewById(R.id.player_resumeImage);
		
		ImageView playButton = (ImageView) findViewById(R.id.play_imageView);
		playButton.setOnClickListener(playClickListener);
		
		ImageView stopButton = (ImageView) findViewById(R.id.stop_imageView);
		stopButton.setOnClickListener(stopClickListener);
		
		ImageView shareButton = (ImageView) findViewById(R.id.share_imageView);
		shareButton.setOnClickListener(shareClickListener);
		
		ImageView deleteButton = (ImageView) findViewById(R.id.delete_imageView);
		deleteButton.setOnClickListener(deleteClickListener);
		
		// Touches on the controls keep them visible by restarting the timer, and they are consumed
		// so they never reach the player's toggle.
		controlLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("controlLayout", "onTouch");
				restartHideTimer();
				return true;
			}

		});
		
		videoView = (VideoView) findViewById(R.id.video);
		videoView.setVideoPath(videoPath);
		playerLayout.setOnTouchListener(playerTouchListener);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				Log.d("onCompletion", "complete");
		        handler.removeCallbacks(hideControlsTask);
				controlLayout.setVisibility(View.VISIBLE);
				resumeImage.setVisibility(View.VISIBLE);
				completed = true;
				// After completion, the player's listener is replaced by one that restarts
				// playback on the next down press and then puts the toggle listener back.
				playerLayout.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
						Log.d("playerLayout", "onTouch");
		                if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                	startPlayback(true);
		                	playerLayout.setOnTouchListener(playerTouchListener);
		                }
		                
		                return true;
		            }
		        });
			}
		});
	}

	/** Holds objects between Activity recreations. */
	private static class PlaybackState {
		private boolean wasPlaying;
		private int position;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called on a configuration change; the next instance reads the object through
		// getLastCustomNonConfigurationInstance.
		PlaybackState ps = new PlaybackState();
		ps.wasPlaying = wasPlaying;
		ps.position = savedPosition;
		return ps;
	}


	/**
	 * Clears completed so that onPause saves the real position again; showControls also restarts
	 * the hide timer.
	 */
	private void startPlayback(boolean showControls) {
		resumeImage.setVisibility(View.GONE);
		if (showControls) {
			restartHideTimer();
		}
		completed = false;
		videoView.start();
	}

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startPlayback(true);
		}
	};

	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			restartHideTimer();
			// Only pauses, so the position is kept and Play continues from it.
			if(videoView.isPlaying()) {
				videoView.pause();
			}
		}
	};

	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			restartHideTimer();

			Intent iShare = new Intent(Intent.ACTION_SEND);
			iShare.setType("video/mpeg");
			iShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
			iShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			startActivity(Intent.createChooser(iShare, getString(R.string.share_dialog_title)));
		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
						
			restartHideTimer();

			videoView.stopPlayback();
			
			File file = new File(videoPath);
			
			// Only a successful delete rescans the path so media listings drop it, removes the
			// matching thumbnail and closes the player. If the delete fails, playback stays
			// stopped and the screen stays open.
			if (file.delete()) {
				MediaScannerConnection.scanFile(VideoPlayer.this, new String[] { file.getAbsolutePath() },
						new String[] { "video/*" }, null);
				
				// Drops the last four characters as the extension and appends ".jpg"; for example
				// "clip.mp4" gives "clip.jpg".
				String thumbFileName = file.getName().substring(0, file.getName().length() - 4) + ".jpg";
				File thumbFile = new File(Consts.getThumbsDir(VideoPlayer.this), thumbFileName);
				thumbFile.delete();
				
				finish();
			}
			
			restartHideTimer();
		}
	};

	private VideoView videoView;
	private ViewGroup playerLayout;
	private ViewGroup controlLayout;
	private ImageView resumeImage;

	private boolean completed;

	private Bundle extras;
	private String videoPath;

	@Override
	public void onBackPressed() {
		// With allowframechoosing set, FrameChooser is started with the same extras before this
		// activity finishes.
		boolean allowframechoosing = getIntent().getBooleanExtra("allowframechoosing", false);
		if (allowframechoosing) {
			Intent intent = new Intent(getApplicationContext(), FrameChooser.class);			
			intent.putExtras(getIntent());
			startActivity(intent);
		}
		
		super.onBackPressed();
	}
}
