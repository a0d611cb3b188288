package mil.zaltano.cie.media.srtp.packetizer;

/**
 * Mixed-radix FFT of any size, used for real signals in the packed half-complex layout of the
 * echo canceller: DC, re(1), im(1), ..., re(n/2-1), im(n/2-1), Nyquist (n even). The forward
 * transform is scaled by 1/n and the inverse is not, so spxIFFT(spxFFT(x)) gives x back.
 */
public class KissFFT {

    private final int n;
    /** Twiddles e^(-2 pi i t / n) as (cos[t], sin[t]). */
    private final float[] cos;
    private final float[] sin;
    private final float[] re;
    private final float[] im;
    private final float[] outRe;
    private final float[] outIm;
    private final float[] tmpRe;
    private final float[] tmpIm;

    public KissFFT(int n) {
        this.n = n;
        cos = new float[n];
        sin = new float[n];
        for (int t = 0; t < n; t++) {
            cos[t] = (float) Math.cos(2 * Math.PI * t / n);
            sin[t] = (float) -Math.sin(2 * Math.PI * t / n);
        }
        re = new float[n];
        im = new float[n];
        outRe = new float[n];
        outIm = new float[n];
        tmpRe = new float[n];
        tmpIm = new float[n];
    }

    /** Forward transform of in[0..n) into out[outOff..outOff+n), packed. */
    public void spxFFT(float[] in, float[] out, int outOff) {
        for (int i = 0; i < n; i++) {
            re[i] = in[i];
            im[i] = 0;
        }
        transform(0, 1, n, 0, false);
        float scale = 1.0f / n;
        out[outOff] = outRe[0] * scale;
        for (int k = 1; k < n / 2; k++) {
            out[outOff + 2 * k - 1] = outRe[k] * scale;
            out[outOff + 2 * k] = outIm[k] * scale;
        }
        out[outOff + n - 1] = outRe[n / 2] * scale;
    }

    /** Inverse transform of the packed in[inOff..inOff+n) into out[0..n). */
    public void spxIFFT(float[] in, int inOff, float[] out) {
        re[0] = in[inOff];
        im[0] = 0;
        for (int k = 1; k < n / 2; k++) {
            re[k] = re[n - k] = in[inOff + 2 * k - 1];
            im[k] = in[inOff + 2 * k];
            im[n - k] = -im[k];
        }
        re[n / 2] = in[inOff + n - 1];
        im[n / 2] = 0;
        transform(0, 1, n, 0, true);
        System.arraycopy(outRe, 0, out, 0, n);
    }

    /**
     * Decimation in time: the len inputs re/im[inOff + j*stride] split by their smallest prime
     * factor p into p sub-transforms of len/p, written to outRe/outIm[outOff..], then combined.
     */
    private void transform(int inOff, int stride, int len, int outOff, boolean inverse) {
        if (len == 1) {
            outRe[outOff] = re[inOff];
            outIm[outOff] = im[inOff];
            return;
        }
        int p = 2;
        while (len % p != 0) {
            p++;
        }
        int m = len / p;
        for (int q = 0; q < p; q++) {
            transform(inOff + q * stride, stride * p, m, outOff + q * m, inverse);
        }
        int step = n / len;
        for (int k = 0; k < m; k++) {
            for (int q = 0; q < p; q++) {
                tmpRe[q] = outRe[outOff + q * m + k];
                tmpIm[q] = outIm[outOff + q * m + k];
            }
            for (int r = 0; r < p; r++) {
                int idx = k + r * m;
                float sumRe = 0;
                float sumIm = 0;
                for (int q = 0; q < p; q++) {
                    int t = (q * idx * step) % n;
                    float c = cos[t];
                    float s = inverse ? -sin[t] : sin[t];
                    sumRe += tmpRe[q] * c - tmpIm[q] * s;
                    sumIm += tmpRe[q] * s + tmpIm[q] * c;
                }
                outRe[outOff + idx] = sumRe;
                outIm[outOff + idx] = sumIm;
            }
        }
    }
}
