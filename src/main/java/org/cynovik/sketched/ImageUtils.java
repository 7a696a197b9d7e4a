/*
 * Helpers that turn Android bitmaps and drawable resources into IntArrayImage pixel arrays for the
 * native effects, with one ARGB int per pixel.
 */
package org.cynovik.sketched;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageUtils
{
    public static IntArrayImage loadFromBitmap(Bitmap b)
    {
        Log.i("org.cynovik.sketched", "LOADING IMAGE OF SIZE " + b.getWidth() + "x"
                + b.getHeight());
        // The stride equals the width, so row y starts at index y*width. A 640x480 bitmap fills
        // 307200 ints.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new IntArrayImage(pixels, b.getWidth(), b
                .getHeight());
    }
    
    public static IntArrayImage loadFromResource(Context context, int resource)
    {
        IntArrayImage img;
        // Both -1 and 0 mean no resource. Instead of decoding, a 0x0 image with an empty array is
        // returned, and EmbossEffect relies on this for plain paper.
        if(resource != -1 && resource != 0)
        {
            Log.i("org.cynovik.sketched", "LOADING IMAGE FOR RESOURCE " + resource
                    + " IN CONTEXT " + context);
            img = loadFromBitmap(BitmapFactory.decodeResource(context.getResources(),
                    resource));
        }
        else
        {
            img = new IntArrayImage(new int[0], 0, 0);
        }
        return img;
    }
}
