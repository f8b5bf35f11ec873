package com.galreno.toastic;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.galreno.toastic.general.ToasticApplication;
import com.parse.ParseTestReset;

/**
 * The app as Android starts it for each test: Parse set up anew, as on a fresh process, and the
 * package signed, as every installed package is.
 */
public class TestApplication extends ToasticApplication {
    @Override
    public void onCreate() {
        ParseTestReset.reset();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02 }) };
        super.onCreate();
    }
}
