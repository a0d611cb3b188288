package mil.zaltano.cie.media.srtp.packetizer;

/**
 * Speech preprocessor for the Speex packetizer: spectral noise suppression (Wiener gain with a
 * decision-directed SNR, the echo canceller's residual echo counted as noise) on frames of
 * frameSize samples, with windowed overlap-add (the output lags the input by one frame), and an
 * optional voice activity detector (mean log-likelihood ratio of speech over the speech band,
 * with hysteresis).
 */
public class Preprocessor {

    private static final float GAIN_FLOOR = 0.18f;
    private static final float VAD_START = 0.5f;
    private static final float VAD_CONTINUE = 0.25f;

    private final int frameSize;
    private final KissFFT fft;
    private final float[] window;
    private final float[] inBuf;
    private final float[] frame;
    private final float[] spec;
    private final float[] overlap;
    private final float[] noise;
    private final float[] cleanSnr;
    private final int vadLow;
    private final int vadHigh;
    private boolean vadEnabled;
    private boolean speech;
    private boolean first = true;

    public Preprocessor(int frameSize, int samplingRate) {
        this.frameSize = frameSize;
        int n = 2 * frameSize;
        fft = new KissFFT(n);
        window = new float[n];
        for (int i = 0; i < n; i++) {
            // sin^2 over one frame plus its shift by a frame sums to 1, for the overlap-add.
            window[i] = (float) Math.sin(Math.PI * (i + .5) / n);
        }
        inBuf = new float[n];
        frame = new float[n];
        spec = new float[n];
        overlap = new float[frameSize];
        noise = new float[frameSize + 1];
        cleanSnr = new float[frameSize + 1];
        vadLow = Math.max(1, 300 * n / samplingRate);
        vadHigh = Math.min(frameSize, 3500 * n / samplingRate);
    }

    public void setVADEnabled(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    /**
     * Denoises the frame x in place. echo is the residual echo power spectrum (frameSize+1
     * values) or null.
     * @return with the VAD on, whether the frame holds speech; true otherwise
     */
    public boolean speexPreprocess(float[] x, int[] echo) {
        int n = 2 * frameSize;
        System.arraycopy(inBuf, frameSize, inBuf, 0, frameSize);
        System.arraycopy(x, 0, inBuf, frameSize, frameSize);
        for (int i = 0; i < n; i++) {
            frame[i] = inBuf[i] * window[i];
        }
        fft.spxFFT(frame, spec, 0);

        float llrSum = 0;
        // Noise follows drops at once and rises slowly, faster in frames without speech.
        float rise = speech ? .002f : .05f;
        for (int j = 0; j <= frameSize; j++) {
            int re = j == 0 ? 0 : (j == frameSize ? n - 1 : 2 * j - 1);
            boolean complex = j > 0 && j < frameSize;
            float ps = spec[re] * spec[re] + (complex ? spec[re + 1] * spec[re + 1] : 0);
            if (first || ps < noise[j]) {
                noise[j] = first ? ps : .8f * noise[j] + .2f * ps;
            } else {
                noise[j] += rise * (ps - noise[j]);
            }
            float noisePower = noise[j] + (echo == null ? 0 : echo[j]) + 1f;
            float post = ps / noisePower;
            float prio = Math.max(.98f * cleanSnr[j] + .02f * Math.max(post - 1, 0), .003f);
            float gain = Math.max(prio / (1 + prio), GAIN_FLOOR);
            cleanSnr[j] = gain * gain * post;
            if (j >= vadLow && j <= vadHigh) {
                llrSum += post * prio / (1 + prio) - (float) Math.log(1 + prio);
            }
            spec[re] *= gain;
            if (complex) {
                spec[re + 1] *= gain;
            }
        }
        first = false;
        float llr = llrSum / (vadHigh - vadLow + 1);
        speech = llr > (speech ? VAD_CONTINUE : VAD_START);

        fft.spxIFFT(spec, 0, frame);
        for (int i = 0; i < frameSize; i++) {
            x[i] = overlap[i] + frame[i] * window[i];
            overlap[i] = frame[frameSize + i] * window[frameSize + i];
        }
        return !vadEnabled || speech;
    }
}
