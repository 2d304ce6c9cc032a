package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelritec.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stub.ApiStub;

/**
 * The start: the host's part, not a test. Robolectric plays the phone and starts the app's
 * launcher, MainActivity, against the stand-in server from stubs/; it prints the texts the first
 * screen shows and draws it to target/start.png. Run: mvn -q test-compile exec:exec
 */
public final class Start {
    public static void main(String[] args) {
        // The phone runs in Robolectric's own class loader, so the folder goes by a property.
        System.setProperty("start.out", args.length > 0 ? args[0] : "target");
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @org.junit.BeforeClass
        public static void server() {
            // Retrofit hands its callbacks to the main thread only on "Dalvik".
            System.setProperty("java.vm.name", "Dalvik");
            System.setProperty("pelritec.base_url", new ApiStub().start());
        }

        @Test
        public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            long end = System.currentTimeMillis() + 10_000;
            List<String> texts = texts(root, new ArrayList<>());
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                List<String> now = texts(root, new ArrayList<>());
                if (now.size() > texts.size() + 3) {
                    texts = now;
                    break;
                }
                texts = now;
            }
            ShadowLooper.idleMainLooper();
            texts = texts(root, new ArrayList<>());
            System.out.println("== first screen ==");
            texts.forEach(t -> System.out.println("  " + t));

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.out"), "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== drawn to " + png.getAbsolutePath() + " ==");
        }

        private static List<String> texts(View v, List<String> out) {
            if (v.getVisibility() != View.VISIBLE) return out;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
            }
            return out;
        }
    }
}
