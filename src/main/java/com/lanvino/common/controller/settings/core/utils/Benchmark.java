package com.lanvino.common.controller.settings.core.utils;

/** A run of the settings self-test on the developer screen. */
public class Benchmark
{
}
