package com.telvator.bfglib;

public class animationNone extends bfgadsAnimation
{
}
