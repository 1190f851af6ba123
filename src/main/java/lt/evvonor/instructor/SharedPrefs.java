/*
 * Wraps one private SharedPreferences file named "prefs" with typed getters and setters for the
 * login credentials, the auth token and its time, the instructor name, the id of the ride in
 * progress and a settings sync state. When a key is absent, strings default to empty and longs
 * default to 0. The sync state is kept as its enum constant name and defaults to SYNCED. Every
 * setter commits through apply() on its own editor, so reads in the same process see the new value
 * at once while the disk write happens in the background.
 */
package lt.evvonor.instructor;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SharedPrefs {
    private static final String EMAIL_KEY = "email";
    private static final String FILE_NAME = "prefs";
    private static final String INSTRUCTOR_NAME_KEY = "instructor_name";
    private static final String ONGOING_RIDE_ID_KEY = "ongoing_ride_id";
    private static final String PASSWORD_KEY = "password";
    private static final String SETTINGS_SYNC_FLAG_KEY = "settings_sync_flag";
    private static final String TOKEN_KEY = "token";
    private static final String TOKEN_TIME_KEY = "token_time";
    public static final Companion Companion = new Companion(null);
    private final SharedPreferences preferences;

    public SharedPrefs(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // MODE_PRIVATE limits the file to this app, and every SharedPrefs built on the same name
        // reads and writes the same stored values.
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public final String getEmail() {
        String email = preferences.getString(EMAIL_KEY, "");
        // A null from getString is turned into a NullPointerException rather than returned, so
        // callers can treat every string getter's result as non-null.
        if (email == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        return email;
    }

    public final String getInstructorName() {
        String name = preferences.getString(INSTRUCTOR_NAME_KEY, "");
        if (name == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        return name;
    }

    public final long getOngoingRideId() {
        // 0 means no ride is in progress, and MainActivity's logout check relies on that.
        return preferences.getLong(ONGOING_RIDE_ID_KEY, 0L);
    }

    public final String getPassword() {
        String password = preferences.getString(PASSWORD_KEY, "");
        if (password == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        return password;
    }

    public final SettingsSyncFlag getSettingsSyncFlag() {
        String flag = preferences.getString(SETTINGS_SYNC_FLAG_KEY, SettingsSyncFlag.SYNCED.name());
        if (flag == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // valueOf throws IllegalArgumentException if the stored text is not exactly one of the
        // SettingsSyncFlag constant names.
        return SettingsSyncFlag.valueOf(flag);
    }

    public final String getToken() {
        String token = preferences.getString(TOKEN_KEY, "");
        if (token == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        return token;
    }

    public final long getTokenTime() {
        // Returns 0 when no token time has been saved, the same value MainActivity writes on
        // logout.
        return preferences.getLong(TOKEN_TIME_KEY, 0L);
    }

    public final void setEmail(String email) {
        Intrinsics.checkParameterIsNotNull(email, "email");
        preferences.edit().putString(EMAIL_KEY, email).apply();
    }

    public final void setInstructorName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        preferences.edit().putString(INSTRUCTOR_NAME_KEY, name).apply();
    }

    public final void setOngoingRideId(long rideId) {
        preferences.edit().putLong(ONGOING_RIDE_ID_KEY, rideId).apply();
    }

    public final void setPassword(String password) {
        Intrinsics.checkParameterIsNotNull(password, "password");
        preferences.edit().putString(PASSWORD_KEY, password).apply();
    }

    public final void setSettingsSyncFlag(SettingsSyncFlag flag) {
        Intrinsics.checkParameterIsNotNull(flag, "flag");
        // Stored by name() so that getSettingsSyncFlag can read it back with valueOf.
        preferences.edit().putString(SETTINGS_SYNC_FLAG_KEY, flag.name()).apply();
    }

    public final void setToken(String token) {
        Intrinsics.checkParameterIsNotNull(token, "token");
        preferences.edit().putString(TOKEN_KEY, token).apply();
    }

    public final void setTokenTime(long tokenTime) {
        preferences.edit().putLong(TOKEN_TIME_KEY, tokenTime).apply();
    }

    /**
     * Saved values are constant names, so renaming a constant makes previously stored values
     * unreadable by getSettingsSyncFlag.
     */
    public enum SettingsSyncFlag {
        SYNCED,
        NEEDS_SYNCING,
        SYNC_IN_PROGRESS
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
