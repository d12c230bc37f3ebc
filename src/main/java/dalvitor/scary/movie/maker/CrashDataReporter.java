/*
 * Collects key/value pairs and, when a report is sent, copies them into ACRA's custom data under
 * keys starting with reportPrefix, then hands the throwable to ACRA as a silent exception.
 */
package dalvitor.scary.movie.maker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class CrashDataReporter {

    private final String reportPrefix;
    /**
     * Wrapped in a synchronized map so concurrent puts don't interleave; iterating it still needs
     * the explicit lock that sendReport takes.
     */
    private final Map<String, String> customData = Collections.synchronizedMap(new HashMap<String, String>());

    public CrashDataReporter(String reportPrefix) {
        this.reportPrefix = reportPrefix;
    }

    public void addData(String key, String value) {
        customData.put(key, value);
    }

    public void addValue(String key, Object value) {
        // String.valueOf stores a null value as the text "null" instead of failing.
        customData.put(key, String.valueOf(value));
    }

    public void sendReport(Throwable throwable) {
        synchronized (customData) {
            for(Map.Entry<String, String> entry : customData.entrySet()) {
                // Example: with prefix "edit_" and key "step", the value is stored in ACRA under
                // "edit_step".
                ACRA.getErrorReporter().putCustomData(reportPrefix + entry.getKey(), entry.getValue());
            }
        }
        ACRA.getErrorReporter().handleSilentException(throwable);
    }

}
