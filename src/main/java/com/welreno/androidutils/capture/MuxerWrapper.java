package com.welreno.androidutils.capture;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for Muxer
 */
public class MuxerWrapper {
    private static String TAG = "MuxerWrapper";
    private static final long TIMEOUT_USEC = 100;
    /**
     * Joins the video files into one track and the audio files into another, pairing the clips by
     * index and placing them back to back in time. Writing stops once a timestamp passes
     * LimitTimeUS.
     */
    public static void mux(File[] VideoTrackFiles, File[] AudioTrackFiles, File OutputFile, int OutputFormat, long LimitTimeUS) throws IOException{
        //Creating Muxer Instance
        MediaMuxer muxer = new MediaMuxer(OutputFile.getAbsolutePath(), OutputFormat);

        //Reading from Video Tracks
        List<MediaExtractor> videoExtractors = new ArrayList<MediaExtractor>();
        //Initializing Video Extractors and Add Track to Muxer
        int videoTrackIndex = getExtractors(muxer, VideoTrackFiles, videoExtractors);

        //Reading from Audio Tracks
        List<MediaExtractor> audioExtractors = new ArrayList<MediaExtractor>();
        // Tracks must be added before muxer.start(), because MediaMuxer accepts no new tracks
        // after it starts.
        int audioTrackIndex = getExtractors(muxer, AudioTrackFiles, audioExtractors);

        muxer.start();
        writeAllToMuxer(muxer, videoExtractors, videoTrackIndex, audioExtractors, audioTrackIndex, LimitTimeUS);
        muxer.stop();
        muxer.release();
    }

    /**
     * Muxes one video file with PCM float samples that are encoded to AAC here. The samples are
     * read as values in the range -1..1, interleaved across audioChannel channels.
     */
    public static void muxSingleVideoFileWithAudioBuffer(File VideoTrackFile, float[] AudioTrackBuffer, int audioSampleRate,
                                                         int audioChannel, File OutputFile, int OutputFormat, long LimitTimeUS) throws IOException{
        //Creating Muxer Instance
        MediaMuxer muxer = new MediaMuxer(OutputFile.getAbsolutePath(), OutputFormat);

        //Reading from Video Track
        MediaExtractor videoExtractor = createExtractor(VideoTrackFile);
        //Initializing Video Extractors and Add Track to Muxer
        int videoTrackIndex = createTrack(muxer, videoExtractor);
        //Configuring Audio MediaFormat
        MediaFormat audioMediaFormat = getAudioMediaFormat(audioSampleRate, audioChannel);
        writeVideoExtractorWithAudioBufferToMuxer(muxer,videoExtractor,videoTrackIndex,AudioTrackBuffer,audioMediaFormat,LimitTimeUS,
                audioSampleRate, audioChannel);
        muxer.release();
    }

    private static MediaExtractor createExtractor(File videoFile) throws IOException {

        MediaExtractor extractor = new MediaExtractor();

        extractor.setDataSource(videoFile.getAbsolutePath());
        extractor.selectTrack(0);

        return extractor;
    }

    private static int createTrack(MediaMuxer muxer, MediaExtractor extractor) {
        MediaFormat inputFormat = extractor.getTrackFormat(0);
        return muxer.addTrack(inputFormat);
    }

    /**
     * Every file adds its track 0 to the extractor list, but only the first file's format becomes
     * a muxer track, so all files are written under that one track. Returns -1 for an empty array.
     */
    private static int getExtractors(MediaMuxer muxer, File[] TrackFiles, List<MediaExtractor> TrackExtractors) throws IOException {
        boolean firstTrack = true;
        int newTrackIndex = -1;
        for (File videoFile : TrackFiles){
            Log.d(TAG, "Reading From: " + videoFile.getAbsolutePath());
            //Extractor
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.getAbsolutePath());
            TrackExtractors.add(extractor);
            extractor.selectTrack(0);
            //Add the track to muxer according to the first
            if (firstTrack) {
                firstTrack = false;
                MediaFormat inputFormat = extractor.getTrackFormat(0);
                newTrackIndex = muxer.addTrack(inputFormat);
            }
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        return newTrackIndex;
    }

