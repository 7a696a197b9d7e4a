/*
 * Runs a live camera preview through a selectable image effect and shows each processed frame in
 * an ImageView. It also captures and saves processed JPEG photos, and can re-render an image
 * picked from the gallery with the current effect. Preview frames arrive in onPreviewFrame and are
 * converted into rgbPixels; the current effect writes into workingBuffer, which is copied into
 * renderingBitmap for display. The State field decides what each button does and whether the
 * camera runs. Shared preferences hold the chosen effect index, per-effect parameter values and
 * the share-prompt timing. loadCamera sizes the buffers that the frame path relies on, and
 * stopCamera drops them.
 */
package org.cynovik.sketched;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for preview frames, surface events, clicks, spinner selections
 * and JPEG capture data, so all of these callbacks read and write the same fields below.
 */
public class SketchedActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener, AdapterView.OnItemSelectedListener, Camera.PictureCallback
{
    /**
     * Activity-private preferences; the keys used in this class are "currenteffect",
     * "timeToAskUser" and "alreadySeenIt", alongside whatever Parameter stores under each effect's
     * name.
     */
    public SharedPreferences prefs;
    /**
     * The camera needs a preview display before startPreview works; raw preview goes to this
     * surface, while the processed frames are what imageView shows.
     */
    SurfaceView dummySurfaceView;
    Camera currentCamera;
    ImageView imageView;
    /**
     * Array order fixes the spinner positions and the index saved under "currenteffect", so
     * reordering it changes which effect a stored index restores.
     */
    Effect[] allEffects = new Effect[] { new EdgeEffect(), new NeonEffect(),
            new PencilEffect(), new DifferenceEffect(), new FilmEffect(),
            new EmbossEffect() };
    /**
     * Null until switchToEffect first runs at the end of onCreate; renderRgbPixelsIntoPreview and
     * onPictureTaken assume it is set.
     */
    Effect currentEffect;
    /**
     * The buffer that effects write their output into. Its contents are what
     * gets shown in the preview.
     */
    int[] workingBuffer;
    /**
     * Preview-sized and reused for every frame while the camera runs; it is null after stopCamera
     * and during editing, where a temporary bitmap is made per render instead.
     */
    Bitmap renderingBitmap;
    /**
     * -1 means only the default camera is used (no multi-camera API, or exactly one camera); in
     * that case the switch button is removed and Camera.open() is called with no index.
     */
    private int numberOfCameras;
    /**
     * Index passed to Camera.open(int); it wraps modulo numberOfCameras when the switch button is
     * pressed.
     */
    private int currentCameraNumber = 0;
    private SurfaceHolder dummySurfaceHolder;
    static final String TAG = "org.cynovik.sketched";
    /**
     * Size chosen in loadCamera; onPreviewFrame converts every frame at this size, so buffers
     * allocated there must match it.
     */
    private int cameraPreviewWidth;
    private int cameraPreviewHeight;
    private Spinner effectChooser;
    private LinearLayout optionsPanel;
    private int frames;
    /**
     * This array stores the RGB pixels, the input to all the image processing
     * algorithms. When its dimensions change, the {@link #rgbPixelsWidth} and
     * {@link #rgbPixelsHeight} must change.
     */
    int[] rgbPixels;
    /**
     * The width of the image being processed in {@link #rgbPixels}
     */
    private int rgbPixelsWidth;
    /**
     * The height of the image being processed in {@link #rgbPixels}
     */
    private int rgbPixelsHeight;
    /**
     * paused after onPause, preview while the camera streams, capturing while takePicture is
     * pending, postview while a captured result is displayed, and editing while a gallery image is
     * loaded.
     */
    enum State {
        paused, preview, capturing, postview, editing
    };
    State state = State.paused;
    /**
     * Created on the main thread in onCreate; it schedules leavePostviewRunnable after a capture.
     */
    private Handler handler;
    /**
     * File path of the gallery image being edited; refreshPreview decodes it again on every
     * re-render, and it is cleared whenever editing ends.
     */
    String currentlyEditingPath = null;
    /**
     * Set only after goOffAndSaveImage writes a file; shareLastPicture refuses to share while it
     * is null, and opening a new image to edit clears it.
     */
    String lastSavedPath = null;
    
    final String AUTOSHARE_TEXT = "Thanks for using Sketched! Want to share the world's greatest camera app with your friends?";
    final String AUTOSHARE_YES = "Share the awesomeness!";
    final String AUTOSHARE_LATER = "How about later?";
    final String AUTOSHARE_NO = "No, thanks, I'm too busy sketchifying";
    /**
     * 1 * 60 * 2 * 1000 = 120,000 ms, so the share prompt becomes due two minutes after the first
     * resume that records a time.
     */
    final long AUTOSHARE_INITIAL_WAIT = 1 * 60 * 2 * 1000;
    /**
     * 1 * 60 * 60 * 24 * 1000 = 86,400,000 ms, so choosing the later answer pushes the prompt back
     * by 24 hours.
     */
    final long AUTOSHARE_POSTPONE_WAIT = 1 * 60 * 60 * 24 * 1000;
    
