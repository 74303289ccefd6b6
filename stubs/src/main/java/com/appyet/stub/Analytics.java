/*
 * Entries are appended, never sent. For example, trackScreen("Home") adds "screen:Home", and
 * trackView adds "view:" followed by the enum constant's name.
 */
package com.appyet.stub;

import java.util.ArrayList;
import java.util.List;

import app.feed.content.ListEnums;

/**
 * Stand-in for the analytics service: records each tracked view and screen instead of sending it.
 */
public class Analytics {
    public final List<String> calls = new ArrayList<>();

    public void trackView(ListEnums.ViewName view) {
        calls.add("view:" + view);
    }

    public void trackScreen(String screen) {
        calls.add("screen:" + screen);
    }
}
