package mx.raldevex.freshdata.model;

/**
 * A product as the server sends it. status (1 wished and sold, 2 sold not wished, 3 wished not
 * sold), features and ghg belong to one branch's offer; active is the client's selection.
 * Products are equal by id, also to a stored Product, and their natural order is by id.
 */
public class PojoProduct implements Comparable<PojoProduct> {
    private int id;
    private String name;
    private int categoryId;
    private float ghg;
    private String features;
    private int status;
    /**
     * transient keeps the client's selection out of serialized JSON.
     */
    private transient boolean active;

    /**
     * Leaves status at 0, features null, ghg at 0 and active false.
     */
    public PojoProduct(Product product) {
        this.id = product.getId();
        this.name = product.getName();
        this.categoryId = product.getCategoryId();
    }

    public PojoProduct(Product product, int status, String features, float ghg) {
        this(product);
        this.status = status;
        this.features = features;
        this.ghg = ghg;
        // A wished product that the branch sells starts in the final list, so it starts selected.
        this.active = status == 1;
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

    public float getGhg() {
        return ghg;
    }

    public String getFeatures() {
        return features;
    }

    public int getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int compareTo(PojoProduct other) {
        // Integer.compare avoids the overflow that id - other.id would hit, for example MIN_VALUE
        // - 1.
        return Integer.compare(id, other.id);
    }

    @Override
    public boolean equals(Object other) {
        // Mirrors Product.equals, so the two classes agree in both directions.
        if (other instanceof PojoProduct) return id == ((PojoProduct) other).id;
        return other instanceof Product && id == ((Product) other).getId();
    }

    @Override
    public int hashCode() {
        // Gives the same hash as Product for the same id, so hashed collections holding both kinds
        // find either one.
        return id;
    }
}
