/*
 * Records one mono AMR-NB clip at a time from the microphone, using one reused MediaRecorder held
 * by a singleton. startRecording configures and starts the recorder, and only if the output file
 * is non-empty does it start a thread that counts seconds and posts RecordEvent ticks.
 * stopRecoding stops recording and renames the file to include the duration, while
 * discardRecording stops it and deletes the file. Both end in reSetVoiceDefault and a recorder
 * reset, so the next startRecording configures everything again. getVoice_volume turns the
 * recorder's peak amplitude into a meter level.
 */
package com.evrerel.ercs.common.utils;

import android.media.MediaRecorder;

import com.evrerel.ercs.app.event.message.RecordEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;

public class VoiceRecorder {
    public static final String EXTENSION = ".amr";
    private static VoiceRecorder mVoiceRecorder;
    private MediaRecorder mRecorder;
    private RecordTimer mDurationTimer;
    private File mRecordFile;
    private volatile boolean isRecording = false;
    /**
     * Keeps the last computed level, so quiet samples (amplitude 0 or 1) return the previous
     * value.
     */
    private double voice_volume;                           //这个是音量
    private int mVoiceDuration = 0;
    public static final String TAG = "VoiceRecorder:";
    public static SimpleDateFormat mFormat = new SimpleDateFormat("yyyMMddHHmmssSSS");
    /**
     * Longest clip in seconds; getVoiceFileNameWithDuration caps the duration written into the
     * file name at 60.
     */
    public static final int MAX_VOICE_TIME = 60;

    private VoiceRecorder() {
        // Created once and reset after each session instead of being rebuilt, so each start must
        // configure it fully.
        mRecorder = new MediaRecorder();

    }

    public static VoiceRecorder getInstance() {
        if (mVoiceRecorder == null) {
            synchronized (VoiceRecorder.class) {
                if (mVoiceRecorder == null) {
                    mVoiceRecorder = new VoiceRecorder();
                }
            }
        }
        return mVoiceRecorder;
    }

    public int getVoice_volume() {
        // getMaxAmplitude gives the peak since the previous call. That peak is converted to
        // decibels, squared and divided by 100: an amplitude of 1000 gives 60 dB and a level of
        // 36, and 32767 gives about 90.3 dB and a level of 81.
        if (isRecording) {
            if (mRecorder != null) {
                double ratio = mRecorder.getMaxAmplitude();
                if (ratio > 1) {
                    voice_volume = (20 * Math.log10(ratio));
                    voice_volume = voice_volume * voice_volume / 100;
                }
            }
        }
        return (int) voice_volume;

    }
    public int getMaxVoice_volume(){
        return 80;
    }

