/*
 * Builds the adapter for list dialogs whose rows show a left icon, an optional favicon, a color
 * label and an optional right-hand button, and loads row icons from URLs. createAdapter wraps the
 * items in IconItemListAdapter, whose getView fills each recycled row from the IconItem at that
 * position and wires its click handlers. loadIconToTextView and setIconToTextView form the URL
 * icon path: a cached bitmap is set at once, anything else goes to a background task that later
 * hands the bitmap to the row.
 */
package jp.quasatro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ImageCache;
import com.zenratia.R;
import com.zenratia.ThemeColor;
import com.zenratia.ui.ImageLoadTaskForIconAlertDialogTextView;
import com.zenratia.ui.InscribeCutImageTaskForAlertDialogTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * アイコン付きリストダイアログ用のアダプタとアイコン読み込み
 */
public class IconAlertDialogUtil {

    /**
     * 行のアイコンを読み込む遅延 [ms]
     */
    private static final int ICON_LOAD_DELAY_MSEC = 0;

    /**
     * Without a listener, rows with no clickListener of their own get no text click handler and
     * are made non-clickable.
     */
    public static ArrayAdapter<IconItem> createAdapter(Context context, List<IconItem> items) {
        return createAdapter(context, items, null);
    }

    /**
     * listener は行のテキストがクリックされたときに (null, position) で呼ばれる。
     * 項目ごとの clickListener がある行はそちらが優先される。
     */
    public static ArrayAdapter<IconItem> createAdapter(Context context, List<IconItem> items, DialogInterface.OnClickListener listener) {
        // The list goes to ArrayAdapter as its data, and a copy of it goes to getView, which reads
        // the IconItem for each position from that copy.
        return new IconItemListAdapter(context, R.layout.list_row_icon_alert_dialog, android.R.id.text1, items,
                new ArrayList<>(items), context, listener);
    }

    /**
     * imageUrl の画像を行の左アイコンとして非同期に読み込む。
     * メモリキャッシュにあればその場で設定する(正方形でなければ内接正方形に切り出す)。
     */
    public static void loadIconToTextView(TextView textView, String imageUrl, IconItem item) {
        // 行が再利用されたときに古い読み込み結果を捨てるためのタグ
        textView.setTag(imageUrl);

        // A square cached bitmap is used as is; a non-square one needs its inscribed square,
        // stored under the URL plus ":cut".
        final Bitmap cached = ImageCache.getImage(imageUrl);
        if (cached != null) {
            if (cached.getWidth() == cached.getHeight()) {
                setIconToTextView(textView, cached, item);
                return;
            }
            final Bitmap cut = ImageCache.getImage(imageUrl + ":cut");
            if (cut != null) {
                setIconToTextView(textView, cut, item);
                return;
            }
            // The cut square is not cached yet, so a task crops the cached bitmap in the
            // background instead of loading it again.
            new InscribeCutImageTaskForAlertDialogTextView(imageUrl, textView, cached, item).parallelExecute();
            return;
        }

        // iconSize is in dp, with 32 dp when item is null; the task loads at this pixel size.
        final int sizePx = TkUtil.dpToPxInt(textView.getContext(), item != null ? item.iconSize : 32);
        final ImageLoadTaskForIconAlertDialogTextView task = new ImageLoadTaskForIconAlertDialogTextView(
                textView.getContext(), textView, imageUrl, sizePx, ICON_LOAD_DELAY_MSEC, item);
        // With this mode on, the loaded image is cropped to a square as on the cached path above.
        task.mInscribeCutMode = true;
        task.parallelExecute();
    }

    /**
     * 読み込んだ画像を行の左アイコンに設定する。bitmap が null なら項目の drawable を使う。
     */
    public static void setIconToTextView(TextView textView, Bitmap bitmap, IconItem item) {
        // A bitmap is scaled to a square of iconSize dp; otherwise the item's Drawable, then its
        // resource id, is used at its own size. When both bitmap and item are null the row keeps
        // whatever drawable it had.
        final Drawable drawable;
        if (bitmap != null) {
            final int sizePx = TkUtil.dpToPxInt(textView.getContext(), item != null ? item.iconSize : 32);
            drawable = new BitmapDrawable(textView.getResources(), bitmap);
            drawable.setBounds(0, 0, sizePx, sizePx);
            textView.setCompoundDrawables(drawable, null, null, null);
        } else if (item != null && item.drawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(item.drawable, null, null, null);
        } else if (item != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(item.drawableResId, 0, 0, 0);
        }
    }

    /**
     * A row's data; toString supplies the text that ArrayAdapter writes into the row.
     */
    public static class IconItem {

        public IconItem(final CharSequence text, final int drawableResId) {
            this.text = text;
            this.drawableResId = drawableResId;
            this.drawable = null;
            this.clickListener = null;
            this.icon = null;
        }

        public IconItem(final CharSequence text, final Drawable drawable) {
            this.text = text;
            this.drawableResId = 0;
            this.drawable = drawable;
            this.clickListener = null;
            this.icon = null;
        }

