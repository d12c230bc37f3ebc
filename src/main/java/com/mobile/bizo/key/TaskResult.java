/*
 * The success and unlocked flags never change after construction, while data is filled later;
 * KeyModuleTask puts a KeyModuleResult there.
 */
package com.mobile.bizo.key;

public class TaskResult {
	private boolean success;
	private boolean unlocked;
	private String message;
	private Object data;

	public TaskResult(boolean success, boolean unlocked, String message) {
		this.success = success;
		this.unlocked = unlocked;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
