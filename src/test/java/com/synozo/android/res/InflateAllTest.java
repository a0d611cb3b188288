package com.synozo.android.res;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.synozo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Every R.layout of the app (not the libraries') inflates, and every R.menu, in an activity with the app's theme; fails on the first that throws. */
@RunWith(RobolectricTestRunner.class)
public class InflateAllTest {

    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        for (Field f : own(R.layout.class, "layout")) {
            AppCompatActivity activity = themed(); // a fresh one each: layouts with the same <fragment> id
            try {
                LayoutInflater.from(activity).inflate(f.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                throw new AssertionError("R.layout." + f.getName(), e);
            }
        }
        AppCompatActivity activity = themed();
        for (Field f : own(R.menu.class, "menu")) {
            try {
                PopupMenu popup = new PopupMenu(activity, new FrameLayout(activity));
                popup.getMenuInflater().inflate(f.getInt(null), popup.getMenu());
            } catch (RuntimeException e) {
                throw new AssertionError("R.menu." + f.getName(), e);
            }
        }
    }

    private static AppCompatActivity themed() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        c.get().setTheme(R.style.AppTheme);
        return c.create().get();
    }

    /** The R fields of the app's own files in src/main/res/<dir>. */
    private static List<Field> own(Class<?> type, String dir) throws NoSuchFieldException {
        List<Field> fields = new ArrayList<>();
        for (String file : new TreeSet<>(Arrays.asList(new File("src/main/res/" + dir).list()))) {
            fields.add(type.getField(file.substring(0, file.indexOf('.'))));
        }
        return fields;
    }
}
