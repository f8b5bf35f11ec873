package com.galreno.toastic.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.MediaUploader;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The last step of a new post: its picture, a description and public or private. Done starts
 * the upload and sends the broadcast (this class's simple name) that closes the making screens
 * and shows the post uploading on Home.
 */
public class ActivityVideoDescribe extends ActionBarActivity {

	private EditText descriptionEdit;
	private CheckBox privateCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videodescribe);
		getSupportActionBar().setTitle(getString(R.string.share));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		descriptionEdit = (EditText) findViewById(R.id.describe_text);
		privateCheckBox = (CheckBox) findViewById(R.id.describe_private);
		ImageLoader.getInstance().displayImage("file://" + getIntent().getStringExtra("imagePath"),
				(ImageView) findViewById(R.id.describe_image));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done, menu);
		final MenuItem done = menu.findItem(R.id.edit_done);
		done.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(done);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.edit_done:
			upload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void upload() {
		Intent extras = getIntent();
		String mediaType = extras.getStringExtra("mediaType");
		Intent uploaded = new Intent(ActivityVideoDescribe.class.getSimpleName());
		uploaded.putExtra("mediaType", mediaType);
		uploaded.putExtra("videoPath", extras.getStringExtra("videoPath"));
		uploaded.putExtra("musicPath", extras.getStringExtra("musicPath"));
		uploaded.putExtra("imagePath", extras.getStringExtra("imagePath"));
		// Home opens on the broadcast and shows the job, whose cell the upload then drives.
		sendBroadcast(uploaded);
		Handler handler = MediaUploader.createHandler();
		MediaUploader.startUpload(extras.getStringExtra("videoPath"), extras.getStringExtra("imagePath"),
				extras.getStringExtra("musicPath"), extras.getStringExtra("trackName"), handler,
				privateCheckBox.isChecked() ? "private" : "public", mediaType, descriptionEdit.getText().toString());
		finish();
	}
}
