/*
 * Genre picker: three image buttons each open ChooseEffect with a "genre" extra of "action",
 * "scifi" or "horror".
 */
package dalvitor.scary.movie.maker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GenreActivity extends BaseMusicActivity {

	private ViewGroup mainLayout;

	@Override
	protected void applyBackground() {
		ScaryApp appState = ((ScaryApp) getApplication());
		appState.setCachedBackground(mainLayout, R.drawable.genre_background);
	}

	private void startChooseEffect(String genre) {
		// CLEAR_TOP reuses an existing ChooseEffect in the task and drops the activities above it,
		// instead of stacking another copy.
		Intent i = new Intent(this, ChooseEffect.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("genre", genre);
		startActivityContinuingMusic(i, true);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and mainLayout are set before super.onCreate, so applyBackground has its view if
		// the base class calls it there.
		setContentView(R.layout.genre);
		mainLayout = (ViewGroup) findViewById(R.id.genre_mainLayout);
		super.onCreate(savedInstanceState);

		ImageView filmAction = (ImageView) findViewById(R.id.genre_action);
		filmAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChooseEffect("action");
			}
		});

		ImageView filmScifi = (ImageView) findViewById(R.id.genre_scifi);
		filmScifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChooseEffect("scifi");
			}
		});

		ImageView filmHorror = (ImageView) findViewById(R.id.genre_horror);
		filmHorror.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startChooseEffect("horror");
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
