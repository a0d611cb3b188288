// Stand-in for the emojicon library's edit text (not served): the project's CustomEditText; the system font draws emoji.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;

public class EmojiconEditText extends CustomEditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
