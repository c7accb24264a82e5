package headunit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.tormetix.store.MainActivity;

/**
 * The start command: runs the store in its host, Robolectric, on a head unit's screen with the
 * stand-ins of the head unit, lets it load the catalog and writes what it shows to a PNG.
 * mvn -q test -Dtest=StartStore
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartStore {
    @Test public void start() throws Exception {
        HeadUnit.server();
        HeadUnit.providers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        HeadUnit.until(() -> HeadUnit.find(screen, "Каталог проверен") != null
            || HeadUnit.find(screen, "Требуется внимание") != null);
        File png = new File(HeadUnit.DIR, "store.png");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("The store's screen: " + png.getAbsolutePath());
    }
}
