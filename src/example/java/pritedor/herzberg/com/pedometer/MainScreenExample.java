package pritedor.herzberg.com.pedometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays Android's part and launches MainActivity_Pedometer as the launcher
 * would, then the texts that the main screen shows are printed and, with Robolectric's native
 * graphics, a picture of it is written to target/main-screen.png. Run it with:
 * mvn test -Dtest=MainScreenExample -Drobolectric.graphicsMode=NATIVE
 * (Robolectric has no native graphics for Linux on Arm: there, leave the last option out.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    @Test
    public void start() throws Exception {
        MainActivity_Pedometer activity = Robolectric.buildActivity(MainActivity_Pedometer.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No picture: it needs -Drobolectric.graphicsMode=NATIVE");
            return;
        }

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
