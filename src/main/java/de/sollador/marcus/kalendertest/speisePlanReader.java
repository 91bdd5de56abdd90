/*
 * Downloads the meal-plan page and rebuilds it as a small HTML list. read opens the connection and
 * passes the stream to readStream, which scans the page line by line with a mode counter. The
 * first h1 becomes the date heading, and the cells of the first table body are collected into a
 * grid; a cell may span several lines. The grid is then written out as nested lists, with every
 * text HTML-escaped. Any failure during download or parsing makes read return a fixed plain-text
 * message instead of throwing.
 */
package de.sollador.marcus.kalendertest;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class speisePlanReader {

    // Auslesen des Speiseplanes
    public String read(String pWeb) throws IOException {

        String fertig;

        try {
            // Seite öffnen
            URL myUrl = new URL(pWeb);
            HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();

            // Empfangen (komplettes Dokument als String ausgeben, das HTML-formatiert wird)
            fertig = readStream(con.getInputStream());

        } catch (Exception e) {
            // sonst Fehlertext setzen (Verbindungsfehler)
            e.printStackTrace();
            // The message is returned like a normal result, so the caller renders it as the page
            // and cannot tell it apart from a parsed plan by type.
            fertig = "Beim Auswerten der Daten ist leider ein Fehler aufgetreten. Bitte informieren Sie sich auf unserer Homepage über den aktuellen Speiseplan.";
        }

        return fertig;
    }

    private static String readStream(InputStream in) throws IOException {

        // daten[row][column]: row 0 holds the header cells and column 0 the day names, with room
        // for 5 rows of 6 cells.
        String[][] daten = new String[5][6];
        String datum = "";
        String zeile = "";
        int mode = 0;
        // datumOk makes sure that only the first h1 line is used as the date.
        boolean datumOk = false;

        int x = 0;
        int y = 0;

        StringBuilder sb = new StringBuilder();

        // HTTP-Anfrage auswerten
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {

                if (line.contains("<h1>") && !datumOk) {
                    // Datum
                    mode = 1;
                    datum = Html.fromHtml(line).toString();
                    datumOk = true;
                }

                if (line.contains("<tbody>"))
                    mode = 2;

                if (mode == 2 && line.contains("<tr>"))
                    mode = 3;

                // Tabellenzelle in einer Zeile
                if (mode == 3 && line.contains("<td style") && line.contains("</td>")) {
                    // A cell that opens and closes on one line is converted at once; Html.fromHtml
                    // strips the tags and decodes entities.
                    daten[y][x] = Html.fromHtml(line).toString();
                    x++;
                    zeile = "";
                }
                // Beginn einer mehrzeiligen Tabellenzelle
                else if (mode == 3 && line.contains("<td style")) {
                    // Lines of a multi-line cell are joined without separators until the closing
                    // line arrives.
                    zeile = zeile.concat(line);
                }
                // Ende einer mehrzeiligen Tabellenzelle
                else if (mode == 3 && line.contains("</td>")) {
                    zeile = zeile.concat(line);
                    daten[y][x] = Html.fromHtml(zeile).toString();
                    x++;
                    zeile = "";
                }

                // The end of a row moves on to the next grid row and resets the column to 0.
                if (mode == 3 && line.contains("</tr>")) {
                    y++;
                    x=0;
                }

                // mode 4 stops all further collection, so any later table rows are ignored.
                if (mode == 3 && line.contains("</tbody>"))
                    mode = 4;
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        sb.append("<html><head><title>Speiseplan</title><head><body>");

        sb.append("<h4>");
        sb.append(alsHtmlText(datum));
        sb.append("</h4>");

        sb.append("<ul style='font-size:small'>");

        // Rows 1 to 4 become the list items. Example: for row 2 and column 3, the item shows
        // header daten[0][3] in italics, then a line break, then daten[2][3].
        for (x= 1; x < 5; x++)
        {
            // Montag Dienstag ... usw.
            sb.append("<li>");
            sb.append(alsHtmlText(daten[x][0]));

            // Tabelle auslesen
            sb.append("<ul>");
            for (y = 1; y < 5; y++)
            {
                if (daten[y][x] != null && y == 0)
                {
                    sb.append("<li>");
                    sb.append(alsHtmlText(daten[y][x]));
                    sb.append("<ul>");
                }
                else if (daten[x][y] != null)
                {
                    // Speisen (Beilagen usw.)
                    sb.append("<li><i>");
                    sb.append(alsHtmlText(daten[0][y]));
                    sb.append("</i>");
                    sb.append("<br>");
                    sb.append(alsHtmlText(daten[x][y]));
                }

                if (daten[y][x] != null) {
                    Log.d("gefunden:", daten[y][x]);
                }
            }
            sb.append("</ul>");
        }
        sb.append("</ul> ");



        sb.append("</body></html>");

        return sb.toString();
    }

    // Text für die Ausgabe in HTML maskieren
    private static String alsHtmlText(String text) {
        // Cells the page never filled stay null and become empty text; htmlEncode escapes
        // characters such as < and &, so cell text cannot add markup.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
