/*
 * Feeds a RecyclerView from a list of drawable resource ids, inflating one image item per entry
 * and painting that entry's resource as the item's background.
 */
package com.synenia.castplay.dlna.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.synenia.castscreen.R;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {


    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied; getItemCount and binding read it live, so a change to the
     * list only shows once the adapter is notified.
     */
    private List<Integer> mData;

    public ImageAdapter(Context context, List<Integer> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.dlna_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The id is set as the view's background rather than its image source, so any image the
        // layout gives the view stays.
        holder.mImageView.setBackgroundResource(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.image_item);
        }
    }


}
