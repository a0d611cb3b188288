package com.synozo.android.beans;

import android.view.View;
import android.widget.CheckBox;

import java.util.List;

/**
 * The view of a multi-select dialog and the check boxes in it; each box's tag is its value.
 */
public class ViewHolder {

    private final View v;
    private final List<CheckBox> list;

    public ViewHolder(View v, List<CheckBox> list) {
        this.v = v;
        this.list = list;
    }

    public View getV() { return v; }

    public List<CheckBox> getList() { return list; }
}
