/*
 * Starts the activity with one camera and checks what the user first meets: the stored effect
 * selected in the filter spinner, option controls built for its parameters, the buttons in order,
 * and the camera opened with fixed preview and picture sizes and previewing. It then feeds one
 * NV21 preview frame and checks that the shown image equals the native conversion followed by the
 * current effect.
 */
package org.cynovik.sketched;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.hardware.Camera;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: SketchedActivity opened by its host, then its live preview. README's start command
 * runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void opensWithTheStoredEffectItsControlsAndTheCamera()
    {
        // Stored before start so the activity reads 5, the emboss, when it is created.
        Sketched.prefs().edit().putInt("currenteffect", 5).commit();
        SketchedActivity activity = Sketched.start(1).get();
        
        for(int id : new int[] {R.id.backButton, R.id.forwardButton, R.id.content,
                R.id.dummySurface})
        {
            assertNotNull(activity.findViewById(id));
        }
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.buttons);
        // The bottom buttons are open, share and capture, in that order.
        assertEquals(R.id.open, buttons.getChildAt(0).getId());
        assertEquals(R.id.share, buttons.getChildAt(1).getId());
        assertEquals(R.id.capture, buttons.getChildAt(2).getId());
        Spinner filter = (Spinner) activity.findViewById(R.id.filter);
        assertEquals(6, filter.getCount());
        for(int i = 0; i < 6; i++)
        {
            // The spinner lists the effects' titles in allEffects order.
            assertEquals(activity.allEffects[i].getTitle(), filter.getItemAtPosition(i));
        }
        assertEquals(5, filter.getSelectedItemPosition());
        assertTrue(activity.currentEffect instanceof EmbossEffect);
        
        LinearLayout options = (LinearLayout) activity.findViewById(R.id.options);
        // Five parameters, a title and a control each; Brightness comes first, and Paper fourth at
        // children 6 and 7.
        assertEquals(2 * 5, options.getChildCount());
        TextView title = (TextView) options.getChildAt(0);
        assertEquals("Brightness", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertTrue(options.getChildAt(1) instanceof SeekBar);
        assertEquals("Paper", ((TextView) options.getChildAt(6)).getText().toString());
        assertTrue(options.getChildAt(7) instanceof Spinner);
        
        Camera.Size preview = activity.currentCamera.getParameters().getPreviewSize();
        // Preview 320x240 and picture 800x600, the sizes the frame and capture checks rely on.
        assertEquals(320, preview.width);
        assertEquals(240, preview.height);
        Camera.Size picture = activity.currentCamera.getParameters().getPictureSize();
        assertEquals(800, picture.width);
        assertEquals(600, picture.height);
        assertTrue(shadowOf(activity.currentCamera).isPreviewing());
    }
    
    @Test
    public void aStoredEffectOutOfRangeStartsOnTheFirst()
    {
        // 6 equals the number of effects, one past the last valid index.
        Sketched.prefs().edit().putInt("currenteffect", 6).commit();
        SketchedActivity activity = Sketched.start(1).get();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.filter)).getSelectedItemPosition());
        assertTrue(activity.currentEffect instanceof EdgeEffect);
    }
    
    @Test
    public void aPreviewFrameIsShownThroughTheCurrentEffect()
    {
        SketchedActivity activity = Sketched.start(1).get();
        // NV21 size: 76800 Y bytes plus half as many interleaved V,U bytes, 115200 in all.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for(int i = 0; i < frame.length; i++)
        {
            // Luma 60 on the left half and 200 on the right, with every chroma byte 128, the
            // neutral value, so the frame is grey with one edge.
            frame[i] = (byte) (i < 320 * 240 ? (i % 320 < 160 ? 60 : 200) : 128);
        }
        shadowOf(activity.currentCamera).invokePreviewCallback(frame);
        
        int[] rgb = new int[320 * 240];
        NativeEffects.convertYUVtoRGB(frame, rgb, 320, 240);
        // The expected image goes through the same conversion and a low-quality render.
        int[] expected = Sketched.perform(activity.currentEffect, rgb, 320, 240, false);
        assertNotNull(activity.imageView.getDrawable());
        assertArrayEquals(expected, Sketched.pixels(Sketched.shown(activity)));
        // The first pixel must be opaque.
        assertEquals(0xFF000000, expected[0] & 0xFF000000);
    }
}
