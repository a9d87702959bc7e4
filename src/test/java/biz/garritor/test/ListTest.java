package biz.garritor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    @After public void serverUp() { System.clearProperty("standin.down"); System.clearProperty("standin.telemetry"); System.clearProperty("standin.overlay"); }

    private static void inOrder(String screen, String... parts) {
        int at = -1;
        for (String part : parts) { int next = screen.indexOf(part, at + 1); assertTrue(part + " after " + at + " in\n" + screen, next > at); at = next; }
    }

    @Test public void sectionsWithFeaturedFirstAndOverrides() {
        MainActivity a = App.started();
        String screen = App.texts(a);
        inOrder(screen, "DESTACADOS", "Lakers vs Celtics", "LIGAS PRINCIPALES", "Real Madrid vs Barcelona", "MÁS PARTIDOS", "Verstappen");
        assertTrue(screen, screen.contains("Atlético de Madrid vs Sevilla") && screen.contains("6 PARTIDOS"));
        assertFalse(screen, screen.contains("Juventus") || screen.contains("eSoccer") || screen.contains("Alcaraz"));
        App.click(a, "Atlético de Madrid vs Sevilla");
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        screen = App.texts(a);
        assertTrue(screen, screen.contains("Gol Directo") && screen.contains("LALIGA"));
        assertFalse(screen, screen.contains("Canal 205"));
    }

    @Test public void filtersSearchLeagueBarAndFavourites() {
        MainActivity a = App.started();
        App.click(a, "En directo");
        String screen = App.texts(a);
        assertTrue(screen, screen.contains("Real Madrid vs") && screen.contains("Lakers vs"));
        assertFalse(screen, screen.contains("Arsenal vs"));
        App.click(a, "Próximos");
        screen = App.texts(a);
        assertTrue(screen, screen.contains("Arsenal vs") && !screen.contains("Lakers vs"));
        App.click(a, "Todos");
        inOrder(App.texts(a), "⚽ LaLiga", "⚽ Premier League");
        App.click(a, "⚽ Premier League");
        screen = App.texts(a);
        assertTrue(screen, screen.contains("Arsenal vs") && !screen.contains("Real Madrid vs"));
        App.click(a, "⚽ Todas las ligas");
        App.first(a.getWindow().getDecorView(), EditText.class).setText("boca");
        App.idle(300);
        screen = App.texts(a);
        assertTrue(screen, screen.contains("Boca Juniors") && !screen.contains("Arsenal vs"));
        App.first(a.getWindow().getDecorView(), EditText.class).setText("");
        App.click(a, "☆");
        App.click(a, "★  Favoritos");
        screen = App.texts(a);
        assertTrue(screen, screen.contains("TUS FAVORITOS · 1 PARTIDO") && screen.contains("Lakers vs"));
    }

    @Test public void refreshKeepsTheSavedListWhenTheFeedIsDown() {
        MainActivity a = App.started();
        System.setProperty("standin.down", "strong8ksports.top/api/matches.json");
        App.click(a, "↻");
        App.idle(2000);
        String screen = App.texts(a);
        assertTrue(screen, screen.contains("GUARDADO") && screen.contains("Real Madrid vs"));
    }

    @Test public void refreshThatFinishesBehindAnOpenChannelOrMatchShowsOnReturn() throws Exception {
        MainActivity a = App.started();
        App.click(a, "Real Madrid vs");
        App.answer(DialogInterface.BUTTON_POSITIVE); // the live pass opens the next ones at once
        App.click(a, "‹  PARTIDOS");
        App.click(a, "▣  Canales");
        App.idle(2000);
        App.overlay(new String[] {"strong8ksports.top/api/matches.json", "Arsenal vs Chelsea", "Arsenal vs Tottenham"},
                new String[] {"envivo.evaulthub.com/api/channels.json", "Noticias 24", "Noticias 25"});
        App.tap(a, "↻");
        App.tap(a, "Gol Directo");
        App.idle(2000);
        App.click(a, "‹  CANALES");
        assertTrue(App.texts(a), App.texts(a).contains("Noticias 25"));
        App.click(a, "◉  Partidos");
        App.tap(a, "↻");
        App.tap(a, "Real Madrid vs");
        App.idle(2000);
        App.click(a, "‹  PARTIDOS");
        assertTrue(App.texts(a), App.texts(a).contains("Arsenal vs Tottenham"));
    }

    @Test public void feedDownWithNothingSavedShowsTheError() {
        System.setProperty("standin.down", "strong8ksports.top/api/matches.json");
        String screen = App.texts(App.started());
        assertTrue(screen, screen.contains("No se pudieron cargar los partidos. Pulsa actualizar."));
    }

    @Test public void languageSwitch() {
        MainActivity a = App.started();
        App.click(a, "ES  /  EN");
        String screen = App.texts(a);
        assertTrue(screen, screen.contains("Matches") && screen.contains("Upcoming") && screen.contains("FEATURED"));
        App.click(a, "EN  /  ES");
        assertTrue(App.texts(a).contains("Próximos"));
    }

    @Test public void channelsTab() {
        MainActivity a = App.started();
        App.click(a, "▣  Canales");
        App.idle(2000);
        String screen = App.texts(a);
        assertTrue(screen, screen.contains("80 DE 85 CANALES · LISTA SIN ACTUALIZAR"));
        assertEquals(screen, screen.indexOf("\nESPN"), screen.lastIndexOf("\nESPN"));
        assertFalse(screen, screen.contains("Radio Test") || screen.contains("Canal Oculto"));
        App.click(a, "Mostrar más");
        assertTrue(App.texts(a).contains("\n85 CANALES"));
        Spinner categories = App.first(a.getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < categories.getCount(); i++) if (categories.getItemAtPosition(i).toString().startsWith("Películas")) categories.setSelection(i);
        App.idle(300);
        screen = App.texts(a);
        assertTrue(screen, screen.contains("Cine Plus") && !screen.contains("Canal Local"));
    }

    @Test public void telemetryEventsReachTheLog() throws Exception {
        File log = File.createTempFile("telemetry", ".log");
        System.setProperty("standin.telemetry", log.getPath());
        MainActivity a = App.started();
        App.click(a, "Real Madrid vs");
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        App.idle(3000);
        String events = Files.readString(log.toPath());
        assertTrue(events, events.contains("\"app\"") && events.contains("\"open\""));
        assertTrue(events, events.contains("\"match\"") && events.contains("\"view\"") && events.contains("m1"));
    }
}
