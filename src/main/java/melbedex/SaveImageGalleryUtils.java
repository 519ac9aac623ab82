/*
 * Puts an image file into the device gallery for Unity callers and returns 1 or 2 as a status
 * code. SaveMedia copies the file into DCIM/melbedex. Before Android 10 it writes a real file
 * under a free name, inserts a row by path and broadcasts a media scan. From Android 10 it inserts
 * a pending MediaStore row, streams the bytes through the content resolver and then clears the
 * pending flag. Save instead registers the file at its current path, updating or replacing rows
 * that already point there. SaveMedia copies through WriteFileToStream and takes rotation from
 * GetImageOrientation.
 */
package melbedex;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

@SuppressLint("LongLogTag")
public class SaveImageGalleryUtils {

	/**
	 * Returns an ExifInterface orientation constant. It reads the EXIF tag first; if that is
	 * undefined or unreadable, it maps the degrees in the MediaStore row whose DATA equals the
	 * absolute path, so 90 becomes ORIENTATION_ROTATE_90.
	 */
	private static int GetImageOrientation(Context context, String path)
	{
		try
		{
			ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// An undefined tag falls through to the MediaStore lookup rather than being returned.
			if (orientation != ExifInterface.ORIENTATION_UNDEFINED)
			{
				return orientation;
			}
		}
		catch (Exception e)
		{
		}
		
		// Fall back to the orientation column stored by MediaStore
		Cursor cursor = null;
		try
		{
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.Media.DATA + "=?", new String[] { new File(path).getAbsolutePath() }, null);
			// When there is no cursor, no matching row or a failed query, the method returns 0.
			if (cursor == null || !cursor.moveToFirst())
			{
				return 0;
			}
			 
			int rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
			if (rotation == 90)
			{
				return ExifInterface.ORIENTATION_ROTATE_90;
			}
			else if (rotation == 180)
			{
				return ExifInterface.ORIENTATION_ROTATE_180;
			}
			else if (rotation == 270)
			{
				return ExifInterface.ORIENTATION_ROTATE_270;
			}
			
			// Any other degree value, including 0, reads as normal.
			return ExifInterface.ORIENTATION_NORMAL;
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Copies the file into the stream in 1 KB chunks and closes both streams in every case. It
	 * returns true once the copy loop finishes; a failure while closing either stream is only
	 * logged and does not change the result.
	 */
	private static boolean WriteFileToStream(File file, OutputStream outStream)
	{
		boolean wroteToStream = false;
				
		try
		{
			InputStream inStream = new FileInputStream(file);
			try
			{
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inStream.read(buffer)) > 0)
				{
					outStream.write(buffer, 0, len);
				}
			}
			finally
			{
				try
				{
					inStream.close();
				}
				catch (Exception e)
				{
					Log.e("Unity", "Exception:", e);
				}
			}
			
			wroteToStream = true;
		}
		catch (Exception e)
		{
			Log.e("Unity", "Exception:", e);
		}
		finally
		{
			try
			{
				// The output stream is closed here, so callers hand it over and must not use it
				// again.
				outStream.close();
			}
			catch (Exception e)
			{
				Log.e("Unity", "Exception:", e);
			}
		}
		
