package com.fenlevan.perkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlevan.perkins.utils.Utils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.readystatesoftware.viewbadger.BadgeView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11, 12 and 19 to 21: the inbox, a coupon, the push popup, the remote log and the message upgrade. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
    private Device device;
    private String installationId;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // As if a returning user had already accepted it.
        device.acceptEula();
        // The id the inbox matches messages against and writes into coupon pages.
        installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
    }

    private ParseObject message(String title, Boolean read, ParseObject coupon) throws Exception {
        ParseObject push = new ParseObject("RichPush");
        // ##InstallID## is the placeholder the coupon page must replace with the installation id.
        push.put("data", new JSONObject().put("title", title).put("html", "<p>Coupon for ##InstallID##</p>"));
        if (coupon != null) push.put("coupon", coupon);
        push.save();
        ParseObject msg = new ParseObject("InstallationMessage");
        msg.put("installationId", installationId);
        msg.put("richPush", push);
        // A null read leaves isRead unset.
        if (read != null) msg.put("isRead", read);
        msg.save();
        return msg;
    }

    private static ParseObject coupon() throws ParseException {
        ParseObject coupon = new ParseObject("Coupon");
        coupon.save();
        return coupon;
    }

    private PerkinsInboxActivity inbox(PerkinsActivity main, final int rows) throws Exception {
        final PerkinsInboxActivity inbox = (PerkinsInboxActivity) Device.tab(main, 2);
        // The inbox loads asynchronously, so this waits until exactly rows rows show.
        Device.waitFor("the messages", () -> inbox.getListView().getAdapter() != null && inbox.getListView().getAdapter().getCount() == rows);
        return inbox;
    }

    private static BadgeView badge() {
        // A private static field of the inbox, read by reflection.
        return ReflectionHelpers.getStaticField(PerkinsInboxActivity.class, "badgeView");
    }

    private static ParseObject find(ParseObject o) throws ParseException {
        // A fresh copy from the server, or null once the object is deleted.
        for (ParseObject s : new ParseQuery<ParseObject>(o.getClassName()).find()) {
            if (s.hasSameId(o)) return s;
        }
        return null;
    }

    @Test
    public void inboxListsNewestFirstMarksReadAndOpensTheCoupon() throws Exception {
        // The entity is expected to be decoded, case-insensitively, to "&".
        message("Free pie &AMP; coffee", true, coupon());
        ParseObject unread = message("Pancake Tuesday", false, coupon());
        ParseObject other = message("Not mine", false, null);
        other.put("installationId", "another-device");
        // This message belongs to another installation, so only two rows show.
        other.save();
        PerkinsActivity main = device.launch();
        // Launch is expected to open on tab 2, the inbox.
        assertEquals(2, main.mTabHost.getCurrentTab());
        PerkinsInboxActivity inbox = inbox(main, 2);
        ListView list = inbox.getListView();
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        // Newest first: this message was saved after the pie one.
        assertEquals("Pancake Tuesday", first.getText().toString());
        // Unread rows are bold. A read row may have no typeface, which counts as normal.
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Free pie & coffee", second.getText().toString());
        assertEquals(Typeface.NORMAL, second.getTypeface() == null ? Typeface.NORMAL : second.getTypeface().getStyle());
        // One unread message.
        assertEquals("1", badge().getText().toString());
        assertEquals(View.VISIBLE, badge().getVisibility());

        list.performItemClick(null, 0, 0);
        Device.idle();
        assertTrue(find(unread).getBoolean("isRead"));
        // Opening the only unread message hides the badge at zero.
        assertEquals(View.GONE, badge().getVisibility());
        CouponActivity coupon = (CouponActivity) device.follow();
        CordovaWebView web = (CordovaWebView) coupon.findViewById(R.id.couponWebView);
        assertEquals("<p>Coupon for " + installationId + "</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        ParseInfo info = (ParseInfo) shadowOf(web).getJavascriptInterface("ParseInfo");
        assertEquals(installationId, info.getInstallId());
        // The app key and the JavaScript key, joined by a semicolon.
        assertEquals(coupon.getString(R.string.app_key) + ";" + coupon.getString(R.string.javascript_key), info.getParseInfo());
        // Its intent, read once, passed on again through a parcel still carries the page.
        coupon.startActivity(coupon.getIntent());
        CouponActivity again = (CouponActivity) device.follow();
        assertEquals("<p>Coupon for " + installationId + "</p>",
                shadowOf((CordovaWebView) again.findViewById(R.id.couponWebView)).getLastLoadDataWithBaseURL().data);

        ParseObject rochester = new ParseObject("Locations");
        rochester.put("sdId", 103);
        rochester.save();
        // The fix comes before the redemption so the redemption carries the position.
        device.fix(44.0084, -92.4628);
        // A CouponRedeemed event saves a CouponRedemption row in the background.
        coupon.trackEvent("PerkinsCoupons", "CouponRedeemed", "Pancake Tuesday");
        Device.waitFor("the redemption", () -> !new ParseQuery<ParseObject>("CouponRedemption").find().isEmpty());
        ParseObject redemption = new ParseQuery<ParseObject>("CouponRedemption").getFirst();
        assertEquals(unread.getParseObject("richPush").getParseObject("coupon").getObjectId(),
                redemption.getParseObject("coupon").getObjectId());
        assertEquals(Utils.getUserId(), redemption.getString("endUserId"));
        assertEquals(installationId, redemption.getString("installationId"));
        assertEquals(44.0084, redemption.getDouble("latitude"), 1e-9);
        // Matched to the Locations row through sdId.
        assertEquals(103, redemption.getInt("locationId"));
        assertTrue(rochester.hasSameId(redemption.getParseObject("location")));
    }

    @Test
    public void richPushWithoutCouponShowsLoadingProblemAndAFailedReloadKeepsTheRows() throws Exception {
        message("Pie", true, coupon());
        message("Broken", false, null);
        PerkinsActivity main = device.launch();
        ListView list = inbox(main, 2).getListView();
        list.performItemClick(null, 0, 0);
        Device.idle();
        // A message without a coupon opens nothing.
        assertEquals("Loading problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(device.app).getNextStartedActivity());

        // A reload that fails on a message without data keeps the rows and what each opens.
        ParseObject noData = new ParseObject("RichPush");
        noData.save();
        ParseObject msg = new ParseObject("InstallationMessage");
        msg.put("installationId", installationId);
        msg.put("richPush", noData);
        msg.save();
        // Leaving the tab and coming back reloads the inbox.
        Device.tab(main, 0);
        Device.tab(main, 2);
        Device.waitFor("the failed load", () -> ShadowLog.getLogsForTag("PerkinsInboxActivity").stream()
                .anyMatch(l -> l.msg.startsWith("Error loading inbox")));
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);
        assertTrue(device.follow() instanceof CouponActivity);
    }

    private static void swipeRow(ListView list, int row, float dx) {
        View child = list.getChildAt(row);
        // Near the left edge, halfway down the row.
        Device.swipe(list, 20, (child.getTop() + child.getBottom()) / 2f, dx);
        // Lets the slide-out or slide-back run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void swipeDeletesItsRowAndAFailedDeleteKeepsIt() throws Exception {
        ParseObject older = message("Older", false, coupon());
        message("Middle", false, coupon());
        ParseObject newer = message("Newer", false, coupon());
        final PerkinsInboxActivity inbox = inbox(device.launch(), 3);
        final ListView list = inbox.getListView();
        // Row 2 is the oldest. An eighth of the width stays under half, so the row slides back.
        swipeRow(list, 2, list.getWidth() / 8f);
        assertEquals(3, list.getAdapter().getCount());

        // Three quarters passes half the width, so the row is deleted.
        swipeRow(list, 2, list.getWidth() * 0.75f);
        Device.waitFor("the delete", () -> list.getAdapter().getCount() == 2);
        assertNull(find(older));
        assertEquals("Newer", list.getAdapter().getItem(0));
        // Two of the three unread messages are left.
        assertEquals("2", badge().getText().toString());

        // An opened, so read, message leaves the unread badge as it is when deleted.
        list.performItemClick(null, 1, 0);
        Device.idle();
        assertEquals("1", badge().getText().toString());
        swipeRow(list, 1, list.getWidth() * 0.75f);
        Device.waitFor("the second delete", () -> list.getAdapter().getCount() == 1);
        // Deleting a read message leaves the count alone.
        assertEquals("1", badge().getText().toString());
        assertEquals(View.VISIBLE, badge().getVisibility());

        // Gone from the server, so the swipe's delete fails. A leftward swipe dismisses too.
        newer.delete();
        swipeRow(list, 0, -list.getWidth() * 0.75f);
        Device.waitFor("the error", () -> "There was an error deleting the message".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void pushShowsOnePopupThatGoesToCoupons() throws Exception {
        PerkinsActivity main = device.launch();
        int before = ShadowDialog.getShownDialogs().size();
        // The second push arrives while the first popup is open and shows no popup of its own.
        device.app.sendBroadcast(new Intent("com.fenlevan.perkins.PUSH_RECEIVED").setPackage(device.app.getPackageName()));
        device.app.sendBroadcast(new Intent("com.fenlevan.perkins.PUSH_RECEIVED").setPackage(device.app.getPackageName()));
        Device.idle();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A message from Perkins was received", shadowOf(popup).getMessage().toString());
        popup.cancel(); // Back, or a tap outside it
        Device.idle();
        // After a cancel, the next push shows a popup again.
        device.app.sendBroadcast(new Intent("com.fenlevan.perkins.PUSH_RECEIVED").setPackage(device.app.getPackageName()));
        Device.idle();
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
        popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // The positive button goes to the inbox tab.
        assertEquals(2, main.mTabHost.getCurrentTab());
    }

    @Test
    public void remoteLogFlushSavesTheLoggedLines() throws Exception {
        ParseInfo info = new ParseInfo("app", "client", "js", installationId);
        info.remoteLog("first");
        info.remoteLog("second");
        // Each flush saves the lines logged since the last flush as one row, each line after a
        // newline: "\nfirst\nsecond".
        info.flushRemoteLog();
        // Logged and flushed before the first save answers.
        info.remoteLog("third");
        info.flushRemoteLog();
        Device.idle();
        info.remoteLog("fourth");
        info.flushRemoteLog();
        Device.idle();
        List<String> saved = new ArrayList<String>();
        for (ParseObject log : new ParseQuery<ParseObject>("RemoteLogging").find()) saved.add(log.getString("Log"));
        // The saves may finish in any order.
        Collections.sort(saved);
        assertEquals(Arrays.asList("\nfirst\nsecond", "\nfourth", "\nthird"), saved);
    }

    @Test
    public void updateMarksMessagesThatLackIsRedeemable() throws Exception {
        ParseObject lacking = message("Lacking", true, null);
        ParseObject notRedeemable = message("Not redeemable", true, null);
        notRedeemable.put("isRedeemable", false);
        notRedeemable.save();
        // Only messages lacking the field get true; an explicit false stays.
        Utils.update();
        Device.waitFor("the update", () -> find(lacking).has("isRedeemable"));
        assertTrue(find(lacking).getBoolean("isRedeemable"));
        assertFalse(find(notRedeemable).getBoolean("isRedeemable"));
    }
}
