/*
 * Lets the user pick up to a requested number of images: it first shows a folder list fragment,
 * then swaps in an image grid for the chosen folder. The selection lives in mSelectedUriList. The
 * grid fragment changes that list directly, then calls myUpdateWidgets to refresh the title
 * counter and the OK button. OK returns the selection as a string list extra. Cancel, the Up arrow
 * and the back key all go through onBackPressed, which returns from a grid to the folder list or,
 * with an empty back stack, lets the default handling close the activity. The selection and the
 * folder name survive recreation through the saved instance state.
 */
package com.zenratia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenratia.R;
import com.zenratia.ui.compose.ComposeActivityBase;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public class GalleryImagePicker extends AppCompatActivity {
    /**
     * Upper bound on how many image URIs the grid fragment's load task reads from MediaStore for
     * one folder.
     */
    public static final int IMAGE_COUNT_MAX = 1000;

    /**
     * 画像選択の上限数
     */
    public int mImageSelectMax = 4;

    /**
     * 現在のフォルダ名(未選択の場合は<tt>null</tt>)
     */
    public String mCurrentFolderName = null;

    /**
     * 選択中の画像Uri
     */
    public final ArrayList<Uri> mSelectedUriList = new ArrayList<>();

    /**
     * The tag is used as the folder name, so it becomes the title through myUpdateWidgets. The
     * transaction goes on the back stack so that back pops to the previous fragment instead of
     * finishing the activity.
     */
    public void myChangeFragment(Fragment fragment, String tag) {
        MyLog.debug("GalleryImagePicker.myChangeFragment[" + tag + "]");

        myUpdateWidgets(tag);

        // ホームにアップ表示
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.mainContent, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout and the action bar use it.
        ComposeActivityBase.mySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_image_picker);

        MyLog.debug("GalleryImagePicker.onCreate");

        // Selection limit chosen by the caller; it falls back to 4 when the extra is absent.
        mImageSelectMax = getIntent().getIntExtra("IMAGE_SELECT_MAX", 4);

        {
            // OKボタン
            Button button = findViewById(R.id.ok_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ArrayList<String> uriListString = new ArrayList<>();
                    for (Uri uri : mSelectedUriList) {
                        uriListString.add(uri.toString());
                    }

                    Intent data = new Intent();
                    // URIs are sent as strings under SELECTED_URI_LIST. Only OK sets a result, so
                    // leaving through back gets the default canceled result.
                    data.putStringArrayListExtra("SELECTED_URI_LIST", uriListString);

                    setResult(RESULT_OK, data);

                    finish();
                }
            });
        }

        {
            // Cancelボタン
            Button button = findViewById(R.id.cancel_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // ヘッダのアップ扱いにする
                    onBackPressed();
                }
            });
        }

        // Returning early keeps a second folder fragment from being added on top of the restored
        // ones.
        if (savedInstanceState != null) {
            // The fragment manager restores the fragments; only the selection and title are
            // restored here.
            ArrayList<Uri> savedUriList = savedInstanceState.getParcelableArrayList("SELECTED_URI_LIST");
            if (savedUriList != null) {
                mSelectedUriList.addAll(savedUriList);
            }
            myUpdateWidgets(savedInstanceState.getString("CURRENT_FOLDER_NAME"));
            return;
        }

        // Null selects the activity's default title. The first fragment is not added to the back
        // stack, so back from the folder list finishes the activity.
        myUpdateWidgets(null);

        GalleryFolderPickerFragment fragment = new GalleryFolderPickerFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainContent, fragment);
        fragmentTransaction.commit();
    }

    public void myUpdateWidgets(String folderName_) {
        mCurrentFolderName = folderName_;

        // ヘッダタイトル
        String folderName = mCurrentFolderName == null ? getString(R.string.title_activity_gallery_image_picker) : mCurrentFolderName;
        int selectedCount = mSelectedUriList.size();
        // For example, folder "Camera" with 2 of 4 picked shows "Camera [2/4]".
        setTitle(folderName + " [" + selectedCount + "/" + mImageSelectMax + "]");

        // OKボタンの有効・無効設定
        Button button = findViewById(R.id.ok_button);
        // OK stays disabled until at least one image is selected.
        button.setEnabled(selectedCount > 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList of Uri is Parcelable, so it can be stored directly; onCreate reads both keys
        // back.
        outState.putParcelableArrayList("SELECTED_URI_LIST", mSelectedUriList);
        outState.putString("CURRENT_FOLDER_NAME", mCurrentFolderName);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // BackStackがある -> 暗黙的にfragmentを戻す
            myUpdateWidgets(null);

            // ホームのアップ表示を解除
            final ActionBar actionBar = getSupportActionBar();
            // Up is hidden because popping returns toward the folder list, which is first shown
            // without Up.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        // 今回Activity処理されるフラグメントの表示が変更されるだけなので既定処理を行わせる
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // actionBar関連
        if (id == android.R.id.home) {
            // The toolbar Up arrow behaves the same as the back key.
            onBackPressed();
            return true;

        }


        return super.onOptionsItemSelected(item);
    }
}
