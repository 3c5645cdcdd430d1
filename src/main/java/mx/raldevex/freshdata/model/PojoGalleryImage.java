package mx.raldevex.freshdata.model;

/**
 * A list cover from the server's gallery: path is its URL until the app points it at the saved
 * copy in the files folder.
 */
public class PojoGalleryImage {
    private int id;
    private String name;
    private String path;

    /**
     * Built from a stored image, so the path starts as whatever was stored.
     */
    public PojoGalleryImage(GalleryImage image) {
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

    /**
     * Lets the path be pointed at the saved copy.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
