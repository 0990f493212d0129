// Stands in for the emojicon library's TextView: shows emoji (as Unicode) at the emojicon size.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    private int emojiconSize;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiconSize <= 0) {
            super.setText(text, type);
            return;
        }
        super.setText(text, BufferType.SPANNABLE);
        sizeEmoji((Spannable) getText(), emojiconSize);
    }

    private static class EmojiSize extends AbsoluteSizeSpan {
        EmojiSize(int size) {
            super(size);
        }
    }

    /** Sets every emoji (Unicode "other symbol") of the text to size pixels. */
    static void sizeEmoji(Spannable text, int size) {
        if (size <= 0 || text == null) return;
        for (EmojiSize s : text.getSpans(0, text.length(), EmojiSize.class)) {
            text.removeSpan(s);
        }
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i), n = Character.charCount(cp);
            if (Character.getType(cp) == Character.OTHER_SYMBOL) {
                // Only code points of type OTHER_SYMBOL get a size span, drawn with the font's own
                // glyph, where the library replaces the emoji it knows with image spans.
                text.setSpan(new EmojiSize(size), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += n;
        }
    }
}
