package com.telvator.bfglib;

public class animationAlpha extends bfgadsAnimation
{
}
