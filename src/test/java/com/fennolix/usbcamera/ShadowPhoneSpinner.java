package com.fennolix.usbcamera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner as on a phone: setSelection tells the listener when the spinner is next laid out, with the
 * selected view. Robolectric's own shadow tells it at once, with no view.
 */
@Implements(AbsSpinner.class)
public class ShadowPhoneSpinner extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner realSpinner;

    @Implementation
    public void setSelection(int position) {
        // Calls AbsSpinner's own setSelection past ShadowAbsSpinner, so the listener hears of it
        // at the next layout, with a view.
        reflector(AbsSpinnerReflector.class, realSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
