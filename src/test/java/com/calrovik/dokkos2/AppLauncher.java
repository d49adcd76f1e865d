package com.calrovik.dokkos2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: `mvn test -Dtest=AppLauncher`. Its name keeps it
 * out of the normal test run; the tests use start() to join the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Does the host's part: creates WifiService as Android would, hands its binder to
     * MainActivity's bindService (Robolectric binds a null one otherwise), and starts MainActivity.
     */
    public static ActivityController<MainActivity> start() {
        WifiService service = Robolectric.buildService(WifiService.class).create().get();
        // Must be set before setup(), because MainActivity binds while it is being set up.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), WifiService.class), service.onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup posted to the main looper, such as the bind's connection callback, so
        // wifiService is set when start() returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launch() throws Exception {
        MainActivity main = start().get();
        System.out.println(main.txtInfos.getText());
        for (int i = 0; i < main.layoutDevice.getChildCount(); i++) {
            // Each row of the device list is a CheckBox.
            CheckBox row = (CheckBox) main.layoutDevice.getChildAt(i);
            System.out.println((row.isChecked() ? "[x]" : "[ ]") + row.getText());
        }
        View screen = main.getWindow().getDecorView();
        // The screen holds real pixels only under NATIVE graphics mode; the size comes from the
        // laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under mvn.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
