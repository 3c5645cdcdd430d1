package mx.raldevex.freshdata.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.adapters.ProductListAdapter;
import mx.raldevex.freshdata.model.PojoProduct;

/**
 * A list of product cards. A tap goes to the host activity when it implements
 * OnListFragmentInteractionListener; other hosts get a read-only list with feature badges.
 */
@SuppressLint("ValidFragment")
public class ProductListFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(PojoProduct item);
    }

    /**
     * The given list is held, not copied.
     */
    private final List<PojoProduct> products;

    /** The one the system uses to restore the fragment; its host gives it the list anew. */
    public ProductListFragment() {
        this(new ArrayList<>());
    }

    /**
     * The SuppressLint on the class covers this constructor. A fragment the system restores comes
     * back through the no-argument constructor, with an empty list.
     */
    public ProductListFragment(List<PojoProduct> products) {
        this.products = products;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = new RecyclerView(getContext());
        view.setLayoutManager(new LinearLayoutManager(getContext()));
        // The listener is taken from the current host each time the view is made. A host without
        // the interface gives null.
        OnListFragmentInteractionListener listener = getActivity() instanceof OnListFragmentInteractionListener
                ? (OnListFragmentInteractionListener) getActivity() : null;
        view.setAdapter(new ProductListAdapter(products, listener));
        return view;
    }
}
