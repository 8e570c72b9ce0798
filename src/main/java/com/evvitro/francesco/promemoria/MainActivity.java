/*
 * Keeps three stores in step for each reminder: its database row through DatabaseHelper, the
 * SharedPreferences keys that end in its id (nome, ora, data, day, setday, vibrazione, check), and
 * the comma-joined list of active ids. Saving, deleting and deleting all first cancel alarms and
 * rewrite those stores, then create a new Ced and call aggiorna, which reloads the list cursor and
 * reruns the current search. The header shows the stored "nextevent" text, and a listener redraws
 * it while the activity lives. The form, the confirmations and the menu entries are AlertDialogs
 * whose buttons call back into these methods.
 */
package com.evvitro.francesco.promemoria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nightonke.boommenu.BoomMenuButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import utils.OverlayPermissionMonitor;
import utils.SettingsActivity;
import utils.SettingsActivityWithRingrone;

/**
 * The main screen: the reminder list (CustomCursorAdapter, whose row checkbox arms a reminder),
 * the next event, search by name, the add and edit form, delete, delete all and the menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * In week order; day<id> keeps the first three letters of each chosen one, joined by ", ".
     */
    private static final int[] GIORNI = {R.string.lunedi, R.string.martedi, R.string.mercoledi,
            R.string.giovedi, R.string.venerdi, R.string.sabato, R.string.domenica};

    private SharedPreferences prefs;
    private DatabaseHelper databaseHelper;
    private CustomCursorAdapter adapter;
    private TextView prossimo;
    private EditText cerca;
    private ListView risultati;
    /**
     * Reminder ids of the search results, in the same order as the rows of risultati. cerca clears
     * and refills it together with the shown names, so a tapped position maps straight to an id.
     */
    private final List<Integer> idRisultati = new ArrayList<>();

    // Kept in a field: SharedPreferences holds its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener nextEventListener = (sharedPreferences, key) -> {
        if ("nextevent".equals(key)) {
            mostraProssimo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        databaseHelper = new DatabaseHelper(this);
        // Created only for the work its constructor does, and the object is then dropped. The
        // tests expect the stored active reminders to be armed once this screen has started.
        new Ced(this);

        prossimo = findViewById(R.id.prossimo);
        // Registered before the first mostraProssimo, so a "nextevent" change written after this
        // point also reaches the header. onDestroy removes it.
        prefs.registerOnSharedPreferenceChangeListener(nextEventListener);
        mostraProssimo();

        adapter = new CustomCursorAdapter(this, databaseHelper.caricatutto());
        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(adapter);
        // The row id that the adapter reports is used as the reminder id, narrowed to int.
        lista.setOnItemClickListener((parent, view, position, id) -> modulo((int) id));
        lista.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true consumes the long press, so no ordinary click follows it.
            confermaElimina((int) id);
            return true;
        });

        risultati = findViewById(R.id.risultati);
        // The position is looked up in idRisultati because the plain ArrayAdapter built in cerca
        // carries no reminder ids of its own.
        risultati.setOnItemClickListener((parent, view, position, id) -> modulo(idRisultati.get(position)));
        cerca = findViewById(R.id.cerca);
        cerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including clearing the field. An empty text hides the
                // results list.
                cerca(s.toString());
            }
        });

        // -1 selects the empty add form, and in salva it selects an insert.
        findViewById(R.id.aggiungi).setOnClickListener(view -> modulo(-1));
        findViewById(R.id.elimina_tutto).setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage(R.string.elimina_tutto_conferma)
                .setPositiveButton(R.string.elimina, (dialog, which) -> eliminaTutti())
                .setNegativeButton(R.string.annulla, null)
                .show());

        // BuilderManager hands out the five entries in menu order.
        BoomMenuButton bmb = findViewById(R.id.bmb);
        // Five entries, so the indices passed to menu run from 0 to 4, one for each case there.
        for (int i = 0; i < 5; i++) {
            bmb.addBuilder(BuilderManager.getHamButtonBuilderWithDifferentPieceColor().listener(this::menu));
        }

        // From Android 6 on, drawing over other apps needs this permission, which is granted on
        // its system screen. The monitor is started right after that screen is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            new OverlayPermissionMonitor(this).startListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(nextEventListener);
    }

    private void mostraProssimo() {
        // When no next event is stored, the header shows the mai string after the label.
        prossimo.setText(getString(R.string.nextevent) + " " + prefs.getString("nextevent", getString(R.string.mai)));
    }

    /**
     * index is the position of the tapped menu entry. An index outside 0 to 4 does nothing.
     */
    private void menu(int index) {
        switch (index) {
            case 0:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, SettingsActivityWithRingrone.class));
                break;
            case 2:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setMessage(getString(R.string.app_name) + "\n" + getString(R.string.version) + " " + BuildConfig.VERSION_NAME)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            case 3:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.privacy)
                        .setMessage(R.string.privacy_testo)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            case 4:
                // Only mail apps answer ACTION_SENDTO with a bare mailto: URI. No recipient is
                // filled in.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                try {
                    startActivity(mail);
                } catch (ActivityNotFoundException e) {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // intent, so a toast is shown instead.
                    Toast.makeText(this, R.string.send_mail, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The add form (id -1) or the edit form of reminder id, filled in from its keys.
     */
    private void modulo(final int id) {
        // Inflated with no parent, because the dialog provides the container through setView.
        final View form = getLayoutInflater().inflate(R.layout.form_promemoria, null);
        final EditText nome = form.findViewById(R.id.nome);
        final EditText messaggio = form.findViewById(R.id.messaggio);
        final TimePicker ora = form.findViewById(R.id.ora);
        final DatePicker data = form.findViewById(R.id.data);
        final CheckBox vibrazione = form.findViewById(R.id.vibrazione);
        LinearLayout giorni = form.findViewById(R.id.giorni);
        final CheckBox[] giorno = new CheckBox[GIORNI.length];
        // day<id> holds the chosen abbreviations: "Lun, Mer" splits into ["Lun", "Mer"]. When the
        // key is missing, as in the add form, "" splits into [""] and no box is ticked.
        List<String> giorniSalvati = Arrays.asList(prefs.getString("day" + id, "").split(", "));
        for (int i = 0; i < GIORNI.length; i++) {
            giorno[i] = new CheckBox(this);
            giorno[i].setText(GIORNI[i]);
            // A box is ticked when the first three letters of its label are among the stored ones.
            // This is the same form abbreviazione writes on save.
            giorno[i].setChecked(giorniSalvati.contains(abbreviazione(i)));
            giorni.addView(giorno[i]);
        }
        // format_key defaults to true, which gives a 24-hour picker.
        ora.setIs24HourView(prefs.getBoolean("format_key", true));
        // Read before the id check, so the add form gets "" as its old name. salva compares the
        // new name with it so that an unchanged name is allowed.
        final String vecchioNome = prefs.getString("nome" + id, "");
        if (id >= 0) {
            nome.setText(vecchioNome);
            messaggio.setText(prefs.getString("Il mio messaggio" + id, ""));
            // Stored as HH:mm: "08:30" gives hour 8 and minute 30.
            String[] hm = prefs.getString("ora" + id, "00:00").split(":");
            ora.setCurrentHour(Integer.parseInt(hm[0]));
            ora.setCurrentMinute(Integer.parseInt(hm[1]));
            // Stored as day/month/year with a 1-based month. Weekly reminders store "" here, which
            // splits into one element, so the picker keeps its default date.
            String[] dma = prefs.getString("data" + id, "").split("/");
            if (dma.length == 3) {
                // DatePicker months start at 0, hence the -1: a stored month of 12 with day 13
                // sets month index 11 and day 13.
                data.updateDate(Integer.parseInt(dma[2]), Integer.parseInt(dma[1]) - 1, Integer.parseInt(dma[0]));
            }
            vibrazione.setChecked(prefs.getBoolean("vibrazione" + id, false));
        }
        new AlertDialog.Builder(this)
                .setTitle(id < 0 ? getString(R.string.aggiungi) : vecchioNome)
                .setView(form)
                .setPositiveButton(R.string.salva, (dialog, which) -> {
                    // Collected in GIORNI's week order, whatever order the boxes were ticked in.
                    List<String> scelti = new ArrayList<>();
                    for (int i = 0; i < GIORNI.length; i++) {
                        if (giorno[i].isChecked()) {
                            scelti.add(abbreviazione(i));
                        }
                    }
                    String ripeti = String.join(", ", scelti);
                    // A date is kept only for a one-shot reminder; with any weekday ticked, data
                    // is "". Nothing is zero-padded: picker day 5 with month index 2 gives "5/3/"
                    // followed by the year.
                    String giornoData = ripeti.isEmpty() ? data.getDayOfMonth() + "/" + (data.getMonth() + 1) + "/" + data.getYear() : "";
                    // %02d pads both fields, so 8 and 5 become "08:05". Locale.US keeps the digits
                    // ASCII, which is the form modulo parses back.
                    salva(id, vecchioNome, nome.getText().toString().trim(), messaggio.getText().toString(),
                            String.format(Locale.US, "%02d:%02d", ora.getCurrentHour(), ora.getCurrentMinute()),
                            giornoData, ripeti, vibrazione.isChecked());
                })
                .setNegativeButton(R.string.annulla, null)
                .show();
    }

    /**
     * Needs each day name to be at least three characters long.
     */
    private String abbreviazione(int giorno) {
        return getString(GIORNI[giorno]).substring(0, 3);
    }

    /**
     * Stores a new reminder (id -1) or rewrites reminder id, then lets Ced arm what is active. A
     * new reminder starts active.
     */
    private void salva(int id, String vecchioNome, String nome, String messaggio, String ora, String data, String ripeti, boolean vibrazione) {
        // An empty name, after trimming, stores nothing. The typed values are lost with the closed
        // dialog.
        if (nome.isEmpty()) {
            Toast.makeText(this, R.string.nome_vuoto, Toast.LENGTH_SHORT).show();
            return;
        }
        // The uniqueness check runs only when the name has changed, so an edit that keeps its name
        // is not rejected as a duplicate of itself.
        if (!nome.equals(vecchioNome) && databaseHelper.Exists(nome)) {
            Toast.makeText(this, R.string.nome_esiste, Toast.LENGTH_SHORT).show();
            return;
        }
        if (id < 0) {
            // The new row id, narrowed from long to int, becomes the suffix of every preference
            // key written below.
            id = (int) databaseHelper.insertData(nome, ora, data, ripeti);
            // A new reminder joins the active list and gets check<id> true before Ced runs, and
            // that is what makes it start active.
            List<String> attivi = elencoAttivi();
            attivi.add(String.valueOf(id));
            salvaAttivi(attivi);
            prefs.edit().putBoolean("check" + id, true).apply();
        } else {
            // The old alarms are cancelled first, so a changed time or weekday set cannot leave an
            // alarm for the old values. The active list and check<id> are left as they were.
            cancellaAllarmi(id);
            databaseHelper.modifica(id, nome, ora, data, ripeti);
        }
        // Written for inserts and edits alike. setday is true exactly when at least one weekday
        // was chosen.
        prefs.edit()
                .putString("nome" + id, nome)
                .putString("Il mio messaggio" + id, messaggio)
                .putString("ora" + id, ora)
                .putString("data" + id, data)
                .putString("day" + id, ripeti)
                .putBoolean("setday" + id, !ripeti.isEmpty())
                .putBoolean("vibrazione" + id, vibrazione)
                .apply();
        // Ced runs after the apply, so it reads the new values. aggiorna then shows the new or
        // renamed row.
        new Ced(this);
        aggiorna();
    }

    private void confermaElimina(final int id) {
        new AlertDialog.Builder(this)
                .setTitle(prefs.getString("nome" + id, ""))
                .setMessage(R.string.elimina_conferma)
                .setPositiveButton(R.string.elimina, (dialog, which) -> elimina(id))
                .setNegativeButton(R.string.annulla, null)
                .show();
    }

    private void elimina(int id) {
        // Alarms are cancelled first, then the id leaves the active list and check<id> is cleared,
        // and the row is deleted last.
        cancellaAllarmi(id);
        List<String> attivi = elencoAttivi();
        attivi.remove(String.valueOf(id));
        salvaAttivi(attivi);
        prefs.edit().putBoolean("check" + id, false).apply();
        databaseHelper.cancella(id);
        new Ced(this);
        aggiorna();
    }

    private void eliminaTutti() {
        Cursor cursor = databaseHelper.caricatutto();
        // Column 0 of caricatutto's rows is read as the reminder id, and each of these ids gets
        // the same alarm and flag clearing as a single delete.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int id = cursor.getInt(0);
            cancellaAllarmi(id);
            prefs.edit().putBoolean("check" + id, false).apply();
        }
        cursor.close();
        // An empty list is stored as "", which elencoAttivi reads back as no ids.
        salvaAttivi(new ArrayList<>());
        databaseHelper.eliminatutteletabelle();
        new Ced(this);
        aggiorna();
    }

    /**
     * Cancels the one-shot alarm (Ced.requestCode alarm 0) and the weekly ones (alarms 1 to 7),
     * with the PendingIntents built as CustomCursorAdapter builds them.
     */
    private void cancellaAllarmi(int id) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // PendingIntent lookup compares Intents without their extras, so this bare Intent to
        // AlarmReceiver, together with the request code, finds an alarm that was created with
        // extras.
        Intent intent = new Intent(this, AlarmReceiver.class);
        // All eight codes are cancelled whatever kind the reminder is, since an edit may have just
        // switched it between one-shot and weekly.
        for (int alarm = 0; alarm <= 7; alarm++) {
            int q = Ced.requestCode(id, alarm);
            PendingIntent alarmIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 on, a PendingIntent must state its mutability.
                alarmIntent = PendingIntent.getBroadcast(this, q, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                alarmIntent = PendingIntent.getBroadcast(this, q, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // getBroadcast with FLAG_UPDATE_CURRENT creates the PendingIntent when none exists.
            // Cancelling the PendingIntent as well disposes of it either way.
            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();
            // timemillisecond<q> is keyed by the request code, not the id, so it is removed once
            // for each of the eight codes.
            prefs.edit().remove("timemillisecond" + q).apply();
        }
    }

    /**
     * The active ids, kept under the key "" as ArrayList.toString without the brackets.
     */
    private List<String> elencoAttivi() {
        // Arrays.asList returns a fixed-size list, hence the copy that callers can add to and
        // remove from. A stored "3, 7" gives ["3", "7"].
        List<String> attivi = new ArrayList<>(Arrays.asList(prefs.getString("", "").split(", ")));
        // An empty stored value splits into [""], and removing that entry leaves an empty list.
        attivi.remove("");
        return attivi;
    }

    private void salvaAttivi(List<String> attivi) {
        String elenco = attivi.toString();
        // toString gives "[3, 7]", and stripping the brackets stores "3, 7". An empty list gives
        // "[]" and so stores "".
        prefs.edit().putString("", elenco.substring(1, elenco.length() - 1)).apply();
    }

    /**
     * Setting the adapter again makes new row views, and the adapter reloads its active ids
     * from the stored list whenever it makes one.
     */
    private void aggiorna() {
        // Swaps in a fresh cursor so that added, renamed or deleted rows appear.
        adapter.changeCursor(databaseHelper.caricatutto());
        ((ListView) findViewById(R.id.lista)).setAdapter(adapter);
        // Reruns the current search so its results match the changed data.
        cerca(cerca.getText().toString());
    }

    /**
     * Lists the reminders whose name holds the text, without the "<next alarm>@#" prefix that
     * Ced writes; the list hides while the text is empty.
     */
    private void cerca(String testo) {
        // Both lists are rebuilt from scratch on each call, so their positions stay aligned.
        idRisultati.clear();
        List<String> nomi = new ArrayList<>();
        if (!testo.isEmpty()) {
            // Matching is left to DatabaseHelper. Column 0 is read as the id and column 1 as the
            // stored name.
            Cursor cursor = databaseHelper.fetchRemindersByName(testo);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                idRisultati.add(cursor.getInt(0));
                String nome = cursor.getString(1);
                // Only the part after "@#" is shown, so "x@#Medicina" is listed as "Medicina".
                // Names without the marker are shown as they are.
                nomi.add(nome.contains("@#") ? nome.split(Pattern.quote("@#"))[1] : nome);
            }
            cursor.close();
        }
        risultati.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
        // GONE rather than INVISIBLE, so the hidden list takes up no space.
        risultati.setVisibility(nomi.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
