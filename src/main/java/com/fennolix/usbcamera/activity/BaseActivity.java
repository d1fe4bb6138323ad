/*
 * Keeps a static list of activities that callers add and remove by hand, and can finish each
 * non-null entry. The back key needs two presses: a second press within two seconds finishes every
 * listed BaseActivity, and otherwise a toast is shown.
 */
package com.fennolix.usbcamera.activity;

import android.app.Activity;
import android.view.KeyEvent;

import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.utils.ToastUtil;

import java.util.ArrayList;

public class BaseActivity extends Activity {
    public static ArrayList<Activity> activitieList = new ArrayList<Activity>();
    // 双击返回计时
    long[] mHits = new long[2];

    public void addActivity(Activity activity) {
        activitieList.add(activity);
    }

    public void deleteActivity(Activity activity) {
        activitieList.remove(activity);
    }

    public void finishAllActivity() {
        if (activitieList.size() > 0) {
            for (Activity activity : activitieList) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * 按两次返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mHits holds the last two back-press times. After the shift, mHits[0] is the previous
            // press, or 0 on the first press. For example, presses at 10000 and 11500 ms exit,
            // because 10000 > 11500 - 2000.
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = System.currentTimeMillis();
            if (mHits[0] > (System.currentTimeMillis() - (2 * 1000))) {
                for (Activity activity: activitieList) {
                    if (activity instanceof  BaseActivity) {
                        activity.finish();
                    }
                }
            }else {
                ToastUtil.showToast(this, R.string.press_to_quit);
            }
        }else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
