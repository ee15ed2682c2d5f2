/*
 * Lists the device's image folders (MediaStore buckets) with a thumbnail and a photo count, and
 * opens the chosen folder in GalleryImagePickerFragment. onActivityCreated binds an empty list to
 * the adapter and starts MyFolderLoadTask. The task queries every image newest-first by
 * modification date, groups the rows by bucket id under a leading "All" entry, and copies the
 * result into the adapter's list on the UI thread. Each row then starts its own thumbnail load,
 * keyed by the image uri kept in the ImageView's tag.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.zenratia.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public class GalleryFolderPickerFragment extends ListFragment {
    public ArrayAdapter<FolderItem> mAdapter;
    /**
     * This list object is the one passed to the adapter, so it always holds exactly what the list
     * shows; onPostExecute changes its contents in place rather than replacing it.
     */
    public LinkedList<FolderItem> mFolderList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_folder_picker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFolderList = new LinkedList<>();
        mAdapter = new FolderListAdapter(getActivity(), getActivity().getContentResolver(), mFolderList);
        setListAdapter(mAdapter);

        // Runs the query in the background; until it finishes, the list is empty and a progress
        // dialog is shown.
        new MyFolderLoadTask(this).parallelExecute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MyLog.b("GalleryFolderPickerFragment.onListItemClick: position[" + position + "]");

        // Guards against positions outside the current list.
        if (position < 0 || position >= mFolderList.size()) {
            return;
        }

        FolderItem item = mFolderList.get(position);
        MyLog.b("GalleryFolderPickerFragment.onListItemClick: position[" + position + "][" + item.name + "][" + item.bucketId + "]");

        GalleryImagePicker activity = (GalleryImagePicker) getActivity();

        // display target pictures
        Fragment fragment = new GalleryImagePickerFragment();
        Bundle args = new Bundle();
        // The "All" row has no bucket id, so for it this argument is null.
        args.putString("bucket_id", item.bucketId);
        fragment.setArguments(args);

        // The cast assumes that the host activity is a GalleryImagePicker; the folder name is
        // passed along with the new fragment.
        activity.myChangeFragment(fragment, item.name);
    }


    /**
     * Loads and groups the folder list off the UI thread. It holds the fragment weakly, so an
     * unfinished query does not keep a closed fragment alive.
     */
    public static class MyFolderLoadTask extends MyAsyncTask<Void, Void, LinkedList<FolderItem>> {
        public final WeakReference<GalleryFolderPickerFragment> mFragmentRef;

        public MyFolderLoadTask(GalleryFolderPickerFragment fragment) {
            super();
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public LinkedList<FolderItem> doInBackground(Void... voids) {
            final long startTime = System.currentTimeMillis();

            // Returns null when the fragment or its activity is gone, or when the query yields no
            // cursor; onPostExecute then only closes the dialog.
            if (mFragmentRef.get() == null) {
                return null;
            }
            GalleryFolderPickerFragment fra = mFragmentRef.get();

            Activity activity = fra.getActivity();
            if (activity == null) {
                return null;
            }

            // get all picture cursor
            Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
            if (cursor == null) {
                return null;
            }

            HashMap<String, FolderItem> hashMap = new HashMap<>();
            // A new list is built here. The adapter's own list is refilled from it in
            // onPostExecute.
            LinkedList<FolderItem> folderList = new LinkedList<>();
            // The head item is the "All" entry: it counts every image and has no bucket id.
            FolderItem headItem = new FolderItem();
            headItem.photoCount = 0;
            headItem.name = "All";
            folderList.add(headItem);

            // Iterates exactly getCount() rows, advancing the cursor by hand after each one.
            cursor.moveToFirst();
            int total = cursor.getCount();

            for (int i = 0; i < total; ++i) {
                try {
                    final String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));

                    // The first row seen for a bucket creates its item; since rows are newest
                    // first, that row's image becomes the folder thumbnail. Example: rows in
                    // buckets A, B, A give the list [All, A, B] with counts 3, 2 and 1.
                    FolderItem item = hashMap.get(bucketId);
                    if (item == null) {
                        item = new FolderItem();
                        item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        item.bucketId = bucketId;
                        item.photoCount = 1;

                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        item.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                        hashMap.put(bucketId, item);
                        folderList.add(item);

                        // set the latest image to "All" item
                        if (headItem.photoCount == 0) {
                            // This branch runs only for the very first row, while the All count is
                            // still 0, so "All" also shows the newest image.
                            headItem.uri = item.uri;
                        }
                    } else {
                        ++item.photoCount;
                    }

                    // increase All count
                    ++headItem.photoCount;

                } catch (IllegalStateException | StaleDataException e) {
                    // On a cursor failure the loop stops, and the folders counted so far are still
                    // returned.
                    MyLog.i(e);
                    break;
                }

                try {
                    cursor.moveToNext();
                } catch (IllegalStateException | StaleDataException e) {
                    MyLog.i(e);
                    break;
                } catch (NullPointerException e) {
                    MyLog.i(e);
                    break;
                }
            }

            MyLog.p("found " + folderList.size() + " folders in {elapsed}ms", startTime);

            // Returns the new list, which onPostExecute copies into the adapter's list. A null
            // result leaves the adapter un-notified.
            return folderList;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Shown on the fragment's activity; it is closed in onPostExecute whether or not a
            // result arrived.
            myShowProgressDialog(mFragmentRef.get().getActivity(), "Loading...");
        }

        @Override
        public void onPostExecute(LinkedList<FolderItem> result) {
            GalleryFolderPickerFragment fra = mFragmentRef.get();
            // The list is replaced only when the load produced a result and the fragment still
            // exists.
            if (result != null && fra != null) {
                super.onPostExecute(result);
                fra.mFolderList.clear();
                fra.mFolderList.addAll(result);
                fra.mAdapter.notifyDataSetChanged();
            }
            myCloseProgressDialog();
        }
    }

    /**
     * Inflates folder rows with their own layout and starts a thumbnail load for each row whose
     * image has changed.
     */
    public static class FolderListAdapter extends ArrayAdapter<FolderItem> {
        public final ContentResolver mContentResolver;

        public FolderListAdapter(Context context, ContentResolver cr, LinkedList<FolderItem> list) {
            super(context, android.R.layout.simple_list_item_1, list);

            mContentResolver = cr;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as-is; the code below resets its name, count and image
            // state.
            if (row == null) {
                LayoutInflater lif = LayoutInflater.from(getContext());
                row = lif.inflate(R.layout.list_row_gallery_folder_picker, parent, false);
            }

            FolderItem item = getItem(position);

            ((TextView) row.findViewById(R.id.folder_name)).setText(item.name);
            ((TextView) row.findViewById(R.id.photo_count)).setText("" + item.photoCount);

            // thumbnail
            Uri uri = item.uri;
            ImageView iv = (ImageView) row.findViewById(R.id.imageView);

            // uri of the image already shown in this row
            String lastImageUri = (String) iv.getTag();
            // The tag holds the uri string of the image last requested for this ImageView;
            // clearing it here keeps a later reuse of the row from skipping a needed load.
            if (uri == null) {
                // no image to show for this row
                iv.setTag(null);
                iv.setImageBitmap(null);
            } else if (lastImageUri != null && lastImageUri.equals(uri.toString())) {
                // skip tentative loading
                MyLog.b(" skip loading[" + uri + "][" + position + "]");
            } else {
                // The image stays hidden and empty in this method, so a recycled row does not
                // briefly show its previous thumbnail.
                iv.setVisibility(View.INVISIBLE);

                // tentative loading
                iv.setTag(uri.toString());
                iv.setImageBitmap(null);

                // The thumbnail is requested as a square whose side is the folder row height.
                int size = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_folder_height);

                // load real image
                new GalleryImageLoadTask(row, mContentResolver, iv, uri, size, size).parallelExecute();
            }

            return row;
        }
    }

    /**
     * One row of the picker: a bucket, or the "All" entry when bucketId is null, with its newest
     * image uri and its image count.
     */
    public static class FolderItem {
        public String name = "";
        public Uri uri;
        public int photoCount = 0;
        public String bucketId = null;
    }
}
