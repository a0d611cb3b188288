// Stand-in for the emojicon library's emoji grid (not served): a grid of a few emoji; a tap hands the chosen one to the listener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Shows only 21 fixed emoji in seven columns, without the library's category pages; a tap goes to
 * the listener field when it is set.
 */
public class EmojiconGridView extends GridView {
    private static final String[] EMOJI = {"😀", "😂", "😍", "😉", "😎", "🤔", "😢", "😡", "👍", "👎", "👏", "🙏",
            "❤", "🎉", "🔥", "😘", "😴", "😱", "🙂", "😅", "👋"};

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    OnEmojiconClickedListener listener;

    public EmojiconGridView(Context context) {
        super(context);
        setNumColumns(7);
        Emojicon[] emojicons = new Emojicon[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) emojicons[i] = new Emojicon(EMOJI[i]);
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                view.setTextSize(28);
                view.setGravity(Gravity.CENTER);
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
        });
    }
}
