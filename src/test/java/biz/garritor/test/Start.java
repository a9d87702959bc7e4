/*
 * Runs as one Robolectric test on a 411×891 dp screen: App.launch gives the activity, App.idle
 * lets it run, and the decor view is then measured, laid out and drawn into a bitmap using native
 * graphics.
 */
package biz.garritor.test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: the host's part only. Launches the app against the stand-in server, prints the screen's texts and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = App.launch();
        // The wait comes from the system property start.ms, so -Dstart.ms=10000 waits ten seconds;
        // unset, it is 6000 ms.
        App.idle(Long.getLong("start.ms", 6000));
        System.out.println(App.texts(a));
        View screen = a.getWindow().getDecorView();
        // EXACTLY specs at the view's current size force a layout pass, so the children have
        // bounds before draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(image));
        // PNG ignores the quality of 100; the target folder must exist, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
