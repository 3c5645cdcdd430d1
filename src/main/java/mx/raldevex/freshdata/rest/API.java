/*
 * Declares the REST endpoints as a Retrofit service interface. Retrofit builds an implementation
 * whose methods turn their arguments into a request against the configured base URL. Each returns
 * a Call that yields the server's DefaultResponse envelope, with the data payload typed per
 * endpoint. Most calls are GETs that send every argument in the query string, including the "put"
 * endpoints for shopping and wish lists. Only the user endpoints use POST, sending a password or
 * profile image in the request body. Each returned Call runs once, through execute or enqueue with
 * a callback such as MyCallback.
 */
package mx.raldevex.freshdata.rest;

import java.util.List;

import mx.raldevex.freshdata.model.DefaultResponse;
import mx.raldevex.freshdata.model.PojoBranchOffice;
import mx.raldevex.freshdata.model.PojoCategory;
import mx.raldevex.freshdata.model.PojoGalleryImage;
import mx.raldevex.freshdata.model.PojoProduct;
import mx.raldevex.freshdata.model.PojoShoppingList;
import mx.raldevex.freshdata.model.User;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Define las llamadas al servidor rest usando la funcion de respond como callback
 */

public interface API {

    /**
     * The user id travels in the query string, so getProducts("7") requests products?user_id=7.
     */
    @GET("products")
    Call<DefaultResponse<List<PojoProduct>>> getProducts(@Query("user_id") String userId);

    @GET("categories")
    Call<DefaultResponse<List<PojoCategory>>> getCategories(@Query("user_id") String userId);

    @GET("catalog/images")
    Call<DefaultResponse<List<PojoGalleryImage>>> getGallery();

    /**
     * Both ids are query parameters; the payload type is left open here rather than fixed to a
     * model class.
     */
    @GET("wishlists")
    Call<DefaultResponse> getWishList(@Query("user_id") String userId, @Query("list_id") String listId);

    @GET("shoppinglists")
    Call<DefaultResponse<List<PojoShoppingList>>> getShoppingList(@Query("user_id") String userId);

    /**
     * Retrofit drops a query parameter whose value is null, so null boxed coordinates are left
     * out, while the primitive ids and ghg are always sent.
     */
    @GET("shoppinglists/put")
    Call<DefaultResponse<PojoShoppingList>> putShoppingList(@Query("user_id") String userId,
                                                            @Query("wish_list_id") int wishListId,
                                                            @Query("branch_id") int branchId,
                                                            @Query("transport_id") int transportId,
                                                            @Query("geo_lat") Double geo_lat,
                                                            @Query("geo_lng") Double geo_lng,
                                                            @Query("ghg") float ghg,
                                                            @Query("products") String products);

    @GET("wishlists/put")
    Call<DefaultResponse<PojoShoppingList>> putWishList(@Query("user_id") String userId,
                                                        @Query("list_id") String listId,
                                                        @Query("name") String name,
                                                        @Query("image_id") String imageId,
                                                        @Query("products") String products);

    /**
     * radius is always sent because it is a primitive; null coordinates are omitted from the
     * query.
     */
    @GET("branches")
    Call<DefaultResponse<List<PojoBranchOffice>>> getBranches(@Query("radius") int radius,
                                                              @Query("geo_lat") Double geo_lat,
                                                              @Query("geo_lng") Double geo_lng);

    /**
     * Like getBranches but scoped to one wish list, adding transport and features filters to the
     * same radius and coordinate parameters.
     */
    @GET("wishlists/branches")
    Call<DefaultResponse<List<PojoBranchOffice>>> getBranchesPerWishList(@Query("user_id") String user_id,
                                                                             @Query("list_id") int list_id,
                                                                             @Query("transport") int transport,
                                                                             @Query("features") String features,
                                                                             @Query("radius") int radius,
                                                                             @Query("geo_lat") Double geo_lat,
                                                                             @Query("geo_lng") Double geo_lng);

    /**
     * The multipart body holds the password and image parts, keeping the password out of the URL,
     * while name, email, fb and lang stay query parameters. Retrofit writes each part header as
     * form-data; name="…", so the quotes inside the image part name close the name and append
     * filename="profile.png".
     */
    @Multipart
    @POST("users/register")
    Call<DefaultResponse<User>> register(@Query("name") String name,
                                         @Part("password") String password,
                                         @Query("email") String email,
                                         @Part("image\"; filename=\"profile.png\" ") RequestBody image,
                                         @Query("fb") Boolean fb,
                                         @Query("lang") String lang);

    /**
     * The password is form-encoded into the POST body, while email, lang and fb remain in the URL.
     */
    @FormUrlEncoded
    @POST("users/login")
    Call<DefaultResponse<User>> login(@Query("email") String email,
                                      @Field("password") String password,
                                      @Query("lang") String lang,
                                      @Query("fb") Boolean fb);

    /**
     * Sends only the profile image, with the same part-name quoting as register, so the part is
     * named image with filename profile.png.
     */
    @Multipart
    @POST("users/update")
    Call<DefaultResponse<User>> uploadImage(@Query("user_id") String user_id,
                                        @Part("image\"; filename=\"profile.png\" ") RequestBody image);

    @GET("/users/reset-password")
    Call<DefaultResponse<User>> resetPassword(@Query("email") String email);

    /**
     * statistics and statisticsByList hit the same path; the second only adds list_id to the
     * query.
     */
    @GET("statistics")
    Call<DefaultResponse<List<PojoProduct>>> statistics(@Query("user_id") String user_id);

    @GET("statistics")
    Call<DefaultResponse<List<PojoProduct>>> statisticsByList(@Query("user_id") String user_id,
                                                              @Query("list_id") int list_id);

    /**
     * Returns a single branch office rather than a list.
     */
    @GET("branches/detail")
    Call<DefaultResponse<PojoBranchOffice>> branchDetail(@Query("branch_id") int branch_id,
                                                         @Query("user_id") String user_id);

}
