/*
 * Checks IOUtils' asset helpers, using a Robolectric activity as the game's context: listing an
 * asset folder recursively, telling files apart from folders and missing paths, and copying an
 * asset into a temporary folder, including the failure cases. Each test gets a fresh activity and
 * a fresh temporary folder.
 */
package com.lorlabex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Runs on the files in src/test/assets, which the build packs into the resource apk. */
@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void listsEveryFileUnderAFolderRecursively() {
        ArrayList<String> files = IOUtils.GetAllFilesInApk(game, "data");
        // Sorting makes the check independent of the order in which the listing returns files.
        Collections.sort(files);
        assertEquals(Arrays.asList("data/a.txt", "data/nested/b.txt"), files);
    }

    @Test
    public void onlyAnAssetFileExists() {
        assertTrue(IOUtils.AssetExist(game, "data/nested/b.txt"));
        // A folder is no asset file, so only b.txt counts.
        assertFalse(IOUtils.AssetExist(game, "data/nested"));
        assertFalse(IOUtils.AssetExist(game, "data/missing.txt"));
    }

    @Test
    public void unzipCopiesTheExactBytesMakingTheFolders() throws Exception {
        // Neither new nor deeper exists yet, so the copy must create both.
        File export = new File(folder.getRoot(), "new/deeper/b.txt");
        assertTrue(IOUtils.UnzipAssets(game, "data/nested/b.txt", export.getPath()));
        assertArrayEquals("nested file\n".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(export.toPath()));
    }

    /** Log as a device has it: a null message throws. */
    @Implements(Log.class)
    public static class DeviceLog extends ShadowLog {
        /**
         * Any Log.e with a null message throws here instead of being recorded, so such a call on a
         * failure path fails the test; other messages go on to ShadowLog.
         */
        @Implementation
        protected static int e(String tag, String msg) {
            if (msg == null) {
                throw new NullPointerException("println needs a message");
            }
            return ShadowLog.e(tag, msg);
        }
    }

    @Test
    @Config(shadows = DeviceLog.class)
    public void unzipFailsForAMissingAssetOrAFailedCopy() {
        File missing = new File(folder.getRoot(), "missing.txt");
        assertFalse(IOUtils.UnzipAssets(game, "data/missing.txt", missing.getPath()));
        // A failed copy must leave no file behind.
        assertFalse(missing.exists());
        // a folder stands where the file would go
        assertFalse(IOUtils.UnzipAssets(game, "data/a.txt", folder.getRoot().getPath()));
        // an exportPath with no parent folder
        assertFalse(IOUtils.UnzipAssets(game, "data/a.txt", "a.txt"));
    }
}
