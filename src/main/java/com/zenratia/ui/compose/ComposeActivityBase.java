/*
 * Serves as the shared base for the post-compose screens, leaving the title refresh, the "still
 * untouched" check and picture handling to subclasses. The body field (R.id.body_edit) is the
 * shared state: its text and selection survive recreation, each edit triggers doUpdateTitle
 * through the TextWatcher registered by bodyEditCommonSetup, and text returned by the external
 * emoji-picker activity is spliced into it. The back key is intercepted so a non-empty draft asks
 * for confirmation before closing. After the settings screen returns, configuration is reloaded
 * and every setting-dependent view property is applied again. The options menu is inflated once,
 * kept in mainMenu, and re-themed each time it is prepared.
 */
package com.zenratia.ui.compose;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.AccountLoadTaskUtil;
import com.zenratia.AppBase;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.ui.config.ConfigActivity;
import com.zenratia.util.AccountUtil;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public abstract class ComposeActivityBase extends AppCompatActivity implements TextWatcher {
	
	public CharSequence mBaseTitle = "";

	/**
	 * Request codes for startActivityForResult; onActivityResult acts on REQUEST_MUSH and
	 * REQUEST_CONFIG_ACTIVITY, while a REQUEST_MARKET result matches no case and is ignored.
	 */
	public static final int REQUEST_MUSH = 1001;
	public static final int REQUEST_MARKET = 1002;
	public static final int REQUEST_CONFIG_ACTIVITY = 3001;
	
	/**
	 * Static, so it is shared by every instance for the life of the process; once set from the
	 * guide dialog, later picker taps skip the dialog even if the picker app is still not
	 * installed.
	 */
	public static boolean mEmojiMushroomConfirmed = false;

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why dispatchKeyEvent checks it before
	 * use.
	 */
	public Menu mainMenu;

    /** 現在のアカウントのアイコン */
    public Drawable mCurrentAccountIconDrawable = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so posted runnables may touch views.
	 */
	public final Handler handler = new Handler();

	/**
	 * Must be called before the content view is inflated, because a theme set later does not
	 * restyle views that already exist.
	 */
	public static void mySetTheme(Context context) {
        context.setTheme(ThemeColor.isLightTheme(TPConfig.theme)
                ? R.style.MyAppThemeActionBar_Light : R.style.MyAppThemeActionBar_Black);
	}
	
	/**
	 * Asked on back-key release: true closes the screen at once, false shows the discard
	 * confirmation.
	 */
	public abstract boolean isInitialInputState();

	/**
	 * Set on back key down and cleared on key up, so a key-up with no matching key-down in this
	 * activity does nothing.
	 */
	public boolean _lastBackKeyDown = false;
	
	public static void mySetImeLandscapeFix(EditText edit) {
	}

	/**
	 * Called after every body text change, after state restore and after settings are reloaded.
	 */
	public abstract void doUpdateTitle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Loads the given account's avatar off the UI thread, then on the UI thread puts it in the
	 * action bar and caches it in mCurrentAccountIconDrawable.
	 */
	public class LoadMastodonAccountIconForActionBarTask extends MyAsyncTask<Void, Void, Drawable> {

        public final long mAccountId;

        public LoadMastodonAccountIconForActionBarTask(long accountId) {
            mAccountId = accountId;
        }

        @Override
        public Drawable doInBackground(Void... voids) {
            MastodonClient client = AccountUtil.getMastodonClient(ComposeActivityBase.this, mAccountId);
            // With no client for the account the task yields null, and onPostExecute then leaves
            // the icon and the cache unchanged.
            if (client == null) return null;
            Drawable accountIconDrawable = AccountLoadTaskUtil.loadMastodonAccountIconDrawable(ComposeActivityBase.this, client, TPConfig.getMyUserId(ComposeActivityBase.this, mAccountId), 36, null);
            // A failed avatar load falls back to a generic user glyph, so a null result comes only
            // from a missing client.
            if (accountIconDrawable == null) {
                accountIconDrawable = IconUtil.createDefaultIconDrawable(ComposeActivityBase.this, EntypoIcon.USER);
            }
            return accountIconDrawable;
        }

        @Override
        public void onPostExecute(Drawable accountIconDrawable) {
            if (accountIconDrawable != null) {
                // アクションバーに反映

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setIcon(accountIconDrawable);
                }

                mCurrentAccountIconDrawable = accountIconDrawable;
            }
            super.onPostExecute(accountIconDrawable);
        }
    }


	/**
	 * Runs each time the menu is about to show; all three items must exist in
	 * create_activity_menu, since findItem returning null would throw here.
	 */
	@Override
	@TargetApi(11)
	public boolean onPrepareOptionsMenu(Menu menu) {
		MyLog.debug("onPrepareOptionsMenu");
		
		menu.findItem(R.id.overflow_options).setIcon(
				ThemeColor.isLightTheme(TPConfig.theme)
				? R.drawable.ic_action_overflow_light
						: R.drawable.ic_action_overflow_dark);
		
		menu.findItem(R.id.menu_config).setIcon(
			IconUtil.createIconDrawable(this, EntypoIcon.TOOLS, 32, TPConfig.funcColorConfig));
		menu.findItem(R.id.menu_add_link).setIcon(
			IconUtil.createIconDrawable(this, EntypoIcon.LINK, 32, TPConfig.funcColorConfig));

		// タイトルにバージョン情報を表示
		String versionText = makeVersionText(this);
		menu.findItem(R.id.menu_version).setIcon(
			IconUtil.createIconDrawable(this, EntypoIcon.INFO, 32, TPConfig.funcColorConfig)
		).setTitle(versionText);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Builds "<app name> v<versionName>/r<versionCode>/<manufacturer>/<model>/<OS release>"; for
     * example versionName 2.0.1 and versionCode 120 give "… v2.0.1/r120/…".
     */
    public static String makeVersionText(Activity context) {
		PackageInfo pkg = null;
		try {
			pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			MyLog.i(e1);
		}
		
		// If the package lookup failed, the placeholders "?" and "x.x.x" stand in, so the method
		// still returns a full string.
		String version = (pkg != null) ? String.valueOf(pkg.versionCode) : "?";
		String versionStr = (pkg != null) ? pkg.versionName : "x.x.x";
		
		StringBuilder sb = new StringBuilder();
		sb.append(context.getString(R.string.app_name));
		sb.append(" v" + versionStr + "/r" + version);
		sb.append("/").append(Build.MANUFACTURER);
		sb.append("/").append(Build.MODEL);
		sb.append("/").append(Build.VERSION.RELEASE);
		
		return sb.toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Body text and selection go under fixed keys that onRestoreInstanceState reads back;
		// nothing is saved when the layout has no body field.
		super.onSaveInstanceState(outState);
		
		MyLog.trace("WriteViewBase: onSaveInstanceState");
		
		EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
		if(bodyEditText != null) {
			outState.putString("BODY_EDIT_TEXT", bodyEditText.getText().toString());
		}
		if(bodyEditText != null) {
			// getSelectionStart and getSelectionEnd return -1 when the field has no cursor, and
			// restore skips negative values.
			int selectionStart = bodyEditText.getSelectionStart();
			int selectionEnd = bodyEditText.getSelectionEnd();
			outState.putInt("BODY_EDIT_SELECTION_START", selectionStart);
			outState.putInt("BODY_EDIT_SELECTION_END", selectionEnd);
		}		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		MyLog.trace("WriteViewBase: onRestoreInstanceState");
		
		EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
		if(bodyEditText != null) {
			// The text is restored before the selection so the saved offsets fall inside it.
			String bodyText = savedInstanceState.getString("BODY_EDIT_TEXT");
			if(bodyText != null) {
				bodyEditText.setText(bodyText);
			}
		}
		if(bodyEditText != null) {
			// A default of -1 when the keys are absent makes the check below skip setSelection.
			int selectionStart = savedInstanceState.getInt("BODY_EDIT_SELECTION_START", -1);
			int selectionEnd = savedInstanceState.getInt("BODY_EDIT_SELECTION_END", -1);
			if(selectionStart >= 0 && selectionEnd >= 0) {
				bodyEditText.setSelection(selectionStart, selectionEnd);
			}
		}

		// Refreshes the title explicitly, because when no text was restored no text-change
		// callback fires.
		this.doUpdateTitle();
	}

	
	// ----------------------------------------------
	// オプションメニュー
	// ----------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MyLog.trace("WriteViewBase.onCreateOptionsMenu");
		// The inflated menu is kept so the hardware menu key can open the overflow item later.
		getMenuInflater().inflate(R.menu.create_activity_menu, menu);
		mainMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the down event stops default back handling, so the framework never closes the
		// screen on its own.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			_lastBackKeyDown = true;
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }

	@Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(_lastBackKeyDown) {
				// Nothing entered yet closes at once; otherwise the user must confirm discarding
				// the draft. Returning true in both cases keeps back away from super.
				if (isInitialInputState()) {
					finish();
				} else {
					onFinishBackKey();
				}
			}
			_lastBackKeyDown = false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        // On key up the overflow submenu opens programmatically; true is returned even when
        // mainMenu is still null, so the system never handles that release, while key down goes to
        // super.
        case KeyEvent.KEYCODE_MENU:
            if (action == KeyEvent.ACTION_UP) {
                if (mainMenu != null) {
                    mainMenu.performIdentifierAction(R.id.overflow_options, 0);
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        default:
            return super.dispatchKeyEvent(event);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MyLog.debug("WriteViewBase.onOptionsItemSelected");
		// A null item returns false without reaching super.
		if(item == null) return false;

		if(item.getItemId() == R.id.menu_config) {
			// [設定]
			showConfigActivityForWriteView();
			return true;
		}else if(item.getItemId() == R.id.menu_add_link) {
			// [Zenratia にリンクを追加]
			EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
			if(bodyEditText != null) {
				// Adds the fixed promotional text at the end of the body, not at the cursor.
				bodyEditText.append(" ZenraTia https://play.google.com/store/apps/details?id=com.zenratia&referrer=tw");
			}
			return true;
		}else if(item.getItemId() == R.id.menu_version) {
			EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
			if(bodyEditText != null) {
				// Adds a space, then the same string shown as the menu item's title.
				bodyEditText.append(" " + makeVersionText(this));
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case REQUEST_MUSH:
			// The picker sends its text back under "replace_key" and it replaces the current
			// selection, or is inserted at the cursor when nothing is selected.
			if(resultCode == Activity.RESULT_OK && intent != null) {
				
				Bundle b = intent.getExtras();
				if(b != null && b.getString("replace_key") != null) {
					String ret = b.getString("replace_key");
					
					EditText bodyEdit = (EditText)findViewById(R.id.body_edit);
					
			        int start = bodyEdit.getSelectionStart();
			        int end = bodyEdit.getSelectionEnd();
			        Editable str = bodyEdit.getText();
			        // min/max also handles a selection made backwards: start 8 and end 3 replace
			        // characters 3 to 7.
			        str.replace( Math.min(start, end), Math.max(start, end), ret, 0, ret.length() );
			        
			        // 少し遅らせてソフトキーボードを表示する
			        handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MyLog.debug("onActivityResult: showSoftInput");
							// The field is looked up again when the runnable runs instead of
							// reusing the earlier reference.
							EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
							TPUtil.showSoftKeyboard(ComposeActivityBase.this, bodyEditText);
						}
					}, 200);
				}
				
			}
			break;

			
		case REQUEST_CONFIG_ACTIVITY:
			// Runs whatever result code the settings screen returns.
			onConfigActivityResult();
			break;
			
		}
	}
	
	public void onConfigActivityResult() {
		// Settings are loaded first so each step below reads the new values.
		TPConfig.load(getApplicationContext());			// とりあえずリロード
		
		setAllowEmojiToEditText();
		setMushroomButtonVisibility();
		setTweetButtonVisibility();
		// The body and spoiler fields are resized; an absent field is skipped by
		// mySetBodyEditFontSize.
		mySetBodyEditFontSize((EditText)findViewById(R.id.body_edit));
		mySetBodyEditFontSize((EditText)findViewById(R.id.spoiler_edit));
		
		this.doUpdateTitle();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 本文テキストの適用/復元
	///////////////////////////////////////////////////////////////////////////////////////////////

    public void showConfigActivityForWriteView() {
		Intent intent = new Intent(this, ConfigActivity.class);

        intent.putExtra("ConfigMode", 2);

		startActivityForResult(intent, REQUEST_CONFIG_ACTIVITY);			
	}
    
    
    /**
	 * Extras の body の文字列の適用
	 */
	public boolean setDefaultBodyFromExtras(EditText bodyEditText, Bundle extras) {
		// Returns true only when a non-empty "BODY" extra was put into the field; null extras or a
		// missing or empty body leave the field untouched and return false.
		if(extras == null) return false;
		
		// 本文
		String body = extras.getString("BODY");
		if(body != null && body.length() > 0) {
			bodyEditText.setText(body);
			
			try {
				bodyEditText.setSelection( body.length() );	// 入力開始カーソル位置は常に本文の後ろ
			}catch(IndexOutOfBoundsException e) {
				// 一応キャッチする
				MyLog.v(e);
			}
			return true;
		}

		return false;
	}

	/**
	 * 本文入力エリアの共通設定（テキスト変更の監視とフォント）
	 */
	public void bodyEditCommonSetup() {
		// Needs the content view to be set already, since a missing body field makes the next call
		// throw.
		EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
		bodyEditText.addTextChangedListener(this);
		AppBase.setAppTypeface(bodyEditText);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// TextWatcher
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires for programmatic setText calls too, such as during restore or when extras are
		// applied.
		doUpdateTitle();
	}

	@Override
	public void afterTextChanged(Editable edit) {
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 文字数制限
	///////////////////////////////////////////////////////////////////////////////////////////////

	public static void setEditMaxLength(EditText edit, int maxChars) {
		// Replaces any filters already on the field with this one length limit: with maxChars 500,
		// pasted text is cut so the field never holds more than 500 characters.
		InputFilter.LengthFilter filter = new InputFilter.LengthFilter( maxChars );
		InputFilter[] inputFilters = new InputFilter[] { filter };
		edit.setFilters( inputFilters );
	}



	///////////////////////////////////////////////////////////////////////////////////////////////
	// きのこ
	///////////////////////////////////////////////////////////////////////////////////////////////


	public final View.OnClickListener mushButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The guide dialog appears only when the picker app is not installed and the user has
			// not yet gone past it in this process; otherwise the picker opens directly.
			if(!TPUtil.isEmojiMushroomAppInstalled(getApplicationContext()) && !mEmojiMushroomConfirmed) {
				// --------------------------------------------
				// 導線ダイアログ、起動
				// --------------------------------------------
				
				AlertDialog.Builder builder = null;
				androidx.appcompat.app.AlertDialog.Builder compatBuilder = null;
				// Exactly one of the two builders is non-null, and each step below branches on
				// which one it is.
				if (MyAlertDialog.useFrameworkDialog) {
                    builder = new AlertDialog.Builder(ComposeActivityBase.this);
				} else {
                    compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(ComposeActivityBase.this);
				}
				
				// 絵文字きのこガイドダイアログ表示
				if (builder != null) {
					builder.setTitle(R.string.emojipicker_guide_dialog_title);
				} else {
					compatBuilder.setTitle(R.string.emojipicker_guide_dialog_title);
				}
				if (builder != null) {
					builder.setIcon(R.mipmap._1f600);
				} else {
					compatBuilder.setIcon(R.mipmap._1f600);
				}
				final String message = getString(R.string.emojipicker_guide_dialog_message, "Google Play Store");
				if (builder != null) {
					builder.setMessage(message);
				} else {
					compatBuilder.setMessage(message);
				}
				// [Google Play] ボタン
				DialogInterface.OnClickListener googlePlayClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.zenratia.emojionepicker")
							);
							// Opens the picker's store listing; any exception is logged so a
							// device with no store app does not crash.
							startActivityForResult(intent, REQUEST_MARKET);
						} catch (Exception e) {
							MyLog.i(e);
						}
					}
				};
				if (builder != null) {
					builder.setPositiveButton(R.string.emojipicker_guide_dialog_download, googlePlayClickListener);
				} else {
					compatBuilder.setPositiveButton(R.string.emojipicker_guide_dialog_download, googlePlayClickListener);
				}

				// [きのこ] ボタン
				DialogInterface.OnClickListener markClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral button tries the picker anyway and sets the flag so later
						// taps skip this dialog.
						openMushroom();
						mEmojiMushroomConfirmed = true;
					}
				};
				if (builder != null) {
					builder.setNeutralButton(R.string.common_no, markClickListener);
				} else {
					compatBuilder.setNeutralButton(R.string.common_no, markClickListener);
				}

				if (builder != null) {
					builder.show();
				} else {
					compatBuilder.create().show();
				}
				
			}else{
				// --------------------------------------------
				// きのこ起動
				// --------------------------------------------
				openMushroom();
			}
		}
	};


	/**
	 * Asks before discarding the draft: "yes" finishes the activity, and the neutral button's null
	 * listener only dismisses the dialog, keeping the text.
	 */
	public void onFinishBackKey() {
        AlertDialog.Builder builder = null;
        androidx.appcompat.app.AlertDialog.Builder compatBuilder = null;
		if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(this);
		} else {
            compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
		}
		if (builder != null) {
			builder.setTitle(R.string.write_view_finish_confirm_title);
		} else {
			compatBuilder.setTitle(R.string.write_view_finish_confirm_title);
		}
		if (builder != null) {
			builder.setMessage(R.string.write_view_finish_confirm_message);
		} else {
			compatBuilder.setMessage(R.string.write_view_finish_confirm_message);
		}
		if (builder != null) {
			builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
		} else {
			compatBuilder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
		}
		if (builder != null) {
			builder.setNeutralButton(R.string.common_no, null);
		} else {
			compatBuilder.setNeutralButton(R.string.common_no, null);
		}
		if (builder != null) {
			builder.show();
		} else {
			compatBuilder.create().show();
		}
	}

	public final void openMushroom() {
		try {
			// The empty "replace_key" extra means nothing is selected to replace; the picker's
			// answer comes back through onActivityResult under REQUEST_MUSH.
			Intent intent = new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT");
			intent.putExtra("replace_key", "");
			intent.putExtra("FROM_ZENRATIA", true);
			
			startActivityForResult(intent, REQUEST_MUSH);
		} catch (ActivityNotFoundException e) {
			MyLog.i(e);
			// No app handles the intent, so the user is told instead of nothing happening.
			Toast.makeText(this, R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show();
		} catch (NullPointerException e) {
			MyLog.i(e);
		}
	}
	
	/**
	 * 本文入力エリアのフォントサイズを変更する。
	 */
	public void mySetBodyEditFontSize(EditText edit) {
		if(edit != null) {
			// Scales the configured percentage so that 100 gives 18 and 150 gives 27, in the
			// default unit of setTextSize(float), which is sp.
			edit.setTextSize(TPConfig.tweetFontSize * 18.0f / 100.0f);
		}
	}


	/**
	 * 設定に応じてきのこボタンの表示／非表示を切り替える。
	 */
	public void setMushroomButtonVisibility() {
		ImageButton viewById = (ImageButton) findViewById(R.id.mush_button_top);
		// Visible unless the "ShowMushroomButton" preference is false; the button must exist in
		// the layout.
		viewById.setVisibility(
				TPConfig.getSharedPreferences(this).getBoolean("ShowMushroomButton", true)
				? View.VISIBLE : View.GONE);
	}
	
	private void setAllowEmojiToEditText(EditText editText, boolean allow) {
		// Passing true creates the extras bundle if the field has none; this bundle is what the
		// input method receives with the editor's settings.
		Bundle bundle = editText.getInputExtras(true);
		if(bundle != null) {
			bundle.putBoolean("allowEmoji", allow);
		}
	}


	/**
	 * 設定に応じてアクションバーの更新ボタンの表示／非表示を切り替える。
	 */
	public void setTweetButtonVisibility() {
		Button viewById = (Button) findViewById(R.id.submit_button_top);

		final SharedPreferences pref = TPConfig.getSharedPreferences(this);
		// The key defaults to false, which shows the button; only a stored true hides it.
		boolean isOldShow = pref.getBoolean("ShowActionbarTweetButton", false);
		if (isOldShow) {
			// 非表示
			viewById.setVisibility(View.GONE);
		} else {
			// 常に表示
			viewById.setVisibility(View.VISIBLE);

		}

		// Invalidating the menu makes onPrepareOptionsMenu run again for the changed settings.
		supportInvalidateOptionsMenu();
	}

	/**
	 * 指定されたボタンのテキストサイズを14spにする。
	 */
	public void mySetButtonTextSizeForHoloTheme(int[] buttonIds) {
			for(int id : buttonIds) {
				// Ids that are not in the current layout are skipped.
				Button button = (Button)findViewById(id);
				if(button != null) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
				}
			}
	}

	public abstract void onAfterPictureGotOrTaken(Uri uri);


	/**
	 * Reads the emoji setting and applies it to the body field; nothing happens when the layout
	 * has no body field.
	 */
	public void setAllowEmojiToEditText() {
		EditText bodyEditText = (EditText)findViewById(R.id.body_edit);
		if(bodyEditText != null) {
			setAllowEmojiToEditText(bodyEditText, TPConfig.isShowEmojiIME(getApplicationContext()));
		}
	}
}
