/*
 * Retrofit declaration of a form-encoded POST to capture_error that sends the error_id, device_id
 * and url fields and returns a GetApiResponse call.
 */
package com.ralbedor.udaan.Response;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RequestAPI {

    @FormUrlEncoded
    @POST("capture_error")
    Call<GetApiResponse> sendErrorReport(@Field("error_id") String error_id,
                                         @Field("device_id") String device_id,
                                         @Field("url") String url
    );

}
