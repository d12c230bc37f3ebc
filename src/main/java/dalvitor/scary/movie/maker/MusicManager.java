/*
 * Plays the looping menu music through one player shared process-wide. pause keeps the position
 * for the next play, while release frees the player so the next play creates a new one.
 */
package dalvitor.scary.movie.maker;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicManager {

	private static MediaPlayer player;
	
	public static void play(Context context) {
		if(player == null) {
			player = MediaPlayer.create(context, R.raw.menumusic);
		}
		if(player != null) {
			player.setLooping(true);
			player.start();
		} else {
			Log.d("MusicManager", "Player not created");
		}
	}
	
	public static void pause() {
		if(player != null) {
			player.pause();
		}
	}
	
	public static void release() {
		if(player != null) {
			player.release();
		}
		player = null;
	}
}
