/*
 * Fills the rows of a user picker list, each row showing a display name, an "@"-prefixed screen
 * name and a square thumbnail. getView reuses inflated rows through the ViewHolder stored as the
 * row's tag, styles both text views from the shared FontSize and ThemeColor settings, and then
 * passes the profile URL to prepareThumbnail. With no URL, prepareThumbnail hides the image. With
 * a URL, it sizes the image square and calls prepareImageView. prepareImageView shows a cached
 * bitmap at once, cropping a non-square one to its largest inscribed square and caching the crop
 * under the URL plus ":cut". On a cache miss it blanks the view and schedules a background load.
 */
package com.zenratia.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratia.AppBase;
import com.zenratia.FontSize;
import com.zenratia.ImageCache;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.db.UserInfo;
import com.zenratia.ui.ImageLoadTaskForListView;
import com.zenratia.util.TPUtil;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class MyRowAdapterForScreenNameSelectDialog extends ArrayAdapter<UserInfo> {

    /**
     * Holds the three child views, looked up once when a row is inflated, so that recycled rows
     * skip findViewById.
     */
    public static class ViewHolder {
        public TextView nameText;

        public TextView screenNameText;

        public ImageView thumbImage;
    }

    /**
     * This is the same list given to the superclass, and getView reads each row's user from it by
     * position.
     */
    public LinkedList<UserInfo> items;

    public LayoutInflater inflater;

    /**
     * Used for dp-to-pixel conversion and handed to the image load task.
     */
    public Context mContext;

    /**
     * Constructor
     *
     * @param context the context
     * @param textViewResourceId the text view resource id
     * @param items the items
     */
    public MyRowAdapterForScreenNameSelectDialog(
            final Context context,
            final int textViewResourceId,
            final LinkedList<UserInfo> items) {
        super(context, textViewResourceId, items);

        this.items = items;

        mContext = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_screen_name_select, null);

            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.screenNameText = (TextView) convertView.findViewById(R.id.screen_name_text);
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumb_image);

            // Storing the holder on the row lets a recycled convertView reach the else branch
            // without looking up views again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserInfo userInfo = items.get(position);
        // A null entry returns the row without filling in any of its views.
        if (userInfo == null) {
            return convertView;
        }

        // name text
        {
            final TextView textView = holder.nameText;
            textView.setTextSize(FontSize.listTitleSize);
            textView.setTextColor(ThemeColor.titleTextColor);
            textView.setLines(1);
            textView.setGravity(Gravity.FILL);

            // The padding is a third of the title font size converted to pixels, and the float
            // size is truncated to int first. For example, size 15 at a density of 2 gives 30 px,
            // then 30 * 1 / 3 = 10. The resulting padding is 10, 10, 10 and a bottom of 5.
            int mergineDipInt = TkUtil.dpToPxInt(mContext, (int) FontSize.listTitleSize) * 1 / 3;
            textView.setPadding(mergineDipInt, mergineDipInt, mergineDipInt, mergineDipInt / 2);

            textView.setText(userInfo.name);

            AppBase.setAppTypeface(textView);
        }

        // screen name text
        {
            final TextView textView = holder.screenNameText;
            textView.setTextSize(FontSize.listTitleSize);
            textView.setTextColor(ThemeColor.dateTextColor);
            textView.setLines(1);
            textView.setGravity(Gravity.FILL);

            int mergineDipInt = TkUtil.dpToPxInt(mContext, (int) FontSize.listTitleSize) * 1 / 3;
            // This mirrors the name padding with a half-size top, so the two lines sit close
            // together while keeping full outer padding.
            textView.setPadding(mergineDipInt, mergineDipInt / 2, mergineDipInt, mergineDipInt);

            textView.setText("@" + userInfo.screenName);

            AppBase.setAppTypeface(textView);
        }

        // thumbnail
        prepareThumbnail(holder.thumbImage, userInfo.profileUrl);

        // These are raw pixels, not dp, so the 2 px gap does not scale with screen density.
        convertView.setPadding(0, 2, 0, 2);

        return convertView;
    }

    /**
     * サムネイルを表示する
     *
     * @param imageView the image view
     * @param url the image url
     */
    private void prepareThumbnail(
            final ImageView imageView,
            final String url) {

        // The thumbnail size is in dp and applies to both width and height.
        final int mergineDipInt2 = TPConfig.thumbnailSizeDip;

        if (url != null) {
            // 画像ロードを予約する
            prepareImageView(url, imageView, 96);

            // サムネイルの大きさを変更する
            if (mContext != null) {
                // The cast requires the layout's parent to supply MarginLayoutParams; otherwise it
                // throws ClassCastException.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                lp.width = TkUtil.dpToPxInt(mContext, mergineDipInt2);
                lp.height = lp.width;
                imageView.setLayoutParams(lp);
            }
        } else {
            // Clearing the tag drops any URL recorded for this recycled view, and GONE frees the
            // space the image took.
            imageView.setTag(null);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * ImageView への画像ロードを実行する。すでに cache に存在する場合は直接画像を設定する。未取得の場合はロードを予約する。
     *
     * @param url the image url
     * @param imageView the image view
     * @param cacheSize cache image size
     * @return the bitmap set to the view, or null if not set yet
     */
    private Bitmap prepareImageView(
            final String url,
            final ImageView imageView,
            @SuppressWarnings("SameParameterValue") final int cacheSize) {
        // The URL is recorded on the view before the cache lookup, so every path below leaves it
        // set.
        imageView.setTag(url);

        final Bitmap bitmap = ImageCache.getImage(url);
        if (bitmap != null) {
            // 画像が保存されている
            Bitmap targetBitmap = bitmap;

            // 切り出しロジックを適用
            bitmap: {
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                // A square bitmap is shown as it is, and breaking out of the labelled block skips
                // the crop.
                if (w == h) {
                    // 正方形なのでそのまま
                    MyLog.debugWithElapsed("prepareImageView[{elapsed}ms][" + url + "], found cache, no need to cut [" + w + "," + h + "]", AppBase.sStartedAt);
                    break bitmap;
                }

                // 内接する最大の正方形で切り出す
                String imageCacheKeyCutInscribeUrl = url + ":cut";
                // Crops are cached under a separate key, so the uncropped original stays in the
                // cache under the plain URL.
                Bitmap cutBitmap = ImageCache.getImage(imageCacheKeyCutInscribeUrl);
                if (cutBitmap != null) {
                    // 切り出し済みの画像が保存されている
                    MyLog.debugWithElapsed("prepareImageView[{elapsed}ms][" + url + "], found inscribe cut cache, no need to cut [" + w + "," + h + "]", AppBase.sStartedAt);
                } else {
                    try {
                        cutBitmap = TPUtil.getInscribeCutImage(targetBitmap);
                        ImageCache.setImage(imageCacheKeyCutInscribeUrl, cutBitmap);
                    } catch (Throwable e) {
                        MyLog.i(e);

                        imageView.setImageBitmap(null);
                        imageView.setVisibility(View.INVISIBLE);
                        return null;
                    }
                    MyLog.debugWithElapsed("prepareImageView[{elapsed}ms][" + url + "], found cache, cut [" + w + "," + h + "] => " + cutBitmap.getWidth() + "," + cutBitmap.getHeight() + "]", AppBase.sStartedAt);
                }
                // At this point cutBitmap comes either from the crop cache or from the crop just
                // made.
                targetBitmap = cutBitmap;
            }

            imageView.setImageBitmap(targetBitmap);
            imageView.setVisibility(View.VISIBLE);
            return targetBitmap;
        }

        // キャッシュ未検出ロード予定
        MyLog.debugWithElapsed("prepareImageView[{elapsed}ms][" + url + "], cache not found", AppBase.sStartedAt);
        // INVISIBLE, unlike GONE, keeps the image's space reserved, so the row does not change
        // size when the bitmap arrives.
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.INVISIBLE);

        // 元画像のロードを予約する
        try {
            MyLog.debugDetail("prepareImageView, load, delay[500]");
            // The 500 passed here is the value the log line above reports as the delay.
            ImageLoadTaskForListView task = new ImageLoadTaskForListView(
                    mContext, imageView, url, cacheSize, 500);
            task.setPerfLogEventTitle("ImageLoadTask ScreenName");
            task.mInscribeCutMode = true;
            task.parallelExecute();

        } catch (Throwable e) {
            MyLog.i(e);
        }

        return null;
    }
}
