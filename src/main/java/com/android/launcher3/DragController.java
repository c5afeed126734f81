/*
 * Holds no state: isDragging returns false on every call, whatever the pages do.
 */
package com.android.launcher3;

/**
 * The home screen's drag and drop of items. Its pages drag nothing (favourites and history rows
 * have swipe menus), so no drag is ever under way.
 */
public class DragController {

    public boolean isDragging() {
        return false;
    }
}
