/*
 * Plays sounds from a fixed list of resources through a polling background thread that is started
 * when the class loads. play only records the requested index and bumps a request count. The
 * thread checks every 10 ms, stops and deallocates the current player, prefetches the new one and
 * starts it. When a track other than 1, 5, 6 or 7 reaches its end, the listener flags it, and the
 * thread stops that track and prefetches track 1 without starting it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements Runnable, PlayerListener {
    /**
     * An index into this list is the track number passed to play.
     */
    private static final String[] NAMES = {"/catapult_launch.wav", "/pavement_hard.mid", "/pavement_soft.mid", "/hand_of_god.mid", "/character_hit.mid", "/special_x1.mid", "/special_x2.mid", "/special_x3.mid", "/flight_over.mid", "/peter_laughing.wav", "/theme.mid", "/brian_special.wav", "/lois_special.wav", "/quagmire_special.wav", "/stewie_special.wav", "/meg_special.wav", "/chris_special.wav"};
    private static Player[] Sounds = new Player[SoundManager.NAMES.length];
    private static Player playing = null;
    /**
     * Counts requests since the thread last looked; play raises it, and the thread or stopCurrent
     * resets it.
     */
    private static int askSound = 0;
    private static int sound = -1;
    private static SoundManager instance = new SoundManager();
    /**
     * Index of the prefetched player, or -1 after stopCurrent; it starts at 0.
     */
    private static int currentTrack;
    private static final int[] delay;
    public boolean isNotifying = false;

    static {
        loadSounds();
        Thread thread = new Thread(instance);
        thread.start();
        delay = new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia") && currentTrack != 1 && currentTrack != 5 && currentTrack != 6 && currentTrack != 7) {
            this.isNotifying = true;
        }
    }

    public static void loadSounds() {
        int i = 0;
        while (i < SoundManager.NAMES.length) {
            try {
                // The MIME type follows the file extension; a resource that fails to load leaves a
                // null slot, which playRequested skips.
                Sounds[i] = Manager.createPlayer(instance.getClass().getResourceAsStream(SoundManager.NAMES[i]), SoundManager.NAMES[i].toLowerCase().endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                Sounds[i].addPlayerListener(instance);
            } catch (Exception e) {
                Sounds[i] = null;
            }
            i++;
        }
    }

    @Override
    public void run() {
        while (true) {
            if (this.isNotifying) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                stopCurrent();
                try {
                    Thread.sleep(10L);
                } catch (Exception e2) {
                }
                prefetchTrack(1);
                this.isNotifying = false;
            }
            if (askSound >= 1) {
                askSound = 0;
                playRequested();
                if (sound == 300) {
                    long startTime = System.currentTimeMillis();
                    askSound = 1;
                    // wait until the delay passes or a new request resets the counter
                    while (System.currentTimeMillis() < delay[sound] + startTime && askSound >= 1) {
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e3) {
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(10L);
                } catch (Exception e4) {
                }
            }
        }
    }

    /**
     * Only the latest index survives until the next poll: play(4) followed by play(9) within the
     * same 10 ms plays 9 alone.
     */
    public static void play(int track) {
        sound = track;
        askSound++;
    }

    private void playRequested() {
        int currentSound = sound;
        if (Sounds != null && currentSound >= 0 && currentSound < NAMES.length && Sounds[currentSound] != null) {
            // Repeating the current track stops and starts its player again without deallocating
            // or prefetching it.
            if (currentTrack == currentSound) {
                try {
                    Sounds[currentSound].stop();
                } catch (Exception e2) {
                }
            } else {
                // A different track first stops and deallocates the current player, then
                // prefetches the new one.
                stopCurrent();
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                prefetchTrack(currentSound);
            }
            startTrack(currentSound);
        }
    }

    private static void startTrack(int i) {
        try {
            if (i == 300) {
                Sounds[i].setLoopCount(-1);
            }
            Sounds[i].start();
        } catch (Exception e) {
        }
    }

    public static void stopCurrent() {
        // Also drops any pending request.
        askSound = 0;
        try {
            if (currentTrack != -1) {
                Sounds[currentTrack].stop();
                Sounds[currentTrack].deallocate();
            }
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    public static void prefetchTrack(int track) {
        try {
            System.gc();
            Sounds[track].prefetch();
            // currentTrack changes only if prefetch succeeds, so after stopCurrent a failure
            // leaves it at -1.
            currentTrack = track;
        } catch (Exception e) {
        }
    }
}
