/*
 * Constructor accepts the activity, stores nothing and performs no work.
 */
package com.dravaren.featurepack;

import android.app.Activity;

public class Utilities {
	public Utilities(Activity activity) {
	}
}
