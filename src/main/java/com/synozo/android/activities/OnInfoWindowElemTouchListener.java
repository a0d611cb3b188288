package com.synozo.android.activities;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a map info window (see MapWrapperLayout). The map shows the
 * window as an image, so the pressed look is redrawn by showing the window again, and a click is
 * confirmed shortly after the finger lifts inside the view. Null backgrounds leave the view's own.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private static final long CONFIRM_DELAY = 150;
    private final View view;
    private final Drawable bgNormal;
    private final Drawable bgPressed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Marker marker;
    private boolean pressed;

    private final Runnable confirmClick = new Runnable() {
        @Override
        public void run() {
            if (endPress())
                onClickConfirmed(view, marker);
        }
    };

    public OnInfoWindowElemTouchListener(View view, Drawable bgNormal, Drawable bgPressed) {
        this.view = view;
        this.bgNormal = bgNormal;
        this.bgPressed = bgPressed;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight();
        if (!inside) {
            endPress();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPress();
                break;
            case MotionEvent.ACTION_UP:
                handler.postDelayed(confirmClick, CONFIRM_DELAY);
                break;
            case MotionEvent.ACTION_CANCEL:
                endPress();
                break;
        }
        // Consumed, so the view gets the rest of the gesture even when it is not clickable.
        return true;
    }

    private void startPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(confirmClick);
            if (bgPressed != null)
                view.setBackground(bgPressed);
            if (marker != null)
                marker.showInfoWindow();
        }
    }

    /** Returns whether the view was pressed. */
    private boolean endPress() {
        if (!pressed)
            return false;
        pressed = false;
        handler.removeCallbacks(confirmClick);
        if (bgNormal != null)
            view.setBackground(bgNormal);
        if (marker != null)
            marker.showInfoWindow();
        return true;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
