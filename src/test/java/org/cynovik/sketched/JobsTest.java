/*
 * Drives SketchedActivity through each user job: choosing an effect, adjusting its parameters,
 * capturing and saving a photo, switching cameras, editing and saving a gallery picture, sharing,
 * the menu, the delayed share prompt, and pause and resume. Each test starts the activity with
 * Sketched.start, which registers the given number of cameras, then acts through clicks, seek bar
 * listeners, spinners, menu items and lifecycle calls on the ActivityController. Most actions are
 * followed by an idle of the main looper so posted work has run before assertions. Results are
 * read from the activity's fields, its preferences, files on external storage, toasts and started
 * intents.
 */
package org.cynovik.sketched;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.internal.os.BackgroundThread;

import org.cynovik.sketched.stubs.MediaStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Each job of SketchedActivity, started by its host with the camera stand-in and the media store
 * stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    @Before
    public void registerMediaStore()
    {
        // Registered before each test under authority "media", so MediaStore.scanFile and queries
        // of image content URIs reach MediaStoreProvider, whose first scanned path gets id 1.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
    
    private static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Idles the main looper after every click so any work the click posts has run before the
        // caller asserts.
        Sketched.idle();
    }
    
    private static LinearLayout options(Activity activity)
    {
        // Holds the current effect's controls: for each parameter a title then its control, hence
        // the 2 * count checks below.
        return (LinearLayout) activity.findViewById(R.id.options);
    }
    
    /**
     * Plays the camera: a real JPEG delivered while the activity is capturing.
     */
    private static void capture(SketchedActivity activity, byte[] jpeg)
    {
        // Set by hand because the callback is invoked directly instead of going through the
        // capture button and the camera.
        activity.state = SketchedActivity.State.capturing;
        activity.onPictureTaken(jpeg, activity.currentCamera);
    }
    
    /**
     * A picture file that the media store knows, as the gallery would hand it out.
     */
    private static Uri galleryPicture(String name, byte[] content) throws IOException
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), name);
        // The public Pictures directory need not exist yet in a fresh environment.
        file.getParentFile().mkdirs();
        try(FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content);
        }
        // The returned URI ends in the id MediaStoreProvider gave the path, one more than its
        // place in the order of scans.
        return MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), file);
    }
    
    /**
     * The open button, the host pausing for the gallery, and the gallery answering with uri.
     */
    private static void pick(ActivityController<SketchedActivity> controller, Uri uri)
    {
        SketchedActivity activity = controller.get();
        click(activity, R.id.open);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // The result arrives between pause and resume, as when the host returns from the picker,
        // and the final idle runs whatever the activity posts on resuming.
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        Sketched.idle();
    }
    
    @Test
    public void chooseAnEffectWrapsBothWaysAndIsRestored()
    {
        SketchedActivity activity = Sketched.start(1).get();
        Spinner filter = (Spinner) activity.findViewById(R.id.filter);
        click(activity, R.id.backButton);
        // Back from the first effect wraps to the last, index 5, the emboss with five parameters.
        assertEquals(5, filter.getSelectedItemPosition());
        assertTrue(activity.currentEffect instanceof EmbossEffect);
        assertEquals(2 * 5, options(activity).getChildCount());
        click(activity, R.id.forwardButton);
        // From 5, two steps forward wrap to 0 and then 1, the neon with two parameters.
        click(activity, R.id.forwardButton);
        assertTrue(activity.currentEffect instanceof NeonEffect);
        assertEquals(2 * 2, options(activity).getChildCount());
        
        filter.setSelection(3);
        Sketched.idle();
        assertTrue(activity.currentEffect instanceof DifferenceEffect);
        // The spinner choice is stored under currenteffect, and a second activity started in the
        // same test reads it back.
        assertEquals(3, Sketched.prefs().getInt("currenteffect", -1));
        assertTrue(Sketched.start(1).get().currentEffect instanceof DifferenceEffect);
    }
    
    @Test
    public void adjustAParameterStoresAppliesAndRestoresIt()
    {
        SketchedActivity activity = Sketched.start(1).get();
        // With fresh preferences the first effect, EdgeEffect, is current and child 1 is its
        // brightness bar; the listener is called directly with fromUser true, as a drag would.
        SeekBar brightness = (SeekBar) options(activity).getChildAt(1);
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 100, true);
        // Stored under the effect's key, two colons and the parameter name, here edge::brightness.
        assertEquals(100, Sketched.prefs().getInt("edge::brightness", -1));
        EdgeEffect expected = Sketched.withDefaults(new EdgeEffect());
        expected.setParameterValue(activity, "brightness", 100);
        int[] picture = Sketched.picture(16, 16);
        // The live effect must render a picture the same way as a fresh EdgeEffect with brightness
        // 100, so the stored value was also applied.
        assertArrayEquals(Sketched.perform(expected, picture, 16, 16, false),
                Sketched.perform(activity.currentEffect, picture, 16, 16, false));
        
        click(activity, R.id.backButton);
        // Child 7 is the emboss paper spinner, its fourth parameter; position 1 is Wood.
        Spinner paper = (Spinner) options(activity).getChildAt(7);
        paper.setSelection(1);
        Sketched.idle();
        assertEquals("Wood", Sketched.prefs().getString("emboss::paper", null));
        EmbossEffect wood = Sketched.withDefaults(new EmbossEffect());
        wood.setParameterValue(activity, "paper", "Wood");
        assertArrayEquals(Sketched.perform(wood, picture, 16, 16, false),
                Sketched.perform(activity.currentEffect, picture, 16, 16, false));
        
        SketchedActivity next = Sketched.start(1).get();
        // A new activity in the same test restores Wood from preferences.
        assertEquals("Wood", ((Spinner) options(next).getChildAt(7)).getSelectedItem());
        // Stored values that no control can show: brightness 9999 ends as bar progress 510, and an
        // unknown paper name as Plain.
        Sketched.prefs().edit().putInt("emboss::brightness", 9999).putString("emboss::paper",
                "Marble").commit();
        next = Sketched.start(1).get();
        assertEquals(510, ((SeekBar) options(next).getChildAt(1)).getProgress());
        assertEquals("Plain", ((Spinner) options(next).getChildAt(7)).getSelectedItem());
    }
    
    @Test
    public void captureSavesTheProcessedPictureShowsItAndResumes() throws Exception
    {
        SketchedActivity activity = Sketched.start(1).get();
        // The 1024x768 source is larger than the 800x600 picture size the activity sets on the
        // camera.
        byte[] jpeg = Sketched.jpeg(1024, 768);
        capture(activity, jpeg);
        assertEquals(SketchedActivity.State.postview, activity.state);
        assertNull(activity.currentCamera);
        File saved = new File(activity.lastSavedPath);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera"), saved.getParentFile());
        assertTrue(saved.getName().matches(
                "Sketched-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(800, b.getWidth());
        assertEquals(600, b.getHeight());
        // The expected display: the JPEG decoded, copied as mutable ARGB_8888, scaled to 800x600
        // with filtering, then rendered at high quality.
        Bitmap photo = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(jpeg, 0,
                jpeg.length).copy(Bitmap.Config.ARGB_8888, true), 800, 600, true);
        assertArrayEquals(Sketched.perform(activity.currentEffect, Sketched.pixels(photo),
                800, 600, true), Sketched.pixels(Sketched.shown(activity)));
        // Running the background looper lets the scan of the saved file finish, so id 1 maps back
        // to its path.
        shadowOf(BackgroundThread.get().getLooper()).idle();
        assertEquals(saved.getAbsolutePath(), activity.getRealPathFromURI(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        
        // At 2900 ms the postview still shows; by 3100 ms the activity is back in preview with a
        // camera open.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(SketchedActivity.State.postview, activity.state);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(SketchedActivity.State.preview, activity.state);
        assertNotNull(activity.currentCamera);
        
        capture(activity, jpeg);
        // Tapping the picture during postview returns to preview without waiting for the timer.
        activity.imageView.performClick();
        assertEquals(SketchedActivity.State.preview, activity.state);
        assertNotNull(activity.currentCamera);
        
        // Pressing the real capture button here ends in the error toast and the activity
        // finishing.
        click(activity, R.id.capture);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred while taking"));
        assertTrue(activity.isFinishing());
    }
    
    @Test
    public void switchCameraCyclesOrIsGone()
    {
        // Camera 0 opens first; each switch moves to the next id and wraps after the last.
        SketchedActivity activity = Sketched.start(2).get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(activity, R.id.switchCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(activity, R.id.switchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        
        // With the infos cleared, start(1) registers only camera 0, and the layout then has no
        // switch button.
        ShadowCamera.clearCameraInfo();
        activity = Sketched.start(1).get();
        assertNull(activity.findViewById(R.id.switchCamera));
    }
    
    @Test
    public void editAGalleryPictureRendersSavesAndReverts() throws Exception
    {
        ActivityController<SketchedActivity> controller = Sketched.start(1);
        SketchedActivity activity = controller.get();
        Uri uri = galleryPicture("pick.jpg", Sketched.jpeg(40, 30));
        pick(controller, uri);
        // A picked picture puts the activity in editing with the camera released.
        assertEquals(SketchedActivity.State.editing, activity.state);
        assertNull(activity.currentCamera);
        Bitmap source = BitmapFactory.decodeFile(activity.currentlyEditingPath);
        // The picture is shown at its own 40-pixel width and rendered at high quality.
        assertEquals(40, Sketched.shown(activity).getWidth());
        assertArrayEquals(Sketched.perform(activity.currentEffect, Sketched.pixels(source), 40,
                30, true), Sketched.pixels(Sketched.shown(activity)));
        
        // Changing the effect renders the same source again with the new effect.
        click(activity, R.id.forwardButton);
        assertArrayEquals(Sketched.perform(activity.currentEffect, Sketched.pixels(source), 40,
                30, true), Sketched.pixels(Sketched.shown(activity)));
        
        click(activity, R.id.share);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save the picture first"));
        // Open while editing saves a copy at the full 40-pixel width and returns to the camera
        // preview.
        click(activity, R.id.open);
        assertEquals("A new copy of this picture was saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(SketchedActivity.State.preview, activity.state);
        assertNotNull(activity.currentCamera);
        assertEquals(40, BitmapFactory.decodeFile(activity.lastSavedPath).getWidth());
        
        pick(controller, uri);
        // Capture while editing drops the edit instead of taking a photo.
        click(activity, R.id.capture);
        assertEquals(SketchedActivity.State.preview, activity.state);
        assertNull(activity.currentlyEditingPath);
        assertNotNull(activity.currentCamera);
        
        // A provider that answers no cursor, as one without the media store's path column.
        pick(controller, Uri.parse("content://org.cynovik.sketched.nothing/images/1"));
        assertEquals(SketchedActivity.State.preview, activity.state);
        assertNotNull(activity.currentCamera);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The picture you picked"));
        
        // The host's decoder, not its stand-in for tests, refuses bytes that are no picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The refusal stays in force for the rest of this test; the later pick of pick.jpg still
        // decodes because that file holds a real JPEG.
        pick(controller, galleryPicture("broken.jpg", new byte[] {1, 2, 3}));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("appears to be corrupted"));
        assertTrue(activity.isFinishing());
        
        // Storage that refuses the copy: a file stands where the Camera folder goes.
        File camera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        // Emptying the Camera folder lets it be deleted and replaced by a plain file, so a later
        // save into it fails.
        for(File saved : camera.listFiles())
            saved.delete();
        assertTrue(camera.delete() && camera.createNewFile());
        // The previous activity has finished, so a new one is started for this case.
        controller = Sketched.start(1);
        activity = controller.get();
        pick(controller, uri);
        click(activity, R.id.open);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The picture could not be saved"));
        assertTrue(activity.isFinishing());
    }
    
    @Test
    public void shareSendsTheLastSavedPicture()
    {
        SketchedActivity activity = Sketched.start(1).get();
        click(activity, R.id.share);
        // Nothing has been saved yet at the start of this test.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Take a picture first"));
        capture(activity, Sketched.jpeg(640, 480));
        // The share button and the share menu item run in turn with the same checks;
        // getNextStartedActivity takes each intent off the queue, so each pass sees its own
        // chooser.
        for(Runnable share : new Runnable[] {() -> click(activity, R.id.share),
                () -> shadowOf(activity).clickMenuItem(R.id.menu_share_photo)})
        {
            share.run();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/jpeg", send.getType());
            // The stream is the file URI of the JPEG the capture just saved.
            assertEquals(Uri.fromFile(new File(activity.lastSavedPath)),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
    
    @Test
    public void menuShowsCreditsContactsAndSharesTheApp()
    {
        SketchedActivity activity = Sketched.start(1).get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The about dialog's message begins with the app name and a line break.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Sketched\n"));
        
        shadowOf(activity).clickMenuItem(R.id.menu_contact);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mailhost.example", mail.getData().getSchemeSpecificPart());
        // The mail body carries the device model; the address is checked as the scheme-specific
        // part of the mailto URI.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));
        
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Sharing the app sends the activity's own message as plain text through a chooser.
        assertEquals(activity.SHARE_THE_AWESOMENESS_MESSAGE,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
    
    /**
     * Makes the prompt due, resumes, and answers the dialog that shows.
     */
    private static void answerPrompt(ActivityController<SketchedActivity> controller, int button)
    {
        // A due time of 1 ms after the epoch is long past, so the next resume shows the prompt.
        Sketched.prefs().edit().putLong("timeToAskUser", 1).commit();
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Sketched.idle();
    }
    
    @Test
    public void sharePromptWaitsThenSharesPostponesOrStops()
    {
        long before = System.currentTimeMillis();
        ActivityController<SketchedActivity> controller = Sketched.start(1);
        long due = Sketched.prefs().getLong("timeToAskUser", 0);
        // The first start schedules the prompt 120000 ms, two minutes, ahead; bounding by the time
        // before start and the time now accepts any moment during start.
        assertTrue(due >= before + 120000 && due <= System.currentTimeMillis() + 120000);
        controller.pause().resume();
        // Resuming before the due time shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        
        before = System.currentTimeMillis();
        answerPrompt(controller, DialogInterface.BUTTON_NEUTRAL);
        due = Sketched.prefs().getLong("timeToAskUser", 0);
        // Neutral postpones by 86400000 ms, one day, and leaves alreadySeenIt false.
        assertTrue(due >= before + 86400000 && due <= System.currentTimeMillis() + 86400000);
        assertFalse(Sketched.prefs().getBoolean("alreadySeenIt", false));
        
        answerPrompt(controller, DialogInterface.BUTTON_POSITIVE);
        // Positive marks it seen and starts the plain-text share chooser.
        assertTrue(Sketched.prefs().getBoolean("alreadySeenIt", false));
        assertEquals("text/plain", shadowOf(controller.get()).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        
        // Cleared so the negative answer, not the earlier positive one, decides what follows.
        Sketched.prefs().edit().putBoolean("alreadySeenIt", false).commit();
        answerPrompt(controller, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        ShadowAlertDialog.reset();
        // With the dialog record reset, a later resume must show no prompt.
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
    
    @Test
    public void pauseReleasesTheCameraAndDropsAnEditResumeReopens() throws Exception
    {
        ActivityController<SketchedActivity> controller = Sketched.start(1);
        SketchedActivity activity = controller.get();
        Camera camera = activity.currentCamera;
        // Pause releases the camera the activity held and clears the field; resume opens a new one
        // in preview.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.currentCamera);
        controller.resume();
        assertNotNull(activity.currentCamera);
        assertEquals(SketchedActivity.State.preview, activity.state);
        
        pick(controller, galleryPicture("pick.jpg", Sketched.jpeg(40, 30)));
        // Pausing while editing drops the edit, so resume goes back to the camera.
        controller.pause();
        assertNull(activity.currentlyEditingPath);
        controller.resume();
        assertEquals(SketchedActivity.State.preview, activity.state);
        assertNotNull(activity.currentCamera);
    }
}
