/*
 * Lists ImageBeen items in the platform's one-line row, and ArrayAdapter writes each item's
 * toString() as the row text.
 */
package com.fennolix.usbcamera.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fennolix.usbcamera.been.ImageBeen;

import java.util.List;

/**
 * 每行显示文件名
 */
public class ImageAdapter extends ArrayAdapter<ImageBeen> {

    public ImageAdapter(Context context, List<ImageBeen> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
