/*
 * Records a clip with the device camera for one effect, then passes that effect's id and source
 * video path on to FrameChooser. onCreate reads the effect id, minimal length and source path from
 * the launching intent and wires the record, flash and quality buttons; onStart opens the camera,
 * and the SurfaceHolder callbacks start and stop its preview. The first record tap runs
 * startRecording, which hands the unlocked camera to a MediaRecorder, mutes the system and music
 * streams and starts the one-second timer. A second tap or leaving the screen stops the recorder,
 * unmutes and moves on, and onStop releases the camera each time.
 */
package dalvitor.scary.movie.maker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.IOException;
import java.util.List;

public class CaptureVideoActivity extends BaseActivity implements SurfaceHolder.Callback
{
	private ViewGroup backgroundLayout;
	
	@Override
	protected void applyBackground()
	{
		((ScaryApp)getApplication()).setCachedBackground(backgroundLayout, R.drawable.capture_background);
	}

	private SurfaceHolder holder;
    private SurfaceView surfaceView;
	private Camera camera;
	private ImageView flashButton;
	private ViewGroup flashLayout;
	private ImageView qualityButton;
	private ViewGroup qualityLayout;
	private TextView timeText;
	private TextFitTextView waitText;
	private LinearLayout timeLayout;
	private AdView adView;
	private boolean recording = false;

	private MediaRecorder recorder;
	private String sourceVideoPath;
	private Effect effect;
	private int minimalLength;
	
	private ImageView startButton = null;
	private int elapsedSeconds = 0;
	private Handler handler = new Handler();
	private boolean flashOn = false;
	private boolean highQuality = true;
	public int status = 0;
	
	/**
	 * The label reads elapsed/minimal as mm:ss/mm:ss; for example 75 elapsed seconds with a
	 * minimal length of 30 gives "01:15/00:30".
	 */
	private void updateTimeText(int elapsedSeconds) {
		timeText.setText(String.format("%02d:%02d", elapsedSeconds/60,elapsedSeconds%60)+"/" +
		String.format("%02d:%02d", minimalLength/60,minimalLength%60));
	}
	
	private void showWaitCountdown(int secondsLeft)
	{
		waitText.setText("Wait "+secondsLeft+"s");
	}
	
