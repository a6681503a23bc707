/*
 * Wraps an activity with four helper objects built in the constructor and forwards the activity's
 * lifecycle events to two of them. The constructor stores itself in a static slot, so getInstance
 * returns the most recently built pack until destroy clears it. Result, save-state, start, stop,
 * pause and resume calls go to GooglePlay first, then SparkPromo. onNewIntent goes only to
 * SparkPromo. Utilities and InternalBrowser receive no events and are reached only through their
 * getters.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.sparkpromo.SparkPromo;

public class FeaturePack {
	private static FeaturePack m_Instance      = null;
	private final  Activity    m_Activity;
	
	private final Utilities        m_Utilities;
	private final GooglePlay       m_GooglePlay;
	private final InternalBrowser  m_InternalBrowser;
	private final SparkPromo       m_SparkPromo;
	
	public FeaturePack(Activity activity, Bundle savedInstanceState) {
		// Set before the helpers are built, so getInstance already returns this pack while their
		// constructors run.
		m_Instance     = this;
		m_Activity     = activity;

		m_Utilities       = new Utilities(m_Activity);
		m_GooglePlay      = new GooglePlay(m_Activity, savedInstanceState);
		m_InternalBrowser = new InternalBrowser(m_Activity);
		m_SparkPromo      = new SparkPromo(m_Activity, savedInstanceState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_GooglePlay.onActivityResult(requestCode, resultCode, data);
		m_SparkPromo.onActivityResult(requestCode, resultCode, data);
    }
	
	public void onSaveInstanceState(Bundle outState) {
		m_GooglePlay.onSaveInstanceState(outState);
		m_SparkPromo.onSaveInstanceState(outState);
	}
	
	public void destroy() {
		m_GooglePlay.destroy();
		m_SparkPromo.destroy();

		// Cleared after both helpers are torn down, so getInstance returns null until another pack
		// is constructed.
		m_Instance = null;
	}

	public void start() {
		m_GooglePlay.start();
		m_SparkPromo.start();
	}

	public void stop() {
		m_GooglePlay.stop();
		m_SparkPromo.stop();
	}

	public void pause() {
		m_GooglePlay.pause();
		m_SparkPromo.pause();
	}
	
	public void resume() {
		m_GooglePlay.resume();
		m_SparkPromo.resume();
	}
	
	public void onNewIntent(Intent intent) 
	{
		m_SparkPromo.onNewIntent(intent);
	}
	
	public static FeaturePack getInstance() { return m_Instance; }
	public Activity           getActivity() { return m_Activity; }

	public InternalBrowser getInternalBrowser() { return m_InternalBrowser; }
	public SparkPromo      getSparkPromo()      { return m_SparkPromo; }
	public GooglePlay      getGooglePlay()      { return m_GooglePlay; }
	public Utilities       getUtilities()       { return m_Utilities; }
}

// Local Variables:
// mode:java
// c-basic-offset:4
// tab-width:4
// End:
