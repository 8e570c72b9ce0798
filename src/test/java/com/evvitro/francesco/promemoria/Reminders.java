/*
 * Writes reminders the way the main screen's form does: a DatabaseHelper row plus the preference
 * keys suffixed with its id, optionally added to the active list. Two helpers build minute-exact
 * calendars and the date string that goes with them.
 */
package com.evvitro.francesco.promemoria;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Test data: reminders stored as the main screen's form stores them.
 */
final class Reminders {

    private Reminders() {
    }

    /**
     * A database row and its keys; an active one is ticked and in the "" list.
     */
    static int store(Context context, String nome, String ora, String data, String giorni, boolean attivo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The id from insertData, narrowed to int, becomes the suffix of every key written below.
        int id = (int) new DatabaseHelper(context).insertData(nome, ora, data, giorni);
        SharedPreferences.Editor editor = prefs.edit()
                .putString("nome" + id, nome)
                .putString("Il mio messaggio" + id, "Messaggio di " + nome)
                .putString("ora" + id, ora)
                .putString("data" + id, data)
                .putString("day" + id, giorni)
                .putBoolean("setday" + id, !giorni.isEmpty());
        if (attivo) {
            String elenco = prefs.getString("", "");
            // New ids are appended after ", ", so a list "3" becomes "3, 7"; an empty list takes
            // the bare id.
            editor.putString("", elenco.isEmpty() ? String.valueOf(id) : elenco + ", " + id).putBoolean("check" + id, true);
        }
        // apply writes to memory at once, so reads straight after see the new keys.
        editor.apply();
        return id;
    }

    /**
     * Seconds and milliseconds are zeroed so the time matches minute-precision values exactly.
     */
    static Calendar daysFromNowAt(int days, int hour, int minute) {
        Calendar quando = Calendar.getInstance();
        quando.add(Calendar.DATE, days);
        quando.set(Calendar.HOUR_OF_DAY, hour);
        quando.set(Calendar.MINUTE, minute);
        quando.set(Calendar.SECOND, 0);
        quando.set(Calendar.MILLISECOND, 0);
        return quando;
    }

    /**
     * The "d/M/yyyy" form of data<id>.
     */
    static String date(Calendar quando) {
        // Calendar months start at 0, hence the +1, and nothing is zero-padded: day 5 of month
        // index 2 gives 5/3/ followed by the year.
        return quando.get(Calendar.DATE) + "/" + (quando.get(Calendar.MONTH) + 1) + "/" + quando.get(Calendar.YEAR);
    }
}
