/*
 * Reports the language of the default locale, read again on every call.
 */
package com.mobile.bizo.common;

import java.util.Locale;

public class LocaleHelper {
	/**
	 * @return the language code of the default locale, e.g. "en" or "pl"
	 */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
