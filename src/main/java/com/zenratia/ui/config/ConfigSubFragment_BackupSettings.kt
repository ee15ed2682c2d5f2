/*
 * Adds three rows to a settings screen: export the app's preferences to a document, import them
 * from one, and clear them. Export and import go through the system document picker. The click
 * starts an intent tagged with a request code, and onActivityResult routes the returned Uri either
 * straight to the export writer or to a confirmation dialog. That dialog's OK streams the file
 * into doPrefsImport and calls TPUtil.doRestartAfter1Second on success. Clearing is handed to
 * ShowPreferencesClearConfirmDialogPresenter, which asks twice, and streams opened here are closed
 * in finally blocks.
 */
package com.zenratia.ui.config

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.util.TPUtil

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.Locale

import javax.xml.parsers.DocumentBuilderFactory

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * 設定のエクスポート／インポート
 */
class ConfigSubFragment_BackupSettings : ConfigFragmentBase() {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the two pickers apart by
     * them, so they must stay distinct.
     */
    companion object {

        private const val REQUEST_CODE_PREFS_IMPORT = 1
        private const val REQUEST_CODE_PREFS_EXPORT = 2

        /**
         * Copies typed entries from an XML document into the app's preferences. Only direct
         * children of the root are visited. Elements named string, int, long and boolean become
         * putString, putInt, putLong and putBoolean under their name attribute, and any other
         * element or non-element node, such as whitespace text, is skipped. Returns true after
         * commit. A parse or number error is logged, shown as a toast and returns false, and since
         * commit is then never reached, nothing from that file is written. Keys absent from the
         * file keep their current values.
         */
        @SuppressLint("ApplySharedPref")
        fun doPrefsImport(context: Context?, inputStream: InputStream?): Boolean {

            try {
                val editor: SharedPreferences.Editor = TPConfig.getSharedPreferences(context).edit()

                val doc: Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)

                val root: Element = doc.documentElement

                var n: Node? = root.firstChild
                while (n != null) {
                    if (n.nodeType == Node.ELEMENT_NODE) {
                        val e: Element = n as Element

                        val name: String? = e.nodeName

                        val nameAttr: String? = e.getAttribute("name")
                        // String values come from the element text, the other types from its value
                        // attribute; for example an int element with name k and value 12 stores
                        // the number 12 under k.
                        when (name) {
                            "string" -> editor.putString(
                                nameAttr,
                                e.textContent
                            )
                            "int" -> {
                                // toInt throws NumberFormatException for a missing, fractional or
                                // out-of-range value such as 1.5 or 3000000000, which aborts the
                                // whole import.
                                val value: String = e.getAttribute("value")
                                editor.putInt(
                                    nameAttr,
                                    value.toInt()
                                )
                            }
                            "long" -> {
                                val value: String = e.getAttribute("value")
                                editor.putLong(
                                    nameAttr,
                                    value.toLong()
                                )
                            }
                            "boolean" -> {
                                val value: String? = e.getAttribute("value")
                                // Only the exact lowercase text true gives true; TRUE, 1 or a
                                // missing attribute all store false.
                                val result = (value == "true")
                                editor.putBoolean(
                                    nameAttr,
                                    result
                                )
                            }
                        }

                    }
                    n = n.nextSibling
                }

                // commit writes synchronously, hence the lint suppression, so the values are saved
                // before the caller schedules a restart.
                editor.commit()

                return true

            } catch (e: Exception) {
                MyLog.i(e)

                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()

                return false
            }

        }
    }

    /**
     * Each row is a nested PreferenceScreen used only as a clickable item whose listener returns
     * true to mark the click handled; screen must be non-null, or the first addPreference throws.
     */
    override fun addPreferenceContents(activity: Activity, screen: PreferenceScreen?) {

        // 設定のエクスポート
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)

            pref.setTitle(R.string.config_prefs_export)
            mySetIcon(pref, EntypoIcon.EXPORT, -0xbbbc)
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {

                doPrefsExport()

                return@OnPreferenceClickListener true
            }

            screen!!.addPreference(pref)
        }

        // 設定のインポート
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)

            pref.setTitle(R.string.config_prefs_import)
            mySetIcon(pref, EntypoIcon.DOWNLOAD, -0xbbbc)
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {

                chooseImportFileViaSAF()

                return@OnPreferenceClickListener true
            }

            screen!!.addPreference(pref)
        }

        // 内部設定のクリア
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)

            pref.setTitle(R.string.config_prefs_clear)
            mySetIcon(pref, EntypoIcon.TRASH, -0xbbbc)
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {

                val confirm = ShowPreferencesClearConfirmDialogPresenter()
                confirm.show(requireActivity())

                return@OnPreferenceClickListener true
            }

            screen!!.addPreference(pref)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun chooseImportFileViaSAF() {

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "text/xml"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)

        startActivityForResult(intent, REQUEST_CODE_PREFS_IMPORT)
    }

    /**
     * インポートの確認ダイアログを表示し、OKならば指定された uri から設定を読み込む
     */
    private fun showPrefsImportConfirmDialog(uri: Uri) {
        // Exactly one of builder and builder2 is non-null, picked by
        // MyAlertDialog.useFrameworkDialog, so every later step branches on which one exists and
        // both branches must stay identical. act is captured now for the toasts and the restart,
        // while the stream is opened through requireActivity() when OK is pressed.
        val act: Activity? = activity

        val builder: AlertDialog.Builder?
        val builder2: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(act)
            builder2 = null
        } else {
            builder2 = androidx.appcompat.app.AlertDialog.Builder(act!!)
            builder = null
        }


        if (builder != null) {
            builder.setTitle(R.string.config_prefs_import)
        } else {
            builder2!!.setTitle(R.string.config_prefs_import)
        }
        if (builder != null) {
            builder.setMessage(R.string.config_prefs_import_confirm_message)
        } else {
            builder2!!.setMessage(R.string.config_prefs_import_confirm_message)
        }
        if (builder != null) {
            builder.setPositiveButton(
                R.string.common_ok,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->

                    var inputStream: InputStream? = null

                    // Any failure, including requireActivity() throwing once the fragment is
                    // detached, is logged and shown as a toast; when doPrefsImport returns false
                    // it has already shown its own toast and the restart is skipped.
                    try {
                        MyLog.logMessage("doPrefsImport: [$uri]")

                        inputStream = requireActivity().contentResolver.openInputStream(uri)
                        if (doPrefsImport(act, inputStream)) {
                            Toast.makeText(act, "Restored account prefs.", Toast.LENGTH_LONG)
                                .show()
                            TPUtil.doRestartAfter1Second(act)
                        }
                    } catch (e: Exception) {
                        MyLog.i(e)
                        Toast.makeText(act, e.message, Toast.LENGTH_LONG).show()
                    } finally {
                        DeviceProperties.closeQuietly(inputStream)
                    }
                })
        } else {
            // Same handler as the framework branch, written as an object expression for the
            // AppCompat builder; change both together.
            builder2!!.setPositiveButton(
                R.string.common_ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        var istream: InputStream? = null

                        try {
                            MyLog.logMessage("doPrefsImport: [$uri]")

                            istream = requireActivity().contentResolver.openInputStream(uri)
                            if (doPrefsImport(act, istream)) {
                                Toast.makeText(act, "Restored account prefs.", Toast.LENGTH_LONG)
                                    .show()
                                TPUtil.doRestartAfter1Second(act)
                            }
                        } catch (e: Exception) {
                            MyLog.i(e)
                            Toast.makeText(act, e.message, Toast.LENGTH_LONG).show()
                        } finally {
                            DeviceProperties.closeQuietly(istream)
                        }
                    }
                })
        }


        if (builder != null) {
            builder.setNegativeButton(R.string.common_cancel, null)
        } else {
            builder2!!.setNegativeButton(R.string.common_cancel, null)
        }

        if (builder != null) {
            val dialog = builder.create()
            val myAlertDialog = MyAlertDialog(dialog)
            myAlertDialog.show()
        } else {
            val dialog = builder2!!.create()
            val myAlertDialog = MyAlertDialog(dialog)
            myAlertDialog.show()
        }
    }

    /**
     * Only opens the create-document picker with a suggested name; the writing happens in
     * doPrefsExport(uri) after onActivityResult delivers the chosen location.
     */
    private fun doPrefsExport() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "text/xml"

        // Date.year counts from 1900 and Date.month from 0, hence the +1900 and +1; %02d
        // zero-pads, so month index 0 prints as 01, and Build.MODEL is appended before .xml.
        val now = Date()
        val fileName = String.format(
            Locale.US, "zenratia_export_%4d%02d%02d_%s.xml",
            now.year + 1900, now.month + 1, now.date,
            Build.MODEL
        )

        intent.putExtra(Intent.EXTRA_TITLE, fileName)

        startActivityForResult(intent, REQUEST_CODE_PREFS_EXPORT)
    }

    /**
     * Writes the exported preferences into the document at uri and reports the result as a toast.
     * Only FileNotFoundException is caught here; other exceptions propagate to onActivityResult.
     */
    private fun doPrefsExport(uri: Uri) {
        val act: Activity? = activity

        var outputStream: OutputStream? = null
        try {
            outputStream = requireActivity().contentResolver.openOutputStream(uri)

            val b: Boolean = TPUtil.doPrefsExportToStream(act, outputStream)
            val message = if (b) {
                MyLog.logMessage("exported[$uri]")
                Toast.makeText(act, "Exported", Toast.LENGTH_LONG)
            } else {
                Toast.makeText(act, "Failed to export...", Toast.LENGTH_LONG)
            }
            message.show()


        } catch (e: FileNotFoundException) {
            MyLog.i(e)
            Toast.makeText(act, "Failed to export...", Toast.LENGTH_LONG).show()

        } finally {
            DeviceProperties.closeQuietly(outputStream)
        }
    }

    /**
     * On RESULT_OK the returned intent must carry the picked Uri, or the !! throws; cancelled
     * pickers and other request codes only reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_PREFS_IMPORT -> {
                if (resultCode == Activity.RESULT_OK) {
                    showPrefsImportConfirmDialog(data!!.data!!)
                }
            }
            REQUEST_CODE_PREFS_EXPORT -> {
                if (resultCode == Activity.RESULT_OK) {
                    doPrefsExport(data!!.data!!)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

}
