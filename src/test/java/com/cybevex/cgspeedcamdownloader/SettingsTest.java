package com.cybevex.cgspeedcamdownloader;

import static com.cybevex.cgspeedcamdownloader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevex.cgspeedcamdownloader.utils.Purchase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup() takes the activity through create, start, resume and visible; a null intent gives
     * the plain launch the app makes, while the subscription tests pass extras.
     */
    static Preferences open(Intent intent) {
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /**
     * The click may only post its dialog or work to the main looper, so idle() runs that before
     * the caller looks for the latest dialog.
     */
    static void click(Preferences settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        idle();
    }

    /**
     * The row's position is passed as both position and id; in a multi-choice list each click
     * toggles that row, so ticking an already-ticked row unticks it. getChildAt needs the row to
     * be laid out as a visible child.
     */
    static void check(AlertDialog dialog, int... items) {
        ListView list = dialog.getListView();
        for (int item : items) list.performItemClick(list.getChildAt(item), item, item);
    }

    /**
     * The assertion requires at least one URLSpan, showing that the dialog text carries links, and
     * the plain string is returned for prefix checks.
     */
    static String linkedText(Dialog dialog) {
        TextView text = (TextView) dialog.findViewById(R.id.TextView01);
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        return text.getText().toString();
    }

    @Test
    public void regionsComeFromTheAssetOrTheDownloadedListAndTheChoiceIsStored() throws Exception {
        // There is no downloaded regions file yet, so the four entries come from the bundled list.
        Preferences settings = open(null);
        assertEquals(Arrays.asList("Moscow", "Moscow region", "Saint Petersburg", "Kazan"),
                Arrays.asList(((ListPreferenceMultiSelect) settings.findPreference("regionPref")).getEntries()));

        click(settings, "regionPref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Regions", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // Rows 0 and 2 are Moscow and Saint Petersburg, stored as their values moscow and spb
        // joined by the multi-select separator.
        check(dialog, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(multi("moscow", "spb"), prefs().getString("regionPref", ""));

        // Ticking Kazan and then cancelling must leave both the stored value and the next dialog's
        // ticks as they were before.
        click(settings, "regionPref");
        check(ShadowAlertDialog.getLatestAlertDialog(), 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        click(settings, "regionPref");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getListView().isItemChecked(3));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(multi("moscow", "spb"), prefs().getString("regionPref", ""));

        ListPreferenceMultiSelect fromXml = (ListPreferenceMultiSelect) settings.findPreference("regionPref");
        // A preference built in code with the same key must read the stored value by itself: row 2
        // (spb) is ticked without any XML attributes.
        ListPreferenceMultiSelect inCode = new ListPreferenceMultiSelect(settings);
        inCode.setKey("regionPref");
        inCode.setEntries(fromXml.getEntries());
        inCode.setEntryValues(fromXml.getEntryValues());
        settings.getPreferenceScreen().addPreference(inCode);
        inCode.performClick(settings.getPreferenceScreen());
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().isItemChecked(2));

        // A regions file downloaded into the external files folder takes the asset's place; a
        // screen opened afresh lists only its single entry.
        write(new File(app().getExternalFilesDir(null), "cgspeedcamdownloader/regions.xml"),
                "<resources><lastupdate>2</lastupdate><string name=\"Omsk\">omsk</string></resources>");
        assertEquals(Arrays.asList("Omsk"),
                Arrays.asList(((ListPreferenceMultiSelect) open(null).findPreference("regionPref")).getEntries()));
    }

    @Test
    public void fifthFileTypeIsRefused() {
        Preferences settings = open(null);
        click(settings, "typePref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fifth click is refused with a toast and its row stays unticked, so only the first
        // four values are saved.
        check(dialog, 0, 1, 2, 3, 4);
        assertEquals("No more than 4 file types can be chosen", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.getListView().isItemChecked(4));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(multi("fixed", "mobile", "average", "redlight"), prefs().getString("typePref", ""));
    }

    @Test
    public void aboutShowsVersionAndLinksAndSupportOpensItsPage() {
        Preferences settings = open(null);
        click(settings, "showAbout");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertTrue(linkedText(about).startsWith("SpeedCam Downloader v.1.0"));
        // Button01 is the about dialog's close button; the dialog is checked as dismissed, not
        // just hidden behind another.
        about.findViewById(R.id.Button01).performClick();
        assertFalse(about.isShowing());

        click(settings, "showZenDesk");
        // The support entry starts a browser view of a fixed support page rather than opening a
        // dialog.
        Intent support = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("http://help.support-desk.example/support/tickets/new", support.getDataString());
    }

    @Test
    public void sdCardTreeIsStoredUnderItsKeyWithPersistedPermission() {
        // The picker only opens while SD-card support is switched on, which is why the flag is
        // stored before the screen opens.
        prefs().edit().putBoolean("pref_key_sdcard_support", true).commit();
        Preferences settings = open(null);
        click(settings, "prefPathNN");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ANavitel");
        // The grant flags include the persistable one, which the screen needs in order to take a
        // lasting permission. The tree is saved under the folder key with the LLP suffix, not
        // under the key itself.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(tree.toString(), prefs().getString("prefPathNNLLP", ""));
        assertEquals(tree, settings.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void requestCode16IsToldApartByTheResultCode() {
        Preferences settings = open(null);
        // Both results use request code 16, so the result code tells them apart: 1 (not RESULT_OK,
        // which is -1) carries a plain path extra saved to prefPathCG7, while RESULT_OK carries a
        // tree URI saved to prefPathCG10LLP. Neither lands in the other's key.
        settings.onActivityResult(16, 1, new Intent().putExtra("selected_dir", "/sdcard/cg7"));
        settings.onActivityResult(16, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://t/tree/cg10")));
        assertEquals("/sdcard/cg7", prefs().getString("prefPathCG7", ""));
        assertEquals("content://t/tree/cg10", prefs().getString("prefPathCG10LLP", ""));
        assertEquals("", prefs().getString("prefPathCG7LLP", ""));
    }

    @Test
    public void autoUpdateNeedsSubscriptionAndPurchaseFailsWithoutStore() {
        prefs().edit().putBoolean("auto_update_year", true).commit();
        Preferences settings = open(null);
        assertFalse(prefs().getBoolean("auto_update_year", true));

        click(settings, "autoUpdatePref");
        assertFalse(settings.autoUpdatePref.isChecked());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(linkedText(offer).startsWith("Daily auto update needs"));
        offer.findViewById(R.id.Button02).performClick();
        assertFalse(offer.isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing"));

        click(settings, "autoUpdatePref");
        Dialog again = ShadowDialog.getLatestDialog();
        // Button01 declines the offer; the preference stays off.
        again.findViewById(R.id.Button01).performClick();
        assertFalse(again.isShowing());
        assertFalse(prefs().getBoolean("autoUpdatePref", false));
    }

    @Test
    public void subscriptionNotificationOpensTheOffer() {
        // The PURCHASE_FLOW extra makes the screen show the offer dialog as soon as it opens,
        // without any click.
        open(new Intent(app(), Preferences.class).putExtra("PURCHASE_FLOW", true));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(offer.findViewById(R.id.Button02));
    }

    @Test
    public void purchaseFlowNowStartsThePurchaseOnceBillingAnswers() {
        // With PURCHASE_FLOW_NOW, the purchase waits for the billing setup answer. By the time
        // open returns, that answer has been handled, the pending flag is cleared, and the failed
        // purchase has been reported.
        Preferences settings = open(new Intent(app(), Preferences.class).putExtra("PURCHASE_FLOW_NOW", true));
        assertFalse(settings.purchaseFlowPending);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing"));
        assertFalse(prefs().getBoolean("auto_update_year", true));
    }

    @Test
    public void purchaseUpdateRequeriesAndUnverifiedPurchaseIsRefused() {
        Preferences settings = open(new Intent(app(), Preferences.class).putExtra("PURCHASE_FLOW_NOW", true));
        // The added purchase is what the store would return on the next inventory query, which the
        // purchases-updated broadcast triggers through the billing receiver. idle() delivers the
        // posted inventory answer. The purchase is still not taken as a subscription, so both the
        // flag and the stored preference stay false.
        settings.iabHelper.inventory.addPurchase(new Purchase("auto_update_year", "{\"productId\":\"auto_update_year\"}", "c2lnbmF0dXJl"));
        app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertFalse(settings.hasAutoUpdateSubscription);
        assertFalse(prefs().getBoolean("auto_update_year", true));
    }
}
