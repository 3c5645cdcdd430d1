package mx.raldevex.freshdata.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A gallery image kept in the store, with the URL it was downloaded from.
 */
public class GalleryImage extends RealmObject {
    @PrimaryKey
    private int id;
    private String name;
    private String path;

    public GalleryImage() {
    }

    /**
     * Stores the path the Pojo holds at this moment. PojoGalleryImage(GalleryImage) converts back
     * with the same three fields.
     */
    public GalleryImage(PojoGalleryImage image) {
        this.id = image.getId();
        this.name = image.getName();
        this.path = image.getPath();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
