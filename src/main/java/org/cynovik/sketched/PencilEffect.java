/*
 * Effect titled "Pencil'd" that draws with native pencil backgrounds loaded from four drawables.
 * enable decodes each drawable and copies it into a native slot, and disable unloads them, so the
 * backgrounds exist only between those two calls. Line settings arrive through setParameterValue
 * and are passed on with each perform.
 */
package org.cynovik.sketched;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class PencilEffect implements Effect
{
    private int lineDarkness;
    private int lineCutoff;
    /**
     * Line darkness runs from 0 to 400 with a default of 240; line cutoff runs from 0 to 256 with
     * a default of 50.
     */
    private final Parameter[] parameters = {
            new RangeParameter("line-darkness", "Line Darkness", 0, 400, 240),
            new RangeParameter("line-cutoff", "Line Cutoff", 0, 256, 50)};
    
    @Override
    public void perform(Context context, int[] data, int[] target,

    int width, int height, boolean highQuality)
    {
        NativeEffects.pencilEffect(data, target, width, height, highQuality,
                lineDarkness, lineCutoff);
    }
    
    @Override
    public String getName()
    {
        return "pencil";
    }
    
    @Override
    public String getTitle()
    {
        return "Pencil'd";
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        return Arrays.asList(parameters);
    }
    
    @Override
    public void setParameterValue(Context context, String name, Object value)
    {
        if(name.equals("line-darkness"))
        {
            lineDarkness = (Integer) value;
        }
        if(name.equals("line-cutoff"))
        {
            lineCutoff = (Integer) value;
        }
    }
    
    @Override
    public void disable(Context context)
    {
        // Frees the native backgrounds loaded by enable.
        NativeEffects.unloadPencilBackgrounds();
    }
    
    @Override
    public void enable(Context context)
    {
        // Slot order: pencil_4_r goes to index 0 and pencil_1_r to index 3.
        int[] pencilResources = {R.drawable.pencil_4_r, R.drawable.pencil_3_r,
                R.drawable.pencil_2_r, R.drawable.pencil_1_r};
        System.gc();
        for(int i = 0; i < pencilResources.length; i++)
        {
            int pencilResource = pencilResources[i];
            IntArrayImage image = ImageUtils
                    .loadFromResource(context, pencilResource);
            // Native storage is sized from the first image's width and height before any slot is
            // filled.
            if(i == 0)
                NativeEffects.initPencilBackgrounds(pencilResources.length,
                        image.width, image.height);
            // Each decoded image is handed over in turn, and a collection is requested before the
            // next decode.
            NativeEffects.loadPencilBackground(image.data, i);
            System.gc();
        }
    }
}
