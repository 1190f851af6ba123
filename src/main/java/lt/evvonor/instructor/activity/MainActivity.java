package lt.evvonor.instructor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;

import com.google.android.material.navigation.NavigationView;
import com.orm.c_2;

import d.i.b.d_2;
import d.i.b.h_2;

import java.util.Arrays;

import lt.evvonor.instructor.R;
import lt.evvonor.instructor.SharedPrefs;
import lt.evvonor.instructor.api.sync.RideApiSync;
import lt.evvonor.instructor.fragment.HistoryFragment;
import lt.evvonor.instructor.fragment.RideFragment;
import lt.evvonor.instructor.fragment.SettingsFragment;
import lt.evvonor.instructor.util.DeviceInfoUtil;

/**
 * Hosts the navigation drawer and shows the ride, history or settings fragment in one container.
 * Logout is gated on the stored ride and sync state.
 */
public final class MainActivity extends e_2 implements NavigationView.b_2 {
    private final void deleteDatabase() {
        com.orm.b_2.e();
        com.orm.a_2 database = new com.orm.a_2(this.getApplicationContext());
        database.b(new c_2(this.getApplicationContext()).j());
        com.orm.b_2.a(this.getApplicationContext());
        database.a(new c_2(this.getApplicationContext()).j());
    }

    /**
     * Only password, token and token time are reset. Email, instructor name, ride id and sync flag
     * keep their values.
     */
    private final void deleteUserDataFromSharedPrefs() {
        SharedPrefs prefs = new SharedPrefs((Context)this);
        prefs.setPassword("");
        prefs.setToken("");
        prefs.setTokenTime(0L);
    }

    /**
     * Any non-zero stored ride id counts as an ongoing ride.
     */
    private final boolean hasStartedRides() {
        return (new SharedPrefs((Context)this)).getOngoingRideId() != 0L;
    }

    /**
     * Preferences are cleared before the database. The login screen starts before finish(), which
     * removes this activity so back does not return here.
     */
    private final void logout() {
        this.deleteUserDataFromSharedPrefs();
        this.deleteDatabase();
        this.startActivity(new Intent((Context)this, LoginActivity.class));
        this.finish();
    }

    /**
     * Checks run in priority order. An ongoing ride blocks logout outright. Unsynced data only
     * warns, and the user can still log out. Otherwise a plain confirmation is shown.
     */
    private final void logoutIfPossible() {
        if (this.hasStartedRides()) {
            this.showStopRideDialog();
        } else if (RideApiSync.INSTANCE.needsSyncing$app_release()) {
            this.showNotSynchronizedDialog();
        } else {
            this.showConfirmationDialog();
        }

    }

    private final void openFragment(Fragment fragment) {
        m transaction = this.getSupportFragmentManager().a();
        d_2.a(transaction, "supportFragmentManager.beginTransaction()");
        transaction.a(R.id.fragment_container, fragment);
        transaction.a();
    }

