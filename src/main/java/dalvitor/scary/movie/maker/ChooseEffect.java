/*
 * Shows a horizontal Gallery of the effects whose genre equals the "genre" extra and opens
 * Dungeons for the tapped one. onCreate sizes the gallery items from the display size and the
 * layout weights, builds an EffectAdapter from Consts.effects, and adds a click listener and a
 * selection listener that plays a grow animation on the selected item. When Dungeons returns
 * result 1000 for request 100, the adapter is refreshed so the thumbnails are redrawn. Any
 * configuration change forces landscape orientation.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;

public class ChooseEffect extends BaseMusicActivity
{
	private ViewGroup mainLayout;
	private AdView adView;
	
	@Override
	protected void applyBackground()
	{
		((ScaryApp)getApplication()).setCachedBackground(mainLayout, R.drawable.effect_background);
	}

	private Gallery gallery;
	private String genre;
	public int selected = 0;
	private EffectAdapter adapter;

	private class GallerySelectionListener implements AdapterView.OnItemSelectedListener
	{
        /**
         * One animation is shared, and selectedView remembers the last animated item so that its
         * animation can be cleared when the selection moves.
         */
        private Animation growAnimation = null;
        private View selectedView = null;

        public GallerySelectionListener(Context context)
        {
                growAnimation = AnimationUtils.loadAnimation(context, R.anim.grow);
        }

        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
        	try
        	{
        		// Exceptions from clearing or starting the animation are ignored; selectedView is
        		// updated either way.
        		if (this.selectedView != null) this.selectedView.clearAnimation();
        	}
        	catch (Exception e)
        	{
        	}
        	try
        	{
        		v.startAnimation(growAnimation);
        	}
        	catch (Exception e)
        	{
        	}
            this.selectedView = v;
        }
        
        public void onNothingSelected(AdapterView<?> parent) { }
    }
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(adView!=null)
				adView.destroy();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	}

	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only result 1000 for request code 100, the code used in onItemClick, triggers a
			// refresh, which makes getView rebuild every item and read each effect's state again.
			if (requestCode == 100 && resultCode == 1000) {
				adapter.notifyDataSetChanged();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// As on the capture screen, the layout and mainLayout are set before super.onCreate.
		setContentView(R.layout.choose_effect);
		mainLayout = (ViewGroup)findViewById(R.id.effect_mainLayout);
		super.onCreate(savedInstanceState);
		adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID_EFFECT", AdSize.BANNER_320_50);
		
		LinearLayout main_layout = (LinearLayout) findViewById(R.id.reklama_LinearLayout);
		main_layout.addView(adView);
		adView.loadAd();

		int movieGalleryHeight;
		int movieGalleryWidth;
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();


		LinearLayout background = (LinearLayout) findViewById(R.id.effect_mainLayout);
		LinearLayout module = (LinearLayout) findViewById(R.id.effect_galleryLayout);
		LinearLayout.LayoutParams moduleParams = (LinearLayout.LayoutParams) module.getLayoutParams();
		// Size = display size × weight / weightSum, so both layouts must declare weightSum. For
		// example a display 480 high with weight 3 of 4 gives 360, and a width of 800 with weight
		// 2 of 3 gives 533.
		movieGalleryHeight = Math.round(display.getHeight() * moduleParams.weight / background.getWeightSum());

		gallery = (Gallery) findViewById(R.id.movie_gallery);
		LinearLayout.LayoutParams movieGalleryParams = (LinearLayout.LayoutParams) gallery.getLayoutParams();
		movieGalleryWidth = Math.round(display.getWidth() * movieGalleryParams.weight / module.getWeightSum());

		Intent intent = getIntent();
		genre = intent.getStringExtra("genre");

		ArrayList<Effect> effectsGenre = new ArrayList<Effect>();
		// The list follows the iteration order of Consts.effects.values(); a missing genre extra
		// leaves it empty.
		for(Effect entry : Consts.effects.values())
		{
			if(entry.getGenre().equals(genre))
				effectsGenre.add(entry);
		}
		// With the numbers above, each item is 533/3 = 177 wide and 360×3/4 = 270 high.
		adapter = new EffectAdapter(this, movieGalleryWidth/3, movieGalleryHeight*3/4, effectsGenre);
		gallery.setAdapter(adapter);
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView parent, View v, int position, long id) 
			{
				Effect effect = (Effect) parent.getItemAtPosition(position);
				Intent openDungeonActivity = new Intent(getApplication(), Dungeons.class);
				openDungeonActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openDungeonActivity.putExtra("effectId", effect.getId());
				// Request code 100 is the one onActivityResult checks for.
				startActivityForResultContinuingMusic(openDungeonActivity, 100, true);
			}
		});
		gallery.setOnItemSelectedListener(new GallerySelectionListener(this));
	}

	
	
    public class EffectAdapter extends BaseAdapter 
    {
      private Context context;
      /**
       * These defaults are always replaced by the constructor.
       */
      int itemWidth = 200;
      int itemHeight = 300;
      
      ArrayList<Effect> effects;

      public EffectAdapter(Context context, int itemWidth, int itemHeight, ArrayList<Effect> effects) 
      {
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.effects = effects;
      }

      public int getCount() 
      {
        return effects.size();
      }

      public Object getItem(int position)
      {
        return effects.get(position);
      }

      public long getItemId(int position) 
      {
        // Item ids are simply positions.
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        Effect entry = (Effect) getItem(position);
        // A new ImageView is built on each call; convertView is not reused.
        ImageView imageView = new ImageView(context);
        // Available or locked effects show their start frame; all others show their end frame.
        imageView.setImageResource((entry.isAvailable(context) || entry.isLocked(context)) ? entry.getStartFrame() : entry.getEndFrame());
        imageView.setPadding(16, 0, 16, 0);
        imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
      }
    }
}
