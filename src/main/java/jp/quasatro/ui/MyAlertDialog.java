/*
 * Wraps either a platform android.app.AlertDialog or an AppCompat AlertDialog behind one set of
 * methods, so callers can build and drive a dialog without knowing which kind they hold. The
 * static useFrameworkDialog flag is read once in the Builder constructor, which picks one of two
 * underlying builders. Every setter forwards to that builder and returns the same Builder, and
 * create or show wraps the result in a MyAlertDialog. Each dialog method then checks which of its
 * two fields is set and delegates to it.
 */
package jp.quasatro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

// Dialogフレームワークをブリッジするクラス
//
// useFrameworkDialog が true ならフレームワークの AlertDialog を、false なら AppCompat の AlertDialog を使用する。
//
public class MyAlertDialog {

    /**
     * Read only when a Builder is constructed, so changing it affects builders made afterwards and
     * leaves existing builders and dialogs on the kind they already chose.
     */
    public static boolean useFrameworkDialog = false;

    //
    // getButton コード移植版
    //
    public Button getButton(int whichButton) {
        // On the AppCompat side only the positive, negative and neutral constants are mapped; any
        // other value leaves the switch and reaches the null return below, while the framework
        // side passes whichButton through unchanged.
        if (appCompatDialog != null) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    return appCompatDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                case DialogInterface.BUTTON_NEGATIVE:
                    return appCompatDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                case DialogInterface.BUTTON_NEUTRAL:
                    return appCompatDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            }

        } else {
            return frameworkDialog.getButton(whichButton);
        }

        return null;
    }

    //
    // getListView コード移植版
    //
    public ListView getListView() {
        // Same dispatch rule as every method here: a non-null appCompatDialog wins, otherwise
        // frameworkDialog is assumed to be set.
        if (appCompatDialog != null) {
            return appCompatDialog.getListView();
        } else {
            return frameworkDialog.getListView();
        }
    }

    /**
     * Exactly one of these two fields is non-null, fixed by whichever constructor ran; being
     * final, a wrapper never switches kinds.
     */
    public final android.app.AlertDialog frameworkDialog;
    public final AlertDialog appCompatDialog;

    /**
     * The argument should be non-null, because every method falls back to frameworkDialog whenever
     * appCompatDialog is null and dereferences it.
     */
    public MyAlertDialog(android.app.AlertDialog frameworkDialog) {
        this.appCompatDialog = null;
        this.frameworkDialog = frameworkDialog;
    }

    /**
     * A null argument here would send every method to the null frameworkDialog.
     */
    public MyAlertDialog(AlertDialog appCompatDialog) {
        this.appCompatDialog = appCompatDialog;
        this.frameworkDialog = null;
    }

    /**
     * Sets the icon on a dialog that already exists, unlike Builder.setIcon, which applies before
     * creation.
     */
    public void setIconCompat(Drawable icon) {
        if (appCompatDialog != null) {
            appCompatDialog.setIcon(icon);
        } else {
            frameworkDialog.setIcon(icon);
        }
    }

    public void dismiss() {
        if (appCompatDialog != null) {
            appCompatDialog.dismiss();
        } else {
            frameworkDialog.dismiss();
        }
    }

    public Window getWindow() {
        if (appCompatDialog != null) {
            return appCompatDialog.getWindow();
        } else {
            return frameworkDialog.getWindow();
        }
    }

    /**
     * Displays a dialog obtained from create; Builder.show creates and displays in one call.
     */
    public void show() {
        if (appCompatDialog != null) {
            appCompatDialog.show();
        } else {
            frameworkDialog.show();
        }
    }

    /**
     * Holds exactly one underlying builder, chosen from useFrameworkDialog at construction;
     * setters test frameworkBuilder and otherwise use appCompatBuilder, so the two kinds are never
     * mixed in one dialog.
     */
    public static class Builder {
        public final android.app.AlertDialog.Builder frameworkBuilder;
        public final AlertDialog.Builder appCompatBuilder;

        /**
         * Example: with useFrameworkDialog false, its initial value, appCompatBuilder gets the new
         * AppCompat builder and frameworkBuilder stays null, so the later create returns a wrapper
         * whose appCompatDialog is set.
         */
        public Builder(Context context) {
            if (MyAlertDialog.useFrameworkDialog) {
                this.frameworkBuilder = new android.app.AlertDialog.Builder(context);
                this.appCompatBuilder = null;
            } else {
                this.frameworkBuilder = null;
                this.appCompatBuilder = new AlertDialog.Builder(context);
            }
        }

        /**
         * Each setter forwards its arguments unchanged and returns this, so calls chain as in new
         * Builder(context).setTitle(...).setMessage(...).show().
         */
        public Builder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setAdapter(adapter, listener);
            } else {
                appCompatBuilder.setAdapter(adapter, listener);
            }
            return this;
        }

        public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setItems(items, listener);
            } else {
                appCompatBuilder.setItems(items, listener);
            }
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setCancelable(cancelable);
            } else {
                appCompatBuilder.setCancelable(cancelable);
            }
            return this;
        }

        public Builder setIcon(int iconId) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setIcon(iconId);
            } else {
                appCompatBuilder.setIcon(iconId);
            }
            return this;
        }

        public Builder setIcon(Drawable icon) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setIcon(icon);
            } else {
                appCompatBuilder.setIcon(icon);
            }
            return this;
        }

        public Builder setMessage(int messageId) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setMessage(messageId);
            } else {
                appCompatBuilder.setMessage(messageId);
            }
            return this;
        }

        public Builder setMessage(CharSequence message) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setMessage(message);
            } else {
                appCompatBuilder.setMessage(message);
            }
            return this;
        }

        /**
         * textId is a string resource id for the label; the resulting button is later reachable
         * through getButton with BUTTON_NEGATIVE.
         */
        public Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setNegativeButton(textId, listener);
            } else {
                appCompatBuilder.setNegativeButton(textId, listener);
            }
            return this;
        }

        public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setNeutralButton(textId, listener);
            } else {
                appCompatBuilder.setNeutralButton(textId, listener);
            }
            return this;
        }

        public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setPositiveButton(textId, listener);
            } else {
                appCompatBuilder.setPositiveButton(textId, listener);
            }
            return this;
        }

        public Builder setTitle(int titleId) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setTitle(titleId);
            } else {
                appCompatBuilder.setTitle(titleId);
            }
            return this;
        }

        public Builder setTitle(CharSequence title) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setTitle(title);
            } else {
                appCompatBuilder.setTitle(title);
            }
            return this;
        }

        public Builder setView(View view) {
            if (frameworkBuilder != null) {
                frameworkBuilder.setView(view);
            } else {
                appCompatBuilder.setView(view);
            }
            return this;
        }

        /**
         * Builds without displaying; call show on the returned wrapper to put it on screen.
         */
        public MyAlertDialog create() {
            if (frameworkBuilder != null) {
                return new MyAlertDialog(frameworkBuilder.create());
            } else {
                return new MyAlertDialog(appCompatBuilder.create());
            }
        }

        /**
         * The framework path relies on the framework builder's own show, which creates and
         * displays; the AppCompat path does the same in two explicit steps, so either way the
         * returned wrapper holds a dialog already showing.
         */
        public MyAlertDialog show() {
            if (frameworkBuilder != null) {
                android.app.AlertDialog dialog = frameworkBuilder.show();
                return new MyAlertDialog(dialog);
            } else {
                AlertDialog dialog = appCompatBuilder.create();
                dialog.show();
                return new MyAlertDialog(dialog);
            }
        }
    }
}
