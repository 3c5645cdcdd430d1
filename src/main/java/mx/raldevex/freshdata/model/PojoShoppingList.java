package mx.raldevex.freshdata.model;

import java.util.List;

/**
 * A wish list or final shopping list as the server sends it; image_path is the cover's URL.
 */
public class PojoShoppingList {
    int id;
    String name;
    int image_id;
    String image_path;
    int branch_id;
    int transport_id;
    List<PojoProduct> products;

    public int getId() {
        return id;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public void setProducts(List<PojoProduct> products) {
        this.products = products;
    }
}
