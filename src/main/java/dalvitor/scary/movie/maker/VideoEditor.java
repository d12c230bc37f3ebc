/*
 * Main menu screen. It wires the start, gallery, about, page and rate buttons, shows an
 * interstitial before the effect chooser when ads are enabled, and forwards resume, pause and
 * destroy to the ad manager. Each creation deletes the previously recorded movie file and starts
 * the storage task. A fresh start may also show the GDPR dialog. Back shows the rate dialog unless
 * the hide flag is set, then falls through to LikeActivity, which closes the Facebook session.
 * After focus returns, the fullscreen flag is applied again several times.
 */
package dalvitor.scary.movie.maker;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.moreapps.MoreAppsActivity;

public class VideoEditor extends LikeActivity {

    private ViewGroup mainLayout;
    /**
     * Created in onCreate; ads stay off once Consts reports that all effects are bought.
     */
    private InterstitialManager adManager;

    /**
     * Reset to zero each time the effect chooser is opened.
     */
    int effectCount = 0;

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // cookies info dialog
        if (id == COOKIES_INFO_DIALOG_ID){
            return AppLibraryActivity.createCookiesInfoDialog(this);
        }else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void applyBackground() {
        ScaryApp app = (ScaryApp) getApplication();
        // Goes through the app's three-view cache, so returning to the menu reuses the decoded
        // bitmap.
        app.setCachedBackground(mainLayout, R.drawable.splash_background);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if(!isHideFlagSet()) {
    			showRateDialog(true);    			
    		}
    	}

    	return super.onKeyDown(keyCode, event);
    }    

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The same runnable sets the fullscreen flag again at 500, 1500, 2500 and 4000 ms
            // after focus is regained.
            Runnable fullscreenRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            };
            getWindow().getDecorView().postDelayed(fullscreenRunnable, 500);
            getWindow().getDecorView().postDelayed(fullscreenRunnable, 1500);
            getWindow().getDecorView().postDelayed(fullscreenRunnable, 2500);
            getWindow().getDecorView().postDelayed(fullscreenRunnable, 4000);
        }
    }

    public void openEffectChooser(){
        effectCount = 0;
        Intent intent = new Intent(getApplication(), ChooseEffect.class);
        // If ChooseEffect is already in the task, the activities above it are finished instead of
        // a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("genre", "horror");
        startActivityContinuingMusic(intent, true);
    }

    public int selectionCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mainLayout is looked up before super.onCreate, so it is already set if the base class
        // applies the background during its own onCreate.
        setContentView(R.layout.main);
        mainLayout = (ViewGroup) findViewById(R.id.main_mainLayout);
        
        super.onCreate(savedInstanceState);

        adManager = new InterstitialManager(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID") {

            @Override
            protected boolean isAdsEnabled() {
                // Evaluated by the ad manager, so buying every effect turns interstitials off
                // without recreating it.
                return !Consts.isAllEffectsBought(VideoEditor.this);
            }

        };

        musicContinuesOnBack = false;

        AdsWindowActivity.downloadData(this);
        MoreAppsActivity.downloadData(this);
        
        View.OnClickListener startClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no ad manager, or when showFullscreenAd reports that no ad was shown, the
                // chooser opens at once. Otherwise it opens from onAdClosed, after the ad is
                // dismissed.
                boolean shown = adManager != null ? adManager.showFullscreenAd(new AdCallback() {
                    @Override
                    public void onAdClosed(IAdManager adManager) {
                        openEffectChooser();
                    }
                }) : false;

                if(!shown) {
                    openEffectChooser();
                }
            }
        };
        
        ImageView startImage = (ImageView) findViewById(R.id.main_start);
        startImage.setOnClickListener(startClickListener);
        
        ImageView galleryImage = (ImageView) findViewById(R.id.main_gallery);
        galleryImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
                startActivityContinuingMusic(intent, true);
            }
        });

        
        ImageView aboutImage = (ImageView) findViewById(R.id.main_about);
        aboutImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoEditor.this, AboutActivity.class);
                startActivityContinuingMusic(intent, true);
            }
        });
        
        ImageView likeImage = (ImageView) findViewById(R.id.main_like); 
        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the page only when some app can show it
                Uri uri = Uri.parse("http://facebook.com/example.page");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                if (VideoEditor.this.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                    VideoEditor.this.startActivityContinuingMusic(i, false);
                }
            }
        });
        
        ImageView rateImage = (ImageView) findViewById(R.id.main_rate);
        rateImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {           	 
            	 showRateDialog(false);
            }
        });

        // The GDPR check runs only on a fresh creation, not when the activity is rebuilt from
        // saved state.
        if(savedInstanceState == null) {
            showGDPRDialogIfNecessary();
        }
        startStorageTask();

        // Removes the recorded movie left from an earlier session each time the menu is created.
        Consts.getRecordedMovieFile(VideoEditor.this).delete();
    }

    @Override
    protected void onResume() {
        if(adManager != null) {
            adManager.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(adManager != null) {
            adManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shared resources are cleaned up before the ad manager is destroyed and the base class
        // finishes.
        ResourceCleaner.cleanUp();
        if(adManager != null) {
            adManager.onDestroy();
        }
        super.onDestroy();
    }
}
