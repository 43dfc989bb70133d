package app.zalrotor.library_network;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiService {

    @GET("v1-0/category")
    Call<BaseResponse> getHomeCategoryList();

    @GET("v1-0/category/detail")
    Call<BaseResponse> getHomeCategoryDetail(@Query("pid") int pid);

    @GET("v1-0/app/config")
    Call<BaseResponse> getAppConfig();

    /** Vods whose name initials start with initial, one page of size. */
    @GET("v1-0/vod/search")
    Call<BaseResponse> getTvSearchRecord(@Query("current") int current, @Query("size") int size,
                                         @Query("initial") String initial);

    @GET("v1-0/vod/detail")
    Call<BaseResponse> getPlayVodDetail(@Query("vodId") String vodId);

    /** Params: code, seriousIndex (1-based), vodId. */
    @GET("v1-0/vod/play-url")
    Call<BaseResponse> getPlayerUrl(@QueryMap Map<String, Object> params);

    /** Activation status of the device named by the uuid header. */
    @GET("v1-0/user/activation")
    Call<BaseResponse> getRewardedAdStatus();
}