    private static void writeAllToMuxer(MediaMuxer muxer, List<MediaExtractor> videoExtractors, int newVideoTrackIndex, List<MediaExtractor> audioExtractors,
                                                   int newAudioTrackIndex, long LimitTimeUS) {

        if (videoExtractors.size() != audioExtractors.size()) {
            Log.e(TAG, "Different video and audio clip count, try continuing...");
        }
        // Each sample must fit in 1 MiB, or readSampleData fails on this buffer.
        final int BUFFER_SIZE = 1048576;
        ByteBuffer videoByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        ByteBuffer audioByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
        boolean sawEOS_video = false;
        boolean sawEOS_audio = false;

        // This is the highest clip index; it is -1 when both lists are empty, which skips the loop
        // entirely.
        int lastClipIndex = (videoExtractors.size() > audioExtractors.size()) ? videoExtractors.size() - 1 : audioExtractors.size() - 1;

        long clipOffsetUs = 0;
        long sampleTime_video = 0;
        long sampleTime_audio = 0;

        boolean videoRead = true;
        boolean audioRead = true;
        MediaExtractor currentVideoExtractor = null;
        MediaExtractor currentAudioExtractor = null;
        int extractorIterator = -1;
        // Audio and video samples are interleaved in a single loop
        if( lastClipIndex >= 0 ) {
            while (!sawEOS_video||!sawEOS_audio) {
                // A new clip pair is chosen only when both streams have run out of their current
                // clip, so video and audio stay aligned per pair.
                if(videoRead && audioRead) {
                    extractorIterator++;
                    // When both streams move to the next clip pair, the offset grows by the larger
                    // last sample time of the pair. This keeps the next pair after the longer of
                    // the two previous clips.
                    clipOffsetUs += (sampleTime_video > sampleTime_audio ? sampleTime_video : sampleTime_audio);
                    sampleTime_video = sampleTime_audio = 0;

                    if( videoExtractors.size() > extractorIterator)
                        currentVideoExtractor = videoExtractors.get(extractorIterator);
                    else {
                        currentVideoExtractor = null;
                        sawEOS_video = true;
                    }
                    if( audioExtractors.size() > extractorIterator)
                        currentAudioExtractor = audioExtractors.get(extractorIterator);
                    else{
                        currentAudioExtractor = null;
                        sawEOS_audio = true;
                    }
                    audioRead = videoRead = false;
                }

                if (currentVideoExtractor != null) {
                    videoBufferInfo.size = currentVideoExtractor.readSampleData(videoByteBuffer, 0);

                    //finished reading from current extractor?
                    if (videoBufferInfo.size < 0) {
                        //work to do?
                        if (extractorIterator + 1 == videoExtractors.size()) {
                            //no all work is already done
                            sawEOS_video = true;
                            videoRead = true;
                            videoBufferInfo.size = 0;
                        } else {
                            //there is still work left for us, set current extractor to null and move to the next one
                            videoRead = true;
                            currentVideoExtractor = null;
                        }
                    } else {
                        // The timestamp uses the previous sample's time, read before the call to
                        // getSampleTime below, so each sample is written one sample time late
                        // relative to the extractor.
                        long presentationTimeUs = clipOffsetUs + sampleTime_video;
                        if(presentationTimeUs > LimitTimeUS){
                            sawEOS_video = true;
                            videoRead = true;
                        }
                        else {
                            sampleTime_video = currentVideoExtractor.getSampleTime();
                            videoBufferInfo.presentationTimeUs = presentationTimeUs;
                            videoBufferInfo.flags = currentVideoExtractor.getSampleFlags();
                            muxer.writeSampleData(newVideoTrackIndex, videoByteBuffer, videoBufferInfo);
                            currentVideoExtractor.advance();
                        }
                    }
                }

                if (currentAudioExtractor != null) {
                    audioBufferInfo.size = currentAudioExtractor.readSampleData(audioByteBuffer, 0);

                    //finished reading from current extractor?
                    if (audioBufferInfo.size < 0) {
                        //work to do?
                        if (extractorIterator + 1 == audioExtractors.size()) {
                            //no all work is already done
                            sawEOS_audio = true;
                            audioRead = true;
                            audioBufferInfo.size = 0;
                        } else {
                            //there is still work left for us, set current extractor to null and move to the next one
                            audioRead = true;
                            currentAudioExtractor = null;
                        }
                    } else {
                        long presentationTimeUs = clipOffsetUs + sampleTime_audio;
                        if(presentationTimeUs > LimitTimeUS){
                            sawEOS_audio = true;
                            audioRead = true;
                        }
                        else {
                            sampleTime_audio = currentAudioExtractor.getSampleTime();
                            audioBufferInfo.presentationTimeUs = presentationTimeUs;
                            audioBufferInfo.flags = currentAudioExtractor.getSampleFlags();
                            muxer.writeSampleData(newAudioTrackIndex, audioByteBuffer, audioBufferInfo);
                            currentAudioExtractor.advance();
                        }
                    }
                }

            }
        }
    }

