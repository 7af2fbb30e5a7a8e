package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;

import com.Constants;
import com.SaveImgModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ossserver.OssServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Robolectric's default (legacy) graphics lacks the file-descriptor decoder that
     * MediaStore.Images.Media.insertImage uses from SDK 31 on; this decodes the file as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            // Wraps the descriptor in a stream and hands it to the stream-based nCreate with a
            // 4096-byte scratch buffer.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch() {
        // setup() runs the activity through onResume, so the static instance, the splash view and
        // schemeUrl are in place before each test.
        controller = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cocosgame://room/7"))).setup();
        activity = controller.get();
    }

    private File picture(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A lossless PNG, whose first byte 0x89 is checked after the gallery insert below.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void appDeviceInfoAndSettings() {
        ShadowBuild.setModel("Phone 9");
        assertEquals("Phone 9", JS2AndroidBridge.getDeviceModel());
        assertEquals(1, JS2AndroidBridge.getPackageVersion());
        assertEquals("1.0", JS2AndroidBridge.getPackageVersionName());
        assertEquals("", JS2AndroidBridge.getImei());
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "9f3a");
        // The expected IMEI is the ANDROID_ID with 2001 appended; with no ANDROID_ID the result is
        // empty.
        assertEquals("9f3a2001", JS2AndroidBridge.getImei());
        Constants.channel_name = "store";
        assertEquals("store", JS2AndroidBridge.getChannelName());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeFollowsDevice() {
        assertEquals("fr", JS2AndroidBridge.getSystemLanguage());
        assertEquals("CA", JS2AndroidBridge.getSystemCountry());
    }

    @Test
    public void deepLinkIsReadOnce() {
        assertEquals("cocosgame://room/7", JS2AndroidBridge.getScheme());
        // The link is handed over once; a second read gives empty until a new intent arrives.
        assertEquals("", JS2AndroidBridge.getScheme());
        // newIntent runs onNewIntent, which stores the room/8 link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cocosgame://room/8")));
        assertEquals("cocosgame://room/8", JS2AndroidBridge.getScheme());
    }

    @Test
    public void clipboardAndVibration() {
        assertTrue(JS2AndroidBridge.copyStr("invite 42"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JS2AndroidBridge.callVibration();
        // The shadow vibrator reports the requested duration, 1000 ms.
        assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void orientation() {
        // Pairs of bridge code and expected requested orientation: 1 gives landscape, 2 portrait,
        // and 4 and 7 both give sensor.
        int[][] cases = {{1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {2, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {4, ActivityInfo.SCREEN_ORIENTATION_SENSOR}, {7, ActivityInfo.SCREEN_ORIENTATION_SENSOR}};
        for (int[] c : cases) {
            JS2AndroidBridge.setScreenOrientation(c[0]);
            assertEquals(c[1], activity.getRequestedOrientation());
        }
        // The result follows the configuration's orientation, not the requested one: it is still
        // PORTRAIT after the loop and turns LANDSCAPE only once the configuration field is set.
        assertEquals(Constants.PORTRAIT, JS2AndroidBridge.getScreenOrientation());
        activity.getResources().getConfiguration().orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        assertEquals(Constants.LANDSCAPE, JS2AndroidBridge.getScreenOrientation());
    }

    @Test
    public void splashAndOpenAnotherApp() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The only child is the splash overlay that onCreate adds.
        assertEquals(1, content.getChildCount());
        JS2AndroidBridge.removeSplashImage();
        // The removal is posted to the UI thread, so the main looper must run before the child is
        // gone.
        ShadowLooper.idleMainLooper();
        assertEquals(0, content.getChildCount());
        JS2AndroidBridge.openAnotherApp("market://details?id=x");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=x", started.getDataString());
        // From here an intent no activity resolves makes startActivity throw
        // ActivityNotFoundException; the call below only has to return without throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        JS2AndroidBridge.openAnotherApp("nosuchapp://x");
    }

    @Test
    public void saveImgCopiesToExternalRoot() throws Exception {
        File source = picture("shot.png");
        JS2AndroidBridge.SaveImg(source.getPath(), "saved.png");
        File saved = new File(Environment.getExternalStorageDirectory(), "saved.png");
        // Nothing is written before storage permission is granted; grantPermissions then answers
        // the request and onRequestPermissionsResult performs the save.
        assertFalse(saved.exists());
        Start.grantPermissions(activity, null);
        // The saved file must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void insertImageToGallery() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures the bytes written to the first inserted image row, whose URI ends in 1.
        resolver.registerOutputStream(row, written);
        // A source file that does not exist gives false.
        assertFalse(JS2AndroidBridge.insertImageToGallery("/missing.png", "a.png"));
        assertTrue(JS2AndroidBridge.insertImageToGallery(picture("shot.png").getPath(), "a.png"));
        assertEquals("a.png", resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME));
        // 0x89 starts the PNG signature, so the picture bytes were written unchanged as PNG.
        assertEquals(0x89, written.toByteArray()[0] & 0xff);
        // IS_PENDING is reset to 0 by a later update, which makes the entry visible to other apps.
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().get(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void saveToAlbumDownloadsAsJpeg() throws Exception {
        File folder = activity.getFilesDir();
        new File(folder, "img").mkdir();
        picture("img/web.png");
        // Port 0 lets the system choose a free port, read back from getAddress; files are served
        // from folder, so /img/web.png is the picture written above.
        HttpServer server = OssServer.start(0, folder);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(SaveImgModule.saveToAlbum(base + "/img/web.png", "album.jpg"));
            // A file the server does not have gives false.
            assertFalse(SaveImgModule.saveToAlbum(base + "/img/none.png", "none.jpg"));
        } finally {
            server.stop(0);
        }
        byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "vgmap/album.jpg").toPath());
        // JPEG data starts with 0xFF 0xD8, so byte 1 being 0xd8 shows the PNG was saved as JPEG.
        assertEquals(0xd8, saved[1] & 0xff);
        // The failed download leaves no file behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "vgmap/none.jpg").exists());
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void registerExistingFile() throws Exception {
        File file = picture("existing.png");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        SaveImgModule.insertImageToGallery2(file.getPath(), "one");
        SaveImgModule.saveToSystemGallery(activity, file, "two");
        // Each of the two calls inserts one media-store row and sends one broadcast.
        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals(2, shadowOf(activity).getBroadcastIntents().size());
    }
}
