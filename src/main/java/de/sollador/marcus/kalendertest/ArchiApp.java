/*
 * Shows school web pages in one WebView and switches between them from the options menu and from a
 * popup of bus stops. Each view sets angezeigt to one of the index constants. loadUrl then fetches
 * adresse at that index, or shows a fixed offline notice when no network is active.
 * MyWebViewClient reads angezeigt to decide whether tapped links stay inside the WebView or go to
 * an external viewer, and it shows and hides the shared ProgressDialog around every page load. The
 * meal plan skips loadUrl: speisePlanReader downloads and rebuilds it synchronously on the UI
 * thread, which is why onCreate relaxes StrictMode first.
 */
package de.sollador.marcus.kalendertest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;

public class ArchiApp extends AppCompatActivity {

    // Speicher: Terminliste, Vertretungsplan HEUTE, Vertretungsplan MORGEN, App-Blog, Speiseplan
    static  final String[] adresse = {"http://www.beispielgymnasium.example/joomla/index.php/terminliste",
            "https://neilo.webuntis.com/WebUntis/monitor?school=archigym-soest&monitorType=subst&format=vertMonitorApp",
            "https://neilo.webuntis.com/WebUntis/monitor?school=archigym-soest&monitorType=subst&format=vertMonitorApp2",
            "http://www.beispielgymnasium.example/joomla/index.php/appblog",
            "http://www.beispielgymnasium.example/joomla/index.php/speiseplanapp",
            // Abfahrten-Monitore für die ausgewählten Haltestellen
            "http://abfahrtsmonitor.vrr.de/monitor/e38521f306eddf149358672f308452b1",//Archigym
            "http://abfahrtsmonitor.vrr.de/monitor/6fb0ed3573edb85bfcd579e16dbe739b",//Hansa-Realschule
            "http://abfahrtsmonitor.vrr.de/monitor/1ecbc19001a4f181dd6d7c937c8d51fa",//Hansaplatz
            "http://abfahrtsmonitor.vrr.de/monitor/aa705a53574d3172019deaf3cadd7424"};//Bahnhof
    // Speicherort in "adresse"

    // der Schalter für aktuelle Ansicht
    protected int angezeigt = 0;
    /**
     * Index constants into adresse; each value must match the position of its URL in that array,
     * because every view loads adresse[angezeigt].
     */
    static final int termin = 0;
    static final int vertretungHeute = 1;
    static final int vertretungMorgen = 2;
    static final int blog = 3;
    static final int mensa = 4;
    /**
     * Values 5 to 8 are the four stop monitors, which are chosen only through the popup in
     * welcheHaltestelle.
     */
    static final int bus_sollador = 5;
    static final int bus_hansarealschule = 6;
    static final int bus_hansaplatz = 7;
    static final int bus_bahnhof = 8;

    // Aufbau der Benutzerschnittstelle
    protected WebView wv;
    /**
     * sp is used only for the meal-plan view, where the app fetches and reshapes the page itself
     * instead of letting the WebView load the URL.
     */
    protected speisePlanReader sp;
    protected vPlanReader vp;
    /**
     * pd is created already showing in onCreate, then shown and hidden by MyWebViewClient for each
     * page, and dismissed in onDestroy.
     */
    protected ProgressDialog pd;
    /**
     * Built once in onCreate and only shown from the Info menu item, so repeated taps reuse the
     * same dialog.
     */
    AlertDialog infoDialog;

