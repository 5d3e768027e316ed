// Stand-in for the emojicon library's EmojiconGridView (github.ankushsachdeva.emojicon, not
// served): a grid of emoji that reports the one tapped.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public EmojiconGridView(Context context, final Emojicon[] emojicons, final EmojiconsPopup popup) {
        super(context);
        setNumColumns(6);
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                view.setText(getItem(position).getEmoji());
                view.setTextSize(28);
                view.setGravity(Gravity.CENTER);
                return view;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the library's grid, which also adds the tapped emoji to a recents list,
                // this stub only hands it to the listener and keeps no recents.
                if (popup.onEmojiconClickedListener != null) {
                    popup.onEmojiconClickedListener.onEmojiconClicked(emojicons[position]);
                }
            }
        });
    }
}
