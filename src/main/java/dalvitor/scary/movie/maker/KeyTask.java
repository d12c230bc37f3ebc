/*
 * A cancellable background job that reports to one replaceable listener.
 */
package dalvitor.scary.movie.maker;

public interface KeyTask {
	
	public void setListener(KeyListener listener);
	
	public void start();
	
	public void cancelTask(boolean mayInterrupt);
}
