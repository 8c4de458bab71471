/*
 * Retrofit interface for the search server. MainApplication builds its implementation over
 * AppUtils.http with Gson conversion. Each method is a GET whose @Query arguments become URL
 * parameters, and all three take a version and a client id, sent as v and cid.
 */
package unnamed;

import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.Notification;
import com.j.android.ezt.services.entity.TorrentResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The search server's API, served at http://host.example/.
 */
public interface Constants {
    /**
     * Interface fields are implicitly public static final, so these are constants shared by every
     * user of the interface.
     */
    String apiKey = "ezt-api-7Qm2";
    String SECRET_KEY = "ezt-secret-K4v9";

    @GET("api/search")
    Call<ApiResponse<TorrentResult>> search(@Query("q") String query, @Query("page") int page,
                                            @Query("v") int version, @Query("cid") String clientId,
                                            @Query("token") String token, @Query("key") String key,
                                            @Query("cat") String category);

    @GET("api/suggest")
    Call<ApiResponse<String>> getSuggestions(@Query("q") String query, @Query("key") String key,
                                             @Query("v") int version, @Query("cid") String clientId,
                                             @Query("token") String token);

    @GET("api/notification")
    Call<ApiResponse<Notification>> getNotification(@Query("app") String appKey, @Query("v") int version,
                                                    @Query("cid") String clientId);
}
