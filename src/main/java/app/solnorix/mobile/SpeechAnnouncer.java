package app.solnorix.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads one booking warning aloud, playing a chime first so it is never a surprise.
 *
 * <p><b>Always blocking.</b> The caller decides which thread that happens on: {@link SpeechService} posts
 * it to its single worker queue so two warnings never talk over each other.</p>
 */
final class SpeechAnnouncer {
    /**
     * Worst case for a critical warning: 0.62 s chime, 2 × 5 s engine start, 2 × (12 + 0.4) s
     * speech, 5 × 0.77 s tones, about 39 s, inside the 45 s wake lock SpeechService holds.
     */
    private static final long ENGINE_START_SECONDS = 5;
    private static final int ENGINE_ATTEMPTS = 2;
    private static final long SPEAK_SECONDS = 12;

    private SpeechAnnouncer() {
    }

    /** What the alert path needs from {@link #run}. */
    enum Result { SPOKEN, NO_VOICE, FAILED }

    /** Plays the chime, then reads. Blocks the calling thread, so call it from a worker thread. */
    static Result speakBlocking(Context context, String text, String locale) {
        return run(context, text, locale, /* critical= */ false, /* fallbackOnFailure= */ false);
    }

    /**
     * Tries speech first and only then, if speech could not happen, alerts with vibration and repeated
     * tones instead.
     */
    static Result speakWarning(Context context, String text, String locale, boolean critical) {
        return run(context, text, locale, critical, /* fallbackOnFailure= */ true);
    }

    private static Result run(Context context, String text, String locale, boolean critical,
                              boolean fallbackOnFailure) {
        Context app = context.getApplicationContext();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Speech uses the media usage and the tones use STREAM_MUSIC, so both follow the media
        // volume.
        AudioAttributes speech = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        Engine engine = new Engine(app);
        AudioFocusRequest focus = null;
        Result result = Result.FAILED;
        try {
            // The engine starts before the chime so its start-up overlaps the chime instead of
            // following it.
            engine.begin();
            // Duck other audio rather than stopping it while the warning plays.
            if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(speech).build();
                // The focus answer is not checked; speech goes ahead even when focus is refused.
                audio.requestAudioFocus(focus);
            }
            Tones.chime(critical);

            TextToSpeech tts = engine.await();
            if (tts == null) {
                result = Result.FAILED;
            } else {
                Locale voice = Locale.forLanguageTag(PayloadRules.speechLanguageTag(locale));
                // Both calls report a missing or unsupported language with a negative code.
                if (tts.isLanguageAvailable(voice) < 0 || tts.setLanguage(voice) < 0) {
                    // A locale without an installed voice says nothing rather than guessing a voice.
                    result = Result.NO_VOICE;
                } else {
                    tts.setAudioAttributes(speech);
                    result = speakWithRetry(tts, text) ? Result.SPOKEN : Result.FAILED;
                }
            }
            // NO_VOICE also triggers the fallback here; speakBlocking never plays it.
            if (result != Result.SPOKEN && fallbackOnFailure) {
                Tones.alertWithoutVoice(app, critical);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and no fallback is played; the finally block still
            // abandons focus and shuts the engine down.
            Thread.currentThread().interrupt();
            return Result.FAILED;
        } finally {
            if (audio != null && focus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audio.abandonAudioFocusRequest(focus);
            }
            engine.shutdown();
        }
        return result;
    }

