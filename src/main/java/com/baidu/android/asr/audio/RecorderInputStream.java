/*
 * Adapts an AudioRecord to InputStream by handing each read to a swappable state object. Reading
 * begins in StartedState, and the first successful read moves the stream to RecordingState.
 * RecordingState returns -1 once the recorder gives zero bytes while stopped, then moves to
 * StoppedState, which keeps returning -1. close releases the recorder and switches to ClosedState,
 * where every read throws IOException. A negative count from the recorder in either active state
 * becomes an IOException.
 */
package com.baidu.android.asr.audio;

import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class RecorderInputStream extends InputStream {

    /**
     * Replaced only by the states themselves and by close. Every read call consults whichever
     * object is current at that moment.
     */
    private StreamState state = new StartedState();

    private AudioRecord recorder;

    /**
     * Reused one-byte scratch array that serves the single-byte read().
     */
    private byte[] buffer = new byte[1];

    public RecorderInputStream(AudioRecord recorder) {
        if (recorder == null) {
            throw new IllegalArgumentException("recorder is null");
        }
        this.recorder = recorder;
    }

    @Override
    public void close() throws IOException {
        // The recorder is released before the state switch, so later reads land in ClosedState
        // rather than reaching a released recorder.
        super.close();
        recorder.release();
        if (Log.isLoggable("RecorderInputStream", Log.DEBUG)) {
            Log.d("RecorderInputStream",
                    "state change to ClosedHandler original is " + state.getClass().getName());
        }
        state = new ClosedState();
    }

    @Override
    public int read() throws IOException {
        int nBytes = this.state.read(this.buffer);
        // Masking maps the signed byte into 0..255, so data is never confused with -1. For
        // example, byte -1 is returned as 255.
        return nBytes < 0 ? -1 : buffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.state.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return this.state.readChunk(buffer, offset, length);
    }

    /**
     * Base of the states. read(byte[]) always covers the whole array by calling readChunk(buffer,
     * 0, buffer.length).
     */
    abstract class StreamState {

        private StreamState() {

        }

        abstract public int readChunk(byte[] buffer, int offset, int length) throws IOException;


        public final int read(byte[] buffer) throws IOException {
            return this.readChunk(buffer, 0, buffer.length);
        }
    }

    final class StartedState extends StreamState {

        private RecorderInputStream owner;

        private StartedState() {
            this.owner = RecorderInputStream.this;
        }

        @Override
        public final int readChunk(byte[] buffer, int offset, int length) throws IOException {

            // AudioRecord.read returns a negative error code on failure, and that code is reported
            // in the IOException below.
            int nBytes = this.owner.recorder.read(buffer, offset, length);
            if (nBytes >= 0) {
                this.owner.state = this.owner.new RecordingState();
                if (Log.isLoggable("RecorderInputStream", Log.DEBUG)) {
                    Log.d("RecorderInputStream", "state change to StartedHandler");
                }
                return nBytes;
            } else {
                throw new IOException("audioRecoder read error " + nBytes);
            }
        }
    }

    final class RecordingState extends StreamState {

        private RecorderInputStream owner;

        private RecordingState() {
            this.owner = RecorderInputStream.this;
        }

        @Override
        public final int readChunk(byte[] buffer, int offset, int length) throws IOException {
            int nBytes = this.owner.recorder.read(buffer, offset, length);
            if (nBytes < 0) {
                throw new IOException("audioRecoder read error " + nBytes);
            }
            // Zero bytes alone does not end the stream. Only when the recorder's recording state
            // is also RECORDSTATE_STOPPED does this read become -1 and the state switch to
            // stopped.
            if (nBytes == 0
                    && this.owner.recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                nBytes = -1;
                this.owner.state = this.owner.new StoppedState();
                if (Log.isLoggable("RecorderInputStream", Log.DEBUG)) {
                    Log.d("RecorderInputStream", "state change to StopedHandler");
                }
            }
            return nBytes;
        }
    }

    final class ClosedState extends StreamState {

        private ClosedState() {

        }

        @Override
        public final int readChunk(byte[] buffer, int offset, int count) throws IOException {
            throw new IOException("the stream is closed ");
        }
    }

    final class StoppedState extends StreamState {

        private StoppedState() {

        }

        @Override
        public final int readChunk(byte[] buffer, int offset, int count) {
            // After the stop, reads stay at end of stream and no longer touch the recorder.
            return -1;
        }
    }
}
