/*
 * Keeps the set of enabled LogCategory values in a static field, lets the user edit it through a
 * multi-choice dialog, and writes debug log lines only for enabled categories. showLogDialog seeds
 * one boolean array from the set and shares it with two listeners: LogChoiceListener updates it on
 * each toggle, and LogConfirmListener copies it back into the set on OK. Dismissing the dialog any
 * other way leaves the set unchanged.
 */
package com.bratelix.android.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class LogSettings {
    
    /**
     * Starts empty, so log writes nothing and isEnabled returns false for every category until the
     * dialog turns some on.
     */
    static Set enabledLogs = new HashSet();

    public static void showLogDialog(Activity hostActivity) {
        CharSequence[] items = new CharSequence[LogCategory.values().length];
        boolean[] lastState = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            LogCategory category = LogCategory.values()[i];
            items[i] = category.toString();
            lastState[i] = enabledLogs.contains(category);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(hostActivity);
        b.setTitle("Turn Logging On/Off");

        // The same lastState array is both the dialog's initial checks and the buffer the
        // listeners share, so toggles are visible to the OK handler.
        b.setMultiChoiceItems(items, lastState, new LogChoiceListener(lastState));
        b.setPositiveButton("OK", new LogConfirmListener(items.length, lastState));

        AlertDialog dlg = b.create();
        dlg.show();
    }

    public static void log(LogCategory category, String tag, Object message) {
        if (isEnabled(category)) {
            // A null tag falls back to the category name, and a null message is written as the
            // text null.
            String newTag = tag != null ?
                    tag : category.toString();
                    String newMessage = message != null ?
                            message.toString() : "null";
                    Log.d(newTag, newMessage);
        }
    }

    public static void logString(LogCategory cd, String tag, String e) {
    }

    public static boolean isEnabled(LogCategory category) {
        return enabledLogs.contains(category);
    }

}
