// Stand-in for the emojicon library's emoji popup (not served): emoji grid and backspace in a popup where the soft keyboard sits.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Holds one emoji grid under a backspace key, without the library's category tabs and recents
 * page. The height starts at 250dp and then follows the keyboard, found by a global layout
 * listener that counts a hidden strip over 100dp as the keyboard.
 */
public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private final View rootView;
    private final EmojiconGridView grid;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private boolean keyboardOpen, pendingOpen;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFEEEEEE);
        TextView backspace = new TextView(context);
        backspace.setText("⌫");
        backspace.setTextSize(24);
        backspace.setGravity(Gravity.END);
        backspace.setOnClickListener(v -> {
            if (backspaceListener != null) backspaceListener.onEmojiconBackspaceClicked(v);
        });
        grid = new EmojiconGridView(context);
        content.addView(backspace);
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        grid.listener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    /** Follows the soft keyboard: its height becomes the popup's height. */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
            if (keyboardHeight > 100 * rootView.getResources().getDisplayMetrics().density) {
                setHeight(keyboardHeight);
                if (!keyboardOpen && keyboardListener != null) keyboardListener.onKeyboardOpen(keyboardHeight);
                keyboardOpen = true;
                if (pendingOpen) {
                    pendingOpen = false;
                    showAtBottom();
                }
            } else if (keyboardOpen) {
                keyboardOpen = false;
                if (keyboardListener != null) keyboardListener.onKeyboardClose();
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup as soon as the soft keyboard has opened. */
    public void showAtBottomPending() {
        if (keyboardOpen) showAtBottom();
        else pendingOpen = true;
    }
}
