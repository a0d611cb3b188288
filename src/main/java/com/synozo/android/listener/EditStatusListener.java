package com.synozo.android.listener;

/**
 * Receives the text entered in a status edit dialog.
 */
public interface EditStatusListener {
    void onFinishEditDialog(String inputText);
}
