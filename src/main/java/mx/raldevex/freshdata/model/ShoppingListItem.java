/*
 * Stores a shopping list in Realm. It is built from a server list, and its products are turned
 * into Realm Product objects.
 */
package mx.raldevex.freshdata.model;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A shopping list kept in the store. id is the local key; serverId is the server's id of the
 * list. A cover is either a local file (imagePath) or a URL (imageUrl).
 */
public class ShoppingListItem extends RealmObject {
    @PrimaryKey
    private int id;
    private int serverId;
    private String name;
    private int imageId;
    private String imagePath;
    private String imageUrl;
    private int branchId;
    private int transport;
    /**
     * Starts empty so a list created with the no-argument constructor has a usable product list.
     */
    private RealmList<Product> products = new RealmList<>();

    public ShoppingListItem() {
    }

    public ShoppingListItem(PojoShoppingList list) {
        // A list from the server takes the server id both as its local key and as serverId. setId
        // can change the local key later.
        this.id = list.id;
        this.serverId = list.id;
        this.name = list.name;
        this.imageId = list.image_id;
        // image_path is stored as imageUrl, and imagePath stays null. A server list therefore
        // starts with a URL cover.
        this.imageUrl = list.image_path;
        this.branchId = list.branch_id;
        this.transport = list.transport_id;
        // products must not be null; an empty list gives no products.
        setProductListByPojo(list.products);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getBranchId() {
        return branchId;
    }

    public int getTransport() {
        return transport;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProductListByPojo(List<PojoProduct> products) {
        // Replaces the whole list rather than adding to it. Each PojoProduct becomes a new Product
        // with the same id, name and category.
        this.products = new RealmList<>();
        for (PojoProduct p : products) this.products.add(new Product(p));
    }
}
