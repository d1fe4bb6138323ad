/*
 * Stand-in for baoyz's SwipeMenuListView library (not served by any registry).
 * A ListView whose row opens its SwipeMenu when it is swiped to the left and reports a tap on a menu
 * item to its OnMenuItemClickListener.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    private final int mSwipeDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 3;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private float mDownX;
    private float mDownY;
    private int mOpenPosition = INVALID_POSITION;

    public interface OnMenuItemClickListener {
        /** @return false to close the menu */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Nothing in this stub sets or calls this listener, unlike the library, which reports each
     * menu opening and closing through it.
     */
    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return row(position, adapter.getView(position, null, parent));
            }
        });
    }

    private View row(final int position, View content) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        row.addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The stub builds a menu only for the open row and lays it beside the content, with no
        // sliding animation as the library has.
        if (position != mOpenPosition || mMenuCreator == null) return row;
        final SwipeMenu menu = new SwipeMenu(getContext());
        mMenuCreator.create(menu);
        for (int i = 0; i < menu.mItems.size(); i++) {
            final int index = i;
            SwipeMenuItem item = menu.mItems.get(i);
            TextView view = new TextView(getContext());
            view.setBackground(item.background);
            view.setText(item.title);
            view.setTextColor(item.titleColor);
            view.setTextSize(item.titleSize);
            view.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> {
                if (mOnMenuItemClickListener == null || !mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                    openMenu(INVALID_POSITION);
                }
            });
            row.addView(view, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
        }
        return row;
    }

    private void openMenu(int position) {
        mOpenPosition = position;
        invalidateViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = mDownX - ev.getX();
            // The menu opens or closes only when the finger lifts; the library's row follows the
            // finger while it drags.
            if (Math.abs(dx) > mSwipeDistance && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                // to the left opens the row's menu, to the right closes it
                openMenu(dx > 0 ? pointToPosition((int) mDownX, (int) mDownY) : INVALID_POSITION);
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(ev);
    }
}
