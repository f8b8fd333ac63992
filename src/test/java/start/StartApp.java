/*
 * Starts the content and Instagram servers, writes a remote-config file and sets the system
 * properties that point the app at both, then launches MainActivity. It polls the main looper for
 * about ten seconds until the sticker list's adapter has items, then prints the title, the tab
 * names and the visible pack names. It draws the decor view into a bitmap and saves it as a PNG.
 * If the list never fills, it still prints and saves whatever is on screen.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import standin.ContentServer;
import standin.InstaServer;

/**
 * The README's start command: runs the stand-ins of stubs/ on 127.0.0.1, launches MainActivity under
 * Robolectric, waits for the main screen, prints what it shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer content = ContentServer.start("local-key");
        InstaServer insta = InstaServer.start();
        File config = content.writeRemoteConfig(File.createTempFile("remote-config", ".json"), Map.of());
        // Both properties are set before the activity is built, so they are in place when
        // MainActivity starts.
        System.setProperty("remoteconfig.file", config.getPath());
        System.setProperty("insta.host", insta.baseUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView packs = activity.findViewById(R.id.sticker_pack_list);
        // At most 200 rounds of 50 ms, about ten seconds; the list is looked up again each round
        // because it may not exist yet on the first pass.
        for (int i = 0; i < 200 && (packs == null || packs.getAdapter() == null || packs.getAdapter().getItemCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            packs = activity.findViewById(R.id.sticker_pack_list);
        }
        // One more idle after the loop lets rows bound by the last adapter update get laid out
        // before they are read.
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.titleText)).getText());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        // Only rows that are attached as children are printed, not every item in the adapter.
        for (int i = 0; packs != null && i < packs.getChildCount(); i++) {
            TextView name = packs.getChildAt(i).findViewById(R.id.sticker_pack_title);
            System.out.println("Sticker pack: " + name.getText());
        }
        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 together with the NATIVE graphics mode makes draw produce real pixels, sized
        // from the decor view laid out for the configured w411dp-h891dp-xxhdpi screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        content.stop();
        insta.stop();
    }
}
