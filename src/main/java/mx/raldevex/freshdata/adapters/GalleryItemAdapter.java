/*
 * Shows saved gallery images as 200x200 cropped thumbnails read from the app's files directory,
 * and marks one position as selected by making its indicator opaque. A tap redraws the previously
 * selected and the newly selected positions through notifyItemChanged, so only those two cards are
 * rebound. The optional listener then receives the tapped view and its adapter position.
 */
package mx.raldevex.freshdata.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.PojoGalleryImage;

public class GalleryItemAdapter extends RecyclerView.Adapter<GalleryItemAdapter.ViewHolder> {

    private final List<PojoGalleryImage> items;
    private Context context;

    /**
     * Position whose indicator is opaque; it starts at 0, so the first image shows as selected
     * before any tap.
     */
    private int selectedItem;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener onItemClickListener;

    public GalleryItemAdapter(List<PojoGalleryImage> items) {
        this.items = items;
        selectedItem = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_gallery_item, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 int position) {
        PojoGalleryImage pojo = items.get(position);

        // Each file path is the fixed files directory plus the image name, e.g. a name "a.jpg"
        // loads from that directory's "a.jpg".
        Picasso.with(context)
                .load(new File("/data/data/mx.raldevex.freshdata/files/"+
                        pojo.getName()))
                .resize(200,200)
                .centerCrop()
                .into(holder.image);

        // Alpha is set in both branches so that a recycled holder never keeps the indicator state
        // of the card it showed before.
        if (selectedItem == position) {
            holder.indicator.setAlpha(1f);
        } else {
            holder.indicator.setAlpha(0f);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.onItemClickListener = mItemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final View mView;
        public ImageView image;
        public ImageView indicator;


        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            image = (ImageView) mView.findViewById(R.id.card_gallery_item_image);
            indicator = (ImageView) mView.findViewById(R.id.card_gallery_item_indicator);

            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The old position is redrawn first so its indicator clears, then the selection moves
            // and the new position is redrawn opaque.
            notifyItemChanged(selectedItem);
            // The selection uses the layout position while the listener gets the adapter position;
            // the two match unless adapter updates are still pending.
            selectedItem = getLayoutPosition();
            notifyItemChanged(selectedItem);
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }

    }
}
