/*
 * Lets the user edit their profile and upload it with update_credentials. onCreate parses the
 * account passed as ACCOUNT_JSON in the intent, fills the name, description and URL fields, and
 * wires up the icon, banner and save controls. Picking an icon or banner goes through the system
 * content chooser. onActivityResult then writes the picked image into one private JPEG file and
 * records in mPickedImageRequest which kind it was. Save checks the description against the 160
 * limit and runs ProfileUpdateTask, which sends the two texts plus that file under the recorded
 * field, then closes with RESULT_OK on success. Field texts survive recreation through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.zenratia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.AppBase;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ui.compose.ComposeActivityBase;
import com.zenratia.util.MyMastodonAsyncTaskWithInstance;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.method.Accounts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

/**
 * プロフィール編集
 *
 */
public class ProfileEditActivity extends AppCompatActivity {

    /**
     * Request codes for the image chooser. onActivityResult stores the code it gets back in
     * mPickedImageRequest, and ProfileUpdateTask maps REQUEST_GET_USERICON to the avatar field and
     * any other value to header.
     */
    public static final int REQUEST_GET_USERICON = 0;
    public static final int REQUEST_GET_BANNER = 1;


    /**
     * ユーザ情報
     */
    public Account mLoadedUser = null;

    /**
     * The request code of the last pick saved to TEMP_IMAGE_FILENAME (icon or banner), or -1 when
     * nothing was picked. Save sends that file as the avatar or the header.
     */
    public int mPickedImageRequest = -1;

    /**
     * A single scratch file in app-private storage, shared by both pick types, so a later pick
     * replaces the earlier image: picking an icon and then a banner uploads only the banner.
     */
    public static final String TEMP_IMAGE_FILENAME = "upload_temp_image.jpg";

    /**
     * Decodes the picked image and writes it as JPEG to TEMP_IMAGE_FILENAME. It returns true only
     * when the write finished without an exception. The caller changes mPickedImageRequest only on
     * true, so every false path keeps the previous pick state.
     */
    private boolean saveImageFromUri(Uri imageUri) {

        // Both values come from user settings. The size is handed to the bitmap loader, and the
        // quality goes to Bitmap.compress, which takes 0 to 100.
        int uploadImageSize = TPConfig.getUploadImageSize(this);
        int uploadImageQuality = TPConfig.getUploadImageQuality(this);

        Bitmap bitmap;
        try {
            // The configured size is passed as both the width and the height argument.
            bitmap = DeviceProperties.loadBitmapFromUri(imageUri, uploadImageSize, uploadImageSize, this, null);
        } catch( OutOfMemoryError e ) {
            // Decoding failure from memory exhaustion arrives as an Error, not an exception, so it
            // is caught here and a message dialog is shown instead of the app crashing.
            MyLog.v(e);

            // 設定に応じて標準またはAppCompatのダイアログを使う
            AlertDialog.Builder builder = null;
            androidx.appcompat.app.AlertDialog.Builder compatBuilder = null;
            // Exactly one of the two builders ends up non-null, and the branch below tests builder
            // to know which API to use.
            if (MyAlertDialog.useFrameworkDialog) {
                builder = new AlertDialog.Builder(this);
            } else {
                compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            }
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            };
            if (builder != null) {
                builder.setTitle(R.string.image_size_errror);
                builder.setMessage(R.string.too_large_image_size_to_attach);
                builder.setPositiveButton("OK", okListener);
                builder.show();
            } else {
                compatBuilder.setTitle(R.string.image_size_errror);
                compatBuilder.setMessage(R.string.too_large_image_size_to_attach);
                compatBuilder.setPositiveButton("OK", okListener);
                compatBuilder.create().show();
            }
            return false;
        }
        // A null bitmap is only logged: the caller sees false and the user gets no message.
        if( bitmap == null ) {
            MyLog.warn("bitmap is null");
            return false;
        }

        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending.
            OutputStream fileOutputStream = openFileOutput(TEMP_IMAGE_FILENAME, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, uploadImageQuality, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch( FileNotFoundException e ) {
            MyLog.i(e);
            return false;
        } catch( IOException e ) {
            MyLog.i(e);
            return false;
        }
    }

    /**
     * Header-image menu with change, remove and cancel buttons. Change opens the image chooser
     * with REQUEST_GET_BANNER, remove runs a listener with an empty body, and cancel, given a null
     * listener, just dismisses.
     */
    public void showBannerMenu() {
        //
        // ヘッダー画像のメニュー表示
        //
        AlertDialog.Builder builder = null;
        androidx.appcompat.app.AlertDialog.Builder compatBuilder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(this);
        } else {
            compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        }

