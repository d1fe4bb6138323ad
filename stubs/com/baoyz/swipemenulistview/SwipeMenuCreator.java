/*
 * Stand-in for baoyz's SwipeMenuListView library (not served by any registry).
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
