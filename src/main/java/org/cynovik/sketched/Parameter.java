/*
 * Base for effect settings: a storage key name, a display title and a typed default, plus a view
 * factory and a preferences reader that subclasses supply.
 */
package org.cynovik.sketched;

import android.view.View;

public abstract class Parameter<T>
{
    public String name;
    public T defaultValue;
    public String title;
    
    public abstract View createView(SketchedActivity activity, T initialValue);
    
    public abstract T getValueFromStorage(SketchedActivity activity, String effectName);
}
