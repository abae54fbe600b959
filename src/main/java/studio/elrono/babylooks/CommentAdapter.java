/*
 * Shows comment records with the commenter's icon, username, content and creation time to the
 * second. Tapping the icon or the username opens HerAccountActivity for that commenter, passing
 * the user's objectId as intent_data_userId. The comment list is held by reference, and the
 * Context comes from the first parent seen in onCreateViewHolder.
 */
package studio.elrono.babylooks;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.avos.avoscloud.AVObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends RecyclerView.Adapter {
    private List<AVObject> comments;

    private Context context;
    /**
     * objectId of the commenter tapped last; every click overwrites it, and only the click
     * handlers read it.
     */
    String selectedUserId ;

    public CommentAdapter(List<AVObject> comments) {
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CommentViewHolder) holder, position);
    }

    public void bindViewHolder(CommentViewHolder holder, int position) {
        AVObject comment = comments.get(position);

        // Reads the commenter user from each comment, so every comment must carry one. Without a
        // userIcon file the grey account icon is set, which also clears a recycled row's old
        // image.
        if (comment.getAVUser("commenter").getAVFile("userIcon") != null) {
            Glide.with(context).load(comment.getAVUser("commenter").getAVFile("userIcon").getUrl()).into(holder.userIcon);
        } else {
            holder.userIcon.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
        }
        holder.usernameText.setText(comment.getAVUser("commenter").getUsername());
        holder.contentText.setText(comment.getString("content"));
        // Seconds precision, China locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        holder.createdAtText.setText(sdf.format(comment.getCreatedAt()));
    }

    public CommentViewHolder createItemHolder(ViewGroup parent, int viewType) {

        // Captured once and reused for Glide and for starting activities from the click handlers.
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_comments, parent, false);
        final CommentViewHolder holder = new CommentViewHolder(view);

        // Both listeners look up the comment at click time through getAdapterPosition, so the id
        // follows the current list order.
        holder.userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                AVObject comment = comments.get(position);
                selectedUserId = comment.getAVUser("commenter").getObjectId();
                Intent intent = new Intent(context, HerAccountActivity.class);
                intent.putExtra("intent_data_userId",selectedUserId);
                context.startActivity(intent);
            }
        });

        // Does the same as tapping the icon, so either target leads to the commenter's account
        // page.
        holder.usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                AVObject comment = comments.get(position);
                selectedUserId = comment.getAVUser("commenter").getObjectId();
                Intent intent = new Intent(context, HerAccountActivity.class);
                intent.putExtra("intent_data_userId",selectedUserId);
                context.startActivity(intent);
            }
        });
        return holder;
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        CircleImageView userIcon;
        TextView usernameText;
        TextView contentText;
        TextView createdAtText;

        public CommentViewHolder(View itemView) {
            super(itemView);
            // The inflated root must itself be a LinearLayout, or this cast throws
            // ClassCastException.
            itemLayout = (LinearLayout) itemView;
            userIcon = itemView.findViewById(R.id.userIcon);
            usernameText = itemView.findViewById(R.id.username);
            contentText = itemView.findViewById(R.id.content);
            createdAtText = itemView.findViewById(R.id.createdAt);
        }
    }
}
