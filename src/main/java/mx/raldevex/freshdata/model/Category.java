/*
 * Stores a product category in Realm, built from the server's PojoCategory by copying its id,
 * colour and image.
 */
package mx.raldevex.freshdata.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A product category kept in the store.
 */
public class Category extends RealmObject {
    @PrimaryKey
    private int id;
    private String color;
    private String image;

    public Category() {
    }

    /**
     * Fields are read directly because PojoCategory has no getters.
     */
    public Category(PojoCategory category) {
        this.id = category.id;
        this.color = category.color;
        this.image = category.image;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }
}
