package mx.raldevex.freshdata.model;

import java.util.List;

/**
 * A branch office as the server sends it: distance in metres from the asked position, ghg of the
 * trip and products, relation tells how many wished products it sells, products with their status.
 */
public class PojoBranchOffice {
    /**
     * The underscored names follow the server's keys, so renaming a field changes which key it
     * reads.
     */
    private int id;
    private String name;
    private String image;
    private String description;
    private float ghg;
    private int distance;
    private String relation;
    private double geo_lat;
    private double geo_lng;
    private int wish_list_id;
    private int transport_type;
    private List<PojoProduct> products;
    /**
     * Package-private so BranchOffice can copy the contacts without getters.
     */
    String phone;
    String email;
    String web;
    String facebook;
    String twitter;
    String instagram;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public float getGhg() {
        return ghg;
    }

    public int getDistance() {
        return distance;
    }

    public String getRelation() {
        return relation;
    }

    public double getGeo_lat() {
        return geo_lat;
    }

    public double getGeo_lng() {
        return geo_lng;
    }

    public int getWish_list_id() {
        return wish_list_id;
    }

    /**
     * Only wish_list_id and transport_type have setters; every other field stays as parsed.
     */
    public void setWish_list_id(int wish_list_id) {
        this.wish_list_id = wish_list_id;
    }

    public int getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(int transport_type) {
        this.transport_type = transport_type;
    }

    public List<PojoProduct> getProducts() {
        return products;
    }
}
