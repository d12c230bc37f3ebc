// Stand-in for a Batch offer; none is ever given here.
package com.batch.android;

import java.util.List;

public class Offer {

	private List<Feature> features;

	public List<Feature> getFeatures() {
		return features;
	}
}
