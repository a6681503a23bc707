/*
 * Constructor takes the activity but keeps nothing and does no work.
 */
package com.dravaren.featurepack;

import android.app.Activity;

public class InternalBrowser {
	public InternalBrowser(Activity activity) {
	}
}
