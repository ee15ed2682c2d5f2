/*
 * Builds the notification section of the settings screen: check boxes and lists for interval
 * notifications, reply and DM notifications, vibration, the LED and a notification button, plus an
 * LED-color row that opens an icon list dialog. Several change listeners also copy the new value
 * into a second store through the inherited createNotificationSharedPreferencesEditor, alongside
 * the framework's own save. Enabled state is kept in step between entries: the interval list
 * follows the interval check box, and the LED-color row follows the LED check box. The LED color
 * is kept as an int, with 0 meaning the default, and setNotificationLedColorTitle turns it into an
 * icon tint and a title suffix.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ArrayAdapter;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.LabelColor;
import com.zenratia.R;
import com.zenratia.TPConfig;

import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

/**
 * mySetIcon, the list-summary helpers and createNotificationSharedPreferencesEditor are inherited,
 * since they are not declared in this class.
 */
public class ConfigSubFragment_NotificationSettings extends ConfigFragmentBase {

	// LED色
	private void showLEDColorSettingDialog(final PreferenceScreen screen) {
		// Exactly one of the two builders below is non-null, depending on
		// MyAlertDialog.useFrameworkDialog, and every later step branches on dlgBuilderFW != null
		// to pick it.
		final Activity context = getActivity();
		final SharedPreferences sp = TPConfig.getSharedPreferences(context);

		AlertDialog.Builder dlgBuilderFW = null;
		androidx.appcompat.app.AlertDialog.Builder dlgBuilderASL = null;
		if (MyAlertDialog.useFrameworkDialog) {
			dlgBuilderFW = new AlertDialog.Builder(context);
		} else {
			dlgBuilderASL = new androidx.appcompat.app.AlertDialog
					.Builder(context);
		}

		if (dlgBuilderFW != null) {
			dlgBuilderFW.setTitle(R.string.config_notification_led_color);
		} else {
			dlgBuilderASL.setTitle(R.string.config_notification_led_color);
		}

		// Row 0 is the default-color entry with color 0, and row k (k >= 1) is
		// LabelColor.colorInfos[k - 1], so a list position maps straight to the click handler's
		// which; for example, tapping the third row gives which = 2, and save stores
		// colorInfos[1].getDefaultColor().
		final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
		{
			// デフォルト色
			items.add(IconUtil.createIconItemWithTextId(context,
					R.string.default_color,
					EntypoIcon.BACK,
					0));

			// 各色
			for (LabelColor.ColorInfo colorInfo : LabelColor.colorInfos) {
				items.add(IconUtil.createIconItemWithText(context,
						getString(colorInfo.defaultLabelNameId),
						IconicIcon.STOP,
						colorInfo.getDefaultColor()));
			}
		}

		final ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(context, items);

		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A position outside the accepted range returns early, leaving both stores
				// unchanged.
				if (which < 0 || which >= LabelColor.colorInfos.length + 2) {
					return;
				}

				{
					// The choice is saved first to TPConfig's preferences, and the returned color
					// refreshes the row's icon and title; then the same choice is written a second
					// time into the notification editor.
					final int newColor = save(which, sp.edit());

					setNotificationLedColorTitle(screen, newColor);
				}
				{
					final SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
					save(which, editor);
				}
			}

