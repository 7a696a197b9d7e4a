/*
 * Effect titled "Sketched" that holds five tuning values and passes them, together with the frame,
 * to the native edge filter. Values arrive by name through setParameterValue, usually from
 * RangeParameter storage, and are read only in perform, so each call uses whatever was set last.
 * The fields start at zero until a value is set, not at the slider defaults.
 */
package org.cynovik.sketched;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class EdgeEffect implements Effect
{
    private int brightness;
    private int contrast;
    private int colors;
    private int lineDarkness;
    private int lineCutoff;
    /**
     * Slider ranges and defaults. Brightness spans 0 to 510, twice the byte range, and defaults to
     * 310, while line cutoff runs up to 256.
     */
    private final Parameter[] parameters = {
            new RangeParameter("brightness", "Brightness", 0, 255 * 2, 310),
            new RangeParameter("contrast", "Contrast", 0, 255, 190),
            new RangeParameter("colors", "Colors", 0, 13, 11),
            new RangeParameter("line-darkness", "Line Darkness", 0, 400, 240),
            new RangeParameter("line-cutoff", "Line Cutoff", 0, 256, 90)};
    
    @Override
    public void perform(Context context, int[] data, int[] target, int width, int height,
            boolean highQuality)
    {
        // The argument order must match the native declaration in NativeEffects, because all five
        // settings are plain ints and a swap would not be caught.
        NativeEffects.edgeEffect(data, target, width, height, highQuality, brightness,
                contrast, colors, lineDarkness, lineCutoff);
    }
    
    @Override
    public String getName()
    {
        return "edge";
    }
    
    @Override
    public String getTitle()
    {
        return "Sketched";
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        return Arrays.asList(parameters);
    }
    
    @Override
    public void setParameterValue(Context context, String name, Object value)
    {
        // Each name is compared against the keys declared in parameters. A name that matches none
        // changes nothing, and a value that is not an Integer throws ClassCastException.
        if(name.equals("brightness"))
        {
            brightness = (Integer) value;
        }
        if(name.equals("contrast"))
        {
            contrast = (Integer) value;
        }
        if(name.equals("colors"))
        {
            colors = (Integer) value;
        }
        if(name.equals("line-darkness"))
        {
            lineDarkness = (Integer) value;
        }
        else if(name.equals("line-cutoff"))
        {
            lineCutoff = (Integer) value;
        }
    }
    
    @Override
    public void disable(Context context)
    {
        
    }
    
    @Override
    public void enable(Context context)
    {
        
    }
    
}
