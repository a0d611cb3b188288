// Stand-in for Google Maps' map fragment (no Play services app here): a plain text view of the map; a click is one at the camera target.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapFragment extends Fragment {
    private TextView view;
    private final GoogleMap map = new GoogleMap(this::refresh);

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = view = new TextView(inflater.getContext());
        view.setOnClickListener(v -> {
            if (map.mapClickListener != null) map.mapClickListener.onMapClick(map.getCameraPosition().target);
        });
        // A long press also reports the camera target rather than the pressed point, which Google
        // Maps gives, and it counts as handled only when a long-click listener is set.
        view.setOnLongClickListener(v -> {
            if (map.mapLongClickListener != null) map.mapLongClickListener.onMapLongClick(map.getCameraPosition().target);
            return map.mapLongClickListener != null;
        });
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        map.view = view = null;
        super.onDestroyView();
    }

    private void refresh() {
        if (view == null) return;
        StringBuilder text = new StringBuilder("Map at ").append(map.getCameraPosition());
        for (Marker m : map.markers) text.append("\nMarker ").append(m.getTitle()).append(' ').append(m.getPosition())
                .append(m.isInfoWindowShown() ? " " + m.getSnippet() : "");
        text.append("\n").append(map.circles.size()).append(" circles, ").append(map.polylines.size()).append(" lines");
        view.setText(text);
    }
}
