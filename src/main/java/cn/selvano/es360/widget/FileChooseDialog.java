/*
 * Shows a bottom sheet with gallery, camera and cancel buttons. Any tap dismisses the sheet;
 * gallery and camera then start the matching activity from the owner activity, with request codes
 * 701 and 700. For the camera it names a timestamped .jpg in the external cache directory and
 * passes it as the capture output. The result handler reads that file through getOutput and the
 * page's values through getMeta.
 */
package cn.selvano.es360.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import cn.selvano.es360.R;

import java.io.File;

/** Bottom dialog that picks a photo from the gallery (701) or takes one with the camera (700). */
public class FileChooseDialog extends Dialog implements View.OnClickListener {

	private Uri mOutput;

	private ImageMeta mMeta;

	public FileChooseDialog(Context context) {
		super(context, R.style.SelvaNoEs_Dialog_AnimaBottom);
		setContentView(R.layout.dialog_file_choose);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.photo).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.photo) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// getOwnerActivity is only set when the dialog was built with an Activity context.
			getOwnerActivity().startActivityForResult(intent, 701);
		} else if (v.getId() == R.id.camera) {
			mOutput = Uri.fromFile(new File(getContext().getExternalCacheDir(), System.currentTimeMillis() + ".jpg"));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutput);
			getOwnerActivity().startActivityForResult(intent, 700);
		}
	}

	public Uri getOutput() {
		return mOutput;
	}

	public void setOutput(Uri output) {
		mOutput = output;
	}

	public ImageMeta getMeta() {
		return mMeta;
	}

	public void setMeta(ImageMeta meta) {
		mMeta = meta;
	}

	/** The page's values that go with the uploaded image. */
	public static class ImageMeta {

		public final String user_id;
		public final String image_id;
		public final String type;

		public ImageMeta(String user_id, String image_id, String type) {
			this.user_id = user_id;
			this.image_id = image_id;
			this.type = type;
		}
	}
}
