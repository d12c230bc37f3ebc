/*
 * Robolectric test showing that CrashDataReporter stores each value as ACRA custom data under its
 * prefix followed by the key, before and regardless of sending the report.
 */
package dalvitor.scary.movie.maker;

import static org.junit.Assert.assertEquals;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashDataReporterTest {

	@Test
	public void reportAttachesItsPrefixedDataWhileReportingIsDisabled() {
		CrashDataReporter reporter = new CrashDataReporter("\nCUSTOMDATA_");
		reporter.addValue("cores", 4);
		// A null value is stored as the string "null", as the second assertion reads back.
		reporter.addValue("extraMovie", null);
		reporter.addData("installInfo", "ok");
		reporter.sendReport(new RuntimeException("render failed"));
		assertEquals("4", ACRA.getErrorReporter().getCustomData("\nCUSTOMDATA_cores"));
		assertEquals("null", ACRA.getErrorReporter().getCustomData("\nCUSTOMDATA_extraMovie"));
		assertEquals("ok", ACRA.getErrorReporter().getCustomData("\nCUSTOMDATA_installInfo"));
	}
}
