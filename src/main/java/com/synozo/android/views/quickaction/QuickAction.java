/*
 * Builds an action popup from a layout resource. It inflates the layout, searches it depth-first
 * for the first list or grid view, sets the column count when that view is a grid, attaches the
 * adapter and makes the layout the popup content. When the base class reports a dismissal, the
 * stored listener is told.
 */
package com.synozo.android.views.quickaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Popup of actions: the given layout, whose grid (or list) shows the adapter's items in the given
 * number of columns. The adapters close it through PopupWindows.dismiss() after a pick.
 */
public class QuickAction extends PopupWindows {
    private final int columns;
    private OnDismissListener onDismissListener;

    public interface OnDismissListener {
        void onDismiss();
    }

    public QuickAction(Context context, int columns) {
        super(context);
        this.columns = columns;
    }

    public QuickAction(Context context, int columns, ListAdapter adapter, int layoutId) {
        this(context, columns);
        View root = LayoutInflater.from(context).inflate(layoutId, null);
        // With no list or grid in the layout, the adapter is not attached and the layout is shown
        // as it is.
        AbsListView grid = findGrid(root);
        if (grid instanceof GridView)
            ((GridView) grid).setNumColumns(columns);
        if (grid != null)
            grid.setAdapter(adapter);
        window.setContentView(root);
    }

    /**
     * The root is checked first, then its children in order and depth-first, and the first list
     * view found wins.
     */
    private static AbsListView findGrid(View view) {
        if (view instanceof AbsListView)
            return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    protected void onDismissed() {
        if (onDismissListener != null)
            onDismissListener.onDismiss();
    }
}
