package com.brabenia.streampat;

import android.os.Environment;
import android.util.Log;

import c.d.a_2;
import c.d.c_2;
import c.d.g_2;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.crypto.FileHelper;

class MixDownloadCallback implements c_2 {

    final MixSongsActivity activity;
    final MediaTrack audioStreamer;
    final String instrumentalName, acapellaName;

    MixDownloadCallback(MixSongsActivity activity, MediaTrack audioStreamer, String instrumentalName, String acapellaName) {
        this.activity = activity;
        this.audioStreamer = audioStreamer;
        this.instrumentalName = instrumentalName;
        this.acapellaName = acapellaName;
    }

    @Override
    public void a() {
        Log.e("xxxxxxxxxxxxx", "File Download song 1");

        g_2.b(audioStreamer.getUrl(), FileHelper.getBaseDirectory(activity),
                "MixesInstrumentals/" + instrumentalName).a().G(new c_2() {
            @Override
            public void a() {
                Log.e("xxxxxxxxxxxxx", "File Download complete");

                String songPath1 = FileHelper.getFilePath(activity, "MixesAcapella/" + acapellaName);
                String songPath2 = FileHelper.getFilePath(activity, "MixesInstrumentals/" + instrumentalName);
                String songName = acapellaName.replaceAll("\\s+","");
                String videoName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/AudioMixes/";
                videoName = videoName + "/out-" + songName + ".mp3";

                int rc = FFmpeg.execute(new String[]{
                        "-y", "-i", songPath1, "-i", songPath2, "-filter_complex",
                        "[0:0][1:0] amix=inputs=2:duration=longest", "-c:a", "libmp3lame", videoName});

                if (rc == 0) {
                    Log.e("xxxxxxxxxxxxx", "Command execution completed successfully.");
                } else {
                    Log.e("xxxxxxxxxxxxx", String.format("Command execution failed with rc=%d and the output below.", rc));
                    Config.g(6);
                }
            }

            @Override
            public void b(a_2 anError) {
                // handle Error
                Log.e("zzzzzz", "File Download Error");
            }
        });
    }

    @Override
    public void b(a_2 anError) {
        // handle Error
        Log.e("zzzzzz", "File Download Error");
    }
}
