package jp.quasatro.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ListView の Holder を使わない版
 */
public class IconAlertDialogUtil$MyListAdapter extends ArrayAdapter<IconAlertDialogUtil$IconItem> {

    /**
     * layout is the row layout, and resource is the id of the TextView inside it that gets each
     * item's text.
     */
    public IconAlertDialogUtil$MyListAdapter(final Context context, final int layout, final int resource, final List<IconAlertDialogUtil$IconItem> objects) {
        super(context, layout, resource, objects);
    }
}
