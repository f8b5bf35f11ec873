/*
 * Holds a compile-time debug switch, fixed to false here.
 */
package com.galreno.config;

public final class BuildFlags {

    public static final boolean DEBUG = false;

}
