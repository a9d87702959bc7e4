package biz.garritor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static MainActivity open(boolean channel, String label) {
        MainActivity a = App.started();
        if (channel) { App.click(a, "▣  Canales"); App.idle(2000); }
        App.click(a, label);
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        return a;
    }

    private static String waitFor(MainActivity a, String text) {
        for (int i = 0; i < 50 && !App.texts(a).contains(text); i++) App.idle(200);
        String screen = App.texts(a);
        assertTrue(text + " in\n" + screen, screen.contains(text));
        return screen;
    }

    @Test public void matchScreenRelatedMatchesAndBack() {
        MainActivity a = open(false, "Real Madrid vs");
        String screen = waitFor(a, "Partidos relacionados");
        assertTrue(screen, screen.contains("Fuente 1 · ES") && screen.contains("Fuente 2 · ES") && screen.contains("Canal 301"));
        assertFalse(screen, screen.contains("Arsenal vs"));
        App.click(a, "Atlético de Madrid vs Sevilla   ›");
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        waitFor(a, "Gol Directo");
        App.click(a, "‹  PARTIDOS");
        waitFor(a, "LIGAS PRINCIPALES");
    }

    @Test public void matchSourcePlaysAndAnAddressOffTheStreamHostIsRefused() {
        MainActivity a = open(false, "Real Madrid vs");
        waitFor(a, "Reproduciendo · Fuente 1 · ES");
        App.click(a, "Fuente 2 · ES");
        waitFor(a, "Fuente no disponible. Prueba otra.");
    }

    @Test public void matchChannelSourceMovesToTheNextAddressOnError() {
        MainActivity a = open(false, "Real Madrid vs");
        App.click(a, "Canal 301");
        waitFor(a, "Reproduciendo · Canal 301");
    }

    @Test public void channelServersFailOverWithFailedMarks() {
        MainActivity a = open(true, "ESPN");
        String screen = waitFor(a, "Servidor 2 · Reproduciendo");
        assertTrue(screen, screen.contains("Servidor 1 · Falló"));
        assertFalse(screen, screen.contains("Externo") || screen.contains("DASH"));
    }

    @Test public void directChannelsPlayAsHlsAndDash() {
        MainActivity a = open(true, "Gol Directo");
        waitFor(a, "Reproduciendo");
        App.click(a, "‹  CANALES");
        App.idle(1000);
        App.click(a, "Gol DASH");
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        waitFor(a, "Reproduciendo");
    }

    @Test public void volumeBrightnessFullscreenAndBack() {
        MainActivity a = open(false, "Real Madrid vs");
        waitFor(a, "Reproduciendo");
        SeekBar volume = App.first(a.getWindow().getDecorView(), SeekBar.class);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar brightness = App.first((View) App.find(a.getWindow().getDecorView(), "BRILLO").getParent(), SeekBar.class);
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 50, true);
        assertEquals(.5f, a.getWindow().getAttributes().screenBrightness, .001f);
        PlayerView view = App.first(a.getWindow().getDecorView(), PlayerView.class);
        ViewParent inPage = view.getParent();
        view.findViewById(androidx.media3.ui.R.id.exo_fullscreen).performClick();
        assertNotSame(inPage, view.getParent());
        a.onBackPressed();
        assertSame(inPage, view.getParent());
        a.onBackPressed();
        waitFor(a, "LIGAS PRINCIPALES");
    }
}
