/*
 * Lets the user choose a contact avatar from the camera or gallery, optionally passes it through
 * an external crop activity, and hands the resulting Bitmap to registered observers.
 * onActivityResult is the entry point: a camera or gallery result leads to callCropApplication,
 * which starts a crop activity with request code 212 that writes into a temp crop file. When no
 * crop app is usable, the picture is downsampled and delivered directly. The shared state is
 * mImageCaptureUri, the source image URI, which is built lazily from a temp photo file and reset
 * by clearResources at the end of each flow. Temp files live in an app-specific external pictures
 * folder and are only created while external storage is mounted.
 */
package com.lanvino.voip.ui.main.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.os.BuildCompat;
import android.widget.Toast;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.voip.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactEditAvatarHelper
{
	private final static String TAG = "ContactEditAvatarHelper";
	private final static String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
	private final static String TEMP_CROP_FILE = "CropTemp.jpg";
	private final Context mContext;
	/**
	 * URI of the image to crop or shrink: either the temp photo file built by getImageCaptureUri
	 * or the gallery URI set in onActivityResult. Null means it has not been resolved yet.
	 */
	private Uri mImageCaptureUri = null;

	/**
	 * Target edge length in pixels for the crop output and the final square bitmap; it is also the
	 * divisor used for downsampling.
	 */
	private static int sImgSize = 350;

	/**
	 * Observers that receive the chosen bitmap through fireOnContactImageSelected.
	 */
	private SyncObservableDelegate<IContactEditAvatarHelperObserver> mObservers = new SyncObservableDelegate<IContactEditAvatarHelperObserver>();

	public ContactEditAvatarHelper( @NonNull Context context)
	{
		mContext = context;

	}

	/**
	 * On Android N and later the temp file is exposed through FileProvider with the package name
	 * as authority, otherwise as a file URI. It returns null when external storage is not mounted.
	 * Once set, the cached value is returned as is, even if it came from the gallery.
	 */
	public Uri getImageCaptureUri()
	{
		if (mImageCaptureUri == null)
		{
			File tempFile = getTempFile( false );
			if ( tempFile != null )
			{
				if(BuildCompat.isAtLeastN())
					mImageCaptureUri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), tempFile);
				else
					mImageCaptureUri = Uri.fromFile( tempFile );
			}
		}
		return mImageCaptureUri;
	}

	public void setImageCaptureUri(Uri uri)
	{
		mImageCaptureUri = uri;
	}

	/**
	 * Creates the images subfolder and an empty temp file if they are absent. A creation failure
	 * is only logged and the File is still returned; crop selects the crop file instead of the
	 * photo file.
	 */
	private File getTempFile( boolean crop )
	{
		if ( isExternalStorageMounted() )
		{
			IOFactory ioFactory = Factories.getIOFactory();
			File sdThumbPath = ioFactory.newFile( mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BriaImages");
			sdThumbPath.mkdir();

			File file;
			if ( crop )
			{
				file = ioFactory.newFile( sdThumbPath, TEMP_CROP_FILE );
			} else
			{
				file = ioFactory.newFile( sdThumbPath, TEMP_PHOTO_FILE );
			}
			try
			{
				file.createNewFile();
			} catch (IOException e)
			{
				Log.e( TAG, "create new file " + TEMP_PHOTO_FILE + " was unsuccessful.", e );
			}
			return file;
		}

		return null;
	}

	/**
	 * removeOsCheck true forces a file URI on every OS level, while false uses FileProvider on N
	 * and later. Each call also creates the crop temp file.
	 */
	private Uri getCropImageCaptureUri( boolean removeOsCheck )
	{
		File tempCropFile = getTempFile( true );
		Uri imageCaptureUri = null;
		if ( tempCropFile != null )
		{
			if(!removeOsCheck && BuildCompat.isAtLeastN())
				imageCaptureUri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), tempCropFile);
			else
				imageCaptureUri = Uri.fromFile( tempCropFile );
		}
		return imageCaptureUri;
	}

	private boolean isExternalStorageMounted()
	{
		return Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
	}

	/**
	 * Deletes the temp photo file only when a capture URI resolves, and always clears
	 * mImageCaptureUri so the next flow rebuilds it. The file deleted is the temp photo file even
	 * when the URI came from the gallery.
	 */
	private void clearResources()
	{
		Uri uri = null;
		try
		{
			uri = getImageCaptureUri();
		} catch(NullPointerException e)
		{
			e.printStackTrace();
			Log.i(TAG, "Failed to get Image Uri");
			setImageCaptureUri(null);
			return;
		}

		if ( uri != null && uri.getPath() != null)
		{
			File file = getTempFile( false );
			if ( file != null && file.exists() )
			{
				file.delete();
			}
		}

		setImageCaptureUri( null );
	}

	/**
	 * Deletes the temp crop file through the path of the crop URI; the file URI form
	 * (removeOsCheck true) gives a real file path.
	 */
	private void clearCropResources(boolean removeOsCheck)
	{
		Uri cropUri = getCropImageCaptureUri( removeOsCheck );
		if ( cropUri != null && cropUri.getPath() != null)
		{
			File file = Factories.getIOFactory().newFile( getCropImageCaptureUri( removeOsCheck ).getPath() );
			if ( file != null && file.exists() )
			{
				file.delete();
			}
		}
	}

	private Bitmap getSmallerImage()
	{
		return getSmallerImage( getImageCaptureUri(), sImgSize );
	}

	/**
	 * Makes two passes over the stream: the first, with inJustDecodeBounds, reads only dimensions,
	 * and the second decodes with inSampleSize set to the longer side divided by imageSize in
	 * integer division. For example, a 4000x3000 photo with size 350 gives 11, and a source
	 * shorter than 350 gives 0, which the decoder treats like 1. Any exception yields null after
	 * logging.
	 */
	private Bitmap getSmallerImage( Uri photoUri, int imageSize )
	{
		// Get image size before loading in memory
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try
		{
			BitmapFactory.decodeStream( mContext.getContentResolver().openInputStream( photoUri ), null, opts );

			final int width = opts.outWidth;
			final int height = opts.outHeight;
			int inSampleSize;

			if(width > height)
				inSampleSize = width / imageSize;
			else
				inSampleSize = height / imageSize;

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inSampleSize = inSampleSize;
			return BitmapFactory.decodeStream( mContext.getContentResolver().openInputStream( photoUri ), null, newOpts );
		}catch(Exception e)
		{
			Log.e( TAG, "getSmallerImage2 could not get smaller image from "+photoUri.getPath()+" error message:"+ e.getMessage() );
		}
		return null;
	}

	/**
	 * HasCropApp means an activity was started and its result will arrive as request 212; the
	 * other two values tell the caller to use the image uncropped.
	 */
	public enum CropResult{HasCropApp, NoCropApp, NeedGphotosPermission}
	/**
	 * Returns NoCropApp after a toast when no activity handles the crop intent or the query
	 * throws. Otherwise the intent reads getImageCaptureUri and writes a sImgSize-square image to
	 * the file crop URI. A single app is launched directly unless the image has the
	 * photos-provider prefix, that app's taskAffinity is absent from the URI and the photos
	 * permission is missing. With several apps, only those passing the same test are kept: none
	 * left returns NeedGphotosPermission, one is launched directly and more go through a chooser.
	 */
	@SuppressLint("StringFormatInvalid")
	private CropResult callCropApplication(Activity activity, ClipData clipData)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		// Lets the crop activity read the source URI and write the output URI, which FileProvider
		// URIs require.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		String cantFindCropApp = activity == null
				? "OMG FIX THIS APP"
				: activity.getString(R.string.tCantFindCropApp);

		final List<ResolveInfo> cropApps;

		try
		{
			cropApps = activity.getPackageManager().queryIntentActivities(intent, 0);
		}
		catch(Exception e)
		{
			Toast.makeText(activity, cantFindCropApp, Toast.LENGTH_SHORT).show();
			return CropResult.NoCropApp;
		}
		final int size = cropApps.size();
		if (size == 0)
		{
			Toast.makeText(activity, cantFindCropApp, Toast.LENGTH_SHORT).show();
			return CropResult.NoCropApp;
		}
		else
		{
			Uri photoUri = getImageCaptureUri();
			final String photoUriString = photoUri.toString();
			intent.setData(photoUri);

			intent.putExtra("outputX", sImgSize);
			intent.putExtra("outputY", sImgSize);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			intent.putExtra("crop", "true");
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri(true));

			// The grant flags also apply to URIs in the ClipData, so the gallery's ClipData is
			// passed on when present; otherwise a raw ClipData holding the crop output URI is
			// attached.
			if(clipData != null)
				intent.setClipData(clipData);
			else
				intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri(false)));

			if (size == 1)
			{
				final ResolveInfo res = cropApps.get(0);
				if(isGooglePhoto(photoUriString) && !photoUriString.contains(res.activityInfo.taskAffinity) && !checkGphotosPermission(activity))
				{
					Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (1). photoUri:"+photoUriString+" cropApp:"+res.activityInfo.taskAffinity);
					return CropResult.NeedGphotosPermission;
				}
				Intent i = new Intent( intent );
				i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				activity.startActivityForResult( i, 212 );
			}
			else
			{
				// True when the image lacks the photos-provider prefix or the permission is held;
				// when false, only an app whose taskAffinity appears in the URI string is offered.
				final boolean hasPermission = !isGooglePhoto(photoUriString) || checkGphotosPermission(activity);
				List<CropOption> cropOptions = new ArrayList<CropOption>();
				for (final ResolveInfo res : cropApps)
				{
					if(hasPermission || photoUriString.contains(res.activityInfo.taskAffinity))
					{
						CropOption co = new CropOption();
						co.title = activity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
						co.icon = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
						co.appIntent = new Intent(intent);
						co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
						cropOptions.add(co);
					}
				}
				if(cropOptions.isEmpty())
				{
				    StringBuilder s = new StringBuilder("cropApps:");
					for (final ResolveInfo res : cropApps)
                        s.append(" ").append(res.activityInfo.taskAffinity).append(";");

					Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission ("+cropApps.size()+"). " +
							"photoUri:"+photoUriString+" [" +s.toString()+"]");
					return CropResult.NeedGphotosPermission;
				}

				if(cropOptions.size() == 1)
					activity.startActivityForResult(cropOptions.get(0).appIntent, 212);
				else
				{
					// With two or more usable apps, the system chooser is shown for a copy of the
					// crop intent with the source data and type set again.
					Intent i = new Intent( intent );
					i.setDataAndType(getImageCaptureUri(), "image/*");
					i.putExtra(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri(true));
					i.putExtra("return-data", false);
					activity.startActivityForResult(Intent.createChooser(i, mContext.getString(R.string.tChooseCropApp)), 212);
				}
			}
		}
		return CropResult.HasCropApp;
	}


	/**
	 * Handles only the camera, gallery and 212 request codes; any other code is ignored.
	 */
	public void onActivityResult( Activity activity, int requestCode, int resultCode, Intent data)
	{
		Log.d( TAG, "respondToIntent, requestCode=" + requestCode + " resultCode="+ resultCode );

		switch (requestCode)
		{
		case GlobalConstants.GET_CONTACT_PHOTO_CAMERA:
			// While a crop activity runs, the temp photo and its URI are kept because the crop
			// reads them; they are cleared only on the uncropped fallback or on cancel.
			if ( resultCode == Activity.RESULT_OK )
			{
				if ( callCropApplication(activity, null) == CropResult.NoCropApp )
				{
					fireOnContactImageSelected( getSmallerImage() );
					clearResources();
				}
			} else
			{
				clearResources();
			}
			break;

		case 212:
			if ( resultCode == Activity.RESULT_OK )
			{
				// Reads the file form of the crop URI (removeOsCheck true), the same URI passed as
				// EXTRA_OUTPUT.
				Bitmap img = getSmallerImage( getCropImageCaptureUri( true ), sImgSize );
				if(img != null)
				{
				    int width = sImgSize;
					// Only the width is compared. A bitmap that is not sImgSize wide is scaled to
					// a sImgSize square, which may change its aspect ratio, and the original is
					// recycled.
					if ( img.getWidth() != width )
					{
						int height = sImgSize;
						Bitmap b = Bitmap.createScaledBitmap( img, width, height, false );
						img.recycle();
						img = b;
					}
					Bitmap bitmap = img;
					// deliver the bitmap after a short delay
					ThreadExecutors.scheduleForegroundWork(() ->	fireOnContactImageSelected( bitmap ), 700);
				}
			}
			// Both temp files are removed after every crop result; the delayed delivery already
			// holds the decoded bitmap and does not need the files.
			clearCropResources( true );
			clearResources();
			break;

		case GlobalConstants.GET_CONTACT_PHOTO_GALLERY:
			if ( resultCode == Activity.RESULT_OK )
			{
				// The gallery URI replaces the cached capture URI so that cropping or the fallback
				// reads the chosen picture. Both non-crop outcomes deliver a downsampled copy and
				// reset the URI.
				setImageCaptureUri( data.getData() );
				CropResult result = callCropApplication(activity, data.getClipData());
				if ( result == CropResult.NoCropApp )
				{
					fireOnContactImageSelected( getSmallerImage() );
					clearResources();
				}
				else if(result == CropResult.NeedGphotosPermission)
				{
					Log.e(TAG, "respondToIntent - no crop app can read the photo, using it uncropped");
					fireOnContactImageSelected( getSmallerImage() );
					clearResources();
				}
			} else clearResources();
			break;
		}
	}

	/**
	 * Plain prefix test on the URI string, used to decide whether the photos permission matters.
	 */
	private boolean isGooglePhoto(@NonNull String uri)
	{
		return uri.startsWith("content://com.google.android.");
	}

	/**
	 * Checks the named photos read permission for the given activity through PermissionHandler.
	 */
	private boolean checkGphotosPermission( Activity activity )
	{
		return PermissionHandler.checkPermission(activity, "com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
	}

	/**
	 * Can receive null when getSmallerImage fails to decode; observers get the value as is.
	 */
	private void fireOnContactImageSelected( final Bitmap b )
	{
		mObservers.notifyObservers(new INotificationAction<IContactEditAvatarHelperObserver>()
		{
			@Override
			public void execute(IContactEditAvatarHelperObserver observer)
			{
				observer.onContactImageSelected(b);
			}
		});
	}

	/**
	 * Observers register here to receive the chosen bitmap.
	 */
	public IObservable<IContactEditAvatarHelperObserver> getObservable()
	{
		return mObservers;
	}

}
