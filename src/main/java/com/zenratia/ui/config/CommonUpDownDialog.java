/*
 * Shows an AlertDialog with up/down zoom buttons whose clicks are forwarded to a Callback, then
 * re-reads the callback's legend so the label shows the new value. The callback owns the adjusted
 * state; the dialog keeps none and closes with its OK button.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.zenratia.R;

/**
 * フォントサイズ調整などのup-down形式のダイアログ
 */
public class CommonUpDownDialog {

    /**
     * updateLegend is called once when the dialog opens and again after every onZoomIn or
     * onZoomOut, so it must report state those calls have already changed.
     */
    public interface Callback {
        String updateLegend();       // タイトル文書
        void onZoomIn();
        void onZoomOut();
    }

    public static void show(final Activity activity, int titleId, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_fontsize_setting, null);

        final TextView titleText = (TextView) layout.findViewById(R.id.titleText);
        titleText.setText(callback.updateLegend());

        ZoomControls zoomControls = (ZoomControls) layout.findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onZoomIn();

                titleText.setText(callback.updateLegend());
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onZoomOut();

                titleText.setText(callback.updateLegend());
            }
        });

        builder.setView(layout);
        // A null listener makes OK just dismiss; each zoom click has already applied its change.
        builder.setPositiveButton(R.string.common_ok, null);

        builder.create().show();
    }
}