    /**
     * Lade eine vorgegebene Bildschirmadresse
     * @param pURL string URL
     */
    public void loadUrl(String pURL)
    {
        // The check runs on every call, so switching views while offline replaces the current page
        // with the notice instead of leaving the old page visible.
        if (isNetworkAvailable()) {
            // Netzwerk (verfügbar?)
            wv.loadUrl(pURL);
        } else {
            // kein Netzwerk?-> ANDERER TEXT
            String summary = "<html><head></head><body>Leider besteht keine (ausreichend schnelle) Internetverbindung.</body></html>";
            // A null base URL and null history URL load the notice as a standalone UTF-8 HTML
            // document.
            wv.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or wv would be null and every later settings
        // call would fail.
        setContentView(R.layout.activity_archi_app);
        // Anzeige von empfangenden Seiten
        pd = ProgressDialog.show(this, "Lade Daten", "Einen kleinen Augenblick noch...", true);
        
        // das Element refWebView (android:id="@+id/webView") holen
        wv = findViewById(R.id.webView);
        
        // Programm an die Webansicht binden
        wv.setWebViewClient(new MyWebViewClient());

        // Webseiteneinstellungen
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        // Pages are cached in the app's own cache directory, so cached copies are available when
        // the cache mode below prefers them.
        wv.getSettings().setAppCachePath( getApplicationContext().getCacheDir().getAbsolutePath() );
        wv.getSettings().setAllowFileAccess( true );
        wv.getSettings().setAppCacheEnabled( true );
        wv.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT ); // load online by default
        // The cache mode is chosen only once, at start: if no network is active now, cached copies
        // are preferred for the whole session, even if a connection appears later.
        if ( !isNetworkAvailable() ) // loading offline
        {
            wv.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
        }

        // Titel setzen
        setTitle("Archi - Vertretungen (aktuell)");
        // aktuelle Ansicht setzen
        angezeigt = vertretungHeute;

        // angezeigt is set before the first load so that link handling already applies the
        // external-viewer rule to today's substitution plan.
        loadUrl( adresse[angezeigt] );

        // INTERNETZUGRIFF AUS ANDERER KLASSE (SPEISEPLAN UND VERTRETUNGEN)
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts the main-thread network check, which sp.read needs because
        // onOptionsItemSelected calls it directly on the UI thread.
        StrictMode.setThreadPolicy(policy);
        // Speiseplanklasse (Variable sp) initialisieren
        sp = new speisePlanReader();
        // Vertretungsplanklasse (Variable vp) initialisieren
        vp = new vPlanReader();

        // InfoDialog
        AlertDialog.Builder info = new AlertDialog.Builder(this);
        info.setTitle("Archi-APP");
        info.setMessage("Diese APP wurde im Rahmen des Unterrichts vom Informatik Grundkurs des Beispielgymnasiums entwickelt. \n\nAktuelle Version: 1.01 vom Mai 2016.");
        // Not cancelable, so the dialog closes only through the OK button.
        info.setCancelable(false);
        info.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        infoDialog = info.create();
    }

    @Override
    protected void onDestroy() {
        // Dialoge schließen, damit ihre Fenster nicht verwaist zurückbleiben
        pd.dismiss();
        // Both fields are assigned in onCreate, which always runs before onDestroy, so neither is
        // null here.
        infoDialog.dismiss();
        super.onDestroy();
    }

    public class MyWebViewClient extends WebViewClient {
        // Druck auf einen Link: im Blog und in den Vertretungsplänen im externen Browser öffnen,
        // sonst innerhalb der APP laden
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Example: with angezeigt == 2 a tapped link starts an ACTION_VIEW intent, while with
            // 0, 4 or 5 to 8 the link opens inside wv.
            if(!(angezeigt == blog || angezeigt == vertretungHeute || angezeigt==vertretungMorgen)) {
                // innerhalb laden
                view.loadUrl(url);
            } else {
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            // Returning true tells the WebView the app has handled the URL, so it does not load it
            // again; that is why the in-app branch calls view.loadUrl itself.
            return true;
        }

