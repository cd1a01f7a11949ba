/*
 * Checks the engine's native-side extensions for display, audio, intents, thumbnails, assets and
 * licences by calling their static entry points after Host.boot has started a fresh engine. Sync
 * calls return their answer directly. Async calls take a callback id and deliver a result or error
 * that ShadowJXCoreBridge records under that id, so those tests poll with Host.idleUntil until the
 * id appears. Answers are JSON strings or byte arrays, which the tests parse and compare with what
 * the platform shadows report, such as the music stream volume or the started intent.
 */
package com.norrelio.mockingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;

import com.norrelio.jxcore.extension.JXAssetManager;
import com.norrelio.jxcore.extension.JXContext;
import com.norrelio.jxcore.extension.JXHardware;
import com.norrelio.jxcore.extension.JXLicenseManager;
import com.norrelio.jxcore.extension.JXThumbnailUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import jni.ShadowJXCoreBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The engine's extensions, reached through the JXCoreContext that the service hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    @Test
    public void displayAndAudioFollowTheDeviceProfile() throws Exception {
        Host.boot();
        // With no accelerometer, the rotations come from the 0xf mask set in Quirks.create: bits 0
        // to 3 give 0, 90, 180 and 270, and the default rotation is 0.
        JSONObject display = new JSONObject(JXHardware.getDisplaySync(0));
        assertEquals("[0,90,180,270]", display.getJSONArray("availableUserRotations").toString());
        assertEquals(0, display.getInt("userRotation"));
        assertEquals("music", new JSONObject(JXHardware.getAudioSync(0)).getString("name"));
        // Only audio output 0, the music stream, exists, so any other index answers null.
        assertNull(JXHardware.getAudioSync(1));

        // The feature is set before a second boot, so the new run sees the accelerometer; "auto"
        // is then offered first and becomes the default rotation.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Host.boot();
        display = new JSONObject(JXHardware.getDisplaySync(0));
        assertEquals("[\"auto\",0,90,180,270]", display.getJSONArray("availableUserRotations").toString());
        assertEquals("auto", display.getString("userRotation"));
    }

    @Test
    public void audioSetsTheMusicStream() throws Exception {
        Host.boot();
        final AudioManager audio = (AudioManager) Host.app().getSystemService(AudioManager.class);
        // The answer echoes what was applied: a numeric volume comes back as a number, while
        // "raise" and "lower" step the stream by one (5 to 6 and back to 5) and come back as the
        // words sent.
        assertEquals("{\"volume\":5}", JXHardware.setAudioSync(0, "{volume:'5'}"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        JXHardware.setAudioSync(0, "{volume:'raise'}");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("{\"volume\":\"lower\"}", JXHardware.setAudioSync(0, "{volume:'lower'}"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Out of range, the volume is ignored.
        assertEquals("{}", JXHardware.setAudioSync(0, "{volume:'99'}"));

        // Mute takes true, false or toggle; the state read back through getAudioSync follows each
        // change.
        assertEquals("{\"mute\":true}", JXHardware.setAudioSync(0, "{mute:'true'}"));
        assertTrue(new JSONObject(JXHardware.getAudioSync(0)).getBoolean("mute"));
        JXHardware.setAudioSync(0, "{mute:'false'}");
        assertEquals(false, new JSONObject(JXHardware.getAudioSync(0)).getBoolean("mute"));
        assertEquals("{\"mute\":\"toggle\"}", JXHardware.setAudioSync(0, "{mute:'toggle'}"));

        // For an output that does not exist, the sync call answers null, and the async call
        // delivers a null result rather than an error.
        assertNull(JXHardware.setAudioSync(1, "{volume:'5'}"));
        JXHardware.getAudio(1, 21);
        assertNull(ShadowJXCoreBridge.getCallback(21).result);
    }

    @Test
    public void startActivityBuildsTheIntentForTheDisplaysWindowOrTheService() throws Exception {
        final ServiceController<SignAppsService> service = Host.boot();
        final ActivityController<SignAppsActivity> window = Host.openWindow(service);
        // The single call covers each intent field: a named category plus a categories list,
        // extras whose JSON type picks the extra's type, a null extra, and a flag list holding one
        // unknown name.
        JXContext.startActivity(0, "{packageName:'com.example.player',className:'com.example.player.Main',"
                + "action:'android.intent.action.VIEW',data:'HTTP://localhost/a.mp4',type:'Video/MP4',"
                + "category:'android.intent.category.BROWSABLE',categories:['android.intent.category.DEFAULT'],"
                + "extras:{n:3,x:3.5,b:true,s:'text',o:null},flags:['FLAG_ACTIVITY_NO_HISTORY','FLAG_NOT_A_FLAG']}");
        // The start is only seen after the main looper has run.
        Host.idle();
        final Intent intent = shadowOf(window.get()).getNextStartedActivity();
        assertEquals("com.example.player/.Main", intent.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Both the data scheme and the MIME type come out lower-cased: HTTP becomes http and
        // Video/MP4 becomes video/mp4.
        assertEquals("http://localhost/a.mp4", intent.getDataString());
        assertEquals("video/mp4", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE) && intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(3, intent.getIntExtra("n", 0));
        assertEquals(3.5, intent.getDoubleExtra("x", 0), 0);
        assertTrue(intent.getBooleanExtra("b", false));
        assertEquals("text", intent.getStringExtra("s"));
        // A null extra is dropped rather than stored.
        assertTrue(!intent.hasExtra("o"));
        // The unknown flag name is skipped, leaving NO_HISTORY alone.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());

        // A package alone is its launch activity; id < 0 starts it from the service, in a new task.
        JXContext.startActivity(-1, "{packageName:'com.norrelio.mockingbird',flags:" + Intent.FLAG_ACTIVITY_CLEAR_TOP + "}");
        Host.idle();
        // The start goes through the application context, not the window, which is why NEW_TASK is
        // added to the numeric CLEAR_TOP given.
        final Intent fromService = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SignAppsActivity.class.getName(), fromService.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, fromService.getFlags());
    }

    @Test
    @Config(qualifiers = "w1600dp-h900dp-mdpi")
    public void windowThumbnailIsAJpegOfAtMost1024PixelsAndAnUnknownWindowAnError() throws Exception {
        Host.openWindow(Host.boot());
        JXThumbnailUtils.createThumbnail("adapi:window#0", 31);
        // The thumbnail arrives on callback 31 from another thread, so the test polls until it is
        // recorded.
        Host.idleUntil(() -> ShadowJXCoreBridge.getCallback(31) != null);
        final ShadowJXCoreBridge.Callback thumbnail = ShadowJXCoreBridge.getCallback(31);
        assertNull(thumbnail.error);
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) thumbnail.result));
        assertEquals(1024, Math.max(image.getWidth(), image.getHeight()));

        // Window 5 does not exist, so the callback carries an error instead of a result.
        JXThumbnailUtils.createThumbnail("adapi:window#5", 32);
        Host.idleUntil(() -> ShadowJXCoreBridge.getCallback(32) != null);
        assertEquals("java.lang.Exception: no such window", ShadowJXCoreBridge.getCallback(32).error);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileThumbnailIsAMiniJpegAndAMissingFileThrows() throws Exception {
        final File png = new File(Host.app().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(1024, 768, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        final byte[] jpeg = JXThumbnailUtils.createThumbnailSync(png.getPath());
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        // The first reader ImageIO finds for the bytes names their format, which confirms the
        // output is a JPEG whatever the source format.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg)))
                .next().getFormatName().toUpperCase());
        // A 1024 by 768 source must fit in 512 by 384 once turned into a mini thumbnail.
        assertTrue(image.getWidth() <= 512 && image.getHeight() <= 384);
        try {
            // A missing file throws IOException from the sync call instead of returning null.
            JXThumbnailUtils.createThumbnailSync(new File(Host.app().getCacheDir(), "missing.png").getPath());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void assetsAreReadFromTheAppsOwnPackage() throws Exception {
        Host.boot();
        final byte[] blank;
        try (InputStream in = Host.app().getAssets().open("blank.html")) {
            blank = in.readAllBytes();
        }
        // statAllSync maps every asset path, the root "" included, to its size and mode.
        final JSONObject all = new JSONObject(JXAssetManager.statAllSync());
        assertEquals(blank.length, all.getJSONObject("blank.html").getLong("size"));
        // File modes are octal 0100644 and directory modes octal 040755.
        assertEquals(0100644, all.getJSONObject("blank.html").getInt("mode"));
        assertEquals(040755, all.getJSONObject("signapps/ui").getInt("mode"));
        assertEquals(040755, all.getJSONObject("").getInt("mode"));

        // The JSON carries the same modes in decimal: octal 0100644 is 33188 and octal 040755 is
        // 16877.
        assertEquals("{\"size\":" + blank.length + ",\"mode\":33188}", JXAssetManager.existsSync("blank.html"));
        assertEquals("{\"size\":2,\"mode\":16877}", JXAssetManager.existsSync("signapps"));
        // A path that is not an asset answers null.
        assertNull(JXAssetManager.existsSync("signapps/ui/missing.html"));
        // readDirSync lists only the names directly inside the directory.
        assertEquals("[\"index.html\"]", JXAssetManager.readDirSync("signapps/ui"));
        assertArrayEquals(blank, JXAssetManager.readFileSync("blank.html"));
    }

    @Test
    public void licenseResultsReachTheEngineAndNoLicenseOpens() throws Exception {
        Host.boot();
        // Callback 41 is requested before ANDROID_ID is set, so it gets an empty subject list.
        JXLicenseManager.getSubjects(41);
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        JXLicenseManager.setLicenseModel(null);
        JXLicenseManager.getSubjects(42);
        // A named model adds a second, model-wide subject alongside the device's android-id
        // subject.
        JXLicenseManager.setLicenseModel("viewsonic");
        JXLicenseManager.getSubjects(45);
        JXLicenseManager.setLicenseModel(null);
        JXLicenseManager.getSubjects(46);

        // The package is a zip whose two entries sit under license/, yet install still fails with
        // "license not found in the package".
        final File pkg = new File(Host.app().getCacheDir(), "license.pkg");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            for (String name : Arrays.asList("license/default", "license/by-android-id/0000~ffff")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("license " + name).getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        JXLicenseManager.installLicense(pkg.getPath(), 43);
        JXLicenseManager.queryFeatureStatus("[\"signage\",\"video\"]", 44);
        // The test waits only for the last callback, 44, then reads 41 to 43 as already recorded.
        Host.idleUntil(() -> ShadowJXCoreBridge.getCallback(44) != null);

        assertEquals("[]", ShadowJXCoreBridge.getCallback(41).result);
        assertEquals(new JSONArray().put("android-id:0123abcd").toString(), ShadowJXCoreBridge.getCallback(42).result);
        final JSONArray modelSubjects = new JSONArray((String) ShadowJXCoreBridge.getCallback(45).result);
        assertEquals(2, modelSubjects.length());
        assertTrue(modelSubjects.toString().contains("\"viewsonic-android:*\""));
        assertTrue(modelSubjects.toString().contains("\"android-id:0123abcd\""));
        // A model with fewer subjects leaves none of the previous model's behind.
        assertEquals(ShadowJXCoreBridge.getCallback(42).result, ShadowJXCoreBridge.getCallback(46).result);
        assertEquals("java.lang.Exception: license not found in the package", ShadowJXCoreBridge.getCallback(43).error);
        // With no licence installed, every feature asked for reports DISABLED.
        assertEquals("{\"signage\":{\"status\":\"DISABLED\"},\"video\":{\"status\":\"DISABLED\"}}",
                ShadowJXCoreBridge.getCallback(44).result);
    }
}
