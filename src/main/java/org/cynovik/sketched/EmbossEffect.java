/*
 * Effect titled "The 'Boss" that combines the frame with a paper texture in the native emboss
 * filter. perform picks the texture by quality: full-quality runs decode the large drawable fresh
 * on every call, while previews reuse a small drawable cached in paperPreviewImage. Changing the
 * paper or disabling the effect drops that cache, so the next preview reloads it for the current
 * paper. Plain has no drawable and yields an empty 0x0 texture.
 */
package org.cynovik.sketched;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class EmbossEffect implements Effect
{
    private int brightness;
    private int lineDarkness;
    private int lineCutoff;
    /**
     * Defaults before any setParameterValue call are no texture and the inset style, matching the
     * option defaults declared below.
     */
    private Paper paper = Paper.Plain;
    private boolean inset = true;
    private final Parameter[] parameters = {
            new RangeParameter("brightness", "Brightness", 0, 255 * 2, 255 + 15),
            new RangeParameter("line-darkness", "Line Darkness", 0, 50, 12),
            new RangeParameter("line-cutoff", "Line Cutoff", 0, 250, 40),
            new OptionParameter("paper", "Paper", Paper.Plain.name(), Paper
                    .getNames()),
            new OptionParameter("style", "Style", "Inset", new String[] {"Inset",
                    "Outset"})};
    /**
     * Small texture for the current paper, loaded lazily by the first preview perform; null means
     * it has not been loaded yet.
     */
    private IntArrayImage paperPreviewImage;
    
    /**
     * A paper should have both a big resource and a small resource.
     */
    enum Paper
    {
        /**
         * The -1 resource ids make ImageUtils.loadFromResource return an empty image instead of
         * decoding anything. The constant names double as the option values that are stored and
         * later parsed with valueOf.
         */
        Plain(-1, -1), Wood(R.drawable.emboss_wood, R.drawable.emboss_wood_small), Paper(
                R.drawable.emboss_paper1, R.drawable.emboss_paper1_small), Leather(
                R.drawable.emboss_leather1, R.drawable.emboss_leather1_small);
        
        int pictureResource;
        int previewResource;
        
        Paper(int picture, int preview)
        {
            pictureResource = picture;
            previewResource = preview;
        }
        
        /**
         * Names are returned in declaration order, so the option list shows Plain, Wood, Paper and
         * Leather.
         */
        static String[] getNames()
        {
            final Paper[] papers = Paper.values();
            String[] returnValue = new String[papers.length];
            for(int i = 0; i < papers.length; i++)
            {
                returnValue[i] = papers[i].name();
            }
            return returnValue;
        }
    }
    
    @Override
    public void perform(Context context, int[] data, int[] target, int width, int height,
            boolean highQuality)
    {
        IntArrayImage image;
        
        // The cached preview is cleared before the full-size drawable is decoded, so the two are
        // not held in memory together. The large image is used for this call only and is not kept.
        if(highQuality)
        {
            paperPreviewImage = null;
            System.gc();
            image = ImageUtils.loadFromResource(context, paper.pictureResource);
            System.gc();
        }
        else
        {
            // The texture loads only on the first preview after a reset. Later previews reuse it
            // until the paper changes or the effect is disabled.
            if(paperPreviewImage == null)
            {
                paperPreviewImage = ImageUtils.loadFromResource(context,
                        paper.previewResource);
                System.gc();
            }
            image = paperPreviewImage;
        }
        Log.i("org.cynovik.sketched", "Image: " + width + "x" + height + ", paper: "
                + image.width + "x" + image.height);
        NativeEffects.embossEffect(data, target, width, height, highQuality,
                brightness, lineDarkness, lineCutoff, inset, image.data, image.width,
                image.height);
    }
    
    @Override
    public String getName()
    {
        return "emboss";
    }
    
    @Override
    public String getTitle()
    {
        return "The 'Boss";
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        return Arrays.asList(parameters);
    }
    
    @Override
    public void setParameterValue(Context context, String name, Object value)
    {
        if(name.equals("brightness"))
        {
            brightness = (Integer) value;
        }
        if(name.equals("line-darkness"))
        {
            lineDarkness = (Integer) value;
        }
        else if(name.equals("line-cutoff"))
        {
            lineCutoff = (Integer) value;
        }
        else if(name.equals("paper"))
        {
            // Paper.valueOf throws IllegalArgumentException for a name that is not one of the
            // constants. OptionParameter's storage check keeps stored values inside the list.
            paper = Paper.valueOf((String) value);
            paperPreviewImage = null;
            System.gc();
        }
        else if(name.equals("style"))
        {
            // Any value other than the exact string "Inset" selects outset, including null.
            inset = "Inset".equals(value);
        }
    }
    
    @Override
    public void disable(Context context)
    {
        // Releases the cached preview texture; the next preview perform loads it again.
        paperPreviewImage = null;
        System.gc();
    }
    
    @Override
    public void enable(Context context)
    {
        
    }
    
}
