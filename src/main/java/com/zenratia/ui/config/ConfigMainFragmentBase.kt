/*
 * Builds the root settings list of the app's config screen and runs the label colour dialogs
 * reached from it. addPreferenceContents adds one clickable entry per section through
 * addPreferenceScreenForListener; each entry either swaps the host ConfigActivity to another
 * fragment or opens a dialog. The colour label flow chains dialogs: showColorLabelConfig lists
 * every label, a tap opens showColorNameSettingDialog, whose third button opens
 * showColorSettingDialog, which may open showColorPicker. Those later dialogs refresh rows of the
 * first one through the shared fields mCurrentColorLabelDialog and mColorLabelDialogItems, so
 * showColorLabelConfig must have run first.
 */
package com.zenratia.ui.config

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListAdapter
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.LabelColor
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.util.TPUtil

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import yuku.ambilwarna.AmbilWarnaDialog

/**
 * Open base for the top-level config fragment; the section entries come from
 * addPreferenceContents, which the ConfigFragmentBase parent calls with the screen to fill.
 */
open class ConfigMainFragmentBase : ConfigFragmentBase() {
    
    /**
     * Creates a child PreferenceScreen that acts only as a clickable row: it gets a title from the
     * resource id, an icon tinted with the given colour through the inherited mySetIcon, and the
     * click listener.
     */
    private fun addPreferenceScreenForListener(prefScreen: PreferenceScreen?, titleId: Int, iconImage: Icon, color: Int, listener: Preference.OnPreferenceClickListener) {
        val screen = this.preferenceManager.createPreferenceScreen(this.activity)
        screen.title = screen.context.getString(titleId)
        this.mySetIcon(screen, iconImage, color)
        screen.onPreferenceClickListener = listener
        // The entry is appended, so rows appear in the order of the calls; a null prefScreen
        // throws here.
        prefScreen!!.addPreference(screen)
    }
    
