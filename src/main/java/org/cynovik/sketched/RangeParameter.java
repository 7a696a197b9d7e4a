/*
 * Parameter holding an integer between min and max, shown as a SeekBar. Moving the bar saves min
 * plus its progress to shared preferences under "effectName::parameterName" and notifies the
 * activity. getValueFromStorage reads that key back and clamps it into range.
 */
package org.cynovik.sketched;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

public class RangeParameter extends Parameter<Integer>
{
    public int min;
    public int max;
    
    public RangeParameter(final String name, final String title, final int min,
            final int max, final int defaultValue)
    {
        this.name = name;
        this.title = title;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }
    
    @Override
    public View createView(final SketchedActivity activity, Integer initialValue)
    {
        SeekBar sb = new SeekBar(activity);
        sb.setPadding(20, 0, 10, 0);
        // The bar counts from 0, so its maximum is the span. Brightness from 0 to 510 gives a bar
        // of 0 to 510, while a range of 10 to 50 would give a bar of 0 to 40.
        sb.setMax(max - min);
        
        // progress is stored relative to min
        sb.setProgress(initialValue - min);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
                
            }
            
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                    final boolean fromUser)
            {
                // Only user drags are saved, so the setProgress call above neither writes back nor
                // notifies the activity.
                if(fromUser)
                {
                    SharedPreferences.Editor e = activity.prefs.edit();
                    // The absolute value is stored, not the progress: with min 10 and progress 25,
                    // 35 is saved.
                    e.putInt(activity.currentEffect.getName() + "::" + name,
                            min + progress);
                    e.commit();
                    activity.parameterChangedFromUi(RangeParameter.this);
                }
            }
        });
        return sb;
    }
    
    @Override
    public Integer getValueFromStorage(final SketchedActivity activity,
            final String effectName)
    {
        int returnValue = activity.prefs.getInt(effectName + "::" + name, defaultValue);
        // Stored values outside the range are clamped. With a range of 0 to 256, a stored 300
        // becomes 256 and -5 becomes 0.
        if(returnValue < min)
            returnValue = min;
        else if(returnValue > max)
            returnValue = max;
        return returnValue;
    }
    
}
