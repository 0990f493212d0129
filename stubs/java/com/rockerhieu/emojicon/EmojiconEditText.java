// Stands in for the emojicon library's EditText: shows typed emoji (as Unicode) at the emojicon size.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    private int emojiconSize;

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        EmojiconTextView.sizeEmoji(getText(), emojiconSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Emoji stay text here, whereas the library swaps them for image spans.
        EmojiconTextView.sizeEmoji(getText(), emojiconSize);
    }
}
