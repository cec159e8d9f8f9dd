/*
 * Launches one screen through Host, then prints its action bar title, the two text lines of each
 * list row laid out, and the current track title and times. It draws the window's decor view into
 * an ARGB bitmap, writes it as a PNG under target, closes the host, and finally asserts that the
 * list showed at least one row.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would (the manifest's launcher activity, or the screen named by -Dscreen=...),
 * prints what its window shows and draws it to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        final Host host = new Host();
        // The system property is null when -Dscreen is not given.
        final Activity activity = host.launch(System.getProperty("screen")).controller.get();
        final String name = activity.getClass().getSimpleName();
        final StringBuilder out = new StringBuilder("Screen " + name + ": " + activity.getActionBar().getTitle() + "\n");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out in the window, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            final ViewGroup row = (ViewGroup) list.getChildAt(i);
            out.append("  ").append(i + 1).append(". ").append(text(row, android.R.id.text1))
                    .append(" - ").append(text(row, android.R.id.text2)).append('\n');
        }
        out.append("Track: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');

        final View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp
        // qualifiers.
        final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        final String file = "target/screen-" + name + ".png";
        try (OutputStream png = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.print(out.append("Picture: ").append(file).append('\n'));
        // The host is closed before the assertion, so a failing assertion does not leave it open.
        host.close();
        assertTrue(list.getChildCount() > 0);
    }

    private static CharSequence text(Object parent, int id)
    {
        // Activity and View share no findViewById type, hence the branch; the cast to TextView
        // fails if the id names another kind of view.
        final View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
