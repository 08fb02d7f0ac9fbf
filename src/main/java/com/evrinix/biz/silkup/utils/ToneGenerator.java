/*
 * Plays a looping ringback on the voice-call stream through the platform ToneGenerator.
 * startRingBack creates the platform generator and posts the Runnable, which replays the tone
 * every 5 seconds while the loop flag is set. stopRingBack clears the flag, removes pending posts
 * and releases the generator. A second path renders one second of 440 Hz 16-bit PCM into
 * generatedSnd with genTone, and plays it through an AudioTrack with playSound; genTone must run
 * first, or the buffer is still all zeros.
 */
package com.evrinix.biz.silkup.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

public class ToneGenerator {

    private final int duration = 1; // seconds
    private final int sampleRate = 8000;
    /**
     * 1 s at 8000 Hz gives 8000 samples.
     */
    private final int numSamples = duration * sampleRate;
    private final double sample[] = new double[numSamples];
    private final double freqOfTone = 440; // hz

    /**
     * Each 16-bit sample takes two bytes, so the buffer holds 16000 bytes.
     */
    private final byte generatedSnd[] = new byte[2 * numSamples];
    private boolean loop;
    /**
     * The Handler binds to the Looper of the thread that constructs this object, and the Runnable
     * runs on that thread.
     */
    Handler handler = new Handler();

    public void startRingBack(){
        // A ringback already playing is stopped first, so only one generator and loop run.
        stopRingBack();
        loop = true;
        toneGenerator = new android.media.ToneGenerator(AudioManager.STREAM_VOICE_CALL, android.media.ToneGenerator.MAX_VOLUME);
        // The first tone starts after 3 ms; later ones follow every 5000 ms.
        handler.postDelayed(r, 3);

    }

    /**
     * With nothing playing, only the flag and the callback removal take effect, because
     * stopAndroidSound skips a null generator.
     */
    public void stopRingBack(){
        loop = false;
        handler.removeCallbacks(r);

        stopAndroidSound();
    }

    Runnable r = new Runnable() {
        @Override
        public void run() {
            // replays the tone every 5 seconds while ringing back
            if (loop) {
                playAndroidSound();
                // Each tone lasts 1000 ms, leaving about 4 s of silence before the next one.
                handler.postDelayed(r, 5000);
            }
        }
    };

    void genTone() {
        // fill out the array
        for (int i = 0; i < numSamples; ++i) {
            // One period spans 8000 / 440, about 18.18 samples.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int index = 0;
        // rampSize is 400 samples (50 ms); a linear fade in and fade out avoids clicks at the
        // clip's edges.
        int rampSize = sampleRate / 20;
        for (int i = 0; i < rampSize; ++i) {
            short val = (short) ((sample[i] * Short.MAX_VALUE * i) / rampSize);
            // Low byte first, so the PCM is little-endian.
            generatedSnd[index++] = (byte) (val & 0x00ff);
            generatedSnd[index++] = (byte) ((val & 0xff00) >>> 8);
        }
        for (int i = rampSize; i < numSamples - rampSize; ++i) {
            short val = (short) (sample[i] * Short.MAX_VALUE);
            generatedSnd[index++] = (byte) (val & 0x00ff);
            generatedSnd[index++] = (byte) ((val & 0xff00) >>> 8);
        }
        for (int i = numSamples - rampSize; i < numSamples; ++i) {
            // The multiplier falls from 400 to 1, fading the last 400 samples back to near
            // silence.
            short val = (short) ((sample[i] * Short.MAX_VALUE * (numSamples - i)) / rampSize);
            generatedSnd[index++] = (byte) (val & 0x00ff);
            generatedSnd[index++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    android.media.ToneGenerator toneGenerator;

    void playAndroidSound()
    {
        try {
            if(toneGenerator != null) {

                toneGenerator.startTone(android.media.ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 1000);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    void stopAndroidSound()
    {
        if(toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            // Nulling the field makes later play calls do nothing until startRingBack creates a
            // new generator.
            toneGenerator = null;
        }
    }

    AudioTrack audioTrack;

    void playSound() {
        // audioTrack first parameter is type of audioStream

        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
                AudioTrack.MODE_STREAM);

        // The buffer size equals the clip length, so the whole second is written before play
        // starts.
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
        audioTrack.play();
    }

    void stopSound(){
        if (audioTrack != null && audioTrack.getState()==AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
            audioTrack.release();
        }
    }
}