    final String SHARE_THE_AWESOMENESS_SUBJECT = "Have you tried Sketched?";
    final String SHARE_THE_AWESOMENESS_MESSAGE = "Hey, I've been using this really cool Android app called " +
            "Sketched. It lets you take cartoon-style pictures with your camera, and I thought you might " +
            "like to try it too. You can get it at https://market.android.com/details?id=org.cynovik.sketched";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bitmap test = BitmapFactory.decodeResource(getResources(), R.drawable.emboss_wood_small);
        Log.i(TAG, "WE'RE LOADING A TEST IMAGE OF WIDTH "+test.getWidth()+" AND HEIGHT "+test.getHeight());
        System.gc();
        this.handler = new Handler();
        this.setContentView(R.layout.main);

        this.effectChooser = (Spinner) this.findViewById(R.id.filter);

        // getPreferences keeps a file specific to this activity.
        this.prefs = this.getPreferences(MODE_PRIVATE);

        int selectedEffect = this.prefs.getInt("currenteffect", 0);
        // A stored index outside 0..length-1 (for example 6 with six effects) falls back to the
        // first effect rather than indexing past the array.
        if(selectedEffect < 0 || selectedEffect >= this.allEffects.length)
            selectedEffect = 0;

        String[] effectNames = new String[this.allEffects.length];
        for(int i = 0; i < this.allEffects.length; i++)
        {
            effectNames[i] = this.allEffects[i].getTitle();
        }

        // Names are built in allEffects order, so a spinner position is also an allEffects index.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, effectNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.effectChooser.setAdapter(adapter);
        Log.i(TAG, "Setting initial effect selection to " + selectedEffect
                + " which is " + this.allEffects[selectedEffect].getTitle());
        // The selection is made before the listener is attached; loadInitialEffect then reads this
        // position to pick the first effect.
        this.effectChooser.setSelection(selectedEffect);

        this.optionsPanel = (LinearLayout) this.findViewById(R.id.options);
        // Only when the display's longer side is under 700 px does the options panel get a minimum
        // width of 110 px.
        Display display = this.getWindowManager()
                .getDefaultDisplay();
        // get the maximum Canvas (screen) size in pixels.
        if(Math.max(display.getWidth(),
                display.getHeight()) < 700)
            this.optionsPanel.setMinimumWidth(110);

        // A fresh ImageView shows the processed frames; it is also a click target, and tapping it
        // leaves postview early.
        FrameLayout fl = (FrameLayout) this.findViewById(R.id.content);
        fl.removeAllViews();
        imageView = new ImageView(this);
        fl.addView(imageView);

        fl = (FrameLayout) this.findViewById(R.id.dummySurface);
        fl.removeAllViews();
        dummySurfaceView = new SurfaceView(this);
        dummySurfaceHolder = dummySurfaceView.getHolder();
        // Push-buffer type is set for the camera preview surface; registering this activity as
        // callback lets surfaceCreated start the preview once the surface exists.
        dummySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        dummySurfaceHolder.addCallback(this);
        fl.addView(dummySurfaceView);

        // This has to run before the buttons are wired, because a result of -1 removes the
        // switch-camera button instead of giving it a listener.
        this.loadNumberOfCameras();
        if(this.numberOfCameras == -1)
        {
            View view = this.findViewById(R.id.buttons);
            ((LinearLayout) view).removeView(this.findViewById(R.id.switchCamera));
        }
        else
        {
            this.findViewById(R.id.switchCamera).setOnClickListener(this);
        }
        this.findViewById(R.id.capture).setOnClickListener(this);
        this.findViewById(R.id.share).setOnClickListener(this);
        this.findViewById(R.id.open).setOnClickListener(this);
        this.findViewById(R.id.backButton).setOnClickListener(this);
        this.findViewById(R.id.forwardButton).setOnClickListener(this);
        // Stored parameter values are pushed into every effect first, so the effect enabled next
        // already has its settings when its option controls and preview are built.
        this.loadEffectParameters();
        this.loadInitialEffect();

        // Attached after the initial selection; a later callback for that same position reaches
        // switchToEffect, which ignores an effect that is already current.
        this.effectChooser.setOnItemSelectedListener(this);

