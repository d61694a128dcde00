package com.telvator.bfglib;

import android.content.Context;
import android.widget.TextView;

public class AutoResizingTextView extends TextView
{
    public AutoResizingTextView(Context context)
    {
        super(context);
    }

    public void setMinTextSize(float size)
    {
    }

    public void setMaxTextSize(float size)
    {
    }
}
