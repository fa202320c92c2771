/*
 * Combines a recorded MP4 video with a separate audio file into one MP4 using the mp4parser
 * library, in three variants that differ in how the audio is read and whether it is trimmed. Each
 * static method loads the video as a Movie, adds an audio track, builds a container with
 * DefaultMp4Builder and writes it to the destination, returning a boolean. Load and write failures
 * are logged and turned into false rather than thrown. correctTimeToSyncSample is the helper
 * muxCroppedAudio uses to move cut points onto audio sync samples.
 */
package it.tgs.library.glRecorder;

import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import it.tgs.library.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class Mp4ParserAudioMuxer {
    /**
     * Keeps every track of the video file and appends one track from the audio file, which must
     * itself be a container MovieCreator can parse. Returns true only after the container has been
     * written and both the channel and the stream closed.
     */
    public static boolean mux(String videoFilePath, String audioFilePath, String outputFile)
    {
        // Movie part
        Movie video = null;
        try {
            video = MovieCreator.build(videoFilePath);
        } catch (Exception e) {
            Log.e("Mp4ParserAudioMuxer.Video", "Exception: " + e);
            return false;
        }

        Movie audio = null;
        try {
            audio = MovieCreator.build(audioFilePath);
        } catch (IOException e) {
            Log.e("Mp4ParserAudioMuxer.Audio", "Exception: " + e);
            return false;
        }
        // Only track 0 of the audio movie is used; any further audio tracks are dropped.
        Track audioTrack = audio.getTracks().get(0);
        video.addTrack(audioTrack);

        // Build encoded file
        Container out = new DefaultMp4Builder().build(video);

        // Open out file
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            Log.e("Mp4ParserAudioMuxer", "FileNotFoundException: " + e);
            return false;
        }
        // The buffered channel wraps the stream, so it is closed first to push its data out before
        // the underlying stream is closed.
        BufferedWritableFileByteChannel byteBufferByteChannel = new BufferedWritableFileByteChannel(fos);

        // Write to out file
        try {
            out.writeContainer(byteBufferByteChannel);
            byteBufferByteChannel.close();
            fos.close();
        } catch (IOException e) {
            Log.e("Mp4ParserAudioMuxer", "IOException: " + e);
            // On a write failure both are closed quietly so a second exception cannot replace the
            // first; the partly written output file stays on disk.
            IOUtils.closeQuietly(byteBufferByteChannel);
            IOUtils.closeQuietly(fos);
            return false;
        }
        return true;
    }

    /**
     * Like mux, but the audio is a raw AAC stream file parsed directly into an AACTrackImpl
     * instead of an MP4 container. The FileChannel is closed in the finally block on both paths,
     * and a failure while closing is ignored so it cannot change the returned result.
     */
    public static boolean muxAAC(String mp4Path, String aacPath, String destPath) {
        Movie video = null;
        try {
            video = MovieCreator.build(mp4Path);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Mp4ParserAudioMuxer.Video", "Exception: " + e);
            return false;

        }

        AACTrackImpl aacTrack;
        try {
            aacTrack = new AACTrackImpl(new FileDataSourceImpl(aacPath));
        } catch (IOException e) {
            Log.e("Mp4ParserAudioMuxer.Audio", "Exception: " + e);
            return false;
        }
        video.addTrack(aacTrack);

        Container out = new DefaultMp4Builder().build(video);

        FileChannel fc = null;
        try {
            fc = new FileOutputStream(destPath).getChannel();
            out.writeContainer(fc);
        } catch (Exception e) {
            Log.e("Mp4ParserAudioMuxer", "Exception: " + e, e);
            return false;
        } finally {
            if (fc != null)
            {
                try {
                    fc.close();
                } catch (IOException ex) {
                }
            }
        }

        return true;
    }

    /**
     * Pairs the first video track with the AAC audio trimmed to the video's length, so longer
     * audio does not extend the output. The cut points start at 0 and end at the movie-header
     * length. They are moved onto audio sync samples when the track lists any, then turned into
     * sample indexes for CroppedTrack.
     */
    public static boolean muxCroppedAudio(String videoPath, String audioPath, String destPath) {
        // Movie part
        Movie origMovie = null;
        try {
            origMovie = MovieCreator.build(videoPath);
        } catch (IOException e) {
            Log.e("it.tgs.facesmash.recorder.Mp4ParserAudioMuxer", "muxCroppedAudio: " + e, e);
            return false;
        }

        AACTrackImpl aacTrack;
        try {
            aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioPath));
        } catch (IOException e) {
            Log.e("it.tgs.facesmash.recorder.Mp4ParserAudioMuxer", "muxCroppedAudio: " + e, e);
            return false;
        }

        IsoFile isoVideoFile = null;
        try {
            isoVideoFile = new IsoFile(videoPath);
        } catch (IOException e) {
            Log.e("it.tgs.facesmash.recorder.Mp4ParserAudioMuxer", "muxCroppedAudio: " + e, e);
            return false;
        }

        // The header duration is in timescale units, so dividing by the timescale gives seconds;
        // for example 6000 units at a timescale of 600 is 10.0 seconds.
        double lengthInSeconds = ((double) isoVideoFile.getMovieBox().getMovieHeaderBox().getDuration()) / isoVideoFile.getMovieBox().getMovieHeaderBox().getTimescale();
        IOUtils.closeQuietly(isoVideoFile);

        // Only the first track of the source video is copied into the new movie.
        Track track = origMovie.getTracks().get(0);

        double startTime = 0;
        double endTime = lengthInSeconds;
        boolean timeCorrected = false;

        // Here we try to find a track that has sync samples. Since we can only start decoding
        // at such a sample we SHOULD make sure that the start of the new fragment is exactly
        // such a frame
        if (aacTrack.getSyncSamples() != null && aacTrack.getSyncSamples().length > 0) {
            if (timeCorrected) {
                // This exception here could be a false positive in case we have multiple tracks
                // with sync samples at exactly the same positions. E.g. a single movie containing
                // multiple qualities of the same video (Microsoft Smooth Streaming file)
                throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
            }
            // The start moves back to the sync sample at or before it and the end forward to the
            // next sync sample after it, so the cut begins on a sync sample.
            startTime = correctTimeToSyncSample(aacTrack, startTime, false);
            endTime = correctTimeToSyncSample(aacTrack, endTime, true);
        }

        long currentSample = 0;
        double currentTime = 0;
        long startSample = -1;
        long endSample = -1;

        double lastTime = -1;
        // Walks the samples, accumulating their start times in seconds. startSample ends as the
        // last sample starting at or before startTime and endSample as the last starting at or
        // before endTime. With 1024-unit frames at 44100 Hz (about 0.02322 s each) and endTime
        // 2.0, sample 86 starts near 1.9969 s and sample 87 near 2.0201 s, so endSample is 86.
        for (int i = 0; i < aacTrack.getSampleDurations().length; i++) {
            long delta = aacTrack.getSampleDurations()[i];


            // The currentTime > lastTime test skips a sample that follows a zero-duration sample,
            // since both share one start time; lastTime begins at -1 so sample 0 always qualifies.
            if (currentTime > lastTime && currentTime <= startTime) {
                // current sample is still before the new starttime
                startSample = currentSample;
            }
            if (currentTime > lastTime && currentTime <= endTime) {
                // current sample is after the new start time and still before the new endtime
                endSample = currentSample;
            }
            lastTime = currentTime;
            // Sample durations are in track timescale units, so each is divided by the timescale
            // to advance in seconds.
            currentTime += (double) delta / (double) aacTrack.getTrackMetaData().getTimescale();
            currentSample++;
        }

        CroppedTrack cropperAacTrack = new CroppedTrack(aacTrack, startSample, endSample);

        Movie movie = new Movie();

        movie.addTrack(track);
        movie.addTrack(cropperAacTrack);

        Container mp4file = new DefaultMp4Builder().build(movie);

        FileChannel fc = null;
        try {
            fc = new FileOutputStream(destPath).getChannel();
            mp4file.writeContainer(fc);
        } catch (FileNotFoundException e) {
            Log.e("Mp4ParserAudioMuxer", "muxCroppedAudio: " + e, e);
            return false;
        } catch (IOException e) {
            Log.e("Mp4ParserAudioMuxer", "muxCroppedAudio: " + e, e);
            return false;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * Returns a sync sample time in seconds near cutHere: with next true, the first sync sample
     * strictly after cutHere, otherwise the sync sample just before that one (0 if none). If no
     * sync sample lies after cutHere, the last sync sample's time is returned either way. Example:
     * sync samples 1 and 3, 1024-unit samples, timescale 44100, so their times are 0 and about
     * 0.0464 s; cutHere 0.03 gives 0.0464 with next and 0 without.
     */
    static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            // binarySearch expects the sync sample array sorted ascending; the index it returns
            // places each time in timeOfSyncSamples in the same order as the sync samples.
            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * The private constructor prevents instances; every entry point is static.
     */
    private Mp4ParserAudioMuxer() {
    }
}
