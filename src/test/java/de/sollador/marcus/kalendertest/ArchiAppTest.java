/*
 * Drives the ArchiApp activity under Robolectric and checks what the user sees and what gets
 * loaded. The checks cover startup with and without a network, the menu pages, the stop popup,
 * reload, the info dialog, link handling and the loading indicator. The static helpers starten,
 * netzAus and geladenerText are also used by LeserTest. netzAus must run before starten, because
 * the start path reads connectivity once during creation.
 */
package de.sollador.marcus.kalendertest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArchiAppTest {

    // ArchiApp so starten, wie der Launcher sie startet
    static ArchiApp starten() {
        // setup() runs the lifecycle through resume and visible, so onCreate has already picked
        // and loaded the first page.
        return Robolectric.buildActivity(ArchiApp.class).setup().get();
    }

    static void netzAus() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app's connectivity check finds no network.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String geladenerText(ArchiApp app) {
        // Offline hints and parsed pages go into the WebView through loadDataWithBaseURL rather
        // than loadUrl, so their HTML is read here.
        return shadowOf(app.wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void startZeigtVertretungenHeute() {
        ArchiApp app = starten();
        // The WebView is placed inside the layout with id rl, not used as the content view itself.
        assertSame(app.findViewById(R.id.rl), app.wv.getParent());
        assertEquals("Archi - Vertretungen (aktuell)", app.getTitle().toString());
        // pd is the loading dialog, and it is already showing right after start.
        assertEquals("Lade Daten", shadowOf(app.pd).getTitle().toString());
        assertTrue(app.pd.isShowing());
        // adresse is indexed by the page constants, and the current substitution page is the
        // default.
        assertEquals(ArchiApp.adresse[ArchiApp.vertretungHeute], shadowOf(app.wv).getLastLoadedUrl());
    }

    @Test
    public void startOhneNetzZeigtHinweis() {
        netzAus();
        ArchiApp app = starten();
        // Offline, no URL is loaded at all; only the hint text is shown.
        assertNull(shadowOf(app.wv).getLastLoadedUrl());
        assertTrue(geladenerText(app).contains("keine (ausreichend schnelle) Internetverbindung"));
    }

    @Test
    public void menueSeitenSetzenTitelUndAdresse() {
        ArchiApp app = starten();
        // The three arrays run in parallel, so index i pairs a menu item with its title and its
        // page constant.
        int[] eintraege = {R.id.miTerminplan, R.id.miVertretungHeute, R.id.miVertretungMorgen, R.id.miBlog};
        String[] titel = {"Archi - Termine", "Archi - Vertretungen (aktuell)", "Archi - Vertretungen (morgen)", "Archi - Blog"};
        int[] seiten = {ArchiApp.termin, ArchiApp.vertretungHeute, ArchiApp.vertretungMorgen, ArchiApp.blog};
        for (int i = 0; i < eintraege.length; i++) {
            // clickMenuItem goes through onOptionsItemSelected, just like a tap in the options
            // menu.
            shadowOf(app).clickMenuItem(eintraege[i]);
            assertEquals(titel[i], app.getTitle().toString());
            assertEquals(ArchiApp.adresse[seiten[i]], shadowOf(app.wv).getLastLoadedUrl());
        }
    }

    // Haltestelle im Popup antippen (Zeile "position" der Liste)
    static void haltestelleWaehlen(ArchiApp app, int position) {
        // The Fahrplanmonitor item opens a popup whose content view is the list of stops.
        shadowOf(app).clickMenuItem(R.id.miFahrplanmonitor);
        ListView liste = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // performItemClick needs a real row view, so the adapter builds one for the position.
        View zeile = liste.getAdapter().getView(position, null, liste);
        liste.performItemClick(zeile, position, liste.getAdapter().getItemId(position));
    }

    @Test
    public void fahrplanmonitorLaedtGewaehlteHaltestelle() {
        ArchiApp app = starten();
        // Position 1 maps to bus_hansarealschule and position 2 to bus_hansaplatz.
        haltestelleWaehlen(app, 1);
        assertEquals("Archi - Fahrplanmonitor", app.getTitle().toString());
        assertEquals(ArchiApp.adresse[ArchiApp.bus_hansarealschule], shadowOf(app.wv).getLastLoadedUrl());
        haltestelleWaehlen(app, 2);
        assertEquals(ArchiApp.adresse[ArchiApp.bus_hansaplatz], shadowOf(app.wv).getLastLoadedUrl());
    }

    @Test
    public void aktualisierenLaedtNeu() {
        ArchiApp app = starten();
        shadowOf(app).clickMenuItem(R.id.miAktualisieren);
        // Refresh calls reload() on the current page instead of loading its address again, and the
        // start path itself never reloads.
        assertEquals(1, shadowOf(app.wv).getReloadInvocations());
    }

    @Test
    public void infoDialogZeigtTextUndSchliesstMitOk() {
        ArchiApp app = starten();
        shadowOf(app).clickMenuItem(R.id.miInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Archi-APP", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Informatik Grundkurs"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's dismissal is posted to the main looper, so the looper must be idled before
        // isShowing turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linksImVertretungsplanExternSonstIntern() {
        ArchiApp app = starten();
        WebViewClient client = shadowOf(app.wv).getWebViewClient();
        // On the substitution page, the client takes over every link and hands it to an
        // ACTION_VIEW intent, which opens it outside the app.
        assertTrue(client.shouldOverrideUrlLoading(app.wv, "http://link.example/extern"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://link.example/extern", intent.getDataString());

        // The same client object stays installed after the page switch, so its decision depends on
        // the page currently selected.
        shadowOf(app).clickMenuItem(R.id.miTerminplan);
        assertTrue(client.shouldOverrideUrlLoading(app.wv, "http://link.example/intern"));
        // getNextStartedActivity already used up the earlier intent, so null here means no new
        // activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("http://link.example/intern", shadowOf(app.wv).getLastLoadedUrl());
    }

    @Test
    public void ladeanzeigeBeimLadenSichtbar() {
        ArchiApp app = starten();
        // The dialog is hidden and shown by changing its decor view's visibility, driven by the
        // client's page callbacks.
        View anzeige = app.pd.getWindow().getDecorView();
        WebViewClient client = shadowOf(app.wv).getWebViewClient();
        client.onPageFinished(app.wv, ArchiApp.adresse[ArchiApp.vertretungHeute]);
        assertEquals(View.GONE, anzeige.getVisibility());
        client.onPageStarted(app.wv, ArchiApp.adresse[ArchiApp.termin], null);
        assertEquals(View.VISIBLE, anzeige.getVisibility());
    }
}
