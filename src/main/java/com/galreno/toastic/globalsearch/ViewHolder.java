/*
 * Holds one cell's picture and caption views so recycled cells skip view lookups.
 */
package com.galreno.toastic.globalsearch;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder{
    public ImageView imageView;
    public TextView textView;
}
