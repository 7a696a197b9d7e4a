/*
 * Effect titled "Glow Stick" that passes the frame and two line settings to the native neon
 * filter. The settings are stored by setParameterValue and read each time perform runs. enable and
 * disable hold no resources.
 */
package org.cynovik.sketched;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class NeonEffect implements Effect
{
    private int lineDarkness;
    private int lineCutoff;
    /**
     * Line darkness spans 0 to 200 with a default of 140; line cutoff spans 0 to 256 with a
     * default of 45.
     */
    private final Parameter[] parameters = {
            new RangeParameter("line-darkness", "Line Darkness", 0, 200, 140),
            new RangeParameter("line-cutoff", "Line Cutoff", 0, 256, 45)};
    
    @Override
    public void perform(Context context, int[] data, int[] target, int width, int height,
            boolean highQuality)
    {
        NativeEffects.neonEffect(data, target, width, height, highQuality, lineDarkness,
                lineCutoff);
    }
    
    @Override
    public String getName()
    {
        return "neon";
    }
    
    @Override
    public String getTitle()
    {
        return "Glow Stick";
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        return Arrays.asList(parameters);
    }
    
    @Override
    public void setParameterValue(Context context, String name, Object value)
    {
        // Names are matched exactly against the keys declared above. Any other name is ignored,
        // and a value that is not an Integer throws ClassCastException.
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
