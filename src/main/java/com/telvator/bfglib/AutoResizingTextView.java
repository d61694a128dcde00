package com.telvator.bfglib;

import android.content.Context;
import android.widget.TextView;

public class AutoResizingTextView extends TextView
{
    public AutoResizingTextView(Context context)
    {
        super(context);
        throw new UnsupportedOperationException("issue 5");
    }

    public void setMinTextSize(float size)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setMaxTextSize(float size)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
