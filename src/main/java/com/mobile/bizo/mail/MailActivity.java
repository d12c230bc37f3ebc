package com.mobile.bizo.mail;

import android.support.v4.app.FragmentActivity;

/**
 * Root of the library's activity chain.
 */
public abstract class MailActivity extends FragmentActivity {
}
