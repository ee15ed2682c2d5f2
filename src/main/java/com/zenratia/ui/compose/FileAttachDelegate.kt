/*
 * Manages the images attached on the compose screen, up to a fixed maximum. It launches gallery,
 * multi-picker, camera and editor activities, and takes their results through onActivityResult.
 * Each chosen image is copied into an app-private file under a reusable slot name, and thumbnails
 * are drawn into the preview image views. mAttachedImageFilenames is the shared, ordered list of
 * those private file names; adds, swaps, cancels and replaces are followed by
 * restoreImageViewInBackground and, for adds, cancels and replaces,
 * updatePictureSelectPreviewButtonState, so the views follow the list. Fields that must survive
 * the trip to another activity (camera work file, edit index, path and length) go into and come
 * back from the saved-instance Bundle.
 */
package com.zenratia.ui.compose

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.MenuAction
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ui.GalleryImagePicker
import com.zenratia.ui.ImageViewerActivity
import com.zenratia.util.StorageUtil
import com.zenratia.util.TPUtil

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import org.json.JSONObject

import permissions.dispatcher.PermissionRequest

/**
 * Works for the TootComposeActivity it is built with, looking up that activity's preview views by
 * id. mPhotoAttachCountMax sets the number of preview slots, the picker's selection limit and the
 * largest restorable list. The slot name tables hold four entries, so loadImageFromUri can never
 * hand out more than four distinct names.
 */
