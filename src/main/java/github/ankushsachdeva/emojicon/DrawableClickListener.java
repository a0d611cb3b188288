/*
 * Callback that CustomEditText invokes with the position of the tapped compound drawable.
 */
package github.ankushsachdeva.emojicon;

public interface DrawableClickListener {

    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}
