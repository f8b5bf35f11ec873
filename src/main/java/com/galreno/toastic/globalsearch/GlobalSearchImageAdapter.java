/*
 * Turns a list of Parse media objects into cells, each showing a square picture half the screen
 * width on a side and a caption. getView inflates and sizes a cell only the first time, stores its
 * views in a ViewHolder tag, and afterwards only rebinds recycled cells. Pictures load
 * asynchronously through the universal image loader with the options given to the constructor. The
 * context must be an Activity, because the cast used to read display metrics fails otherwise.
 * getItem yields null, so callers read rows through getMedia.
 */
package com.galreno.toastic.globalsearch;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.widget.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseObject;

import java.util.ArrayList;

public class GlobalSearchImageAdapter extends BaseAdapter {
	
	private DisplayImageOptions options;
	private ArrayList<ParseObject> medias;
	private Context context;
	private LayoutInflater inflater;
	
	public GlobalSearchImageAdapter(Context context, ArrayList<ParseObject> medias, DisplayImageOptions options) {
    	this.context = context;
    	this.medias = medias;
    	this.options = options;
    	this.inflater = LayoutInflater.from(this.context);
	}
	
	@Override
    public int getCount() {
        // The count follows the list object passed to the constructor; only the reference is
        // stored.
        return medias.size();
    }
	@Override
    public Object getItem(int position) {
		return null;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
     */
    public ParseObject getMedia(int position){
    	return medias.get(position);
    }
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view = convertView;
		// Only a freshly inflated cell gets a holder and sizing; a recycled cell keeps both and
		// gets them back from its tag.
		if (view == null) {
			view = inflater.inflate(R.layout.globalsearch_tag_listview_cell, parent, false);
			holder = new ViewHolder();
			assert view != null;
			holder.imageView = ((ImageView) view.findViewById(R.id.globalsearch_cell_image));
			holder.textView = ((TextView) view.findViewById(R.id.globalsearch_cell_text));
			
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Width and height both come from the screen width, so a 1080 pixel wide screen gives
			// a 540 by 540 picture.
			params.height = displaymetrics.widthPixels/2;
			params.width = displaymetrics.widthPixels/2;
			holder.imageView.setLayoutParams(params);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Prefers smallPhoto and falls back to image. If both are absent, the cell shows the empty
		// picture.
		try {
			if(medias.get(position).getParseFile("smallPhoto") != null){
				ImageLoader.getInstance().displayImage(medias.get(position).getParseFile("smallPhoto").getUrl(), holder.imageView, options);
			}else{
				ImageLoader.getInstance().displayImage(medias.get(position).getParseFile("image").getUrl(), holder.imageView, options);
			}
			
		} catch (Exception e) {
			// A null URI makes the loader show the empty image from options, so a recycled cell
			// does not keep the previous row's picture.
			ImageLoader.getInstance().displayImage(null, holder.imageView, options);
			LogUtil.info("debug", "oom from global search");
			
		}
		try {
			// The caption is a non-empty musicName, else description (even if empty), else blank.
			// The blank text clears a recycled cell's old caption.
			if(medias.get(position).getString("musicName") != null && medias.get(position).getString("musicName").length() != 0){
				holder.textView.setText(medias.get(position).getString("musicName"));
			}else if(medias.get(position).getString("description") != null){
				holder.textView.setText(medias.get(position).getString("description"));
			}else{
				holder.textView.setText("");
			}
		} catch (Exception e) {
			LogUtil.info("debug", "oom from global search");
			
		}
		
		
		return view;
    }

}
