/*
 * Creates a content helper's ConfigDataManager from the Application, so the factory itself needs
 * to hold no Context.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Builds the data manager of a ContentHelper. Serializable, since the helper is parcelled into
 * the job's extras together with its factory.
 */
public interface IContentDataManagerFactory extends Serializable {
	ConfigDataManager createDataManager(Application application);
}
