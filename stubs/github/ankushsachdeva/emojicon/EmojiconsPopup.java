// Stand-in for the emojicon library's EmojiconsPopup (github.ankushsachdeva.emojicon, not
// served): a popup over the soft keyboard with a grid of a few emoji and a delete key.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private final View rootView;
    EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private boolean keyBoardOpen;
    private boolean pendingOpen;
    private boolean watchingKeyboard;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFEEEEEE);
        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(28);
        backspace.setGravity(Gravity.END);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
            }
        });
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only this one People grid is offered, whereas the library's popup pages through several
        // emoji categories with tabs and a recents page.
        content.addView(new EmojiconGridView(context, Emojicon.PEOPLE, this),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
    }

    /** Sizes the popup to the soft keyboard: the part of the screen the window does not show. */
    public void setSizeForSoftKeyboard() {
        // This measures the keyboard once per call, whereas the library's method adds a layout
        // listener that keeps resizing the popup as the keyboard changes; here the keyboard is
        // followed only once showAtBottomPending or setOnSoftKeyboardOpenCloseListener starts
        // watchKeyboard.
        int minimum = (int) (250 * rootView.getResources().getDisplayMetrics().density);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(Math.max(keyboardHeight(), minimum));
    }

    private int keyboardHeight() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        return rootView.getRootView().getHeight() - visible.bottom;
    }

    /**
     * Follows the soft keyboard through the window's layouts: it is up while it covers more than
     * 100 pixels of the window's bottom. A pending popup shows once it is up.
     */
    private void watchKeyboard() {
        if (watchingKeyboard) return;
        watchingKeyboard = true;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = keyboardHeight();
                if (height > 100 && !keyBoardOpen) {
                    keyBoardOpen = true;
                    if (onSoftKeyboardOpenCloseListener != null) onSoftKeyboardOpenCloseListener.onKeyboardOpen(height);
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (height <= 100 && keyBoardOpen) {
                    keyBoardOpen = false;
                    if (onSoftKeyboardOpenCloseListener != null) onSoftKeyboardOpenCloseListener.onKeyboardClose();
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    /** Shows the popup at the bottom once the soft keyboard is up. */
    public void showAtBottomPending() {
        watchKeyboard();
        if (keyBoardOpen) showAtBottom();
        else pendingOpen = true;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        this.onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
        watchKeyboard();
    }
}
