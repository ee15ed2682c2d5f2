// Small replacement for the AmbilWarna colour picker dialog, written for this project (stubs/): the
// library can't be had here. A dialog with hue, saturation and value bars, the old and the new colour
// side by side, and OK / Cancel. The chosen colour is opaque.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog mDialog;
    private final OnAmbilWarnaListener mListener;
    private final float[] mHsv = new float[3];
    private final View mNewColorView;

    public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
        mListener = listener;
        Color.colorToHSV(color | 0xff000000, mHsv);

        final float density = context.getResources().getDisplayMetrics().density;
        final int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // 元の色と新しい色
        LinearLayout swatches = new LinearLayout(context);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        View oldColorView = new View(context);
        oldColorView.setBackgroundColor(color | 0xff000000);
        mNewColorView = new View(context);
        int swatchHeight = (int) (48 * density);
        swatches.addView(oldColorView, new LinearLayout.LayoutParams(0, swatchHeight, 1));
        swatches.addView(mNewColorView, new LinearLayout.LayoutParams(0, swatchHeight, 1));
        root.addView(swatches, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Three plain bars take the place of the library's hue strip and saturation/value square.
        // Hue moves in whole degrees, and saturation and value move in steps of 0.01.
        addBar(context, root, "H", 360, 0, 1f);
        addBar(context, root, "S", 100, 1, 100f);
        addBar(context, root, "V", 100, 2, 100f);
        updateNewColor();

        mDialog = new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onOk(AmbilWarnaDialog.this, Color.HSVToColor(mHsv));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mListener != null) {
                            mListener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .create();
    }

    /** One labelled bar for mHsv[index]; the bar runs 0..max and mHsv holds progress / scale. */
    private void addBar(Context context, LinearLayout root, String label, int max, final int index, final float scale) {
        TextView labelView = new TextView(context);
        labelView.setText(label);
        root.addView(labelView);

        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(Math.round(mHsv[index] * scale));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mHsv[index] = progress / scale;
                updateNewColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void updateNewColor() {
        mNewColorView.setBackgroundColor(Color.HSVToColor(mHsv));
    }

    public void show() {
        mDialog.show();
    }
}
