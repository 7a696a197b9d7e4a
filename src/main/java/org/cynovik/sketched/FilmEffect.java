/*
 * Effect titled "Filmtastic" that hands the frame to the native film filter along with brightness
 * and contrast values set by name. Values set through setParameterValue are kept in fields and
 * read on each perform.
 */
package org.cynovik.sketched;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class FilmEffect implements Effect
{
    private int brightness;
    private int contrast;
    /**
     * Brightness runs from 0 to 510 and defaults to its midpoint, 255. Contrast runs from 0 to 255
     * and defaults to its top.
     */
    private final Parameter[] parameters = {
            new RangeParameter("brightness", "Brightness", 0, 255 * 2, 255),
            new RangeParameter("contrast", "Contrast", 0, 255, 255)};
    
    @Override
    public void perform(Context context, int[] data, int[] target, int width, int height,
            boolean highQuality)
    {
        NativeEffects.filmEffect(data, target, width, height, highQuality, brightness,
                contrast);
    }
    
    @Override
    public String getName()
    {
        return "film";
    }
    
    @Override
    public String getTitle()
    {
        return "Filmtastic";
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        return Arrays.asList(parameters);
    }
    
    @Override
    public void setParameterValue(Context context, String name, Object value)
    {
        // Both checks run on every call. A name matching neither leaves the fields unchanged, and
        // a value that is not an Integer throws ClassCastException.
        if(name.equals("brightness"))
        {
            brightness = (Integer) value;
        }
        if(name.equals("contrast"))
        {
            contrast = (Integer) value;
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