class FileAttachDelegate(
    private val mActivity: TootComposeActivity,
    val mPhotoAttachCountMax: Int
) {

    companion object {
        /**
         * onActivityResult dispatches on these four codes, so each must differ from any other
         * request code the host activity starts.
         */
        const val REQUEST_GET_PICTURE = 2001
        const val REQUEST_TAKE_PICTURE = 2011
        const val REQUEST_GET_MULTI_PICTURE = 2002
        const val REQUEST_EDIT_PICTURE = 2021

        /**
         * Index i of the JPG and GIF tables forms one slot. A slot counts as taken when either of
         * its two names is in the list, so one slot never holds both a jpg and a gif.
         */
        @JvmField
        val PHOTO_FILENAMES_JPG =
            arrayOf("photo1.jpg", "photo2.jpg", "photo3.jpg", "photo4.jpg")
        @JvmField
        val PHOTO_FILENAMES_GIF =
            arrayOf("photo1.gif", "photo2.gif", "photo3.gif", "photo4.gif")
    }

    /**
     * Lets saveImage ask its caller which private file name to write; gif is true only when the
     * source MIME type is image/gif. Returning a name already in the list overwrites that file,
     * which is how replaceImageFromUri updates an edited image in place.
     */
    interface SaveImageListener {
        fun getPhotoFilename(gif: Boolean): String?
    }

    // ユーザーが選択した画像
    @JvmField val mAttachedImageFilenames = ArrayList<String>()

    // 画像を保存するために使う
    private var mImageFileForTakePicture: File? = null
    /**
     * Stays -1 until doEditPhoto sets it; replaceImageFromUri rejects -1 as out of range, so an
     * edit result with no recorded index changes nothing.
     */
    private var mEditPhotoRequestIndex = -1
    /**
     * Path of the edit.jpg work copy handed to the editor; onActivityResult reads it to check for
     * changes and then deletes both the file and its MediaStore row.
     */
    private var mEditPhotoRequestFilePath: String? = null
    /**
     * Size in bytes of the work copy before editing, used as a baseline: a canceled edit whose
     * file size differs and is nonzero is still loaded.
     */
    private var mEditPhotoRequestFileLength: Long = 0

    // ////////////////////////////////////////////////////////////////
    // Methods
    // ////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    fun loadImageFromUri(uris: Array<Uri>, afterLogic : Runnable?) {
        // Each uri is first test-decoded at 150dp square, and only when that decode succeeds is it
        // handed to saveImage, so an undecodable uri adds nothing. The test bitmap itself is never
        // kept.
        val activity = mActivity

        // The progress dialog opens before the work and closes in onPostExecute. afterLogic runs
        // only when at least one image was added, and only after the thumbnails have been redrawn.
        object : MyAsyncTask<Void, Void, Boolean>() {

            override fun onPreExecute() {
                myShowProgressDialog(activity, "Loading...")
                super.onPreExecute()
            }

            override fun doInBackground(vararg params: Void): Boolean? {
                var update = false
                MyLog.verbose("loadImageFromUri[${uris.size}]")
                val target_dimension_w = TkUtil.dpToPxInt(activity, 150)
                val target_dimension_h = TkUtil.dpToPxInt(activity, 150)
                for (src in uris) {
                    // Both gallery branches of showPictureQuickAction clear this file, so picks
                    // pass a null cache path and saveImage copies their bytes; after a camera shot
                    // it is set, so saveImage decodes and re-encodes the image as JPEG.
                    val cacheDir = mImageFileForTakePicture?.absolutePath
                    val result_bitmap = DeviceProperties.loadBitmapFromUri(
                        src,
                        target_dimension_w,
                        target_dimension_h,
                        mActivity,
                        cacheDir
                    )
                    if (result_bitmap != null) {
                        // The name comes from getNotUsedPhotoFilename, checked against the current
                        // list, and is appended right after. A later uri in the same loop
                        // therefore sees it as taken: with [photo1.jpg] and two non-GIF uris, the
                        // first gets photo2.jpg and the second photo3.jpg.
                        val saveDone = saveImage(
                            activity,
                            src,
                            mImageFileForTakePicture,
                            object :
                                SaveImageListener {
                                override fun getPhotoFilename(gif: Boolean): String? {
                                    return getNotUsedPhotoFilename(gif)
                                }
                            })
                        // saveImage returns a name only when its write finished, so a failed save
                        // leaves the list unchanged.
                        if (saveDone != null) {
                            mAttachedImageFilenames.add(saveDone)
                            update = true
                        }
                    }
                }
                // True as soon as at least one uri was saved; this alone decides whether the views
                // are refreshed.
                return update
            }

            override fun onPostExecute(b: Boolean?) {
                myCloseProgressDialog()

                // The task result is nullable, and null is treated the same as false.
                if (b != null && b) {
                    // 添付画像プレビューの更新、ボタンの更新、Activityのタイトル更新
                    restoreImageViewInBackground(mAttachedImageFilenames.size, object : Runnable {
                        override fun run() {
                            updatePictureSelectPreviewButtonState()
                            MyLog.info("photo selected count[${mAttachedImageFilenames.size}]")
                            mActivity.doUpdateTitle()
                            if (afterLogic != null) {
                                afterLogic!!.run()
                            }
                        }
                    })
                }
                super.onPostExecute(b)
            }

        }.parallelExecute()
    }

    /**
     * Reads back the keys written by onSaveInstanceState, so the key strings in both methods must
     * stay identical.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        MyLog.info("WriteViewBaseWithFileAttach: onRestoreInstanceState")

        // When the key is absent, the current work-file value is kept.
        savedInstanceState.getString("ImageFileForTakePicture")?.let { s->
            mImageFileForTakePicture = File(s)
        }

        // The list is cleared before addAll so a restore replaces it rather than appending. A
        // saved list longer than the maximum is thrown away entirely: five names with a maximum of
        // four leave it empty.
        mAttachedImageFilenames.clear()
        (savedInstanceState.getStringArrayList("AttachedImageFilenames"))?.let { s->
            mAttachedImageFilenames.addAll(s)
            if(mAttachedImageFilenames.size > mPhotoAttachCountMax){
                // 数がおかしい
                mAttachedImageFilenames.clear()
            }
        }

        // A missing key keeps the current index, which starts at -1.
        mEditPhotoRequestIndex = savedInstanceState.getInt("EditPhotoRequestIndex", mEditPhotoRequestIndex)
        // getString yields null when the key is absent, so the path can be null after a restore.
        mEditPhotoRequestFilePath = savedInstanceState.getString("EditPhotoRequestFilePath")
        mEditPhotoRequestFileLength =
            savedInstanceState.getLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength)

        // プレビュー復帰
        restoreImageViewInBackground(mPhotoAttachCountMax, null)
        // ボタン復帰
        updatePictureSelectPreviewButtonState()
    }

    /**
     * Optional values are written only when non-null, so onRestoreInstanceState finds their keys
     * absent instead of reading a null entry.
     */
    fun onSaveInstanceState(outState: Bundle) {
        MyLog.info("WriteViewBaseWithFileAttach: onSaveInstanceState")
        mImageFileForTakePicture?.let { file ->
            outState.putString("ImageFileForTakePicture", file.absolutePath)
        }
        // The list field is never null, so it is always written, even when empty; a restore then
        // clears any stale list.
        mAttachedImageFilenames?.let { names ->
            outState.putStringArrayList("AttachedImageFilenames", names)
        }

        // 画像編集での復帰用
        outState.putInt("EditPhotoRequestIndex", mEditPhotoRequestIndex)
        mEditPhotoRequestFilePath?.let { path ->
            outState.putString("EditPhotoRequestFilePath", path)
        }
        outState.putLong("EditPhotoRequestFileLength", mEditPhotoRequestFileLength)
    }


    /**
     * Writes the source image into an app-private file whose name comes from the listener, and
     * returns that name, or null on any failure. GIF bytes are always copied unchanged. Other
     * types are decoded and re-encoded as JPEG at quality 100 when a cache file is given, and
     * copied raw when it is not. An OutOfMemoryError is caught and reported in a dialog, and null
     * is returned.
     */
    fun saveImage(
        activity: Activity,
        src_image: Uri?,
        saveFileCache: File?,
        listener: SaveImageListener
    ): String? {

        val cacheFilePath = saveFileCache?.absolutePath
        var result_filename: String? = null
        try {
            MyLog.verbose("saveImage[$src_image][${saveFileCache}]")
            // Any MIME type other than exactly image/gif, including none, takes the non-GIF
            // branch.
            val mime_type = activity.contentResolver.getType(src_image)
            MyLog.verbose("saveImage: uri[$src_image], type[$mime_type], file[$cacheFilePath]")

            if (mime_type == "image/gif") {

                val fileName = listener.getPhotoFilename(true)

                // doCopyImage returns true on failure, so this line returns null when the copy did
                // not complete.
                if (doCopyImage(activity, src_image, fileName)) return null

                // 保存に成功したのでファイル名を記録
                result_filename = fileName

            } else {
                val fileName = listener.getPhotoFilename(false)

                // loadImageFromUri passes a path here only after a camera shot;
                // replaceImageFromUri passes null, so edited images are always copied raw.
                if (cacheFilePath != null) {

                    // Unlike the 150dp test decode in the callers, this decode is asked for
                    // dimensions 0 and 0.
                    val result_bitmap =
                        DeviceProperties.loadBitmapFromUri(src_image, 0, 0, activity, cacheFilePath)
                    if (result_bitmap == null) {
                        MyLog.warn("cannot load image[$src_image]")
                        return null
                    }

                    try {
                        // ストレージ内のファイルに書き出す
                        val os = activity.openFileOutput(
                            fileName,
                            Context.MODE_PRIVATE
                        )
                        // The bitmap is written as JPEG whatever its source type, under the
                        // listener's name, which for this branch is a .jpg slot name from
                        // getNotUsedPhotoFilename.
                        result_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                        os.flush()
                        os.close()
                    } catch (ex: Exception) {
                        MyLog.printStackTrace(ex)
                        return null
                    }

                } else {
                    if (doCopyImage(activity, src_image, fileName)) return null
                }
                // 保存に成功したのでファイル名を記録
                result_filename = fileName
            }

        } catch (ex: OutOfMemoryError) {
            // result_filename is set only after a branch completes, so an out-of-memory error
            // anywhere before that leaves the return value null.
            val message = ex.message
            Log.i("ZenraTia", message, ex)
            MyLog.println(Log.INFO, message)
            MyLog.println(Log.INFO, Log.getStackTraceString(ex))

            // The two Builder classes share no common type beyond Any, so each branch below casts
            // and repeats the same title, message and button calls.
            val builder = if (MyAlertDialog.useFrameworkDialog) android.app.AlertDialog.Builder(
                activity
            ) else androidx.appcompat.app.AlertDialog.Builder(activity)

            if (builder is android.app.AlertDialog.Builder) {
                builder.setTitle(R.string.write_view_photo_size_error_title)
                builder.setMessage(R.string.write_view_photo_size_error_message)
                builder.setPositiveButton("OK", null)
                builder.show()
            } else {
                val compatBuilder = builder as androidx.appcompat.app.AlertDialog.Builder
                compatBuilder.setTitle(R.string.write_view_photo_size_error_title)
                compatBuilder.setMessage(R.string.write_view_photo_size_error_message)
                compatBuilder.setPositiveButton("OK", null)
                compatBuilder.create().show()
            }
        }

        return result_filename
    }

    /**
     * Returns true when the copy failed, either because copyStream reported false or because an
     * exception was thrown, and false on success. This is the reverse of the usual convention:
     * callers write "if (doCopyImage(...)) return null".
     */
    fun doCopyImage(activity: Activity, src_image: Uri?, dstFilename: String?): Boolean {
        try {
            // ストレージから入力する
            val input_stream = activity.contentResolver.openInputStream(src_image)

            // ストレージ内のファイルに書き出す
            val ostream = activity.openFileOutput(
                dstFilename,
                Context.MODE_PRIVATE
            )

            if (!DeviceProperties.copyStream(input_stream, ostream)) {
                return true
            }
        } catch (ex: Exception) {
            MyLog.printStackTrace(ex)
            return true
        }

        return false
    }

    /**
     * Copies each attached file to a timestamped draft name and records that name in json under
     * attached_filename1 through attached_filenameN, following list order. For i = 0 the key is
     * attached_filename1 and the file name is image_<timestamp>_1.jpg, even when the source is a
     * GIF.
     */
    fun saveImagesToDraftJson(json: JSONObject, now: Date?) {
        if (mAttachedImageFilenames.size >= 1) {
            // Each image in one call gets the same timestamp, so only the i + 1 suffix tells the
            // draft files apart.
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
            for (i in 0 until mAttachedImageFilenames.size) {
                // 書き込むドラフトファイル名
                val nameForDraft =
                    "image_${sdf.format(now)}_${i + 1}.jpg"

                // ドラフトに保存する用のファイル名でコピーする
                try {
                    // ストレージから入力する
                    val input_stream = mActivity.openFileInput(mAttachedImageFilenames[i])

                    // ストレージ内のファイルに書き出す
                    val ostream = mActivity.openFileOutput(
                        nameForDraft,
                        Context.MODE_PRIVATE
                    )

                    // A key is written only when the copy succeeded. If the copy at i = 1 fails,
                    // attached_filename2 is missing while keys 1 and 3 are still written.
                    if (DeviceProperties.copyStream(input_stream, ostream)) {
                        MyLog.info("draft photo:$nameForDraft")

                        // コピーできたのでドラフトJSONに記録する
                        json.put("attached_filename${(i + 1)}", nameForDraft)
                    }
                } catch (e: FileNotFoundException) {
                    MyLog.printStackTrace(e)
                }

            }
        }
    }

    /**
     * ユーザーによる画像添付選択
     */
    fun showPictureClickMenu(v: View, index: Int) {
        // Builds the menu for one tapped thumbnail. icon_items and icon_order are filled in
        // lockstep, so the dialog position passed as which maps straight to a MenuAction; adding
        // to one list without the other would shift every action after it.
        val builder = if (MyAlertDialog.useFrameworkDialog) android.app.AlertDialog.Builder(
            mActivity
        ) else androidx.appcompat.app.AlertDialog.Builder(mActivity)

        val icon_items = ArrayList<IconAlertDialogUtil.IconItem>()
        val icon_order = ArrayList<MenuAction>()

        icon_items.add(
            IconUtil.createIconItem(
                mActivity,
                R.string.write_view_picture_preview,
                EntypoIcon.PICTURE,
                TPConfig.funcColorView
            )
        )
        icon_order.add(MenuAction.PREVIEW_ATTACHED_IMAGE)

        icon_items.add(
            IconUtil.createIconItem(
                mActivity,
                R.string.write_view_picture_edit,
                EntypoIcon.PENCIL,
                TPConfig.funcColorView
            )
        )
        icon_order.add(MenuAction.EDIT_ATTACHED_IMAGE)

        icon_items.add(
            IconUtil.createIconItem(
                mActivity,
                R.string.write_view_picture_cancel,
                EntypoIcon.ERASE,
                0xffff4444.toInt()
            )
        )
        icon_order.add(MenuAction.CANCEL_ATTACH)

        // Move entries appear only when at least two images are attached. Left is hidden at index
        // 0 and right at the last index: with three images and index 2, only "move left" is
        // offered.
        if (mAttachedImageFilenames.size >= 2) {
            if (index >= 1) {
                icon_items.add(
                    IconUtil.createIconItem(
                        mActivity,
                        R.string.write_view_move_to_left,
                        EntypoIcon.LEFT,
                        TPConfig.funcColorView
                    )
                )
                icon_order.add(MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE)
            }
            if (index < mAttachedImageFilenames.size - 1) {
                icon_items.add(
                    IconUtil.createIconItem(
                        mActivity,
                        R.string.write_view_move_to_right,
                        EntypoIcon.RIGHT,
                        TPConfig.funcColorView
                    )
                )
                icon_order.add(MenuAction.MOVE_TO_RIGHT_ATTACHED_IMAGE)
            }
        }

        val adapter = DeviceProperties.createAdapter(mActivity, icon_items)

        // index was captured when the menu was built. The list may have shrunk before the tap, so
        // the index is checked against the size again before any action uses it.
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            val action = icon_order[which]

            if (index >= mAttachedImageFilenames.size) {
                MyLog.error("添付画像インデックス不正 id[${v.id}], filenames-count[${mAttachedImageFilenames.size}]")
                return@OnClickListener
            }

            when (action) {
                MenuAction.PREVIEW_ATTACHED_IMAGE -> {
                    val sources = Array(mAttachedImageFilenames.size) { i -> "file://${TPUtil.makeInternalDataFileFullPath(mActivity, mAttachedImageFilenames[i])}" }
                    val intent = ImageViewerActivity.createIntent(mActivity, sources, index)
                    mActivity.startActivity(intent)
                }

                MenuAction.EDIT_ATTACHED_IMAGE -> {
                    doEditPhoto(index)
                }

                // The view id, not the index, is passed on; cancelPictureSelection maps the
                // picture2 to picture4 ids back to indexes 1 to 3, and any other id to 0.
                MenuAction.CANCEL_ATTACH -> {
                    // どのボタンがタップされたかを渡す
                    cancelPictureSelection(v.id)
                }

                // Swaps the tapped name with its neighbor. The bounds hold because the menu
                // offered left only when index >= 1 and right only when index < size - 1: "move
                // left" at index 1 swaps entries 0 and 1.
                MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE, MenuAction.MOVE_TO_RIGHT_ATTACHED_IMAGE -> {
                    // 左右へ移動
                    if (action == MenuAction.MOVE_TO_LEFT_ATTACHED_IMAGE) {
                        // 左へ移動
                        val tmp = mAttachedImageFilenames[index - 1]
                        mAttachedImageFilenames[index - 1] =
                            mAttachedImageFilenames[index]
                        mAttachedImageFilenames[index] = tmp
                    } else {
                        // 右へ移動
                        val tmp = mAttachedImageFilenames[index + 1]
                        mAttachedImageFilenames[index + 1] =
                            mAttachedImageFilenames[index]
                        mAttachedImageFilenames[index] = tmp
                    }

                    // 画像イメージを再調整
                    restoreImageViewInBackground(mPhotoAttachCountMax, null)
                }
                else -> {}
            }
        }

        // Same two-builder split as in saveImage; setAdapter is called on whichever concrete type
        // was created.
        if(builder is android.app.AlertDialog.Builder) {
            builder.setAdapter(adapter, onClickListener)
        }else{
            (builder as androidx.appcompat.app.AlertDialog.Builder).setAdapter(adapter, onClickListener)
        }

        (if( builder is android.app.AlertDialog.Builder) {
            // MyAlertDialog wraps either dialog type, so both branches end in the same show call.
            MyAlertDialog(builder.create())
        } else {
            MyAlertDialog((builder as androidx.appcompat.app.AlertDialog.Builder).create())
        }).show()
    }

    /**
     * 画像を選択するメニューを開く
     */
    fun showPictureQuickAction() {
        // The same picture icon is used for both gallery entries; only the camera entry differs.
        val it = EntypoIcon.PICTURE

        val builder = if (MyAlertDialog.useFrameworkDialog) android.app.AlertDialog.Builder(
            mActivity
        ) else androidx.appcompat.app.AlertDialog.Builder(mActivity)

        // The order of the three entries must match the which values in the listener: 0 opens the
        // multi-picker, 1 the single gallery pick, and anything else the camera.
        val list = ArrayList<IconAlertDialogUtil.IconItem>()

        // The label for the first entry depends only on whether the maximum is exactly 1.
        list.add(
            IconUtil.createIconItem(
                mActivity,
                if (mPhotoAttachCountMax == 1) R.string.write_view_picture_multi_select_alt else R.string.write_view_picture_multi_select,
                it,
                TPConfig.funcColorView
            )
        )

        list.add(
            IconUtil.createIconItem(
                mActivity,
                R.string.write_view_picture_select,
                it,
                TPConfig.funcColorView
            )
        )

        list.add(
            IconUtil.createIconItem(
                mActivity,
                R.string.write_view_picture_shot,
                EntypoIcon.CAMERA,
                TPConfig.funcColorView
            )
        )

        val adapter = DeviceProperties.createAdapter(mActivity, list)

        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // Clearing the camera work file makes loadImageFromUri copy the picked images raw
                // instead of re-encoding them.
                0 -> {
                    // multi-select
                    mImageFileForTakePicture = null

                    // マルチピッカーで選択
                    val intent = Intent(mActivity, GalleryImagePicker::class.java)
                    intent.type = "image/*"
                    // Remaining capacity: a maximum of 4 with 1 image attached passes 3, and a
                    // full list passes 0.
                    intent.putExtra("IMAGE_SELECT_MAX", mPhotoAttachCountMax - mAttachedImageFilenames.size)
                    mActivity.startActivityForResult(intent, REQUEST_GET_MULTI_PICTURE)
                }
                // The try covers only startActivityForResult failing because no activity handles
                // the intent, which is reported with a toast.
                1 -> try {
                    // 一部の機種でギャラリーが入っていない場合があるのでその場合の例外を捕捉する
                    mImageFileForTakePicture = null

                    val intent = Intent()
                    // Only the exact stored value android.intent.action.GET_CONTENT selects
                    // GET_CONTENT; an absent key or any other value falls back to PICK.
                    if (TPConfig.getSharedPreferences(mActivity)
                                            .getString("GalleryAction", "android.intent.action.PICK") == "android.intent.action.GET_CONTENT") {
                        intent.action = Intent.ACTION_GET_CONTENT
                    } else {
                        intent.action = Intent.ACTION_PICK
                    }
                    intent.type = "image/*"
                    mActivity.startActivityForResult(intent, REQUEST_GET_PICTURE)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(mActivity, "no gallery app", Toast.LENGTH_SHORT).show()
                }

                else ->
                    startTakePicture()
            }
        }

        if(builder is android.app.AlertDialog.Builder) {
            builder.setAdapter(adapter, onClickListener)
        }else{
            (builder as androidx.appcompat.app.AlertDialog.Builder).setAdapter(adapter, onClickListener)
        }

        (if( builder is android.app.AlertDialog.Builder) {
            MyAlertDialog(builder.create())
        } else {
            MyAlertDialog((builder as androidx.appcompat.app.AlertDialog.Builder).create())
        }).show()
    }

    /**
     * Shows the storage-permission rationale. OK calls proceed and Cancel calls cancel on the
     * PermissionsDispatcher request, so the pending permission flow continues or stops according
     * to the user's choice.
     */
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        MyLog.notice("rationale storage permission")
        val builder =
            if (MyAlertDialog.useFrameworkDialog) android.app.AlertDialog.Builder(
                mActivity
            ) else androidx.appcompat.app.AlertDialog.Builder(mActivity)

        val positiveListener = DialogInterface.OnClickListener { dialog, which ->
            request.proceed()
        }
        val negativeListener = DialogInterface.OnClickListener { dialog, which ->
            request.cancel()
        }

        if (builder is android.app.AlertDialog.Builder) {
            builder.setMessage(R.string.require_storage_permission)
            builder.setPositiveButton(R.string.common_ok, positiveListener)
            builder.setNegativeButton(R.string.common_cancel, negativeListener)
            builder.show()
        }else{
            val compatBuilder = builder as androidx.appcompat.app.AlertDialog.Builder
            compatBuilder.setMessage(R.string.require_storage_permission)
            compatBuilder.setPositiveButton(R.string.common_ok, positiveListener)
            compatBuilder.setNegativeButton(R.string.common_cancel, negativeListener)
            compatBuilder.create().show()
        }
    }

    /**
     * カメラで画像を取得する
     */
    private fun startTakePicture() {
        // 入力画像をカメラから取得する場合は、先にワークファイルを生成しておく
        try {
            // The camera writes into a file created here in advance, named by the current time in
            // milliseconds. Its path is kept in mImageFileForTakePicture so _loadTakenPicture can
            // find it, and onSaveInstanceState keeps it if the activity is recreated.
            val intent = Intent()
            intent.action = MediaStore.ACTION_IMAGE_CAPTURE
            val fileName = "${System.currentTimeMillis()}.jpg"

            val tmp =
                StorageUtil.getInternalStorageClassicTwitPaneDirectoryAsFile(mActivity)
            mImageFileForTakePicture = File(tmp, fileName)
            // The work file is exposed to the camera app as a FileProvider content URI via
            // EXTRA_OUTPUT.
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                TPUtil.getUriForFileProvider(mActivity, mImageFileForTakePicture!!.absolutePath)
            )
            mActivity.startActivityForResult(
                intent,
                REQUEST_TAKE_PICTURE
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(mActivity, "no camera app", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Handles the two shapes a camera result can take; any result other than RESULT_OK is ignored.
     * typeA returns a data URI that is loaded directly. typeB returns none, so the work file
     * created in startTakePicture is used instead. In typeA the work file stays set, so
     * loadImageFromUri re-encodes the image as JPEG.
     */
    private fun _loadTakenPicture(resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                // typeA
                val src_image = data.data
                MyLog.info("picture taken(typeA) [$src_image]")
                loadImageFromUri(arrayOf(src_image!!), object : Runnable {
                    override fun run() {
                        mActivity.onAfterPictureGotOrTaken(src_image)
                    }
                })
            } else {
                // typeB
                // 開始時に作ったワークファイルを使う
                if (mImageFileForTakePicture == null) {
                    Toast.makeText(
                        mActivity,
                        R.string.write_view_cannot_get_photo_error,
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }

                // ギャラリー登録
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, mImageFileForTakePicture!!.name)
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
                values.put(
                    MediaStore.Images.ImageColumns.DATA,
                    mImageFileForTakePicture!!.absolutePath
                )
                val uri = mActivity.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )

                // The image is loaded from the work file itself, not from the inserted MediaStore
                // URI.
                val src_uri = Uri.fromFile(mImageFileForTakePicture)

                MyLog.info("picture taken(typeB) [$src_uri] [$uri]")
                loadImageFromUri(arrayOf(src_uri), object : Runnable {
                    override fun run() {
                        // 成功したらワークファイルは破棄
                        mImageFileForTakePicture = null
                        mActivity.onAfterPictureGotOrTaken(uri)
                    }
                })
            }
        }

    }

    /**
     * 画像編集するためのIntentを開始する
     */
    private fun doEditPhoto(index: Int) {
        // Copies the chosen attachment to a fixed edit.jpg in the storage directory, registers it
        // in MediaStore and launches ACTION_EDIT on the resulting URI. The index, path and
        // pre-edit size are recorded for onActivityResult. Because the name is fixed, a second
        // edit reuses the same work file.
        val activity = mActivity

        // 編集元画像のパス
        val fileName = mAttachedImageFilenames[index]
        val srcPath = TPUtil.makeInternalDataFileFullPath(activity, fileName)
        val srcFile = File(srcPath)

        // 編集対象画像パス
        val dir = StorageUtil.getInternalStorageClassicTwitPaneDirectoryAsFile(activity)
        // With no storage directory, nothing is launched and no state changes.
        if (dir != null) {
            val dstPath = dir.path + "/edit.jpg"
            val dstFile = File(dstPath)

            // On a failed copy the method returns before any edit field is set, so earlier edit
            // state stays as it was.
            if (!DeviceProperties.copyFile(srcFile, dstFile)) {
                Toast.makeText(activity, "Cannot prepare the image file", Toast.LENGTH_SHORT).show()
                return
            }

            // Edit Intent
            val intent = Intent()
            intent.action = Intent.ACTION_EDIT

            // 編集対象画像を MediaStore に登録して content URI を得る
            val contentValues = ContentValues()
            contentValues.put(MediaStore.Images.Media.TITLE, "temporary image file for editing")
            contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
            contentValues.put(MediaStore.Images.ImageColumns.DATA, dstPath)
            val uri = mActivity.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            MyLog.debug("uri[$uri]")

            intent.setDataAndType(uri, "image/jpeg")
            // Grants the editor both read and write access to the MediaStore URI it is given.
            intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            mEditPhotoRequestIndex = index
            mEditPhotoRequestFilePath = dstPath
            // Measured after the copy, so it is the size of the file the editor starts from.
            mEditPhotoRequestFileLength = dstFile.length()
            mActivity.startActivityForResult(
                intent,
                REQUEST_EDIT_PICTURE
            )
        }
    }

    /**
     * 画像添付用に未使用のJPG/GIFを選ぶ
     */
    private fun getNotUsedPhotoFilename(gif: Boolean): String? {

        // Scans the slots in order and returns the first one whose jpg and gif names are both
        // absent. With [photo1.jpg, photo3.gif] and gif false, the result is photo2.jpg; with all
        // four slots used, the result is null. Because the lowest free slot wins, a name freed by
        // a cancel is reused by the next add.
        for (i in PHOTO_FILENAMES_JPG.indices) {
            val jpg = PHOTO_FILENAMES_JPG[i]
            val gifFilename = PHOTO_FILENAMES_GIF[i]

            var found = false
            for (filename in mAttachedImageFilenames) {
                if (filename == jpg || filename == gifFilename) {
                    // 既にある
                    found = true
                }
            }

            if (found) {
                // 既にある場合はここでは何もせずに次のインデックス位置を検索する
            } else {
                // 未使用のjpg/gifを使う
                return if (gif) gifFilename else jpg
            }
        }

        // 未使用インデックスが見つからなかった
        return null
    }

    /**
     * Runs on the caller's thread and finishes the file write before returning. It test-decodes
     * the source, then has saveImage overwrite the existing file for that index. The list itself
     * is unchanged; only the previews, button and title are refreshed.
     */
    private fun replaceImageFromUri(src_image: Uri, index_request: Int) {

        // Rejects the initial -1 and any index that no longer exists, for example after images
        // were canceled while the editor was open.
        if (index_request < 0 || index_request >= mAttachedImageFilenames.size) {
            MyLog.warn("out of index[$index_request, [${mAttachedImageFilenames.size}]")
            return
        }

        val activity = mActivity
        val target_dimension_w = TkUtil.dpToPxInt(activity, 150)
        val target_dimension_h = TkUtil.dpToPxInt(activity, 150)

        // 要求されたURIから画像を読み込む
        val result_bitmap =
            DeviceProperties.loadBitmapFromUri(
                src_image,
                target_dimension_w,
                target_dimension_h,
                activity,
                null
            )
        if (result_bitmap != null) {

            // A null cache path makes saveImage copy the bytes raw for any non-GIF type.
            val saveDone = saveImage(
                activity,
                src_image,
                null,
                object : SaveImageListener {
                    override fun getPhotoFilename(gif: Boolean): String? {
                        return mAttachedImageFilenames[index_request]
                    }
                })
            if (saveDone != null) {

                //  添付画像プレビューの更新、ボタンの更新、Activityのタイトル更新
                restoreImageViewInBackground(mAttachedImageFilenames.size, object : Runnable {
                    override fun run() {
                        updatePictureSelectPreviewButtonState()
                        MyLog.info("photo selected count[${mAttachedImageFilenames.size}]")
                        mActivity.doUpdateTitle()
                    }
                })
            }
        }
    }

    /**
     * 添付画像Viewのタップ
     *
     * @param view_id どのボタンがタップされたか
     */
    fun cancelPictureSelection(view_id: Int) {
        // A view_id of 0 cancels every image and blanks the views directly. Any other id cancels
        // the single image mapped from that id.
        if (view_id == 0) {
            // すべての添付画像をキャンセルする

            // 作業リストをクリアする
            mAttachedImageFilenames.clear()

            // イメージビューの内容を消す
            for (i in 0 until mPhotoAttachCountMax) {
                val resId = getPicturePreviewImageViewIdByIndex(i)
                val iv = mActivity.findViewById<ImageView>(resId)
                iv.setImageBitmap(null)
            }

        } else {
            // 選択された画像をキャンセルする

            val target = when (view_id) {
                R.id.picture2_image_view -> 1
                R.id.picture3_image_view -> 2
                R.id.picture4_image_view -> 3
                else -> 0
            }

            // 作業リストから削除する
            if (mAttachedImageFilenames.size <= target) {
                // A target beyond the list is logged and nothing changes; the early return also
                // skips the button and title update.
                MyLog.error("cancelPictureSelection: index error, target[$target], mAttachedImageFilenames.size[${mAttachedImageFilenames.size}]")
                return
            }
            // Later names shift one place left: removing index 1 from [photo1.jpg, photo2.jpg,
            // photo3.jpg] leaves [photo1.jpg, photo3.jpg], and photo2 becomes the next free slot.
            mAttachedImageFilenames.removeAt(target)

            // 選択した画像のイメージビューを消すために先頭から再度セットする
            restoreImageViewInBackground(mPhotoAttachCountMax, null)
        }

        // 選択可能ボタンの更新
        updatePictureSelectPreviewButtonState()
        mActivity.doUpdateTitle()
    }

    fun getAttachedImageCount() : Int {
        return mAttachedImageFilenames.size
    }

    /**
     * Indexes 1 to 3 map to the picture2 to picture4 views. Index 0 and any other value map to
     * picture1, so a maximum above four would reuse that first view.
     */
    fun getPicturePreviewImageViewIdByIndex(index: Int): Int {
        return when (index) {
            1 -> R.id.picture2_image_view
            2 -> R.id.picture3_image_view
            3 -> R.id.picture4_image_view
            else -> R.id.picture1_image_view
        }
    }

    /**
     * Absolute paths of the attached files, in the same order as the list.
     */
    fun makeImagePaths() : Array<String> {
        return Array(mAttachedImageFilenames.size) { i ->
            TPUtil.makeInternalDataFileFullPath(
                mActivity,
                mAttachedImageFilenames[i]
            )
        }
    }

    /**
     * Routes each result by request code; unknown codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_GET_PICTURE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 単一選択から取得
                    val src_image = data.data
                    loadImageFromUri(arrayOf(src_image), object : Runnable {
                        override fun run() {
                            mActivity.onAfterPictureGotOrTaken(src_image)
                        }
                    })
                }
            }

            REQUEST_GET_MULTI_PICTURE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // マルチピックの結果を取得
                    val list = data.getStringArrayListExtra("SELECTED_URI_LIST")
                    // Each selected string is parsed into a Uri, keeping the picker's order. No
                    // afterLogic is given, so onAfterPictureGotOrTaken is not called for
                    // multi-picks.
                    val uri_list = Array(list.size) { i -> val s = list[i]; Uri.parse(s) }
                    for (uri in uri_list) MyLog.verbose(" uri[$uri]")
                    loadImageFromUri(uri_list, null)
                }
            }
            REQUEST_TAKE_PICTURE ->
                // カメラで画像をとる
                _loadTakenPicture(resultCode, data)

            REQUEST_EDIT_PICTURE -> {

                MyLog.debug("編集完了: result[$resultCode] data[${data?.data}]")
                if (resultCode == Activity.RESULT_OK && data != null) {

                    // The editor's returned URI replaces the image at the index recorded in
                    // doEditPhoto.
                    replaceImageFromUri(data.data, mEditPhotoRequestIndex)
                }
                // A canceled edit is still loaded when the work file's size changed and is
                // nonzero. With a baseline of 120000 bytes, a new size of 118500 reloads the file,
                // while a size of 0 or an unchanged 120000 does not.
                if(resultCode == Activity.RESULT_CANCELED){
                    val new_len = File(mEditPhotoRequestFilePath).length()
                    if( new_len > 0L && new_len != mEditPhotoRequestFileLength) {
                        // 結果は何かわからないが、編集対象ファイルが変化していたら再ロードする
                        val src_image = Uri.parse("file://$mEditPhotoRequestFilePath")
                        replaceImageFromUri(src_image, mEditPhotoRequestIndex)
                    }
                }

                // 編集対象画像は破棄する
                val file = File(mEditPhotoRequestFilePath)
                if(file.exists()){
                    file.delete()
                }
                // Removes the MediaStore row that doEditPhoto inserted, matched by its _data path.
                val ret = mActivity.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"_data=?", arrayOf(mEditPhotoRequestFilePath))
                MyLog.debug("deleted from ContentProvider[$ret]")
            }
        }
    }

    /**
     * 画像プレビューを復帰する
     *
     * @param restoreCount 成功する数以下が画像ファイルが見つかるエントリ
     */
    @SuppressLint("StaticFieldLeak")
    fun restoreImageViewInBackground(restoreCount: Int, afterLogic : Runnable?) {
        // TODO できればプログレスダイアログを回さず古い画像を表示し続けたい
        val w = TkUtil.dpToPxInt(mActivity, 150)
        // The same 150dp square size is used to decode and then to resize each thumbnail.
        val h = TkUtil.dpToPxInt(mActivity, 150)

        // Decodes up to the first min(restoreCount, list size) files in the background, then sets
        // or hides every slot view. With three names and restoreCount 4, slots 0 to 2 are decoded
        // and slot 3 stays null. With restoreCount 0 every slot is null, so every preview is
        // hidden.
        object : MyAsyncTask<Void, Void, Array<Bitmap?>>() {

            override fun onPreExecute() {
                super.onPreExecute()
                // The dialog opens only when restoreCount is above 0, but onPostExecute closes it
                // every time.
                if( restoreCount > 0) {
                    myShowProgressDialog(mActivity, "Loading...")
                }
            }

            override fun doInBackground(vararg none: Void): Array<Bitmap?> {
                val result = arrayOfNulls<Bitmap>(mPhotoAttachCountMax)
                for (i in 0 until mPhotoAttachCountMax) {
                    if (i >= mAttachedImageFilenames.size || i >= restoreCount) {
                        result[i] = null

                    } else {
                        val filename = mAttachedImageFilenames[i]
                        try {
                            val path = TPUtil.makeInternalDataFileFullPath(
                                mActivity, filename
                            )
                            // When loadImageFile returns null, the resize is skipped and the slot
                            // stays null.
                            val result_bitmap: Bitmap? = DeviceProperties.loadImageFile(File(path), w, h)?.let { r ->
                                    DeviceProperties.resize(r.bitmap, w, h)
                            }

                            result[i] = result_bitmap?.let { DeviceProperties.rotateByExif(it, null, Uri.parse(path), path) }

                            // A failed decode leaves the name in the list but the slot null, so
                            // onPostExecute hides that preview.
                            if (result[i] == null) {
                                MyLog.error("ロード失敗[$filename]")
                            }
                        } catch (ex: IOException) {
                            MyLog.printStackTrace(ex)
                        }

                    }
                }
                return result
            }

            override fun onPostExecute(list: Array<Bitmap?>) {
                super.onPostExecute(list)
                myCloseProgressDialog()

                // Only slots that decoded successfully are shown, so the visible previews can be
                // fewer than the attached count.
                for (i in 0 until mPhotoAttachCountMax) {
                    val resId = getPicturePreviewImageViewIdByIndex(i)
                    val iv = mActivity.findViewById<ImageView>(resId)
                    if (list[i] == null) {
                        iv.setImageBitmap(null)
                        iv.visibility = View.GONE
                    } else {

                        iv.setImageBitmap(list[i])
                        iv.visibility = View.VISIBLE


                    }
                }

                // afterLogic runs only after every view has been updated, so callers see the final
                // preview state.
                afterLogic?.run()
            }
        }.parallelExecute()
    }

    /**
     * The attach button icon takes one of two colors depending on whether any image is attached.
     * Slot i is shown exactly when the list holds at least i + 1 names: with two names, slots 0
     * and 1 are visible and the rest are hidden.
     */
    fun updatePictureSelectPreviewButtonState() {
        val ib = mActivity.findViewById<ImageButton>(R.id.picture_select_button)
        ib.setImageDrawable(
            IconUtil.createIconDrawable(
                mActivity,
                EntypoIcon.ATTACH,
                28,
                if (mAttachedImageFilenames.size >= 1) 0xff1478ff.toInt() else 0xff909090.toInt()
            )
        )

        // プレビュー表示の更新
        for (i in 0 until mPhotoAttachCountMax) {
            val iv = mActivity.findViewById<View>(getPicturePreviewImageViewIdByIndex(i))
            // Visibility depends on the count only; the bitmaps are set separately by
            // restoreImageViewInBackground.
            iv.visibility = if (mAttachedImageFilenames.size >= i + 1) View.VISIBLE else View.GONE
        }

        // 画像の数による適用範囲の更新
        mActivity._updateSensitiveButton()
    }
}
