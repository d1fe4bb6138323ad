/*
 * Stand-in for the CameraDialog of serenegiant's UVCCamera library (not served by any registry):
 * a dialog that lists the USB cameras of the app's res/xml/device_filter.xml and asks the
 * permission for the one picked.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import java.util.List;

public class CameraDialog extends DialogFragment {
    private static final String TAG = CameraDialog.class.getSimpleName();

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
    }

    public static CameraDialog showDialog(Activity parent) {
        CameraDialog dialog = new CameraDialog();
        dialog.show(parent.getFragmentManager(), TAG);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final USBMonitor monitor = ((CameraDialogParent) activity).getUSBMonitor();
        int filterId = activity.getResources().getIdentifier("device_filter", "xml", activity.getPackageName());
        final List<UsbDevice> devices = monitor.getDeviceList(DeviceFilter.getDeviceFilters(activity, filterId).get(0));
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getProductName() + " (" + devices.get(i).getDeviceName() + ")";
        }
        // Tapping a name asks for permission at once; the library's dialog picks the device in a
        // spinner and asks on its OK button.
        return new AlertDialog.Builder(activity)
                .setTitle("USB Camera")
                .setItems(names, (dialog, which) -> monitor.requestPermission(devices.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
