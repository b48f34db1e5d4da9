/*
 * Shows the remote catalogue as image cards and turns a tap on a card's image into a remote
 * selection. Binding loads the card image from the app's assets with Glide and shows the model
 * line only when asked. It also stores the item's raw file path and smart-device data on the
 * holder. The image click copies the image name, path and type into the Orchestrator, then
 * navigates to the remote screen.
 */
package com.pelsalio.oriontv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteMetadata;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private Context mContext;
    private Orchestrator orchestrator;
    /**
     * Own copy of the caller's list: later additions or removals in the caller's list are not seen
     * by this adapter.
     */
    private ArrayList<RemoteMetadata> remote_list = new ArrayList<>();

    public RecyclerViewAdapter(Context context, ArrayList<RemoteMetadata> list, Orchestrator orchestrator) {
        this.mContext = context;
        this.orchestrator = orchestrator;
        remote_list.clear();
        remote_list.addAll(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_listitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        RemoteMetadata remoteMetadata = remote_list.get(position);

        // Items flagged as having no image load the no_image asset instead.
        String remoteImageName = "no_image";
          if(remoteMetadata.isHasImage()) {
              remoteImageName = remoteMetadata.getImageName();
          }

        if (remoteMetadata.isShowModel()) {
            holder.remote_model.setVisibility(View.VISIBLE);
            holder.remote_model.setText(String.format("%s%s", mContext.getResources().getString(R.string.card_item_model_title), remoteMetadata.getModel()));
        } else {
            // INVISIBLE keeps the model line's layout space reserved, unlike GONE.
            holder.remote_model.setVisibility(View.INVISIBLE);
        }

        // Copied on every bind because holders are recycled; the click listener reads these
        // fields, so they match the item most recently bound.
        holder.remoteRawFilePath = remoteMetadata.getRawFileName();
        holder.isSmartDevice = remoteMetadata.isSmartRemote();
        holder.smartDeviceType = remoteMetadata.getSmartDeviceType();

        Glide
            .with(mContext)
            .load("file:///android_asset/remotes/" + remoteImageName + ".webp")
            .placeholder(Utils.getLoadingSpinner(mContext))
            .into(holder.remote_image);
        holder.remote_image.setTag(remoteImageName);

    }

    @Override
    public int getItemCount() {
        return remote_list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView remote_image;
        TextView remote_model;
        String remoteRawFilePath;
        boolean isSmartDevice;
        String smartDeviceType;

        public ViewHolder(View itemView) {
            super(itemView);
            remote_image = itemView.findViewById(R.id.remoteImageView);
            remote_model = itemView.findViewById(R.id.titleTextView);

            remote_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon name comes from the list at the holder's current adapter position, read
                // directly from the item rather than from the bound fallback name.
                String remoteIconName = remote_list.get(getAdapterPosition()).getImageName();

                orchestrator.setRemoteImageFileName(remoteIconName);
                orchestrator.setRemoteRawFilePath(remoteRawFilePath);
                // Smart remotes pass their own device type string; every other remote is set as
                // IR.
                if(isSmartDevice){
                    orchestrator.setRemoteType(smartDeviceType);
                }else {
                    orchestrator.setRemoteType(RemoteType.IR.getValue());
                }

                // The selection setters run first so the new image, path and type are in place
                // when nav_remote opens.
                orchestrator.getNavigation().navigate(R.id.nav_remote);

            }
        });
        }

        @Override
        public void onClick(View view) {

        }

    }
}