    /**
     * Adds a row that opens a fresh instance of targetFragment, titled with the same string as the
     * row. The class is built by reflection, so it needs a public no-argument constructor.
     */
    fun addPreferenceScreenForFragment(prefScreen: PreferenceScreen?, titleId: Int, iconImage: Icon, color: Int, targetFragment: Class<out ConfigFragmentBase?>) {
        this.addPreferenceScreenForListener(prefScreen, titleId, iconImage, color, object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                try {
                    // The host activity must be a ConfigActivity, since it alone offers
                    // myChangeFragment; any other host fails the cast.
                    val activity = this@ConfigMainFragmentBase.activity as ConfigActivity?
                    activity!!.myChangeFragment(targetFragment.newInstance() as Fragment, titleId)
                } catch (e: InstantiationException) {
                    // If reflection fails, the error is only logged and no screen opens, yet the
                    // click still counts as handled.
                    MyLog.i(e)
                } catch (e: IllegalAccessException) {
                    MyLog.i(e)
                }
                
                // Returning true marks the click as consumed by this listener.
                return true
            }
        })
    }
    
    /**
     * Fills the root list in a fixed order; the order of calls below is the order the user sees.
     */
    override fun addPreferenceContents(activityCompat: Activity, prefScreen: PreferenceScreen?) {
        // Theme and toolbar are opened with ready-made instances rather than by class, and they
        // pass a title resource that differs from the row's own text.
        this.addPreferenceScreenForListener(prefScreen, R.string.config_theme, EntypoIcon.BAG, -48060, object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val activity = this@ConfigMainFragmentBase.activity as ConfigActivity?
                activity!!.myChangeFragment(ThemeConfigFragment(), R.string.title_activity_theme_config)
                return true
            }
        })
        this.addPreferenceScreenForListener(prefScreen, R.string.config_timeline_display_settings_category, EntypoIcon.PICTURE, -48060, object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val activity = this@ConfigMainFragmentBase.activity as ConfigActivity?
                activity!!.myChangeFragment(DisplayConfigFragment(), R.string.config_timeline_display_settings_category)
                return true
            }
        })
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_display_settings_category, EntypoIcon.PICTURE, -15435521, ConfigSubFragment_DisplaySettings::class.java)
        this.addPreferenceScreenForListener(prefScreen, R.string.config_toolbar, EntypoIcon.PROGRESS_3, -15435521, object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val activity = this@ConfigMainFragmentBase.activity as ConfigActivity?
                activity!!.myChangeFragment(ToolbarConfigFragment(), R.string.title_activity_toolbar_config)
                return true
            }
        })
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_timeline_settings_category, EntypoIcon.LIST, -15435521, ConfigSubFragment_TimelineSettings::class.java)
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_post_category, EntypoIcon.PENCIL, -15435521, ConfigSubFragment_PublishSettings::class.java)
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_confirm_settings_category, EntypoIcon.POPUP, -15435521, ConfigSubFragment_ConfirmSettings::class.java)
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_mute_settings_category, EntypoIcon.MUTE, -48060, ConfigSubFragment_MuteSettings::class.java)
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_image_viewer_settings_category, EntypoIcon.PICTURE, -15435521, ConfigSubFragment_ImageViewerSettings::class.java)
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_backup_settings_category, EntypoIcon.EXPORT, -15435521, ConfigSubFragment_BackupSettings::class.java)
        this.addPreferenceScreenForFragment(prefScreen, R.string.config_advanced_settings_category, EntypoIcon.TOOLS, -15435521, ConfigSubFragment_AdvancedSettings::class.java)
        // Label colours are the one section shown as a dialog over this screen instead of a new
        // fragment.
        this.addPreferenceScreenForListener(prefScreen, R.string.config_color_label, EntypoIcon.LAYOUT, -16737980, object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                this@ConfigMainFragmentBase.showColorLabelConfig()
                return true
            }
        })
        // The debug section exists only while TkConfig.splitTimeLogEnabled is set.
        if (TkConfig.splitTimeLogEnabled) {
            this.addPreferenceScreenForFragment(prefScreen, R.string.config_debug_settings_category, EntypoIcon.TOOLS, TPConfig.funcColorTwiccaDebug, ConfigSubFragment_DebugSettings::class.java)
        }
        
        // When the activity was started with the RestartForThemeConfig extra, it jumps straight to
        // the theme screen. The root entries are added first, so the list is complete beneath it.
        if (this.requireActivity().intent.getBooleanExtra("RestartForThemeConfig", false)) {
            val activity = this.getActivity() as ConfigActivity?
            activity!!.myChangeFragment(ThemeConfigFragment(), R.string.title_activity_theme_config)
        }
        
    }
    
    /**
     * Shows the list of all label colours, each with a square icon in its current colour and its
     * current name. The dialog and its item list are kept in fields so the edit dialogs opened
     * from it can update its rows.
     */
    fun showColorLabelConfig() {
        val activity = this.activity
        val pref = TPConfig.getSharedPreferences(activity)
        var builder: AlertDialog.Builder? = null
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(activity)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
        }
        
        if (builder != null) {
            builder!!.setTitle(R.string.config_color_label)
        } else {
            compatBuilder!!.setTitle(R.string.config_color_label)
        }
        
        val items = ArrayList<IconAlertDialogUtil.IconItem>()
        
        // Items are added in LabelColor.colorInfos order, so a row position equals the colorInfos
        // index. showColorNameSettingDialog and the later updates to mColorLabelDialogItems depend
        // on this.
        for (e in LabelColor.colorInfos) {
            items.add(IconUtil.createIconItem(activity, e.getColorName(activity, pref), IconicIcon.STOP, e.color))
        }
        
        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                this@ConfigMainFragmentBase.showColorNameSettingDialog(which)
            }
        }
        // The OK button has no listener and only closes the list.
        if (builder != null) {
            builder!!.setPositiveButton(R.string.common_ok, null as DialogInterface.OnClickListener?)
        } else {
            compatBuilder!!.setPositiveButton(R.string.common_ok, null as DialogInterface.OnClickListener?)
        }
        var adapter = DeviceProperties.createAdapter(activity, items, listener)
        if (builder != null) {
            builder!!.setAdapter(adapter as ListAdapter?, listener as DialogInterface.OnClickListener?)
        } else {
            compatBuilder!!.setAdapter(adapter as ListAdapter?, listener as DialogInterface.OnClickListener?)
        }
        
        val dialog = if (builder != null) MyAlertDialog(builder!!.create()) else MyAlertDialog(compatBuilder!!.create())
        dialog.show()
        // Saved after show(), so the follow-up dialogs can reach the shown list view and its item
        // objects.
        this.mCurrentColorLabelDialog = dialog
        this.mColorLabelDialogItems = items
    }
    
    /**
     * Looks up every activity that answers the plugin settings action and lists them; with none
     * installed it shows a toast and opens no dialog.
     */
    fun showTwiccaPluginConfig() {
        val activity = this.activity
        val packageManager = this.requireActivity().packageManager
        val resolveInfo = packageManager.queryIntentActivities(Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS"), 65536)
        if (resolveInfo.size == 0) {
            Toast.makeText(activity, R.string.twicca_plugin_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        
        var builder: AlertDialog.Builder? = null
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(activity)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
        }
        
        val items = ArrayList<IconAlertDialogUtil.IconItem>()
        // The click handler below indexes resolveInfo by row position, so this helper is relied on
        // to add one item per ResolveInfo, in the same order.
        TPUtil.addTwiccaPluginsToItems(activity, resolveInfo, packageManager, items)
        
        var adapter = DeviceProperties.createAdapter(activity, items)
        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val info = resolveInfo[which]
                val intent = Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS")
                val activityInfo = info.activityInfo
                // An explicit component makes the intent start only the chosen plugin's settings
                // activity, not every match.
                intent.component = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                this@ConfigMainFragmentBase.startActivity(intent)
            }
        }
        if (builder != null) {
            builder!!.setAdapter(adapter as ListAdapter?, listener as DialogInterface.OnClickListener?)
        } else {
            compatBuilder!!.setAdapter(adapter as ListAdapter?, listener as DialogInterface.OnClickListener?)
        }
        
        val dialog = if (builder != null) MyAlertDialog(builder!!.create()) else MyAlertDialog(compatBuilder!!.create())
        dialog.show()
    }
    
    /**
     * Edits the stored display name of the label at this position. The name is kept under
     * "LabelColorName" plus the colorId, so colorId 3 uses "LabelColorName3".
     */
    private fun showColorNameSettingDialog(position: Int) {
        val activity = this.activity
        val prefs = TPConfig.getSharedPreferences(activity)
        val ci = LabelColor.colorInfos[position]
        // A missing key yields an empty string, which leaves the field empty so the hint shows the
        // default label name.
        val colorName = prefs.getString("LabelColorName" + ci.colorId, "")
        val editText = EditText(activity)
        editText.hint = this.getString(ci.defaultLabelNameId)
        editText.setText(colorName)
        val builder = MyAlertDialog.Builder(activity)
        builder.setTitle(this.getString(ci.defaultLabelNameId))
        builder.setIcon(IconUtil.createIconDrawable(activity, IconicIcon.STOP, 32, ci.color))
        builder.setView(editText)
        builder.setPositiveButton(R.string.common_ok, null as DialogInterface.OnClickListener?)
        builder.setNegativeButton(R.string.common_cancel, null as DialogInterface.OnClickListener?)
        // The third button hands over to the colour choice dialog for the same label position.
        builder.setNeutralButton(R.string.change_color) { dialog, which -> this@ConfigMainFragmentBase.showColorSettingDialog(position) }
        val dialog = builder.create()
        // When the field gains focus, the window's soft input mode is set with the given constant.
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    dialog.window.setSoftInputMode(5)
                }
                
            }
        }
        // Dialog buttons exist only once the dialog is shown, so getButton must come after show().
        dialog.show()
        // A listener set directly on the button replaces the dialog's default handling, so this
        // code saves, refreshes and then dismisses by itself.
        dialog.getButton(-1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val name = editText.text.toString()
                val editor = prefs.edit()
                // An empty entry deletes the key rather than storing "", so the label falls back
                // to its default name.
                if (name.length == 0) {
                    editor.remove("LabelColorName" + ci.colorId)
                } else {
                    editor.putString("LabelColorName" + ci.colorId, name)
                }
                TPUtil.doSharedPreferencesEditorApplyOrCommit(editor)
                // The open label list is updated in place: its item text and adapter are changed,
                // so the new name shows without rebuilding the dialog.
                val listView = this@ConfigMainFragmentBase.mCurrentColorLabelDialog!!.listView
                if (listView != null) {
                    if (name.length == 0) {
                        this@ConfigMainFragmentBase.mColorLabelDialogItems!![position].text = this@ConfigMainFragmentBase.getString(ci.defaultLabelNameId)
                    } else {
                        this@ConfigMainFragmentBase.mColorLabelDialogItems!![position].text = name
                    }
                    (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                }
                
                // Needed because the replaced handler no longer closes the dialog.
                dialog.dismiss()
            }
        })
    }
    
    /**
     * Label list dialog from the latest showColorLabelConfig call. The name, picker and colour
     * callbacks dereference it with !!.
     */
    var mCurrentColorLabelDialog: MyAlertDialog? = null
    /**
     * Items of that same dialog, indexed by label position, which matches the colorInfos index.
     */
    var mColorLabelDialogItems: ArrayList<IconAlertDialogUtil.IconItem>? = null
    
    /**
     * Opens a free colour picker that starts at the label's current colour. On OK it stores the
     * colour as the label's custom colour, reloads LabelColor, and repaints that label's row in
     * the open list.
     */
    fun showColorPicker(ci: LabelColor.ColorInfo, position: Int) {
        val activity = this.activity
        val dialog = AmbilWarnaDialog(activity, ci.color, object : AmbilWarnaDialog.OnAmbilWarnaListener {
            override fun onCancel(dialog: AmbilWarnaDialog) {
            }
            
            override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                val editor = TPConfig.getSharedPreferences(activity).edit()
                // pure black is stored shifted by one
                editor.putInt("CustomLabelColor" + ci.colorId, if (color == -16777216) color + 1 else color)
                // commit() writes synchronously, so the LabelColor.load call on the next line
                // already sees the new value.
                editor.commit()
                // The row icon below is rebuilt from ci.color after this reload.
                LabelColor.load(activity, true)
                val listView = this@ConfigMainFragmentBase.mCurrentColorLabelDialog!!.listView
                // The row is touched only if the list dialog still has a list view.
                if (listView != null) {
                    this@ConfigMainFragmentBase.mColorLabelDialogItems!![position].drawable = IconUtil.createIconDrawable(activity, IconicIcon.STOP, 32, ci.color)
                    (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                }
                
            }
        })
        dialog.show()
    }
    
    /**
     * Lists the ways to set this label's colour: the free picker, the label's own default, or the
     * default colour of any label. Choices other than the picker are saved right away and repaint
     * the open label list.
     */
    fun showColorSettingDialog(position: Int) {
        val ci = LabelColor.colorInfos[position]
        val activity = this.requireActivity()
        val prefs = TPConfig.getSharedPreferences(activity)
        val colorName = ci.getColorName(activity, prefs)
        var builder: AlertDialog.Builder? = null
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(activity)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
        }
        
        // Title is the change_color text plus the label's current name in brackets, e.g.
        // "<change_color> [Work]" when the name is Work.
        val title = this.getString(R.string.change_color) + " [" + colorName + "]"
        if (builder != null) {
            builder!!.setTitle(title)
        } else {
            compatBuilder!!.setTitle(title)
        }
        
        val items = ArrayList<IconAlertDialogUtil.IconItem>()
        // The first row's icon uses the current colour and the second uses the label's default, so
        // both show what they stand for.
        items.add(IconUtil.createIconItemWithTextId(activity, R.string.other_color_with_color_picker, EntypoIcon.FOLDER, ci.color))
        items.add(IconUtil.createIconItemWithTextId(activity, R.string.default_color, EntypoIcon.BACK, ci.defaultColor))
        
        // One preset row per label, in colorInfos order, each showing that label's default colour.
        for (info in LabelColor.colorInfos) {
            items.add(IconUtil.createIconItem(activity, this.getString(info.defaultLabelNameId), IconicIcon.STOP, info.defaultColor))
        }
        
        var adapter = DeviceProperties.createAdapter(activity, items)
        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // 0: color picker, 1: default color, 2..: preset colors
                if (which >= 0 && which < LabelColor.colorInfos.size + 2) {
                    if (which == 0) {
                        this@ConfigMainFragmentBase.showColorPicker(ci, position)
                    } else {
                        val editor = prefs.edit()
                        if (which == 1) {
                            // Removing the custom key returns the label to its default colour.
                            editor.remove("CustomLabelColor" + ci.colorId)
                        } else {
                            val labelColorInfo = LabelColor.colorInfos[which - 2]
                            // Preset colours get the same black adjustment as picker colours
                            // before they are stored.
                            editor.putInt("CustomLabelColor" + ci.colorId, if (labelColorInfo.defaultColor == -16777216) labelColorInfo.defaultColor + 1 else labelColorInfo.defaultColor)
                        }
                        
                        // The write is synchronous, so the reload that follows reads the new
                        // colour.
                        editor.commit()
                        LabelColor.load(activity, true)
                        val listView = this@ConfigMainFragmentBase.mCurrentColorLabelDialog!!.listView
                        if (listView != null) {
                            this@ConfigMainFragmentBase.mColorLabelDialogItems!![position].drawable = IconUtil.createIconDrawable(activity, IconicIcon.STOP, 32, ci.color)
                            (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                        }
                        
                    }
                }
            }
        }
        if (builder != null) {
            builder!!.setAdapter(adapter as ListAdapter?, listener as DialogInterface.OnClickListener?)
        } else {
            compatBuilder!!.setAdapter(adapter as ListAdapter?, listener as DialogInterface.OnClickListener?)
        }
        
        // Both dialog kinds are wrapped in MyAlertDialog so the rest of the code can handle them
        // the same way.
        val dialog = if (builder != null) MyAlertDialog(builder!!.create()) else MyAlertDialog(compatBuilder!!.create())
        dialog.show()
    }
}
