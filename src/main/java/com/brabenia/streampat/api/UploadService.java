/*
 * Retrofit multipart POST to upload_video.php sending an Authorization header and one part per map
 * entry; the reply is parsed as ApiResponse.
 */
package com.brabenia.streampat.api;

import okhttp3.RequestBody;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface UploadService {

    @Multipart
    @POST("upload_video.php")
    Call<ApiResponse> uploadVideo(
            @Header("Authorization") String authorization,
            @PartMap Map<String, RequestBody> maps
    );
}
