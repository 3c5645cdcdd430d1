/*
 * Binds product cards, querying the default Realm on every bind for the product's Category by id,
 * with the first stored Category as a fallback. Feature badges, a greyed and struck-through look
 * for status 3 and the coloured check for active products are all reset or set on every bind, so
 * recycled holders carry no state from earlier products. Taps on items not in status 3 reach the
 * fragment's listener when one was given. A single Realm instance opened in the constructor serves
 * all lookups.
 */
package mx.raldevex.freshdata.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.fragments.ProductListFragment;
import mx.raldevex.freshdata.model.Category;
import mx.raldevex.freshdata.model.PojoProduct;

/**
 * {@link RecyclerView.Adapter} that can display a custom card view: product cards whose icon and
 * check colour come from the product's Category in Realm.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    private final List<PojoProduct> items;
    /**
     * May be null; a null listener means taps do nothing, and it is also the only case in which
     * feature badges are shown.
     */
    private final ProductListFragment.OnListFragmentInteractionListener mListener;
    private Context context;
    /**
     * Realm instances are confined to the thread that opened them, so the adapter must be built
     * and bound on that same thread.
     */
    private final Realm realm;

    public ProductListAdapter(List<PojoProduct> items,
                              ProductListFragment.OnListFragmentInteractionListener listener) {
        this.items = items;
        mListener = listener;
        realm = Realm.getDefaultInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_product_list_item, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 int position) {
        final PojoProduct pojo = items.get(position);

        holder.name.setText(pojo.getName());

        // One query runs on each bind, matching the Category's "id" field against the product's
        // categoryId.
        Category category = realm.where(Category.class)
                .equalTo("id", pojo.getCategoryId()).findFirst();

        // When no Category has that id, the first stored Category supplies the icon and check
        // colour instead.
        if (category == null) category = realm.where(Category.class).findFirst();
        Picasso.with(context)
                .load(category.getImage())
                .resize(500, 500)
                .centerCrop()
                .into(holder.icon);

        // Feature badges are lit only when no interaction listener is set; features is a comma
        // list of codes 1 to 4, e.g. "1,3" lights bio and gmo. Every badge starts unlit, so a
        // recycled holder shows none of its previous product's.
        holder.bio.setAlpha(0f);
        holder.fairTrade.setAlpha(0f);
        holder.gmo.setAlpha(0f);
        holder.endemic.setAlpha(0f);
        if (pojo.getFeatures() != null && mListener == null) {
            // Codes must match exactly; with "1, 3" the second part is " 3", which matches no case
            // and is skipped.
            String[] features = pojo.getFeatures().split(",");
            for (String feature : features) {
                // Unknown codes are ignored.
                switch (feature) {
                    case "1":
                        holder.bio.setAlpha(1f);
                        break;
                    case "2":
                        holder.fairTrade.setAlpha(1f);
                        break;
                    case "3":
                        holder.gmo.setAlpha(1f);
                        break;
                    case "4":
                        holder.endemic.setAlpha(1f);
                        break;
                }
            }
        }

        // Items with status 3 get no click handler and are drawn greyed and struck through; other
        // items clear both, in case the holder showed a status 3 item before.
        if (pojo.getStatus() != 3) {
            holder.icon.clearColorFilter();
            // Only the strike-through bit is cleared; the other paint flags on the name are kept.
            holder.name.setPaintFlags(holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mView.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onListFragmentInteraction(pojo);
                }
            });
        } else {
            // Clearing the listener makes a status 3 card ignore taps even if the holder had one
            // from an earlier bind.
            holder.mView.setOnClickListener(null);
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 turns the category icon to greyscale.
            cm.setSaturation(0);

            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            holder.icon.setColorFilter(f);
            holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The check colour is parsed from the Category's colour string, e.g. "#4CAF50";
        // Color.parseColor throws IllegalArgumentException on a string it cannot read. INVISIBLE
        // rather than GONE keeps the check's space in the layout.
        if (pojo.isActive()) {
            int color = Color.parseColor(category.getColor());
            holder.check.setColorFilter(color);
            holder.check.setVisibility(View.VISIBLE);
        } else
            holder.check.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the card's child views once per holder so that binding does not repeat the
     * findViewById lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public TextView name;
        public ImageView icon;
        public ImageView check;
        public ImageView fairTrade;
        public ImageView gmo;
        public ImageView bio;
        public ImageView endemic;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = (TextView) mView.findViewById(R.id.card_product_list_name);
            icon = (ImageView) mView.findViewById(R.id.card_product_list_icon);
            check = (ImageView) mView.findViewById(R.id.card_product_list_check);

            fairTrade = (ImageView) mView.findViewById(R.id.card_product_list_fair_trade);
            gmo = (ImageView) mView.findViewById(R.id.card_product_list_gmo);
            bio = (ImageView) mView.findViewById(R.id.card_product_list_bio);
            endemic = (ImageView) mView.findViewById(R.id.card_product_list_endemic);
        }
    }
}
