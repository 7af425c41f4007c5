/*
 * Runs a callback once after a delay using Android's CountDownTimer; each call to countDown starts
 * the delay over.
 */
package com.evrerel.ercs.common.utils;

import android.os.CountDownTimer;

public class RcsCountDownTimer {
    /**
     * The default delay is 300 ms. It is kept when the constructor receives zero or a negative
     * value.
     */
    private long downTime = 300;
    private CountDownTimer countDownTimer = null;
    private TodoTask todoTask = null;

    public RcsCountDownTimer(long downTime, TodoTask todoTask) {

        if (downTime > 0) {
            this.downTime = downTime;
        }
        this.todoTask = todoTask;
    }

    public void countDown() {

        // Cancelling the previous timer makes countDown a restart. Only the most recent timer
        // reaches onFinish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Uses a 10 ms tick interval, and onTick does nothing.
        countDownTimer = new CountDownTimer(downTime, 10) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                todoTask.doTask();
            }
        };
        countDownTimer.start();
    }


    public interface TodoTask {
        boolean doTask();
    }
}