        /**
         * Wenn die Seite geladen ist, so werden Ladezustandanzeigen beendet.
         * @param view WebView
         * @param url String Webadresse
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // hide rather than dismiss keeps the same dialog object for the next onPageStarted.
            pd.hide();
        }

        /**
         * Wenn eine Seite geladen wird, so blendet sich eine Ladezustandanzeige ein.
         * @param view WebView
         * @param url String Webadresse
         * @param favicon Bitmap
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pd.show();
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Liefert wahr bzw. true, wenn Netzverbindung vorliegt.
     * @return boolean
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check has to
        // come before isConnected.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Erstellung des Menüs
     * @param m Menu
     * @return boolean wahr, wenn Menü angezeigt werden soll
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        MenuInflater ml = getMenuInflater();
        ml.inflate(R.menu.meinmenue, m);
        return super.onCreateOptionsMenu(m);
    }

    /**
     * auswählen der anzuzeigenden Seite
     * @param item gewählter Menüeintrag
     * @return Ergebnis der Oberklasse
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.miTerminplan:
                setTitle("Archi - Termine");
                angezeigt = termin;
                loadUrl(adresse[angezeigt]);
                break;
            // The title changes now, but angezeigt changes only when a popup item is clicked.
            // Closing the popup without a choice therefore keeps the previous page and its link
            // rule.
            case R.id.miFahrplanmonitor:
                setTitle("Archi - Fahrplanmonitor");
                // welche Haltestelle interessiert? Dann reagieren
                welcheHaltestelle();
                break;
            case R.id.miVertretungHeute:
                setTitle("Archi - Vertretungen (aktuell)");
                angezeigt = vertretungHeute;
                
                loadUrl(adresse[angezeigt]);
                break;
            case R.id.miVertretungMorgen:
                setTitle("Archi - Vertretungen (morgen)");
                angezeigt = vertretungMorgen;
                loadUrl(adresse[angezeigt]);
                break;
            case R.id.miSpeiseplan:
                setTitle("Archi - Speiseplan");
                angezeigt = mensa;
                // Ansicht setzen
                try {
                    // try catch, um fehlerbehaftet auf Eingaben zu reagieren
                    wv.loadDataWithBaseURL(null, sp.read(adresse[angezeigt]), "text/html", "utf-8", null);
                } catch (IOException ex) {
                    // The error text replaces the view but leaves angezeigt at mensa, so tapped
                    // links still open inside the app.
                    String summary = "<html><head></head><body>Fehler beim Parsen des Speiseplanes</body></html>";
                    wv.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
                    ex.printStackTrace();
                }
                // This check runs after the read, so when offline the read's result is overwritten
                // by the notice.
                if (!isNetworkAvailable()) // ohne Netz -> Info!
                {
                    String summary = "<html><head></head><body>Leider besteht keine (ausreichend schnelle) Internetverbindung.</body></html>";
                    wv.loadDataWithBaseURL( null, summary, "text/html", "utf-8", null );
                }
                break;
            case R.id.miBlog:
                setTitle("Archi - Blog");
                angezeigt = blog;
                loadUrl(adresse[angezeigt]);
                break;
            // Reload keeps angezeigt and the title unchanged and acts on whatever wv currently
            // holds.
            case R.id.miAktualisieren:
                // die Seite neu laden (z.B. wenn aktueller Vertretungsplan oder Speiseplan ansteht)
                wv.reload();
                break;
            case R.id.miInfo:
                // Dialog
                infoDialog.show();
		break;
        }
        // Every branch falls through to the superclass, and its result is returned for handled and
        // unhandled items alike.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Auswahl innerhalb der Haltestellen-Auswahl mit der Abfrage nach der gewählten Haltestelle
     */
    protected void welcheHaltestelle()
    {
        // Stelle das RelativeLayout dar.
        RelativeLayout rl = findViewById(R.id.rl);

        // Referenz auf das Popup-Menu Element. Objekt und xml
        PopupMenu mbus = new PopupMenu(this, rl);
        // The popup is anchored to the layout rl and filled from the menubus resource.
        mbus.inflate(R.menu.menubus);

        mbus.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.miBusArchi: // Klick auf Sollador
                        angezeigt = bus_sollador;
                        break;
                    case R.id.miBusHansaplatz: // Klick auf Hansaplatz
                        angezeigt = bus_hansaplatz;
                        break;
                    case R.id.miBusHansa: // Klick auf Hansa-Realschule
                        angezeigt = bus_hansarealschule;
                        break;
                    case R.id.miBusBahnhof: // Klick auf Bahnhof
                        angezeigt = bus_bahnhof;
                        break;
                    // Any unexpected item falls back to the first stop monitor, so angezeigt
                    // always indexes a URL in adresse.
                    default: // Standard: Sollador
                        angezeigt = bus_sollador;
                        break;
                }
                loadUrl( adresse[angezeigt] );
                // Returning false reports the click as not consumed; the page has already been
                // switched by this point.
                return false;
            }
        });
        mbus.show();
    }

}
