/*
 * Tests the Speiseplan page of ArchiApp and vPlanReader against a local HttpServer. Each test
 * calls bedienen once with a status and a body. bedienen also makes that server the JVM's HTTP
 * proxy, so requests to the unchanged addresses in ArchiApp.adresse reach it, and it returns the
 * server's own URL for direct calls. aufraeumen then stops the server and puts back the proxy
 * properties captured when the instance was created.
 */
package de.sollador.marcus.kalendertest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Speiseplan und vPlanReader: Seiten von einem kleinen HTTP-Server auf 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class LeserTest {

    /**
     * Prefix that both the Speiseplan page and vPlanReader produce when a page cannot be read, for
     * example on a 404.
     */
    static final String FEHLERTEXT = "Beim Auswerten der Daten ist leider ein Fehler aufgetreten.";

    private HttpServer server;
    /**
     * Captured when the instance is created, before bedienen changes them; JUnit creates a new
     * instance for each test method.
     */
    private final String alterProxyHost = System.getProperty("http.proxyHost");
    private final String alterProxyPort = System.getProperty("http.proxyPort");

    // jede Anfrage mit status und seite beantworten; der Server ist zugleich Proxy der JVM,
    // damit die Adressen in ArchiApp.adresse bleiben, wie sie sind
    private String bedienen(int status, String seite) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so direct and proxied requests all get the same
        // status and body.
        server.createContext("/", t -> {
            // The length is counted in UTF-8 bytes, not characters, so umlauts still match
            // Content-Length.
            byte[] inhalt = seite.getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(status, inhalt.length);
            t.getResponseBody().write(inhalt);
            t.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        // From here on, any HTTP request that honours these properties goes to this server,
        // whatever its host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        return "http://127.0.0.1:" + port + "/";
    }

    @After
    public void aufraeumen() {
        // server is null when a test failed before bedienen ran; stop(0) closes without waiting.
        if (server != null) server.stop(0);
        wiederherstellen("http.proxyHost", alterProxyHost);
        wiederherstellen("http.proxyPort", alterProxyPort);
    }

    private static void wiederherstellen(String name, String wert) {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (wert == null) System.clearProperty(name);
        else System.setProperty(name, wert);
    }

    @Test
    public void speiseplanZeigtTageMitSpeisen() throws IOException {
        // A header row names the columns, and two day rows follow; one cell spans a newline and
        // another holds the &amp; entity.
        bedienen(200, "<html><body>\n"
                + "<h1>Speiseplan 14.12.2026</h1>\n"
                + "<table>\n<tbody>\n<tr>\n"
                + "<td style=\"width: 20%\">Tag</td>\n"
                + "<td style=\"width: 40%\">Essen 1</td>\n"
                + "<td style=\"width: 40%\">Essen 2</td>\n"
                + "</tr>\n<tr>\n"
                + "<td style=\"width: 20%\">Montag</td>\n"
                + "<td style=\"width: 40%\">Nudeln mit\n Tomatensauce</td>\n"
                + "<td style=\"width: 40%\">Fisch &amp; Chips</td>\n"
                + "</tr>\n<tr>\n"
                + "<td style=\"width: 20%\">Dienstag</td>\n"
                + "<td style=\"width: 40%\">Reis</td>\n"
                + "<td style=\"width: 40%\">Salat</td>\n"
                + "</tr>\n</tbody>\n</table>\n</body></html>\n");
        ArchiApp app = ArchiAppTest.starten();
        shadowOf(app).clickMenuItem(R.id.miSpeiseplan);
        assertEquals("Archi - Speiseplan", app.getTitle().toString());
        String html = ArchiAppTest.geladenerText(app);
        // The page's h1 heading comes out as h4.
        assertTrue(html, html.contains("<h4>Speiseplan 14.12.2026"));
        // Each day becomes a list item with a nested list, and the header cells become italic
        // labels. The newline plus space inside the cell collapses to one space, and &amp; stays
        // as an entity.
        assertTrue(html, html.contains("<li>Montag<ul><li><i>Essen 1</i><br>Nudeln mit Tomatensauce"
                + "<li><i>Essen 2</i><br>Fisch &amp; Chips</ul>"));
        assertTrue(html, html.contains("<li>Dienstag<ul><li><i>Essen 1</i><br>Reis<li><i>Essen 2</i><br>Salat</ul>"));
    }

    @Test
    public void speiseplanUnlesbarOderOhneNetz() throws IOException {
        bedienen(404, "nicht gefunden");
        ArchiApp app = ArchiAppTest.starten();
        shadowOf(app).clickMenuItem(R.id.miSpeiseplan);
        // A 404 makes the page show the error text rather than an empty plan.
        assertTrue(ArchiAppTest.geladenerText(app).startsWith(FEHLERTEXT));

        // Connectivity is checked again on every menu click, so cutting the network after start
        // switches this click to the offline hint.
        ArchiAppTest.netzAus();
        shadowOf(app).clickMenuItem(R.id.miSpeiseplan);
        assertTrue(ArchiAppTest.geladenerText(app).contains("keine (ausreichend schnelle) Internetverbindung"));
    }

    @Test
    public void vPlanReaderLiefertSeiteAlsEineZeile() throws IOException {
        String adresse = bedienen(200, "<html>\n<body>\nVertretungen\n</body>\n</html>\n");
        // The lines are joined with no separator, which turns six lines into one string with no
        // newline left.
        assertEquals("<html><body>Vertretungen</body></html>", new vPlanReader().read(adresse));
    }

    @Test
    public void vPlanReaderUnlesbareSeiteGibtFehlertext() throws IOException {
        String adresse = bedienen(404, "nicht gefunden");
        // A 404 yields a string starting with the error text, and read throws no exception.
        assertTrue(new vPlanReader().read(adresse).startsWith(FEHLERTEXT));
    }
}
