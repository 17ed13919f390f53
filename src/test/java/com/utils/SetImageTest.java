/*
 * Saves a 12 × 8 solid blue bitmap with MyImagePicker.saveImage and loads it back into an
 * ImageView through SetImage.setImage, passing only a slash and the saved file's name. It then
 * waits until a drawable appears and checks its size and its centre colour.
 */
package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.prinelio.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.prinelio.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetImageTest {
    @Test
    public void savedImageShowsByItsName() {
        // Registers Picasso's content provider under the app id plus '.com.squareup.picasso',
        // which is how Picasso obtains its context in a test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.prinelio.com.squareup.picasso");
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        String path = MyImagePicker.saveImage(bitmap);

        ImageView view = new ImageView(context);
        // Only '/' plus the file name is passed, not the full saved path.
        SetImage.setImage(context, "/" + new File(path).getName(), view, R.drawable.logout);
        // The load completes asynchronously, so the drawable is polled for.
        waitFor(() -> view.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(12, shown.getWidth());
        assertEquals(8, shown.getHeight());
        int pixel = shown.getPixel(6, 4);
        // The thresholds leave room for small colour changes during the save and load, while still
        // requiring a pixel that is clearly blue.
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
    }
}
