/*
 * Downloads a web page and returns its content as one string. read opens an HttpURLConnection and
 * readStream joins all lines. Any failure is caught in read, which then returns a fixed message
 * instead of throwing.
 */
package de.sollador.marcus.kalendertest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class vPlanReader {

    // Auslesen einer Seite als Text
    public String read(String pWeb) throws IOException {

        String fertig;

        try {
            // Seite öffnen
            URL myUrl = new URL(pWeb);
            HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();

            // Empfangen (komplettes Dokument als String ausgeben)
            fertig = readStream(con.getInputStream());

        } catch (Exception e) {
            // sonst Fehlertext setzen (Verbindungsfehler)
            e.printStackTrace();
            // The text is returned in place of page content, so callers receive a String either
            // way and cannot tell an error apart from a page by type.
            fertig = "Beim Auswerten der Daten ist leider ein Fehler aufgetreten. Bitte informieren Sie sich auf unserer Homepage über den aktuellen Speiseplan.";
        }

        return fertig;
    }

    private static String readStream(InputStream in) throws IOException {

        StringBuilder sb = new StringBuilder();

        // HTTP-Anfrage auswerten
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks and none are added back, so consecutive lines are
                // joined directly.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return sb.toString();
    }
}
