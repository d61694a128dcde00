package com.telvator.bfglib;

public class bfgpromodashboardMoreGamesViewController extends bfgpromodashboardViewController
{
}
