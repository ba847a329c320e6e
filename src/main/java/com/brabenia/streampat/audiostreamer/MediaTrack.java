/*
 * Holds one audio track's metadata, stream and stem URLs, engagement counters, playback flags and
 * local upload handles as mutable fields behind plain getters and setters. Two tracks are equal
 * when their mediaId strings match ignoring case, and hashCode lowercases the same id so hashed
 * collections follow that rule. A track passes through an Android Parcel via writeToParcel and the
 * Parcel constructor, which must keep the same sequence: 22 strings, then 14 ints, then one long.
 * Fields outside that sequence come back as null or zero after a round trip.
 */
package com.brabenia.streampat.audiostreamer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;

/**
 * Implements Parcelable so instances can be flattened into a Parcel and rebuilt by CREATOR, the
 * only static state in the class.
 */
public class MediaTrack implements Parcelable {
    /**
     * Sole key for equals and hashCode, and the first value written to and read from a Parcel.
     */
    private String mediaId;
    private String mediaUrl;
    private String previewUrl;
    private String fullTrackUrl;
    private String mediaTitle;
    private String mediaArtist;
    private String mediaAlbum;
    private String mediaComposer;
    private String details;
    private String lyrics;
    private String mediaArt;
    private String artistBio;
    private String source;
    private String genre;
    private String collectionId;
    private String collectionName;
    /**
     * artistId, artistProfilePicture and artistFullName are not written by writeToParcel, so a
     * track rebuilt from a Parcel has them null.
     */
    private String artistId;
    private String forStream;
    private String instrumentalUrl;
    private String acapellaUrl;
    private String artistProfilePicture;
    private String artistFullName;
    private String albumPrice;


    /**
     * Written to the Parcel between source and instrumentalUrl; setPreview is its only accessor in
     * this class.
     */
    private String preview;
    /**
     * Every int from mediaDuration through commentsCount is parceled, but in a different order
     * from this declaration, and the Parcel order is the one that must be kept.
     */
    private int mediaDuration;
    private int status;
    private int previewDuration;
    private int verified;
    private int listens;
    private int playState;
    private int likes;
    private int dislikes;
    private int buys;
    private int commentsCount;

    private String localPath;
    private int playingTemporaryFull;
    /**
     * likedUsers and disLikedUsers are single strings and are not parceled, unlike the likes and
     * dislikes counts.
     */
    private String likedUsers;
    private String disLikedUsers;
    /**
     * Held as a long and parceled last with writeLong, so the Parcel constructor reads it with
     * readLong after all 14 ints.
     */
    private long BPM;

    /**
     * Of the acapella and instrumental values, only the two durations go through a Parcel; both
     * Uris read back as null.
     */
    private int acapellaDuration;
    private Uri acapellalUri;

    private int instrumentalDuration;
    private Uri instrumentalUri;

    /**
     * isPlayingInstrumental is parceled, while isPlayingFullAfterBought is not and resets to 0
     * after a round trip.
     */
    private int isPlayingInstrumental;
    private int isPlayingFullAfterBought;

    /**
     * Upload files, the bitmap and the file descriptor live only on this instance; none is written
     * to the Parcel, which matches describeContents reporting no file descriptors.
     */
    private File fileToUploadInstrumental;
    private File fileToUploadAcapella;
    private File fileToUpload;
    private Bitmap imageBitmap;
    private FileDescriptor fileDescriptor;

    /**
     * fullDuration and fileUri are also kept out of the Parcel, so they read back as 0 and null.
     */
    private int fullDuration;
    private Uri fileUri;

