package com.telvator.bfglib;

public class animationSlide extends bfgadsAnimation
{
}
