/*
 * Manages saved compose drafts kept as a JSON array under one shared-preferences key, and lets the
 * user list, restore and delete them from a dialog. showDraftsMenu loads the array into mDrafts
 * and shows it newest first. A tap goes to _restoreDraft and a long press goes to
 * _confirmRemoveDraft. Subclasses supply the form-specific halves: packFormToDraftJsonAndSavePhoto
 * turns the form into a draft object, and handleRestore writes one back, using _restoreDraftImage
 * for attached photos. Every change reloads or takes the array, edits it and writes the whole
 * array back under mDraftPrefKey.
 */
package com.zenratia.ui.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.DraftUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class DraftsManagerBase
{
	final public ComposeActivityBase mActivity;

	/**
	 * Snapshot of the stored drafts, loaded when the menu opens and reloaded after each deletion;
	 * the menu's row-to-index arithmetic reads its current length.
	 */
	public JSONArray mDrafts;
	/**
	 * Preferences key the whole drafts array is stored under, so subclasses can keep separate
	 * lists.
	 */
	public final String mDraftPrefKey;

	public DraftsManagerBase(ComposeActivityBase _activity, String draftPrefKey)
	{
		mActivity = _activity;
		mDraftPrefKey = draftPrefKey;
	}

	public void showDraftsMenu()
	{
		AlertDialog.Builder builder;
		androidx.appcompat.app.AlertDialog.Builder ab;
		// Exactly one of the two builders is non-null from here on, chosen by
		// MyAlertDialog.useFrameworkDialog, and every later step branches on which one it is.
		if(MyAlertDialog.useFrameworkDialog) {
			builder = new AlertDialog.Builder(mActivity);
			ab = null;
		} else {
			builder = null;
			ab = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
		}
		if(builder != null) {
			builder.setTitle(R.string.drafts);
		} else {
			ab.setTitle(R.string.drafts);
		}

		final Activity activity = mActivity;

		final SharedPreferences pref = TPConfig.getSharedPreferences(activity);

		// Reloaded from preferences on each opening so the list reflects saves and deletions made
		// since the last one.
		mDrafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);

		// メニューに表示するdraft一覧を作成

		if(mDrafts.length() == 0)
		{
			Toast.makeText(activity, R.string.no_drafts, Toast.LENGTH_SHORT).show();
			return;
		}

		// setAdapter用配列を作成
		final ArrayList<JSONObject> items = new ArrayList<>();
		// Saves append at the end, so walking backwards lists the newest first; row i therefore
		// maps back to array index length-1-i.
		for(int i=mDrafts.length()-1;i>=0;--i)
		{
			try
			{
				items.add(mDrafts.getJSONObject(i));
			}
			catch (JSONException e)
			{
				MyLog.i(e);
			}
		}

		final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ArrayAdapter<JSONObject> adapter = new DraftAdapter(activity, items, inflater);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Maps the row back to the array index: with 3 drafts, tapping row 0 restores
				// index 2, the last one saved.
				if(which < 0 || which >= mDrafts.length()) return;

				_restoreDraft(mDrafts, mDrafts.length()-1 - which);
			}
		};
		if(builder != null) {
			builder.setAdapter(adapter, onClickListener);
			builder.setNegativeButton(R.string.common_cancel, null);
		} else {
			ab.setAdapter(adapter, onClickListener);
			ab.setNegativeButton(R.string.common_cancel, null);
		}

		// Wraps whichever dialog was built so the list view and show/dismiss are used the same way
		// for both kinds.
		final MyAlertDialog dialog_new = (builder != null ? new MyAlertDialog(builder.create()) : new MyAlertDialog(ab.create()));

		// A long press deletes instead of restoring; returning true consumes the press so the tap
		// listener does not also fire.
		dialog_new.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int which, long id)
			{
				if(which < 0 || which >= mDrafts.length()) return true;

				_confirmRemoveDraft(mDrafts.length()-1 - which, mDrafts, new Runnable()
				{
					@Override
					public void run()
					{
						// 削除処理後
						mDrafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);
						// The deletion has already been written, so mDrafts is reloaded; removing
						// the same row keeps items aligned with the reversed array, and once none
						// are left the dialog closes instead.
						if(mDrafts.length() >= 1)
						{
							// 要素を削除してadapterをnotifyDataSetChanged
							items.remove(which);
							adapter.notifyDataSetChanged();
						}
						else
						{
							// 最終draftを消したのでダイアログを閉じる
							dialog_new.dismiss();
						}
					}
				});
				return true;
			}
		});

		dialog_new.show();
	}

	/**
	 * Asks for confirmation and, on Delete, removes the draft at position: its photo files, then
	 * the array element, then writes the shorter array back before running afterLogic. Cancel does
	 * nothing, so afterLogic does not run.
	 */
	private void _confirmRemoveDraft(final int position, final JSONArray drafts, final Runnable afterLogic)
	{
		AlertDialog.Builder builder;
		androidx.appcompat.app.AlertDialog.Builder ab;
		if(MyAlertDialog.useFrameworkDialog) {
			builder = new AlertDialog.Builder(mActivity);
			ab = null;
		} else {
			builder = null;
			ab = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
		}
		if(builder != null) {
			builder.setTitle(R.string.draft_remove_confirm_title);
		} else {
			ab.setTitle(R.string.draft_remove_confirm_title);
		}
		if(builder != null) {
			builder.setMessage(R.string.draft_remove_confirm_message);
		} else {
			ab.setMessage(R.string.draft_remove_confirm_message);
		}

		final ComposeActivityBase activity = mActivity;
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final JSONObject removeItem = drafts.optJSONObject(position);

				// Photos go first because the entry being dropped is what holds their file names.
				DraftUtil.deletePhotoInDraft(activity, removeItem);

				// drafsから削除
				final JSONArray new_drafts = DraftUtil.deleteJSONArrayElement(drafts, position);
				final SharedPreferences pref = TPConfig.getSharedPreferences(activity);
				DraftUtil.saveDrafts(pref, new_drafts, mDraftPrefKey);

				// 後処理
				afterLogic.run();
			}
		};
		if(builder != null) {
			builder.setPositiveButton(R.string.common_delete, onOkClickListener);
			builder.setNegativeButton(R.string.common_cancel, null);
		} else {
			ab.setPositiveButton(R.string.common_delete, onOkClickListener);
			ab.setNegativeButton(R.string.common_cancel, null);
		}
		if(builder != null) {
			builder.show();
		} else {
			ab.show();
		}
	}

	public abstract void handleRestore(JSONObject restore_item);

	public abstract JSONObject packFormToDraftJsonAndSavePhoto();

	/**
	 * Packs the current form (saving its photos), appends it as the newest draft and rewrites the
	 * stored array. Returns the draft's saved_at, or 0 if the packed object has none, so the same
	 * draft can be found again by timestamp.
	 */
	public long saveToDraft()
	{
		JSONObject draft_item = packFormToDraftJsonAndSavePhoto();

		long saved_at = draft_item.optLong("saved_at", 0);

		// draftに保存
		SharedPreferences pref = TPConfig.getSharedPreferences(mActivity);
		JSONArray drafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);
		drafts.put(draft_item);
		DraftUtil.saveDrafts(pref, drafts, mDraftPrefKey);
		MyLog.n("saved drafts:"+drafts.length());

		return saved_at;
	}

	public void _restoreDraft(JSONArray drafts, int position)
	{
		// 入力中の内容があればdraftとして退避しておく
		JSONObject draft_item_current = null;
		// In the initial input state there is nothing worth keeping, so no draft is packed and no
		// photos are saved.
		if(!mActivity.isInitialInputState()) {
			// Packed before handleRestore runs, because restoring overwrites the form fields and
			// attachments this reads.
			draft_item_current = packFormToDraftJsonAndSavePhoto();
		}

		try
		{
			JSONObject restore_item = drafts.getJSONObject(position);

			// フォームに適用
			handleRestore(restore_item);

			JSONArray new_drafts;
			if(restore_item.optBoolean("auto_save", false))
			{
				// この draft は auto_save 用なので削除しない
				MyLog.b("自動保存なので削除しない");
				// An auto_save entry is kept, so every entry is written back.
				new_drafts = DraftUtil.copyJSONArray(drafts);
			}
			else
			{
				// drafsから削除
				new_drafts = DraftUtil.deleteJSONArrayElement(drafts, position);
			}

			// 退避したdraftがあれば、同一内容のものがあるかチェックする
			if(draft_item_current != null) {
				// The current form is checked only when it has no first attachment, and only
				// against drafts that also lack one. For example, an unattached form whose body
				// equals that of an existing unattached draft is not added a second time.
				boolean duplicated = false;
				// 画像未添付のものだけ対象とする
				if(draft_item_current.optString("attached_filename1", null) == null) {
					// 本文が同じものを未添付のものから検索していく
					String body = draft_item_current.optString("body");
					for(int i=0;i<new_drafts.length();++i) {
						JSONObject old_item = new_drafts.getJSONObject(i);
						if(old_item.optString("attached_filename1", null) == null) {
							if(body.equals(old_item.optString("body"))) {
								duplicated = true;
								break;
							}
						}
					}
				}
				if(!duplicated) {
					// new_drafts に draft_item_current を加えて保存
					new_drafts.put(draft_item_current);
				}
			}

			// draftに保存
			final SharedPreferences pref = TPConfig.getSharedPreferences(mActivity);
			DraftUtil.saveDrafts(pref, new_drafts, mDraftPrefKey);
		}
		catch (JSONException e)
		{
			// A failure reading an entry skips the save, so the stored drafts stay as they were.
			MyLog.i(e);
		}
	}

	/**
	 * 画像の復旧
	 *
	 * @param position 画像の位置(0～3)
	 * @return true=画像添付されていた、false=添付ファイルなし、または復元失敗
	 */
	public boolean _restoreDraftImage(FileAttachDelegate fileAttachDelegate, JSONObject restore_item, String filenameKey, int position)
	{
		// Copies the draft's photo into attachment slot position. The GIF slot name is used when
		// the draft file ends in .gif, and the JPG slot name otherwise. The slot file is then
		// recorded as attached.
		String draft_filename = restore_item.optString(filenameKey, null);
		if(draft_filename != null)
		{
			try
			{
				FileInputStream in = mActivity.openFileInput(draft_filename);
				String filename = FileAttachDelegate.PHOTO_FILENAMES_JPG[position];
				if(draft_filename.endsWith(".gif"))
				{
					filename = FileAttachDelegate.PHOTO_FILENAMES_GIF[position];
				}
				FileOutputStream out = mActivity.openFileOutput(filename, Context.MODE_PRIVATE);
				if(DeviceProperties.copyStream(in, out))
				{
					// 添付ファイルとして復元成功
					fileAttachDelegate.mAttachedImageFilenames.add(filename);
					MyLog.n("restored photo:["+draft_filename+"]=>["+filename+"]");
				}
				else
				{
					// A failed copy returns before any deletion, so the draft's own file is kept.
					return false;
				}

				// auto_save でなければ draft の画像ファイルを削除する
				if(!restore_item.optBoolean("auto_save", false))
				{
					mActivity.deleteFile(draft_filename);
					MyLog.n("draft: deleted photo["+draft_filename+"]");
				}
				return true;
			}
			catch (FileNotFoundException e)
			{
				// A missing draft photo is logged and reported as not attached.
				MyLog.i(e);
			}
		}

		return false;
	}
}
