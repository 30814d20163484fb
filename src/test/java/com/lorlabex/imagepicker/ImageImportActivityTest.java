/*
 * Drives ImageImportActivity under Robolectric through its camera, gallery, crop, upload and
 * failure paths. start builds the activity from intent extras. The helpers then play the
 * permission controller, the gallery and the crop app, and each takes the next started-for-result
 * intent, so they must be called in the order the activity issues its requests. Outcomes are read
 * from the UnityPlayer log tag, from the saved temp file or from a local HTTP server. The @Before
 * and @After methods reset static state that would otherwise leak between tests.
 */
package com.lorlabex.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageImportActivityTest {
    /**
     * Expected both as the camera's output and as the crop app's input; the fallback test also
     * writes the crop result behind it.
     */
    private static final String PROVIDER_URI = "content://com.lorlabex.imagepicker_importer_provider/external/temp.jpg";

    /**
     * Replaced by every start call; the recreation test reads its intent and saved state.
     */
    private ActivityController<ImageImportActivity> controller;

    /**
     * The reflection depends on the private field being named sCache; if it is named otherwise,
     * getDeclaredField throws and every test fails in setup.
     */
    @Before
    public void clearFileProviderCache() throws Exception {
        // FileProvider keeps its roots statically, while each test has a new external storage folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((HashMap<?, ?>) cache.get(null)).clear();
    }

    /**
     * Without this, the static would still hold an earlier test's activity, and the upload test,
     * which needs no Unity activity, would depend on test order.
     */
    @After
    public void resetUnity() {
        UnityPlayer.currentActivity = null;
    }

    /**
     * The Unity activity is set before the import activity is built, and setup runs it through
     * resume, so its first request is already pending on return. The 48x32 size is what crop
     * checks as outputX and outputY, and t0k is the token the upload test looks for.
     */
    private ImageImportActivity start(int type, boolean unity, String url) {
        if (unity) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageImportActivity.class)
                .putExtra("type", type).putExtra("width", 48).putExtra("height", 32)
                .putExtra("gameobject", "Avatar").putExtra("function", "OnImage")
                .putExtra("url", url).putExtra("token", "t0k");
        controller = Robolectric.buildActivity(ImageImportActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * With all three granted up front, the activity asks for nothing and launches its camera or
     * picker at once.
     */
    private static void grantAllPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the permission request as the device's permission controller does. */
    private static String[] answerPermissions(ImageImportActivity activity, int answer) {
        // The permission request appears as a started-for-result intent whose extra lists the
        // names asked for.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        // Only a grant is recorded on the application, so later permission checks agree with the
        // answer; a denial leaves them ungranted.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3080c0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the pick request as the gallery does, with a content Uri of a real JPEG. */
    private static void pick(ImageImportActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // The 120x90 JPEG is registered behind a MediaStore Uri that the activity opens through
        // its content resolver; the picked test later finds width 120 in the temp file.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(120, 90)));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Checks the crop request, then answers as the crop app does with the given result. */
    private static void crop(ImageImportActivity activity, Intent result) {
        // Fails before answering unless the activity asked to crop the file behind PROVIDER_URI to
        // exactly start's 48x32.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", request.intent.getAction());
        assertEquals(Uri.parse(PROVIDER_URI), request.intent.getData());
        assertEquals(48, request.intent.getIntExtra("outputX", 0));
        assertEquals(32, request.intent.getIntExtra("outputY", 0));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /**
     * The inline form of a crop result, a bitmap under the data extra, sized to match the 48x32
     * request.
     */
    private static Intent croppedBitmap() {
        Bitmap cropped = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xffc04020);
        return new Intent().putExtra("data", cropped);
    }

    /**
     * Joins every UnityPlayer log message with no separator and gives an empty string when none
     * was sent, so comparing the whole string also checks that exactly one message went out.
     */
    private static String unityMessages() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.append(item.msg);
        }
        return messages.toString();
    }

    private static void assertSavedAndHandedOn(ImageImportActivity activity, int width, int height) throws IOException {
        String path = activity.getTempOutputFilePath();
        byte[] saved = Files.readAllBytes(new File(path).toPath());
        // The first two bytes must be the JPEG start-of-image marker: bytes 0xff and 0xd8 give
        // (0xff << 8) | 0xd8 = 0xffd8, and the & 0xff masks undo Java's sign extension of bytes.
        assertEquals(0xffd8, ((saved[0] & 0xff) << 8) | (saved[1] & 0xff));
        Bitmap image = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        assertEquals("UnitySendMessage(Avatar, OnImage, " + path + ")", unityMessages());
        assertTrue(activity.isFinishing());
    }

    /** getBitmap as a device does it: decodes what is behind the Uri, and gives null where no image is. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                // The bytes are read once so ImageIO can test them first; empty or non-image bytes
                // then give null.
                byte[] bytes = in.readAllBytes();
                // Robolectric's decoder makes a bitmap up from any bytes
                return ImageIO.read(new ByteArrayInputStream(bytes)) == null ? null
                        : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
    }

    @Test
    public void photoIsTakenCroppedSavedAndHandedToUnity() throws Exception {
        grantAllPermissions();
        ImageImportActivity activity = start(0, true, null);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(Uri.parse(PROVIDER_URI), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Plays the camera: the 160x120 shot is written straight into the temp file behind the
        // provider Uri, and the result comes back with no intent.
        Files.write(new File(activity.getTempOutputFilePath()).toPath(), jpeg(160, 120));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        crop(activity, croppedBitmap());
        // 48x32, not 160x120, shows the saved image is the crop result rather than the shot.
        assertSavedAndHandedOn(activity, 48, 32);
    }

    @Test
    public void pickedImageIsCopiedCroppedSavedAndHandedToUnity() throws Exception {
        ImageImportActivity activity = start(1, true, null);
        // A pick asks for the two storage permissions only, write before read; the camera flow
        // adds CAMERA after them.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                answerPermissions(activity, PackageManager.PERMISSION_GRANTED));

        pick(activity);
        // inJustDecodeBounds reads only the header; outWidth 120 shows the picked JPEG was copied
        // into the temp file before the crop.
        BitmapFactory.Options copied = new BitmapFactory.Options();
        copied.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(activity.getTempOutputFilePath(), copied);
        assertEquals(120, copied.outWidth);

        crop(activity, croppedBitmap());
        assertSavedAndHandedOn(activity, 48, 32);
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void cropResultWithoutBitmapFallsBackToTheCroppedFile() throws Exception {
        ImageImportActivity activity = start(1, true, null);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        pick(activity);

        // the crop app writes its result behind the Uri that it was handed, and returns no "data"
        try (OutputStream out = activity.getContentResolver().openOutputStream(Uri.parse(PROVIDER_URI))) {
            // 40x30 differs from the 48x32 inline bitmap, so the final check shows that the file
            // behind the Uri was saved.
            out.write(jpeg(40, 30));
        }
        crop(activity, new Intent());
        assertSavedAndHandedOn(activity, 40, 30);

        // nothing readable behind the Uri either: the save fails, and so does the import
        ShadowLog.clear();
        // No permission answer is needed here: the first activity's grant still holds on the
        // application, and pick fails if any other request comes first.
        ImageImportActivity failed = start(1, true, null);
        pick(failed);
        // Zero bytes are no image to ImageIO, so getBitmap returns null and the message carries an
        // empty path.
        Files.write(new File(failed.getTempOutputFilePath()).toPath(), new byte[0]);
        crop(failed, new Intent());
        assertEquals("UnitySendMessage(Avatar, OnImage, )", unityMessages());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void withoutUnityTheImageIsUploadedToTheUrl() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread; counting down last means a returned await also
        // makes the copied body visible to the test thread.
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.countDown();
        });
        server.start();
        try {
            ImageImportActivity activity = start(1, false, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
            pick(activity);
            crop(activity, croppedBitmap());

            assertTrue(received.await(20, TimeUnit.SECONDS));
            // ISO-8859-1 maps each byte to one char, so the JPEG bytes can be matched inside the
            // form text.
            String form = body.toString(StandardCharsets.ISO_8859_1);
            assertTrue(form.contains("name=\"token\"\r\n\r\nt0k\r\n"));
            assertTrue(form.contains("name=\"class\"\r\n\r\nCallback\r\n"));
            assertTrue(form.contains("name=\"method\"\r\n\r\nuploadIcon\r\n"));
            byte[] image = Files.readAllBytes(new File(activity.getTempOutputFilePath()).toPath());
            // The icon part must hold the saved file's exact bytes and be followed at once by the
            // closing boundary.
            assertTrue(form.contains("name=\"icon\"; filename=\"icon.dat\"\r\n\r\n"
                    + new String(image, StandardCharsets.ISO_8859_1) + "\r\n--boundary--"));
            // Polls up to 200 times 50 ms, 10 seconds in all, for the activity to finish.
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                Thread.sleep(50);
            }
            assertTrue(activity.isFinishing());
            assertEquals("", unityMessages());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedPermissionOrCancelledResultGivesAnEmptyPathAndFinishes() {
        ImageImportActivity refused = start(0, true, null);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, answerPermissions(refused, PackageManager.PERMISSION_DENIED));
        assertEquals("UnitySendMessage(Avatar, OnImage, )", unityMessages());
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivityForResult());

        ShadowLog.clear();
        ImageImportActivity cancelled = start(1, true, null);
        answerPermissions(cancelled, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult request = shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled pick with no data still reports an empty path and finishes.
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("UnitySendMessage(Avatar, OnImage, )", unityMessages());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void withoutCropAppAToastTellsSoAndTheImportFails() {
        ImageImportActivity activity = start(1, true, null);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        // From here on, starting an intent that no activity handles throws
        // ActivityNotFoundException; the pick was already launched by the permission answer, so
        // only the crop launch is hit, as nothing here handles the crop action.
        shadowOf(activity.getApplication()).checkActivities(true);
        pick(activity);
        assertEquals("crop image not supported", ShadowToast.getTextOfLatestToast());
        assertEquals("UnitySendMessage(Avatar, OnImage, )", unityMessages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownTypeFinishes() {
        // Granting first rules out a permission request, so the null check shows that nothing at
        // all was launched.
        grantAllPermissions();
        ImageImportActivity activity = start(5, true, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backKeyIsHeldBack() {
        ImageImportActivity activity = start(1, true, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreationAfterLowMemoryKillAsksNothing() {
        ImageImportActivity first = start(1, true, null);
        assertNotNull(shadowOf(first).getNextStartedActivityForResult());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // Only create runs, on the same intent with the saved state, and neither a permission
        // request nor any other launch may follow.
        ImageImportActivity recreated = Robolectric.buildActivity(ImageImportActivity.class, controller.getIntent())
                .create(state).get();
        assertNull(shadowOf(recreated).getLastRequestedPermission());
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
    }
}
