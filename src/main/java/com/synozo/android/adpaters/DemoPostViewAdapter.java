/*
 * RecyclerView adapter that shows placeholder (demo) posts in a post list. Each bind loads the
 * post's drawable through Picasso with a transformation that scales it to the view width and
 * center-crops it to the maximum post height, then fills in the heading, price and description. A
 * BeFirstToPost item shows a centered description and a button that opens NewLocalPostActivity;
 * other items show the heading instead. Row clicks go to an optional callback, together with the
 * adapter position.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.NewLocalPostActivity;
import com.synozo.android.beans.MyPost;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;

import java.util.List;

public class DemoPostViewAdapter extends RecyclerView.Adapter<DemoPostViewAdapter.DemoPostViewHolders> {
    private Context context;
    /**
     * setItemList only swaps this reference; the adapter sends no change notification itself.
     */
    private List<MyPost> itemList;
    /**
     * Optional; row clicks do nothing while it is null.
     */
    private SolventRecyclerViewAdapter.ItemClickListener callback;

    public DemoPostViewAdapter(Context context, List<MyPost> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public DemoPostViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the RecyclerView.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_list_item_layout, null);
        DemoPostViewHolders rcv = new DemoPostViewHolders(layoutView);
        return rcv;
    }


    @Override
    public void onBindViewHolder(final DemoPostViewHolders holder, int position) {

        final MyPost post = itemList.get(position);
        holder.image.setVisibility(View.VISIBLE);

        // Created on each bind so the transformation reads this holder's image width when it runs.
        Transformation scaleAndCrop = new Transformation()
        {
            @Override
            public Bitmap transform(Bitmap source)
            {
                // Starts as the view width and is replaced below by the height that keeps the
                // source's aspect ratio.
                int targetHeight = holder.image.getWidth();

                int maxPostItemHeight = ImageUtility.getMaxPostItemHeight();

                // scale the height to the view width while keeping the aspect ratio
                Double scale = targetHeight * ((double) source.getHeight() / (double) source.getWidth());

                // Example: a view width of 1000 and an 800x600 source give 1000 * 600 / 800 = 750.
                targetHeight = scale.intValue();

                int currentWidth = holder.image.getWidth();

                // A zero width means the view is not laid out yet; the source bitmap is then
                // returned unscaled.
                if (currentWidth > 0 && targetHeight > 0)
                {

                    Bitmap result = Bitmap.createScaledBitmap(source, currentWidth, targetHeight, false);

                    //crop to required height if scaled block is more than required otherwise keep the entire scaled block

                    if (maxPostItemHeight < targetHeight)
                    {
                        // The crop window is centered: with a scaled height of 750 and a maximum
                        // of 500, it starts at 125 and keeps rows 125 to 624.
                        int resultStartPoint = (targetHeight - maxPostItemHeight) / 2;
                        result = Bitmap.createBitmap(result, 0, resultStartPoint, currentWidth,
                                maxPostItemHeight);
                    }

                    // Picasso expects a transformation to recycle the source when it returns a new
                    // bitmap; createScaledBitmap returns the source itself when the size already
                    // matches, so it must not be recycled then.
                    if (result != source)
                    {
                        source.recycle();
                    }

                    return result;
                }
                //else return the source bitmap as it is
                return source;
            }

            @Override
            public String key() {
                // Picasso adds this key to its cache key for the transformed image.
                return "transformation";
            }
        };

        // Both callbacks only log the outcome; neither changes the row.
        Picasso.get().load(post.getDemoDrawable()).transform(scaleAndCrop).into(holder.image, new Callback() {
            @Override
            public void onSuccess() {
                LogUtility.error("rcv imgage","image load successfull");
            }

            @Override
            public void onError(Exception e) {
                LogUtility.error("rcv imgage","image load failed");
            }
        });

        holder.description.setText(post.getDescription());

        // Cleared explicitly so a recycled row does not keep the previous post's heading.
        if(post.getHeading() != null)
        {
            holder.heading.setText(post.getHeading());
        }
        else
        {
            holder.heading.setText("");
        }

        // Priced posts show the formatted amount with a normal-weight heading; posts with no price
        // hide the price and make the heading bold.
        if(post.getAmount() > 0.0)
        {
            holder.price.setText(RenvetoManager.getCurrencyString(post.getAmount(), post.getCurrency()));
            holder.price.setVisibility(View.VISIBLE);
            holder.heading.setTypeface(null, Typeface.NORMAL);
        }
        else
        {
            holder.heading.setTypeface(null, Typeface.BOLD);
            holder.price.setVisibility(View.GONE);
        }

        // BeFirstToPost rows replace the heading with a larger, horizontally centered description
        // and show the new-post button.
        if(post.getDemoPost().equals(MyPost.DemoPostType.BeFirstToPost))
        {
            holder.newPostButton.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.demo_title_text_size));

            RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)holder.description.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            holder.description.setLayoutParams(params);

            params.topMargin = holder.description.getContext().getResources().
                    getDimensionPixelSize(R.dimen.post_description_margin);

            holder.heading.setVisibility(View.GONE);
        }
        else
        {
            // Other demo posts hide the button and the description and show only the heading.
            holder.newPostButton.setVisibility(View.GONE);
            holder.heading.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    public void setItemList(List<MyPost> itemList)
    {
        this.itemList = itemList;
    }

    public void setCallback(SolventRecyclerViewAdapter.ItemClickListener callback)
    {
        this.callback = callback;
    }

    public MyPost getItem(int position)
    {
        return itemList.get(position);
    }

    /**
     * Caches the row's child views and attaches the click listeners once per holder, not on every
     * bind.
     */
    public class DemoPostViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        TextView description;
        TextView heading;
        TextView price;
        View titleParent;
        ImageButton newPostButton;

        public DemoPostViewHolders(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivPostImage);
            description = (TextView) itemView.findViewById(R.id.tvDescription);
            heading = (TextView) itemView.findViewById(R.id.tvHeading);
            price = (TextView) itemView.findViewById(R.id.tvPrice);
            titleParent = itemView.findViewById(R.id.bottomHalf);
            newPostButton = (ImageButton)itemView.findViewById(R.id.btnNewPost);
            newPostButton.setVisibility(View.VISIBLE);

            newPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationStateManagementUtility.launchActivity(context, NewLocalPostActivity.class);
                }
            });

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) if the item was removed before the click
            // is handled.
            if(callback != null)
            {
                callback.onClick(itemView, getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener
    {
        void onClick(View view, int position);
    }
}
