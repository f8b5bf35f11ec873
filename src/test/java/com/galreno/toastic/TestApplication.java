package com.galreno.toastic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.Signature;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.galreno.toastic.general.ToasticApplication;
import com.parse.ParseTestReset;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Android starts it for each test: Parse and the file provider's roots set up anew, as
 * on a fresh process, the package signed, its normal permissions granted and the device id set, as
 * on every device.
 */
public class TestApplication extends ToasticApplication {
    @Override
    public void onCreate() {
        ParseTestReset.reset();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02 }) };
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a17e0d1c0ffee42");
        super.onCreate();
    }
}
