// Stand-in for the game engine's activity: it creates FeaturePack and hands it the activity's lifecycle.
package com.dravaren.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.FeaturePack;

public class GameActivity extends Activity {
	private FeaturePack m_FeaturePack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_FeaturePack = new FeaturePack(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_FeaturePack.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_FeaturePack.resume();
	}

	@Override
	protected void onPause() {
		m_FeaturePack.pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		m_FeaturePack.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		m_FeaturePack.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_FeaturePack.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_FeaturePack.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		m_FeaturePack.onNewIntent(intent);
	}
}
