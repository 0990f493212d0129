/*
 * A shared LinkMovementMethod that handles a touch release inside an Activity. It maps the touch
 * point to a character offset, and if the first clickable span there is a URLSpan, it opens that
 * URL through ActivityHelper.toWebView, uses the span's text as the title and consumes the event.
 * Every other case goes to the stock behaviour, including non-URL spans, other actions and
 * non-Activity contexts.
 */
package com.tortemex.fhdt.util;

import android.app.Activity;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tortemex.fhdt.toolbox.ActivityHelper;

/**
 * 点击文字中的网址链接时在应用内的 WebViewActivity 打开（标题为链接文字），而不是交给外部浏览器；
 * 其他可点击的 span 照常处理。
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

	private static CustomLinkMovementMethod sInstance;

	public static CustomLinkMovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new CustomLinkMovementMethod();
		}
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && widget.getContext() instanceof Activity) {
			Layout layout = widget.getLayout();
			if (layout != null) {
				// Touch coordinates become layout coordinates by removing the padding and adding
				// the scroll offset. They are then turned into a line and a character offset.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
				ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
				if (links.length > 0 && links[0] instanceof URLSpan) {
					String title = buffer.subSequence(buffer.getSpanStart(links[0]),
							buffer.getSpanEnd(links[0])).toString();
					ActivityHelper.toWebView((Activity) widget.getContext(), title,
							((URLSpan) links[0]).getURL(), false);
					return true;
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
