/*
 * Spacer list row holding only a height ratio; it is created with id -1.
 */
package com.zenratia.ui.fragments.data;

public class DummySpacerListData extends ListData {

    public final double heightRatio;

    public DummySpacerListData(double heightRatio) {
        super(Type.DUMMY_SPACER, -1L);
        this.heightRatio = heightRatio;
    }
}
