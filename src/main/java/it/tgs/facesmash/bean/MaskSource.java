/*
 * Enumerates the places a mask image can come from. Each source has a title string, an icon, and
 * its own getIntent that builds the Intent opening it. Camera and gallery use system intents,
 * while Google search and created masks open activities of the app.
 */
package it.tgs.facesmash.bean;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.MediaStore;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.GoogleSearchActivity;
import it.tgs.facesmash.activity.MaskListActivity;

/**
 * Enum rapresents the possible source of the mask, you are using, with the relative view settings
 */
public enum MaskSource {

	CAMERA(R.string.camera, R.drawable.ic_categ_cam) {
		// CAMERA and GALLERY each declare a CAMERA_REQUEST_CODE of 10001. Because they sit inside
		// constant bodies, the enum type does not expose them to outside callers.
		public static final int CAMERA_REQUEST_CODE = 10001;
		@Override
		public Intent getIntent(Context context) {
			// The extra is a hint to prefer the front camera; a camera app may ignore it.
			return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
					"android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
	}
	,
	GALLERY(R.string.gallery, R.drawable.ic_categ_album) {
		public static final int CAMERA_REQUEST_CODE = 10001;
		@Override
		public Intent getIntent(Context context) {
			Intent intent = new Intent();
			// Any image MIME type is accepted, and ACTION_GET_CONTENT lets the user pick from
			// whatever content providers offer images.
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			return intent;
		}
	},
	GOOGLE(R.string.google_search, R.drawable.ic_categ_google) {
		@Override
		public Intent getIntent(Context context) {
			return GoogleSearchActivity.newIntent(context);
		}
	},
	MY_MASK(R.string.created_mask, R.drawable.ic_categ_maschere) {
		@Override
		public Intent getIntent(Context context) {
			// Category id 0 is what this source passes to open the list of created masks.
			return MaskListActivity.newIntentFromCategoryId(context, 0);
		}
	};

	private int titleResId;
	private int drawableId;

	MaskSource(int titleResId, int drawableId) {
		this.titleResId = titleResId;
		this.drawableId = drawableId;
	}

	public int getDrawableId() {
		return drawableId;
	}

	/**
	 * Source name
	 */
	public int getTitleResId() {
		return titleResId;
	}

	/**
	 * Intent needed to perform a request
	 */
	public abstract Intent getIntent(Context context);
}
