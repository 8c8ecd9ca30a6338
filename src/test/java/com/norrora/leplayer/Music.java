package com.norrora.leplayer;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Makes real .mp3 files for the tests: silent MPEG frames under an ID3v2 tag. */
public class Music
{
    /** One 128 kbit/s 44.1 kHz MPEG-1 layer III frame holds 1152 samples, about 26 ms. */
    private static final int FRAME_BYTES = 417;

    public static File song(File folder, String artist, String album, String title, int track, int seconds) throws Exception
    {
        return song(folder, artist, album, title, track, seconds, "Rock", null);
    }

    /** A song of this genre with, unless it is null, this picture as its cover. */
    public static File song(File folder, String artist, String album, String title, int track, int seconds, String genre, byte[] cover) throws Exception
    {
        File file = new File(folder, artist + "/" + album + "/" + title + ".mp3");
        File raw = new File(file.getPath() + ".raw");
        raw.getParentFile().mkdirs();
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(raw))
        {
            for (int i = 0; i < seconds * 44100 / 1152 + 1; i++)
                out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setTitle(title);
        tag.setTrack(String.valueOf(track));
        tag.setGenreDescription(genre);
        if (cover != null)
            tag.setAlbumImage(cover, "image/png");
        mp3.setId3v2Tag(tag);
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    /** A library of three songs by two artists, in a new folder. */
    public static File library(File folder) throws Exception
    {
        song(folder, "Alpha", "First Light", "Morning", 1, 40);
        song(folder, "Alpha", "First Light", "Noon", 2, 50);
        song(folder, "Beta", "Second Wind", "Evening", 1, 60);
        return folder;
    }

    public static File emptyFolder(File folder) throws IOException
    {
        if (!folder.mkdirs() && !folder.isDirectory())
            throw new IOException("Cannot make " + folder);
        return folder;
    }
}
