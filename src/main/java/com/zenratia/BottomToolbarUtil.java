/*
 * Describes the seven bottom toolbar buttons as parallel arrays indexed 0 to 6: view ids, their
 * layout ids, and the current colors and action codes read from TPConfig. The same index in each
 * array refers to the same button, so index 2 pairs R.id.button3 with button3layout,
 * toolbarColorButton3 and toolbarFunctionButton3.
 */
package com.zenratia;

public class BottomToolbarUtil {

    /**
     * The element order must match buttonLayouts and the two getters below, or buttons get the
     * wrong layout, color or action.
     */
    public static final int[] buttons = {
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
    };

    public static final int[] buttonLayouts = {
            R.id.button1layout,
            R.id.button2layout,
            R.id.button3layout,
            R.id.button4layout,
            R.id.button5layout,
            R.id.button6layout,
            R.id.button7layout,
    };

    /**
     * get all buttons colors from settings.
     */
    public static int[] getColors() {
        // Builds a new array on each call, so it reflects TPConfig at call time and callers may
        // change it freely.
        return new int[]{
                TPConfig.toolbarColorButton1,
                TPConfig.toolbarColorButton2,
                TPConfig.toolbarColorButton3,
                TPConfig.toolbarColorButton4,
                TPConfig.toolbarColorButton5,
                TPConfig.toolbarColorButton6,
                TPConfig.toolbarColorButton7,
        };
    }

    /**
     * get all buttons actions from settings.
     */
    public static int[] getFunctionButtons() {
        return new int[]{
                TPConfig.toolbarFunctionButton1,
                TPConfig.toolbarFunctionButton2,
                TPConfig.toolbarFunctionButton3,
                TPConfig.toolbarFunctionButton4,
                TPConfig.toolbarFunctionButton5,
                TPConfig.toolbarFunctionButton6,
                TPConfig.toolbarFunctionButton7,
        };
    }
}
