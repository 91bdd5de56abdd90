/*
 * Builds ArchiApp through Robolectric's full lifecycle and prints the title and the last URL
 * loaded, without asserting anything, as a quick look at startup run on its own.
 */
package de.sollador.marcus.kalendertest;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start der APP: ArchiApp wie vom Launcher gebaut (unter Robolectric) und was der Bildschirm zeigt.
 * Aufruf: mvn test -Dtest=ArchiStart
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiStart {

    @Test
    public void starten() {
        ArchiApp app = Robolectric.buildActivity(ArchiApp.class).setup().get();
        System.out.println("Titel: " + app.getTitle());
        // Prints null when startup showed generated text instead, as happens offline.
        System.out.println("WebView lädt: " + shadowOf(app.wv).getLastLoadedUrl());
    }
}
