package com.galreno.toastic;

import com.galreno.toastic.general.ToasticApplication;
import com.parse.ParseTestReset;

/** The app as each test starts it: Parse set up anew, as on a fresh process. */
public class TestApplication extends ToasticApplication {
    @Override
    public void onCreate() {
        ParseTestReset.reset();
        super.onCreate();
    }
}
