/*
 * Stand-in for org.mediasdk.voiceengine.WebRtcAudioRecord, the microphone capture class of the
 * native voice engine (libvoipengine). It records through android.media.AudioRecord so that a
 * microphone probe gets a real answer: -1 when the recorder can't be set up or started.
 */
package org.mediasdk.voiceengine;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class WebRtcAudioRecord {

    private AudioRecord audioRecord;
    private byte[] buffer;

    public WebRtcAudioRecord() {
    }

    /**
     * @param audioSource MediaRecorder.AudioSource value (7 = VOICE_COMMUNICATION)
     * @param sampleRate  sample rate in Hz, 16-bit mono
     * @return 0, or -1 when the recorder can't be set up
     */
    public int InitRecording(int audioSource, int sampleRate) {
        try {
            int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minSize <= 0) {
                return -1;
            }
            release();
            audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                release();
                return -1;
            }
            return 0;
        } catch (Exception e) {
            release();
            return -1;
        }
    }

    public int StartRecording() {
        if (audioRecord == null) {
            return -1;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            return -1;
        }
        return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? 0 : -1;
    }

    /**
     * Reads up to lengthInBytes bytes of audio.
     *
     * @return the number of bytes read, -1 on error
     */
    public int RecordAudio(int lengthInBytes) {
        if (audioRecord == null || lengthInBytes <= 0) {
            return -1;
        }
        if (buffer == null || buffer.length < lengthInBytes) {
            buffer = new byte[lengthInBytes];
        }
        int read = audioRecord.read(buffer, 0, lengthInBytes);
        return read < 0 ? -1 : read;
    }

    public int StopRecording() {
        if (audioRecord == null) {
            return -1;
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            // not recording
        }
        release();
        return 0;
    }

    private void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
