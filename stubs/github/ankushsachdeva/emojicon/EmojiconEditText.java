// Stand-in for the emojicon library's EmojiconEditText (github.ankushsachdeva.emojicon, not
// served): an edit text that takes emoji (the platform draws them) and closes its emoji popup
// on the back key.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    private EmojiconsPopup emojiconsPopup;

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindEmojiPopup(EmojiconsPopup emojiconsPopup) {
        this.emojiconsPopup = emojiconsPopup;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && emojiconsPopup != null && emojiconsPopup.isShowing()) {
            emojiconsPopup.dismiss();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
