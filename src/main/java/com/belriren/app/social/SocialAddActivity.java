/*
 * Lets the user compose a social post with a title, optional text and an optional JPEG picked from
 * the gallery, then uploads it. onPhotoLoad asks for a runtime permission where needed before
 * opening the picker; a picked bitmap is saved to a file whose path is kept in path and shown as a
 * preview. onPublish checks the title, shows a progress dialog and sends title, path and text,
 * finishing the screen on success or showing the error message on failure.
 */
package com.belriren.app.social;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.belriren.app.BaseActivity;
import com.belriren.app.GlobalData;
import com.belriren.app.R;
import com.belriren.app.data.SocialItemDetails;
import com.belriren.app.data.WebService;
import com.belriren.app.ui.ImagePicker;

public class SocialAddActivity extends BaseActivity {
    EditText title;
    EditText description;

	/**
	 * Request codes for the picker and the two permission prompts; they must stay distinct because
	 * onActivityResult and onRequestPermissionsResult switch on them.
	 */
	private static final int PICK_IMAGE_ID = 234;
	private static final int REQUEST_WRITE_EXTERNAL = 235;
	private static final int REQUEST_CAMERA = 236;

	/**
	 * File written by ImagePicker.saveImageToFile for the picked image; null until a pick
	 * succeeds, and that null is passed to the upload when no image was chosen.
	 */
	String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_add);

        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
		mShowBack = true;
		mShowMenu = true;

		title = findViewById(R.id.title);
		title.setFilters(mInputFilters);
		description = findViewById(R.id.text);
		description.setFilters(mInputFilters);

    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_social);
        GlobalData.isLaunchedFromNotification = false;
    }

	/**
	 * Any failure to start the picker, such as no activity handling ACTION_GET_CONTENT, is only
	 * printed and the screen stays as it was.
	 */
	protected void openGallery() {
		try {
			Intent inputPickerIntent = new Intent(
					Intent.ACTION_GET_CONTENT);
			inputPickerIntent.setType("image/jpeg");
			startActivityForResult(inputPickerIntent, PICK_IMAGE_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPhotoLoad(View v) {
		// Runtime permissions exist only above API 22, so older devices go straight to the picker.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// From Android 11 (R) on, write storage does nothing for this target (30) and recent versions
			// never grant it; the pick needs none there (read through its content URI, copied to the cache).
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(SocialAddActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Only one permission is asked per tap: storage first below Android 11, then
				// camera; when the asked one is granted, onRequestPermissionsResult opens the
				// picker directly.
				ActivityCompat.requestPermissions(
						SocialAddActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						REQUEST_WRITE_EXTERNAL);
			} else if (ContextCompat.checkSelfPermission(
					SocialAddActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SocialAddActivity.this,
						new String[] { Manifest.permission.CAMERA },
						REQUEST_CAMERA);
			}

			else {
				openGallery();
			}

		}

		else {
			openGallery();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_IMAGE_ID:
			// A cancelled pick leaves path and any earlier preview untouched.
			if (resultCode == RESULT_OK) {
				Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode,
						data);

				// The bitmap is written to a file because postSocialPost takes the image as a
				// path, not as a bitmap.
				path = ImagePicker.saveImageToFile(bitmap, this);

				ImageView imagePreview = (ImageView) findViewById(R.id.imagePreview);
				imagePreview.setVisibility(View.VISIBLE);
				imagePreview.setImageBitmap(bitmap);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);


		}

	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL:
		case REQUEST_CAMERA:
			// Only the first result is checked because each request asks for a single permission;
			// a denial does nothing, so the next tap goes through the request again.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openGallery();
			}

		}
	}

	public void onPublish(View view) {
    	String postTitle = title.getText().toString();
    	String postText = description.getText().toString();
    	
    	// Only an empty title is rejected; a title made of spaces passes, and the text may be
    	// empty.
    	if (postTitle.isEmpty()) {
			showAlertDialog(getString(R.string.error), getString(R.string.post_title_empty), getString(R.string.ok), null, null, null);
    		return;
    	}
        
        // Indeterminate dialog; both callbacks dismiss it before doing anything else.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
        		getString(R.string.loading), getString(R.string.loading_social_post), true);
        
        WebService.get(this).postSocialPost(postTitle, path,
            postText,
            new Response.Listener<SocialItemDetails>() {
                public void onResponse(SocialItemDetails response) {
                    progressDialog.dismiss();
                    // Raised only on success, before the screen finishes.
                    SocialListActivity.FORCE_DATA_RELOAD = true;
                    finish();
                }
            },
            new WebService.ErrorListener() {
                public void onError(String message) {
                    progressDialog.dismiss();
                    errorAlert(message);
                }
            }
        );
    }
}
