/*
 * Lets the signed-in Parse user edit their name, self-description, round sticker image and
 * background image, then save them to the user record. onCreateView builds the image display
 * options, wires every view to a click handler and calls setProfile to fill them from
 * ParseUser.getCurrentUser(). Text edits pass through a dialog into newName and newDescribe, and
 * picked images arrive in onActivityResult as newStickerUri and newBackgroundUri, so nothing is
 * written to the user until the done menu item runs saveData. saveData puts the text fields,
 * chains saveImage for each chosen image (sticker first) and ends in saveAndLeaveEditor, which
 * saves the user and returns to the previous screen.
 */
package com.galreno.toastic.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.media.picker.util.MediaUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

/**
 * Holds the edited values between user actions: text and image choices build up in fields and are
 * only applied to the Parse user when saveData runs.
 */
public class FragmentProfileEditor extends BaseFragment {

	private RelativeLayout layoutDescribe, layoutName;
	private TextView describe, name, ifNoDescribe;
	/**
	 * Set from the request code at the start of onActivityResult. It decides whether a returned
	 * picture replaces the sticker or the background.
	 */
	private String requestType;
	private ImageView profileBackground, profileSticker, stickerEdit, backgroundEdit;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * are the only thing telling the result which image was being replaced.
	 */
	private static final int REQUEST_CODE_STICKER = 1;
	private static final int REQUEST_CODE_BACKGROUND = 2;
	private DisplayImageOptions stickerOptions;//圓角大頭貼選項
	private DisplayImageOptions backgroundOptions;
	/**
	 * Null until the user picks an image. saveData uses which of the two are non-null to choose
	 * the upload chain.
	 */
	private Uri newStickerUri, newBackgroundUri;
	/**
	 * Shown at the start of saveData and dismissed in the saveAndLeaveEditor callback, so it stays
	 * up across the whole upload chain.
	 */
	private Dialog progressDialog;
	/**
	 * Kept in a field so the action view's click listener can forward this item's id to the menu.
	 */
	private MenuItem item;
	/**
	 * Null means the field was never accepted in the edit dialog. saveData only puts non-null
	 * values, so an untouched field keeps its stored value.
	 */
	private String newName, newDescribe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化
		init();
	}

	private void init() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this call onCreateOptionsMenu is not invoked for the fragment and the done item
		// never appears.
		setHasOptionsMenu(true);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		
		// stickerOptions draws the sticker round with a white border.
		stickerOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBorderDisplayer(50, 10, Color.WHITE))
		.showImageOnLoading(R.drawable.no_photo)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ALPHA_8)
		.build();
		
		// Unlike stickerOptions, no loading placeholder or rounded displayer is set, and RGB_565
		// stores two bytes per pixel instead of the four of ARGB_8888.
		backgroundOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		View view = inflater.inflate(R.layout.fragment_profile_editor, container, false);
		
		name = (TextView) view.findViewById(R.id.profile_name);
		name.setTypeface(tf);
		layoutName = (RelativeLayout) view.findViewById(R.id.profile_name_layout);
		layoutName.setOnClickListener(textViewOnClickListener);
		
		describe = (TextView) view.findViewById(R.id.profile_self_describe);
		describe.setTypeface(tf);
		ifNoDescribe = (TextView) view.findViewById(R.id.profile_self_describe_click);
		ifNoDescribe.setTypeface(tf);
		// The prompt text is always set here; setProfile and the edit dialog decide whether it is
		// visible.
		ifNoDescribe.setText(getActivity().getResources().getString(R.string.click_describe));
		layoutDescribe = (RelativeLayout) view.findViewById(R.id.profile_self_describe_layout);
		layoutDescribe.setOnClickListener(textViewOnClickListener);
		
		stickerEdit = (ImageView) view.findViewById(R.id.sticker_edit);
		// The edit icons and the images themselves all open the same chooser; only the request
		// code differs. If no app can handle the intent, the exception is swallowed and the tap
		// does nothing.
		stickerEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = Intent.createChooser(
						MediaUtils.createIntent(3), "choose a photo");
				try {
					startActivityForResult(intent, REQUEST_CODE_STICKER);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		
		backgroundEdit = (ImageView) view.findViewById(R.id.background_edit);
		backgroundEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = Intent.createChooser(
						MediaUtils.createIntent(3), "choose a photo");
				try {
					startActivityForResult(intent, REQUEST_CODE_BACKGROUND);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		
		profileSticker = (ImageView) view.findViewById(R.id.profile_sticker);
		profileSticker.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = Intent.createChooser(
						MediaUtils.createIntent(3), "choose a photo");
				try {
					startActivityForResult(intent, REQUEST_CODE_STICKER);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		
		profileBackground = (ImageView) view.findViewById(R.id.profile_background);
		profileBackground.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = Intent.createChooser(
						MediaUtils.createIntent(3), "choose a photo");
				try {
					startActivityForResult(intent, REQUEST_CODE_BACKGROUND);
				} catch (android.content.ActivityNotFoundException e) {
				}
			}
		});
		
		// Must run after every view above has been found, since it writes into name, describe,
		// ifNoDescribe and both images.
		setProfile();
		return view;
	}
	
	/**
	 * Shared by the name and description layouts. The clicked view's id picks which TextView the
	 * dialog edits, and the accepted text goes into newName or newDescribe.
	 */
	private OnClickListener textViewOnClickListener = 
			new OnClickListener() {

		@Override
		public void onClick(View v) {
			final EditText editText;
			final TextView view;
			final AlertDialog editDialog = new AlertDialog.Builder(getActivity())
			.setPositiveButton("OK", null)//設成null讓下面dialog.setOnShowListener()去控制他
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			// Any clicked view other than the name layout edits the description.
			if (v.getId() == R.id.profile_name_layout) {
				view = name;
				editDialog.setTitle(getActivity().getResources().getString(R.string.edit_name));
			} else {
				view = describe;
				editDialog.setTitle(getActivity().getResources().getString(R.string.edit_describe));
			}
			editText = new EditText(getActivity());
			editText.setText(view.getText());
			editDialog.setView(editText);
			//避免OK按鈕按跟cancel:dismiss一樣 透過dialog.setOnShowListener控制
			editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// The button only exists once the dialog is shown, which is why its listener
					// is replaced here. Because this listener does not dismiss on its own,
					// rejected input leaves the dialog open.
					Button b = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							// An empty name is rejected with a toast, while an empty description
							// is allowed. Text of either kind longer than 250 characters is
							// rejected and the toast appends its length, so 251 characters shows
							// the edit_too_long string followed by 251.
							if (editText.getText().toString().equals("") &&
									view.getId() == R.id.profile_name) {
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.edit_name), Toast.LENGTH_SHORT).show();
							} else if (editText.getText().toString().length() > 250) {
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.edit_too_long) + editText.getText().toString().length(), Toast.LENGTH_SHORT).show();
							} else {
								view.setText(editText.getText().toString());
								if (view.getId() == R.id.profile_name) {
									newName = editText.getText().toString();
								} else {
									// The prompt is hidden as soon as any description is accepted,
									// even an empty one.
									ifNoDescribe.setVisibility(View.INVISIBLE);
									newDescribe = editText.getText().toString();
								}
								editDialog.dismiss();
							}
						}
					});
				}
			});
			editDialog.show();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("fragmentProfile","onActivityResult in");
		switch (requestCode) {
		case REQUEST_CODE_STICKER:
			requestType = "sticker";
			break;
		case REQUEST_CODE_BACKGROUND:
			requestType = "background";
			break;
		}
		// A cancelled or failed pick leaves the shown image and the stored URI unchanged.
		if (resultCode != Activity.RESULT_OK) {
			Log.i("FragmentProfile onActivityResult", "resultCode not OK");
		} else if (data != null) {
			// The picked image is shown at once from its content URI, but it is only uploaded
			// later by saveData.
			Uri uri = data.getData();
			if (requestType.equals("sticker")) {
				newStickerUri = uri;
				ImageLoader.getInstance().displayImage(newStickerUri.toString(), profileSticker, stickerOptions);
			} else {
				newBackgroundUri = uri;
				ImageLoader.getInstance().displayImage(newBackgroundUri.toString(), profileBackground, backgroundOptions);
			}
		} else {
			Log.i("FragmentProfile onActivityResult", "data is null");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setProfile() {
		// Each image load has its own try block. If the user has no such file, the exception is
		// caught and logged, so one missing image does not stop the other image or the text fields
		// from being filled.
		try {
			ImageLoader.getInstance().displayImage(ParseUser.getCurrentUser().getParseFile("background").getUrl(), profileBackground, backgroundOptions, new SimpleImageLoadingListener());
		} catch (Exception e) {
			Log.i("debug", "profile without bg ");
		}
		try {
			ImageLoader.getInstance().displayImage(ParseUser.getCurrentUser().getParseFile("sticker").getUrl(), profileSticker, stickerOptions, new SimpleImageLoadingListener());
		} catch (Exception e) {
			Log.i("debug", "profile without sticker");
		}
		name.setText(ParseUser.getCurrentUser().getString("userName"));
		// An empty stored description shows the tap prompt; otherwise the prompt keeps the
		// visibility set by the layout.
		if (ParseUser.getCurrentUser().getString("describe").equals("")) {
			ifNoDescribe.setVisibility(View.VISIBLE);
		}
		describe.setText(ParseUser.getCurrentUser().getString("describe"));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	    // 因為 activity 有自己的 menu (可以用 menu.clear() 清掉)
	    menu.clear();
	    // 透過此 method 將 menu xml 檔案內容讓 Android 系統建立物件
	    inflater.inflate(R.menu.done, menu);
	    final Menu m = menu;
	    item = menu.findItem(R.id.edit_done);
	    // A custom action view handles its own clicks and does not reach onOptionsItemSelected, so
	    // this listener forwards the click as if the item itself had been selected.
	    item.getActionView().setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		m.performIdentifierAction(item.getItemId(), 0);
	    	}
	    });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The done item is consumed and returns true; every other item is passed on to the
		// superclass.
		boolean ifDone = true;
		switch (item.getItemId()) {
		case R.id.edit_done:
			saveData();
			break;
		default:
			ifDone = super.onOptionsItemSelected(item);
		}
		return ifDone;
	}
	
	private void saveData() {
		// Indeterminate and shown before any work, so it covers the text-only save as well as the
		// uploads.
		progressDialog = ProgressDialog.show(getActivity(), "",
				getActivity().getResources().getString(R.string.uploading), true);//第一个参数是Context，第二个参数是dialog的Title，第三个参数是dialog的内容
		if (newName != null) {
			ParseUser.getCurrentUser().put("userName", newName);
		}
		if (newDescribe != null) {
			ParseUser.getCurrentUser().put("describe", newDescribe);
		}
		// With no new images the user is saved at once. With both, the sticker is uploaded with
		// shouldLeave false, and its callback then uploads the background with shouldLeave true.
		// With only one, that image is uploaded with shouldLeave true and the chain ends after it.
		if (newStickerUri == null && newBackgroundUri == null) {
			Log.i("12", "12");
			saveAndLeaveEditor();
		} else if (newStickerUri != null && newBackgroundUri != null) {
			Log.i("13", "13");
			saveImage("sticker", false);
		} else if (newBackgroundUri != null) {
			saveImage("background", true);
		} else if (newStickerUri != null) {
			saveImage("sticker", true);
		}
	}
	
	/**
	 * Decodes the chosen image, rotates it according to its EXIF orientation, shrinks it by a
	 * whole-number factor, encodes it as JPEG and uploads it as a ParseFile. The callback either
	 * ends the chain or moves on to the background. If decoding fails, the user is saved at once,
	 * so the background of a two-image save is not tried.
	 */
	private void saveImage(final String type, final boolean shouldLeave) {
		Uri uri;
		int screenSizeX, screenSizeY;
		
		if (type.equals("sticker")) {
			uri = newStickerUri;
			screenSizeX = 240;
			screenSizeY = 240;
		} else {
			uri = newBackgroundUri;
			screenSizeX = 640;
			screenSizeY = 640;
		}
		
		try {
			Bitmap myBitmapImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
			if (myBitmapImage != null) {
				
				// Integer division picks the smaller of the two ratios, so the shorter side never
				// falls below the target. For a 3000x2000 background, 2000/640 is 3 and 3000/640
				// is 4; since 3 >= 4 is false, times is 3 and the result is about 1000x666.
				int times = 1;
				if (myBitmapImage.getHeight()/screenSizeY >= myBitmapImage.getWidth()/screenSizeX) {
					times = myBitmapImage.getWidth()/screenSizeX;
				} else {
					times = myBitmapImage.getHeight()/screenSizeY;
				}
				// 圖片小於目標尺寸時不縮放
				if (times < 1) {
					times = 1;
				}
				
		 		Matrix mat = new Matrix();
		 		try {
					// ExifInterface reads from a file path, so the content URI is first resolved
					// to a path. Any failure is logged and leaves the matrix without rotation,
					// while the scale below still applies.
					ExifInterface exif = new ExifInterface(MediaUtils.getRealPath(getActivity(), uri));
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					if (orientation == 6) {//ExifInterface.ORIENTATION_ROTATE_90
						mat.postRotate(90);
					} else if (orientation == 3) {//ExifInterface.ORIENTATION_ROTATE_180
						mat.postRotate(180);
					} else if (orientation ==8) {//ExifInterface.ORIENTATION_ROTATE_270
						mat.postRotate(270);
					}
		 		} catch (Exception e) {
		 			Log.i("debug", "get orientation error " + e);
		 		}
		        // The scale is appended after any rotation. Because it is uniform, the output is
		        // the same size whichever way the image was turned.
		        mat.postScale(1/(float)times, 1/(float)times);
		        
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// The filter flag smooths the result when the matrix scales or rotates the pixels.
				final Bitmap bitmap = Bitmap.createBitmap(myBitmapImage, 0, 0, myBitmapImage.getWidth()-1, myBitmapImage.getHeight()-1, mat, true);
				myBitmapImage.recycle();//释放myBitmapImage图片占用的内存资源
				// Quality 100 keeps the highest JPEG quality, so the downscaling above is what
				// keeps the upload small.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//参数100为图片的质量
				final ParseFile imageFile = new ParseFile(type+"Name.png", baos.toByteArray());
				imageFile.saveInBackground(new SaveCallback() {
		 			@Override
		 			public void done(ParseException e) {
		 				// The file is put on the user only after a successful upload. On failure,
		 				// the user is saved without it, after the background when that comes next.
		 				if(e == null) {
		 					Log.i("14", "14");
		 					bitmap.recycle();
		 					// The file is attached to the user in memory only; it reaches the
		 					// server with the saveEventually call in saveAndLeaveEditor.
		 					ParseUser.getCurrentUser().put(type, imageFile);
		 					if (shouldLeave) {
		 						saveAndLeaveEditor();
		 					} else {
		 						saveImage("background", true);
		 					}
			 				Log.i("fragmentProfileEditor","saveBackgroundImage done");
		 				} else {
		 					e.printStackTrace();
		 					if (shouldLeave) {
		 						saveAndLeaveEditor();
		 					} else {
		 						saveImage("background", true);
		 					}
		 				}
		 			}
		 		});
				
			} else {
				Log.i("FragmentProfile onActivityResult", "BitmapImage is null");
				saveAndLeaveEditor();
			}
		} catch (Exception e) {
			e.printStackTrace();
			saveAndLeaveEditor();
		}
	}
	
	/**
	 * Ends every save path, whether there were no images, an upload succeeded or failed, or
	 * decoding failed. It is the only place where the progress dialog is dismissed.
	 */
	private void saveAndLeaveEditor() {
		
		Log.i("15", "15");
		// When the save completes, whether or not it succeeded, the dialog is closed,
		// FragmentArgs.needRefresh is set and the editor is left.
		ParseUser.getCurrentUser().saveEventually(new SaveCallback(){

			@Override
			public void done(ParseException e) {
				// Checked because the dialog may already be gone by the time the save callback
				// runs.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				Log.i("16", "16");
				if (e != null) {
					// Both outcomes leave the editor; only the toast text differs, so edits that
					// were not saved are not kept on screen.
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.upload_fail), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
				}
				FragmentArgs.needRefresh = true;
				getActivity().onBackPressed();
			}
		});
	}
	
	/**
	 * Groups two text views and an image view into a single holder object.
	 */
	static class ViewHolder
	{
		TextView leftContent;
		TextView rightContent;
		ImageView rightContentImage;
	}
}
