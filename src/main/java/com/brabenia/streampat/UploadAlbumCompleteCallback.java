package com.brabenia.streampat;

import c.c.a.a_2;

class UploadAlbumCompleteCallback implements a_2.f_2 {

    UploadAlbumCompleteCallback(final UploadAlbumActivity activity) {}

    @Override
    public void a() {
    }
}
