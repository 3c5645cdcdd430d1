/*
 * Lists the shopping lists stored in Realm by name. A tap hands the chosen item to the host
 * activity, and a long tap or the add button opens NewListActivity. The Realm instance opened
 * while the view is built is kept in a field and closed when the view is destroyed.
 */
package mx.raldevex.freshdata.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.activities.NewListActivity;
import mx.raldevex.freshdata.model.ShoppingListItem;

/**
 * The stored shopping lists: a tap opens one through the host, a long tap edits it, and the add
 * button starts a new list.
 */
public class ShoppingListFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ShoppingListItem item);
    }

    private Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping_list, container, false);
        // Opened for each created view and closed in onDestroyView, which keeps the two calls
        // paired.
        realm = Realm.getDefaultInstance();
        final List<ShoppingListItem> lists = realm.where(ShoppingListItem.class).findAll();
        List<String> names = new ArrayList<>();
        // The names are copied once, so the adapter shows the lists as they were when the view was
        // built. List positions index both names and lists.
        for (ShoppingListItem list : lists) names.add(list.getName());

        ListView listView = view.findViewById(R.id.shopping_lists);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        // The host activity must implement this fragment's listener interface; otherwise the cast
        // fails on the first tap.
        listView.setOnItemClickListener((parent, item, position, id) ->
                ((OnListFragmentInteractionListener) getActivity()).onListFragmentInteraction(lists.get(position)));
        listView.setOnItemLongClickListener((parent, item, position, id) -> {
            // Passes the local id, not serverId, as "listId". Returning true consumes the long
            // tap, so no click follows.
            startActivity(new Intent(getContext(), NewListActivity.class).putExtra("listId", lists.get(position).getId()));
            return true;
        });
        view.findViewById(R.id.shopping_lists_new).setOnClickListener(v ->
                startActivity(new Intent(getContext(), NewListActivity.class)));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Results read from this realm, such as the lists, cannot be used after it closes.
        realm.close();
    }
}
