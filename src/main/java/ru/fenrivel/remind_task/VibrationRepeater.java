/*
 * Vibrates the device in two ways: start and stop control a short pulse that a main-thread Handler
 * repeats every 8 s, while startvibroeffect plays one longer waveform with the base pattern
 * repeated a given number of times. The isRunning flag keeps start from queuing the pulse twice.
 */
package ru.fenrivel.remind_task;

import android.content.Context;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationRepeater {
    private final Vibrator vibrator;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object.
     */
    private final Handler handler = new Handler();
    private boolean isRunning = false;

    // Запускает вибрацию каждые 8 секунд
    private final Runnable vibrationTask = new Runnable() {
        @Override
        public void run() {
            if (isRunning && vibrator != null && vibrator.hasVibrator()) {
                long[] mPattern = {0, 200, 100, 300};
                int[] mAmplitudes = {0, 255, 0, 128};
                // Starts at once, then 200 ms at full strength, 100 ms off and 300 ms at half
                // strength; -1 means the pattern is not repeated.
                VibrationEffect effect = VibrationEffect.createWaveform(mPattern, mAmplitudes, -1);
                vibrator.vibrate(effect);
            }
            // The task reschedules itself; stop removes it from the queue.
            handler.postDelayed(this, 8000);
        }
    };

    public VibrationRepeater(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            handler.post(vibrationTask);
        }
    }

    public void stop() {
        if (isRunning) {
            isRunning = false;
            handler.removeCallbacks(vibrationTask);
            if (vibrator != null) vibrator.cancel();
        }
    }

    public void startvibroeffect(int paternrepeat) {
        // Timings alternate off and on starting with off; repeating the pattern 2 times gives 8
        // steps lasting 4400 ms.
        long[] pattern = { 650, 450, 450,650 };
        long[] repeatedPattern = new long[pattern.length * paternrepeat];
        for (int i = 0; i < paternrepeat; i++) {
            System.arraycopy(pattern, 0, repeatedPattern, i * pattern.length, pattern.length);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            VibrationEffect effect = VibrationEffect.createWaveform(repeatedPattern, -1);
            vibrator.vibrate(effect);
        }
    }

    public void stopvibroeffect() {
        if (vibrator != null) vibrator.cancel();
    }
}
