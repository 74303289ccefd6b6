package com.appyet.view.observablescrollview;

/**
 * Direction of a finished drag: UP when the content moved up (the list scrolled further down).
 */
public enum ScrollState { STOP, UP, DOWN }
