/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, check rules of the library
 * helpers. One test reads ID3 tags from an mp3 that Music.song builds and that is then given a
 * cover, year, lyrics and a POPM rating frame through two tag libraries. Others check the 0–255 to
 * five-star bands, that filtered ListAdapter rows keep their own icon and subtitle, and that
 * BitmapManager joins a single cover. Every file lives in a TemporaryFolder that JUnit deletes
 * after each test.
 */
package com.norrora.leplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.norrora.leplayer.tools.BitmapManager;
import com.norrora.leplayer.tools.ID3Manager;
import com.norrora.leplayer.tools.ListAdapter;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.FrameBodyPOPM;
import org.farng.mp3.id3.ID3v2_4Frame;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the library code that no screen shows on its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryCodeTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * An 8×8 ARGB_8888 bitmap of one colour, so any pixel read back, such as (4, 4), equals that
     * colour exactly.
     */
    private static Bitmap solid(int colour)
    {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Test
    public void id3ManagerReadsTheTagsOfARealMp3() throws Exception
    {
        File song = Music.song(temp.getRoot(), "Alpha", "First Light", "Morning", 1, 1);
        Mp3File mp3 = new Mp3File(song);
        ID3v2 tag = mp3.getId3v2Tag();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded cover's pixel still compares equal to Color.RED.
        solid(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
        tag.setAlbumImage(png.toByteArray(), "image/png");
        tag.setYear("1999");
        tag.setLyrics("La la la");
        File tagged = new File(temp.getRoot(), "tagged.mp3");
        // Saving to a new file leaves song without cover or lyrics, which the untagged checks
        // below rely on.
        mp3.save(tagged.getPath());
        // A four star rating (200 of 255) played 7 times, as players write it.
        MP3File withRating = new MP3File(tagged);
        // save() with no argument writes back to tagged.mp3, which the ID3Manager below reads.
        withRating.getID3v2Tag().setFrame(new ID3v2_4Frame(new FrameBodyPOPM("player@example.org", (byte) 200, 7)));
        withRating.save();

        ID3Manager id3 = new ID3Manager(tagged.getPath());
        assertEquals(Color.RED, id3.getPicture().getPixel(4, 4));
        // Music.song tags every song with the genre "Rock" by default, which the manager reports
        // as number 17.
        assertEquals(Arrays.asList("1999", 17, "Rock", "La la la", 200, 7),
                Arrays.asList(id3.getYear(), id3.getGenre(), id3.getGenreToString(), id3.getLyrics(), id3.getRating(), id3.getPlayCount()));
        // 200 lies in the 160–223 band, so it gives 4 stars.
        assertEquals(4, ID3Manager.rating255To5(id3.getRating()));
        // Called before the NoScan getters so they have rating and count values to return.
        id3.getRatingAndPlayCount();
        assertEquals(Arrays.asList(200, 7), Arrays.asList(id3.getRatingNoScan(), id3.getPlayCountNoScan()));

        ID3Manager untagged = new ID3Manager(song.getPath());
        assertNull(untagged.getPicture());
        assertEquals(Arrays.asList("", 0, 0), Arrays.asList(untagged.getLyrics(), untagged.getRating(), untagged.getPlayCount()));
        // A file that does not exist gives defaults instead of an exception: year "", genre -1,
        // genre text "", rating 0.
        ID3Manager missing = new ID3Manager(new File(temp.getRoot(), "gone.mp3").getPath());
        assertEquals(Arrays.asList("", -1, "", 0), Arrays.asList(missing.getYear(), missing.getGenre(), missing.getGenreToString(), missing.getRating()));
    }

    @Test
    public void ratingsOutOf255FallInTheirBandOfFiveStars()
    {
        // Pairs sit on band edges: only 0 gives no stars, then 1–31, 32–95, 96–159, 160–223 and
        // 224–255 give one to five.
        int[] ratings = {0, 1, 31, 32, 95, 96, 159, 160, 223, 224, 255};
        int[] stars = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int i = 0; i < ratings.length; i++)
            assertEquals("rating " + ratings[i], stars[i], ID3Manager.rating255To5(ratings[i]));
    }

    @Test
    public void filteredListRowsKeepTheirOwnIcon() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap[] icons = {solid(Color.RED), solid(Color.GREEN), solid(Color.BLUE)};
        // Icons follow the names' order, so Rock's icon is the blue one.
        ListAdapter adapter = new ListAdapter(context, new String[]{"Ambient", "Jazz", "Rock"}, null, null, icons);

        // Android filters off the main thread and posts the result to the main looper. The loop
        // idles that looper every 5 ms, up to 400 times, until only Rock remains.
        adapter.getFilter().filter("ro");
        for (int i = 0; i < 400 && adapter.getCount() != 1; i++)
        {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ImageView icon = adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.item_icon);
        // Row 0 of the filtered list must show Rock's own icon object, not the red icon at
        // unfiltered position 0.
        assertSame(icons[2], ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // The shown row's subtitle, and no other item's
        adapter.setSubTitle(0, "Guitars");
        TextView subtitle = adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.item_subtitle);
        assertEquals("Guitars", subtitle.getText().toString());
        // Ambient, item 0 of getItems(), must keep a null subtitle, so position 0 above means the
        // filtered row.
        assertNull(adapter.getItems().get(0).getSubTitle());
    }

    @Test
    public void aSingleCoverFillsTheWholeJoinedPicture()
    {
        Bitmap joined = BitmapManager.getAlbumArtMulti(new Bitmap[]{solid(Color.RED)}, false, 40);
        // With one cover, the joined picture is expected to be red well away from its corner too,
        // here at (30, 30).
        assertEquals(Color.RED, joined.getPixel(30, 30));
    }
}
