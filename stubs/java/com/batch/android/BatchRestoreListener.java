// Stand-in for the Batch restore listener.
package com.batch.android;

import java.util.List;

public interface BatchRestoreListener {
	void onRestoreSucceed(List<Feature> unlockedFeatures);

	void onRestoreFailed(FailReason reason);
}
