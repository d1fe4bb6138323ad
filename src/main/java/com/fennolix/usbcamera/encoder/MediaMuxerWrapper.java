/*
 * Records RGBX frames to an MP4. Each frame is converted in software to planar YUV 4:2:0, queued
 * into an H.264 MediaCodec encoder, and the encoded output is drained into a MediaMuxer track. The
 * track is added and the muxer started only when the encoder reports its output format; stop sends
 * end of stream, drains the rest and releases both. Timestamps are wall-clock microseconds since
 * the first frame. getCaptureFile also names the time-stamped files used for photos and videos.
 */
package com.fennolix.usbcamera.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录像：RGBX帧经H.264编码后写入.mp4
 */
public class MediaMuxerWrapper {
    public static final String DEFAULT_PIC_DIR_NAME = "USBCamera/Picture";
    public static final String DEFAULT_VID_DIR_NAME = "USBCamera/Video";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final long TIMEOUT_US = 10000;

    private final String mOutputPath;
    private final int mWidth;
    private final int mHeight;
    private final byte[] mYuv;
    private final MediaCodec mCodec;
    private final MediaMuxer mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex = -1;
    private long mStartTime = -1;

    public MediaMuxerWrapper(String outputPath, int width, int height) throws IOException {
        mOutputPath = outputPath;
        mWidth = width;
        mHeight = height;
        // A Y plane of width*height bytes plus U and V planes of a quarter each: 640x480 gives
        // 307,200 + 2 * 76,800 = 460,800 bytes.
        mYuv = new byte[width * height * 3 / 2];
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Must match the plane layout that toYuv420Planar writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // Width * height * 30 / 4 bits a second: 640x480 gives 2,304,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * FRAME_RATE / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        // Created after the codec starts, but not started until drain sees the output format.
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * 编码一帧 (RGBX, width * height * 4)
     */
    public void encodeFrame(ByteBuffer frame) {
        // Waits up to 10 ms for an input buffer; if none is free the frame is dropped, but pending
        // output is still drained.
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            toYuv420Planar(frame);
            ByteBuffer input = mCodec.getInputBuffer(index);
            input.clear();
            input.put(mYuv);
            mCodec.queueInputBuffer(index, 0, mYuv.length, presentationTimeUs(), 0);
        }
        // The non-blocking drain returns at the first try-again, so this call doesn't wait for
        // output.
        drain(false);
    }

    /**
     * 结束编码并关闭文件
     */
    public void stop() {
        // If no input buffer is free within 10 ms, no end of stream is sent and nothing more is
        // drained before the codec stops.
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            mCodec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        mCodec.stop();
        mCodec.release();
        // The muxer only started if a track was added, and MediaMuxer.stop on a muxer that never
        // started throws.
        if (mTrackIndex >= 0) {
            mMuxer.stop();
        }
        mMuxer.release();
    }

    private long presentationTimeUs() {
        // The first call sets the origin, so the first frame gets about 0 and a frame one second
        // later about 1,000,000.
        if (mStartTime < 0) {
            mStartTime = System.nanoTime();
        }
        return (System.nanoTime() - mStartTime) / 1000;
    }

    private void drain(boolean endOfStream) {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            // At end of stream the loop keeps polling until the buffer flagged end of stream
            // arrives.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mCodec.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                // Codec-config buffers are not written as samples; empty buffers and output that
                // arrives before the track exists are released unwritten.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0 && mTrackIndex >= 0) {
                    mMuxer.writeSampleData(mTrackIndex, mCodec.getOutputBuffer(index), mBufferInfo);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void toYuv420Planar(ByteBuffer rgbx) {
        // Start offsets of the U and V planes, advanced once per sampled pixel: for 640x480, U
        // starts at 307,200 and V at 384,000.
        int u = mWidth * mHeight;
        int v = u + u / 4;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // Byte offset of the pixel's 4 RGBX bytes; the X byte is ignored, and absolute get
                // leaves the buffer position untouched.
                int p = (y * mWidth + x) * 4;
                int r = rgbx.get(p) & 0xff;
                int g = rgbx.get(p + 1) & 0xff;
                int b = rgbx.get(p + 2) & 0xff;
                // Integer BT.601 limited-range luma: white (255,255,255) gives 219 + 16 = 235,
                // black gives 16.
                mYuv[y * mWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged; white
                // gives U and V of 128.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    mYuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    mYuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * 保存文件：dirName为绝对路径时直接使用，否则放在DCIM下；文件名为日期时间
     */
    public static File getCaptureFile(String dirName, String ext) {
        // An absolute folder is used as given; a relative one goes under the public DCIM folder.
        File dir = new File(dirName);
        if (!dir.isAbsolute()) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dirName);
        }
        // Creates the folder and any missing parents.
        dir.mkdirs();
        // Names have one-second resolution, so two captures with the same extension in the same
        // second get the same file name.
        return new File(dir, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ext);
    }
}
