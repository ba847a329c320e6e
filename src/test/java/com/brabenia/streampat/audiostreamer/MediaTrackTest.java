/*
 * Checks that MediaTrack's Parcelable support carries its String, int and long fields through a
 * Parcel, and that equality follows the media id. The round trip is checked by reflection: every
 * such field gets a distinct value, the track is parcelled and read back, and the fields that
 * differ are listed. The expected list pins exactly which fields are not written to the parcel.
 */
package com.brabenia.streampat.audiostreamer;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class MediaTrackTest {

    /** Every text and number field gets its own value; what comes back is each field's own value, or nothing for the ones not parcelled. */
    @Test
    public void aTrackSurvivesAParcelRoundTrip() throws Exception {
        List<Field> fields = new ArrayList<>();
        // Only instance fields of types String, int and long are collected. Fields of any other
        // type are not checked.
        for (Field f : MediaTrack.class.getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()) && (f.getType() == String.class || f.getType() == int.class || f.getType() == long.class)) fields.add(f);
        MediaTrack track = new MediaTrack();
        // The counter runs across all fields, so no two fields share a value. For example, a
        // String field, then an int, then a long would get "name1", 102 and 1003.
        int n = 1;
        for (Field f : fields) {
            // setAccessible lets fields that are not public be read and written.
            f.setAccessible(true);
            if (f.getType() == String.class) f.set(track, f.getName() + n++);
            else if (f.getType() == int.class) f.setInt(track, 100 + n++);
            else f.setLong(track, 1000L + n++);
        }
        Parcel parcel = Parcel.obtain();
        track.writeToParcel(parcel, 0);
        // Reading must start from the beginning. After writing, the position sits at the end of
        // the data.
        parcel.setDataPosition(0);
        MediaTrack back = MediaTrack.CREATOR.createFromParcel(parcel);

        List<String> lost = new ArrayList<>();
        // Each field whose value read back differs from the one set is recorded as name=value,
        // using the value that came back.
        for (Field f : fields) if (!Objects.equals(f.get(track), f.get(back))) lost.add(f.getName() + "=" + f.get(back));
        // Sorting by name makes the expected string independent of getDeclaredFields, which
        // returns fields in no set order.
        lost.sort(null);
        // These fields come back as null or 0, so they are the ones not parcelled. Adding any
        // field to the parcel, or dropping one from it, changes this string.
        assertEquals("[artistFullName=null, artistId=null, artistProfilePicture=null, disLikedUsers=null, fullDuration=0, "
                + "isPlayingFullAfterBought=0, likedUsers=null]", lost.toString());
    }

    /** Two tracks with the same id are equal, so a set keeps one. */
    @Test
    public void tracksEqualByIdAreOneInASet() {
        MediaTrack one = new MediaTrack(), same = new MediaTrack();
        one.setMediaId("42");
        same.setMediaId("42");
        // A set of size one needs both equals and hashCode to depend on the id alone.
        assertEquals(1, new HashSet<>(Arrays.asList(one, same)).size());
    }
}
