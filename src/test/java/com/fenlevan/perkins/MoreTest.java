/*
 * Exercises Home, More and the screens reached from them. Each test builds a new Device, accepts
 * the EULA and launches the main activity, then clicks buttons, sends touches and sets fixes,
 * checking the selected tab, WebView URLs and settings, started intents, toasts and dialogs.
 * Screens started as separate activities are reached with device.follow(), while those stacked
 * inside the More tab are read with Device.top(more).
 */
package com.fenlevan.perkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlevan.perkins.utils.Utils;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 and 14 to 18: Home, More, Options, About, the menu and the eClub. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private Device device;
    private PerkinsActivity main;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.acceptEula();
        main = device.launch();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeButtonsOpenTabsMenuEclubAndTheSite() throws Exception {
        MainMenuActivity home = (MainMenuActivity) Device.tab(main, 0);
        // appView is read by reflection; the home page must be the bundled HTML asset.
        WebView page = ReflectionHelpers.getField(home, "appView");
        assertEquals("file:///android_asset/www/homeScreen.html", shadowOf(page).getLastLoadedUrl());
        // Each pair is a home button and the tab it must select: button 0 selects tab 1, button 1
        // tab 2 and button 3 tab 3; buttons 2, 4 and 5 open screens or a browser instead and are
        // checked below.
        int[][] tabs = {{0, 1}, {1, 2}, {3, 3}};
        for (int[] t : tabs) {
            home.clicked(t[0]);
            Device.idle();
            assertEquals(t[1], main.mTabHost.getCurrentTab());
        }
        home.clicked(2);
        PerkinsMenuActivity menu = (PerkinsMenuActivity) device.follow();
        assertEquals("Menu", text(menu, R.id.pageTitle));
        WebView web = (WebView) menu.findViewById(R.id.ftwi_webview);
        assertEquals("http://www.diner-site.example/mobile/menu.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The menu page's client claims the full-site link with fs=1, so the WebView does not load
        // it itself, while another mobile page loads in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.diner-site.example/?fs=1"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.diner-site.example/mobile/pie.php"));
        home.clicked(4);
        EclubActivity eclub = (EclubActivity) device.follow();
        assertEquals("eClub", text(eclub, R.id.pageTitle));
        assertEquals("http://www.diner-site.example/mobile/eclub.php",
                shadowOf((WebView) eclub.findViewById(R.id.ftwi_webview)).getLastLoadedUrl());
        // Button 5 leaves the app through an ACTION_VIEW intent for the studio's site.
        home.clicked(5);
        Intent site = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.studio-site.example", site.getDataString());
    }

    /**
     * Sends a single touch of the given action at (1, 1), with the down and event times equal.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void moreRowsHighlightAndOptionsResetIgnoredAndLogOut() throws Exception {
        MoreActivity more = (MoreActivity) Device.tab(main, 4);
        View menuRow = more.findViewById(R.id.menuRow);
        // Pressing the row turns its background gray and releasing clears it to transparent; the
        // release also opens the menu screen once the looper has run.
        touch(menuRow, MotionEvent.ACTION_DOWN);
        assertEquals(more.getResources().getColor(R.color.gray), ((ColorDrawable) menuRow.getBackground()).getColor());
        touch(menuRow, MotionEvent.ACTION_UP);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) menuRow.getBackground()).getColor());
        Device.idle();
        assertTrue(device.follow() instanceof PerkinsMenuActivity);

        Restaurant desMoines = Restaurant.getRestaurants().get(106);
        // After the reset, a fix on the once-ignored location must prompt again, adding one
        // dialog, which is then dismissed.
        desMoines.ignore();
        more.onOptionsClick(null);
        OptionsActivity options = (OptionsActivity) Device.top(more);
        options.onResetIgnoredClick(null);
        assertEquals("Ignored locations have been reset.", ShadowToast.getTextOfLatestToast());
        int before = ShadowDialog.getShownDialogs().size();
        device.fix(desMoines.Latitude, desMoines.Longitude);
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A token is set first so there is a session to end; logout reports from another thread,
        // hence the wait for its dialog, and leaves the token null.
        FacebookHelpers.getInstance().setAccessToken("token");
        options.onFacebookLogoutClick(null);
        Device.waitFor("the logout", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "Logged out of Facebook."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(FacebookHelpers.getInstance().getAccessToken());

        // Going back from Options must show the More list again.
        options.onBackBtnClick(null);
        assertTrue(more.findViewById(R.id.optionsRow).isShown());
        backFromAboutShowsTheList(more);
        // Leaving for tab 0 while Options is open and then tapping the More tab must show the
        // list, not Options.
        more.onOptionsClick(null);
        Device.tab(main, 0);
        main.getTabWidget().getChildAt(4).performClick();
        Device.idle();
        assertTrue(more.findViewById(R.id.optionsRow).isShown());
        backFromAboutShowsTheList(more);
    }

    /**
     * Opens About and goes back, then checks that the options row exists and is shown.
     */
    private static void backFromAboutShowsTheList(MoreActivity more) {
        more.onAboutClick(null);
        ((AboutActivity) Device.top(more)).onBackBtnClick(null);
        View optionsRow = more.findViewById(R.id.optionsRow);
        assertTrue(optionsRow != null && optionsRow.isShown());
    }

    @Test
    public void aboutShowsVersionHiddenLinesAfterThreeTapsAndTheEula() throws Exception {
        MoreActivity more = (MoreActivity) Device.tab(main, 4);
        more.onAboutClick(null);
        AboutActivity about = (AboutActivity) Device.top(more);
        assertEquals("Version 1.2", text(about, R.id.versionTxtView));
        View logo = about.findViewById(R.id.logo);
        // Two logo taps leave the hidden lines gone, and the third shows them.
        logo.performClick();
        logo.performClick();
        assertEquals(View.GONE, about.findViewById(R.id.hiddenItems).getVisibility());
        logo.performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.hiddenItems).getVisibility());
        // Each hidden line must end with the value it reports: the Parse installation id, the user
        // id, the app key string resource and the server address.
        assertTrue(text(about, R.id.installationTxtView).endsWith(ParseInstallation.getCurrentInstallation().getInstallationId()));
        assertTrue(text(about, R.id.endUserTxtView).endsWith(Utils.getUserId()));
        assertTrue(text(about, R.id.parseTxtView).endsWith(about.getString(R.string.app_key)));
        assertTrue(text(about, R.id.smartDirectTxtView).endsWith("http://127.0.0.1:8765/"));

        // The EULA opened from About stays open and hides its accept button.
        about.onEulaClick(null);
        EulaActivity eula = (EulaActivity) device.follow();
        assertFalse(eula.isFinishing());
        assertEquals(View.GONE, eula.findViewById(R.id.btnAccept).getVisibility());
    }
}
