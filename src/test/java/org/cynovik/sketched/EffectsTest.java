/*
 * Runs each of the six effects through Sketched.perform on a 16x16 picture and checks pixels on
 * one row against what a flat area or the edge should give, then converts a small NV21 frame with
 * NativeEffects. Every effect gets its defaults from Sketched.withDefaults before it performs; the
 * pencil check and the range sweep also enable each effect first and disable it at the end.
 */
package org.cynovik.sketched;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The six effects and the NV21 conversion, computed by the native library on a small picture of
 * two flat halves: x 0 to 7 dark, x 8 to 15 light, so columns 7 and 8 are the edge.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test starts from a freshly built picture.
     */
    private final int[] picture = Sketched.picture(Sketched.WIDTH, Sketched.HEIGHT);
    
    private int[] perform(Effect effect)
    {
        // Always renders with highQuality false, so every check in this class is on the
        // low-quality path.
        return Sketched.perform(effect, this.picture, Sketched.WIDTH, Sketched.HEIGHT, false);
    }
    
    private static int at(int[] pixels, int x)
    {
        // Reads row 5 at column x; every row of the picture is the same, so the row only keeps the
        // sample off the top and bottom rows.
        return pixels[5 * Sketched.WIDTH + x];
    }
    
    private static boolean isGrey(int pixel)
    {
        // True when the blue, green and red bytes are equal; alpha is ignored.
        return (pixel & 0xFF) == ((pixel >> 8) & 0xFF) && (pixel & 0xFF) == ((pixel >> 16) & 0xFF);
    }
    
    @Test
    public void filmIsTheNegative()
    {
        // Film inverts each colour byte: dark 0x40,0x20,0x10 becomes 0xBF,0xDF,0xEF, and light
        // 0xC0,0xE0,0xF0 becomes 0x3F,0x1F,0x0F, with alpha left at 0xFF.
        int[] out = perform(Sketched.withDefaults(new FilmEffect()));
        assertEquals(0xFFBFDFEF, at(out, 0));
        assertEquals(0xFF3F1F0F, at(out, 15));
    }
    
    @Test
    public void sketchedKeepsFlatColoursAndDarkensTheEdge()
    {
        int[] out = perform(Sketched.withDefaults(new EdgeEffect()));
        // Columns 0 and 3 lie in the same flat half and must match; column 8, on the edge, must
        // have a lower blue byte than column 12 in the light half.
        assertEquals(at(out, 0), at(out, 3));
        assertTrue((at(out, 8) & 0xFF) < (at(out, 12) & 0xFF));
    }
    
    @Test
    public void glowStickLeavesFlatAreasBlackAndLightsTheEdge()
    {
        int[] out = perform(Sketched.withDefaults(new NeonEffect()));
        // Columns 2 and 13 sit in the flat halves, clear of the edge at columns 7 and 8.
        assertEquals(0xFF000000, at(out, 2));
        assertEquals(0xFF000000, at(out, 13));
        assertNotEquals(0xFF000000, at(out, 8));
    }
    
    @Test
    public void blackLightShowsOnlyDifferences()
    {
        int[] out = perform(Sketched.withDefaults(new DifferenceEffect()));
        assertEquals(0xFF000000, at(out, 2));
        // Column 7, the last dark column, borders the light half, so it is the one that must not
        // be black.
        assertNotEquals(0xFF000000, at(out, 7));
    }
    
    @Test
    public void pencilIsGreyShadedByToneAndWorksAgainAfterDisable()
    {
        PencilEffect pencil = Sketched.withDefaults(new PencilEffect());
        // The pencil is enabled with a context before it performs; its output must be grey
        // everywhere and lighter on the light half, judged by the blue byte of column 13 against
        // column 2.
        pencil.enable(this.context);
        int[] out = perform(pencil);
        for(int pixel : out)
        {
            assertTrue(isGrey(pixel));
        }
        assertTrue((at(out, 2) & 0xFF) < (at(out, 13) & 0xFF));
        // A disable followed by a fresh enable must give the identical array.
        pencil.disable(this.context);
        pencil.enable(this.context);
        assertArrayEquals(out, perform(pencil));
        pencil.disable(this.context);
    }
    
    @Test
    public void bossPapersAndStylesDiffer()
    {
        EmbossEffect emboss = Sketched.withDefaults(new EmbossEffect());
        int[] plain = perform(emboss);
        // In the default style the flat area is grey and edge column 7 is brighter than flat
        // column 2.
        assertTrue(isGrey(at(plain, 2)));
        assertTrue((at(plain, 7) & 0xFF) > (at(plain, 2) & 0xFF));
        emboss.setParameterValue(this.context, "style", "Outset");
        int[] outset = perform(emboss);
        // Outset reverses that order; the style stays Outset for the next step, so Wood is checked
        // together with Outset.
        assertTrue((at(outset, 7) & 0xFF) < (at(outset, 2) & 0xFF));
        emboss.setParameterValue(this.context, "paper", "Wood");
        int[] wood = perform(emboss);
        // Wood paper tints the flat area so it is no longer grey.
        assertFalse(isGrey(at(wood, 2)));
    }
    
    @Test
    public void everyRangeParameterChangesTheOutput()
    {
        // A new SketchedActivity is built only to reach its allEffects array; it is not started.
        for(Effect effect : new SketchedActivity().allEffects)
        {
            Sketched.withDefaults(effect).enable(this.context);
            for(Parameter<?> p : effect.getParameters())
            {
                if(p instanceof RangeParameter)
                {
                    RangeParameter range = (RangeParameter) p;
                    // The minimum and the maximum must give different outputs; the failure message
                    // names the effect and parameter as effect::parameter.
                    effect.setParameterValue(this.context, range.name, range.min);
                    int[] low = perform(effect);
                    effect.setParameterValue(this.context, range.name, range.max);
                    assertFalse(effect.getName() + "::" + range.name,
                            Arrays.equals(low, perform(effect)));
                    // Restoring the default before the next parameter means each range is swept
                    // with every other parameter at its default.
                    effect.setParameterValue(this.context, range.name, range.defaultValue);
                }
            }
            effect.disable(this.context);
        }
    }
    
    @Test
    public void nv21ConvertsWhiteBlackAndRedWithinTheArrays()
    {
        // Y for a 6x2 frame, then V,U for each 2x2 block: white, black, saturated red.
        byte[] frame = {(byte) 235, (byte) 235, 16, 16, 81, 81, (byte) 235, (byte) 235, 16, 16,
                81, 81, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 240, 90};
        // Twelve pixels for the 6x2 frame; each 2x2 block shares one V,U pair, so both rows come
        // out the same.
        int[] rgb = new int[12];
        NativeEffects.convertYUVtoRGB(frame, rgb, 6, 2);
        int[] row = {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFF0000, 0xFFFF0000};
        assertArrayEquals(row, Arrays.copyOfRange(rgb, 0, 6));
        assertArrayEquals(row, Arrays.copyOfRange(rgb, 6, 12));
        
        int[] shortOut = new int[4];
        // Only the first 10 Y bytes and a four-entry output: the result must be the first four
        // pixels of the row, white, white, black, black, taken from the first two blocks.
        NativeEffects.convertYUVtoRGB(Arrays.copyOf(frame, 10), shortOut, 6, 2);
        assertArrayEquals(Arrays.copyOf(row, 4), shortOut);
    }
}
