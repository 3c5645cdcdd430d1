/*
 * Stores a catalogue product in Realm, built from a PojoProduct by copying its id, name and
 * category.
 */
package mx.raldevex.freshdata.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A catalogue product kept in the store.
 */
public class Product extends RealmObject {
    @PrimaryKey
    private int id;
    private String name;
    private int categoryId;

    public Product() {
    }

    public Product(PojoProduct product) {
        this.id = product.getId();
        this.name = product.getName();
        this.categoryId = product.getCategoryId();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Equality is by id and also holds against a PojoProduct, matching that class's equals. Both
     * hash to the id, so equal objects of either type hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Product) return id == ((Product) other).id;
        return other instanceof PojoProduct && id == ((PojoProduct) other).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }
}
