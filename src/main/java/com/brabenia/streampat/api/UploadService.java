package com.brabenia.streampat.api;

import j.a0;

import java.util.Map;

import m.q.h_2;
import m.q.j_2;
import m.q.m_2;
import m.q.p;

public interface UploadService {

    @j_2
    @m_2("upload_video.php")
    m.b_2<ApiResponse> uploadVideo(
            @h_2("Authorization") String authorization,
            @p Map<String, a0> maps
    );
}
