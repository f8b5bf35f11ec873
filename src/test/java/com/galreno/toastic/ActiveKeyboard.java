package com.galreno.toastic;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** The device's keyboard while the user types: connected, as a phone's is (Robolectric's never is). */
@Implements(InputMethodManager.class)
public class ActiveKeyboard extends ShadowInputMethodManager {
    @Implementation
    @Override
    protected boolean isActive() {
        return true;
    }
}
