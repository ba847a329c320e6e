package com.brabenia.streampat;

import c.c.a.a_2;

class UploadAlbumStatusCallback implements a_2.f_2 {

    UploadAlbumStatusCallback(final UploadAlbumActivity activity) {}

    @Override
    public void a() {
    }
}
