/*
 * Binds a FaceRecord list to RecyclerView cells. The list is held by reference, so the owner's
 * changes show after a notify call. Each bind decodes the cell's picture bytes. The click
 * listener, made once per holder, passes that holder's current position to FaceActivity.
 */
package studio.elrono.babylooks;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One cell per FaceRecord of the library: the picture, its gender and date. A tap opens
 * FaceActivity at the cell's position.
 */
class FaceStoreAdapter extends RecyclerView.Adapter<FaceStoreAdapter.FaceViewHolder> {
    /**
     * Taken from the first parent seen in onCreateViewHolder, then reused to inflate cells and
     * start FaceActivity.
     */
    private Context context;
    private List<FaceRecord> faces;

    /**
     * The list is stored, not copied, so getItemCount follows its size.
     */
    FaceStoreAdapter(List<FaceRecord> faces) {
        this.faces = faces;
    }

    @Override
    public int getItemCount() {
        return faces.size();
    }

    @Override
    public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_face_store, parent, false);
        final FaceViewHolder holder = new FaceViewHolder(view);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FaceActivity reads the same position from FaceStoreActivity.faces.
                Intent intent = new Intent(context, FaceActivity.class);
                // Read at tap time rather than bind time, so the index still matches after items
                // move.
                intent.putExtra("extra_data", holder.getAdapterPosition());
                context.startActivity(intent);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(FaceViewHolder holder, int position) {
        FaceRecord faceRecord = faces.get(position);
        byte[] picture = faceRecord.getPicture();
        // Decoding on each bind makes a recycled holder show its new record's picture, not the old
        // one.
        holder.pictureView.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        holder.genderText.setText(faceRecord.getGender());
        holder.dateText.setText(faceRecord.getDate());
    }

    static class FaceViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        ImageView pictureView;
        TextView genderText;
        TextView dateText;

        FaceViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.liner_layout);
            pictureView = itemView.findViewById(R.id.face_picture);
            genderText = itemView.findViewById(R.id.gender_text);
            dateText = itemView.findViewById(R.id.date_text);
        }
    }
}
