// Stand-in for the Batch SDK configuration (the API key); nothing reads it here.
package com.batch.android;

public class Config {

	public Config(String apiKey) {
	}
}
