package com.brabenia.streampat.api;

import j.w;

import java.util.concurrent.TimeUnit;

import m.m_2;
import m.p.a.a_2;

public class ApiClient {
    public static m_2 createClient() {
        w.b_2 okHttpClientBuilder = new w.b_2();
        okHttpClientBuilder.f(4, TimeUnit.MINUTES);
        okHttpClientBuilder.g(150, TimeUnit.SECONDS);
        okHttpClientBuilder.h(150, TimeUnit.SECONDS);
        w okHttpClient = okHttpClientBuilder.c();

        m_2.b_2 retrofitBuilder = new m_2.b_2();
        retrofitBuilder.b("https://audio-host.example/app_reloaded/");
        retrofitBuilder.f(okHttpClient);
        retrofitBuilder.a(a_2.d());
        return retrofitBuilder.d();
    }
}
