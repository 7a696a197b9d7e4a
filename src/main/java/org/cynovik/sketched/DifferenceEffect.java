/*
 * Effect titled "Black Light" that forwards each frame to the native difference filter along with
 * a single brightness setting. The activity reads the parameter descriptions from getParameters,
 * pushes values in by name through setParameterValue, and then calls perform with the source and
 * target pixel arrays.
 */
package org.cynovik.sketched;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class DifferenceEffect implements Effect
{
    private int brightness;
    private int contrast;
    /**
     * One slider running from 0 to 96 with a default of 32; its name must match the key checked in
     * setParameterValue.
     */
    private final Parameter[] parameters = {new RangeParameter("brightness",
            "Light Brightness", 0, 96, 32)};
    
    @Override
    public void perform(Context context, int[] data, int[] target, int width, int height,
            boolean highQuality)
    {
        NativeEffects.differenceEffect(data, target, width, height, highQuality,
                brightness);
    }
    
    @Override
    public String getName()
    {
        return "difference";
    }
    
    @Override
    public String getTitle()
    {
        return "Black Light";
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        return Arrays.asList(parameters);
    }
    
    @Override
    public void setParameterValue(Context context, String name, Object value)
    {
        // Unknown names are ignored, and a value that is not an Integer makes the cast throw
        // ClassCastException.
        if(name.equals("brightness"))
        {
            brightness = (Integer) value;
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
