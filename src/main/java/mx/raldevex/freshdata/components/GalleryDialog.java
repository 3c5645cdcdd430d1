/*
 * Dialog that lets the user rename a list and pick one gallery image from every GalleryImage
 * stored in Realm, shown in a grid. The name arrives through the newInstance arguments, is read
 * back in onCreate and placed in the edit field when the dialog is built. The host activity is
 * bound as the listener in onAttach. Pressing OK hands this dialog to the host, which then reads
 * the chosen image and the edited name through the two getters, while Cancel only closes the
 * dialog.
 */
package mx.raldevex.freshdata.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.R;
import mx.raldevex.freshdata.adapters.GalleryItemAdapter;
import mx.raldevex.freshdata.model.GalleryImage;
import mx.raldevex.freshdata.model.PojoGalleryImage;

public class GalleryDialog extends DialogFragment {

    private GalleryDialogListener dialogListener;
    private GalleryItemAdapter adapter;
    private RecyclerView recyclerView;
    private EditText listName;
    private List<PojoGalleryImage> items;
    private String name;
    private PojoGalleryImage selectedImage;

    public interface GalleryDialogListener {
        void onDialogPositiveClick(GalleryDialog dialog);
    }

    /**
     * Keeps the name in the arguments bundle under "listName", the key that onCreate reads back.
     */
    public static GalleryDialog newInstance(String listName) {
        GalleryDialog dialog = new GalleryDialog();
        Bundle args = new Bundle();
        args.putString("listName", listName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getArguments().getString("listName");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogListener.onDialogPositiveClick(GalleryDialog.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel Button
                    }
                });

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_gallery, null);

        Realm realm = Realm.getDefaultInstance();
        listName = (EditText) view.findViewById(R.id.dialog_gallery_edit);
        recyclerView = (RecyclerView) view.findViewById(R.id.dialog_gallery_grid);
        listName.setText(name);
        // Places the cursor after the name's last character; name must not be null here, since its
        // length is taken.
        listName.setSelection(name.length());
        // Preselects the first stored image, so pressing OK without tapping any item still returns
        // one.
        selectedImage = new PojoGalleryImage(realm.where(GalleryImage.class).findFirst());

        items = new ArrayList<>();

        // Each stored image is wrapped in a PojoGalleryImage before the Realm instance opened
        // above is closed. This same list feeds both the adapter and the item clicks.
        for (GalleryImage img : realm.where(GalleryImage.class).findAll()) items.add(new PojoGalleryImage(img));
        realm.close();

        adapter = new GalleryItemAdapter(items);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
        adapter.setOnItemClickListener(itemListener);

        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The click position indexes the same items list that was handed to the adapter, so the tapped
     * cell and the chosen image match. As a field, it already exists when onCreateDialog attaches
     * it.
     */
    GalleryItemAdapter.OnItemClickListener itemListener = new GalleryItemAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            selectedImage = items.get(position);
        }
    };

    public PojoGalleryImage getSelectedImage() {
        return selectedImage;
    }

    /**
     * Reads the edit field's current text, so it reflects the user's edits; it works only after
     * onCreateDialog has built the view.
     */
    public String getListName() {
        return listName.getText().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        // The dialogListener set here is the only target of the OK button.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the GalleryDialogListener so we can send events to the host
            dialogListener = (GalleryDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement GalleryDialogListener");
        }
    }
}
