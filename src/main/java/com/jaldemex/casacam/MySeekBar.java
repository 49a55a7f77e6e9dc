/*
 * A seek bar that ignores all touch input, so its progress changes only through code.
 */
package com.jaldemex.casacam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar
{
    public MySeekBar(Context context)
    {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs)
    {
        // Passes the platform seekBarStyle as the default style, so bars inflated from XML get the
        // usual seek bar look.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return false;    //不处理触摸事件，用户无法拖动
    }
}
