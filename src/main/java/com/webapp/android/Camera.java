/*
 * Starts either a camera capture into a new file in the app's pictures directory or a gallery
 * pick, and keeps the target file, URI and listener in static fields. The activity must forward
 * its results to onActivityResult. That method finds the file path and orientation through the
 * content resolver and passes the listener a Photo, or null when no non-empty file was found.
 * Photo decodes its file downsampled to fit given bounds, recompresses it in the chosen format and
 * returns the bytes as single-line Base64.
 */
package com.webapp.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Camera {

	/**
	 * onActivityResult handles only these two request codes and ignores results with any other
	 * code.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1311;
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 1312;

	/**
	 * These fields are shared between the call that starts a request and onActivityResult, so only
	 * one request can be pending; starting a second one overwrites the file, URI and listener of
	 * the first.
	 */
	protected static Uri imageUri = null;
	protected static File imageFile = null;
	protected static OnPhotoCompleteListener onPhotoCompleteListener = null;

	public static interface OnPhotoCompleteListener
	{
		public void onPhotoComplete(Photo photo);
	}
	
	public static void takePhoto(OnPhotoCompleteListener listener)
	{
		System.gc();
		// The name has one-second resolution, so two captures within the same second get the same
		// file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = timeStamp+".jpg";
		File mediaStorageDir = WebAppActivity.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		imageFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
		imageUri = Uri.fromFile(imageFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full image to imageFile, so for a capture
		// onActivityResult reads that file and not the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		
		onPhotoCompleteListener = listener;
		WebAppActivity.getWebAppActivity().startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE); 
	}
	
	public static void selectPhoto(OnPhotoCompleteListener listener)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// Cleared so that a pick gives a Photo only when the content query supplies a DATA path.
		imageFile = null;
		
		onPhotoCompleteListener = listener;
		WebAppActivity.getWebAppActivity().startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			case SELECT_IMAGE_ACTIVITY_REQUEST_CODE:
				
				// Orientation stays 0 when the query gives no cursor, no row or no ORIENTATION
				// column.
				int orientation = 0;
				if (resultCode == Activity.RESULT_OK)
				{
					switch(requestCode)
					{
						case SELECT_IMAGE_ACTIVITY_REQUEST_CODE:
							// Only a pick takes its URI from the result intent; a capture keeps
							// the file URI that takePhoto set.
							imageUri = data.getData();
							break;
					}
					
					if (imageUri != null)
					{
						Cursor cursor =WebAppActivity.getContext().getContentResolver().query(imageUri, new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
						if(cursor!=null)
						{
							int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
							int orientationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
							
							// If the query gives no row or no DATA column, imageFile keeps the
							// value its request set (none for a pick) and orientation stays 0.
							if(dataIndex != -1 && cursor.moveToFirst()) {
								if (orientationIndex != -1)
								{
									orientation = cursor.getInt(orientationIndex);
								}
								
								imageFile = new File(cursor.getString(dataIndex));
					        }
					        cursor.close();
						}
					}
				}
				
				// The listener is read and cleared before it is called, so a listener that starts
				// a new request inside its callback keeps its new listener instead of having it
				// wiped afterwards.
				OnPhotoCompleteListener listener = onPhotoCompleteListener;
				onPhotoCompleteListener = null;
				
				if (listener != null)
				{
					// The outcome depends on whether the file holds data, not on resultCode; a
					// cancelled capture reports a Photo only if the file was still written (the
					// system may have created it empty for the camera).
					if (imageFile != null && imageFile.length() > 0)
					{
						listener.onPhotoComplete(new Photo(imageFile, orientation));
					}
					else
					{
						listener.onPhotoComplete(null);
					}
				}
				else
				{
					Log.e("no photo listener", "mmm");
				}
				break;
		}

	}
	
	public static class Photo
	{
		protected File file = null;
		protected int orientation = 0;
		protected Bitmap.CompressFormat compressionFormat = Bitmap.CompressFormat.PNG;
		protected int compressionQuality = 100;
		
		public Photo(File file, int orientation)
		{
			this.file = file;
			this.orientation = orientation;
		}
		
		/**
		 * Accepts "jpg", "jpeg" or "png" in any case; a null or unknown format leaves both the
		 * format and the quality unchanged.
		 */
		public void setCompression(String format, int quality)
		{
			Bitmap.CompressFormat finalFormat = null;
			if (format != null)
			{
				if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg"))
				{
					finalFormat = Bitmap.CompressFormat.JPEG;
				}
				else if (format.equalsIgnoreCase("png"))
				{
					finalFormat = Bitmap.CompressFormat.PNG;
				}
			}
			if (finalFormat != null)
			{
				setCompression(finalFormat, quality);
			}
		}

		public void setCompression(Bitmap.CompressFormat format, int quality)
		{
			this.compressionFormat = format;
			this.compressionQuality = quality;
		}
		
		/**
		 * Returns null when the file is missing or cannot be read or decoded. The first decode
		 * reads only the image bounds, so the full bitmap is decoded just once, already
		 * downsampled.
		 */
		public String getBase64EncodedData(int maxWidth, int maxHeight)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			
			Bitmap b;
			
			if (file != null && file.exists())
			{
				try {
					FileInputStream in = new FileInputStream(file);
					BitmapFactory.decodeStream(in, null, opts);
					in.close();

					int bWidth = opts.outWidth;
					int bHeight = opts.outHeight;

					int sampleSize = 1;
					
					// Example: a 2500x1000 image with max 1000x1000 gives ratios 0.4 and 1.0, and
					// 1/0.4 = 2.5 rounds up to 3. The smaller ratio is used so that both sides
					// fit.
					if (bWidth > maxWidth || bHeight > maxHeight)
					{
						sampleSize = (int)Math.ceil(1f / Math.min(((float)maxWidth / bWidth), ((float)maxHeight / bHeight)));
					}
					
					BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
					
					sampleSize = Math.max(1, sampleSize);
					// Example: 3 becomes 4 and 5 becomes 8; 1 is left as is.
					if (sampleSize > 1) {
						// round the sample size up to a power of 2, as the decoder rounds it down to one
						sampleSize = Integer.highestOneBit(sampleSize - 1) * 2;
					}
					
					// With a power of two, the decoder keeps the requested factor. For example, 4
					// turns 2500x1000 into about 625x250.
					decodeOpts.inSampleSize = sampleSize;
					decodeOpts.inPurgeable = true;
					decodeOpts.inInputShareable= true;
					
					System.gc();
					try {
						in = new FileInputStream(file);
						b = BitmapFactory.decodeStream(in, null, decodeOpts);
						in.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
					}
					
					// decodeStream gives null for data it cannot decode as an image.
					if (b == null) return null;
					ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
					b.compress(compressionFormat, compressionQuality, byteArrayOS);
					// The bitmap is recycled right after compressing because only the compressed
					// bytes are needed from here on.
					b.recycle();
					
					System.gc();
					
			        byte[] bytes = byteArrayOS.toByteArray();
			        String s = Base64.encodeToString(bytes, Base64.NO_WRAP);
			        
			        System.gc();
			        
			        return s;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}
	}
	
	
}
