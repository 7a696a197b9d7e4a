/*
 * Java entry points for image filters implemented in a native library, all working on int pixel
 * arrays with an explicit width and height. Each effect class calls its matching method from
 * perform. The pencil background methods are used as a set: init once, load once per index, then
 * unload.
 */
package org.cynovik.sketched;

public class NativeEffects
{
    /**
     * Runs once, when the class is first used. If the library cannot be found, System.loadLibrary
     * throws UnsatisfiedLinkError and none of the methods here can be used.
     */
    static
    {
        System.loadLibrary("og-sketched-effects");
    }
    
    /**
     * Passes both array lengths to the native version alongside the arrays themselves.
     */
    public static void convertYUVtoRGB(byte[] yuv, int[] out, int width, int height)
    {
        convertYUVtoRGB(yuv, out, yuv.length, out.length, width, height);
    }
    
    private static native void convertYUVtoRGB(byte[] yuv, int[] out, int byteCount,
            int intCount, int width, int height);
    
    public static native void neonEffect(int[] data, int[] output, int width, int height,
            boolean highQuality, int lineDarkness, int lineCutoff);
    
    public static native void edgeEffect(int[] data, int[] output, int width, int height,
            boolean highQuality, int brightness, int contrast, int colors,
            int lineDarkness, int lineCutoff);
    
    /**
     * PencilEffect first calls initPencilBackgrounds with the slot count and image size, then
     * calls this once per index starting from 0, and calls unloadPencilBackgrounds on disable.
     */
    public static native void loadPencilBackground(int[] data, int index);
    
    public static native void initPencilBackgrounds(int length, int width, int height);
    
    public static native void unloadPencilBackgrounds();
    
    public static native void pencilEffect(int[] data, int[] output, int width,
            int height, boolean highQuality, int lineDarkness, int lineCutoff);
    
    public static native void yuvToRgb(byte[] data, int[] output, int width, int height);
    
    public static native void embossEffect(int[] data, int[] output, int width,
            int height, boolean highQuality, int brightness, int lineDarkness,
            int lineCutoff, boolean inset, int[] bg, int bgWidth, int bgHeight);
    
    public static native void filmEffect(int[] data, int[] output, int width,
            int height, boolean highQuality, int brightness, int contrast);
    
    public static native void differenceEffect(int[] data, int[] output, int width,
            int height, boolean highQuality, int brightness);
}
