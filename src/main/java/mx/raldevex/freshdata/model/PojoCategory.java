package mx.raldevex.freshdata.model;

/**
 * A product category as the server sends it: its colour (#rrggbb) and icon URL.
 */
public class PojoCategory {
    /**
     * Package-private, so Category copies them directly.
     */
    int id;
    String color;
    String image;
}
