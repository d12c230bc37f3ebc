/*
 * Releases shared app resources by delegating to MusicManager.release.
 */
package dalvitor.scary.movie.maker;

public class ResourceCleaner {

	public static void cleanUp() {
		MusicManager.release();
	}
}
