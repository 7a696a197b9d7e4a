/*
 * Starts the activity through Robolectric with a chosen number of cameras, reads its preferences
 * and the bitmap it shows, and makes the two-half picture as pixels or as a JPEG. perform and
 * withDefaults run an effect outside the activity, so tests can compare its output with what the
 * activity shows.
 */
package org.cynovik.sketched;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Starts SketchedActivity as the host does, and makes the pictures the tests feed it.
 */
final class Sketched
{
    static final int WIDTH = 16;
    static final int HEIGHT = 16;
    
    static ActivityController<SketchedActivity> start(int cameras)
    {
        // Camera ids run from 0 to cameras - 1.
        for(int i = 0; i < cameras; i++)
        {
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        }
        ActivityController<SketchedActivity> controller = Robolectric.buildActivity(
                SketchedActivity.class).setup();
        idle();
        return controller;
    }
    
    /**
     * The activity's own preferences, as getPreferences names them.
     */
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SketchedActivity",
                Context.MODE_PRIVATE);
    }
    
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    /**
     * A dark brown left half and a light blue right half, so there are flat areas and one edge.
     */
    static int[] picture(int width, int height)
    {
        int[] pixels = new int[width * height];
        for(int i = 0; i < pixels.length; i++)
        {
            // i % width is the column: for width 16, columns 0 to 7 get 0xFF402010 and 8 to 15 get
            // 0xFFC0E0F0; an odd width puts the extra column in the light half.
            pixels[i] = i % width < width / 2 ? 0xFF402010 : 0xFFC0E0F0;
        }
        return pixels;
    }
    
    static byte[] jpeg(int width, int height)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(picture(width, height), width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
    
    /**
     * Gives each parameter its default, as the activity does for a fresh install.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static <E extends Effect> E withDefaults(E effect)
    {
        for(Parameter p : effect.getParameters())
        {
            // Raw types let each parameter's default pass through setParameterValue whatever its
            // value type.
            effect.setParameterValue(RuntimeEnvironment.getApplication(), p.name, p.defaultValue);
        }
        return effect;
    }
    
    static int[] perform(Effect effect, int[] pixels, int width, int height, boolean highQuality)
    {
        // The result goes to a new array of the input's length.
        int[] target = new int[pixels.length];
        effect.perform(RuntimeEnvironment.getApplication(), pixels, target, width, height,
                highQuality);
        return target;
    }
    
    static Bitmap shown(SketchedActivity activity)
    {
        // Expects the image view to hold a BitmapDrawable; the cast fails otherwise.
        return ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
    }
    
    static int[] pixels(Bitmap b)
    {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        // The stride equals the width, so rows are packed with no gaps.
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pixels;
    }
}
