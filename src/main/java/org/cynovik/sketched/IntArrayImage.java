package org.cynovik.sketched;

/**
 * A packed width*height array of 0xAARRGGBB pixels, as the effects and the native library take them.
 */
public class IntArrayImage
{
    public int[] data;
    public int width;
    public int height;
    
    public IntArrayImage(int[] data, int width, int height)
    {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
