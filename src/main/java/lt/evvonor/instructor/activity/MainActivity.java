/*
 * Hosts the signed-in main screen: a navigation drawer whose header shows the saved email and app
 * version, and a container that holds the ride, history or settings fragment. The launching intent
 * picks the first fragment, and drawer selections replace it afterwards. Logout goes through
 * logoutIfPossible, which reads the ongoing ride id from SharedPrefs and the pending state from
 * RideApiSync to choose one of three dialogs. Only the confirm and not-synced dialogs lead to
 * logout, which clears stored credentials, empties the Sugar ORM tables and moves to
 * LoginActivity.
 */
package lt.evvonor.instructor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.orm.SugarDb;

import kotlin.jvm.internal.Intrinsics;

import lt.evvonor.instructor.R;
import lt.evvonor.instructor.SharedPrefs;
import lt.evvonor.instructor.api.sync.RideApiSync;
import lt.evvonor.instructor.fragment.HistoryFragment;
import lt.evvonor.instructor.fragment.RideFragment;
import lt.evvonor.instructor.fragment.SettingsFragment;
import lt.evvonor.instructor.util.DeviceInfoUtil;

public final class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shuts the Sugar context down before dropping the tables, then starts it again and rebuilds
     * the schema, leaving empty tables the app can still query after logout. Each step opens its
     * own SugarDb on the application context.
     */
    private final void deleteDatabase() {
        com.orm.SugarContext.terminate();
        com.orm.SchemaGenerator database = new com.orm.SchemaGenerator(this.getApplicationContext());
        database.deleteTables(new SugarDb(this.getApplicationContext()).getDB());
        com.orm.SugarContext.init(this.getApplicationContext());
        database.createDatabase(new SugarDb(this.getApplicationContext()).getDB());
    }

    /**
     * Clears only the password, the token and its time. The email, instructor name, ride id and
     * sync flag stay stored, so the next MainActivity still shows the last email in its header.
     */
    private final void deleteUserDataFromSharedPrefs() {
        SharedPrefs prefs = new SharedPrefs(this);
        prefs.setPassword("");
        prefs.setToken("");
        prefs.setTokenTime(0L);
    }

    private final boolean hasStartedRides() {
        // Any nonzero id counts as a ride in progress, since SharedPrefs returns 0 when none is
        // saved.
        return (new SharedPrefs(this)).getOngoingRideId() != 0L;
    }

    private final void logout() {
        // Preferences are cleared and the database is wiped before LoginActivity starts; finish()
        // removes this activity so Back from the login screen does not return to it.
        this.deleteUserDataFromSharedPrefs();
        this.deleteDatabase();
        this.startActivity(new Intent(this, LoginActivity.class));
        this.finish();
    }

    private final void logoutIfPossible() {
        // Checked in priority order: a running ride blocks logout outright, unsynced data only
        // warns, and otherwise the user simply confirms. For example, a running ride with unsynced
        // data shows only the stop-ride dialog.
        if (this.hasStartedRides()) {
            this.showStopRideDialog();
        } else if (RideApiSync.INSTANCE.needsSyncing()) {
            this.showNotSynchronizedDialog();
        } else {
            this.showConfirmationDialog();
        }

    }

    private final void openFragment(Fragment fragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Intrinsics.checkExpressionValueIsNotNull(transaction, "supportFragmentManager.beginTransaction()");
        // replace drops whatever fragment is in the container, and with no back stack entry, Back
        // does not bring the previous fragment back.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    private final void showConfirmationDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface d, int i) {
                MainActivity.this.logout();
            }
        });
        builder.setNegativeButton(R.string.no, ConfirmationNoListener.INSTANCE);
        builder.show();
    }

    private final void showNotSynchronizedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_not_synced);
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface d, int i) {
                MainActivity.this.logout();
            }
        });
        builder.setNegativeButton(R.string.cancel, NotSynchronizedCancelListener.INSTANCE);
        builder.show();
    }

    private final void showStopRideDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_stop_ride);
        // The only button does nothing, so this dialog never logs out; the ride has to be stopped
        // first.
        builder.setPositiveButton(R.string.ok, StopRideOkListener.INSTANCE);
        builder.show();
    }

    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (((DrawerLayout)this.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            ((DrawerLayout)this.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, (DrawerLayout)this.findViewById(R.id.drawer_layout), (Toolbar)this.findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        ((DrawerLayout)this.findViewById(R.id.drawer_layout)).addDrawerListener(drawerToggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        drawerToggle.syncState();
        NavigationView navView = (NavigationView)this.findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        View emailHeader = navView.getHeaderView(0);
        Intrinsics.checkExpressionValueIsNotNull(emailHeader, "nav_view.getHeaderView(0)");
        TextView emailView = (TextView)emailHeader.findViewById(R.id.email);
        Intrinsics.checkExpressionValueIsNotNull(emailView, "nav_view.getHeaderView(0).email");
        // Shows an empty string if no email was saved.
        emailView.setText(new SharedPrefs(this).getEmail());
        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(applicationContext);
        View versionHeader = navView.getHeaderView(0);
        Intrinsics.checkExpressionValueIsNotNull(versionHeader, "nav_view.getHeaderView(0)");
        TextView versionView = (TextView)versionHeader.findViewById(R.id.version);
        Intrinsics.checkExpressionValueIsNotNull(versionView, "nav_view.getHeaderView(0).version");
        String versionText = this.getString(R.string.version);
        Intrinsics.checkExpressionValueIsNotNull(versionText, "getString(R.string.version)");
        // The version resource is a format string, and appVersion fills its placeholder.
        versionText = String.format(versionText, appVersion);
        Intrinsics.checkExpressionValueIsNotNull(versionText, "java.lang.String.format(format, *args)");
        versionView.setText(versionText);
        Intent intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Fragment startFragment;
        // A launch with this action opens history first; any other or missing action opens the
        // ride screen.
        if ("lt.evvonor.instructor.HISTORY".equals(intent.getAction())) {
            startFragment = new HistoryFragment();
        } else {
            startFragment = new RideFragment();
        }

        this.openFragment(startFragment);
    }

    public boolean onNavigationItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        switch(item.getItemId()) {
        case R.id.nav_history:
            // Menu items are checked by position, so ride, history and settings must sit at
            // indices 0, 1 and 2 of the drawer menu; reordering the menu means changing these
            // indices too.
            item = ((NavigationView)this.findViewById(R.id.nav_view)).getMenu().getItem(1);
            Intrinsics.checkExpressionValueIsNotNull(item, "nav_view.menu.getItem(1)");
            item.setChecked(true);
            this.openFragment(new HistoryFragment());
            break;
        case R.id.nav_logout:
            // No menu item is checked for logout; the dialog that follows decides what happens.
            this.logoutIfPossible();
            break;
        case R.id.nav_ride:
            item = ((NavigationView)this.findViewById(R.id.nav_view)).getMenu().getItem(0);
            Intrinsics.checkExpressionValueIsNotNull(item, "nav_view.menu.getItem(0)");
            item.setChecked(true);
            this.openFragment(new RideFragment());
            break;
        case R.id.nav_settings:
            item = ((NavigationView)this.findViewById(R.id.nav_view)).getMenu().getItem(2);
            Intrinsics.checkExpressionValueIsNotNull(item, "nav_view.menu.getItem(2)");
            item.setChecked(true);
            this.openFragment(new SettingsFragment());
            break;
        default:
            break;
        }

        ((DrawerLayout)this.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returns true for every id, unknown ones included, after the drawer is closed.
        return true;
    }

    // Does nothing; the dialog closes on its own.
    static final class StopRideOkListener implements DialogInterface.OnClickListener {
        /**
         * One stateless instance is shared by every stop-ride dialog.
         */
        public static final StopRideOkListener INSTANCE = new StopRideOkListener();

        @Override
        public final void onClick(DialogInterface dialog, int which) {}
    }

    // Does nothing; the dialog closes on its own.
    static final class ConfirmationNoListener implements DialogInterface.OnClickListener {
        public static final ConfirmationNoListener INSTANCE = new ConfirmationNoListener();

        @Override
        public final void onClick(DialogInterface dialog, int which) {}
    }

    // Does nothing; the dialog closes on its own.
    static final class NotSynchronizedCancelListener implements DialogInterface.OnClickListener {
        public static final NotSynchronizedCancelListener INSTANCE = new NotSynchronizedCancelListener();

        @Override
        public final void onClick(DialogInterface dialog, int which) {}
    }
}