			// Which 0 removes the key, so readers fall back to their default (the row setup reads
			// 0); any other value stores that color's default. The commit is synchronous, and the
			// return value is 0 for the default, which setNotificationLedColorTitle treats as no
			// color.
			private int save(int which, SharedPreferences.Editor editor) {
				int toColor = 0;
				if (which == 0) {
					// なし
					editor.remove("NotificationLEDColor");
				} else {
					toColor = LabelColor.colorInfos[which - 1].getDefaultColor();
					editor.putInt("NotificationLEDColor", toColor);
				}
				editor.commit();

				return toColor;
			}
		};

		if (dlgBuilderFW != null) {
			dlgBuilderFW.setAdapter(adapter, onClickListener);
		} else {
			dlgBuilderASL.setAdapter(adapter, onClickListener);
		}

		// The chosen builder's dialog is wrapped in MyAlertDialog, which then shows it.
		final MyAlertDialog dialog = dlgBuilderFW != null ? new MyAlertDialog(dlgBuilderFW.create())
				: new MyAlertDialog(dlgBuilderASL.create());
		dialog.show();
	}

	/**
	 * Entries appear in the order they are added. Each block sets the key, title, icon and default
	 * before addPreference, and attaches its listener afterwards. findPreference inside a listener
	 * runs only on a later change, so it can name entries that are added further down.
	 */
	@Override
	public void addPreferenceContents(Activity context, PreferenceScreen preferenceScreen) {

		// 中断通知を使うかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("UseIntervalNotification");
			preference.setTitle(R.string.config_use_interval_notification);
			preference.setSummary(R.string.config_use_interval_notification_summary);
			mySetIcon(preference, EntypoIcon.CLOCK, -888040);
			preference.setDefaultValue(Boolean.FALSE);
			preferenceScreen.addPreference(preference);

            // Toggling this box enables or disables the interval list. The list's initial enabled
            // state comes from TPConfig.useIntervalNotification, not from this box. Returning true
            // lets the new value persist.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Boolean value = (Boolean) newValue;
                    findPreference("NotificationIntervalMinutes").setEnabled(value);
                    return true;
                }
            });
		}
		// 中断通知の間隔[分]
		{
			final ListPreference preference = new ListPreference(context, null);
			preference.setKey("NotificationIntervalMinutes");
			preference.setTitle(R.string.config_notification_interval);
			preference.setEntries(getResources().getStringArray(R.array.config_notification_interval_entries));
			// Values are whole minutes stored as strings. The resource entries array must have the
			// same seven items in the same order, or labels and values will not match.
			preference.setEntryValues(new String[]{"3", "5", "10", "20", "30", "60", "120"});
			preference.setDefaultValue("10");
			mySetIcon(preference, EntypoIcon.HOURGLASS, -888040);
			preferenceScreen.addPreference(preference);

			preference.setEnabled(TPConfig.useIntervalNotification);
			mySetListPreferenceSummaryAndChangeListener(preference);
		}

		// 返信通知モード
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowReplyNotification");
			preference.setTitle(R.string.config_show_reply_notification);
			mySetIcon(preference, EntypoIcon.REPLY, -888040);
			preference.setDefaultValue(Boolean.TRUE);
			preferenceScreen.addPreference(preference);
		}
		// 返信通知時のティッカーフォーマット
		{
			final ListPreference pref = new ListPreference(context, null);
			pref.setKey("ReplyNotificationTickerType");
			pref.setTitle(R.string.config_reply_notification_ticker_type);
			pref.setEntries(getResources().getStringArray(R.array.config_reply_notification_ticker_type_entries));
			pref.setEntryValues(new String[]{"name", "name_content", "content"});
			pref.setDefaultValue("content");
			mySetIcon(pref, EntypoIcon.PROGRESS_0, -888040);
			preferenceScreen.addPreference(pref);

			// The summary is set once from the stored value. The listener then uses the incoming
			// string, because in onPreferenceChange getValue still returns the old value.
			mySetListPreferenceSummary(pref, pref.getValue());
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					MyLog.b("onPreferenceChange: [" + o + "]");

					mySetListPreferenceSummary(pref, (String) o);

					final SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
					// A null or empty value removes the key from the notification store instead of
					// storing an empty string.
					if (o != null && o.toString().length() != 0) {
						editor.putString("ReplyNotificationTickerType", o.toString());
					} else {
						editor.remove("ReplyNotificationTickerType");
					}
					editor.commit();

					return true;
				}
			});
		}
		// DM通知モード
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowDMNotification");
			preference.setTitle(R.string.config_show_dm_notification);
			mySetIcon(preference, EntypoIcon.MAIL, -888040);
			preference.setDefaultValue(Boolean.TRUE);
			preferenceScreen.addPreference(preference);
		}

		// 通知時に端末を震わせるかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("NotificationVibration");
			preference.setTitle(R.string.config_notification_vibration);
			mySetIcon(preference, EntypoIcon.MOBILE, -888040);
			preference.setDefaultValue(Boolean.FALSE);
			preferenceScreen.addPreference(preference);
			
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					MyLog.b("onPreferenceChange: [" + o + "]");

					final SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
					// A null value removes the key; otherwise the boolean is stored and committed
					// at once. The LED and notification-button listeners follow the same pattern.
					if (o == null) {
						editor.remove("NotificationVibration");
					} else {
						editor.putBoolean("NotificationVibration", (Boolean) o);
					}
					editor.commit();

					return true;
				}
			});
		}

		// 通知LEDを使うかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("NotificationLED");
			preference.setTitle(R.string.config_notification_led);
			mySetIcon(preference, EntypoIcon.LIGHT_UP, -888040);
			preference.setDefaultValue(Boolean.FALSE);
			preferenceScreen.addPreference(preference);
			
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					MyLog.b("onPreferenceChange: [" + o + "]");
					
					final Boolean newValue = (Boolean) o;

					final SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
					if (o == null) {
						editor.remove("NotificationLED");
					} else {
						editor.putBoolean("NotificationLED", newValue);
					}
					editor.commit();

					// LED色の設定の有効/無効を切り替える
					findPreference("NotificationLEDColor").setEnabled(newValue);
					
					return true;
				}
			});
		}
		// LED色
		{
			// The LED color is a nested PreferenceScreen used as a clickable row, not a list, so a
			// click can open the icon dialog. Its key is the one the LED check box's listener
			// looks up to toggle it, and the current color is read from TPConfig's preferences,
			// with 0 when unset.
			final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
			screen.setKey("NotificationLEDColor");
			final SharedPreferences sp = TPConfig.getSharedPreferences(context);
			final int currentColor = sp.getInt("NotificationLEDColor", 0);

			setNotificationLedColorTitle(screen, currentColor);

			screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					showLEDColorSettingDialog(screen);
                    return true;
				}
			});
			// The initial enabled state follows the stored LED flag, which defaults to false,
			// matching what the LED listener sets on later changes.
			screen.setEnabled(sp.getBoolean("NotificationLED", false));
			preferenceScreen.addPreference(screen);
		}

		// 通知ボタンを表示するかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowNotificationButton");
			preference.setTitle(R.string.config_show_notification_button);
			mySetIcon(preference, EntypoIcon.REPLY, -888040);
			preference.setDefaultValue(Boolean.TRUE);
			preferenceScreen.addPreference(preference);
			
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					MyLog.b("onPreferenceChange: [" + o + "]");

					final SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
					if (o == null) {
						editor.remove("ShowNotificationButton");
					} else {
						editor.putBoolean("ShowNotificationButton", (Boolean) o);
					}
					editor.commit();

					return true;
				}
			});
		}
	}

	/**
	 * Stores the URI's string form under NotificationRingtone; a null or empty URI removes the key
	 * instead. The commit is synchronous.
	 */
	private void mySaveRingtonePreference(final Uri uri, final SharedPreferences.Editor editor) {
		MyLog.d("save[" + uri + "]");
		if (uri != null && uri.toString().length() != 0) {
			editor.putString("NotificationRingtone", uri.toString());
		} else {
			editor.remove("NotificationRingtone");
		}
		editor.commit();
	}

	/**
	 * Color 0 gives the fixed icon color and the plain title. Any other color tints the icon, and
	 * if it equals a LabelColor default, that color's label name is added in parentheses, with the
	 * first match winning; a nonzero color with no match keeps the plain title. The title is reset
	 * first, so an old suffix does not remain after switching back to the default.
	 */
	private void setNotificationLedColorTitle(PreferenceScreen screen, int currentColor) {
		mySetIcon(screen, EntypoIcon.LIGHT_UP, (currentColor == 0) ? -888040 : currentColor);
		screen.setTitle(R.string.config_notification_led_color);

		if (currentColor != 0) {
			for (LabelColor.ColorInfo colorInfo : LabelColor.colorInfos) {
				if (colorInfo.getDefaultColor() == currentColor) {
					screen.setTitle(getString(R.string.config_notification_led_color)
							+ "(" + getString(colorInfo.defaultLabelNameId) + ")");
					break;
				}
			}
		}
	}

	/**
	 * A null preference does nothing, and a null or empty URI shows the silent string. Otherwise
	 * the ringtone title from RingtoneManager becomes the summary; if no ringtone is returned, the
	 * summary is left as it was.
	 */
	public void mySetRingtonePreferenceSummary(final Preference preference, final String uriStr) {
		if (preference == null) {
			return;
		}

		final Activity context = getActivity();
		if (uriStr == null || uriStr.length() == 0) {
			// 無音
			preference.setSummary(R.string.config_notification_ringtone_silent);
			return;
		}

		final Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uriStr));
		if (ringtone != null) {
			final String summary = ringtone.getTitle(context);
			preference.setSummary(summary);
			MyLog.b("mySetRingtonePreferenceSummary: title[" + summary + "]");
		}
	}
}
