/*
 * Hosts the navigation graph and intercepts Back while the main fragment is shown. Until the
 * never-show flag is stored, Back on that screen opens a rate dialog whose three callbacks are the
 * inner Function0 classes. RateAction and DismissAction set the flag, and ExitAction leaves it
 * false. Once the flag is true, Back must be pressed twice within two seconds to exit. The flag
 * lives in SessionManager preferences, so it survives restarts.
 */
package suri.compass.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import suri.compass.R;
import suri.compass.dialog.DialogExtensionKt;
import suri.compass.dialog.ToastUtil;
import suri.compass.util.SessionManager;

public final class HomeActivity extends BaseActivity {

    private final int backPressDelayMs = 2000;
    private SessionManager sessionManager;
    /**
     * Time of the last Back press on the main screen. It is 0 until the first press, so that first
     * press can never exit.
     */
    private long lastBackPressTime;
    private NavController navController;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home);
        sessionManager = new SessionManager(this);

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

    }

    @Override
    public void onBackPressed() {
        NavDestination currentDestination = navController.getCurrentDestination();
        if (currentDestination != null && currentDestination.getId() == R.id.mainFragment) {
            if (sessionManager.getRateDialogNeverShow()) {
                // Exits only if the previous press came less than 2000 ms ago. For example, with
                // the last press at t=10000 and now t=11500, 12000 > 11500, so the press goes
                // through.
                if (lastBackPressTime + backPressDelayMs > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    // duration argument is left to its default (mask 2)
                    ToastUtil.showToast(this, getString(R.string.press_again_to_exit), 0, 2, null);
                }
                // Recorded on every press on this screen, so each press starts a fresh two-second
                // window.
                lastBackPressTime = System.currentTimeMillis();
            } else {
                DialogExtensionKt.showRateDialog(this,
                        new RateAction(),
                        new ExitAction(),
                        new DismissAction()
                );

            }

        } else {
            super.onBackPressed();
        }
    }


    final class RateAction implements Function0<Unit> {

        @Override
        public Unit invoke() {
            rateApp();
            return Unit.INSTANCE;
        }

        public final void rateApp() {
            sessionManager.setRateDialogNeverShow(true);
            try {
                // Tries the store app's market scheme first. If no activity can handle it, the
                // catch falls back to the web listing.
                HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (Exception unused) {
                HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }

    }

    final class DismissAction implements Function0<Unit> {

        @Override
        public Unit invoke() {
            dismissAndExit();
            return Unit.INSTANCE;
        }

        public final void dismissAndExit() {
            sessionManager.setRateDialogNeverShow(true);
            // With the flag now true, this re-entry takes the double-press branch. It shows the
            // exit toast instead of the dialog, because lastBackPressTime is still 0.
            onBackPressed();
        }

    }

    final class ExitAction implements Function0<Unit> {


        @Override
        public Unit invoke() {
            exitApp();
            return Unit.INSTANCE;
        }

        public final void exitApp() {
            // Calls the superclass Back directly, skipping this class's override so the dialog
            // does not appear again. The never-show flag stays false, so the prompt returns on a
            // later visit.
            HomeActivity.super.onBackPressed();
        }

    }
}
