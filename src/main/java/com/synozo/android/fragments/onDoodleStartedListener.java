/*
 * Callbacks for a doodle start and for undo and redo becoming available.
 */
package com.synozo.android.fragments;

public interface onDoodleStartedListener {

    void onDoodleStarted();

    void onUndoEnabled(boolean check);

    void onRedoEnabled(boolean check);
}
