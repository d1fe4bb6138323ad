/*
 * Lists VideoBeen items in the platform's one-line row; ArrayAdapter uses toString(), which
 * VideoBeen makes the file name.
 */
package com.fennolix.usbcamera.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fennolix.usbcamera.been.VideoBeen;

import java.util.List;

/**
 * 每行显示文件名
 */
public class VideoAdapter extends ArrayAdapter<VideoBeen> {

    public VideoAdapter(Context context, List<VideoBeen> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
