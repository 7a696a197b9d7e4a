package org.cynovik.sketched;

import android.content.Context;

import java.util.List;

/**
 * An effect reads data and writes into target; both are width*height pixel arrays, and parameters
 * arrive by name through setParameterValue.
 */
public interface Effect
{
    /**
     * Perform this effect on the specified data, writing the result into the
     * target array.
     */
    public void perform(Context context, int[] data, int[] target, int width, int height, boolean highQuality);
    
    /**
     * Get the name of this effect.
     */
    public String getName();
    
    /**
     * Get the parameters for this effect.
     */
    public List<Parameter> getParameters();
    
    /**
     * Set the value for a particular parameter.
     */
    public void setParameterValue(Context context, String name, Object value);
    
    /**
     * Disable this effect. An effect can choose to unload stuff at this point.
     */
    public void disable(Context context);
    
    /**
     * Called before the effect is used again, so resources that disable released can be loaded
     * here.
     */
    public void enable(Context context);
    
    /**
     * Name is a stable key for stored settings, while the title is for display.
     */
    public String getTitle();
}
