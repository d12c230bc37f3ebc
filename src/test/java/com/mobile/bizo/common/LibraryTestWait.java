/*
 * Waiting and network helpers shared by the library tests.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Waits for the library's background work under Robolectric's paused main looper. */
public class LibraryTestWait {

	/**
	 * Polls done for up to 15 seconds. Each round runs the tasks queued on the main looper, then
	 * sleeps 10 ms so background threads can post more work. On timeout the assertion fails the
	 * test.
	 */
	public static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Points the http proxy at a port nothing listens on, so every server is unreachable. */
	public static void unreachableServers() throws Exception {
		// Port 0 makes the system pick a free port. Closing the socket leaves that port with no
		// listener, so every connection made through the proxy is refused. This method does not
		// restore the properties afterwards.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
	}
}
