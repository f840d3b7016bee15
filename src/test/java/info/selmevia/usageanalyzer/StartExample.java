/*
 * Renders the main screen after a launcher start and writes it out as a PNG, printing the title
 * and tab titles alongside.
 */
package info.selmevia.usageanalyzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test (no Surefire pattern matches its name): `mvn -B -ntp test -Dtest=StartExample`
 * starts the app as the launcher does, prints what the main screen shows and saves a screenshot
 * to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        System.out.println("Main screen: " + main.getTitle() + "\nTabs: " + StartTest.tabTitles(main));
        View root = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() paint real pixels. The qualifiers give a 360x640dp
        // screen at xhdpi (2x), so the bitmap is about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
