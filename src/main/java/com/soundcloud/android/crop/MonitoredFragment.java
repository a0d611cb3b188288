/*
 * Lets other objects observe this fragment's creation and destruction. Listeners register and
 * unregister through the add and remove methods, and the onCreate and onDestroy overrides notify
 * each registered listener in registration order, after the framework's own handling. The no-op
 * adapter lets a listener override only the callback it needs.
 */
package com.soundcloud.android.crop;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class MonitoredFragment extends Fragment {

    private final ArrayList<LifeCycleListener> listeners =
            new ArrayList<LifeCycleListener>();

    public void addLifeCycleListener(LifeCycleListener listener) {
        // Registration is idempotent: a listener already present by equals is not added again, so
        // it gets each callback once.
        if (listeners.contains(listener))
            return;

        listeners.add(listener);
    }

    public void removeLifeCycleListener(LifeCycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        for (LifeCycleListener listener : listeners) {
            listener.onFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LifeCycleListener listener : listeners) {
            listener.onFragmentDestroyed(this);
        }
    }

    public static interface LifeCycleListener {
        public void onFragmentCreated(MonitoredFragment fragment);
        public void onFragmentDestroyed(MonitoredFragment fragment);
    }

    public static class LifeCycleAdapter implements LifeCycleListener {
        @Override
        public void onFragmentCreated(MonitoredFragment fragment) {}
        @Override
        public void onFragmentDestroyed(MonitoredFragment fragment) {}
    }
}
