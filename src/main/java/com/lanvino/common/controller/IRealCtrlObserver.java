package com.lanvino.common.controller;

/**
 * Base type of the observers a real controller ({@link IRealCtrlBase}) notifies.
 */
public interface IRealCtrlObserver {
}
