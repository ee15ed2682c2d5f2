/*
 * Shows a grid of MediaStore images, optionally limited to one bucket given by the "bucket_id"
 * argument, and lets the user toggle selections held by the hosting GalleryImagePicker. onCreate
 * reads the argument. onActivityCreated starts MyGalleryLoadTask and wires the tap and long-press
 * handlers. The task's onPostExecute then installs an ImageListAdapter built from the queried
 * URIs. The adapter's getView binds each tile, starts a GalleryImageLoadTask only when a tile
 * switches to a different URI, and draws a check mark for URIs found in the activity's selection
 * list. A tap updates that list, refreshes the activity title and redraws the grid; a long press
 * opens the image in ImageViewerActivity.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class GalleryImagePickerFragment extends Fragment {

    /**
     * Null means no folder filter, so the query covers all external images.
     */
    public String mBucketId = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MyLog.debug("GalleryImagePickerFragment.onActivityCreated: bucket_id[" + mBucketId + "]");

        // The load starts before the listeners are set; until its onPostExecute sets an adapter,
        // the grid has no items to click.
        new MyGalleryLoadTask(this).parallelExecute();

        // GridViewにイベント追加
        final GridView gridView = getView().findViewById(R.id.myGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択(解除) -> チェックマーク表示を更新
                ImageListAdapter adapter = (ImageListAdapter) gridView.getAdapter();
                Uri selectedUri = adapter.mUriList.get(position);
                GalleryImagePicker activity = (GalleryImagePicker) getActivity();
                // Tapping a selected image deselects it. An unselected image is added only while
                // the list is below mImageSelectMax, so with 4 of 4 chosen a tap on a fifth image
                // changes nothing.
                if (activity.mSelectedUriList.contains(selectedUri)) {
                    activity.mSelectedUriList.remove(selectedUri);
                } else if (activity.mSelectedUriList.size() < activity.mImageSelectMax) {
                    activity.mSelectedUriList.add(selectedUri);
                }

                // Passing the current folder name keeps the folder part of the title while its
                // counter and the OK button state are updated.
                activity.myUpdateWidgets(activity.mCurrentFolderName);

                // Rebinding the visible tiles redraws the check marks. getView does not restart
                // thumbnail loads, because each tile's tag still matches its URI.
                adapter.notifyDataSetChanged();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 大きい画像を表示する
                ImageListAdapter adapter = (ImageListAdapter) gridView.getAdapter();
                Uri selectedUri = adapter.mUriList.get(position);

                Intent intent = ImageViewerActivity.createIntent(getActivity(), selectedUri.toString());
                startActivity(intent);

                return true;    // 既定の長押しハンドラの処理を行わない
            }
        });

        // The grid background follows whether the configured theme is light or dark.
        gridView.setBackgroundResource(ThemeColor.isLightTheme(TPConfig.theme) ?
                R.color.primary_material_light : R.color.primary_material_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // This runs before onActivityCreated, which starts the query that reads mBucketId.
            mBucketId = args.getString("bucket_id");
        }

        MyLog.debug("GalleryImagePickerFragment.onCreate: bucket_id[" + mBucketId + "]");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_image_picker, container, false);
        return view;
    }

    /**
     * Static, with a weak reference to the fragment, so the background query does not keep a
     * destroyed fragment alive.
     */
    public static class MyGalleryLoadTask extends MyAsyncTask<Void, Void, ArrayList<Uri>> {

        public final WeakReference<GalleryImagePickerFragment> mFragmentRef;

        public MyGalleryLoadTask(GalleryImagePickerFragment fragment_) {
            mFragmentRef = new WeakReference<>(fragment_);
        }

        @Override
        public ArrayList<Uri> doInBackground(Void... params) {
            final long startMsec = System.currentTimeMillis();

            // Null results cover a collected fragment, a missing activity and a missing cursor;
            // onPostExecute treats null as nothing to show.
            if (mFragmentRef.get() == null) {
                return null;
            }

            GalleryImagePickerFragment fragment = mFragmentRef.get();

            MyLog.debug("MyGalleryLoadTask: bucket_id[" + fragment.mBucketId + "]");

            // 画像データベースのクエリ
            String selection = null;
            String[] selectionArgs = null;
            // The bucket id is bound as a selection argument rather than written into the SQL
            // text.
            if (fragment.mBucketId != null) {
                selection = "bucket_id = ?";
                selectionArgs = new String[] { fragment.mBucketId };
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return null;
            }
            // Newest modified first, so when the cap below is reached the most recently changed
            // images are the ones kept.
            Cursor cursor = activity.managedQuery(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");

            if (cursor == null) {
                return null;
            }

            // 該当する画像がない場合は空のリストを返す
            if (!cursor.moveToFirst()) {
                return new ArrayList<>();
            }

            // 画像URIリストを作成
            ArrayList<Uri> uriList = new ArrayList<>(GalleryImagePicker.IMAGE_COUNT_MAX);
            int count = 0;
            // Uses do-while because moveToFirst already positioned the cursor on the first row.
            // count is incremented after each add, so it always equals the list size; the loop
            // stops at 1000 entries or earlier when the cursor runs out.
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                uriList.add(uri);
            } while (++count < GalleryImagePicker.IMAGE_COUNT_MAX && cursor.moveToNext());

            MyLog.logWithElapsed("MyGalleryLoadTask: found " + count + " images in {elapsed}ms", startMsec);

            return uriList;
        }

        @Override
        public void onPostExecute(ArrayList<Uri> uriList) {
            // An empty list passes this check and installs an adapter with no tiles.
            if (uriList == null || mFragmentRef.get() == null) {
                MyLog.warn("MyGalleryLoadTask.onPostExecute: invalid situation");
                return;
            }

            MyLog.debug("MyGalleryLoadTask.onPostExecute: uriList[" + uriList.size() + "]");

            super.onPostExecute(uriList);

            Fragment fragment = mFragmentRef.get();

            // The view can be gone if the fragment's view was destroyed after the query started.
            View view = fragment.getView();
            if (view == null) {
                MyLog.warn("MyGalleryLoadTask.onPostExecute: invalid view");
                return;
            }

            GridView gridView = view.findViewById(R.id.myGridView);
            // A new adapter replaces any previous one, so the click handlers always read the
            // current mUriList.
            ImageListAdapter adapter = new ImageListAdapter(fragment.getActivity(), uriList);
            gridView.setAdapter(adapter);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * 画像リスト用のAdapter
     * 
     */
    public static class ImageListAdapter extends BaseAdapter {

        /**
         * Also the source of the selection: getView casts it to GalleryImagePicker, so the adapter
         * works only inside that activity.
         */
        public final Activity mActivity;

        public final ContentResolver mContentResolver;

        /**
         * 画像Uriのリスト
         */
        public final ArrayList<Uri> mUriList;

        public ImageListAdapter(Activity activity, ArrayList<Uri> uriList_) {
            mActivity = activity;
            mContentResolver = mActivity.getContentResolver();
            mUriList = uriList_;
        }

        @Override
        public final int getCount() {
            return mUriList.size();
        }

        @Override
        public final Object getItem(int position) {
            // Returns the position rather than the URI; the click handlers read mUriList directly
            // instead.
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            View view = convertView;
            // A tile is inflated and its ViewHolder stored in the tile's tag only when no recycled
            // view is given; recycled tiles reuse their holder.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.gallery_image_picker_item, null);

                // ビューホルダの生成
                holder = new ViewHolder();

                holder.imageView = view.findViewById(R.id.imageView);
                holder.checkMark = view.findViewById(R.id.checkMark);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // サムネイル表示サイズの指定
            final int thumbnailSize_Width = TkUtil.dpToPxInt(mActivity, 95);
            final int thumbnailSize_Height = TkUtil.dpToPxInt(mActivity, 95);

            ViewGroup.LayoutParams vlp = new AbsListView.LayoutParams(thumbnailSize_Width, thumbnailSize_Height);
            view.setLayoutParams(vlp);

            Uri thumbnailUri = mUriList.get(position);
            // タイルに画像をセットするTask
            ImageView imageView = holder.imageView;
            String tag = (String) imageView.getTag();
            // The ImageView's own tag holds the URI string it was last bound to, separate from the
            // ViewHolder kept in the tile's tag. A load starts only for a new tile or one reused
            // for a different URI. The tile is first hidden and cleared so the previous picture
            // does not show, and GalleryImageLoadTask checks this tag before displaying its
            // result.
            if (tag == null || !tag.equals(thumbnailUri.toString())) {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setTag(thumbnailUri.toString());
                imageView.setImageBitmap(null);
                new GalleryImageLoadTask(view, mContentResolver, imageView, thumbnailUri,
                        thumbnailSize_Width, thumbnailSize_Height).parallelExecute();
            }

            // チェックマークの表示更新
            if (((GalleryImagePicker) mActivity).mSelectedUriList.contains(thumbnailUri)) {
                // 選択中 -> チェックマークを表示
                holder.checkMark.setVisibility(View.VISIBLE);

                // The check icon is built again, at size 32 in an opaque ARGB colour, each time a
                // selected tile is bound.
                Drawable drawable = IconUtil.createIconDrawable(
                        mActivity,
                        EntypoIcon.CHECK,
                        32,
                        0xff7bb026);
                holder.checkMark.setImageDrawable(drawable);

                holder.imageView.setBackgroundColor(0xff1ab0d6);
            } else {
                // 未選択 -> チェックマークを非表示
                holder.checkMark.setVisibility(View.GONE);

                // Both branches set the check mark and the background, because a recycled tile
                // would otherwise keep the state of its previous position.
                holder.imageView.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }

        /**
         * ViewHolder
         * 
         */
        public class ViewHolder {
            public ImageView imageView;
            public ImageView checkMark;
        }
    }
}
