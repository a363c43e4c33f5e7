package com.welreno.kfilter

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Applies a [Kfilter] to a video file and writes the result to a new MP4 file: the video track is
 * decoded onto an external texture, each frame is drawn with the filter's layer over it (OpenGL
 * ES 2) into an H.264 encoder's input surface, and the audio track is copied as it is.
 *
 * [execute] works on a thread of its own; [onProgress] (a fraction from 0 to 1) and [onSuccess]
 * are called on that thread. When the work fails the reason is logged, the partial output file is
 * deleted and [onSuccess] is not called.
 */
class KfilterProcessor(private val kfilter: Kfilter,
                       private val inputPath: String,
                       private val outputPath: String) {

    var onSuccess: (() -> Unit)? = null

    var onProgress: ((Float) -> Unit)? = null

    fun execute() {
        Thread({
            try {
                process()
                onProgress?.invoke(1f)
                onSuccess?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "Video $inputPath can't be filtered into $outputPath", e)
                File(outputPath).delete()
            }
        }, TAG).start()
    }

    private fun process() {
        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var egl: KfilterGl.Egl? = null
        var eglSurface: android.opengl.EGLSurface? = null
        var drawer: KfilterGl.Drawer? = null
        var encoderSurface: Surface? = null
        var decoderSurface: Surface? = null
        var frames: SurfaceTexture? = null
        var frameThread: HandlerThread? = null
        var muxerStarted = false
        try {
            videoExtractor.setDataSource(inputPath)
            val videoTrack = findTrack(videoExtractor, "video/")
                    ?: throw IOException("No video track in $inputPath")
            val inputFormat = videoExtractor.getTrackFormat(videoTrack)
            videoExtractor.selectTrack(videoTrack)

            audioExtractor.setDataSource(inputPath)
            val audioTrack = findTrack(audioExtractor, "audio/")
            val audioFormat = audioTrack?.let {
                audioExtractor.selectTrack(it)
                audioExtractor.getTrackFormat(it)
            }

            // Decoders configured with a Surface turn rotated frames upright, so the output is
            // made in the upright size and the filter's layer is laid over upright frames.
            val rotation = integer(inputFormat, KEY_ROTATION, 0)
            val quarterTurned = rotation % 180 != 0
            val inputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
            val inputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
            val width = (if (quarterTurned) inputHeight else inputWidth) and 1.inv()
            val height = (if (quarterTurned) inputWidth else inputHeight) and 1.inv()
            val durationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION))
                inputFormat.getLong(MediaFormat.KEY_DURATION) else 0L
            val frameRate = integer(inputFormat, MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE)

            kfilter.outputWidth = width
            kfilter.outputHeight = height

            val outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height)
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE,
                    integer(inputFormat, MediaFormat.KEY_BIT_RATE, width * height * BITS_PER_PIXEL))
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME)
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoderSurface = encoder.createInputSurface()

            egl = KfilterGl.Egl(true)
            eglSurface = egl.createWindowSurface(encoderSurface)
            egl.makeCurrent(eglSurface)
            drawer = KfilterGl.Drawer()
            val layer = kfilter.applyToBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
            drawer.setOverlay(layer)
            layer.recycle()
            val oesTexture = drawer.createOesTexture()

            val frameLock = java.lang.Object()
            var frameAvailable = false
            frameThread = HandlerThread("$TAG frames").apply { start() }
            frames = SurfaceTexture(oesTexture)
            frames.setOnFrameAvailableListener({
                synchronized(frameLock) {
                    frameAvailable = true
                    frameLock.notifyAll()
                }
            }, Handler(frameThread.looper))
            decoderSurface = Surface(frames)

            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(inputFormat, decoderSurface, null, 0)
            decoder.start()
            encoder.start()

            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var muxerVideoTrack = -1
            var muxerAudioTrack = -1

            val texMatrix = FloatArray(16)
            val decoderInfo = MediaCodec.BufferInfo()
            val encoderInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var decoderDone = false
            var encoderDone = false
            var reported = 0f
            var lastActivity = System.currentTimeMillis()

            while (!encoderDone) {
                if (System.currentTimeMillis() - lastActivity > STALL_MS) {
                    throw IOException("The codecs stopped giving output")
                }
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        lastActivity = System.currentTimeMillis()
                        val buffer = decoder.getInputBuffer(index)!!
                        val size = videoExtractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, videoExtractor.sampleTime, 0)
                            videoExtractor.advance()
                        }
                    }
                }

                var encoderOutput = true
                var decoderOutput = !decoderDone
                while (encoderOutput || decoderOutput) {
                    // The encoder is drained first, so the decoder never waits on a full encoder.
                    val encoderIndex = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US)
                    if (encoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        encoderOutput = false
                    } else if (encoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        check(!muxerStarted) { "Encoder output format changed twice" }
                        muxerVideoTrack = muxer.addTrack(encoder.outputFormat)
                        if (audioFormat != null) muxerAudioTrack = muxer.addTrack(audioFormat)
                        muxer.start()
                        muxerStarted = true
                    } else if (encoderIndex >= 0) {
                        lastActivity = System.currentTimeMillis()
                        val data = encoder.getOutputBuffer(encoderIndex)!!
                        if (encoderInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            // Already in the output format given to the muxer
                            encoderInfo.size = 0
                        }
                        if (encoderInfo.size > 0) {
                            check(muxerStarted) { "Encoder output before its format" }
                            data.position(encoderInfo.offset)
                            data.limit(encoderInfo.offset + encoderInfo.size)
                            muxer.writeSampleData(muxerVideoTrack, data, encoderInfo)
                            if (durationUs > 0) {
                                val progress = (encoderInfo.presentationTimeUs.toFloat() / durationUs)
                                        .coerceIn(0f, 1f)
                                if (progress - reported >= PROGRESS_STEP) {
                                    reported = progress
                                    onProgress?.invoke(progress)
                                }
                            }
                        }
                        encoder.releaseOutputBuffer(encoderIndex, false)
                        if (encoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            encoderDone = true
                            break
                        }
                    }
                    if (encoderIndex != MediaCodec.INFO_TRY_AGAIN_LATER) continue

                    if (!decoderDone) {
                        val decoderIndex = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US)
                        if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            decoderOutput = false
                        } else if (decoderIndex >= 0) {
                            lastActivity = System.currentTimeMillis()
                            val render = decoderInfo.size != 0
                            decoder.releaseOutputBuffer(decoderIndex, render)
                            if (render) {
                                synchronized(frameLock) {
                                    val deadline = System.currentTimeMillis() + FRAME_WAIT_MS
                                    while (!frameAvailable) {
                                        val left = deadline - System.currentTimeMillis()
                                        if (left <= 0) throw IOException("Decoded frame never arrived")
                                        frameLock.wait(left)
                                    }
                                    frameAvailable = false
                                }
                                frames.updateTexImage()
                                frames.getTransformMatrix(texMatrix)
                                drawer.clear(width, height)
                                drawer.drawFrame(oesTexture, texMatrix, 0, 0, width, height)
                                egl.setPresentationTime(eglSurface, decoderInfo.presentationTimeUs * 1000)
                                egl.swapBuffers(eglSurface)
                            }
                            if (decoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                encoder.signalEndOfInputStream()
                                decoderDone = true
                                decoderOutput = false
                            }
                        }
                        // Other indices (output format or buffers changed) need nothing here
                    }
                }
            }
            check(muxerStarted) { "The encoder gave no output" }

            if (muxerAudioTrack >= 0) {
                copySamples(audioExtractor, muxer, muxerAudioTrack,
                        integer(audioFormat!!, MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_SAMPLE_BUFFER))
            }
        } finally {
            quietly { if (muxerStarted) muxer?.stop() }
            quietly { muxer?.release() }
            quietly { decoder?.stop() }
            quietly { decoder?.release() }
            quietly { encoder?.stop() }
            quietly { encoder?.release() }
            quietly { decoderSurface?.release() }
            quietly { frames?.release() }
            quietly { frameThread?.quitSafely() }
            quietly { drawer?.release() }
            quietly { egl?.releaseSurface(eglSurface) }
            quietly { egl?.release() }
            quietly { encoderSurface?.release() }
            quietly { videoExtractor.release() }
            quietly { audioExtractor.release() }
        }
    }

    /** Runs a clean-up step; its failure (a codec that never started…) is logged, not thrown. */
    private inline fun quietly(step: () -> Unit) {
        try {
            step()
        } catch (e: Exception) {
            Log.w(TAG, "Clean-up step failed: $e")
        }
    }

    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, bufferSize: Int) {
        val buffer = ByteBuffer.allocateDirect(bufferSize)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, size, extractor.sampleTime, flags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int? {
        for (track in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(mimePrefix)) return track
        }
        return null
    }

    private fun integer(format: MediaFormat, key: String, fallback: Int): Int =
            if (format.containsKey(key)) format.getInteger(key) else fallback

    companion object {
        private const val TAG = "KfilterProcessor"
        private const val OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        /** MediaFormat.KEY_ROTATION (API 23), named here for older platforms. */
        private const val KEY_ROTATION = "rotation-degrees"
        private const val DEFAULT_FRAME_RATE = 30
        private const val BITS_PER_PIXEL = 4
        private const val I_FRAME_INTERVAL = 1
        private const val TIMEOUT_US = 10_000L
        private const val FRAME_WAIT_MS = 2_500L
        private const val STALL_MS = 5_000L
        private const val PROGRESS_STEP = 0.01f
        private const val DEFAULT_SAMPLE_BUFFER = 1 shl 20
    }
}
