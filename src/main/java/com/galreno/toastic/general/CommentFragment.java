package com.galreno.toastic.general;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.MediaCommentService;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

/** A post's comments, newest first, and the box to add one. */
public class CommentFragment extends BaseFragment {

	private ParseObject media;
	private final MediaCommentService commentService = new MediaCommentService();
	private final ArrayList<ParseObject> comments = new ArrayList<ParseObject>();
	private ArrayAdapter<ParseObject> adapter;
	private EditText commentEdit;
	private DisplayImageOptions options;

	@Override
	public void handleMessage() {
		Bundle args = getArguments();
		if (args != null) {
			media = ((FragmentArgs) args.getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY)).getParseObject();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		options = new DisplayImageOptions.Builder().displayer(new RoundedBorderDisplayer(50, 1, Color.WHITE))
				.showImageOnLoading(R.drawable.no_photo).showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		View view = inflater.inflate(R.layout.fragment_comment, container, false);
		ListView listView = (ListView) view.findViewById(R.id.comment_listview);
		commentEdit = (EditText) view.findViewById(R.id.comment_edit);
		adapter = new ArrayAdapter<ParseObject>(getActivity(), 0, comments) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_list_child_item, parent, false);
				}
				ParseObject comment = getItem(position);
				ParseUser writer = comment.getParseUser("user1");
				((TextView) convertView.findViewById(R.id.content_text1)).setText(writer.getString("userName"));
				((TextView) convertView.findViewById(R.id.content_text2)).setText(comment.getString("content"));
				ImageLoader.getInstance().displayImage(writer.getParseFile("sticker") == null ? null
						: writer.getParseFile("sticker").getUrl(),
						(ImageView) convertView.findViewById(R.id.left_content_image), options);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		view.findViewById(R.id.comment_send).setOnClickListener(this);
		loadComments();
		return view;
	}

	private void loadComments() {
		commentService.loadComments(media, new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ArrayList<ParseObject> loaded = (ArrayList<ParseObject>) msg.getData().getSerializable("comment");
				if (loaded != null) {
					comments.clear();
					comments.addAll(loaded);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		String content = commentEdit.getText().toString().trim();
		if (v.getId() != R.id.comment_send || content.length() == 0) {
			return;
		}
		commentService.sendComment(media, content, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					commentEdit.setText("");
					loadComments();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
