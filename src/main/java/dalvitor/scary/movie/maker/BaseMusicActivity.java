/*
 * Keeps background music playing across the app's screens and stops it when a screen is left
 * without a flag saying otherwise. continueMusic decides whether onPause stops the music: onResume
 * clears it, only onBackPressed or the start-activity helpers set it just before a transition, and
 * it is saved across recreation. Music starts only once the activity is both resumed and its
 * window has focus, whichever of those two events comes second.
 */
package dalvitor.scary.movie.maker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseMusicActivity
  extends BaseActivity
{
  protected boolean continueMusic = true;
  protected boolean musicContinuesOnBack = true;
  protected boolean resumed;
  protected boolean windowHasFocus;
  
  private SharedPreferences getSoundPreferences()
  {
    return getSharedPreferences("soundPreferences", MODE_PRIVATE);
  }
  
  protected boolean isSoundEnabled()
  {
    return getSoundPreferences().getBoolean("soundEnabled", true);
  }
  
  public void onBackPressed()
  {
    // musicContinuesOnBack lets a subclass choose whether going back keeps the music; it defaults
    // to true.
    continueMusic = musicContinuesOnBack;
    super.onBackPressed();
  }
  
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    if (bundle != null) {
      continueMusic = bundle.getBoolean("continueMusic", continueMusic);
    }
  }
  
  protected void onPause()
  {
    resumed = false;
    super.onPause();
    if (!continueMusic) {
      stopMusic();
    }
  }
  
  protected void onResume()
  {
    resumed = true;
    if (windowHasFocus) {
      startMusicIfEnabled();
    }
    super.onResume();
    // Clearing the flag after super.onResume means that leaving this screen any other way, such as
    // pressing home, pauses the music.
    continueMusic = false;
  }
  
  protected void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (bundle != null) {
      bundle.putBoolean("continueMusic", continueMusic);
    }
  }
  
  protected void onStart()
  {
    super.onStart();
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  public void onWindowFocusChanged(boolean hasFocus)
  {
    windowHasFocus = hasFocus;
    if (resumed && hasFocus) {
      startMusicIfEnabled();
    }
    super.onWindowFocusChanged(hasFocus);
  }
  
  protected void startActivityContinuingMusic(Intent intent, boolean keepMusic)
  {
    continueMusic = keepMusic;
    startActivity(intent);
  }
  
  protected void startActivityForResultContinuingMusic(Intent intent, int requestCode, boolean keepMusic)
  {
    continueMusic = keepMusic;
    startActivityForResult(intent, requestCode);
  }
  
  protected boolean startMusicIfEnabled()
  {
    if (isSoundEnabled())
    {
      MusicManager.play(this);
      return true;
    }
    return false;
  }
  
  protected void stopMusic()
  {
    MusicManager.pause();
  }
}
