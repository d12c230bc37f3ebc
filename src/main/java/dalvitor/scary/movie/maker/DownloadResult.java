/*
 * Holds a download outcome: finished and successful flags fixed at construction, an error string
 * whose presence alone decides hasError, and a message that can be set later.
 */
package dalvitor.scary.movie.maker;

public class DownloadResult {

	private boolean finished;
	private boolean successful;
	private String error;
	private String message;

	public DownloadResult(boolean finished, boolean successful, String error) {
		this.finished = finished;
		this.successful = successful;
		this.error = error;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public boolean hasError() {
		return error != null;
	}

	public String getError() {
		return error;
	}

	/**
	 * Returns the same string as getError.
	 */
	public String getErrorCode() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
