/*
 * SharedPreferences key names and fixed strings shared across the app; a value must match exactly,
 * spaces included, wherever it is used as a key. The fragment reads and writes SEEKBAR,
 * VOLUMESUONERIA, DURATARIPETIZIONE, ORARIO, SOSPENDI, NOTIFICA and SUONERIA.
 */
package utils;

public class Preferenze {
    public static final String UPDATE = "update";
    public static final String GRADUALE = "graduale";
    public static final String NEXTALARM = "nextalarm";
    public static final String RESTART_ALARM_ID = "";
    public static final String NEXTLONG = "nextlong";
    public static final String NEXTEVENT = "nextevent";
    public static final String SETDAY = "setday";
    public static final String DAY = "day";
    public static final String MUTE = "mute";
    public static final String RATE = "rate";
    public static final String CHECKPOSITION = "check";
    public static final String LOST_EXPIRED = "lost_key";
    public static final String TIMEMILLISECOND = "timemillisecond";
    public static final String  FORMAT = "format_key";
    public static final String TITOLOSUONERIA = "Silenzioso";
    /**
     * Used both as the ringtone key and as its default value; getUri reads that value as "use the
     * system default alarm".
     */
    public static final String SUONERIA = "suoneria";
    /**
     * Keys with spaces, such as "volume frase" and "volume suoneria", must be written exactly as
     * they are here.
     */
    public static final String SEEKBAR = "volume frase";
    public static final String NOME = "nome";
    public static final String DATA = "data";
    public static final String ORA = "ora";
    public static final String TESTO = "Il mio messaggio";
    public static final String VIBRAZIONE = "vibrazione";
    /**
     * Looked up with findPreference, so these must match the keys in root_preferences.
     */
    public static final String CHECK_XIAOMI = "xiaomi_key";
    public static final String CHECK_HUAWEI = "huawei_key";
    public static final String PRIMOAVVIO = "primoavvio";
    public static final String APP_PROTECT = "app_protect1";
    public static final String NOTIFICA = "notifica";
    public static final String VOLUMESUONERIA = "volume suoneria";
    public static final String VOLUME_BUTTON = "volume_key";
    public static final String ORARIO = "orario";
    public static final String DURATARIPETIZIONE = "durataripetizione";
    public static final String GIORNI = "giorni ";
    public static final String SOSPENDI = "1 minuto";
    /**
     * Compared to Build.MANUFACTURER ignoring case.
     */
    public static final String XIAOMI = "xiaomi";
}