		return wroteToStream;
	}
	
	/**
	 * Copies the file into DCIM/melbedex and registers it with the gallery. Returns 1 on
	 * success, or 2 when the source is missing, opening the target throws or the copy fails.
	 */
	public static int SaveMedia(String filePath)
	{
		Context context = UnityPlayer.currentActivity;
		File origMediaFile = new File(filePath);
		if (!origMediaFile.exists())
		{
			Log.e("Unity", "Original media file is missing or inaccessible!");
			return 2; // The file is unavailable
		}
		
		int lastFileSeparatorIndex = filePath.lastIndexOf('/');
		int lastFileExtensionIndex = filePath.lastIndexOf('.');
		
		String mimeType = null;
		// For /x/shot.PNG the name is shot.PNG and the extension PNG, which is lowercased to png
		// for the MIME lookup. For /x.y/shot the last dot comes before the last slash, so the
		// extension is empty and no MIME type is set.
		String fileName = (lastFileSeparatorIndex >= 0) ? filePath.substring(lastFileSeparatorIndex + 1) : filePath;
		String fileExtension = (lastFileExtensionIndex > lastFileSeparatorIndex) ? filePath.substring(lastFileExtensionIndex + 1) : "";
		if (fileExtension.length() > 0)
		{
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.ENGLISH));
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Images.ImageColumns.TITLE, fileName);
		contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		if (mimeType != null && mimeType.length() > 0)
		{
			contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
		}

		// EXIF codes become MediaStore degrees. Transpose and transverse, which add a mirror, are
		// stored as 90 and 270. Normal or unknown orientation leaves the column unset.
		int orientation = GetImageOrientation(context, filePath);
		if( orientation == ExifInterface.ORIENTATION_ROTATE_180 )
		{
		      contentValues.put( MediaStore.Images.ImageColumns.ORIENTATION, 180 );
		}
		else if( orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSPOSE )
		{
		      contentValues.put( MediaStore.Images.ImageColumns.ORIENTATION, 90 );
		}
		else if( orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSVERSE )
		{
		      contentValues.put( MediaStore.Images.ImageColumns.ORIENTATION, 270 );
		}		
		
		Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) // Scoped storage became default in Android 10
		{
			File mediaFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "melbedex");
			// If the folder cannot be created, opening the target below throws and the method
			// returns 2.
			mediaFolder.mkdirs();
			
			// Strips ".ext" from the name, so shot.png gives shot.
			String fileWithoutExt = (fileExtension.length() > 0 && fileName.length() > fileExtension.length()) ? fileName.substring(0, fileName.length() - fileExtension.length() - 1) : fileName;
			// The names tried are shot.png, then shot1.png, shot2.png and so on. Each pass builds
			// its file from the current name and then prepares the next one, so the first name not
			// already taken wins.
			for (int i = 1; ; i++)
			{
				File mediaFile = new File(mediaFolder, fileName);
				fileName = fileWithoutExt + i;
				if (fileExtension.length() > 0)
				{
					fileName += "." + fileExtension;
				}
				if (mediaFile.exists())
				{
					continue;
				}
				
				try
				{
					OutputStream outStream = new FileOutputStream(mediaFile);
					if (WriteFileToStream(origMediaFile, outStream))
					{
						// The row points at the copy by path, and the broadcast asks the media
						// scanner to index it.
						contentValues.put("_data", mediaFile.getAbsolutePath());
						context.getContentResolver().insert(contentUri, contentValues);
						
						Log.d("Unity", "Saved media to: " + mediaFile.getPath());
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(Uri.fromFile(mediaFile));
						context.sendBroadcast(mediaScanIntent);
					}
					else
					{
						// A partial copy is removed, as nothing registers it.
						mediaFile.delete();
						return 2;
					}
					
					return 1;
				}
				catch (Exception e)
				{
					Log.e("Unity", "Exception:", e);
					break;
				}
			}
			
			return 2;
		}
		else
		{
			contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/melbedex");
			contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			// The gallery hides a pending row until the update below clears the flag after the
			// bytes are written.
			contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, true);
			
			Uri mediaUri = context.getContentResolver().insert(contentUri, contentValues);
			if (mediaUri != null)
			{
				try
				{
					OutputStream outStream = context.getContentResolver().openOutputStream(mediaUri);
					if (WriteFileToStream(origMediaFile, outStream))
					{
						contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, false);
						context.getContentResolver().update(mediaUri, contentValues, null, null);
					}
					else
					{
						// A failed copy leaves no pending entry behind.
						context.getContentResolver().delete(mediaUri, null, null);
						return 2;
					}
				}
				catch (Exception e)
				{
					Log.e("Unity", "Exception:", e);
					context.getContentResolver().delete(mediaUri, null, null);
					return 2;
				}
			}
			
			return 1;
		}
	}


	/**
	 * Registers the file where it is, without copying. If exactly one MediaStore row has this
	 * path, that row gets fresh name, date and MIME values and 1 is returned without checking that
	 * the file exists. Otherwise a new row is inserted, first deleting any rows that share the
	 * path. Returns 2 when the file is missing before an insert or the insert throws.
	 */
	public static int Save(String filePath)
	{
		ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
		
		File file = new File(filePath);
		int separatorIndex = filePath.lastIndexOf('/');
		int dotIndex = filePath.lastIndexOf('.');
		String mime = null;
		String name = (separatorIndex >= 0) ? filePath.substring(separatorIndex + 1) : filePath;
		String extension = (dotIndex > separatorIndex) ? filePath.substring(dotIndex + 1) : "";
		if (extension.length() > 0)
		{
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
		}
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.Media.TITLE, name);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		if (mime != null && mime.length() > 0)
		{
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime);
		}
				
		int screenShotPresent = 0;
		Log.w("Gallery Screenshot", ".prepare save file " + file.getAbsolutePath() + " - exists " + file.exists());
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                         projection, MediaStore.Images.Media.DATA+"=?",
		                         new String[]{file.getAbsolutePath()}, null);

		if (cursor.getCount() > 0) {
			Log.w("Gallery Screenshot", ".Cursor count " + cursor.getCount());
			cursor.moveToFirst();

			if (cursor.getCount() == 1) {
				// Column 0 is _ID and column 1 is DATA, in projection order.
				int id = cursor.getInt(0);
				String idString = cursor.getString(0);
				String dat = cursor.getString(1);

				int res = cr.update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
						values, MediaStore.Images.Media._ID+"= ?", new String[]{idString});

				Log.w("Gallery Screenshot", "Update : res " + res + " " + dat + " : id(" + id + ")");
				screenShotPresent = 1;
			}
			else {
				// Every row sharing the path is removed; screenShotPresent stays 0, so a single
				// fresh row is inserted below.
				for (int i=0;i<cursor.getCount();i++)
				{
					int id = cursor.getInt(0);
					String dat = cursor.getString(1);
					cr.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
					Log.w("Gallery Screenshot", "Deleted : " + dat + " != " + file.getAbsolutePath() + " : id(" + id + ")");
					cursor.moveToNext();
				}
			}
		}

		cursor.close();

		if (screenShotPresent == 0)
		{
			if (!file.exists())
			{
				Log.w("Gallery Screenshot", ".Not exist file " + file.getAbsolutePath());
				return 2; // The file is unavailable
			}
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			try {
				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Log.w("Gallery Screenshot", ".Content values written for file " + file.getAbsolutePath());
			} catch (Exception e) {
				Log.w("Gallery Screenshot", ".Error " + e.toString() + " when written for file " + file.getAbsolutePath());
				return 2;
			}
		}

		return 1;
	}



	
}
