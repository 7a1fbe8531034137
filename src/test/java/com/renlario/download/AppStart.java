/*
 * Produces a report rather than checks, since nothing is asserted beyond the harness's own waits.
 * Thumbnails are awaited before any printing or drawing, so the saved picture includes them.
 */
package com.renlario.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlario.mzy.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: MainActivity under Robolectric against the stand-in server; the query given with
 * -Dquery is typed into the search field and searched, then the screen is printed and saved as
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        // Without -Dquery the search is for "Tarkan".
        CardAdapter adapter = search(activity, System.getProperty("query", "Tarkan"));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final ImageView thumb = (ImageView) card(activity, i, R.id.imageView);
            // card lays the list out first, so each position has a view holder; pumping goes on
            // until the loaded thumbnail is set on it.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return thumb.getDrawable() != null;
                }
            });
        }
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            StringBuilder line = new StringBuilder("Card " + (i + 1) + ":");
            for (int id : new int[]{R.id.textView, R.id.textView2, R.id.duration, R.id.button_001, R.id.button_002, R.id.button_003, R.id.button_004}) {
                View view = card(activity, i, id);
                // Views absent from a card layout are skipped; found ones are cast to TextView,
                // which the buttons extend.
                if (view != null)
                    line.append(" [").append(((TextView) view).getText()).append(']');
            }
            System.out.println(line);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view has no real screen here, so it is measured and laid out at 1080 by 1920
        // before being drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
