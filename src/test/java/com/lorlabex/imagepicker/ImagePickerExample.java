/*
 * Walks one gallery import from start to end and prints the outcome instead of asserting it. Each
 * pending request is answered in the order the activity issued it: permissions, then the pick,
 * then the crop.
 */
package com.lorlabex.imagepicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Plays the game's part: starts ImageImportActivity as a Unity game does, answers as the user, the gallery
 * and the crop app would, and prints what the game receives. Run it with: mvn test -Dtest=ImagePickerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {

    @Test
    public void pickAndCropAnImage() throws Exception {
        // the game's own activity
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        Intent intent = new Intent(UnityPlayer.currentActivity, ImageImportActivity.class)
                .putExtra("type", 1)
                .putExtra("width", 64)
                .putExtra("height", 64)
                .putExtra("gameobject", "Avatar")
                .putExtra("function", "OnImageImported");
        // setup runs the activity through resume, so the permission request is already waiting as
        // its next started intent.
        ImageImportActivity activity = Robolectric.buildActivity(ImageImportActivity.class, intent).setup().get();
        ShadowActivity screen = shadowOf(activity);

        // the user grants the permissions asked for, and the permission controller says so
        Intent asked = screen.getNextStartedActivityForResult().intent;
        String[] permissions = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        System.out.println("permissions asked for: " + String.join(", ", permissions));
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every name reads
        // as granted; the grant on the application keeps later permission checks in line with this
        // answer.
        screen.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[permissions.length]));

        // the gallery hands back a real 200x150 JPEG
        Intent pick = screen.getNextStartedActivityForResult().intent;
        System.out.println("gallery request: " + pick.getAction() + " " + pick.getData());
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 140, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The picked Uri with id 1 serves the 200x150 JPEG through the content resolver, and the
        // activity copies it before asking to crop.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // the crop app returns the asked 64x64 bitmap
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        // outputX and outputY echo the 64 and 64 passed as width and height.
        System.out.println("crop request: " + crop.intent.getData() + " "
                + crop.intent.getIntExtra("outputX", 0) + "x" + crop.intent.getIntExtra("outputY", 0));
        Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.rgb(200, 60, 40));
        // A bitmap under data is the inline crop result that the activity saves.
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("the game received: " + item.msg);
        }
        // The temp output path is both the saved file and the path in the game's message; decoding
        // it shows the stored size.
        File saved = new File(activity.getTempOutputFilePath());
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        System.out.println("saved image: " + saved + ", " + image.getWidth() + "x" + image.getHeight()
                + " pixels, " + saved.length() + " bytes; activity finishing: " + activity.isFinishing());
    }
}
