// Stand-in for the TrueTime network clock: no time server is asked; initialize() just marks it
// ready and now() gives the device clock. As with the real one, now() throws until initialized.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {

	private static final TrueTime instance = new TrueTime();
	private static volatile boolean initialized;

	public static TrueTime build() {
		return instance;
	}

	public void initialize() throws IOException {
		// Never throws here; the real one fails without a network.
		initialized = true;
	}

	public static Date now() {
		if (!initialized) {
			throw new IllegalStateException("TrueTime is not initialized");
		}
		return new Date();
	}
}