    /** Speaks the text once, repeats it once if the engine did not finish. Returns whether it spoke. */
    private static boolean speakWithRetry(TextToSpeech tts, String text) throws InterruptedException {
        for (int attempt = 1; attempt <= 2; attempt++) {
            CountDownLatch done = new CountDownLatch(1);
            // The array lets the listener record an error; it is written before countDown and read
            // after await, so the latch makes the write visible.
            final boolean[] failed = {false};
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) { }
                @Override public void onDone(String utteranceId) {
                    done.countDown();
                }
                @Override public void onError(String utteranceId) {
                    failed[0] = true;
                    done.countDown();
                }
            });
            // QUEUE_FLUSH drops anything still queued, so a retry never stacks behind the first
            // attempt.
            int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "solnorix-warning-" + attempt);
            boolean finished = result == TextToSpeech.SUCCESS
                    && done.await(SPEAK_SECONDS, TimeUnit.SECONDS)
                    && !failed[0];
            if (finished) {
                return true;
            }
            // The unfinished utterance is stopped before repeating so the two do not overlap.
            tts.stop();
            Thread.sleep(400);
        }
        return false;
    }

    private static final class Engine {
        private final Context app;
        /**
         * begin() replaces the latch and status on every start, so a late callback from a
         * shut-down engine only touches its own old objects.
         */
        private CountDownLatch ready = new CountDownLatch(1);
        private int[] status = {TextToSpeech.ERROR};
        private TextToSpeech tts;

        Engine(Context app) {
            this.app = app;
        }

        void begin() {
            CountDownLatch latch = new CountDownLatch(1);
            int[] result = {TextToSpeech.ERROR};
            ready = latch;
            status = result;
            tts = new TextToSpeech(app, statusCode -> {
                result[0] = statusCode;
                latch.countDown();
            });
        }

        /** Waits for the engine, restarts it once, returns null when it does not come up. */
        TextToSpeech await() throws InterruptedException {
            for (int attempt = 1; attempt <= ENGINE_ATTEMPTS; attempt++) {
                if (ready.await(ENGINE_START_SECONDS, TimeUnit.SECONDS)
                        && status[0] == TextToSpeech.SUCCESS) {
                    return tts;
                }
                if (attempt < ENGINE_ATTEMPTS) {
                    // After the last failed attempt the engine is left for run's finally block to
                    // shut down.
                    shutdown();
                    begin();
                }
            }
            return null;
        }

        void shutdown() {
            if (tts != null) {
                tts.shutdown();
                // Cleared so a second shutdown, as run's finally block may make, does nothing.
                tts = null;
            }
        }
    }

    /** Tones played directly through a ToneGenerator, and the vibration fallback. */
    private static final class Tones {
        /** A short "attention" tone, played before the voice so every warning starts the same way. */
        static void chime(boolean critical) throws InterruptedException {
            beep(critical ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP, critical ? 500 : 280);
        }

        /** The alert for when the voice could not play: a vibration and repeated tones, more when critical. */
        static void alertWithoutVoice(Context app, boolean critical) throws InterruptedException {
            vibrate(app, critical);
            int repetitions = critical ? 5 : 3;
            for (int i = 0; i < repetitions; i++) {
                beep(ToneGenerator.TONE_PROP_BEEP2, 500);
                Thread.sleep(150);
            }
        }

        /**
         * Each beep blocks for its length plus 120 ms, so a 500 ms tone takes about 620 ms, and a
         * new generator is made and released every time.
         */
        private static void beep(int tone, int durationMs) throws InterruptedException {
            ToneGenerator generator = null;
            try {
                generator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                generator.startTone(tone, durationMs);
                Thread.sleep(durationMs + 120);
            } catch (RuntimeException ignored) {
                // A refused tone must not stop the voice from being tried
            } finally {
                if (generator != null) {
                    generator.release();
                }
            }
        }

        /** A longer pattern when critical. */
        private static void vibrate(Context app, boolean critical) {
            try {
                Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) {
                    return;
                }
                // The first 0 is the start delay, then on and off times; critical vibrates 4 × 500
                // ms over 2.6 s, normal 2 × 400 ms over 1.0 s. It runs alongside the tones without
                // blocking.
                long[] pattern = critical
                        ? new long[]{0, 500, 200, 500, 200, 500, 200, 500}
                        : new long[]{0, 400, 200, 400};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            } catch (RuntimeException ignored) {
                // No motor is not an error, the tones still said it
            }
        }
    }
}
