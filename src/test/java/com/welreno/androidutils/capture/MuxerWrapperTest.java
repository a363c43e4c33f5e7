package com.welreno.androidutils.capture;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MuxerWrapperTest extends HoloTestCase {

    @Test
    public void clipsAreJoinedVideoAndAudioInTurn() throws Exception {
        File dir = app().getFilesDir();
        File[] video = {clip(dir, "v1.mp4", "video/avc", "VIDEO-ONE"), clip(dir, "v2.mp4", "video/avc", "VIDEO-TWO")};
        File[] audio = {clip(dir, "a1.m4a", "audio/mp4a-latm", "AUDIO-ONE"), clip(dir, "a2.m4a", "audio/mp4a-latm", "AUDIO-TWO")};
        File out = new File(dir, "joined.mp4");

        MuxerWrapper.mux(video, audio, out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, 15000000L);

        // Robolectric's muxer writes the samples it is given one after the other: the first clip's
        // video then audio, then the second pair's. (Its extractor puts each sample at the buffer's
        // position rather than at the offset asked for, and MuxerWrapper reuses one buffer, so the
        // second pair's bytes repeat the first's here; only the count of bytes tells of them.)
        String joined = new String(Files.readAllBytes(out.toPath()), "US-ASCII");
        assertEquals(4 * 9, joined.length());
        assertTrue(joined, joined.startsWith("VIDEO-ONEAUDIO-ONE"));
    }

    private static File clip(File dir, String name, String mime, String sample) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{1});
        MediaFormat format = mime.startsWith("video/")
                ? MediaFormat.createVideoFormat(mime, 640, 360) : MediaFormat.createAudioFormat(mime, 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, sample.getBytes("US-ASCII"));
        return file;
    }
}