        /**
         * A row with its own listener gets a small right chevron as its right-hand button icon by
         * default.
         */
        public IconItem(final CharSequence text, final Drawable drawable, final OnIconItemClickListener listener) {
            this.text = text;
            this.drawableResId = 0;
            this.drawable = drawable;
            this.clickListener = listener;
            this.icon = EntypoIcon.CHEVRON_SMALL_RIGHT;
        }

        /**
         * Same as above but with the right-hand icon given; the button is shown whenever listener
         * is non-null.
         */
        public IconItem(final CharSequence text, final Drawable drawable, final OnIconItemClickListener listener, final Icon icon) {
            this.text = text;
            this.drawableResId = 0;
            this.drawable = drawable;
            this.clickListener = listener;
            this.icon = icon;
        }

        /**
         * Throws NullPointerException when text is null.
         */
        @Override
        public String toString() {
            return text.toString();
        }

        /**
         * Both methods get the row position; when set, the item's listener takes over the text
         * click from the dialog listener.
         */
        public interface OnIconItemClickListener {
            void onClickText(int index);

            void onClickRightIcon(int index);
        }

        public CharSequence text;

        /**
         * When set, the site's favicon is loaded as the left icon after any image from imageUrl.
         */
        public String siteUrl;

        public final int drawableResId;

        /**
         * When set, this URL is loaded as the left icon in place of drawable and drawableResId.
         */
        public String imageUrl;

        public Drawable drawable;

        public final OnIconItemClickListener clickListener;

        public final Icon icon;

        /**
         * Black means no label: getView hides the indicator for this value, so black cannot be
         * shown as a label color.
         */
        public int labelColor = Color.BLACK;

        /**
         * Icon edge in dp, turned into pixels when the icon is drawn.
         */
        public int iconSize = 32;       // default value : 32
    }

    /**
     * ListView の Holder を使わない版
     */
    public static class MyListAdapter extends ArrayAdapter<IconItem> {

        /**
         * layout is the row layout and resource the id of the TextView inside it that ArrayAdapter
         * fills.
         */
        public MyListAdapter(final Context context, final int layout, final int resource, final List<IconItem> objects) {
            super(context, layout, resource, objects);
        }
    }

    /**
     * Fills each row from its IconItem and, because rows are reused, sets or clears every icon,
     * visibility and click handler on each call.
     */
    private static final class IconItemListAdapter extends MyListAdapter {

        public IconItemListAdapter(final Context context, final int layout, final int resource, final List objects, final ArrayList itemList, final Context ownerContext, final DialogInterface.OnClickListener listener) {
            super(context, layout, resource, objects);

            items = itemList;
            this.context = ownerContext;
            this.clickListener = listener;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final TextView textView = (TextView)view.findViewById(android.R.id.text1);
            // Clears any URL tag left by an earlier load, so a late result for that URL no longer
            // matches this row.
            textView.setTag("");

            // 画像設定
            final IconItem item = (IconItem) items.get(position);
            if (item.imageUrl != null) {
                DeviceProperties.loadIconToTextView(textView, item.imageUrl, item);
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

                DeviceProperties.loadIconToTextView(textView, faviconUrl, item);
            }

            // Spannable なテキストは明示的に設定
            if (item.text instanceof SpannableStringBuilder) {
                // ArrayAdapter sets the text through toString, which drops spans, so a
                // SpannableStringBuilder is set again to keep its styling.
                textView.setText(item.text);
            }

            // カラーラベル
            final View colorLabelView = view.findViewById(R.id.left_label_color_indicator);
            if (item.labelColor == Color.BLACK) {
                colorLabelView.setVisibility(View.INVISIBLE);
            } else {
                colorLabelView.setVisibility(View.VISIBLE);
                colorLabelView.setBackgroundColor(item.labelColor);
            }

            // アイコンとテキストの間隔
            final float scale = context.getResources().getDisplayMetrics().density;
            // 5 dp rounded to pixels, then doubled: at density 2.0, (int)(10.5) gives 10, so 20
            // px; at 1.5 it gives 8, so 16 px.
            textView.setCompoundDrawablePadding((int)(scale * 5 + 0.5f) * 2);


            // The right-hand button is shown only for items with their own clickListener.
            final ImageButton imageButton = (ImageButton)view.findViewById(android.R.id.icon1);

            if (item.clickListener != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        item.clickListener.onClickRightIcon(position);
                    }
                });

                // The right-hand icon is drawn at 32 in the theme's dialog right-icon color,
                // whatever the item's iconSize.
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
                // Hidden with GONE so the text can take the button's width.
                imageButton.setVisibility(View.GONE);

                if (clickListener != null) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            MyLog.log("MyListAdapter.getView, text's click(2)[" + position + "]");
                            clickListener.onClick(null, position);
                        }
                    });
                } else {
                    // A recycled row may still hold a listener from another item, so it is cleared
                    // here.
                    textView.setOnClickListener(null);
                    textView.setClickable(false);
                }
            }

            return view;
        }

        /**
         * The copy made in createAdapter; getView reads positions from this list.
         */
        public final ArrayList items;
        public final Context context;
        public final DialogInterface.OnClickListener clickListener;
    }
}
