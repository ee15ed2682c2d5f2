/*
 * Holds one TimelineFragment reference, set once at construction.
 */
package com.zenratia.ui.fragments;

public class TimelineTapExHelper {

    public final TimelineFragment fragment;

    public TimelineTapExHelper(TimelineFragment fragment) {
        this.fragment = fragment;
    }
}
