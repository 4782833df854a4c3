/*
 * Walks the first-run path once as a walkthrough, with no assertions: it builds the splash, joins
 * its thread, takes each next screen with device.follow(), clicks the EULA's accept button and
 * waits for the sync. Then it prints the tab labels and the number of stored restaurants, and it
 * selects each of the five tabs in turn and saves it as an image. Native graphics mode makes
 * Robolectric draw real pixels for those images.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): launches the app from its launcher as a first-time user, accepts the
 * EULA, waits for the location sync and prints and saves what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Showing " + activity.getClass().getSimpleName() + " -> " + Device.screenshot(activity, name));
    }

    @Test
    public void start() throws Exception {
        Device device = new Device();
        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        show(splash, "1-splash");
        // Joining the splash thread first lets it finish before follow() reads the next activity.
        splash.splashThread.join();
        Activity eula = device.follow();
        show(eula, "2-eula");
        eula.findViewById(R.id.btnAccept).performClick();
        PerkinsActivity main = (PerkinsActivity) device.follow();
        device.waitForSync();
        TabWidget tabs = main.getTabWidget();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.append(i == 0 ? "" : ", ").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText());
        }
        System.out.println("Tabs: " + labels);
        System.out.println("Restaurants stored: " + Restaurant.getRestaurants().size());
        String[] names = {"home", "locations", "coupons", "mylocs", "more"};
        for (int i = 0; i < names.length; i++) {
            main.mTabHost.setCurrentTab(i);
            Device.idle();
            // Names are numbered from 3, after 1-splash and 2-eula, so the saved images sort in
            // the order the screens appear.
            show(main, (3 + i) + "-tab-" + names[i]);
        }
    }
}
