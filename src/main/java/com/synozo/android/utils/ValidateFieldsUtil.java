package com.synozo.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;

import java.util.Arrays;

public class ValidateFieldsUtil {
    /**
     * Checks each visible direct child that is a ViewGroup and neither an ImageView nor a TextView; Buttons and
     * EditTexts count as TextViews, so they are skipped too. Every checked child is cast to
     * ViewGroup outside any try. Returns false when no child is checked.
     */
    public static boolean isAllFieldsFilled(Context context, ViewGroup viewGroup, int... ids) {
        boolean result = false;
        for(int i = 0; i < viewGroup.getChildCount(); i++){
            View view = viewGroup.getChildAt(i);
            if (!(view instanceof ImageView) && !(view instanceof TextView) && view instanceof ViewGroup && view.isShown()){
                result = isLyaoutFieldsFilled(context, (ViewGroup) view, ids);
                if(!result)
                    return result; // breaks at first blank field found
            }
        }
        return result;
    }

    /**
     * ids lists fields to ignore and must be sorted ascending for binarySearch. Gone views are
     * skipped only when ids is non-null. The first empty Button or EditText gets focus and a
     * shake, and false is returned. Any exception also yields false.
     */
    public static boolean isLyaoutFieldsFilled(Context context, ViewGroup viewGroup, int... ids) {
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View view = viewGroup.getChildAt(i);
                if (ids != null) {
                    int idFieldIndex = Arrays.binarySearch(ids, view.getId());
                    if (view.getVisibility() == View.GONE || idFieldIndex >= 0)
                        continue;
                }
                if (view instanceof Button || view instanceof EditText) {
                    TextView textView = (TextView) view;
                    if (textView.getText().toString().length() == 0) {
                        UIUtility.focusView(view);
                        view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.shake));
                        return false;
                    }
                }
            }
            return true;
        }catch (Exception e) {
            return false;
        }
    }
}
