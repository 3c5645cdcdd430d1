/*
 * Shows branch offices as RecyclerView cards with name, the Ghg value rounded to a whole number,
 * distance in metres, relation text and a Picasso-loaded picture. The Context that Picasso uses is
 * taken from the first inflated card, so binding relies on onCreateViewHolder having run first. A
 * tap on a card goes from its ViewHolder to the optional listener, which receives the branch at
 * the holder's current adapter position.
 */
package mx.raldevex.freshdata.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.model.PojoBranchOffice;

public class BranchOfficeAdapter extends RecyclerView.Adapter<BranchOfficeAdapter.ViewHolder> {

    /**
     * The list passed to the constructor is kept by reference, so changes to it appear only after
     * the owner notifies the adapter.
     */
    private List<PojoBranchOffice> items;
    /**
     * Set from the inflated view in onCreateViewHolder and reused for every Picasso call in
     * onBindViewHolder.
     */
    private Context context;

    /**
     * Null until setOnItemClickListener is called; until then taps are ignored.
     */
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(PojoBranchOffice item);
    }


    public BranchOfficeAdapter(List<PojoBranchOffice> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_branch_office, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 int position) {
        PojoBranchOffice pojo = items.get(position);

        holder.name.setText(pojo.getName());
        // Math.round turns the ghg value into a whole number, e.g. 12.6 shows as "Ghg: 13".
        holder.footprint.setText("Ghg: " + Math.round(pojo.getGhg()));
        holder.distance.setText(pojo.getDistance() + " mts");
        holder.relation.setText(pojo.getRelation());

        // Only a non-empty image path is loaded; an empty one shows the bundled branch drawable,
        // also in a recycled holder that showed another branch before.
        if (!pojo.getImage().isEmpty()) {
            // The image is cropped to 200x200, and the bundled branch drawable replaces it if the
            // load fails.
            Picasso.with(context)
                    .load(pojo.getImage())
                    .resize(200, 200)
                    .centerCrop()
                    .error(R.drawable.branch_office)
                    .into(holder.image);
        } else {
            // Cancelling the pending load keeps an older request for another branch from later
            // overwriting the default drawable.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.branch_office);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public final View mView;
        public TextView name;
        public TextView footprint;
        public TextView distance;
        public TextView relation;
        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = (TextView) mView.findViewById(R.id.branch_office_name);
            footprint = (TextView) mView.findViewById(R.id.branch_office_footprint);
            distance = (TextView) mView.findViewById(R.id.branch_office_distance);
            image = (ImageView) mView.findViewById(R.id.branch_office_picture);
            relation = (TextView) mView.findViewById(R.id.branch_office_relation);

            // The whole card is the click target, not only its picture.
            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // The item is looked up by the holder's current adapter position, so the listener
                // gets the list entry at that position when the tap happens.
                mItemClickListener.onItemClick(items.get(getAdapterPosition()));
            }
        }

    }
}
