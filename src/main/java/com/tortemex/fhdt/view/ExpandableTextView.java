/*
 * Shows text cut to a computed character count with an arrow icon in the bottom-right corner, and
 * switches between the cut and full text when the view is tapped. The public setText override
 * stores the full text, derives trimLength from screen width and text size, builds the cut copy
 * and sets needTrim. The private setText then passes whichever copy the trim flag selects to
 * TextView. Clicks flip trim only when needTrim is set, and onDraw picks the icon from the same
 * two flags.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tortemex.fhdthy.R;

public class ExpandableTextView extends TextView {

	private static final int DEFAULT_TRIM_LENGTH = 65;
	private CharSequence originalText;
	private CharSequence trimmedText;
	private BufferType bufferType;
	private boolean trim = true;
	private int trimLength;
	private RectF dst = new RectF();
	private Paint paint = new Paint();
	private Bitmap downBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.open_expandable_textview_no);
	private Bitmap upBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.open_expandable_textview_yes);
	private boolean needTrim;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		// Read from the styleable attributes, but every later call of the public setText replaces
		// this value with the width-based count.
		trimLength = typedArray.getInt(0, DEFAULT_TRIM_LENGTH);
		typedArray.recycle();
		setText();
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that fits within trimLength has nothing to expand, so taps on it are
				// ignored.
				if (needTrim) {
					trim = !trim;
					setText();
				}
			}
		});
	}

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	private void setText() {
		super.setText(getDisplayableText(), bufferType);
	}

	private CharSequence getDisplayableText() {
		return trim ? trimmedText : originalText;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Example: a 1080 px wide screen at density 3 leaves 1080 − 87 = 993 px; with 42 px text
		// that is 23 characters per line and a trimLength of (int)(2.7 × 23) = 62.
		float textSize = getTextSize();
		// number of characters that fit on one line, times 2.7 lines
		int ems = (int) ((getResources().getDisplayMetrics().widthPixels - getResources().getDisplayMetrics().density*29) / textSize);
		trimLength = (int) (2.7 * ems);
		// originalText must be set first because getTrimmedText copies from the field, not from
		// its argument.
		originalText = text;
		trimmedText = getTrimmedText(text);
		bufferType = type;
		setText();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (needTrim) {
			dst.set(this.getWidth() - downBitmap.getWidth(), this.getHeight()
					- downBitmap.getHeight(), this.getWidth(), this.getHeight());
			// The down icon shows while collapsed and the up icon while expanded; both sit 20 px
			// in from the right and bottom edges, placed using the down icon's size.
			if (trim) {
				if (downBitmap != null) {
					canvas.drawBitmap(downBitmap, this.getWidth()
							- downBitmap.getWidth() - 20, this.getHeight()
							- downBitmap.getHeight() - 20, paint);
				}
			} else {
				if (upBitmap != null) {
					canvas.drawBitmap(upBitmap, this.getWidth()
							- downBitmap.getWidth() - 20, this.getHeight()
							- downBitmap.getHeight() - 20, paint);
				}
			}
		}
	}

	private Rect srcRect(Bitmap bitmap) {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	private CharSequence getTrimmedText(CharSequence text) {
		if (text != null && text.length() > trimLength) {
			needTrim = true;
			// Keeps characters 0 through trimLength inclusive, so a 100-character text with
			// trimLength 65 shows its first 66 characters.
			return new SpannableStringBuilder(originalText, 0, trimLength + 1);
		} else {
			needTrim = false;
			return originalText;
		}

	}


	public CharSequence getOriginalText() {
		return originalText;
	}

	/**
	 * Rebuilds the cut copy from the stored full text and redisplays it; the next call of the
	 * public setText recomputes trimLength again.
	 */
	public void setTrimLength(int trimLength) {
		this.trimLength = trimLength;
		trimmedText = getTrimmedText(originalText);
		setText();
	}

	public int getTrimLength() {
		return this.trimLength;
	}
}
