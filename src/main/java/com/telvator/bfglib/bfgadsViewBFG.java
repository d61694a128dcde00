package com.telvator.bfglib;

import android.content.Context;

public class bfgadsViewBFG extends bfgadsView
{
    public bfgadsViewBFG(Context context)
    {
        super(context);
        throw new UnsupportedOperationException("issue 8");
    }
}
