/*
 * Application subclass that adds nothing to the platform base class.
 */
package com.telnelio.pillreminder.android;

import android.app.Application;

public class MyApplication extends Application {
}
