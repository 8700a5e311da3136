/*
 * Drives the Apply button of the main activity with and without a launcher that answers the import
 * action. It also checks how HomepackUtil.downloadBuzzLauncher opens the TSTORE download, either
 * in the store app or in a web page. Each Apply test starts the activity through
 * startAndClickApply, so the homepack preview has loaded before the click.
 */
package jp.co.weltalin.android.buzzhome.theme.heart1008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepack.lib.view.HomepackDialog;
import com.quabevik.homepackutil.android.HomepackUtil;
import com.quabevik.homepackutil.android.ReferrerUrlParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
    private static final String IMPORT_ACTION = "com.quabevik.aqua.launcher.home.intent.action.IMPORT_HOMEPACK_APK";
    private static final String LAUNCHER = "com.quabevik.aqua.launcher";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applyHandsTheHomepackToAnInstalledLauncher() throws Exception {
        ComponentName importer = new ComponentName(LAUNCHER, LAUNCHER + ".ImportHomepackActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Registering an activity with a filter for the import action makes the launcher
        // resolvable, so Apply starts it instead of showing a dialog.
        packageManager.addActivityIfNotPresent(importer);
        packageManager.addIntentFilterForActivity(importer, new IntentFilter(IMPORT_ACTION));

        MainActivity activity = startAndClickApply();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMPORT_ACTION, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra("packageName"));
        // The homepackId extra carries the same 1008 that HomepackUtilTest expects from
        // getHomepackId.
        assertEquals("1008", started.getStringExtra("homepackId"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void applyWithoutLauncherAsksToInstallItFromThePlayStore() throws Exception {
        // No importer is registered here, so Apply has no launcher to hand the homepack to.
        MainActivity activity = startAndClickApply();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HomepackDialog);
        assertEquals(app.getString(R.string.ask_install_buzzlauncher_playstore),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Nothing starts until OK is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After OK the dialog is closed and a store intent has been started.
        dialog.findViewById(R.id.dialog_ok_button).performClick();

        assertFalse(dialog.isShowing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        Uri uri = market.getData();
        assertEquals("market", uri.getScheme());
        assertEquals("details", uri.getHost());
        assertEquals(LAUNCHER, uri.getQueryParameter("id"));
        String referrer = uri.getQueryParameter("referrer");
        // The referrer query value ends with this app's package name after the hpkapk_ prefix.
        assertEquals("utm_source=homepack_play&utm_medium=theme&utm_term=heart1008&utm_content=homepack_1008"
                + "&utm_campaign=1008&utm_buzz=hpkapk_" + app.getPackageName(), referrer);
    }

    @Test
    public void tStoreDownloadOpensTheStoreAppOrElseItsWebPage() {
        // With activity checks on, starting an intent that nothing resolves throws, so each launch
        // below must find a target.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // A browser for http VIEW intents gives the web page fallback something to resolve to.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomepackUtil homepackUtil = new HomepackUtil(activity);
        ReferrerUrlParam referrer = new ReferrerUrlParam.Builder().create();

        // With no store app installed yet, the call opens the web page.
        homepackUtil.downloadBuzzLauncher(referrer, HomepackUtil.MarketKind.TSTORE, LAUNCHER);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://tsto.re/0000660374", page.getDataString());

        ComponentName tstore = new ComponentName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tstore);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tstore, new IntentFilter("COLLAB_ACTION"));
        // Now that the store app answers its action, the same call targets that app directly.
        homepackUtil.downloadBuzzLauncher(referrer, HomepackUtil.MarketKind.TSTORE, LAUNCHER);
        Intent storeApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(tstore, storeApp.getComponent());
        assertEquals("COLLAB_ACTION", storeApp.getAction());
        // The byte-array extra decodes to this text in the platform's default charset.
        assertEquals("PRODUCT_VIEW/0000660374/0", new String(storeApp.getByteArrayExtra("com.skt.skaf.COL.URI")));
        // Only one activity is started, so the web page is not opened as well.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits on PreviewLoad before the click, so Apply acts on a loaded homepack.
     */
    private MainActivity startAndClickApply() throws InterruptedException {
        Host.connectWifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewLoad.await(activity);
        activity.findViewById(R.id.apply_button).performClick();
        return activity;
    }
}