        this.imageView.setOnClickListener(this);
    }

    /**
     * Relies on the spinner position matching the allEffects index set up in onCreate.
     */
    private void loadInitialEffect()
    {
        this.switchToEffect(this.allEffects[this.effectChooser.getSelectedItemPosition()]);
    }

    /**
     * For each effect and each of its parameters, reads the value stored under that effect's name
     * and sets it on the effect, so all effects start from persisted settings, not just the
     * current one.
     */
    private void loadEffectParameters()
    {
        for(Effect effect : this.allEffects)
        {
            for(Parameter p : effect.getParameters())
            {
                effect.setParameterValue(this, p.name, p.getValueFromStorage(this, effect.getName()));
            }
        }
    }

    /**
     * Adds a bold title label and an editor view per parameter, seeded with the stored value;
     * callers must clear optionsPanel first, as switchToEffect does, or controls pile up.
     */
    private void loadOptionControls()
    {
        for(Parameter p : this.currentEffect.getParameters())
        {
            TextView t = new TextView(this);
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
            t.setText(p.title);
            this.optionsPanel.addView(t);
            View panelItem = p.createView(this, getParameterValue(this.currentEffect.getName(), p));
            this.optionsPanel.addView(panelItem);
        }
    }

    /**
     * Types the stored value as the parameter's own T.
     */
    private <T> T getParameterValue(String effectName, Parameter<T> p)
    {
        return p.getValueFromStorage(this, effectName);
    }

    private void loadNumberOfCameras()
    {
        // getNumberOfCameras doesn't exist on 2.2 or earlier, so it's called
        // through reflection: on those versions this throws an exception that
        // can be caught, instead of the activity failing to load.
        try
        {
            this.numberOfCameras = (Integer) Camera.class.getMethod("getNumberOfCameras").invoke(null);
        }
        catch(Exception e)
        {
            this.numberOfCameras = -1;
            Log.w(TAG, "getNumberOfCameras couldn't be called, so probably running"
                    + "on 2.2 or earlier, which means only one camera is available.", e);
        }
        // A single camera is treated like the old API: -1 hides the switch button and keeps
        // Camera.open() in use. With two cameras the count stays 2 and switching cycles through
        // indexes 0 and 1.
        if(this.numberOfCameras == 1)
        {
            // Only one camera, behave like we're running 2.2 or earlier.
            this.numberOfCameras = -1;
        }
    }

    /**
     * Opens the selected camera, registers the preview callback, picks preview and picture sizes,
     * and allocates the preview-sized buffers and bitmap. It returns null after a toast if
     * anything throws; startCamera then finishes the activity.
     */
    private Camera loadCamera()
    {
        Camera c = null;
        try
        {
            if(numberOfCameras == -1)
            {
                c = Camera.open();
            }
            else
            {
                // open(int) is looked up by reflection, like getNumberOfCameras, and is only
                // reached when more than one camera was reported.
                c = (Camera) Camera.class.getMethod("open", int.class).invoke(null, currentCameraNumber);
            }

            c.setPreviewCallback(this);

            Parameters p = c.getParameters();
            Log.i(TAG, "Supported frame rates: "
                    + p.getSupportedPreviewFrameRates());
            Log.i(TAG, "Supported preview formats: "
                    + p.getSupportedPreviewFormats());
            Log.i(TAG, "Supported picture formats: "
                    + p.getSupportedPictureFormats());

            // Preview size is at least 320x240 with any aspect ratio. The picture size is at least
            // 800x480 and within 0.1 of the preview's ratio: for a 320x240 preview (1.333),
            // 800x600 qualifies while 800x480 (1.667) does not.
            Camera.Size previewSize = getPreviewSize(p.getSupportedPreviewSizes(), 320, 240, -1);
            p.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size pictureSize = getPreviewSize(p.getSupportedPictureSizes(), 800, 480,
                    1.0 * previewSize.width / previewSize.height);
            p.setPictureSize(pictureSize.width, pictureSize.height);
            Log.i(TAG, "SUPPORTED PREVIEW SIZES:");
            for(Camera.Size s : p.getSupportedPreviewSizes())
            {
                Log.i(TAG, s.width + "x" + s.height);
            }
            Log.i(TAG, "SUPPORTED PICTURE SIZES:");
            for(Camera.Size s : p.getSupportedPictureSizes())
            {
                Log.i(TAG, s.width + "x" + s.height);
            }

            this.cameraPreviewWidth = previewSize.width;
            this.cameraPreviewHeight = previewSize.height;

            // One int per pixel for both effect input and output; at 320x240 each array holds
            // 76,800 ints.
            this.workingBuffer = new int[cameraPreviewWidth * cameraPreviewHeight];
            this.rgbPixels = new int[cameraPreviewWidth * cameraPreviewHeight];
            this.renderingBitmap = Bitmap.createBitmap(cameraPreviewWidth, cameraPreviewHeight, Bitmap.Config.ARGB_8888);

            p.setJpegQuality(100);

            // Size and quality changes to p have no effect on the camera until this call applies
            // them together.
            c.setParameters(p);

            return c;

        }
        catch(Exception e)
        {
            Log.e(TAG, "The camera could not be opened.", e);
            Toast.makeText(
                    this,
                    "The camera could not be accessed. Make sure all other camera-related apps are closed, or try restarting your device.",
                    Toast.LENGTH_LONG).show();
            // The partly set-up camera is released, so a failed open does not keep the device
            // camera locked.
            try
            {
                if(c != null)
                {
                    c.release();
                }
            }
            catch(Exception e2)
            {
                Log.e(TAG, "Error while re-releasing camera", e2);
            }
            return null;
        }
    }
    
    /**
     * Returns the smallest supported size that is at least as large as the
     * specified dimensions and, unless aspectRatio is -1, within 0.1 of the
     * requested aspect ratio. If none matches the aspect ratio, the aspect
     * ratio is ignored; if no size is large enough, returns the largest size.
     */
    private Size getPreviewSize(List<Size> inputSizes, int minWidth, int minHeight, double aspectRatio)
    {
        // Sorting a copy leaves the camera's own list order untouched.
        ArrayList<Camera.Size> sizes = new ArrayList(inputSizes);
        Log.i(TAG, "minWidth: "+minWidth+", minHeight: "+minHeight);
        // Ascending by width plus height, so the first match in the loop is the smallest
        // qualifying size; for example 640x480 (sum 1120) comes before 800x480 (sum 1280).
        Collections.sort(sizes, new Comparator<Camera.Size>(){

            @Override
            public int compare(Size o1, Size o2)
            {
                return ((Integer)(o1.width+o1.height)).compareTo(o2.width+o2.height);
            }
            
        });
        for(Camera.Size s : sizes)
        {
            if(s.width >= minWidth && s.height >= minHeight)
            {
                // When a ratio is requested, a size passes only if its width/height lies strictly
                // between ratio - 0.1 and ratio + 0.1.
                if(aspectRatio != -1 && !(aspectRatio + 0.1 > 1.0 * s.width / s.height && aspectRatio - 0.1 < 1.0 * s.width / s.height))
                {
                    continue;
                }
                Log.i(TAG, "SELECTING SIZE: "+s.width+"x"+s.height);
                return s;
            }
        }
        Camera.Size result;
        // The retry passes -1, and the -1 path never recurses, so this recursion is at most one
        // level deep.
        if(aspectRatio != -1)
        {
            Log.w(TAG, "Couldn't find a size with the requested aspect ratio, trying for one irrespective of aspect ratio");
            result = getPreviewSize(inputSizes, minWidth, minHeight, -1);
        } else
        {
            // Last after sorting means the largest width-plus-height sum; the input list is
            // assumed non-empty.
            result = sizes.get(sizes.size() - 1);
            Log.w(TAG, "Couldn't find a valid size, using the last one: "+result.width+"x"+result.height);
        }
        return result;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Buffers are null after stopCamera, so frames that arrive around a stop are dropped here.
        if(this.workingBuffer == null)
            return;
        this.frames++;
        Log.d(TAG, "bytes: " + data.length);

        long t1 = System.currentTimeMillis();

        // Fills rgbPixels with one int per pixel from the frame bytes, assuming the frame matches
        // the preview size chosen in loadCamera.
        NativeEffects.convertYUVtoRGB(data, this.rgbPixels, cameraPreviewWidth,
                cameraPreviewHeight);
        
        long t2 = System.currentTimeMillis();
        Log.d(TAG, "Time in conversion: " + (t2 - t1));
        
        // Dimensions are reset on every frame because refreshPreview may have left them at an
        // edited image's size.
        this.rgbPixelsWidth = this.cameraPreviewWidth;
        this.rgbPixelsHeight = this.cameraPreviewHeight;
        this.renderRgbPixelsIntoPreview();
    }

    /**
     * The effect reads rgbPixels and writes workingBuffer at rgbPixelsWidth x rgbPixelsHeight. The
     * last argument is true here only while editing, and onPictureTaken also passes true for
     * captured stills.
     */
    void renderRgbPixelsIntoPreview()
    {
        Log.d(TAG, "Width: " + this.rgbPixelsWidth + ", height: "
                + this.rgbPixelsHeight);
        long t3 = System.currentTimeMillis();
        this.currentEffect.perform(this, 
                this.rgbPixels, 
                this.workingBuffer, 
                this.rgbPixelsWidth,
                this.rgbPixelsHeight, 
                this.state == State.editing);
        long t4 = System.currentTimeMillis();
        Log.d(TAG, "Time in effect: " + (t4 - t3));
        if(this.state == State.editing)
        {
            // An edited image can be far larger than a preview frame, so its input pixels are
            // released as soon as the effect has run.
            this.rgbPixels = null;
            System.gc();
        }

        // During preview the bitmap from loadCamera is reused for every frame. During editing
        // refreshPreview has nulled it, so a bitmap of the image's size is created for this one
        // render.
        boolean newBitmap = this.renderingBitmap == null;
        if(newBitmap)
        {
            this.renderingBitmap = Bitmap.createBitmap(this.rgbPixelsWidth, this.rgbPixelsHeight, Bitmap.Config.ARGB_8888);
            Log.d(TAG, "Creating new rendering bitmap");
        }

        // Stride equals width, so workingBuffer is read as tightly packed rows covering the whole
        // bitmap.
        renderingBitmap.setPixels(this.workingBuffer, 0, this.rgbPixelsWidth, 0, 0, this.rgbPixelsWidth, this.rgbPixelsHeight);
        
        this.imageView.setImageBitmap(this.renderingBitmap);
        // The temporary editing bitmap stays referenced only when the save path has set
        // saveRenderingBitmap and needs to read it back; the ImageView keeps showing it either
        // way.
        if(newBitmap && !this.saveRenderingBitmap)
        {
            Log.d(TAG, "Getting rid of rendering bitmap");
            this.renderingBitmap = null;
            System.gc();
        }
    }

    /**
     * This method swaps the pairs of the workingBuffer and rgbBuffer. After
     * this method is called, what used to be in the workingBuffer will now be
     * in the rgbBuffer, and what used to be in the rgbBuffer will now be in the
     * workingBuffer.
     */
    private void swapBuffers()
    {
        int[] temp = this.workingBuffer;
        this.workingBuffer = this.rgbPixels;
        this.rgbPixels = temp;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // startCamera can run before this surface exists, in which case setPreviewDisplay has
        // nothing to attach to; starting the preview here covers that order. While editing the
        // camera stays off.
        if(this.state != State.editing)
        {
            try
            {
                this.currentCamera.setPreviewDisplay(this.dummySurfaceHolder);
                this.currentCamera.startPreview();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error setting up dummy preview", e);
                Toast.makeText(
                        this,
                        "An error occurred while connecting to the camera. Please try restarting your device.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    /**
     * Releases the camera so other apps can use it, and abandons any edit so that resuming returns
     * to live preview. leavePostview runs after state is paused, so it only cancels a pending
     * postview timer and does not restart the camera.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(this.state == State.editing)
        {
            this.switchIconsToNormal();
            this.currentlyEditingPath = null;
        }
        this.state = State.paused;
        this.stopCamera();
        this.leavePostview();
    }

    /**
     * Returning from the gallery, onActivityResult runs before onResume and sets editing, so this
     * check keeps the camera off while the chosen image is shown.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(this.state != State.editing)
        {
            this.state = State.preview;
            this.startCamera();
            this.checkShowAskUserToShare();
        }
    }

    /**
     * The first resume only records now + 2 minutes. Later resumes past that time show the dialog:
     * yes and no both set alreadySeenIt for good, while later stores now + 24 hours. A pending
     * dialog shows again on the next resume after its due time.
     */
    private void checkShowAskUserToShare()
    {
        if(prefs.getBoolean("alreadySeenIt", false))
            return;
        long showTime = prefs.getLong("timeToAskUser", 0);
        if(showTime == 0)
        {
            Editor editor = prefs.edit();
            editor.putLong("timeToAskUser", System.currentTimeMillis() + AUTOSHARE_INITIAL_WAIT);
            editor.commit();
            return;
        }
        if(showTime <= System.currentTimeMillis())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AUTOSHARE_TEXT)
                   .setCancelable(false)
                   .setPositiveButton(AUTOSHARE_YES, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           Editor editor = prefs.edit();
                           editor.putBoolean("alreadySeenIt", true);
                           editor.commit();
                           dialog.cancel();
                           shareTheAwesomeness();
                       }
                   })
                   .setNegativeButton(AUTOSHARE_NO, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           Editor editor = prefs.edit();
                           editor.putBoolean("alreadySeenIt", true);
                           editor.commit();
                           dialog.cancel();
                       }
                   })
                   .setNeutralButton(AUTOSHARE_LATER, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           Editor editor = prefs.edit();
                           editor.putLong("timeToAskUser", System.currentTimeMillis() + AUTOSHARE_POSTPONE_WAIT);
                           editor.commit();
                           dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The preview callback is removed before release so no frame reaches onPreviewFrame
     * afterwards; the buffers are dropped because loadCamera allocates new ones on every start.
     */
    void stopCamera()
    {
        if(this.currentCamera != null)
        {
            this.currentCamera.stopPreview();
            this.currentCamera.setPreviewCallback(null);
            this.currentCamera.release();
            this.currentCamera = null;
            this.workingBuffer = null;
            this.renderingBitmap = null;
            this.rgbPixels = null;
            System.gc();
        }
    }

    /**
     * Reuses an already open camera, otherwise opens one. If opening fails the activity finishes.
     * If the surface isn't ready, the IOException is only logged and surfaceCreated starts the
     * preview later.
     */
    void startCamera()
    {
        Log.i(TAG, "Current camera, when starting camera, is " + this.currentCamera);
        if(this.currentCamera == null)
        {
            this.currentCamera = this.loadCamera();
        }
        if(this.currentCamera == null)
        {
            Log.i(TAG, "Camera remained null");
            this.finish();
        }
        else
        {
            try
            {
                this.currentCamera.setPreviewDisplay(this.dummySurfaceHolder);
                this.currentCamera.startPreview();
            }
            catch(IOException e)
            {
                Log.w(TAG, "Exception showing to surface", e);
            }
        }
    }

    /**
     * The postview check is a separate if, not part of the else chain, because imageView never
     * equals any of the buttons compared below.
     */
    public void onClick(View v)
    {
        if(v == this.imageView && this.state == State.postview)
        {
            leavePostview();
        }
        if(v == this.findViewById(R.id.switchCamera))
        {
            if(state == State.preview)
            {
                // Wraps the index, for example 1 + 1 = 2, 2 % 2 = 0 with two cameras. The button
                // is only present when numberOfCameras is at least 2, so this never divides by -1.
                this.currentCameraNumber++;
                this.currentCameraNumber = this.currentCameraNumber % this.numberOfCameras;
                this.stopCamera();
                this.startCamera();
            }
        }
        else if(v == this.findViewById(R.id.capture))
        {
            if(state == State.preview)
            {
                if(this.currentCamera != null)
                {
                    // The capturing state blocks further captures and camera switches until
                    // onPictureTaken moves it on; only the JPEG callback is supplied.
                    this.state = State.capturing;
                    this.currentCamera.takePicture(null, null, this);
                }
            }
            else if(state == State.editing)
            {
                // While editing, this button shows the revert icon: it drops the edit and goes
                // back to live preview.
                this.state = State.preview;
                this.currentlyEditingPath = null;
                switchIconsToNormal();
                this.startCamera();
            }
        }
        else if(v == this.findViewById(R.id.open))
        {
            if(state == State.preview)
            {
                // Open the gallery
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                this.startActivityForResult(galleryIntent, 1);
            }
            else if(state == State.editing)
            {
                // The flag keeps the temporary bitmap made inside renderRgbPixelsIntoPreview
                // referenced so it can be saved; finally clears it even if saving throws. The
                // camera was stopped when the gallery opened, so startCamera reloads it and
                // reallocates renderingBitmap.
                saveRenderingBitmap = true;
                try
                {
                    this.refreshPreview();
                    goOffAndSaveImage(this.renderingBitmap);
                } finally
                {
                    saveRenderingBitmap = false;
                }
                this.renderingBitmap = null;
                System.gc();
                // A failed render or save has told the user and is finishing the activity.
                if(this.isFinishing())
                    return;
                Toast.makeText(this, "A new copy of this picture was saved.", Toast.LENGTH_LONG)
                        .show();
                switchIconsToNormal();
                state = State.preview;
                this.startCamera();
            }
        }
        else if(v == this.findViewById(R.id.share))
        {
            shareLastPicture();
        }
        else if(v == this.findViewById(R.id.backButton))
        {
            // Wraps left: from position 0 with six effects, (0 - 1 + 6) % 6 = 5. setSelection then
            // triggers onItemSelected, which persists and applies the effect.
            this.effectChooser.setSelection((this.effectChooser.getSelectedItemPosition() - 1 + this.allEffects.length) % this.allEffects.length);
        }
        else if(v == this.findViewById(R.id.forwardButton))
        {
            // Wraps right: from 5, (5 + 1 + 6) % 6 = 0.
            this.effectChooser.setSelection((this.effectChooser.getSelectedItemPosition() + 1 + this.allEffects.length) % this.allEffects.length);
        }
    }

    /**
     * Shares the file last written by goOffAndSaveImage as a JPEG stream through the system
     * chooser; the hint text depends on whether an edit or a capture is in progress.
     */
    private void shareLastPicture()
    {
        if(this.lastSavedPath == null)
        {
            Toast.makeText(this, (state == State.editing ?
                    "Save the picture first, then press this button to share the picture with others."
                    : "Take a picture first, then press this button to share the picture with others."),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.lastSavedPath).getAbsoluteFile()));
            startActivity(Intent.createChooser(share, "Share picture using:"));
        }
    }

    /**
     * Persists the position so the next onCreate restores this effect.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        Effect selected = this.allEffects[position];
        Editor editor = this.prefs.edit();
        editor.putInt("currenteffect", position);
        editor.commit();
        switchToEffect(selected);
    }

    /**
     * The old effect is disabled before the new one is enabled, and the option controls are
     * rebuilt for the new effect. refreshPreview only re-renders while editing; in live preview
     * the next frame simply uses the new effect.
     */
    public void switchToEffect(Effect selected)
    {
        if(selected != this.currentEffect)
        {
            if(this.currentEffect != null)
                this.currentEffect.disable(this);
            selected.enable(this);
            this.currentEffect = selected;
            this.optionsPanel.removeAllViews();
            this.loadOptionControls();
            this.refreshPreview();
        }
    }

    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Re-reads the value from storage under the current effect's name, so the control must have
     * stored its new value before calling, and the parameter is assumed to belong to the current
     * effect.
     */
    public <T> void parameterChangedFromUi(Parameter<T> parameter)
    {
        this.currentEffect.setParameterValue(this, parameter.name, parameter.getValueFromStorage(this, this.currentEffect.getName()));
        this.refreshPreview();
    }

    public void onPictureTaken(byte[] data, Camera camera)
    {
        Log.i(TAG, "PICTURE TAKEN! Data length: " + data.length);
        // A pause between takePicture and this callback leaves the state as paused, so
        // leavePostview will not restart the camera later.
        if(state == State.capturing)
        {
            state = State.postview;
        }
        // The camera and its buffers are released before decoding the full-size JPEG, freeing
        // memory for the large bitmaps below.
        this.stopCamera();
        if(data.length == 0)
        {
            Toast.makeText(this, "An error occurred while taking the picture. Please open Sketched again, and if the problem keeps happening, email us at support@mailhost.example.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The copy yields a mutable ARGB_8888 bitmap whatever config the decoder chose.
        Bitmap bLarge = BitmapFactory.decodeByteArray(data, 0, data.length).copy(Config.ARGB_8888, true);
        
        int WIDTH = 800;
        double ratio = 1.0*bLarge.getWidth() / bLarge.getHeight();
        
        // Width is fixed at 800 and height follows the aspect ratio: a 2048x1536 photo (ratio
        // 1.333) becomes 800x600.
        Bitmap b = Bitmap.createScaledBitmap(bLarge, WIDTH, (int)(WIDTH/ratio), true);
        
        System.gc();

        int width = b.getWidth();
        int height = b.getHeight();
        
        data = null;

        System.gc();
        
        Log.i(TAG, "Result size: "+ width+"x"+height);

        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        b.recycle();
        System.gc();
        int[] captureWorking = new int[pixels.length];
        // The effect writes into a separate array, so the scaled input pixels stay intact while it
        // runs.
        this.currentEffect.perform(this, pixels, captureWorking, width, height, true);
        pixels = null;
        System.gc();
        
        
        b = Bitmap.createBitmap(captureWorking, width, height, Config.ARGB_8888);
        captureWorking = null;
        System.gc();
        
        goOffAndSaveImage(b);
        this.imageView.setImageBitmap(b);

        Log.i(TAG, "Posting leavePostviewRunnable for execution in " + 3000);
        // The saved result stays on screen for 3000 ms unless the image is tapped first;
        // leavePostview then restarts the camera.
        handler.postDelayed(leavePostviewRunnable, 3000);
    }

    /**
     * Writes the bitmap as JPEG at quality 95 into DCIM/Camera on external storage, then asks the
     * media scanner to index it. Any failure shows a toast and finishes the activity.
     */
    private void goOffAndSaveImage(Bitmap b)
    {
        try
        {
            File directory;
            try
            {
                // Referring to DIRECTORY_DCIM throws NoSuchFieldError on platform versions that
                // lack it, which selects the older path built by hand.
                directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            }
            catch(NoSuchFieldError e)
            {
                // Use backwards-compatible call.
                directory = new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), "Camera");
            }
            directory.mkdirs();
            // The name has one-second resolution, so two saves within the same second go to the
            // same file.
            File imageFile = new File(directory, "Sketched-" + this.getDate() + ".jpg");
            Log.i(TAG, "Does image file's parent exist? "
                    + imageFile.getParentFile().exists() + " and does image file's parent's parent exist? "
                    + imageFile.getParentFile().getParentFile().exists());
            FileOutputStream fos = new FileOutputStream(imageFile);
            try
            {
                b.compress(CompressFormat.JPEG, 95, fos);
                fos.flush();
            }
            finally
            {
                fos.close();
            }
            Scanner scanner = new Scanner();
            scanner.scanPhoto(imageFile.getAbsolutePath());
            // Set only after the file is written and the scan has started, so sharing never points
            // at a file that failed to save.
            this.lastSavedPath = imageFile.getAbsolutePath();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception while saving image", e);
            Toast.makeText(
                    this,
                    "The picture could not be saved. Send us an email at support@mailhost.example for more help with this problem.",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Held in a field so leavePostview can cancel exactly this pending instance.
     */
    private Runnable leavePostviewRunnable = new Runnable() {

        public void run()
        {
            leavePostview();
        }

    };

    void leavePostview()
    {
        Log.i(TAG, "Leaving postview");
        // Cancelling first means a tap and the timer cannot both restart the camera.
        this.handler.removeCallbacks(leavePostviewRunnable);
        if(this.state == State.postview)
        {
            Log.i(TAG, "Not paused, starting camera back up");
            this.startCamera();
            this.state = State.preview;
        }
        else
        {
            Log.i(TAG, "Paused, or at least not in postview, so not starting camera back up");
        }
    }

    private String getDate()
    {
        // Dashes and an underscore separate the fields, giving file-name-safe text with no colons.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return formatter.format(new Date());
    }

    /**
     * Read by renderRgbPixelsIntoPreview; only the save branch of onClick sets it, and only around
     * one render.
     */
    private boolean saveRenderingBitmap = false;

    /**
     * Only re-renders while editing a known path. It decodes the whole file each time, sizes both
     * buffers to the image, renders, then drops the buffers. Undecodable files and
     * OutOfMemoryError both end the activity after a toast.
     */
    void refreshPreview()
    {
        try
        {
            if(this.state != State.editing || this.currentlyEditingPath == null)
                return;
            this.renderingBitmap = null;
            System.gc();
            Bitmap b = BitmapFactory.decodeFile(this.currentlyEditingPath);
            
            if(b == null)
            {
                System.gc();
                Toast.makeText(this, "The picture you're trying to edit appears to be corrupted. Email us at support@mailhost.example and attach the picture if possible.", Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }

            // The width and height must change together with rgbPixels, because the effect and
            // setPixels index by them.
            this.rgbPixels = new int[b.getWidth() * b.getHeight()];
            this.rgbPixelsWidth = b.getWidth();
            this.rgbPixelsHeight = b.getHeight();
            b.getPixels(this.rgbPixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            System.gc();
            this.workingBuffer = new int[this.rgbPixels.length];
            this.renderRgbPixelsIntoPreview();
            this.rgbPixels = null;
            this.workingBuffer = null;
            System.gc();
        }
        catch(OutOfMemoryError error)
        {
            Log.e(TAG, "Out of memory while trying to render an image of size "
                    + this.rgbPixelsWidth + "x" + this.rgbPixelsHeight, error);
            try
            {
                System.gc();
                Thread.sleep(1000);
                Toast.makeText(this, "Your phone doesn't have enough memory to edit a picture that large. Email us at support@mailhost.example for more information, and attach the picture if possible.", Toast.LENGTH_LONG).show();
            }
            catch(Throwable t)
            {
                Log.e(TAG, "Exception trying to show toast", t);
            }
            this.finish();
            return;
        }

    }

    /**
     * Request code 1 is the one the open button uses for the gallery intent; cancelled picks leave
     * the state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
                case 1:

                    // we selected a file to edit.
                    Uri imagePath = data.getData();
                    String theImage = getRealPathFromURI(imagePath);
                    if(theImage == null)
                    {
                        Toast.makeText(this, "The picture you picked can't be opened. Pick one from the Gallery instead.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    this.currentlyEditingPath = theImage;
                    this.state = State.editing;
                    switchIconsToEditing();
                    // Cleared so the share button asks for this edit to be saved before anything
                    // is shared.
                    this.lastSavedPath = null;
                    this.refreshPreview();
                    break;
            }
        }
    }

    void switchIconsToNormal()
    {
        ((ImageButton) this.findViewById(R.id.capture)).setImageResource(R.drawable.ic_menu_camera);
        ((ImageButton) this.findViewById(R.id.open)).setImageResource(R.drawable.ic_menu_archive);
    }

    void switchIconsToEditing()
    {
        ((ImageButton) this.findViewById(R.id.capture)).setImageResource(R.drawable.ic_menu_revert);
        ((ImageButton) this.findViewById(R.id.open))
                .setImageResource(R.drawable.ic_menu_save);
    }

    /**
     * Reads the DATA column of the first row for the content URI; managedQuery leaves the cursor's
     * lifecycle to the activity. Returns null when the provider answers no cursor, no such column
     * or no row.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        Log.i(TAG, "Opening content uri " + contentUri);
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if(cursor == null)
            return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if(column_index == -1 || !cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sketched_menu, menu);
        return true;
    }

    /**
     * Any menu id not listed here throws a RuntimeException instead of being ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                this.showAboutWindow();
                break;
            case R.id.menu_contact:
                this.showContact();
                break;
            case R.id.menu_share_photo:
                this.shareLastPicture();
                break;
            case R.id.menu_share:
                this.shareTheAwesomeness();
                break;
            default:
                throw new RuntimeException("ID: " + item.getItemId());
        }
        return true;
    }

    /**
     * Concatenates the raw credits resource line by line, adding a newline after each, and shows
     * it in a cancelable dialog. A read failure is rethrown as RuntimeException.
     */
    private void showAboutWindow()
    {
        String creditText = "";
        try
        {
            InputStream stream = this.getResources().openRawResource(R.raw.credits);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream));
            for(;;)
            {
                String line = reader.readLine();
                if(line == null)
                    break;
                creditText += line + "\n";
            }
            reader.close();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(creditText)
                .setCancelable(true)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a mailto intent whose body template carries the Android release, kernel version,
     * build, API level, device, model and product.
     */
    private void showContact()
    {
        String appName = "Sketched";
        String extraInfo = "";
        extraInfo += "Android " + Build.VERSION.RELEASE + " on "
                + System.getProperty("os.version") + "("
                + Build.VERSION.INCREMENTAL + ")";
        extraInfo += " API " + Build.VERSION.SDK;
        extraInfo += ", on " + Build.DEVICE;
        extraInfo += " model " + Build.MODEL + " (" + Build.PRODUCT + ")";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mailhost.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "- enter questions/comments here -\n\nDevice information: " + extraInfo
                        + ".");
        startActivity(emailIntent);
    }
    
    /**
     * Sends a fixed plain-text subject and message through the system share chooser.
     */
    private void shareTheAwesomeness()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, SHARE_THE_AWESOMENESS_SUBJECT);
        shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_THE_AWESOMENESS_MESSAGE);
        startActivity(Intent.createChooser(shareIntent, "Share this app using:"));
    }

    /**
     * Each scanPhoto call opens its own media scanner connection. connect is asynchronous:
     * onMediaScannerConnected issues the scan, and onScanCompleted disconnects.
     */
    class Scanner {

        /**
         * Assigned before connect so both callbacks can reach the connection.
         */
        private MediaScannerConnection msConn;

        public void scanPhoto(final String imageFileName) {
            msConn = new MediaScannerConnection(SketchedActivity.this,
                    new MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            msConn.scanFile(imageFileName, null);
                            Log.i(TAG, "Established connection to media scanner");
                        }

                        public void onScanCompleted(String path, Uri uri) {
                            msConn.disconnect();
                            Log.i(TAG, "Media scan completed, disconnecting");
                            // A null URI means the scanner did not add the file to the media
                            // store; the file itself stays on disk.
                            if(uri == null)
                            {
                                Log.w(TAG, "Media scanner rejected image");
                                // This runs on the scanner's thread, which has no looper for a toast.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(
                                                SketchedActivity.this,
                                                "The Android Gallery wasn't able to import the photo you just took. You may need to restart the phone for it to show up. If this keeps happening, email us at support@mailhost.example.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
            msConn.connect();
        }

    }

}