    public String getGenre() {
        return genre;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getInstrumentalDuration() {
        return instrumentalDuration;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Uri getInstrumentalUri() {
        return instrumentalUri;
    }

    public void setDisLikedUsers(String disLikedUsers) {
        this.disLikedUsers = disLikedUsers;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public String getInstrumentalUrl() {
        return instrumentalUrl;
    }

    public void setFileToUpload(File fileToUpload) {
        this.fileToUpload = fileToUpload;
    }

    public int getIsPlayingInstrumental() {
        return isPlayingInstrumental;
    }

    public void setFileToUploadAcapella(File fileToUploadAcapella) {
        this.fileToUploadAcapella = fileToUploadAcapella;
    }

    public String getLikedUsers() {
        return likedUsers;
    }

    public void setFileToUploadInstrumental(File fileToUploadInstrumental) {
        this.fileToUploadInstrumental = fileToUploadInstrumental;
    }

    public int getLikes() {
        return likes;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public int getListens() {
        return listens;
    }

    public void setForStream(String forStream) {
        this.forStream = forStream;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setFullDuration(int fullDuration) {
        this.fullDuration = fullDuration;
    }

    public String getMediaAlbum() {
        return mediaAlbum;
    }

    public void setFullTrackUrl(String fullTrackUrl) {
        this.fullTrackUrl = fullTrackUrl;
    }

    public String getMediaArt() {
        return mediaArt;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getMediaArtist() {
        return mediaArtist;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public int getMediaDuration() {
        return mediaDuration;
    }

    public void setInstrumentalDuration(int instrumentalDuration) {
        this.instrumentalDuration = instrumentalDuration;
    }

    public void setInstrumentalUri(Uri instrumentalUri) {
        this.instrumentalUri = instrumentalUri;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setInstrumentalUrl(String instrumentalUrl) {
        this.instrumentalUrl = instrumentalUrl;
    }

    public void setIsPlayingFullAfterBought(int isPlayingFullAfterBought) {
        this.isPlayingFullAfterBought = isPlayingFullAfterBought;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setIsPlayingInstrumental(int isPlayingInstrumental) {
        this.isPlayingInstrumental = isPlayingInstrumental;
    }

    public void setLikedUsers(String likedUsers) {
        this.likedUsers = likedUsers;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getPlayState() {
        return playState;
    }

    public void setListens(int listens) {
        this.listens = listens;
    }

    public int getAcapellaDuration() {
        return acapellaDuration;
    }

    public int getPreviewDuration() {
        return previewDuration;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getAcapellaUrl() {
        return acapellaUrl;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * Reads the field acapellalUri, which setAcapellaUri writes.
     */
    public Uri getAcapellaUri() {
        return acapellalUri;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setMediaAlbum(String mediaAlbum) {
        this.mediaAlbum = mediaAlbum;
    }

    public String getAlbumPrice() {
        return albumPrice;
    }

    public void setMediaArt(String mediaArt) {
        this.mediaArt = mediaArt;
    }

    public String getArtistBio() {
        return artistBio;
    }

    public void setMediaArtist(String mediaArtist) {
        this.mediaArtist = mediaArtist;
    }

    /**
     * When o is a MediaTrack, only mediaId decides the result, compared without case, so "TRK1"
     * and "trk1" are equal even if every other field differs. This object's mediaId must be
     * non-null for that comparison, while a null id on o gives false. Any other o, including null,
     * falls to Object.equals, which is identity and so false here.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MediaTrack) {
            return mediaId.equalsIgnoreCase(((MediaTrack) o).getMediaId());
        }
        return super.equals(o);
    }

    /**
     * Lowercases with Locale.ROOT before hashing so ids that equals treats as the same, such as
     * "TRK1" and "trk1", both hash as "trk1" regardless of device language; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return mediaId == null ? 0 : mediaId.toLowerCase(java.util.Locale.ROOT).hashCode();
    }

    public String getArtistFullName() {
        return artistFullName;
    }

    public String getSource() {
        return source;
    }

    public void setMediaComposer(String mediaComposer) {
        this.mediaComposer = mediaComposer;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setMediaDuration(int mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public String getArtistProfilePicture() {
        return artistProfilePicture;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Changing the id changes both equality and hash, so a track held in a HashSet or used as a
     * HashMap key should not get a new id while stored there.
     */
    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public long getBPM() {
        return BPM;
    }

    public int getVerified() {
        return verified;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle;
    }

    public int getBuys() {
        return buys;
    }

    public int getPlayingTemporaryFull() {
        return playingTemporaryFull;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setAcapellaDuration(int acapellaDuration) {
        this.acapellaDuration = acapellaDuration;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setAcapellaUrl(String acapellaUrl) {
        this.acapellaUrl = acapellaUrl;
    }

    public void setPlayingTemporaryFull(int playingTemporaryFull) {
        this.playingTemporaryFull = playingTemporaryFull;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getDetails() {
        return details;
    }

    public void setAcapellaUri(Uri acapellalUri) {
        this.acapellalUri = acapellalUri;
    }

    public void setPreviewDuration(int previewDuration) {
        this.previewDuration = previewDuration;
    }

    public String getDisLikedUsers() {
        return disLikedUsers;
    }

    public void setAlbumPrice(String albumPrice) {
        this.albumPrice = albumPrice;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public File getFileToUpload() {
        return fileToUpload;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public File getFileToUploadAcapella() {
        return fileToUploadAcapella;
    }

    public void setArtistBio(String artistBio) {
        this.artistBio = artistBio;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public File getFileToUploadInstrumental() {
        return fileToUploadInstrumental;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setArtistFullName(String artistFullName) {
        this.artistFullName = artistFullName;
    }

    /**
     * Builds a multi-line dump of every field declared on MediaTrack, including the static
     * CREATOR, read by reflection; getDeclaredFields guarantees no order, so field lines may
     * appear in any sequence.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final String lineSeparator = System.getProperty("line.separator");

        sb.append(MediaTrack.class.getName());
        sb.append(" Object {");
        sb.append(lineSeparator);

        //determine fields declared in this class only (no fields of superclass)
        final Field[] fields = MediaTrack.class.getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields) {
            sb.append("  ");
            try {
                sb.append(field.getName());
                sb.append(": ");
                //requires access to private field:
                sb.append(field.get(this));
            } catch (IllegalAccessException ex) {
                // On failure the exception goes to standard output and that entry keeps only the
                // name and colon appended above, after which the line separator is still added.
                System.out.println(ex);
            }
            sb.append(lineSeparator);
        }
        sb.append("}");
        return sb.toString();
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public void setBuys(int buys) {
        this.buys = buys;
    }

    /**
     * Returns 0, the Parcelable value saying the flattened form holds no file descriptors or other
     * special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes values with no names or tags, so the Parcel constructor must read the same types in
     * the same sequence. Adding a field means putting a write here and a read there at matching
     * positions; any mismatch shifts every later value into the wrong field. flags is not
     * consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mediaId);
        dest.writeString(this.mediaUrl);
        dest.writeString(this.previewUrl);
        dest.writeString(this.fullTrackUrl);

        dest.writeString(this.mediaTitle);
        dest.writeString(this.mediaArtist);
        dest.writeString(this.mediaAlbum);
        dest.writeString(this.mediaComposer);
        dest.writeString(this.details);
        dest.writeString(this.lyrics);

        dest.writeString(this.mediaArt);
        dest.writeString(this.artistBio);

        dest.writeString(this.source);
        dest.writeString(this.preview);
        dest.writeString(this.instrumentalUrl);
        dest.writeString(this.acapellaUrl);
        dest.writeString(this.localPath);
        dest.writeString(this.genre);
        dest.writeString(this.albumPrice);
        dest.writeString(this.forStream);
        // collectionName precedes collectionId here, the reverse of their declaration order, and
        // the Parcel constructor mirrors that.
        dest.writeString(this.collectionName);
        dest.writeString(this.collectionId);

        // The int block begins here; its order must match the reads that start at playState in the
        // Parcel constructor.
        dest.writeInt(this.playState);
        dest.writeInt(this.likes);
        dest.writeInt(this.dislikes);
        dest.writeInt(this.listens);
        dest.writeInt(this.buys);
        dest.writeInt(this.status);
        dest.writeInt(this.previewDuration);
        dest.writeInt(this.commentsCount);
        dest.writeInt(this.acapellaDuration);
        dest.writeInt(this.playingTemporaryFull);
        dest.writeInt(this.verified);
        dest.writeInt(this.instrumentalDuration);
        dest.writeInt(this.isPlayingInstrumental);
        dest.writeInt(this.mediaDuration);
        dest.writeLong(this.BPM);


    }

    public String getForStream() {
        return forStream;
    }

    public void setArtistProfilePicture(String artistProfilePicture) {
        this.artistProfilePicture = artistProfilePicture;
    }

    public int getFullDuration() {
        return fullDuration;
    }

    public void setBPM(long BPM) {
        this.BPM = BPM;
    }

    public String getFullTrackUrl() {
        return fullTrackUrl;
    }

    /**
     * Leaves every field at its default of null, 0 or 0L until setters fill it in.
     */
    public MediaTrack() {

    }

    /**
     * Protected, so code outside this package and its subclasses reaches it through CREATOR; it
     * consumes values from the Parcel's current position in exactly the order writeToParcel
     * produced them.
     */
    protected MediaTrack(Parcel in) {
        this.mediaId = in.readString();
        this.mediaUrl = in.readString();
        this.previewUrl = in.readString();
        this.fullTrackUrl = in.readString();

        this.mediaTitle = in.readString();
        this.mediaArtist = in.readString();
        this.mediaAlbum = in.readString();
        this.mediaComposer = in.readString();
        this.details = in.readString();
        this.lyrics = in.readString();

        this.mediaArt = in.readString();
        this.artistBio = in.readString();

        this.source = in.readString();
        this.preview = in.readString();
        this.instrumentalUrl = in.readString();
        this.acapellaUrl = in.readString();
        this.localPath = in.readString();
        this.genre = in.readString();
        this.albumPrice = in.readString();
        this.forStream = in.readString();
        this.collectionName = in.readString();
        this.collectionId = in.readString();

        // Reading these ints in another order would silently swap values, such as likes and
        // dislikes, because a Parcel int carries no tag.
        this.playState = in.readInt();
        this.likes = in.readInt();
        this.dislikes = in.readInt();
        this.listens = in.readInt();
        this.buys = in.readInt();
        this.status = in.readInt();
        this.previewDuration = in.readInt();
        this.commentsCount = in.readInt();
        this.acapellaDuration = in.readInt();
        this.playingTemporaryFull = in.readInt();
        this.verified = in.readInt();
        this.instrumentalDuration = in.readInt();
        this.isPlayingInstrumental = in.readInt();
        this.mediaDuration = in.readInt();
        // This readLong must pair with the final writeLong; reading BPM as an int would consume
        // only 4 of its 8 bytes.
        this.BPM = in.readLong();

    }

    /**
     * Android looks up this exact public static field name to rebuild MediaTrack objects from a
     * Parcel and to size arrays of them.
     */
    public static final Parcelable.Creator<MediaTrack> CREATOR = new Parcelable.Creator<MediaTrack>() {
        @Override
        public MediaTrack createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads from the Parcel's current position.
            return new MediaTrack(source);
        }

        @Override
        public MediaTrack[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new MediaTrack[size];
        }
    };
}
