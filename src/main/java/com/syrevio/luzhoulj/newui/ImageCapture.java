/*
 * Shows a local image file full screen in a zoomable view. onCreate takes the file path and a
 * title from the intent, decodes the file into a bitmap and hands it to the ImageViewTouch, or
 * shows a failure toast when decoding returns null. The back icon finishes the activity.
 */
package com.syrevio.luzhoulj.newui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.test.utils.DecodeUtils;

import java.io.File;

public class ImageCapture extends Activity implements View.OnClickListener {

	private String imagePath;
	private ImageViewTouch mImage;
	private Bitmap bitmap;
	private Matrix imageMatrix;
	private ProgressDialog mpDialog;
	private String tag = "ImageCapture";
	private ImageView back;
	private TextView image_title;
	private String filename;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_image_capture);
		imagePath = getIntent().getStringExtra("path");
		filename = getIntent().getStringExtra("title");
		// The intent must carry a path extra, since new File throws on a null path.
		Uri imageUri = Uri.fromFile(new File(imagePath));
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mImage = (ImageViewTouch) findViewById(R.id.capture_image);
		back = (ImageView) findViewById(R.id.lz_back);
		image_title = (TextView) findViewById(R.id.new_title);
		image_title.setText(filename + "");
		back.setOnClickListener(this);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setMessage("图片保存中...");
		mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);

		// A null bitmap means the file could not be decoded and leads to the failure toast.
		bitmap = DecodeUtils.decode(this, imageUri, -1, -1);
		if (bitmap != null) {

			// imageMatrix is still null here, so a new identity Matrix is created and the identity
			// check passes null as the matrix argument.
			if (imageMatrix == null) {
				imageMatrix = new Matrix();
			} else {
				imageMatrix = mImage.getDisplayMatrix();
			}

			mImage.setImageBitmap(bitmap,
					imageMatrix.isIdentity() ? null : imageMatrix, -1, -1);
		} else {
			Toast.makeText(this, "加载图片失败...", Toast.LENGTH_LONG).show();
		}
		// Hidden once decoding ends, whether or not it produced a bitmap.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}
	}

}
