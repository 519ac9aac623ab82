package melbedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import media.LegacyMediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveImageGalleryUtilsTest {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private ContentResolver resolver;
    private File photo;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = UnityPlayer.currentActivity.getContentResolver();
        photo = new File(UnityPlayer.currentActivity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means the image must be turned 90 degrees clockwise to display
        // upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // saveAttributes rewrites photo.jpg in place, so every test's source carries the tag.
        exif.saveAttributes();
    }

    /** Plays a device below Android 10, whose media provider accepts _data. */
    private void playOldDevice() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
    }

    /**
     * Reads the whole images collection with no selection or sort order.
     */
    private Cursor rows(String... projection) {
        return resolver.query(IMAGES, projection, null, null, null);
    }

    @Test
    public void saveMediaCopiesIntoTheGalleryOnAndroid10AndUp() throws Exception {
        assertEquals(1, SaveImageGalleryUtils.SaveMedia(photo.getPath()));
        try (Cursor c = rows("_id", "relative_path", "_display_name", "mime_type", "is_pending", "orientation")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("DCIM/melbedex", c.getString(1));
            assertEquals("photo.jpg", c.getString(2));
            assertEquals("image/jpeg", c.getString(3));
            // is_pending 0 shows the row was made visible once the bytes were written.
            assertEquals(0, c.getInt(4));
            assertEquals(90, c.getInt(5));
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(IMAGES, c.getLong(0)))) {
                // A byte-for-byte match shows the copy is unchanged, EXIF data included.
                assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void saveMediaOfAMissingFileAddsNothing() {
        // A missing source returns 2 and must leave no gallery row behind.
        assertEquals(2, SaveImageGalleryUtils.SaveMedia(photo.getPath() + ".missing"));
        try (Cursor c = rows("_id")) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void saveMediaOfASourceThatCannotBeReadLeavesNothing() {
        // A directory named like an image exists yet cannot be read as a file, so failure is
        // tested past a plain existence check.
        File folder = new File(photo.getParentFile(), "album.jpg");
        folder.mkdir();
        assertEquals(2, SaveImageGalleryUtils.SaveMedia(folder.getPath()));
        try (Cursor c = rows("_id")) {
            assertEquals(0, c.getCount());
        }
        // The same unreadable source is then tried on the pre-Android-10 path.
        playOldDevice();
        assertEquals(2, SaveImageGalleryUtils.SaveMedia(folder.getPath()));
        try (Cursor c = rows("_id")) {
            assertEquals(0, c.getCount());
        }
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "melbedex");
        // The folder must exist (list() gives null otherwise) and be empty, so no partial copy is
        // left behind.
        assertEquals(0, gallery.list().length);
    }

    @Test
    public void saveMediaBelowAndroid10CopiesToTheFirstFreeName() {
        playOldDevice();
        assertEquals(1, SaveImageGalleryUtils.SaveMedia(photo.getPath()));
        // Saving the same source twice must not overwrite: the second copy gets the first free
        // name, photo1.jpg.
        assertEquals(1, SaveImageGalleryUtils.SaveMedia(photo.getPath()));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "melbedex");
        File first = new File(folder, "photo.jpg");
        File second = new File(folder, "photo1.jpg");
        try (Cursor c = rows("_data")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(first.getAbsolutePath(), c.getString(0));
            c.moveToNext();
            assertEquals(second.getAbsolutePath(), c.getString(0));
        }
        // Equal lengths show the second copy holds the whole file.
        assertEquals(photo.length(), second.length());
        // Each copy is announced by one media-scanner broadcast carrying the copy's file uri, in
        // save order.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(first), broadcasts.get(0).getData());
        assertEquals(Uri.fromFile(second), broadcasts.get(1).getData());
    }

    @Test
    public void saveKeepsOneRowPerPath() {
        playOldDevice();
        // Save registers the file where it is, so _data is the source's own absolute path and no
        // copy is made.
        assertEquals(1, SaveImageGalleryUtils.Save(photo.getPath()));
        assertEquals(1, SaveImageGalleryUtils.Save(photo.getPath()));
        try (Cursor c = rows("_id", "_data", "date_added")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(photo.getAbsolutePath(), c.getString(1));
            // date_added is in seconds since the epoch and must lie within 60 s of now.
            assertEquals(System.currentTimeMillis() / 1000.0, c.getLong(2), 60);
        }
        ContentValues duplicate = new ContentValues();
        duplicate.put("_data", photo.getAbsolutePath());
        // A second row with the same _data, added by hand, must be folded away by the next Save,
        // leaving one.
        resolver.insert(IMAGES, duplicate);
        assertEquals(1, SaveImageGalleryUtils.Save(photo.getPath()));
        try (Cursor c = rows("_id")) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void saveOfAMissingFileWithoutARowFails() {
        playOldDevice();
        // A missing file that has no row yet gives 2.
        assertEquals(2, SaveImageGalleryUtils.Save(photo.getPath() + ".missing"));
    }
}
