// Stand-in for devsmart's HorizontalListView (not served): an AdapterView laying items in a row; drag scrolls, views are recycled, taps are item clicks.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private int scrollX, firstPosition;
    private final Map<Integer, ArrayDeque<View>> recycled = new HashMap<>();
    private final List<Integer> childTypes = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            scrollX = 0;
            recycleAll();
            recycled.clear();
            requestLayout();
        }
    };
    private final GestureDetector gestures;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // There is no onFling here, so scrolling stops when the finger lifts, where the library's
        // view goes on scrolling with a Scroller after a fling.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollX += (int) dx;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        return performItemClick(child, position, adapter.getItemId(position));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        observer.onInvalidated();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = isEnabled() && gestures.onTouchEvent(event);
        return super.dispatchTouchEvent(event) | handled;
    }

    private void recycleAll() {
        for (int i = 0; i < getChildCount(); i++)
            recycled.computeIfAbsent(childTypes.get(i), t -> new ArrayDeque<>()).add(getChildAt(i));
        childTypes.clear();
        removeAllViewsInLayout();
    }

    /** Lays out the items that fall in view, from the scroll offset; the offset stops at both ends. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left, height = bottom - top;
        recycleAll();
        if (adapter == null || adapter.getCount() == 0) {
            scrollX = 0;
            return;
        }
        scrollX = Math.max(0, scrollX);
        int x = -scrollX, total = 0;
        firstPosition = -1;
        for (int position = 0; position < adapter.getCount(); position++) {
            int type = adapter.getItemViewType(position);
            ArrayDeque<View> pool = recycled.get(type);
            View child = adapter.getView(position, pool == null ? null : pool.poll(), this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            child.measure(measureSpec(lp.width, width), measureSpec(lp.height, height));
            int w = child.getMeasuredWidth();
            total += w;
            if (x + w > 0 && x < width) {
                if (firstPosition < 0) firstPosition = position;
                addViewInLayout(child, -1, lp, true);
                childTypes.add(type);
                child.layout(x, 0, x + w, child.getMeasuredHeight());
            } else {
                recycled.computeIfAbsent(type, t -> new ArrayDeque<>()).add(child);
            }
            x += w;
        }
        if (firstPosition < 0) firstPosition = 0;
        int max = Math.max(0, total - width);
        if (scrollX > max) {
            scrollX = max;
            onLayout(false, left, top, right, bottom);
        }
    }

    private static int measureSpec(int size, int parent) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : size == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(parent, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(parent, MeasureSpec.AT_MOST);
    }
}
