/*
 * Shows the about screen: a logo, a contact area with a mail button and an optional
 * personalized-ads checkbox, and three tiles that open store pages. onCreate sets the content view
 * and finds the main layout before calling the superclass, because the inherited onCreate applies
 * the background to that layout. Section heights are set as fractions of the screen height, and
 * the checkbox is read from and written to the shared ads setting. A download controller carries a
 * pending key task across configuration changes: it is detached and the task returned as the
 * retained instance, then reattached in the next onCreate.
 */
package dalvitor.scary.movie.maker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;

public class AboutActivity
  extends BaseMusicActivity
{
  private ImageView contactButton;
  private ViewGroup contactLayout;
  private ViewGroup appsLayout;
  private ViewGroup firstAppLayout;
  private ViewGroup secondAppLayout;
  private ViewGroup thirdAppLayout;
  private TextFitTextView firstAppName;
  private TextFitTextView secondAppName;
  private TextFitTextView thirdAppName;
  private ViewGroup mainLayout;
  private ImageView logoImage;
  private CheckBox personalizedAdsCheckBox;
  private KeyTask pendingRequest;
  private DownloadController requestRunner;
  
  @Override
  protected void applyBackground()
  {
    ((ScaryApp)getApplication()).setCachedBackground(mainLayout, R.drawable.about_background);
  }
  
  private void sizeLayouts()
  {
    // Example on a 1920 pixel tall screen: the logo gets 422 pixels (0.22) and the apps area 1152
    // (0.6).
    int heightPixels = getResources().getDisplayMetrics().heightPixels;
    ViewGroup.LayoutParams layoutParams = logoImage.getLayoutParams();
    layoutParams.height = ((int)(heightPixels * 0.22F));
    logoImage.setLayoutParams(layoutParams);
    layoutParams = contactLayout.getLayoutParams();
    float ratio;
    // The contact area gets 70% with the checkbox (1344 of 1920) and 56% without it (1075).
    if (personalizedAdsCheckBox.getVisibility() == View.VISIBLE) {
      ratio = 0.7F;
    } else {
      ratio = 0.56F;
    }
    layoutParams.height = ((int)(heightPixels * ratio));
    contactLayout.setLayoutParams(layoutParams);
    layoutParams = appsLayout.getLayoutParams();
    layoutParams.height = ((int)(heightPixels * 0.6F));
    appsLayout.setLayoutParams(layoutParams);
  }
  
  private void openUrl(String url)
  {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // The view intent is started only if some activity can handle it, so without a handler for
    // market links the tap does nothing instead of throwing.
    if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
      // false means the music stops when this screen is paused for the store page.
      startActivityContinuingMusic(intent, false);
    }
  }
  
  protected void savePersonalizedAdsChoice()
  {
    AppLibraryActivity.setPersonalizedAdsAccepted(this, personalizedAdsCheckBox.isChecked());
  }
  
  protected void onCreate(Bundle bundle)
  {
    setContentView(R.layout.about);
    mainLayout = ((ViewGroup)findViewById(R.id.about_mainLayout));
    super.onCreate(bundle);
    logoImage = ((ImageView)findViewById(R.id.about_logo));
    contactLayout = ((ViewGroup)findViewById(R.id.about_contactLayout));
    contactButton = ((ImageView)findViewById(R.id.about_contact));
    personalizedAdsCheckBox = ((CheckBox)findViewById(R.id.about_personalizedAds));
    appsLayout = ((ViewGroup)findViewById(R.id.about_appsLayout));
    firstAppLayout = ((ViewGroup)findViewById(R.id.about_firstAppLayout));
    secondAppLayout = ((ViewGroup)findViewById(R.id.about_secondAppLayout));
    thirdAppLayout = ((ViewGroup)findViewById(R.id.about_thirdAppLayout));
    firstAppName = ((TextFitTextView)findViewById(R.id.about_firstAppName));
    secondAppName = ((TextFitTextView)findViewById(R.id.about_secondAppName));
    thirdAppName = ((TextFitTextView)findViewById(R.id.about_thirdAppName));
    // The stored choice is applied before the listener is attached, so restoring it does not
    // trigger a save.
    personalizedAdsCheckBox.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(this));
    personalizedAdsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        AboutActivity.this.savePersonalizedAdsChoice();
      }
    });
    // The checkbox appears only when GDPR applies.
    int visibility = View.GONE;
    if (isGDPRRequired(this)) {
      visibility = View.VISIBLE;
    }
    personalizedAdsCheckBox.setVisibility(visibility);
    // sizeLayouts runs after the visibility is set because the contact area's height depends on
    // whether the checkbox shows.
    sizeLayouts();
    TextFitter textFitter = new TextFitter(50.0F);
    textFitter.addView(firstAppName);
    textFitter.addView(secondAppName);
    textFitter.addView(thirdAppName);
    contactButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The message/rfc822 type targets mail apps; if starting the chooser throws
        // ActivityNotFoundException, a short toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@studio.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "[ScaryVideoMaker] ");
        try
        {
          AboutActivity.this.startActivity(Intent.createChooser(intent, "Send mail..."));
          return;
        }
        catch (ActivityNotFoundException exception)
        {
          Toast.makeText(AboutActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
      }
    });
    firstAppLayout.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        AboutActivity.this.openUrl("market://details?id=com.example.firstapp");
      }
    });
    // The second and third tiles both build the store link from this app's own package name.
    secondAppLayout.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        AboutActivity.this.openUrl("market://details?id=" + AboutActivity.this.getApplicationContext().getPackageName());
      }
    });
    thirdAppLayout.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        AboutActivity.this.openUrl("market://details?id=" + AboutActivity.this.getApplicationContext().getPackageName());
      }
    });
    requestRunner = new DownloadController(this, new KeyListener()
    {
      @Override
      public void onProgress(String message, Integer progress) {}
      
      @Override
      public void onResult(DownloadResult result)
      {
        // Toasts appear only for a KeyVerificationTask, with duration 1, which is
        // Toast.LENGTH_LONG. Whatever the task type, the pending task is then cleared, so it is
        // not handed to the next instance.
        if ((AboutActivity.this.pendingRequest instanceof KeyVerificationTask))
        {
          if (result.hasError()) {
            Toast.makeText(AboutActivity.this.getApplicationContext(), result.getError().toString(), 1).show();
          } else {
            Toast.makeText(AboutActivity.this.getApplicationContext(), result.getMessage(), 1).show();
          }
        }
        AboutActivity.this.pendingRequest = null;
      }
    });
    // A non-null retained object is the task still pending when the previous instance was torn
    // down; attaching it lets this instance receive its result.
    if (getLastCustomNonConfigurationInstance() != null)
    {
      pendingRequest = ((KeyTask)getLastCustomNonConfigurationInstance());
      requestRunner.attach(pendingRequest);
    }
  }
  
  protected void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Only a running controller is paused; the null check covers a save that happens before the
    // controller was created.
    if ((requestRunner != null) && (requestRunner.isRunning())) {
      requestRunner.pause();
    }
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The controller was built with this activity, so it is detached before the task is passed on
    // for the next instance to reattach.
    requestRunner.detach();
    return pendingRequest;
  }
}
