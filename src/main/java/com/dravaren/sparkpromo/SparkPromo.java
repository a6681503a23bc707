/*
 * Owns one GooglePlayStore built from the activity and passes it the activity's results and the
 * destroy call. The other lifecycle hooks and onNewIntent have empty bodies, and
 * savedInstanceState is ignored. Callers reach the store through getGooglePlayStore, which is how
 * the tests buy, restore and query products.
 */
package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.google.GooglePlayStore;

public class SparkPromo
{
    private final GooglePlayStore m_GooglePlayStore;///< Store the game engine buys products from.

    public SparkPromo(Activity activity, Bundle savedInstanceState)
    {
        m_GooglePlayStore = new GooglePlayStore(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        m_GooglePlayStore.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void destroy()
    {
        m_GooglePlayStore.destroy();
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void onNewIntent(Intent intent)
    {
    }

    public GooglePlayStore getGooglePlayStore() { return m_GooglePlayStore; }
}