    private void reSetVoiceDefault() {
        // Clears the per-session fields only; the recorder and the timer thread are handled by the
        // callers.
        isRecording = false;
        mVoiceDuration = 0;
        mRecordFile = null;
        voice_volume = 0;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public int getVoiceDuration() {
        return mVoiceDuration;
    }

    public String startRecording() {
        // Returns "success"; or "permission error" when recording started but nothing reached the
        // file; or, on an exception, its message, which may be null.
        String result = "";
        try {
            // A recording already in progress is discarded first, which deletes its file.
            if (isRecording) {
                discardRecording();
            }
            mRecordFile = new File(FileUtil.getVoiceOutPutPath());
            // Set before configuration so that any exception below goes through the catch, which
            // clears it.
            isRecording = true;
            mRecorder.setAudioChannels(1);
            // MediaRecorder needs the source before the output format, and the format before the
            // encoder and prepare.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioEncodingBitRate(16);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            File file = new File(mRecordFile.getAbsolutePath());
            // A missing or empty file right after start stops and resets the recorder without
            // starting the timer.
            if (!file.exists() || file.length() == 0) {
                mRecorder.stop();
                mRecorder.reset();
                reSetVoiceDefault();
                MyLogger.getLogger().d(TAG + " start voice recording but no save file，" +
                        " or file lenth is 0");
                result = "permission error";
            } else {
                initTimer();
                result = "success";
                MyLogger.getLogger().d(TAG + " start voice recording to file:" + mRecordFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Resetting returns the recorder to idle so that the next attempt can configure it.
            if (mRecorder != null) {
                mRecorder.reset();
            }
            reSetVoiceDefault();
            e.printStackTrace();
            result = e.getLocalizedMessage();
        }
        return result;
    }

    public void discardRecording() {
        // The inner catch keeps a failing stop from skipping the reset, the file deletion and the
        // timer cancel.
        if (mRecorder != null) {
            try {
                isRecording = false;
                try {
                    mRecorder.stop();
                } catch (IllegalStateException e) {
                    MyLogger.getLogger().e(TAG + e.toString());
                }
                mRecorder.reset();

                MyLogger.getLogger().d(TAG + "discard recording");
                if (mRecordFile != null && mRecordFile.exists()
                        && !mRecordFile.isDirectory()) {
                    mRecordFile.delete();
                }
                if (mDurationTimer != null) {
                    mDurationTimer.cancel();
                }
            } catch (IllegalStateException e) {
                MyLogger.getLogger().e(TAG + e.toString());
            }
            reSetVoiceDefault();
        }
    }

    /**
     * @return 返回文件地址
     */
    public String stopRecoding() {
        // A failed stop is only logged; finally still resets the recorder and cancels the timer,
        // and the file is still renamed. Returns null when there is no current file.
        String filePath = null;
        if (mRecorder != null) {
            try {
                isRecording = false;
                mRecorder.stop();
            } catch (Exception e) {
                MyLogger.getLogger().e(TAG + e.toString());
            } finally {
                mRecorder.reset();
                if (mDurationTimer != null) {
                    mDurationTimer.cancel();
                }
            }
            // Must run before reSetVoiceDefault, which clears both mVoiceDuration and mRecordFile.
            filePath = getVoiceFileNameWithDuration();
            MyLogger.getLogger().d(TAG + "voice recording finished. seconds:" + mVoiceDuration + " path:"
                    + filePath);
            reSetVoiceDefault();

        } else {
            reSetVoiceDefault();
        }
        return filePath;
    }


    /**
     * 删除语音文件
     */
    public void deleteVoiceFile(String voiceFilePath) {
        // Any failure, including a null path, is swallowed.
        try {
            File file = new File(voiceFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Calls doTask repeatedly until cancel; doTask loops on its own and checks the flag itself.
     */
    private abstract class RecordTimer extends Thread {
        private volatile boolean isCancel = false;

        @Override
        public void run() {
            while (!isCancel) {
                doTask();
            }
        }

        public void cancel() {
            isCancel = true;
        }

        public abstract void doTask();
    }

    private void initTimer() {
        // Ticks once per second while recording. mVoiceDuration feeds the file name, and count
        // goes into each RecordEvent. The check after the sleep stops a stop or cancel during that
        // second from adding a tick.
        mDurationTimer = new RecordTimer() {

            @Override
            public void doTask() {
                int count = 0;
                while (isRecording && mRecorder != null && !((RecordTimer) this).isCancel) {
                    try {
                        sleep(1000);
                        if (isRecording && !((RecordTimer) this).isCancel) {
                            mVoiceDuration++;
                            count++;
                            EventBus.getDefault().post(new RecordEvent(RecordEvent.TYPE_RECORD, count));
                        }
                    } catch (Exception e) {
                    }
                }

            }
        };
        mDurationTimer.start();
    }

    /**
     * 得到规定的文件名
     */
    private String getVoiceFileNameWithDuration() {
        // Clamps the duration to 1..60 and inserts it before the extension: a 75 s take saved as
        // /x/v.amr becomes /x/v_60.amr, and a sub-second take becomes /x/v_1.amr.
        String filePath = null;
        if (mRecordFile != null) {
            if (mVoiceDuration > 60) {
                mVoiceDuration = 60;
            }
            if (mVoiceDuration == 0) {
                mVoiceDuration++;
            }
            String[] filePaths = mRecordFile.getAbsolutePath().split(".amr");
            filePath = filePaths[0] + "_" + mVoiceDuration + ".amr";
            mRecordFile.renameTo(new File(filePath));
        }
        return filePath;
    }

}
