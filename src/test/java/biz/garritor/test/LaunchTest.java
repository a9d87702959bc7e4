package biz.garritor.test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void splashGivesWayToTheMatchList() {
        MainActivity a = App.launch();
        assertTrue(App.texts(a).contains("GARRITOR"));
        App.idle(5000);
        String screen = App.texts(a);
        assertFalse(screen, screen.contains("DEPORTES EN DIRECTO"));
        assertTrue(screen, screen.contains("Partidos") && screen.contains("Canales"));
    }
}
