/*
 * Binds a list of MergeFace records to rows. Each row shows the faceImageThumbnailFarther, Mother
 * and Baby images, the gender string and the creation time. Tapping a row opens
 * BabyOfMineDetailActivity with that record's objectId. The list is held by reference, so its
 * owner changes it and calls the notify methods. The Context is taken from the first parent passed
 * to onCreateViewHolder and reused for Glide and for starting activities.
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

class CloudBabyAdapter extends RecyclerView.Adapter {
    /**
     * Set once in createItemHolder. bindViewHolder relies on it, which holds because RecyclerView
     * creates a holder before binding it.
     */
    private Context context;
    private List<AVObject> items;

    CloudBabyAdapter(List<AVObject> items) {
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
        bindViewHolder((BabyOfMineViewHolder) holder, position);
    }

    public void bindViewHolder(BabyOfMineViewHolder holder, int position) {
        AVObject mergeFace = items.get(position);
        // String.valueOf turns a missing gender into the text "null" instead of throwing.
        holder.genderText.setText(String.valueOf(mergeFace.getString("gender")));
        // Shows the creation time to the minute in the China locale; a new formatter is built on
        // each bind.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        holder.dateText.setText(sdf.format(mergeFace.getCreatedAt()));

        // Each image slot loads its file's URL or, when the file is absent, the pic drawable. The
        // else branch also replaces any image a recycled holder still shows from its previous row.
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
     * Inflates one row and attaches its click listener once per holder, not once per bind.
     */
    public BabyOfMineViewHolder createItemHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_baby_info_34, parent, false);
        final BabyOfMineViewHolder holder = new BabyOfMineViewHolder(view);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it matches the list as it is now, not as
                // it was when the row was bound.
                int position = holder.getAdapterPosition();
                Intent intent = new Intent(context, BabyOfMineDetailActivity.class);
                intent.putExtra("extra_data", items.get(position).getObjectId());
                context.startActivity(intent);
            }
        });
        return holder;
    }

    /**
     * Caches the row's views so that binding avoids repeated findViewById calls; all the IDs come
     * from item_baby_info_34.
     */
    static class BabyOfMineViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        ImageView fartherImage;
        ImageView babyImage;
        ImageView motherImage;
        TextView genderText;
        TextView dateText;

        BabyOfMineViewHolder(View itemView) {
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
