package jp.quasatro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.R;
import com.zenratia.ThemeColor;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one row: an image from URL, drawable or resource id, an optional favicon, a colour label
 * and a right icon button.
 */
public final class IconAlertDialogUtil$1 extends IconAlertDialogUtil$MyListAdapter {

    /**
     * itemList must hold the same items as objects, in the same order, because getView reads it by
     * position.
     */
    public IconAlertDialogUtil$1(final Context context, final int layout, final int resource, final List objects, final ArrayList itemList, final Context ownerContext, final DialogInterface.OnClickListener listener) {
        super(context, layout, resource, objects);

        items = itemList;
        this.context = ownerContext;
        this.clickListener = listener;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final TextView textView = (TextView)view.findViewById(android.R.id.text1);
        // Reset on every call, since convertView may be a recycled row.
        textView.setTag("");

        // 画像設定
        final IconAlertDialogUtil$IconItem item = (IconAlertDialogUtil$IconItem) items.get(position);
        // Priority is imageUrl, then drawable, then drawableResId. A resource id of 0 shows no
        // icon.
        if (item.imageUrl != null) {
            DeviceProperties.c0(textView, item.imageUrl, item);
        } else if (item.drawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(item.drawable, null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(item.drawableResId, 0, 0, 0);
        }

        // favicon設定
        if (item.siteUrl != null) {
            final Uri siteUri = Uri.parse(item.siteUrl);
            String faviconUrl = siteUri.getScheme() + "://" + siteUri.getHost();
            if (siteUri.getPort() != -1) {
                faviconUrl = faviconUrl + ":" + siteUri.getPort();
            }
            faviconUrl = faviconUrl + "/favicon.ico";

            MyLog.d("favicon url[" + faviconUrl + "]");

            DeviceProperties.c0(textView, faviconUrl, item);
        }

        // Spannable なテキストは明示的に設定
        if (item.text instanceof SpannableStringBuilder) {
            // The base adapter sets the text from toString(), which drops spans. Other Spanned
            // types still lose their styling.
            textView.setText(item.text);
        }

        // カラーラベル
        final View colorLabelView = view.findViewById(R.id.left_label_color_indicator);
        // Black is the "no label" value, so a black label cannot be shown.
        if (item.labelColor == Color.BLACK) {
            colorLabelView.setVisibility(View.INVISIBLE);
        } else {
            colorLabelView.setVisibility(View.VISIBLE);
            colorLabelView.setBackgroundColor(item.labelColor);
        }

        // アイコンとテキストの間隔
        final float scale = context.getResources().getDisplayMetrics().density;
        // 5dp is rounded to pixels, then doubled: density 2.0 gives 10 × 2 = 20 px.
        textView.setCompoundDrawablePadding((int)(scale * 5 + 0.5f) * 2);


        final ImageButton imageButton = (ImageButton)view.findViewById(android.R.id.icon1);

        // A per-item listener takes text clicks as well as the right icon. Otherwise the
        // dialog-wide listener gets them, with a null dialog argument.
        if (item.clickListener != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    item.clickListener.onClickRightIcon(position);
                }
            });

            imageButton.setImageDrawable(IconUtil.createIconDrawable(context, item.icon, 32, ThemeColor.mySelectDialogItemRightIconColor));

            imageButton.setVisibility(View.VISIBLE);

            // パディングを指定する
            imageButton.setPadding((int)(3 * scale), (int)(3 * scale), (int)(3 * scale), (int)(3 * scale));

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MyLog.log("MyListAdapter.getView, text's click(1)[" + position + "]");
                    item.clickListener.onClickText(position);
                }
            });
        } else {
            imageButton.setVisibility(View.GONE);

            if (clickListener != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        MyLog.log("MyListAdapter.getView, text's click(2)[" + position + "]");
                        clickListener.onClick(null, position);
                    }
                });
            }
        }

        return view;
    }

    public final ArrayList items;
    public final Context context;
    public final DialogInterface.OnClickListener clickListener;
}
