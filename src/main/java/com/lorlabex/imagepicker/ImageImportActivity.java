/*
 * Lets the user take a photo with the camera or pick one from the gallery, crops it to the
 * requested size, saves it as a JPEG at one fixed external-storage path and reports that path
 * back. onCreate reads the options from the launching intent and checks permissions; once they are
 * granted, startWork launches the camera or the picker. onActivityResult then chains capture or
 * pick, then crop, then save, then notifyImageImportResult. The result goes by UnitySendMessage to
 * the named game object and function when UnityPlayer has a current activity; otherwise a
 * successful image is uploaded by a multipart POST carrying the token. The temp file and
 * m_requestProcessed are shared by every step, and the flag makes later notifications do nothing
 * once one has completed.
 */
package com.lorlabex.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageImportActivity extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Distinct codes let onActivityResult tell which launched activity has returned.
	 */
	protected int REQUEST_CODE_IMAGE_CAPTURE = 2000;
	protected int REQUEST_CODE_IMAGE_PICK = 2001;
	protected int REQUEST_CODE_IMAGE_CROP = 2002;

	protected String LOG_SCHEME = "TestCamera";

	/**
	 * 0 means capture and 1 means pick; startWork finishes the activity for any other value.
	 */
	protected int m_workType = 0;
	/**
	 * These initial sizes are always overwritten in onCreate, where the intent default is 128.
	 */
	protected int m_outputImageWidth = 256;
	protected int m_outputImageHeight = 256;

	/**
	 * Game object and method that receive the image path through UnitySendMessage.
	 */
	protected String m_callbackGameObjectName;
	protected String m_callbackFunctionName;
	/**
	 * Used only for the direct upload, when no Unity activity is current.
	 */
	protected String m_url;
	protected String m_token;
	
	protected boolean m_requestProcessed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Missing extras fall back to capture mode and a 128x128 output.
		m_workType = intent.getIntExtra("type", 0);
		m_outputImageWidth = intent.getIntExtra("width", 128);
		m_outputImageHeight = intent.getIntExtra("height", 128);
		m_callbackGameObjectName = intent.getStringExtra("gameobject");
		m_callbackFunctionName = intent.getStringExtra("function");
        m_url = intent.getStringExtra("url");
		m_token = intent.getStringExtra("token");

        Log.d(LOG_SCHEME, m_url != null ? m_url : "null url");
        
		// The flag is set by onSaveInstanceState, so a recreated instance does not relaunch the
		// camera or picker; the extras above are still reread from the intent.
		if (savedInstanceState != null && savedInstanceState.getBoolean("low_memory_killed")) {
			Log.d(LOG_SCHEME, "recreate after low memory killed");
		} else {
			Log.d(LOG_SCHEME, "onCreate");

			m_requestProcessed = false;
			// Work starts here only if every permission is already held; otherwise it waits for
			// onRequestPermissionsResult.
			if (requestPermissions()) {
				startWork();
			}
		}
		
		// A large centered "Uploading..." label becomes the visible content while other activities
		// run on top or the upload thread works.
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(this);
		tv.setText("Uploading...");
		tv.setTextSize(40);
		tv.setGravity(Gravity.CENTER);
		rl.addView(tv);
		addContentView(rl, layoutParmas);
		setContentView(rl);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onCreate to tell a recreation apart from a fresh launch.
		savedInstanceState.putBoolean("low_memory_killed", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Capture needs CAMERA in addition to the storage permissions that pick needs.
     */
    private static String[] ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private static String[] ALL_PERMISSIONS_FOR_PICK_IMAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final int REQUEST_PERMISSION_CODE = 1;

	public boolean requestPermissions() {
		Log.d(LOG_SCHEME, "requestPermissions");

        // Every type other than 1, including unknown ones that startWork later rejects, checks the
        // capture set.
        String[] allPermissions = ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;
        if (m_workType == 1) {
            allPermissions = ALL_PERMISSIONS_FOR_PICK_IMAGE;
        }

        boolean needRequestPermission = false;
        // Stops at the first missing permission; the whole set is then requested, not just the
        // missing ones.
        for (int i=0; i<allPermissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, allPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission = true;
                break;
            }
        }

        // The answer arrives asynchronously in onRequestPermissionsResult, so false tells onCreate
        // not to start yet.
        if (needRequestPermission) {
            ActivityCompat.requestPermissions(this, allPermissions, REQUEST_PERMISSION_CODE);

            Log.d(LOG_SCHEME, "requestPermissions return false");
            return false;
        }

        Log.d(LOG_SCHEME, "requestPermissions return true");
		return true;
	}

	public void startWork() {
		Log.d(LOG_SCHEME, "startWork");

		switch (m_workType) {
		case 0: // capture
			Log.d(LOG_SCHEME, "requestCaptureImage");
			requestCaptureImage(m_outputImageWidth, m_outputImageHeight);
			break;
		case 1: // pick
			Log.d(LOG_SCHEME, "requestPickImage");
			requestPickImage(m_outputImageWidth, m_outputImageHeight);
			break;
		default:
			// An unknown type ends the activity without notifying any callback.
			finish();
			break;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked, and one denied entry turns the whole request into a failure.
        // An empty permissions array leaves the flag true, so the work starts.
        boolean allPermissionGranted = true;
        for (int i=0; i<permissions.length; i++) {
            if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                Log.d(LOG_SCHEME, permissions[i] + "is not granted");
                allPermissionGranted = false;
            } else {
                Log.d(LOG_SCHEME, permissions[i] + "is granted");
            }
        }

        if (allPermissionGranted) {
            startWork();
        } else {
            notifyImageImportResult(false, "");
        }
    }

    /**
     * Posts the launch to the UI thread; the parameters are final so the Runnable can capture
     * them.
     */
    public void requestCaptureImage(final int width, final int height) {
		runOnUiThread(new Runnable() {
			public void run() {
				_requestCaptureImage(width, height);
			}
		});
	}

	public void requestPickImage(final int width, final int height) {
		runOnUiThread(new Runnable() {
			public void run() {
				_requestPickImage(width, height);
			}
		});
	}

	/**
	 * One shared file holds the camera output, the copied pick, the crop result and the image to
	 * upload, so each run overwrites it.
	 */
	protected String getTempOutputFilePath() {
		return android.os.Environment.getExternalStorageDirectory() + "/temp.jpg";
	}

	/**
	 * The file is created first so FileProvider can build a content URI for it; a creation failure
	 * is only logged and the URI is still built.
	 */
	protected Uri getTempOutputUri() {
		Log.d(LOG_SCHEME, "getTempOutputUri");

		File imageFile = new File(getTempOutputFilePath());
		try {
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
		} catch (Exception ex) {
			Log.e(LOG_SCHEME, ex.getMessage());
		}

		// The authority must match a FileProvider declared in the manifest under the package name
		// followed by "_importer_provider".
		String _providerName = getPackageName() + "_importer_provider";
		return FileProvider.getUriForFile(this, _providerName, imageFile);
	}

	/**
	 * Stores the size that requestCropImage later reads.
	 */
	protected void _requestCaptureImage(int width, int height) {
		m_outputImageWidth = width;
		m_outputImageHeight = height;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri fileUri = getTempOutputUri();
		Log.d(LOG_SCHEME, fileUri.getPath());
		// The camera writes the full-size photo into the temp file through this content URI; the
		// grant flags let the camera app write to it.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
	}

	protected void _requestPickImage(int width, int height) {
		m_outputImageWidth = width;
		m_outputImageHeight = height;

		// Removes a stale image from an earlier run; onActivityResult fills the file again by
		// copying the picked item.
		File file = new File(getTempOutputFilePath());
		if (file.exists()) {
			file.delete();
		}

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
	}

	/**
	 * For example, a 128x128 request asks for a 1:1 crop scaled to 128x128 pixels. The bitmap is
	 * asked for in the "data" extra and also written back over the input URI. If no app handles
	 * the action, the user sees a toast and a failure is reported.
	 */
	protected void requestCropImage(Uri imageUri) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", m_outputImageWidth);
			intent.putExtra("aspectY", m_outputImageHeight);
			intent.putExtra("outputX", m_outputImageWidth);
			intent.putExtra("outputY", m_outputImageHeight);
			intent.putExtra("return-data", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
		} catch (ActivityNotFoundException exception) {
			Log.e(LOG_SCHEME, exception.getMessage());

			String errorMessage = "crop image not supported";
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
			notifyImageImportResult(false, "");
		}
	}

	/**
	 * Any file extension still gets JPEG data at quality 100. Every exception gives false,
	 * including the NullPointerException a null bitmap raises in compress.
	 */
	protected boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
		try {
			File outputTempFile = new File(filePath);
			if (outputTempFile.exists()) {
				outputTempFile.delete();
			}

			outputTempFile.createNewFile();
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
			return true;
		} catch (Exception ex) {
			Log.e(LOG_SCHEME, String.format("saveBitmapToFile failed : %s", filePath));
			return false;
		}
	}

	/**
	 * Decodes the URI and also writes the bitmap to the temp path. Errors are only logged, so a
	 * failed decode returns null.
	 */
	protected Bitmap loadBitmapByUri(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			saveBitmapToFile(bitmap, getTempOutputFilePath());
		} catch (Exception exception) {
			Log.e(LOG_SCHEME, "ERROR");
		}

		return bitmap;
	}

	/**
	 * Copies the stream in 1 KB chunks. Failures are rethrown as RuntimeException, which the outer
	 * catch in onActivityResult turns into a failure notification.
	 */
	protected void copyUriToFile(Uri uri, String filePath) {
		try {
			File toFile = new File(filePath);
			if (toFile.exists()) {
				toFile.delete();
			}

			try (InputStream inputStream = getContentResolver().openInputStream(uri);
					FileOutputStream outputStream = new FileOutputStream(filePath)) {
				byte[] buffer = new byte[1024];
				int byteread = 0;
				while ((byteread = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, byteread);
				}
				outputStream.flush();
			}
		} catch (Exception e) {
			Log.e(LOG_SCHEME, "ERROR");
			throw new RuntimeException(e);
		}
	}

	protected void notifyImageImportResult(boolean result, final String imagePath) {
		if (!m_requestProcessed) {
			boolean needFinish = true;
			
			// Logged at error level in both cases.
			Log.e(LOG_SCHEME, UnityPlayer.currentActivity == null ? "current activity is null"
							: "current activity is not null");
			
			// The receiver gets only the path, which is empty on failure, so it tells success from
			// failure by that string. Send errors are only logged.
			if (UnityPlayer.currentActivity != null) {
				try {
					UnityPlayer.UnitySendMessage(m_callbackGameObjectName, m_callbackFunctionName, imagePath);
				} catch (Exception exception) {
					Log.e(LOG_SCHEME, "UnitPlayer.UnitSendMessage Error :" + exception.getMessage());
				}
			} else {
				// With no Unity activity, a failure sends nothing and just finishes.
				if (result) {
					// no Unity activity to receive the result: upload the image directly, then finish
					needFinish = false;

					// Network I/O is not allowed on Android's main thread, so the upload runs on a
					// new thread. That thread finishes the activity in its finally block, so the
					// label stays up until the upload ends or fails.
					new Thread(new Runnable() {
						public void run() {
							try {
								// Plain form fields sent with the image.
								HashMap<String, String> allStringParameters = new HashMap<String, String>();
								allStringParameters.put("token", m_token);
								allStringParameters.put("class", "Callback");
								allStringParameters.put("method", "uploadIcon");

								File file = new File(imagePath);
								FileInputStream inputStream = new FileInputStream(file);
								byte[] bytes = new byte[inputStream.available()];
								inputStream.read(bytes, 0, inputStream.available());
								inputStream.close();
								
								HashMap<String, byte[]> allBinaryParameters = new HashMap<String, byte[]>();
								// The file bytes go under the key "icon", which doHttpPost sends
								// as part "icon" with file name "icon.dat".
								allBinaryParameters.put("icon", bytes);

								doHttpPost(m_url, allStringParameters, allBinaryParameters);
							} catch (Exception e) {
								Log.d(LOG_SCHEME, e.getMessage());
							} finally {
								finish();
							}
						}
					}).start();
				}
			}

			if (needFinish) {
				finish();
			}
			
			// Set even while the upload thread is still running, so any later call is ignored.
			m_requestProcessed = true;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			try {
				// The camera has already written into the temp file, so the same URI is cropped in
				// place.
				if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
					Uri uri = getTempOutputUri();

					Log.d(LOG_SCHEME, "REQUEST_CODE_IMAGE_CAPTURE RESULT_OK");
					requestCropImage(uri);
				}

				if (requestCode == REQUEST_CODE_IMAGE_PICK) {
					// A missing data intent throws here, and the outer catch reports the failure.
					Uri uri = data.getData();
					copyUriToFile(uri, getTempOutputFilePath());

					Log.d(LOG_SCHEME, "REQUEST_CODE_PICK_PHOTO RESULT_OK");
					// Cropping the FileProvider URI of the copy, rather than the gallery URI,
					// keeps the crop output in the shared temp file.
					requestCropImage(getTempOutputUri());
				}

				if (requestCode == REQUEST_CODE_IMAGE_CROP) {
					Bitmap bitmap = null;
					try {
						// The crop app may return no "data" extra; any exception here leaves
						// bitmap null so the file fallback below is tried.
						bitmap = (Bitmap) data.getExtras().get("data");
					} catch (Exception exception) {
						bitmap = null;
					}
					
					// fall back to the cropped file when no bitmap was returned
					if (bitmap == null) {
						try {
							bitmap = loadBitmapByUri(getTempOutputUri());
						} catch (Exception exception) {
							bitmap = null;
						}
					}
					
					// A null bitmap makes saveBitmapToFile return false, so the callback gets an
					// empty path.
					boolean saved = saveBitmapToFile(bitmap, getTempOutputFilePath());
					notifyImageImportResult(saved, saved ? getTempOutputFilePath() : "");
				}

			} catch (Exception exception) {
				Log.e(LOG_SCHEME, exception.getMessage());
				notifyImageImportResult(false, "");
			}
		} else {
			// Any non-OK result, such as RESULT_CANCELED when the user backs out, reports failure
			// and finishes.
			notifyImageImportResult(false, "");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the user cannot leave mid-flow; every other key reports
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return false;
	}
	
	/**
	 * Builds the multipart body by hand with the literal boundary "boundary". For example,
	 * token=abc becomes "--boundary", a text/plain header, "Content-disposition: form-data;
	 * name=\"token\"", a blank line, "abc", each ended by CRLF. Errors are only logged, so the
	 * caller never learns whether the upload worked.
	 */
	protected void doHttpPost(String remoteUrl,
								HashMap<String, String> allStringParameters,
								HashMap<String, byte[]> allBinaryParameters) {

		try {
			String boundary = "boundary";

			URL url = new URL(remoteUrl);				
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			
			try {
				urlConnection.setRequestProperty("accept", "*/*");
			    urlConnection.setRequestProperty("connection", "Keep-Alive");
			    urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundary + "\"");
				
				OutputStream outputStream  = urlConnection.getOutputStream();
				

				StringBuffer stringBuffer = new StringBuffer();
				for (Map.Entry<String, String> entry : allStringParameters.entrySet()) {
					stringBuffer.append("--").append(boundary).append("\r\n");
					stringBuffer.append("Content-Type: text/plain; charset=\"utf-8\"\r\n");
					stringBuffer.append("Content-disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
					stringBuffer.append(entry.getValue()).append("\r\n");
				}
				
				// All text parts are written in one block before any binary part.
				outputStream.write(stringBuffer.toString().getBytes());
				
				
				// Each binary part's file name is its key plus ".dat", and its raw bytes are
				// followed by CRLF.
				for (Map.Entry<String, byte[]> entry : allBinaryParameters.entrySet()) {
					stringBuffer.delete(0, stringBuffer.length());
					stringBuffer.append("--").append(boundary).append("\r\n");
					stringBuffer.append("Content-Type: application/octet-stream\r\n");
					stringBuffer.append("Content-disposition: form-data; name=\"").append(entry.getKey()).append("\"")
													.append("; filename=\"").append(entry.getKey()).append(".dat\"")
													.append("\r\n\r\n");
					outputStream.write(stringBuffer.toString().getBytes());
					outputStream.write(entry.getValue());
					outputStream.write("\r\n".getBytes());
				}
				
				stringBuffer.delete(0, stringBuffer.length());
				// The closing delimiter adds "--" after the boundary to end the body.
				stringBuffer.append("--").append(boundary).append("--\r\n");				
				outputStream.write(stringBuffer.toString().getBytes());
				
				outputStream.flush();
				outputStream.close();
				
				// This call completes the request and reads the response. It logs the status text,
				// such as "OK", not the numeric code.
				String code = urlConnection.getResponseMessage();
				Log.d(LOG_SCHEME, "response code: " + code);
			} catch (Exception e) {
				Log.d(LOG_SCHEME, e.getMessage());
			} finally {
				urlConnection.disconnect();
			}

		} catch (Exception e) {
			Log.d(LOG_SCHEME, e.getMessage() == null ? "unkonw error" : e.getMessage());
		}
	}	
}
