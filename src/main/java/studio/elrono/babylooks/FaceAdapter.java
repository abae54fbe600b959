/*
 * Renders the baby wall. Each MergeFace row gets the faceImageThumbnailFarther, Mother and Baby
 * images, the gender text and the creation time. A tap opens BabyWallDetailActivity with that
 * record's objectId under extra_data. BabyWallFragment passes in its items list, changes it
 * directly and calls notifyDataSetChanged after each change. The Context used by Glide and by the
 * click handler comes from the first parent given to onCreateViewHolder.
 */
package studio.elrono.babylooks;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.avos.avoscloud.AVObject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

class FaceAdapter extends RecyclerView.Adapter {
    /**
     * Null until the first holder is created; binding only happens after that, so Glide never
     * receives it as null.
     */
    private Context context;
    private List<AVObject> items;

    FaceAdapter(List<AVObject> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BabyWallViewHolder) holder, position);
    }

    public void bindViewHolder(BabyWallViewHolder holder, int position) {
        AVObject mergeFace = items.get(position);
        // A record with no gender shows the text "null", because String.valueOf maps a null
        // reference to that word.
        holder.genderText.setText(String.valueOf(mergeFace.getString("gender")));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        holder.dateText.setText(sdf.format(mergeFace.getCreatedAt()));

        // A missing thumbnail falls back to the pic drawable. Loading an image in every case keeps
        // a recycled view from showing the previous record's picture.
        if (mergeFace.getAVFile("faceImageThumbnailFarther") != null) {
            Glide.with(this.context).load(mergeFace.getAVFile("faceImageThumbnailFarther").getUrl())
                    .into(holder.fartherImage);
        } else {
            Glide.with(this.context).load(R.drawable.pic)
                    .into(holder.fartherImage);
        }
        if (mergeFace.getAVFile("faceImageThumbnailMother") != null) {
            Glide.with(this.context).load(mergeFace.getAVFile("faceImageThumbnailMother").getUrl())
                    .into(holder.motherImage);
        } else {
            Glide.with(this.context).load(R.drawable.pic)
                    .into(holder.motherImage);
        }
        if (mergeFace.getAVFile("faceImageThumbnailBaby") != null) {
            Glide.with(this.context).load(mergeFace.getAVFile("faceImageThumbnailBaby").getUrl())
                    .into(holder.babyImage);
        } else {
            Glide.with(this.context).load(R.drawable.pic)
                    .into(holder.babyImage);
        }
    }

    /**
     * Builds one row view and gives it a single click listener, which stays valid across rebinds
     * because it asks the holder for its position.
     */
    public BabyWallViewHolder createItemHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_baby_info_34, parent, false);
        final BabyWallViewHolder holder = new BabyWallViewHolder(view);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                Intent intent = new Intent(context, BabyWallDetailActivity.class);
                // Only the objectId is passed; the detail screen gets nothing else from this row.
                intent.putExtra("extra_data", items.get(position).getObjectId());
                context.startActivity(intent);
            }
        });
        return holder;
    }


    /**
     * Looks up each row view once; the layout must contain all six IDs.
     */
    static class BabyWallViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        ImageView fartherImage;
        ImageView babyImage;
        ImageView motherImage;
        TextView genderText;
        TextView dateText;

        BabyWallViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.liner_layout);
            fartherImage = itemView.findViewById(R.id.face_farther);
            babyImage = itemView.findViewById(R.id.face_baby);
            motherImage = itemView.findViewById(R.id.face_mother);
            genderText = itemView.findViewById(R.id.gender_text);
            dateText = itemView.findViewById(R.id.date_text);
        }
    }
}
