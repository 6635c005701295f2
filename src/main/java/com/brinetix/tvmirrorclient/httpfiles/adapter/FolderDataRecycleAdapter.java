/*
 * Binds a list of FileInfo entries to rows showing title, formatted size, time and a cover
 * picture, and passes row clicks onward. For image lists, Glide loads the file itself as the
 * cover; otherwise the cover is an icon resource chosen from the file path. FolderDataFragment
 * creates the adapter, registers itself through setListener, and hands selections on to its own
 * listener.
 */
package com.brinetix.tvmirrorclient.httpfiles.adapter;

import app.mirror.client.upload.filter.FileInfoUtils;
import app.mirror.client.upload.listener.FolderItemClickListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.httpfiles.model.FileInfo;

import java.util.List;

public class FolderDataRecycleAdapter extends RecyclerView.Adapter<FolderDataRecycleAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onFileSelected(
                String fileName,
                String filePath,
                long fileSize
        );
    }

    public OnItemClickListener listener;

    public Context context;
    /**
     * Stored as passed in, and it must be non-null because getItemCount calls size on it.
     */
    public List<FileInfo> items;
    public boolean isImage = false;

    public FolderDataRecycleAdapter(Context ctx, List<FileInfo> items, boolean isImage) {
        this.context = ctx;
        this.items = items;
        this.isImage = isImage;
    }

    // Accessors for the item click listener
    public static OnItemClickListener getListener(FolderDataRecycleAdapter adapter) {
        return adapter.listener;
    }

    public static List getItems(FolderDataRecycleAdapter adapter) {
        return adapter.items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.titleView.setText(items.get(position).getTitle());
        holder.sizeView.setText(FileInfoUtils.formatSize(items.get(position).getSize()));
        holder.timeView.setText(items.get(position).getTime());
        // isImage is fixed at construction, so every row in one adapter takes the same cover
        // branch.
        if (isImage) {
            Glide.with(context)
                    .load(items.get(position).getPath())
                    .into(holder.coverView);

        } else {
            // fitCenter scales the icon to fit inside the cover view without cropping it.
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter();

            Glide.with(context)
                 .load(FileInfoUtils.getIconResId(context, items.get(position).getPath()))
                 .apply(requestOptions)
                 .into(holder.coverView);
        }

        // A new listener is attached on every bind, so a recycled row always carries the position
        // it now shows rather than the one from its earlier use.
        holder.itemView.setOnClickListener(new FolderItemClickListener(this, position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so that the row's layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tvc_adapter_folder_data_rv_item, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView sizeView;
        public TextView timeView;
        public ImageView coverView;

        /**
         * Looks up the row's views once at creation so that each bind can reuse them.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rl_main);
            titleView = itemView.findViewById(R.id.tv_content);
            sizeView = itemView.findViewById(R.id.tv_size);
            timeView = itemView.findViewById(R.id.tv_time);
            coverView = itemView.findViewById(R.id.iv_cover);
        }
    }

    /**
     * Replaces any earlier listener, since the adapter holds only one.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
