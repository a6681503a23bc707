/*
 * Contract for a store that takes activity results and a destroy call.
 */
package com.dravaren.sparkpromo;

import android.content.Intent;

public interface IStoreEventListener
{
    void destroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
