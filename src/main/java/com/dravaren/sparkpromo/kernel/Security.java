/*
 * Hashes the Android ID joined with the salt into a name-based (MD5, version 3) UUID string, so
 * one device and salt give one fixed id.
 */
package com.dravaren.sparkpromo.kernel;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class Security
{
    public static String getUniqueDeviceId(Context context, String salt)
    {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((deviceId + salt).getBytes()).toString();
    }
}
