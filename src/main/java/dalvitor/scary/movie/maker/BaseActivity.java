/*
 * Base for the app's activities: it applies a background on create and on each resume, keeps
 * per-dialog "don't show again" flags in private preferences, and starts a thumbnail task once
 * storage write permission is granted. createHideableDialog and shouldShowDialog work as a pair:
 * the dialog's checkbox writes a flag under the dialog id, and shouldShowDialog reads it, treating
 * an id with no stored flag as shown.
 */
package dalvitor.scary.movie.maker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AsyncTaskHelper;

public abstract class BaseActivity
  extends AppLibraryActivity
{
  private SharedPreferences getDialogPreferences()
  {
    return getSharedPreferences("dialogPreferences", MODE_PRIVATE);
  }
  
  private void setDialogPreference(int dialogId, boolean show)
  {
    // commit writes synchronously, so the flag is stored before the call returns.
    getDialogPreferences().edit().putBoolean(String.valueOf(dialogId), show).commit();
  }
  
  protected abstract void applyBackground();
  
  protected Dialog createHideableDialog(final int dialogId, String title, String message, DialogInterface.OnClickListener listener, boolean showCancel)
  {
    View view = LayoutInflater.from(this).inflate(R.layout.hideable_dialog, null);
    ((CheckBox)view.findViewById(R.id.hideabledialog_dont_show_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        // The stored value is the inverse of the checkbox: ticking it saves false, which means do
        // not show.
        BaseActivity.this.setDialogPreference(dialogId, isChecked ^ true);
      }
    });
    // The continue button calls the given listener; the optional cancel button has no listener and
    // only dismisses the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view).setTitle(title).setMessage(message).setPositiveButton(R.string.hideabledialog_continue, listener);
    if (showCancel) {
      builder.setNegativeButton(R.string.hideabledialog_cancel, null);
    }
    return builder.create();
  }
  
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    applyBackground();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    int i = 0;
    // The loop stops at the shorter of the two arrays, and the task starts once for each granted
    // storage write entry.
    while ((i < permissions.length) && (i < grantResults.length))
    {
      if ((permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
        startStorageTask();
      }
      i += 1;
    }
  }
  
  protected void onResume()
  {
    super.onResume();
    applyBackground();
  }
  
  protected void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // keep the saved state bundle from being empty
    if (bundle.isEmpty()) {
      bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }
  }
  
  protected boolean shouldShowDialog(int dialogId)
  {
    return getDialogPreferences().getBoolean(String.valueOf(dialogId), true);
  }
  
  protected void startStorageTask()
  {
    AsyncTaskHelper.executeAsyncTaskParallel(new ThumbnailTask(this), new Void[0]);
  }
  
  public void onStorageReady() {}
}
