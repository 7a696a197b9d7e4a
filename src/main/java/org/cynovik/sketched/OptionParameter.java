/*
 * Parameter whose value is one string from a fixed list, shown as a dropdown spinner. createView
 * fills the spinner and selects the initial value. On each selection it saves the chosen string to
 * the activity's shared preferences under "effectName::parameterName", then tells the activity the
 * parameter changed. getValueFromStorage reads the same key and falls back to the default for
 * anything outside the list, so the values it returns always belong to the list.
 */
package org.cynovik.sketched;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionParameter extends Parameter<String>
{
    /**
     * Allowed values in display order; a spinner position indexes straight into this list.
     */
    public List<String> values = new ArrayList<String>();
    
    public OptionParameter(final String name, final String title,
            final String defaultValue, final String[] values)
    {
        this.name = name;
        this.title = title;
        this.defaultValue = defaultValue;
        // Arrays.asList gives a fixed-size list backed by the array passed in, so later writes to
        // that array show through.
        this.values = Arrays.asList(values);
    }
    
    @Override
    public View createView(final SketchedActivity activity, String initialValue)
    {
        Spinner s = new Spinner(activity);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
                android.R.layout.simple_spinner_item, values.toArray(new String[0]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        // Selection is by position, so initialValue should be one of the values;
        // getValueFromStorage ensures this for stored ones.
        s.setSelection(values.indexOf(initialValue));
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                
            }
            
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id)
            {
                SharedPreferences.Editor e = activity.prefs.edit();
                // The key uses the current effect's name, for example "emboss::paper", matching
                // the key built in getValueFromStorage.
                e.putString(activity.currentEffect.getName() + "::" + name, values
                        .get(position));
                // commit writes synchronously, so the value is saved before parameterChangedFromUi
                // runs.
                e.commit();
                activity.parameterChangedFromUi(OptionParameter.this);
            }
        });
        
        return s;
    }
    
    @Override
    public String getValueFromStorage(final SketchedActivity activity,
            final String effectName)
    {
        String returnValue = activity.prefs.getString(effectName + "::" + name,
                defaultValue);
        // A stored string outside the list is replaced by the default. This keeps callers such as
        // Paper.valueOf from receiving unknown names.
        if(!values.contains(returnValue))
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }
    
}
