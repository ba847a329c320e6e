/*
 * Once the download this listener is attached to completes, downloads the track's instrumental
 * into "MixesInstrumentals/" and then runs FFmpeg to mix an a cappella file read from
 * "MixesAcapella/" with it. The result is an MP3 in an "AudioMixes" folder under the public
 * Downloads directory. The mix starts only from inside the second download's completion callback,
 * so both files are on disk before FFmpeg reads them. A failed download, or an FFmpeg failure, is
 * only logged.
 */
package com.brabenia.streampat;

import android.os.Environment;
import android.util.Log;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.crypto.FileHelper;

class MixDownloadCallback implements OnDownloadListener {

    final MixSongsActivity activity;
    final MediaTrack instrumentalTrack;
    final String instrumentalName, acapellaName;

    MixDownloadCallback(MixSongsActivity activity, MediaTrack instrumentalTrack, String instrumentalName, String acapellaName) {
        this.activity = activity;
        this.instrumentalTrack = instrumentalTrack;
        this.instrumentalName = instrumentalName;
        this.acapellaName = acapellaName;
    }

    @Override
    public void onDownloadComplete() {
        Log.e("xxxxxxxxxxxxx", "File Download song 1");

        // Chained inside the first completion so the instrumental download starts only after the
        // first file has arrived.
        PRDownloader.download(instrumentalTrack.getInstrumentalUrl(), FileHelper.getDownloadPath(activity),
                "MixesInstrumentals/" + instrumentalName).build().start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Log.e("xxxxxxxxxxxxx", "File Download complete");

                String acapellaPath = FileHelper.getFilePath(activity, "MixesAcapella/" + acapellaName);
                String instrumentalPath = FileHelper.getFilePath(activity, "MixesInstrumentals/" + instrumentalName);
                // All whitespace is removed for the output name, e.g. "Blue Sky" becomes
                // "BlueSky", giving "out-BlueSky.mp3".
                String songName = acapellaName.replaceAll("\\s+","");
                String mixPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/AudioMixes/";
                // The folder is created before FFmpeg writes into it; the mkdirs result is not
                // checked.
                new java.io.File(mixPath).mkdirs();
                mixPath = mixPath + "/out-" + songName + ".mp3";

                // Runs synchronously and returns 0 on success; "-y" overwrites an existing mix,
                // amix takes the first stream of each input, duration=longest keeps the longer
                // length, and libmp3lame encodes MP3.
                int rc = FFmpeg.execute(new String[]{
                        "-y", "-i", acapellaPath, "-i", instrumentalPath, "-filter_complex",
                        "[0:0][1:0] amix=inputs=2:duration=longest", "-c:a", "libmp3lame", mixPath});

                if (rc == 0) {
                    Log.e("xxxxxxxxxxxxx", "Command execution completed successfully.");
                } else {
                    Log.e("xxxxxxxxxxxxx", String.format("Command execution failed with rc=%d and the output below.", rc));
                    Config.printLastCommandOutput(Log.ERROR);
                }
            }

            @Override
            public void onError(Error anError) {
                // handle Error
                Log.e("zzzzzz", "File Download Error");
            }
        });
    }

    @Override
    public void onError(Error anError) {
        // handle Error
        Log.e("zzzzzz", "File Download Error");
    }
}
