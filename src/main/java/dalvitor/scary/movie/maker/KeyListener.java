/*
 * Receives progress text and the final outcome of a key task.
 */
package dalvitor.scary.movie.maker;

public interface KeyListener {
	
	public void onResult(DownloadResult result);
	
	public void onProgress(String message, Integer progress);
}
