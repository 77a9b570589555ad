package com.dordetix.surgerytracker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordetix.surgerytracker.core.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Launches the camera or gallery and tracks the chosen image file between the launch and
 * onActivityResult, so one instance has to persist across that round trip.
 */
public class CamUtil {
	private static final String TAG = "surgerytracker.CamUtil";

	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	
	private File outputFile = null;
	
	public void startActivityForResult(final Activity activity) {
		startActivityForResult(activity, true);
	}
	
	/**
	 * With askQ false the chooser dialog is skipped and the camera opens straight away.
	 */
	public void startActivityForResult(final Activity activity, boolean askQ) {
		
		if(askQ) {
			final AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setTitle(R.string.pick_image);
			
			builder.setItems(
			R.array.pick_image_array,
			new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int which) { 
				Log.d(TAG, "image which: "+which);
				// Index 0 of pick_image_array is taken as the camera entry, and every other index
				// as gallery, so the order of that array matters.
				if(which == 0) {
					//capture image
					startActivityForResultCamera(activity);						
				} else {
					//select image
					startActivityForResultGallery(activity);
				}
			}
			});

			final AlertDialog alert=builder.create();
			alert.show();	
		
		} else {			
			startActivityForResultCamera(activity);		
		}
	}
	
	public void startActivityForResultGallery(final Activity activity) {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");		
		activity.startActivityForResult(photoPickerIntent, 
				SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Starts the camera app, creating the picture directory if it does not exist.
	 *
	 * @param activity
	 *
	 * @return (File) returns the file the picture will be saved to
	 * - returns null if the file could not be created or no camera app is available
	 */
	public File startActivityForResultCamera(final Activity activity) {

        File f = null;

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// The file is assigned to the field before the camera is confirmed available, so
		// outputFile can hold a path even when null is returned.
		outputFile = getOutputMediaFile(activity);
		Log.d(TAG, "outputFile: "+outputFile);
		if(outputFile == null) {
			return f;
		}
		Uri outputFileUri = Uri.fromFile(outputFile);        
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);			
		
		PackageManager packageManager = activity.getPackageManager();  
		
		// check activity to accept a generic action intent 
		List<ResolveInfo> activities = packageManager.queryIntentActivities(takePictureIntent,  
		        0);
		
		// Without this check, startActivityForResult would throw if no app can handle the capture
		// intent.
		boolean isIntentSafe = activities.size() > 0;
		
		if(isIntentSafe) {
			activity.startActivityForResult(takePictureIntent, 
					CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            f = outputFile;
		} else {
			UIUtil.showToast(activity, activity.getString(R.string.no_camera_app));
		}

        return f;
	}

	/**
	 * if entire height & width are known - use this variant
	 * @param loc
	 * @param imageView
	 * @param pw
	 * @param ph
	 */
	public static void updateImage(String loc, ImageView imageView, int pw, int ph) {
		File _outputFile = new File(loc);
		
		updateImage(_outputFile, imageView, pw, ph);
	}

	public static void updateImage(String loc, ImageView imageView) {
		File _outputFile = new File(loc);
		
		updateImage(_outputFile, imageView);
	}
	
	public static void updateImage(File _outputFile, ImageView imageView) {
		
		updateImage(_outputFile, imageView, 0, 0);
	}
	
	/**
	 * A dimension of 0 counts as unknown; the view's own size is used first, then pw and ph, and
	 * if both are missing no image gets loaded.
	 */
	public static void updateImage(File _outputFile, ImageView imageView, int pw, int ph) {
		//make thumbnail
		Log.d(TAG, "we need to make thumbnail!");
		if(_outputFile != null) {

			Bitmap bitmap = null;

			int width = imageView.getWidth();
			int height = imageView.getHeight();
			
			if(width != 0 && height != 0 ) {
				// work with the default dimension.
			} else {
				//check if alternate height & width are provided
				if( (pw != 0) && (ph != 0) ) {
					//we have alternate dim to work with
					width = pw;
					height = ph;
					
				} else {
					//we dont have dimension yet
					Log.w(TAG, "imageview h/w was 0");
					return;
				}
			}

			// Get the dimensions of the bitmap
			BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

			// The first decode reads only the image size, leaving the pixels unloaded, so the
			// scale can be worked out before the full decode.
			factoryOptions.inJustDecodeBounds = true;

			Uri outputFileUri = Uri.fromFile(_outputFile);

			bitmap = BitmapFactory.decodeFile(outputFileUri.getPath(),
					factoryOptions);
			
			int imageWidth = factoryOptions.outWidth;
			int imageHeight = factoryOptions.outHeight;

			// Determine how much to scale down the image
			int scaleFactor = Math.min(imageWidth / width, imageHeight / height);

			// Decode the image file into a Bitmap sized to fill the view
			factoryOptions.inJustDecodeBounds = false;
			// Example: a 3264x2448 image in a 400x300 view gives min(8, 8) = 8, so it decodes at
			// 408x306. When the image is smaller than the view, the factor is 0, which the decoder
			// treats as 1.
			factoryOptions.inSampleSize = scaleFactor;
			factoryOptions.inPurgeable = true;

			bitmap = BitmapFactory.decodeFile(outputFileUri.getPath(),
					factoryOptions);

			imageView.setImageBitmap(bitmap);
			
			Log.d(TAG, "we have thumbnail!");
		}
	}

	/**
	 * returns true if cam result was processed
	 *
	 * @param activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param imageView
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, ImageView imageView) {

		// Returns true for either of this class's request codes, even on cancel, so callers know
		// not to handle that result themselves.
		boolean isProcessed = false;

		if(requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
			
			isProcessed = true;

			if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
    			Log.d(TAG, "img selected: "+selectedImage);
    			
    			String[] filePathColumn = { MediaStore.Images.Media.DATA };    			
    			
    			// Get the cursor
    			Cursor cursor = activity.getContentResolver().query(
    					selectedImage,
    	                filePathColumn, null, null, null);
    			
    			// A null path here means the picked item has no local file behind it, or the
    			// provider gave no row or no such column; that case is handled below.
    			String imgDecodableString = null;
    			if(cursor != null) {
    				try {
    					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    					// Move to first row
    					if(cursor.moveToFirst() && columnIndex >= 0) {
    						imgDecodableString = cursor.getString(columnIndex);
    					}
    				} finally {
    					cursor.close();
    				}
    			}
    			Log.d(TAG, "filePath: "+imgDecodableString);

    			if(imgDecodableString == null) {
    				//this image is not from internal storage of this device
    				Toast.makeText(activity, "Sorry! Image selection is not a locally stored!",
    				Toast.LENGTH_SHORT).show();

    			} else {

	                //setup img path
	                outputFile = new File(imgDecodableString);
	        		Log.d(TAG, "img path: "+outputFile);
	                
	                // Set the Image in ImageView after decoding the file
                    if(imageView != null) {
						if(selectedImage != null) {
							updateImage(outputFile, imageView);
						}
					}
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
            	Toast.makeText(activity, "Image selection cancelled!",
				Toast.LENGTH_SHORT).show();
            	
            	outputFile = null;
            } 

		}  else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			isProcessed = true;

			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(activity, "Image saved to:" + outputFile,
				Toast.LENGTH_LONG).show();

				if(imageView != null) {
					// A "data" thumbnail in the result is shown as it is; without one, the full
					// image is decoded from outputFile.
					if(data != null && data.hasExtra("data")) {
						Log.d(TAG, "data had a thumbnail");
						Bitmap thumbnail = data
								.getParcelableExtra("data");

						imageView.setImageBitmap(thumbnail);
					} else {
						updateImage(outputFile, imageView);
					}
				} 

			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(activity, "Image capture cancelled!",
				Toast.LENGTH_SHORT).show();

				outputFile = null;
				
			} else {
				Toast.makeText(activity, "Unexpected resultCode: "+resultCode,
				Toast.LENGTH_LONG).show();

				outputFile = null;
			}
			
		} 

		return isProcessed;
	}
	
	private static  File getOutputMediaFile(Context context){
        
		String appDir= null;
			
		// appDir is always null at this point, so the branch always runs and the folder is always
		// built under the public Pictures directory.
		if(appDir == null) {
			appDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES) + File.separator + 
					context.getString(R.string.app_dir);
		}
			
			//if app dir doesnt exit let's create it
	        File mediaStorageDir = new File(appDir);
	        // Create the storage directory if it does not exist
	        
	        if (! mediaStorageDir.exists()){
	            if (! mediaStorageDir.mkdirs()){
	                Log.e(TAG, "failed to create directory: "+
	                		mediaStorageDir.getAbsolutePath());
	                return null;
	            }
	        }

	        // Create a media file name
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());         
	        
	        // The name has one-second resolution, so two captures in the same second share a path.
	        File mediaFile = new File(
	        		mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	        return mediaFile;

    }
    
    /**
     * Asks the media scanner to index filePath so it shows up in gallery apps. The connection is
     * opened in the anonymous client's initializer and closed once the scan completes.
     */
    public static void mediaScan(final Context context, final String filePath) {
    	new MediaScannerConnection.MediaScannerConnectionClient() {
    		private MediaScannerConnection msc = null; {
    			try {
    				msc = new MediaScannerConnection(context, this);
    				msc.connect();
    			} catch(Exception e) {
    				Log.e(TAG, "MediaScannerConnection failed "+e, e);
    			}
    		}
    		public void onMediaScannerConnected() {
    			// A null MIME type leaves it to the scanner to infer the type from the file
    			// extension.
    			String mimeType = null;
    			if(msc != null) {
    				msc.scanFile(filePath, mimeType);
    			}
    		}
    		public void onScanCompleted(String path, Uri uri) {
    			if(msc != null) {
    				msc.disconnect();
    				Log.d(TAG, "File Added at: "+uri);
    			}  			
    		}
    	};
    }

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
}