    private final void showConfirmationDialog() {
        androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2((Context)this);
        builder.a(R.string.logout_confirmation);
        builder.b(R.string.yes, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface d, int i) {
                MainActivity.this.logout();
            }
        }));
        builder.a(R.string.no, (DialogInterface.OnClickListener)MainActivity$showConfirmationDialog$2.INSTANCE);
        builder.c();
    }

    private final void showNotSynchronizedDialog() {
        androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2((Context)this);
        builder.a(R.string.logout_not_synced);
        builder.b(R.string.logout, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface d, int i) {
                MainActivity.this.logout();
            }
        }));
        builder.a(R.string.cancel, (DialogInterface.OnClickListener)MainActivity$showNotSynchronizedDialog$2.INSTANCE);
        builder.c();
    }

    /**
     * This dialog has only an OK button and never calls logout, so the ride must be stopped before
     * logout can proceed.
     */
    private final void showStopRideDialog() {
        androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2((Context)this);
        builder.a(R.string.logout_stop_ride);
        builder.b(R.string.ok, (DialogInterface.OnClickListener)MainActivity$showStopRideDialog$1.INSTANCE);
        builder.c();
    }

    public void onBackPressed() {
        if (((DrawerLayout)this.findViewById(R.id.drawer_layout)).e(8388611)) {
            ((DrawerLayout)this.findViewById(R.id.drawer_layout)).a(8388611);
        } else {
            super.onBackPressed();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
        androidx.appcompat.app.b_2 drawerToggle = new androidx.appcompat.app.b_2(this, (DrawerLayout)this.findViewById(R.id.drawer_layout), (Toolbar)this.findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        ((DrawerLayout)this.findViewById(R.id.drawer_layout)).a(drawerToggle);
        drawerToggle.b();
        NavigationView navView = (NavigationView)this.findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener((NavigationView.b_2)this);
        navView = (NavigationView)this.findViewById(R.id.nav_view);
        d_2.a(navView, "nav_view");
        View emailHeader = navView.a(0);
        d_2.a(emailHeader, "nav_view.getHeaderView(0)");
        TextView emailView = (TextView)emailHeader.findViewById(R.id.email);
        d_2.a(emailView, "nav_view.getHeaderView(0).email");
        // Shows an empty string if no email has been saved.
        emailView.setText((CharSequence)((new SharedPrefs((Context)this)).getEmail()));
        DeviceInfoUtil deviceInfoUtil = DeviceInfoUtil.INSTANCE;
        Context applicationContext = this.getApplicationContext();
        d_2.a(applicationContext, "applicationContext");
        String appVersion = deviceInfoUtil.getAppVersion(applicationContext);
        navView = (NavigationView)this.findViewById(R.id.nav_view);
        d_2.a(navView, "nav_view");
        View versionHeader = navView.a(0);
        d_2.a(versionHeader, "nav_view.getHeaderView(0)");
        TextView versionView = (TextView)versionHeader.findViewById(R.id.version);
        d_2.a(versionView, "nav_view.getHeaderView(0).version");
        h_2 stringCompanion = h_2.a;
        String versionText = this.getString(R.string.version);
        d_2.a(versionText, "getString(R.string.version)");
        // R.string.version must hold one placeholder for appVersion. Extra arguments are ignored,
        // but a placeholder without an argument throws MissingFormatArgumentException.
        Object[] formatArgs = new Object [] {appVersion};
        versionText = String.format(versionText, Arrays.copyOf(formatArgs, formatArgs.length));
        d_2.a(versionText, "java.lang.String.format(format, *args)");
        versionView.setText((CharSequence)versionText);
        Intent intent = this.getIntent();
        d_2.a(intent, "intent");
        Fragment startFragment;
        // Only the HISTORY action opens history first; any other action, or none, opens the ride
        // screen.
        if ("lt.evvonor.instructor.HISTORY".equals(intent.getAction())) {
            startFragment = (Fragment)(new HistoryFragment());
        } else {
            startFragment = (Fragment)(new RideFragment());
        }

        this.openFragment(startFragment);
    }

    /**
     * Menu positions 0, 1 and 2 are assumed to be ride, history and settings. Reordering the menu
     * checks the wrong item. Unknown ids still reach the call after the switch.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        d_2.b(item, "item");
        switch(item.getItemId()) {
        case R.id.nav_history:
            item = ((NavigationView)this.findViewById(R.id.nav_view)).getMenu().getItem(1);
            d_2.a(item, "nav_view.menu.getItem(1)");
            item.setChecked(true);
            this.openFragment((Fragment)(new HistoryFragment()));
            break;
        // Logout checks no item and opens no fragment; it only shows one of three dialogs.
        case R.id.nav_logout:
            this.logoutIfPossible();
            break;
        case R.id.nav_ride:
            item = ((NavigationView)this.findViewById(R.id.nav_view)).getMenu().getItem(0);
            d_2.a(item, "nav_view.menu.getItem(0)");
            item.setChecked(true);
            this.openFragment((Fragment)(new RideFragment()));
            break;
        case R.id.nav_settings:
            item = ((NavigationView)this.findViewById(R.id.nav_view)).getMenu().getItem(2);
            d_2.a(item, "nav_view.menu.getItem(2)");
            item.setChecked(true);
            this.openFragment((Fragment)(new SettingsFragment()));
            break;
        default:
            break;
        }

        ((DrawerLayout)this.findViewById(R.id.drawer_layout)).a(8388611);
        return true;
    }
}
