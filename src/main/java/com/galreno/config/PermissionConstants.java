/*
 * Groups Android permission name strings; only the flashlight permission is defined.
 */
package com.galreno.config;

public final class PermissionConstants {

    public static final class Permissions {

        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";

    }

}
