/*
 * A ListView that holds a pixel size read from chat_list_padding_top and a last-item height set by
 * callers, and passes size changes on to ListView.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.synozo.android.R;

public class RenvetoListView extends ListView {

    /**
     * Field initializers run after the superclass constructor, so getResources is usable here.
     */
    private int top = getResources().getDimensionPixelSize(R.dimen.chat_list_padding_top);
    /**
     * Zero until setLastItemHeight is called.
     */
    private int lastItemHeight = 0;


    public RenvetoListView(Context context) {
        super(context);
    }

    public RenvetoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.getLastVisiblePosition();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setLastItemHeight(int h) {
        lastItemHeight = h;
    }
}
