/*
 * Holds, as a constant, the full name of the app's C2D_MESSAGE permission.
 */
package com.dravaren.featurepack;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE                 = "com.dravaren.thesecretorder1.gp.free.permission.C2D_MESSAGE";
    }
}
