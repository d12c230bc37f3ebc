// Stand-in for a job of the Firebase job dispatcher: the service to start, its tag, extras and
// trigger. Lifetime, retry strategy and constraints are taken but not modelled (the host is online
// and never reboots).
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {

	final Class<? extends JobService> service;
	final String tag;
	final Bundle extras;
	final JobTrigger trigger;
	final boolean replaceCurrent;

	private Job(Builder builder) {
		service = builder.service;
		tag = builder.tag;
		extras = builder.extras;
		trigger = builder.trigger;
		replaceCurrent = builder.replaceCurrent;
	}

	public static class Builder {

		private Class<? extends JobService> service;
		private String tag;
		private Bundle extras;
		private JobTrigger trigger;
		private boolean replaceCurrent;

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		/** Sets the lifetime. */
		public Builder setLifetime(int lifetime) {
			return this;
		}

		/** Sets whether the job replaces a pending job with the same tag. */
		public Builder setReplaceCurrent(boolean replaceCurrent) {
			this.replaceCurrent = replaceCurrent;
			return this;
		}

		/** Sets the retry strategy. */
		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			return this;
		}

		public Builder setConstraints(int[] constraints) {
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Builder setTrigger(JobTrigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Job build() {
			// Nothing is validated here, so a job without service or tag still builds; the
			// dispatcher's own build throws on an invalid job.
			return new Job(this);
		}
	}
}
