/*
 * Declares the REST calls as a Retrofit 1 interface. The helper's factory builds the
 * implementation, which joins the endpoint made from BASE_URI_FORMAT with each annotated path and
 * adds the Authorization header. Every method returns its result type directly rather than taking
 * a callback, so calls run synchronously on the calling thread and failures surface as a thrown
 * RetrofitError.
 */
package com.meltetec.android.chimpbot2.model.api;

import com.google.gson.JsonObject;
import com.meltetec.android.chimpbot2.model.AccountDetailsResponse;
import com.meltetec.android.chimpbot2.model.AuthorizedAppsRequest;
import com.meltetec.android.chimpbot2.model.AuthorizedAppsResponse;
import com.meltetec.android.chimpbot2.model.InterestCategoriesResponse;
import com.meltetec.android.chimpbot2.model.InterestsResponse;
import com.meltetec.android.chimpbot2.model.ListInstance;
import com.meltetec.android.chimpbot2.model.ListsResponse;
import com.meltetec.android.chimpbot2.model.MemberRequest;
import com.meltetec.android.chimpbot2.model.MergeFieldsResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface MailChimpWebService {
    /**
     * The %s is filled with the data center by the helper's factory, unless a system property
     * replaces the whole endpoint.
     */
    public static final String BASE_URI_FORMAT =
            "https://%s.api.meltetec.com/3.0/";

    @GET("/")
    AccountDetailsResponse getAccountDetails();

    @POST("/authorized-apps")
    AuthorizedAppsResponse postAuthorizedApps(
            @Body AuthorizedAppsRequest request);

    /**
     * offset and count go out as query parameters, for example offset=20&count=10, and the same
     * pair pages the merge-field, interest-category and interest calls.
     */
    @GET("/lists")
    ListsResponse getLists(
            @Query("offset") int offset,
            @Query("count") int count);

    /**
     * Returns the raw JSON body as a JsonObject, so the caller reads fields out by key.
     */
    @PUT("/lists/{listid}/members/{memberid}")
    JsonObject putMember(
            @Path("listid") String listId
            , @Path("memberid") String memberId
            , @Body MemberRequest request);

    @GET("/lists/{id}")
    ListInstance getList(
            @Path("id") String id);

    @GET("/lists/{id}/merge-fields")
    MergeFieldsResponse getMergeFields(
            @Path("id") String listId,
            @Query("offset") int offset,
            @Query("count") int count);

    @GET("/lists/{id}/interest-categories")
    InterestCategoriesResponse getInterestCategories(
            @Path("id") String listId,
            @Query("offset") int offset,
            @Query("count") int count);

    @GET("/lists/{list_id}/interest-categories/{category_id}/interests")
    InterestsResponse getInterests(
            @Path("list_id") String listId,
            @Path("category_id") String categoryId,
            @Query("offset") int offset,
            @Query("count") int count);
}
