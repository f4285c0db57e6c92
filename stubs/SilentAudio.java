/*
 * Supplies a Java Sound mixer whose output lines accept samples, sleep for their play time and
 * discard them.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for machines without one (CI, Xvfb): a Java Sound mixer whose output lines take
 * the samples at the pace of their format and discard them. MicroEmulator's MIDI players need an output
 * line to open; the game's clips are silent, so nothing is lost.
 */
public class SilentAudio extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "discards the samples", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException();
        }
        return new SilentMixer();
    }

    static class SilentMixer extends SilentLine implements Mixer {
        SilentMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{new DataLine.Info(SourceDataLine.class, null)};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(info.toString());
            }
            return new SilentLine(info);
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** An output line that drops what is written, taking as long as playing it would. */
    static class SilentLine implements SourceDataLine {
        private final Line.Info info;
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private boolean open;
        private boolean running;
        private long frames;

        SilentLine(Line.Info info) {
            this.info = info;
        }

        public void open(AudioFormat format, int bufferSize) {
            open(format);
        }

        public void open(AudioFormat format) {
            this.format = format;
            open = true;
        }

        public void open() {
            open = true;
        }

        public int write(byte[] b, int off, int len) {
            int frameSize = Math.max(1, format.getFrameSize());
            frames += len / frameSize;
            try {
                Thread.sleep((long) (1000.0 * len / frameSize / Math.max(1f, format.getFrameRate())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        /**
         * This drain returns at once, whereas a real line blocks until queued data has played;
         * here write has already slept for the play time.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            // This line reports active whenever it is started, while a real line reports active
            // only while data is actually flowing.
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return 4096;
        }

        public int available() {
            return getBufferSize();
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000.0 / Math.max(1f, format.getFrameRate()));
        }

        public float getLevel() {
            return 0;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void close() {
            open = false;
            running = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(String.valueOf(control));
        }

        /**
         * Listeners are dropped, so no LineEvent is ever sent on open, close, start or stop,
         * unlike real Java Sound lines.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}
