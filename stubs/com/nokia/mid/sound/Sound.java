/*
 * Stand-in for the Nokia Sound API's tone player, which no registry serves. It plays nothing: a
 * played Sound is SOUND_PLAYING, and tells its listener SOUND_STOPPED when stopped or after a short
 * play time.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    static final long PLAY_TIME_MS = 300;

    private SoundListener listener;
    private int state = SOUND_STOPPED;
    private int plays;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener soundListener) {
        listener = soundListener;
    }

    public void play(int loop) {
        final int play;
        SoundListener l;
        synchronized (this) {
            state = SOUND_PLAYING;
            play = ++plays;
            l = listener;
        }
        if (l != null) {
            l.soundStateChanged(this, SOUND_PLAYING);
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(PLAY_TIME_MS);
                } catch (InterruptedException e) {
                }
                stopPlay(play);
            }
        }.start();
    }

    public void stop() {
        stopPlay(plays);
    }

    private void stopPlay(int play) {
        SoundListener l;
        synchronized (this) {
            if (play != plays || state != SOUND_PLAYING) {
                return;
            }
            state = SOUND_STOPPED;
            l = listener;
        }
        if (l != null) {
            l.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
