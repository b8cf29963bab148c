/*
 * A ScrollView whose scrolling can be switched off through touchEnabled, which starts as true.
 * When it is false, the view stops intercepting its children's touches and consumes its own
 * touches without scrolling.
 */
package jp.co.gartalio.batterybarwidget.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * スクロール可能／不可能を切り替えられるスクロールビューです。
 */
public final class OperableScrollView extends ScrollView {

    /**
     * スクロールを有効にするかどうかです。
     */
    public boolean touchEnabled;

    /**
     * コンストラクタです。
     *
     * @param context コンテキスト
     * @param attrs 属性
     */
    public OperableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the whole gesture to the children, so a drag over them cannot
        // start a scroll.
        return (touchEnabled) ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the event so it is not passed to parents, while skipping the
        // scroll handling in ScrollView.
        return (touchEnabled) ? super.onTouchEvent(event) : true;
    }

}