        DialogInterface.OnClickListener changeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // 画像選択UIの表示
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The result comes back in onActivityResult under REQUEST_GET_BANNER, which saves
                // the image and marks it for the header field.
                startActivityForResult(Intent.createChooser(intent, "get picture"), REQUEST_GET_BANNER);
            }
        };
        DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // 何もしない
            }
        };

        if (builder != null) {
            builder.setTitle(R.string.banner_menu);
            builder.setPositiveButton(R.string.banner_change, changeListener);
            builder.setNeutralButton(R.string.banner_remove, removeListener);
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        } else {
            compatBuilder.setTitle(R.string.banner_menu);
            compatBuilder.setPositiveButton(R.string.banner_change, changeListener);
            compatBuilder.setNeutralButton(R.string.banner_remove, removeListener);
            compatBuilder.setNegativeButton(R.string.common_cancel, null);
            compatBuilder.create().show();
        }
    }

    /**
     * Copies the loaded account into the form, so mLoadedUser must already be parsed. The note is
     * converted from HTML to plain text, which is what the save button later sends. Setting the
     * description also fires its TextWatcher, refreshing the remaining-count label.
     */
    private void doRender() {
        ((EditText) findViewById(R.id.name_edit)).setText(mLoadedUser.getDisplayName());
        ((EditText) findViewById(R.id.description_edit)).setText(StringUtil.htmlToPlainText(mLoadedUser.getNote()));
        ((EditText) findViewById(R.id.url_edit)).setText(mLoadedUser.getUrl());
    }

    /**
     * update_credentials で名前・自己紹介と選んだ画像を送る。成功したら RESULT_OK で閉じる
     */
    public class ProfileUpdateTask extends MyMastodonAsyncTaskWithInstance<String, Void, Account> {

        /**
         * accountId is handed to the base task together with this activity. The save button passes
         * the ACCOUNT_ID extra, or -1 when the intent lacks it.
         */
        public ProfileUpdateTask(long accountId) {
            super(ProfileEditActivity.this, accountId);
        }

        @Override
        public Account doInBackgroundWithInstance(MastodonClient client, String... params) {
            // -1 means nothing has been picked, and null is then passed as the image part.
            MultipartBody.Part image = null;
            if (mPickedImageRequest != -1) {
                // The form field is avatar when the last pick was REQUEST_GET_USERICON and header
                // otherwise. For example, after choosing a banner, mPickedImageRequest is 1 and
                // the file goes out as header with type image/jpeg.
                image = MultipartBody.Part.createFormData(mPickedImageRequest == REQUEST_GET_USERICON ? "avatar" : "header",
                        TEMP_IMAGE_FILENAME, RequestBody.create(MediaType.parse("image/jpeg"), getFileStreamPath(TEMP_IMAGE_FILENAME)));
            }
            // params must hold the name and then the description, in the order the save button
            // passes them.
            return new Accounts(client).updateCredential(params[0], params[1], image).execute();
        }

        @Override
        public void onPostExecuteWithContext(Account account, Context context) {
            // A null account is treated as failure: the activity stays open with a toast, and the
            // form keeps its input for another try.
            if (account == null) {
                Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only RESULT_OK is reported to the caller, with no data intent; the returned account
            // is not passed on.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows the characters left next to the description label as 160 minus the length from
     * TPUtil.getTweetLength. For example, a length of 150 shows [10], while 170 shows [-10], which
     * the save button then rejects.
     */
    private void doUpdateDescriptionText() {
        EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);
        String body = descriptionEdit.getText().toString();
        int length = TPUtil.getTweetLength(body);
        int limit = 160;

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        descriptionTextView.setText(getString(R.string.profile_edit_description_text) + " [" + (limit - length) + "]");
    }

    /**
     * Both request codes run the same steps. mPickedImageRequest changes only when the result is
     * OK, carries data and saveImageFromUri succeeds, so a cancelled chooser keeps the previous
     * pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch( requestCode ) {
            case REQUEST_GET_USERICON:

                if( resultCode == RESULT_OK && intent != null ) {

                    // 選択された画像を一時ファイルに保存
                    if (saveImageFromUri(intent.getData())) {
                        // TODO プレビュー更新
                        mPickedImageRequest = requestCode;
                    }
                }
                break;

            case REQUEST_GET_BANNER:

                if( resultCode == RESULT_OK && intent != null ) {

                    // 選択された画像を一時ファイルに保存
                    if (saveImageFromUri(intent.getData())) {
                        // TODO プレビュー更新
                        mPickedImageRequest = requestCode;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These run before super.onCreate and setContentView, so the configuration and theme are
        // in place before any view is inflated.
        TPUtil.myInitApplicationConfigForAllView(this);

        // テーマ適用
        TPUtil.mySetTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_edit);

        //----------------------------------------------------------------------
        // ソフトキーボードの EnterKey の挙動を設定
        final EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);

        ComposeActivityBase.mySetImeLandscapeFix(descriptionEdit);

        //入力エリアの最大長を設定
        ComposeActivityBase.setEditMaxLength(descriptionEdit, 2000);

        //フォーカスをテキストエリアに
        descriptionEdit.requestFocus();

        //----------------------------------------------------------------------
        // 自己紹介の残り文字数更新
        descriptionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doUpdateDescriptionText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //----------------------------------------------------------------------
        // ユーザアイコン変更メニュ
        ImageView usericonImageView = (ImageView) findViewById(R.id.usericon_image_view);
        usericonImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 画像選択UIの表示
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Tapping the icon goes straight to the chooser. The result returns under
                // REQUEST_GET_USERICON and is uploaded as avatar.
                startActivityForResult(Intent.createChooser(intent, "get picture"), REQUEST_GET_USERICON);
            }
        });

        //----------------------------------------------------------------------
        // ヘッダ画像変更メニュ
        ImageView bannerImageView = (ImageView) findViewById(R.id.banner_image_view);
        bannerImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ヘッダー画像のメニュー表示
                showBannerMenu();
            }
        });

        //----------------------------------------------------------------------
        // ヘッダー画像選択ボタン
        Button bannerButton = (Button) findViewById(R.id.banner_image_button);
        bannerButton.setOnClickListener(new View.OnClickListener() {

            // When the banner image view is GONE, the chooser opens directly. Otherwise
            // showBannerMenu appears, the same as tapping the image.
            @Override
            public void onClick(View v) {

                // バナー画像変更メニューをダイアログで表示
                if (findViewById(R.id.banner_image_view).getVisibility() == View.GONE) {

                    //非表示の場合：画像選択UIの表示
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "get picture"), REQUEST_GET_BANNER);

                } else {

                    //表示中の場合：変更メニュ表示
                    showBannerMenu();
                }
            }
        });

        //----------------------------------------------------------------------
        // プロフィール保存ボタンの処理（入力チェックの後 update_credentials で送る）
        final Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 自己紹介の文字数カウント
                if (TPUtil.getTweetLength(((EditText) findViewById(R.id.description_edit)).getText().toString()) > 160) {
                    Toast.makeText(ProfileEditActivity.this, "自己紹介は160文字以内で入力してください", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Name and description are passed in that order to match params[0] and params[1];
                // the URL field is not sent.
                new ProfileUpdateTask(getIntent().getLongExtra("ACCOUNT_ID", -1)).parallelExecute(
                        ((EditText) findViewById(R.id.name_edit)).getText().toString(),
                        ((EditText) findViewById(R.id.description_edit)).getText().toString());
            }
        });

        //
        // レイアウトに渡す
        //
        mLoadedUser = AppBase.sGson.fromJson(getIntent().getStringExtra("ACCOUNT_JSON"), Account.class);
        // doRender reads mLoadedUser, so the JSON must be parsed first.
        doRender();
    }

    /**
     * Android calls this after onCreate, so the saved texts replace the ones doRender filled in
     * from the account. A missing key leaves that field as loaded.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MyLog.notice("ProfileEditActivity: onRestoreInstanceState");

        final EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        if (nameEdit != null) {
            final String value = savedInstanceState.getString("NAME_EDIT_TEXT");
            if (value != null) {
                nameEdit.setText(value);
            }
        }

        final EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);
        if (descriptionEdit != null) {
            final String value = savedInstanceState.getString("DESCRIPTION_EDIT_TEXT");
            if (value != null) {
                descriptionEdit.setText(value);
            }
        }

        // Each field is null-checked, so a layout without one of these ids is skipped rather than
        // failing; the same holds in onSaveInstanceState.
        final EditText locationEdit = (EditText) findViewById(R.id.location_edit);
        if (locationEdit != null) {
            final String value = savedInstanceState.getString("LOCATION_EDIT_TEXT");
            if (value != null) {
                locationEdit.setText(value);
            }
        }

        final EditText urlEdit = (EditText) findViewById(R.id.url_edit);
        if (urlEdit != null) {
            final String value = savedInstanceState.getString("URL_EDIT_TEXT");
            if (value != null) {
                urlEdit.setText(value);
            }
        }

        // Refreshes the counter even when no description text was restored.
        doUpdateDescriptionText();
    }

    /**
     * Stores the four field texts under the keys that onRestoreInstanceState reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.notice("ProfileEditActivity: onSaveInstanceState");

        final EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        if (nameEdit != null) {
            outState.putString("NAME_EDIT_TEXT", nameEdit.getText().toString());
        }

        final EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);
        if (descriptionEdit != null) {
            outState.putString("DESCRIPTION_EDIT_TEXT", descriptionEdit.getText().toString());
        }

        final EditText locationEdit = (EditText) findViewById(R.id.location_edit);
        if (locationEdit != null) {
            outState.putString("LOCATION_EDIT_TEXT", locationEdit.getText().toString());
        }

        final EditText urlEdit = (EditText) findViewById(R.id.url_edit);
        if (urlEdit != null) {
            outState.putString("URL_EDIT_TEXT", urlEdit.getText().toString());
        }
    }
}
