/*
 * Draft handling for the toot compose screen. It packs the body, spoiler text, reply data and
 * attached images into a draft object, and it writes such an object back into the form, restoring
 * up to four image slots. Drafts live under the key TweetDraftsJsonArray and carry saved_at, the
 * packing time in milliseconds. restoreDraft uses saved_at to find one specific draft again.
 */
package com.zenratia.ui.compose;

import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.DraftUtil;

import java.util.Date;

import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetComposeDraftsManager extends DraftsManagerBase
{
	/**
	 * Same activity as the base class's mActivity, held with its concrete type so compose-screen
	 * members can be reached.
	 */
	public TootComposeActivity mActivity;

	public TweetComposeDraftsManager(TootComposeActivity activity)
	{
		super(activity, "TweetDraftsJsonArray");
		mActivity = activity;
	}

	@Override
	public void handleRestore(JSONObject restore_item)
	{
		// 本文復旧
		((EditText) mActivity.findViewById(R.id.body_edit)).setText(restore_item.optString("body", ""));

		// spoiler_textの復旧
		((EditText) mActivity.findViewById(R.id.spoiler_edit)).setText(restore_item.optString("spoilerText", ""));

		// reply_data の復旧
		mActivity.mReplyData.restoreFromDraft(restore_item);
		// Refreshed only after the text and reply data are set, so they reflect the restored
		// values.
		mActivity._updateSpoilerAreaState();
		mActivity._updateVisibilityButtonState();

		final RecyclerView rv = mActivity.findViewById(R.id.list);
		mActivity.setupReplyStatusList(rv);

		// 添付画像の復旧
		mActivity.mFileAttachDelegate.mAttachedImageFilenames.clear();
		final String[] FILENAME_KEYS = new String[]{"attached_filename1","attached_filename2","attached_filename3","attached_filename4"};
		for(int i=0; i<4; ++i)
		{
			_restoreDraftImage(mActivity.mFileAttachDelegate, restore_item, FILENAME_KEYS[i], i);
		}
		// 添付画像のサムネイルをバックグラウンドで復元する
		final FileAttachDelegate fileAttachDelegate = mActivity.mFileAttachDelegate;
		// The thumbnail count is how many images were actually restored, not the number of keys
		// tried.
		fileAttachDelegate.restoreImageViewInBackground(fileAttachDelegate.getAttachedImageCount(), null);

		// 画像添付ボタン表示など、添付ファイル状態のGUI処理よ
		mActivity.mFileAttachDelegate.updatePictureSelectPreviewButtonState();

		// タイトル表示の更新
		mActivity.doUpdateTitle();

		// cancelPictureSelection runs only when no image came back from the draft.
		if(mActivity.mFileAttachDelegate.getAttachedImageCount() == 0)
		{
			// 画像を復元しなかった場合は cancelPictureSelection する
			mActivity.mFileAttachDelegate.cancelPictureSelection(0);
		}
	}

	@Override
	public JSONObject packFormToDraftJsonAndSavePhoto()
	{
		// フォームから値を取得
		String body = ((EditText) mActivity.findViewById(R.id.body_edit)).getText().toString();
		MyLog.n("draft body[" + body + "]");

		String spoilerText = ((EditText) mActivity.findViewById(R.id.spoiler_edit)).getText().toString();
		MyLog.n("spoiler text : [" + spoilerText + "]");

		// 入力状態をdraftに一時保存
		JSONObject restore_item = new JSONObject();
		try
		{
			restore_item.put("body", body);
			restore_item.put("spoilerText", spoilerText);

			// One Date is passed to the image saving and also used for saved_at, so both share the
			// same moment.
			Date date = new Date();

			mActivity.mFileAttachDelegate.saveImagesToDraftJson(restore_item, date);

			mActivity.mReplyData.saveToDraft(restore_item);

			restore_item.put("saved_at", date.getTime());
		}
		catch(JSONException e)
		{
			// On a JSON error the partly filled object is still returned, so callers always get a
			// draft object.
			MyLog.i(e);
		}
		return restore_item;
	}

	/**
	 * Restores the first stored draft whose saved_at equals the value saveToDraft returned.
	 * Entries without saved_at read as 0. If nothing matches, the form is left untouched.
	 */
	public void restoreDraft(long saved_at)
	{
		MyLog.b("restoreDraft: [" + saved_at + "]");

		// draftを読み込んでsaved_atをキーに復元する
		SharedPreferences pref = TPConfig.getSharedPreferences(mActivity);
		JSONArray drafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);

		for(int i = 0; i < drafts.length(); ++i)
		{
			JSONObject item = drafts.optJSONObject(i);
			long item_saved_at = item.optLong("saved_at");
			if(item_saved_at == saved_at)
			{
				// 復元
				_restoreDraft(drafts, i);
				return;
			}
		}
	}
}
