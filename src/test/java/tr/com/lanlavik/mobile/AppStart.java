package tr.com.lanlavik.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: MainActivity launched under Robolectric with the stand-in store
 * running, printing what its first screen shows once the catalogue has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void run() throws Exception {
        Store.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.await(() -> Screen.find(activity, "Katalog yükleniyor…") == null);
        System.out.println("---- MainActivity ----\n" + Screen.text(activity) + "\n----------------------");
    }
}
