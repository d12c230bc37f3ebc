/*
 * Shows the preview and unlock screen for one effect picked by the "effectId" extra. It plays a
 * bundled sample clip and offers ways to unlock the effect: a like, coins, or an in-app purchase
 * of this effect or of all effects. Once the effect can be used, it makes sure the effect's files
 * are on disk by downloading or unpacking its archive. It then asks for a source video from the
 * camera or gallery and passes its path to FrameChooser. Purchases, likes and acquired effects all
 * end in updateControls and setResult(1000), and the fields screenOn, playbackPosition and
 * downloadTask carry state across lifecycle callbacks and configuration changes.
 */
package dalvitor.scary.movie.maker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.getjar.sdk.License;
import com.getjar.sdk.a_2;
import com.getjar.sdk.b_2;
import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Dungeons extends LikeActivity implements View.OnClickListener
{
	/**
	 * The id "all" marks every effect as bought; any other id marks only that one effect.
	 */
	private void purchaseItem(String itemId)
	{
		if(itemId.equals("all"))
		{
			Consts.setAllEffectsBought(this, true);
		}
		else
		{
			Consts.setEffectBought(this, itemId, true);
		}
	}
	
	@Override
	protected void onLikeRecorded()
	{
		// Passing true hides the buy layout whatever the effect's state, and result code 1000 is
		// returned to the caller when this screen finishes.
		updateControls(true);
		setResult(1000);
	}
	
	public void onEffectAcquired()
	{
		// Unlike onLikeRecorded, this asks the effect itself whether it is now available.
		updateControls(effect.isAvailable(this));
		setResult(1000);
		
		Toast.makeText(this,"Effect aquired: "+effect.getFileName(),Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The same working file receives a copied video and is deleted again at each result below,
		// so a stale copy never survives a new pick.
		final File file = Consts.getMovieDir(this);
		
		switch(requestCode)
		{
			// Code 1234 comes from the gallery chooser and 1235 from the camera intent; both
			// return the picked video as data.getData().
			case 1234:
			case 1235:
				file.delete();
				
				if(resultCode == RESULT_OK && data != null)
				{
					Uri videoUri = data.getData();
					String videoPath = null;
					if(videoUri != null) {
						videoPath = FileHelper.getPathFromUri(this, videoUri);
					}
					
					Log.i("VideoEditor", "videoUri=" + videoUri + ", videoPath=" + videoPath);
					
					//If we have access to the video file then we can start frame choosing quickly
					if(videoPath == null || !isWriteExternalPermissionGranted()) {
						try
						{
							copyUriToFile(videoUri, file);
							videoPath = file.getAbsolutePath();
						}
						catch (Exception e)
						{
							file.delete();
							
							Log.e("VideoEditor", "movie copying has failed", e);
							final String message = getString(R.string.movie_opening_error);
							if(isWriteExternalPermissionGranted()) {
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
							else {
								showWriteExternalPermissionNeededSnackbar(message + " " + getString(R.string.permission_storage_needed));
							}
							// Clearing the path stops the frame chooser from starting on a failed
							// or partial copy.
							videoPath = null;
						}
					}
					
					if(videoPath != null) {
						startFrameChooser(videoPath);
					}
				}
				
				break;
			// Code 1236 is FrameChooser returning, so the working copy is no longer needed and
			// onStop stops keeping the music going.
			case 1236:
				file.delete();
				awaitingFrameChooser = false;
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void copyUriToFile(Uri uri, File file) throws IOException {
		// Copies in 10 KB chunks until read returns 0 or -1; the finally block closes both streams
		// and swallows close errors so they do not hide the copy's own exception.
		byte[] buffer = new byte[10240];
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getContentResolver().openInputStream(uri);
			os = new FileOutputStream(file);
			int input = 0;
			while((input = is.read(buffer)) > 0) {
				os.write(buffer, 0, input);
			}
		} finally {
			try {
				is.close();
			} catch(Exception e) {
			}
			try {
				os.close();
			} catch(Exception e) {
			}
		}
	}

	private void startFrameChooser(String videoPath)
	{
		final Intent i = new Intent(getApplication(),FrameChooser.class);
		putPreviewExtras(i,videoPath);
		// awaitingFrameChooser is set right after the launch and cleared in onActivityResult for
		// 1236; onStop reads it.
		startActivityForResultContinuingMusic(i,1236,true);
		awaitingFrameChooser = true;
	}
	
	// Purchase options are hidden once the effect can be used
	private void updateControls(boolean downloaded)
	{
		// The start button always shows and the like button is always hidden, whatever the
		// argument; only the buy layout depends on it.
		startButton.setVisibility(View.VISIBLE);
		
		// A locked effect also hides the buy layout, just as an available one does.
		if(downloaded || effect.isLocked(this))
			buyLayout.setVisibility(View.GONE);
		else
			buyLayout.setVisibility(View.VISIBLE);
		
		likeButton.setVisibility(View.GONE);
	}
	
	private void startPreview()
	{
		// Each effect's sample is the raw resource "f" plus its id, so effect 7 plays raw/f7.
		videoPath = "android.resource://dalvitor.scary.movie.maker/raw/f"+effect.getId();
		previewVideo.setVideoPath(videoPath);
		// Resumes from the position saved in onPause; 0 starts from the beginning.
		previewVideo.seekTo(playbackPosition);
		previewVideo.setClickable(true);
		
		previewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.e("Dungeons", "Error while playing example video, what="+what+", extra="+extra);
				// Returning true marks the error as handled, so the player does not go on to the
				// completion listener.
				return true;
			}
		});
		
		previewVideo.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only the initial touch toggles playback; the example image covers the video
				// while it is paused.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(previewVideo.isPlaying())
					{
						previewVideo.pause();
						exampleImage.setVisibility(View.VISIBLE);
					}
					else
					{
						exampleImage.setVisibility(View.GONE);
						previewVideo.start();
					}
				}
				return true;
			}
		});
		
		previewVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				exampleImage.setVisibility(View.VISIBLE);
			}
		});
		
		exampleImage.setVisibility(View.GONE);
		previewVideo.start();
	}
	
	public static float pixelsToSp(int dimenRes, Context context){
	    // Converts a dimension from pixels to scaled pixels, so a 48 px dimension with a
	    // scaledDensity of 2.0 gives 24.
	    return context.getResources().getDimension(dimenRes)/context.getResources().getDisplayMetrics().scaledDensity;
	}
	
	private TextFitTextView effectNameView, instructionsView;
	
	private LinearLayout buyLayout;
	
	private ImageView startButton, likeButton;
	private ImageView buyButton, buyAllButton;
	private Effect effect;
	private ProgressDialog progressDialog;
	private boolean awaitingFrameChooser;
	
	private boolean progressVisible = false;

	private BroadcastReceiver screenOffReceiver;
	
	private VideoView previewVideo;
	private int playbackPosition;
	private boolean screenOn;
	private String videoPath;
	
	private AdView adView;
	private ImageView exampleImage;
	
	@Override
	protected void applyBackground() {
		ScaryApp app = (ScaryApp)getApplication();
		app.setCachedBackground(mainLayout, R.drawable.preview_background);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout and mainLayout are set before super.onCreate because applyBackground reads
		// mainLayout.
		setContentView(R.layout.buy);
		
		mainLayout = (ViewGroup)findViewById(R.id.preview_mainLayout);
		
		super.onCreate(savedInstanceState);
		
		adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_320_50);
		( (RelativeLayout) findViewById(R.id.preview_mainLayout) ).addView(adView);
		adView.loadAd();
		
		final Bundle extras = getIntent().getExtras();
		final int effectId = extras.getInt("effectId");
		// The effectId extra is used as the index into Consts.effects.
		effect = Consts.effects.get(effectId);
		// With a frame count of 100, 100/20 is 5, so the minimum length sent to FrameChooser is
		// 10.
		minimalLength = (int) Math.ceil(effect.getFrameCount()/20)+5;

		screenOffReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Any broadcast other than screen-on, which here means screen-off, sets the flag
				// to false.
				screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
			}
		};
		
		// Unregistered in onDestroy; screenOn follows the screen going off and on here and is
		// checked in onPause and onStart.
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenOffReceiver, screenFilter);
		
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		// The receiver only reports later changes, so the starting state is read once here; if the
		// screen is off, screenOn keeps its default false.
		if (powerManager.isScreenOn())
		{
			screenOn = true;
		}
		
		buyLayout = (LinearLayout) findViewById(R.id.preview_buyLayout);
		
		startButton = (ImageView)findViewById(R.id.preview_start);
		startButton.setOnClickListener(this);
		
		likeButton = (ImageView)findViewById(R.id.preview_like);
		likeButton.setOnClickListener(this);
		
		buyButton = (ImageView)findViewById(R.id.preview_buy);
		// Both buy buttons start disabled; nothing shown here enables them again, so the buy
		// dialog's columns are the working purchase path.
		buyButton.setEnabled(false);
		buyButton.setOnClickListener(this);
		
		buyAllButton = (ImageView) findViewById(R.id.preview_buy_all);
		buyAllButton.setEnabled(false);
		buyAllButton.setOnClickListener(this);
		
		exampleImage = (ImageView)findViewById(R.id.buy_videoImage);
		
		updateControls(effect.isAvailable(this));
		
		handler2 = new Handler();
		purchaseObserver = new BuyBillingObserver(handler2);
		billingService = new BillingService();
		billingService.setContext(this);
		
		final Typeface tf = Typeface.createFromAsset(getAssets(), "font.ttf"); 
		
		effectNameView = (TextFitTextView)findViewById(R.id.preview_effectName);
		effectNameView.setTypeface(tf);
		effectNameView.setMaxLines(2);
		effectNameView.setMaxSize(pixelsToSp(R.dimen.buy_item_text, this));
		effectNameView.setText(effect.getFileName());
		
		instructionsView = (TextFitTextView)findViewById(R.id.preview_instructions);
		instructionsView.setTypeface(tf);
		instructionsView.setMaxSize(pixelsToSp(R.dimen.buy_others_text, this));
		
		downloadController = new DownloadController(this, new KeyListener()
		{
			@Override
			public void onProgress(String message, Integer progress)
			{
			}
			
			@Override
			public void onResult(DownloadResult result)
			{
				// Only resource download or unzip tasks lead on to the video source dialog; the
				// task field is cleared after any result so the next start creates a fresh one.
				if (downloadTask instanceof ResourceDownloadTask)
				{
					if (result.isSuccessful()) {
						// The dialog is skipped when the activity is already finishing, because
						// showing it then would fail.
						if (!isFinishing())
							showVideoSourceDialog();
					}
					else if(result.getErrorCode().equals("UNZIPPING_FAILURE")) {
						Toast.makeText(Dungeons.this, "Cannot unpack resources. Check your SD card", Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Dungeons.this, "Cannot download resources. Check your Internet connection",
								Toast.LENGTH_LONG).show();
				}
				downloadTask = null;
			}
		}, effect.getFrameCount()+100);
		// After a configuration change the running task retained by
		// onRetainCustomNonConfigurationInstance is picked up and reattached, so the download
		// continues instead of restarting.
		if (getLastCustomNonConfigurationInstance() != null)
		{
			downloadTask = (KeyTask) getLastCustomNonConfigurationInstance();
			downloadController.attach(downloadTask);
		}
		
		previewVideo = (VideoView)findViewById(R.id.video);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(screenOffReceiver);
		
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.cancel();
		}
		
		if(adView != null)
			adView.destroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The progress dialog of a running download is dismissed when the state is saved.
		if (downloadController != null && downloadController.isRunning())
			downloadController.pause();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Detaching first keeps the old activity from getting progress callbacks; the same task
		// object is then handed to the next instance.
		downloadController.detach();

		return downloadTask;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(progressVisible)
			progressDialog.show();
	}
	
	@Override
	protected void onPause()
	{
		// The position is saved only while the screen is on; with the screen off, the last saved
		// position is kept.
		if(screenOn)
		{
			if(previewVideo.isPlaying())
			{
				previewVideo.pause();
			}
			playbackPosition = previewVideo.getCurrentPosition();
			// A clip that has played to its end is rewound to 0, so the next startPreview plays
			// from the start.
			if(playbackPosition >= previewVideo.getDuration())
				playbackPosition = 0;
		}
		
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(progressVisible)
			progressDialog.show();
		
		if(screenOn)
		{
			// Restarting the preview only with the screen on stops the clip from playing behind a
			// locked screen.
			startPreview();
		}
	}
	
	@Override
	protected void onStop()
	{
		// continueMusic is set before super.onStop runs, and only while FrameChooser is expected
		// back.
		if(awaitingFrameChooser)
			continueMusic = true;
		super.onStop();
	}
	
	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		// Only checks that an active network exists, not that it is connected.
		return activeNetworkInfo != null;
	}
	
	public void startDownload()
    {
    	Log.d("Dungeons","DonwloadNow");
    	
		if(isNetworkAvailable())
		{
			// The archive's file name is the download target and its full path the destination;
			// startUnzip passes an empty target with true as the last argument to unpack an
			// existing file instead.
			File file = Consts.getExplosionZipFile(this,effect.getId());
			String zipTarget = file.getName();
			String zipDestination = file.getAbsolutePath();
			downloadTask = new ResourceDownloadTask(zipTarget, zipDestination, Dungeons.this, false);
			downloadController.start(downloadTask);
		}
		else
		{
			Toast.makeText(this, "You must have Internet Access to use this application", Toast.LENGTH_SHORT).show();
		}
    }
	
	public void startUnzip(String path)
    {
    	Log.d("Dungeons","UnzipNow");
    	
		downloadTask = new ResourceDownloadTask("",path, Dungeons.this, true);
		downloadController.start(downloadTask);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While a progress dialog is visible, back and home return false without calling super, so
		// the superclass never handles these keys.
		if(progressVisible)
		{
			if(keyCode == KeyEvent.KEYCODE_BACK)
				return false;
			else if(keyCode == KeyEvent.KEYCODE_HOME)
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The two large ids keep the video source and camera notice dialogs apart from the small ones;
	 * showDialog and dismissDialog match dialogs by these values.
	 */
	private static final int DIALOG_NET_PROBLEM = 1, DIALOG_BILLING_PROBLEM = 2, DIALOG_BUY_EFFECT = 3,
			DIALOG_VIDEO_SOURCE = 739323, DIALOG_CAMERA_RESOLUTION = 739324;

	protected Dialog onCreateDialog(final int dialogId, Bundle bundle)
	{
		Log.d("onCreateDialog", "" + dialogId);
		
		switch (dialogId)
		{
			case DIALOG_NET_PROBLEM: 
			{
				return createHelpDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
			}
			
			case DIALOG_BILLING_PROBLEM:
			{
				return createHelpDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			}
			
			case DIALOG_BUY_EFFECT:
			{
				return createBuyDialog(effect.isSpecial());
			}
			
			case DIALOG_VIDEO_SOURCE:
			{
				ViewGroup content = (ViewGroup)getLayoutInflater().inflate(R.layout.video_source_dialog, null);
				final TextFitTextView cameraText = (TextFitTextView)content.findViewById(R.id.video_source_camera_text);
				cameraText.setMaxLines(1);
				content.findViewById(R.id.video_source_camera_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The resolution notice is shown first when shouldShowDialog allows it,
						// and its button then opens the camera; otherwise the camera opens
						// straight away.
						if (shouldShowDialog(DIALOG_CAMERA_RESOLUTION))
							showDialog(DIALOG_CAMERA_RESOLUTION);
						else
							openCamera();
						
						dismissDialog(DIALOG_VIDEO_SOURCE);
					}
				});
				
				final TextFitTextView galleryText = (TextFitTextView)content.findViewById(R.id.video_source_gallery_text);
				galleryText.setMaxLines(1);
				content.findViewById(R.id.video_source_gallery_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Runnable galleryAction = new Runnable() {
							@Override
							public void run() {
								Intent getIntent = new Intent();
								getIntent.setType("video/*");
								getIntent.setAction(Intent.ACTION_GET_CONTENT);
								Intent videoSourceIntent = Intent.createChooser(getIntent, getString(R.string.select_video_source));
								if(videoSourceIntent.resolveActivity(getPackageManager()) != null) {
									startActivityForResult(videoSourceIntent, 1234);
								}
								else {
									Toast.makeText(Dungeons.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
								}
								
								dismissDialog(DIALOG_VIDEO_SOURCE);
							}
						};
						// The same runnable is passed as both arguments; without the permission,
						// onActivityResult falls back to copying the picked content.
						requestWriteExternalPermissionOrRun(galleryAction, galleryAction);
					}
				});
				
				// Both labels share one fitter, so the two options are sized together.
				TextFitter textFitter = new TextFitter(50.0f);
				textFitter.addView(cameraText);
				textFitter.addView(galleryText);
				
				// On a 1000 px wide screen the dialog is 660 by 396 pixels.
				int frameWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.66f);
				int frameHeight = (int)(frameWidth * 0.60f);
				
				Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(content, new ViewGroup.LayoutParams(frameWidth, frameHeight));
				return dialog;
			}
			case DIALOG_CAMERA_RESOLUTION:
			{
				return createHideableDialog(
					DIALOG_CAMERA_RESOLUTION, getString(R.string.resolution_dialog_title),
					getString(R.string.resolution_dialog_message) + " " + getString(R.string.resolution_info),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openCamera();
						}
					},
					false);
			}
		}
		
		return super.onCreateDialog(dialogId, bundle);
	}

	private void openCamera() {
		Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Asks the camera app for landscape capture; resolveActivity guards against devices
		// without a camera app, which get a toast instead.
		videoCaptureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if(videoCaptureIntent.resolveActivity(getPackageManager()) != null)
			startActivityForResult(videoCaptureIntent, 1235);
		else
			Toast.makeText(this, R.string.camera_app_not_found, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Holds the text, images and click action for one column of the buy dialog.
	 */
	private class BuyColumn {
		String title;
		int iconRes;
		String description;
		int buttonRes;
		View.OnClickListener clickListener;
		
		public BuyColumn(String title, int iconRes, String description, int buttonRes, View.OnClickListener clickListener) {
			this.title = title;
			this.iconRes = iconRes;
			this.description = description;
			this.buttonRes = buttonRes;
			this.clickListener = clickListener;
		}
	}
	
	/**
	 * Adds no fields; createBuyDialog checks for this type to give the buy-all column its own
	 * background.
	 */
	private class BuyAllColumn extends BuyColumn {
		public BuyAllColumn(String title, int iconRes, String description, int buttonRes, View.OnClickListener clickListener) {
			super(title, iconRes, description, buttonRes, clickListener);
		}
	}

	private Dialog createBuyDialog(boolean specialEffect)
	{
		final List<BuyColumn> buyColumns = new ArrayList<Dungeons.BuyColumn>();
		// The like column appears only for special effects, so the dialog has four columns for
		// them and three otherwise.
		if(specialEffect)
			buyColumns.add(new BuyColumn("Like us", R.drawable.buy_column_free, "Like it & unlock effect for Free!", R.drawable.buy_column_like, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					requestLike();
					dismissDialog(DIALOG_BUY_EFFECT);
				}
			}));
		buyColumns.add(new BuyColumn("GetJar Coins", R.drawable.buy_column_free, "Just install & launch some apps and collect coins!", R.drawable.buy_column_get_coins, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isNetworkAvailable())
					startGetJarPurchase();
				else
					Toast.makeText(Dungeons.this, "Internet access is required", Toast.LENGTH_SHORT).show();
				dismissDialog(DIALOG_BUY_EFFECT);
			}
		}));
		buyColumns.add(new BuyAllColumn("Buy them all!", R.drawable.buy_column_paid, "No ads!\nAll effects!\nSave 50%!", R.drawable.preview_buy_all, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestPurchase("all");
				dismissDialog(DIALOG_BUY_EFFECT);
			}
		}));
		buyColumns.add(new BuyColumn("Buy this effect", R.drawable.buy_column_paid, "Buy only this effect", R.drawable.preview_buy, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestPurchase(effect.getAssetName());
				dismissDialog(DIALOG_BUY_EFFECT);
			}
		}));
		
		
		int columnCount = buyColumns.size();
		int windowWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.8f);
		int windowHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.8f);
		int contentWidth = (int)(windowWidth * 0.9f);
		int contentHeight = (int)(windowHeight * 0.86f);
		// Separators take 4% and columns 96% of the content width; with 720 px and 4 columns that
		// is 7 px gaps and 172 px columns, 709 px in all.
		int columnSpace = (int)(0.04f * contentWidth / columnCount);
		int columnWidth = (int)(contentWidth * 0.96f / columnCount);
		
		LayoutInflater inflater = getLayoutInflater();
		RelativeLayout buyWindow = (RelativeLayout)inflater.inflate(R.layout.buy_window, null);
		LinearLayout contentLayout = (LinearLayout)buyWindow.findViewById(R.id.buy_window_contentLayout);
		RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams)contentLayout.getLayoutParams();
		contentParams.width = contentWidth;
		contentParams.height = contentHeight;
		contentLayout.setLayoutParams(contentParams);
		
		Log.d("createBuyDialog", "width=" + columnWidth + ", height=" + contentHeight);
		
		TextFitter titleFitter = new TextFitter(50.0f);
		TextFitter descriptionFitter = new TextFitter(50.0f);
		for(int i = 0; i < columnCount; ++i) {
			final BuyColumn buyColumn = buyColumns.get(i);
			final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.buy_column, buyWindow, false);
			
			if(buyColumn instanceof BuyAllColumn) {
				layout.setBackgroundResource(R.drawable.buy_all_column_background);
			}
			
			TextFitTextView title = (TextFitTextView)layout.findViewById(R.id.buy_column_title);
			title.setText(buyColumn.title);
			titleFitter.addView(title);
			
			((ImageView)layout.findViewById(R.id.buy_column_price)).setImageResource(buyColumn.iconRes);
			
			TextFitTextView description = (TextFitTextView)layout.findViewById(R.id.buy_column_description);
			description.setText(buyColumn.description);
			descriptionFitter.addView(description);
			
			ImageView button = (ImageView)layout.findViewById(R.id.buy_column_button);
			button.setImageResource(buyColumn.buttonRes);
			button.setOnClickListener(buyColumn.clickListener);
			
			// A separator goes only between columns, so n columns get n-1 separators.
			if(i > 0) {
				View separator = new View(this);
				separator.setBackgroundColor(this.getResources().getColor(R.color.buy_separator));
				contentLayout.addView(separator, columnSpace, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			contentLayout.addView(layout, columnWidth, contentHeight);
		}
		
		((ImageView)buyWindow.findViewById(R.id.buy_window_close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_BUY_EFFECT);
			}
		});
		
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(buyWindow, new ViewGroup.LayoutParams(windowWidth, windowHeight));
		return dialog;
	}
	
	/**
	 * Not cancelable: OK closes it, and the other button opens the help page; the music stops
	 * when this screen pauses.
	 */
	private Dialog createHelpDialog(int titleRes, int messageRes)
	{
		final Uri helpUri = Uri.parse(localizeUrl(getString(R.string.help_url)));

		AlertDialog.Builder builder = new AlertDialog.Builder(Dungeons.this);
		builder.setTitle(titleRes)
		       .setIcon(android.R.drawable.stat_sys_warning)
		       .setMessage(messageRes)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok, null)
			   .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					   final Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
					   startActivityContinuingMusic(intent, false);
				   }
			   });

		return builder.create();
	}
	
	private String localizeUrl(String url)
	{
		// Placeholders are swapped for lowercase locale codes, so "%lang%-%region%" becomes
		// "de-de" for a German locale in Germany.
		if (url.contains("%lang%") || url.contains("%region%"))
		{
			Locale defLocale = Locale.getDefault();
			String languageCode = defLocale.getLanguage().toLowerCase();
			String countryCode = defLocale.getCountry().toLowerCase();

			url = url.replace("%lang%", languageCode);
			url = url.replace("%region%", countryCode);
		}
		return url;
	}
	
	private BuyBillingObserver purchaseObserver;
	private Handler handler2;
	private BillingService billingService;
	
	private class BuyBillingObserver extends PurchaseObserver
	{
		public BuyBillingObserver(Handler handler) { super(Dungeons.this, handler); }
		
		@Override
		public void onPurchaseStateChanged(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload)
		{
			// Only the PURCHASED state changes anything; other states are ignored.
			if(purchaseState == Consts.PurchaseState.PURCHASED)
			{
				Dungeons.this.purchaseItem(itemId);
				
				// Controls are refreshed only once their views exist, since the view fields stay
				// null until onCreate has found them.
				if(buyLayout != null && startButton != null) {
					Dungeons.this.updateControls(effect.isAvailable(Dungeons.this));
				}
				
				setResult(1000);
			}
		}
		
		@Override
		public void onResponseCode(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{
			// No response code has any effect here; the user-cancelled branch is empty.
			if(responseCode != Consts.ResponseCode.RESULT_OK)
			{
				if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
				{
				}
			}
		}
	}
	
	private void requestPurchase(String id)
	{
		// The observer is set before each request so the purchase result comes back to this
		// screen.
		PurchaseManager.setObserver(purchaseObserver);
		
		// A false return from the billing service shows the billing problem dialog instead.
		if(!billingService.requestPurchase(id,null)) showDialog(DIALOG_BILLING_PROBLEM);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == buyButton)
		{
			requestPurchase(effect.getAssetName());
		}
		else if(v == buyAllButton)
		{
			requestPurchase("all");
		}
		else if(v == startButton)
		{	
			// Starting leaves the preview paused behind the example image.
			previewVideo.pause();
			exampleImage.setVisibility(View.VISIBLE);
			
			if(effect.isAvailable(this) || effect.isLocked(this))
			{
				File file = Consts.getExplosionZipFile(this,effect.getId());
				File directory = Consts.getExplosionDir(this, effect.getId());
				// An existing effect directory counts as ready; its contents are not checked.
				if(directory.exists() && directory.isDirectory())
				{
					showVideoSourceDialog();
				}
				// A complete archive is unpacked, otherwise it is downloaded again
				else if(file.exists() && file.isFile() && file.length() == effect.getArchiveSize())
				{
					startUnzip(file.getAbsolutePath());
				}
				else
				{
					// Leftover unpacked files are removed before downloading again.
					deleteRecursively(directory);
					startDownload();
				}
			}
			else
			{
				showDialog(DIALOG_BUY_EFFECT);
			}
		}
		else if(v == likeButton)
		{
			requestLike();
		}
	}
	
	public void deleteRecursively(File file)
	{
		if(file.exists())
		{
			// Removes only the entries directly inside file, then file itself.
			File files[] = file.listFiles();
			for(File f : files)
			{
				f.delete();
			}
			file.delete();
		}
	}
	
	private void showVideoSourceDialog()
	{
		showDialog(DIALOG_VIDEO_SOURCE);
	}
	
	private void putPreviewExtras(Intent intent, String sourceVideoPath)
	{
		// CLEAR_TOP and the effect id, minimal length and source path are what FrameChooser is
		// given.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("effectId", effect.getId());
		intent.putExtra("minimalLength", minimalLength);
		intent.putExtra("source_video_filepath", sourceVideoPath);
	}
	
	private int minimalLength;

	public int extraFlags = 0;

	private ViewGroup mainLayout;
	
	private DownloadController downloadController;
	private KeyTask downloadTask;
	
	private com.getjar.sdk.e getJarAccountDialog;
	private a_2 getJarSession;
	private b_2 licenseRequester;
	
	private void startGetJarPurchase()
	{
		try
		{
			// Any exception while this is set up is caught and shown as a toast, so the screen
			// stays open.
			getJarAccountDialog = new com.getjar.sdk.e(getJarSession);
			getJarAccountDialog.a("Select account", new com.getjar.sdk.b.a() {
				@Override
				public void a(com.getjar.sdk.d account)
				{
					// A null account ends the callback with no further calls; otherwise the effect
					// id as a string, its file name and VideoConfig.getMaxItems() go to
					// licenseRequester.
					if(account != null)
					{
						licenseRequester.a(String.valueOf(effect.getId()),effect.getFileName(),
								"Cool effect!",VideoConfig.getMaxItems(),License.LicenseScope.USER);
						licenseRequester.a();
					}
				}
			});
		}
		catch(Exception e)
		{
			Toast.makeText(this, "Error occured, try again later", Toast.LENGTH_SHORT).show();
		}
	}
}
