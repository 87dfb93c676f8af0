package es.valvonex.paciente.video;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The conference's settings, kept in shared preferences: put() changes them and save() writes
 * them, so a new instance reads what was saved.
 */
public class ApplicationSettings {
    private static final String PREFERENCES = "conference-settings";

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public ApplicationSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        editor.putString(key, value);
    }

    public void save() {
        editor.commit();
    }
}