    /**
     * Converts a byte count of 16-bit PCM into microseconds. For example, 88200 bytes at 44100 Hz
     * with 1 channel is 44100 samples, which gives 1,000,000 us.
     */
    private static long getTimeAdvanceOnWrite(int writeSize, int sampleRate, int numberOfChannels){
        float WriteSizeSeconds = ((float)(writeSize/2))/(sampleRate*numberOfChannels);
        return (long)(WriteSizeSeconds*1000f*1000f);
    }

    private static MediaFormat getAudioMediaFormat(int sampleRate, int channelCount){
        String AAC_CODEC_TYPE = "audio/mp4a-latm";
        int PROFILE_AAC_LC = 2;
        MediaFormat audioFormat = MediaFormat.createAudioFormat(AAC_CODEC_TYPE, sampleRate,
                channelCount);
        // The value 2 is the AAC Low Complexity profile.
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, PROFILE_AAC_LC);

        audioFormat.setInteger("sample-rate", sampleRate);
        audioFormat.setInteger("channel-count", channelCount);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);

        return audioFormat;
    }

    private static void writeVideoExtractorWithAudioBufferToMuxer(MediaMuxer muxer, MediaExtractor VideoExtractor,
                                    int newVideoTrackIndex, float[] floatPointAudioBuffer, MediaFormat audioMediaFormat,
                                    long LimitTimeUS, int audioSampleRate, int audioChannel) throws IOException {
        int newAudioTrackIndex = - 1;
        final int BUFFER_SIZE = 1048576;
        String AAC_CODEC_TYPE = "audio/mp4a-latm";
        MediaCodec audioMediaCodec = MediaCodec.createEncoderByType(AAC_CODEC_TYPE);
        audioMediaCodec.configure(audioMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        ByteBuffer videoByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
        boolean sawEOS_video = false;
        boolean sawEOS_audio = false;
        //Video sample time tracking
        long sampleTime_video = 0;
        //Audio sample time tracking
        long sampleTime_audio = 1;
        audioMediaCodec.start();

        Log.d(TAG, "BYTE ORDER: " + ByteOrder.nativeOrder());

        //Conversion of the audio float buffer to 16-bit little-endian PCM bytes
        byte[] shortAudioBuffer = new byte[floatPointAudioBuffer.length*2];

        for (int i=0; i < floatPointAudioBuffer.length; i++) {
            float x = floatPointAudioBuffer[i];
            // The value is scaled to 16 bits. Inputs outside -1..1 wrap around in the short cast
            // instead of clipping.
            short y = (short)(x * 32767.0f);

            // Low byte first gives little-endian order whatever the native order is.
            shortAudioBuffer[i*2+0] = (byte) (y & 0xFF);
            shortAudioBuffer[i*2+1] = (byte) ((y >> 8) & 0xFF);

        }
        Log.d(TAG, "BYTE ORDERING FINISHED");
        ByteArrayInputStream inputStream = new ByteArrayInputStream(shortAudioBuffer);

        final int WAV_FILEBUF_SIZE = 8192;
        byte[] wavFileBuf = new byte[WAV_FILEBUF_SIZE];
        int wavFileReadCounter = 0;
        //Getting Output Format
        while(newAudioTrackIndex < 0){
            int outputBufferIndex = audioMediaCodec.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat newFormat = audioMediaCodec.getOutputFormat();
                    Log.e(TAG, "OUTPUT FORMAT CHANGED: " + newFormat.toString());

                    newAudioTrackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    break;
            }
        }

        while (!sawEOS_video || !sawEOS_audio) {
            //Read video buffer
            if (VideoExtractor != null) {
                videoBufferInfo.size = VideoExtractor.readSampleData(videoByteBuffer, 0);
                //finished reading from choosen extractor?
                if(videoBufferInfo.size <0){
                    sawEOS_video = true;
                    videoBufferInfo.size = 0;
                    VideoExtractor = null;
                    Log.d(TAG,"No more video data!");
                }
                else {
                    long presentationTimeUs = 0;
                    //Track Sample Counter
                    presentationTimeUs = sampleTime_video;
                    sampleTime_video = VideoExtractor.getSampleTime();
                    videoBufferInfo.presentationTimeUs = presentationTimeUs;
                    videoBufferInfo.flags = VideoExtractor.getSampleFlags();
                    //Mux Here
                    muxer.writeSampleData(newVideoTrackIndex, videoByteBuffer, videoBufferInfo);
                    VideoExtractor.advance();
                    // The sample that crosses the limit has already been written, so the output
                    // runs one video sample past LimitTimeUS.
                    if(presentationTimeUs > LimitTimeUS){
                        sawEOS_video = true;
                        Log.d(TAG, "Limit time reached for video data!");
                        videoBufferInfo.size = 0;
                        VideoExtractor = null;
                    }
                }
            }

            //Read audio buffer
            int wavFileBufLength = inputStream.read(wavFileBuf, 0, WAV_FILEBUF_SIZE);

            // Audio stops once its timestamp passes the limit or the PCM runs out; either case
            // leads to the end-of-stream branch.
            if (wavFileBufLength > 0 && sampleTime_audio <= LimitTimeUS) {
                int wavFileBufPtr = 0;
                int localBufferCounter = 0;
                while (wavFileBufPtr < wavFileBufLength) {
                    int audioInBufIdx = audioMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (audioInBufIdx >= 0) {
                        ByteBuffer buf = audioMediaCodec.getInputBuffer(audioInBufIdx);
                        int bufSize = buf.capacity();
                        int writeCount = 0;
                        // The chunk is split across input buffers when it is bigger than one codec
                        // buffer.
                        if (wavFileBufLength - wavFileBufPtr > bufSize) {
                            buf.put(wavFileBuf, wavFileBufPtr, bufSize);
                            writeCount = bufSize;
                            wavFileBufPtr += bufSize;
                        } else {
                            writeCount = wavFileBufLength - wavFileBufPtr;
                            buf.put(wavFileBuf, wavFileBufPtr, writeCount);
                            wavFileBufPtr += writeCount;
                        }
                        audioMediaCodec.queueInputBuffer(audioInBufIdx, 0, writeCount, sampleTime_audio, 0);
                        localBufferCounter += writeCount;
                    } else {
                        // If no input buffer is free, the loop retries the same position after
                        // draining output, so no data is skipped.
                        Log.e(TAG, "Audio input buffer exhausted.");
                    }

                    //Drain all encoded output currently available
                    while(true) {
                        int outputAudioBufferIndex =
                                audioMediaCodec.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
                        if (outputAudioBufferIndex < 0) {
                            break;
                        } else {
                            // The timestamp comes from how much has been written so far, not from
                            // the encoder's own value.
                            audioBufferInfo.presentationTimeUs = sampleTime_audio;
                            if ((audioBufferInfo.flags
                                    & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                Log.d(TAG, "BUFFER_FLAG_CODE_CONFIG found, audioBufferInfo.size:" + Integer.toString(audioBufferInfo.size));
                                audioMediaCodec.releaseOutputBuffer(outputAudioBufferIndex, false);
                                //Skip codec config buffers without writing them
                                sampleTime_audio = getTimeAdvanceOnWrite(wavFileReadCounter + localBufferCounter, audioSampleRate, audioChannel);
                                continue;
                            }

                            ByteBuffer outBuf = audioMediaCodec.getOutputBuffer(outputAudioBufferIndex);
                            outBuf.position(audioBufferInfo.offset);
                            outBuf.limit(audioBufferInfo.offset + audioBufferInfo.size);

                            muxer.writeSampleData(newAudioTrackIndex, outBuf, audioBufferInfo);
                            audioMediaCodec.releaseOutputBuffer(outputAudioBufferIndex, false);

                            //Update the next audio sample time from the amount of data written so far
                            sampleTime_audio = getTimeAdvanceOnWrite(wavFileReadCounter + localBufferCounter, audioSampleRate, audioChannel);
                        }
                    }

                }
                //Increase the read counter
                wavFileReadCounter += wavFileBufLength;
            } else if (!sawEOS_audio) {
                //send end of stream to encoder
                int audioInBufIdx =
                        audioMediaCodec.dequeueInputBuffer(-1);
                ByteBuffer buf = audioMediaCodec.getInputBuffer(audioInBufIdx);

                audioMediaCodec.queueInputBuffer(audioInBufIdx, 0, 0, sampleTime_audio,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                int outputAudioBufferIndex =  audioMediaCodec.dequeueOutputBuffer(audioBufferInfo, -1);
                if (outputAudioBufferIndex >= 0) {
                    ByteBuffer outBuf = audioMediaCodec.getOutputBuffer(outputAudioBufferIndex);
                    outBuf.position(audioBufferInfo.offset);
                    outBuf.limit(audioBufferInfo.offset + audioBufferInfo.size);
                    audioBufferInfo.presentationTimeUs = sampleTime_audio;

                    Log.d(TAG, "Write audio EOS");
                    muxer.writeSampleData(newAudioTrackIndex, outBuf, audioBufferInfo);
                    audioMediaCodec.releaseOutputBuffer(outputAudioBufferIndex, false);

                }
                sawEOS_audio = true;
            }

        }
        //Close and Release Resources
        inputStream.close();
        // The encoder is stopped and released.
        muxer.stop();
        audioMediaCodec.stop();
        audioMediaCodec.release();
    }

}
