/*
 * Stores a branch office in Realm, built from the server's PojoBranchOffice. Its geo_lat and
 * geo_lng become latitude and longitude. The contact fields are copied as sent.
 */
package mx.raldevex.freshdata.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A branch office kept in the store, with its contacts as URIs.
 */
public class BranchOffice extends RealmObject {
    /**
     * Unique among stored branch offices.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String image;
    private String description;
    private double latitude;
    private double longitude;
    private String phone;
    private String email;
    private String web;
    private String facebook;
    private String twitter;
    private String instagram;

    /**
     * Realm needs a no-argument constructor to create instances.
     */
    public BranchOffice() {
    }

    /**
     * The contact fields are read straight from the pojo's package-private fields, which have no
     * getters. Any of them may be null if the server leaves them out.
     */
    public BranchOffice(PojoBranchOffice branch) {
        this.id = branch.getId();
        this.name = branch.getName();
        this.image = branch.getImage();
        this.description = branch.getDescription();
        this.latitude = branch.getGeo_lat();
        this.longitude = branch.getGeo_lng();
        this.phone = branch.phone;
        this.email = branch.email;
        this.web = branch.web;
        this.facebook = branch.facebook;
        this.twitter = branch.twitter;
        this.instagram = branch.instagram;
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

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getInstagram() {
        return instagram;
    }
}
