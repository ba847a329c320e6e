package com.brabenia.streampat;

import c.c.a.a_2;

class MixSongsCallback implements a_2.f_2 {

    MixSongsCallback(final MixSongsActivity activity) {}

    @Override
    public void a() {
    }
}
