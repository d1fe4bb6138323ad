/*
 * Setting row whose title comes from its XML layout; setDesc fills the child with id tv_desc, so
 * that child must exist in the inflated layout.
 */
package com.fennolix.usbcamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.usbcamera.R;

/**
 * 设置项：标题写在布局里，描述由setDesc设置
 */
public class SettingItemView extends LinearLayout {

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDesc(String desc) {
        ((TextView) findViewById(R.id.tv_desc)).setText(desc);
    }
}
