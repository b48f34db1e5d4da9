/*
 * Launches the app with TestSupport, lays out its window at 480 by 800, prints the toolbar title
 * and the text of each home button and drawer entry, then writes three PNGs. The first path comes
 * from the system property shot.file, defaulting to target/home.png, and the drawer and Choose
 * remote shots go in the same directory. The steps must run in order: the drawer shot needs the
 * drawer opened and the looper idled, and the last shot needs the menu click followed by closing
 * the drawer.
 */
package com.pelsalio.oriontv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric creates MainApplication and launches MainActivity as
 * Android does; this prints what the home screen shows and writes a PNG of it. Not part of the
 * test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch();
        View decor = TestSupport.layOut(activity, 480, 800);

        System.out.println("Toolbar title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText()
                + (activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE ? "" : " (toolbar hidden on home)"));
        System.out.println("Home buttons:");
        // Each id is a container, so words joins the texts of its children into one label.
        for (int id : new int[] {R.id.btn_layout_choose_remote, R.id.btn_layout_no_ads,
                R.id.btn_layout_remote_not_working, R.id.btn_layout_contact_us}) {
            System.out.println("  [" + words(activity.findViewById(id)) + "]");
        }
        System.out.println("Drawer entries:");
        for (int id : new int[] {R.id.menu_home, R.id.menu_choose_remote, R.id.menu_no_ads,
                R.id.menu_broken, R.id.menu_contact, R.id.menu_vibrate, R.id.menu_smart_state}) {
            View entry = activity.findViewById(id);
            System.out.println("  " + words(entry) + (entry.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }

        // Made absolute so getParentFile is not null for a bare file name such as "home.png".
        File out = new File(System.getProperty("shot.file", "target/home.png")).getAbsoluteFile();
        shoot(decor, out);
        System.out.println("Screenshot of the home screen: " + out);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation lets a single idle settle the drawer before the next layout.
        drawer.openDrawer(activity.findViewById(R.id.nav_view), false);
        TestSupport.idle();
        File drawerOut = new File(out.getParentFile(), "drawer.png");
        // Laid out again because opening the drawer changed what the window holds.
        shoot(TestSupport.layOut(activity, 480, 800), drawerOut);
        System.out.println("Screenshot with the drawer open: " + drawerOut);

        activity.findViewById(R.id.menu_choose_remote).performClick();
        drawer.closeDrawer(activity.findViewById(R.id.nav_view), false);
        TestSupport.idle();
        File chooseOut = new File(out.getParentFile(), "choose_remote.png");
        shoot(TestSupport.layOut(activity, 480, 800), chooseOut);
        System.out.println("Screenshot of Choose remote (with the toolbar): " + chooseOut);
    }

    /**
     * Needs a view that has been laid out: with zero width or height Bitmap.createBitmap throws.
     * The quality argument does not matter for lossless PNG.
     */
    private static void shoot(View decor, File out) throws Exception {
        out.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /**
     * Walks the view tree depth first and joins non-empty texts with single spaces; a group
     * holding TextView "Contact", an ImageView and TextView "us" gives "Contact us", and a view
     * that is neither text nor group gives "".
     */
    private static String words(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = words(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() == 0 ? "" : " ").append(child);
                }
            }
        }
        return text.toString();
    }
}
