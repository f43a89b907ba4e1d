package com.appyet.view.observablescrollview;

/** UP: the content was scrolled up (towards its end); DOWN: towards its start. */
public enum ScrollState {
    STOP, UP, DOWN
}
