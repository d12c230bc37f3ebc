// Stand-in for a Batch unlocked feature; none is ever unlocked here.
package com.batch.android;

public class Feature {

	private String reference;

	public String getReference() {
		return reference;
	}
}
