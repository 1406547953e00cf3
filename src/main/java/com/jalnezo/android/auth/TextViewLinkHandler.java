/*
 * Makes links in a TextView report taps to onLinkClick instead of opening them. On finger-up it
 * maps the touch point to a character offset and passes the URL of the first URLSpan there.
 */
package com.jalnezo.android.auth;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

abstract public class TextViewLinkHandler extends LinkMovementMethod {

    abstract public void onLinkClick(final String link);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                         MotionEvent event) {
        int action = event.getAction();

        // Only finger-up is handled here; down and move events keep the default behaviour.
        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates into layout coordinates: a touch at x=50 with 10 left padding
        // and no scroll gives layout x=40.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

        if (link.length != 0) {
            onLinkClick(link[0].getURL());
        }
        // Consumes every finger-up, even when no link is hit, so the default handler never opens a
        // link itself.
        return true;
    }

}