	/**
	 * Ticks once a second from the start of recording. It updates the clock and the "Wait" hint
	 * until it is removed in stopRecording or onStop.
	 */
	private Runnable timerTask = new Runnable(){
        public void run() 
        {
        	// Every record tap disables the button, so after a start it accepts the stop tap only
        	// once this first tick has run, one second later.
        	startButton.setClickable(true);
        	// With a minimal length of 5, ticks 1 to 4 show "Wait 4s" down to "Wait 1s", and tick
        	// 5 clears and hides the hint.
        	elapsedSeconds = recording ? elapsedSeconds+1 : 0;
			updateTimeText(elapsedSeconds);
			if (elapsedSeconds >= minimalLength)
			{
				waitText.setText("");
				waitText.setVisibility(View.INVISIBLE);
			}
			else
				showWaitCountdown(minimalLength-elapsedSeconds);
			// The task reposts itself, so it keeps ticking until one of the removeCallbacks calls
			// cancels it.
			handler.postDelayed(this, 1000);
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set and backgroundLayout found before super.onCreate, so applyBackground
		// has a view to use from then on.
		setContentView(R.layout.shoot);
		backgroundLayout = (ViewGroup)findViewById(R.id.capture_backgroundLayout);
		super.onCreate(savedInstanceState);
		
		adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID_CAPTURE", AdSize.BANNER_320_50);
		
		RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.relative_l);
		main_layout.addView(adView);
		adView.loadAd();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras must not be null here; Bundle.getInt gives 0 for a missing key, so a missing
		// minimal length means the wait hint disappears on the first tick.
		int effectId = extras.getInt("effectId");
		effect = Consts.effects.get(effectId);
		minimalLength = extras.getInt("minimalLength");
		sourceVideoPath = extras.getString("source_video_filepath");
		
		timeLayout = (LinearLayout) findViewById(R.id.capture_timeLayout);
		timeText = (TextView) findViewById(R.id.capture_timeText);
		
		startButton = (ImageView) findViewById(R.id.capture_start);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d("record_button_click" ,"click");
				// Disabled straight away so that a double tap cannot start or stop the recorder
				// twice.
				startButton.setClickable(false);
				if (recording)
				{
					recording = false;
					startButton.setImageResource(R.drawable.capture_rec_on2);
					stopRecording();
				}
				else
				{
					// A failed start is logged and the recorder released; the camera preview and
					// sound come back and the screen stays ready for another try.
					try
					{
						startRecording();
					}
					catch (Exception e)
					{
						Log.i("CaptureVideoActivity","Problem Start" + e.getMessage());
						recorder.release();
						camera.lock();
						camera.startPreview();
						unmuteSound();
						startButton.setClickable(true);
						return;
					}
					// The clock and hint are filled in at once, because the first timer tick only
					// comes one second later.
					updateTimeText(0);
					showWaitCountdown(minimalLength);
					
					recording = true;
					startButton.setImageResource(R.drawable.capture_record_ongoing);
					AnimationDrawable rec = (AnimationDrawable) startButton.getDrawable();
					rec.start();
					// Flash and quality stay disabled for the rest of this screen, since every
					// stop path ends in openFrameChooser, which finishes it.
					flashLayout.setClickable(false);
					qualityLayout.setClickable(false);
				}
			}
		});
		
		waitText = (TextFitTextView)findViewById(R.id.capture_wait_text_new);
		waitText.setMaxLines(1);
		waitText.setMaxSize(Dungeons.pixelsToSp(R.dimen.shoot_wait_text_new, this));
		
		flashButton = (ImageView) findViewById(R.id.capture_flash);
		flashLayout = (ViewGroup) findViewById(R.id.capture_flashLayout);
		flashLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Camera.Parameters param = camera.getParameters();
					// The state flips first; torch mode keeps the light on through the preview and
					// the recording.
					flashOn = !flashOn;
					if (!flashOn)
					{
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						flashButton.setImageResource(R.drawable.capture_flash_off);
					}
					else
					{
						param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						flashButton.setImageResource(R.drawable.capture_flash_on);
					}
					camera.setParameters(param);
					// The preview is restarted after the new parameters are applied.
					camera.startPreview();
				}
				catch (Exception e)
				{
					Log.e("CaptureVideoActivity", "Exception while changing flash mode", e);
				}
			}
		});
		
		qualityButton = (ImageView) findViewById(R.id.capture_quality);
		qualityLayout = (ViewGroup) findViewById(R.id.capture_qualityLayout);
		qualityLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only the icon changes here; the setting is read at the next startRecording.
				highQuality = !highQuality;
				if (highQuality)
				{
					qualityButton.setImageResource(R.drawable.capture_quality_high);
				}
				else
				{
					qualityButton.setImageResource(R.drawable.capture_quality_low);
				}
			}
		});

		surfaceView = (SurfaceView)findViewById(R.id.surface_camera);
		holder = surfaceView.getHolder();
		// Push buffers are what camera preview needs on older platform versions; newer versions
		// set this type on their own.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// openCamera returns null on failure; surfaceCreated then shows a message and closes the
		// screen.
		camera = openCamera();
		if (camera != null)
		{
			try
			{
				// The surface may not exist yet at this point; surfaceCreated binds the holder
				// again and starts the preview.
				camera.setPreviewDisplay(holder);
			}
			catch (IOException e)
			{
				Log.e("CaptureVideoActivity", "IOException caused by setPreviewDisplay()", e);
			}
		}
	}
	
	@Override
	public void onStop()
	{
		// Leaving the screen mid-recording stops and keeps the clip, unmutes the sound muted in
		// startRecording, then moves on to the frame chooser.
		if (recording && recorder!=null)
		{
			recorder.stop();
			recorder.release();
			unmuteSound();
			handler.removeCallbacks(timerTask);
			openFrameChooser();
		}
		// The camera is released on every stop so other apps can use it, and onStart opens it
		// again.
		if (camera != null)
		{
			camera.release();
			camera = null;
		}
		super.onStop();
	}
	
	/**
	 * Camera.open opens the first back-facing camera; null comes back when there is none or when
	 * opening throws.
	 */
	private synchronized Camera openCamera()
	{
		Camera c = null;
		try
		{
			c = Camera.open();
		}
		catch (Exception e)
		{
			Log.e("CaptureVideoActivity", "Exception while opening camera", e);
		}
		return c;
	}
	
	/**
	 * Stops the recording, restores the preview and sound, and opens the frame chooser.
	 */
	public void stopRecording()
	{
		//Stop the recording
		recorder.stop();
		recorder.release();
		recorder = null;
		// lock takes the camera back from the recorder before preview resumes; recording is
		// already false, so the onStop that follows finish skips its recorder branch.
		camera.lock();
		camera.startPreview();
		unmuteSound();
	    handler.removeCallbacks(timerTask);
        openFrameChooser();
	}

	/**
	 * Undoes the muting done in startRecording; it is called on stop, on leaving the screen and on
	 * a failed start.
	 */
	private void unmuteSound()
	{
		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	public void openFrameChooser()
	{
		Intent openFrameChooserActivity = new Intent(getApplication(), FrameChooser.class);
		// CLEAR_TOP together with finish() keeps this screen out of the back stack.
		openFrameChooserActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openFrameChooserActivity.putExtra("effectId", effect.getId());
		openFrameChooserActivity.putExtra("source_video_filepath", sourceVideoPath);
		startActivity(openFrameChooserActivity);
		finish();
	}

	/**
	 * Writes the chosen width and height into size[0] and size[1]. getSupportedVideoSizes exists
	 * from Honeycomb on and returns null when video uses the preview sizes, hence the fallback.
	 * For 1280x720, 720x480 and 640x480 the pick is 720x480, because width is compared first and
	 * height only breaks ties. If nothing fits, for example only 1920x1080, the first listed size
	 * is used.
	 */
	@SuppressLint("NewApi")
	private void chooseVideoSize(Camera camera, int[] size)
	{
		int bestWidth = 0;
		int bestHeight = 0;
		List<Camera.Size> sizes = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			sizes = camera.getParameters().getSupportedVideoSizes();
		if (sizes == null)
			sizes = camera.getParameters().getSupportedPreviewSizes();
		for (Camera.Size s : sizes)
		{
			// largest size not exceeding 720x480
			if (s.width <= 720 && s.height <= 480)
			{
				if (s.width > bestWidth || (s.width == bestWidth && s.height > bestHeight))
				{
					bestWidth = s.width;
					bestHeight = s.height;
				}
			}
		}
		if (bestWidth == 0 || bestHeight == 0)
		{
			bestWidth = sizes.get(0).width;
			bestHeight = sizes.get(0).height;
		}
		Log.d("CVA getHQRes", "width="+bestWidth+", height="+bestHeight);
		size[0] = bestWidth;
		size[1] = bestHeight;
	}
	
	//Start record
	protected void startRecording() throws IOException
	{  
		// MediaRecorder needs this order: camera and sources, then format and encoders, then
		// output file and preview, then prepare and start. The camera must stop its preview and be
		// unlocked before setCamera.
		recorder = new MediaRecorder();
		
		int[] size = new int[2];//width, height
		chooseVideoSize(this.camera, size);
		
		camera.stopPreview();
		camera.unlock();
		recorder.setCamera(camera);
      	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      	recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      	// A low-quality profile sets format, encoders, size and bit rates in one call, so the size
      	// from chooseVideoSize is not used. In high quality the video bit rate is capped at
      	// 3,000,000 bps; a 12 Mbps profile therefore records at 3 Mbps.
      	if (!highQuality)
      	{
      		recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
      	}
      	else
      	{
      		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
      		recorder.setAudioEncodingBitRate(profile.audioBitRate);
      		recorder.setAudioChannels(profile.audioChannels);
      		recorder.setAudioSamplingRate(profile.audioSampleRate);
      		recorder.setVideoEncodingBitRate(Math.min(3*1000*1000, profile.videoBitRate));
      		recorder.setOutputFormat(profile.fileFormat);
      		recorder.setAudioEncoder(profile.audioCodec);
      		recorder.setVideoEncoder(profile.videoCodec);
      		recorder.setVideoSize(size[0], size[1]);
      	}
      	recorder.setOutputFile(Consts.getRecordedMovieFile(this).getAbsolutePath());
      	recorder.setPreviewDisplay(holder.getSurface());
      	recorder.prepare();

		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	    // Muting happens after prepare and before start, so a failed prepare leaves the sound
	    // untouched.
	    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
	    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		timeLayout.setVisibility(View.VISIBLE); 
		waitText.setVisibility(View.VISIBLE);
		recorder.start();
	    // Pending ticks are cleared before the new post, so only one timer chain runs at a time.
	    handler.removeCallbacks(timerTask);
	    handler.postDelayed(timerTask, 1000);
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
	}

	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		if (camera != null)
		{
			try
			{
				// Failure to stop is ignored because the preview may not be running yet.
				camera.stopPreview();
			}
			catch (Exception e)
			{
			}
			try
			{
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			}
			catch (Exception e)
			{
				Log.e("CaptureVideoActivity", "Error starting camera preview", e);
			}
		}
		else
		{
			// Without a camera the screen cannot work, so it shows a message and closes.
			Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		if (camera != null)
		{
			try
			{
				camera.stopPreview();
			}
			catch (Exception e)
			{
				Log.e("CaptureVideoActivity", "surfaceDestroyed exception: " , e);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is swallowed while recording, so a clip ends only through the record button or by
		// leaving the screen, which onStop handles.
		if (recording && keyCode == KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyDown(keyCode, event);
	}
}
