/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), which no registry here serves: a thin
 * subclass of the Android class it backports, with only the members the app calls.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockActivity;

public class Activity extends SherlockActivity {
}
