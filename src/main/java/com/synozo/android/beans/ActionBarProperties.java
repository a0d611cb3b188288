/*
 * Holds the Android resource ids and one flag that describe an action bar: title text and icon,
 * and text and icon for a left and a right button. The single constructor sets all of them at
 * once, and setters change them one by one; the class does no lookup or checking of the ids
 * itself.
 */
package com.synozo.android.beans;

public class ActionBarProperties {

    private int titleResourceId;
    private int leftButtonTextResourceId;
    private int rightButtonTextResourceId;
    private int titleIconResourceId;
    private int leftButtonIconResourceId;
    private int rightButtonIconResourceId;
    /**
     * The false initializer never survives construction, because the only constructor assigns this
     * field from its argument.
     */
    private boolean titleClickable = false;

    public ActionBarProperties(int titleResourceId, int leftButtonTextResourceId,
                               int rightButtonTextResourceId, int titleIconResourceId, int leftButtonIconResourceId,
                               int rightButtonIconResourceId, boolean titleClickable) {
        this.titleResourceId = titleResourceId;
        this.leftButtonTextResourceId = leftButtonTextResourceId;
        this.rightButtonTextResourceId = rightButtonTextResourceId;
        this.titleIconResourceId = titleIconResourceId;
        this.leftButtonIconResourceId = leftButtonIconResourceId;
        this.rightButtonIconResourceId = rightButtonIconResourceId;
        this.titleClickable =  titleClickable;
    }

    public int getTitle() {
        return titleResourceId;
    }

    public void setTitle(int title) {
        this.titleResourceId = title;
    }

    public int getLeftButtonText() {
        return leftButtonTextResourceId;
    }

    public void setLeftButtonText(int leftButtonText) {
        this.leftButtonTextResourceId = leftButtonText;
    }

    public int getRightButtonText() {
        return rightButtonTextResourceId;
    }

    public void setRightButtonText(int rightButtonText) {
        this.rightButtonTextResourceId = rightButtonText;
    }

    /**
     * Returns the title icon id; the title text id is read through getTitle.
     */
    public int getTitleResourceId() {
        return titleIconResourceId;
    }

    /**
     * Writes the title icon id, the value getTitleResourceId returns, not the one getTitle
     * returns.
     */
    public void setTitleIconResourceId(int titleResourceId) {
        this.titleIconResourceId = titleResourceId;
    }

    /**
     * Returns the left button icon id; the left button text id comes from getLeftButtonText.
     */
    public int getLeftButtonResourceId() {
        return leftButtonIconResourceId;
    }

    public void setLeftButtonResourceId(int leftButtonResourceId) {
        this.leftButtonIconResourceId = leftButtonResourceId;
    }

    public int getRightButtonResourceId() {
        return rightButtonIconResourceId;
    }

    public void setRightButtonResourceId(int rightButtonResourceId) {
        this.rightButtonIconResourceId = rightButtonResourceId;
    }

    public boolean isTitleClickable() {
        return titleClickable;
    }

    public void setTitleClickable(boolean titleClickable) {
        this.titleClickable = titleClickable;
    }

}
