/*
 * Takes the activity's lifecycle calls, saved state and activity results. Every method here, the
 * constructor included, has an empty body, so none of these calls changes anything.
 */
package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GooglePlay {
	public GooglePlay(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void destroy() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void pause() {
	}

	public void resume() {
	}
}
