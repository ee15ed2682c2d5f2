/*
 * Lets clickable spans in a TextView react to touch: on touch down it finds the span under the
 * finger and selects its text, and on touch up it opens a URL span through the hosting
 * ZenraTiaBase's external-browser call or else runs the span's own onClick. Other touch actions,
 * and touches outside any span, go to LinkMovementMethod.
 */
package com.zenratia.ui.fragments;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zenratia.ZenraTiaBase;

import jp.quasatro.util.MyLog;

/**
 * ClickableSpan をクリックできるようにする LinkMovementMethod 拡張クラス
 */
public class MyLinkMovementMethod extends LinkMovementMethod {

    public static MyLinkMovementMethod sInstance;

    /**
     * Created on the first call and the same instance returned afterwards.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new MyLinkMovementMethod();

        return sInstance;
    }

    // Action=ACTION_UP/DOWN の場合のみリンクのクリック・選択を処理する.
    @Override
    public boolean onTouchEvent(TextView widget,
                                Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates to layout coordinates: with x 50,
            // total left padding 10 and scrollX 30, the layout x is 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // Character offset nearest the point on that line; only spans covering that offset are
            // considered.
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

            if (spans.length != 0) {
                // Only the first span at the offset is used.
                if (action == MotionEvent.ACTION_UP) {

                    // クリックされた span が URLSpan なら ClickableSpan#onClick() による
                    // 標準の処理を行わずにアプリ独自のブラウザ呼び出し処理を行う.
                    if (spans[0] instanceof URLSpan) {
                        final URLSpan urlSpan = (URLSpan) spans[0];
                        final Context parentContext = widget.getContext();
                        MyLog.d("MyLinkMovementMethod.onTouchEvent: UP of UrlSpan: url[" + urlSpan.getURL() + "], TwitPane?[" + (parentContext instanceof ZenraTiaBase) + "]");
                        // Outside a ZenraTiaBase context, the URL span falls through to its own
                        // onClick.
                        if (parentContext instanceof ZenraTiaBase) {
                            ZenraTiaBase mainActivity = (ZenraTiaBase) parentContext;
                            mainActivity.openExternalBrowser(urlSpan.getURL());
                            return true;
                        }
                    }

                    // 選択されたリンクをクリックする.
                    spans[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(spans[0]),
                            buffer.getSpanEnd(spans[0]));
                }

                return true;
            } else {
                // Touching outside every link clears any selection left by an earlier touch down,
                // then the base class still handles the event.
                Selection.removeSelection(buffer);
            }
        }


        return super.onTouchEvent(widget, buffer, event);
    }
}
