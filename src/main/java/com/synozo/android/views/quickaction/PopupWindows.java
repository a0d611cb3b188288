package com.synozo.android.views.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the quick-action popups. Only one is shown at a time; the static dismiss() closes it,
 * so the grid adapters can close the popup that holds them after a pick.
 */
public class PopupWindows {
    private static PopupWindows showing;
    protected final PopupWindow window;

    public PopupWindows(Context context) {
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (showing == PopupWindows.this)
                    showing = null;
                onDismissed();
            }
        });
    }

    /** Drops the popup below the anchor (above it when there is no room below). */
    public void show(View anchor) {
        if (showing != null && showing != this)
            showing.window.dismiss();
        showing = this;
        window.showAsDropDown(anchor);
    }

    protected void onDismissed() {
    }

    /** Closes the popup being shown, if any. */
    public static void dismiss() {
        if (showing != null)
            showing.window.dismiss();
    }
}
