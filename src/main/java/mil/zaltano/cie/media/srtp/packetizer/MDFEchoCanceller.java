package mil.zaltano.cie.media.srtp.packetizer;

/**
 * Subband frequency domain implementation of Multiple Delay Filter Echo Cancellation
 * algorithm.<br>
 * Java implementation of Speex Echo Cancellation logic.
 *
 */
public class MDFEchoCanceller {

	private static final float MIN_LEAK = .001f;

	private final float[] notchMem = new float[2];
	private final int frameSize;
	private final int windowSize;
	private final int mm;
	private int cancelCount;
	private float sumAdapt;
	private final int samplingRate;
	private final float specAverage;
	private final float beta0;
	private final float betaMax;

	private KissFFT fftTable;

	private float[] errBuf;
	private float[] farBuf;
	private float[] micBuf;
	private float[] echoBuf;
	private float[] outSpec;
	private float[] lastEcho;
	private float[] echoPow;
	private float[] errPow;
	private float[] farPow;
	private float[] echoSmooth;
	private float[] errSmooth;
	private float[] farSpec;
	private float[] echoSpec;
	private float[] errSpec;
	private float[] wSpec;
	private float[] phiSpec;
	private float[] regPow;
	private float[] stepSize;
	private float[] window;
	private float[] wTemp;

	private float memFar;
	private float memMic;
	private float memErr;
	private final float preemph;
	private final float notchRadius;
	private int adapted;
	private float pey;
	private float pyy;

	/* Create state of echo canceler. The sampling rate is fixed at 8000 Hz. */
	/**
	 * @param fftsize frame size in samples
	 * @param tailLength length of the echo tail in samples
	 */
	public MDFEchoCanceller(int fftsize, int tailLength) {
		frameSize =        fftsize;
		windowSize =       frameSize * 2;
		// Number of filter blocks is the tail length rounded up to whole frames, e.g. tail 1024,
		// frame 160 gives (1024+159)/160 = 7.
		mm =               (tailLength + frameSize - 1) / frameSize;
	      cancelCount =      0;
	      sumAdapt =         0;
	      samplingRate =     8000;
	   // With a frame of 160 at 8000 Hz: specAverage 0.02, beta0 0.04, betaMax 0.01.
	   specAverage =  (float)frameSize / (float)samplingRate;
	      beta0 =        (2.0f * frameSize) / samplingRate;
	      betaMax =      (.5f * frameSize) / samplingRate;

	      fftTable = new KissFFT(windowSize);

	      errBuf =   new float[windowSize];
	      farBuf =   new float[windowSize];
	      micBuf =   new float[windowSize];
	      echoBuf =  new float[windowSize];
	      outSpec =  new float[windowSize];
	      lastEcho = new float[windowSize];
	      echoPow =    new float[frameSize+1];
	      errPow =     new float[frameSize+1];
	      farPow =     new float[frameSize+1];
	      echoSmooth = new float[frameSize+1];
	      errSmooth =  new float[frameSize+1];
	      // Holds M spectra of N values each; the newest frame's spectrum is always written at
	      // offset N*(M-1).
	      farSpec =    new float[windowSize*mm];
	      echoSpec =   new float[windowSize];
	      errSpec =    new float[windowSize];
	      wSpec =      new float[windowSize*mm];
	      phiSpec =    new float[windowSize*mm];
	      regPow =     new float[frameSize+1];
	      stepSize =   new float[frameSize+1];
	      window =     new float[windowSize];
	      wTemp =      new float[windowSize];

	      // Hann window
	      for (int i=0;i<windowSize;i++) {
	    	  // Shifted by frameSize, the window values sum to 1, so the two weights of the output
	    	  // cross-fade always add up to 1.
	    	  window[i]= .5f - (float) Math.cos(2.0f * (float) Math.PI * i / windowSize) * .5f;
	      }

	      /* Create the frequency domain weight vectors and set all taps to zero. */
	      for (int i=0;i<windowSize*mm;i++) {
	    	  wSpec[i]  = 0.0f;
	    	  phiSpec[i] = 0.0f;
	      }

	      memFar = 0;
	      memMic = 0;
	      memErr = 0;
	      preemph = .9f;
	      // samplingRate is fixed at 8000, so only the first branch is taken.
	      if (samplingRate < 12000)
	         notchRadius = .9f;
	      else if (samplingRate < 24000)
	         notchRadius = .982f;
	      else
	         notchRadius = .992f;

	      notchMem[0] = 0;
	      notchMem[1] = 0;

	      adapted =              0;
	      pey =                  1.0f;
	      pyy =                  1.0f;
	}

	/**
	 * Sum of squares of the second half of a buffer, i.e. of a[length] .. a[2*length-1].
	 */
	static private final float innerProd(float[] a, int length) {
		  float p_acc=0;
		  for (int i=0; i < length; i++) {
		    float a1 = a[length+i];
		    p_acc += a1 * a1;
		  }
		  return p_acc;
	}

	/**
	  * compute power spectrum of a half-complex (packed) vector
	  * @param X Fourier coefficients
	  * @param xptr offset of the coefficients in X
	  * @param ps spectrum
	  * @param N number of coefficients
	  */
	static private void powerSpectrum(float[] X, int xptr, float[] ps, int N)
	{
	   int i, j;

	   // Packed layout is DC real first, then re/im pairs, then the Nyquist real last, giving
	   // N/2+1 powers, e.g. N=320 gives 161.
	   ps[0]=X[xptr]*X[xptr];
	   for (i=1,j=1;i<N-1;i+=2,j++) {
		   ps[j]  =  X[xptr+i]*X[xptr+i]+X[xptr+i+1]*X[xptr+i+1];
	   }
	   ps[j]=X[xptr+i]*X[xptr+i];
	}


	/**
	  * compute the product of half-complex (packed) vectors, summed over M blocks
	  * @param X Fourier coefficients
	  * @param Y Fourier coefficients
	  * @param acc spectrum
	  * @param N block length
	  * @param M number of blocks
	  */
	static private void spectralMulAccum(float[] X, float[] Y, float[] acc, int N, int M)
	{
	   int i,j;
	   for (i=0;i<N;i++) acc[i]=0;

	   for (j=0;j<M;j++) {
		   // The DC and Nyquist bins are real-only and are multiplied without an imaginary part.
		   acc[0] += X[j*N] * Y[j*N];
	      for (i=1;i<N-1;i+=2) {
	    	  acc[i]   += X[j*N+i] * Y[j*N+i] - X[j*N+i+1] * Y[j*N+i+1];
	    	  acc[i+1] += X[j*N+i+1] * Y[j*N+i] + X[j*N+i] * Y[j*N+i+1];
	      }
	      acc[i] += X[j*N+i] * Y[j*N+i];
	   }
	}

	/* Compute weighted cross-power spectrum of a half-complex (packed) vector with conjugate */
	/**
	  * compute cross-power spectrum of a half-complex (packed) vector
	  * @param w Gain
	  * @param X Fourier coefficients
	  * @param Xptr offset of the coefficients in X
	  * @param Y Fourier coefficients
	  * @param prod spectrum
	  * @param prodptr offset of the result in prod
	  * @param N number of coefficients
	  */
	  static private void weightedSpectralMulConj(float[] w,
		        float[] X, int Xptr, float[] Y, float[] prod, int prodptr, int N)
	  {
		  int i,j;
		  // Multiplies X by the conjugate of Y and scales each bin j by w[j].
		  prod[prodptr] =  w[0] * X[Xptr] * Y[0];
		  for (i=1,j=1;i<N-1;i+=2,j++) {
			  prod[prodptr+i]   = w[j]*(X[Xptr+i]*Y[i]+X[Xptr+i+1]*Y[i+1]);
			  prod[prodptr+i+1] = w[j]*(-X[Xptr+i+1]*Y[i]+X[Xptr+i]*Y[i+1]);
			  }
			  prod[prodptr+i] = w[j] * X[Xptr+i] * Y[i];
	  }


	/**
	 * Second order DC notch filter
	 */
	static private void filterDcNotch16(float[] in, float radius, float[] out, int len, float[] mem) {
	   float den2= radius*radius + .7f * (1-radius)*(1-radius);
	   float vout;
	   for (int i=0;i<len;i++) {
		  float vin = in[i];
	      vout = mem[0] + vin;
	      mem[0] = mem[1] + 2 * (-vin + radius*vout);
	      mem[1] = vin - den2*vout;
	      out[i] = radius * vout;
	   }
	}

	/**
	 * One frame of echo canceller
	 * @param input microphone frame
	 * @param play far-end (played) samples
	 * @param yptr offset of the frame in play
	 * @param output echo cancelled frame
	 * @param preSpx receives the residual echo power spectrum, may be null
	 */
	public void speexEchoCancel(float[] input, short[] play, int yptr, float[] output, final int[] preSpx) {
		float ss,ss_1;
		float invM;
		float leakScale = 1;
		float alpha, alpha_1;
		float leak;
		int N,M;

		N = windowSize;
		M = this.mm;
		// Smoothing factor for regPow, e.g. M=7 gives 0.05.
		ss=.35f/M;
		ss_1 = 1- ss;
		invM = 1.f/M;
		cancelCount = cancelCount + 1;

		// Apply the notch filter 
		filterDcNotch16(input, notchRadius, micBuf, frameSize, notchMem);

	// Shift the previous frame down and append the pre-emphasized new one
	  for (int i=0;i<frameSize;i++) {
		 farBuf[i] = farBuf[frameSize+i];
		 // play must hold frameSize samples starting at yptr.
		 farBuf[frameSize+i] = (play[yptr] - preemph * memFar);
		 memFar = play[yptr];

		 float tmp = micBuf[i];
		 micBuf[i] = micBuf[frameSize+i];
		 micBuf[frameSize+i] = tmp - preemph * memMic;
		 memMic = tmp;
		 yptr++;
	  }

		/* Shift memory: this could be optimized eventually*/
		  for (int k=0;k<(M-1)*N;k++) {
			  farSpec[k]=farSpec[k+N];
		  }

		/* Convert excitation to frequency domain */
	      fftTable.spxFFT(farBuf, farSpec, N*(M-1));

	      spectralMulAccum(farSpec,wSpec,echoSpec,N,M);

	      // Echo estimate from the updated weights.
	      fftTable.spxIFFT(echoSpec, 0, echoBuf);
	      
	      // phiSpec holds the weights from before the last update here, so errBuf gets the older
	      // filter's echo estimate.
	      spectralMulAccum(farSpec,phiSpec,echoSpec,N,M);
	      
	      fftTable.spxIFFT(echoSpec, 0, errBuf);
	      
	      // Output: mic minus the cross-faded echo estimates of both filters, then de-emphasis
	      for (int i=0;i<frameSize;i++) {
	          // Fades from the older filter's estimate to the newer one across the frame.
	          float echo = window[frameSize+i]*errBuf[frameSize+i] + window[i]*echoBuf[frameSize+i];
	          float tmp_out = micBuf[frameSize+i] - echo;

	    	  // Clamped to the 16-bit range both before and after de-emphasis.
	    	  if (tmp_out > 32767)
	               tmp_out = 32767;
	            else if (tmp_out < -32768)
	               tmp_out = -32768;
	            
	         tmp_out = (tmp_out + (preemph * memErr));
	         if (tmp_out > 32767)
	            output[i] = 32767;
	         else if (tmp_out < -32768)
	            output[i] = -32768;
	         else 
	         output[i] = (short) tmp_out;
	         memErr = tmp_out;
	      }
	      

	      /* Compute error signal */
	      for (int i=0;i<frameSize;i++) {
	    	  // Zeroing the first half makes the FFT see only the current frame's error.
	    	  errBuf[i] = 0;
	    	  // The error uses only the newer filter's estimate, not the cross-faded one.
	    	  errBuf[frameSize+i] = micBuf[frameSize+i] - echoBuf[frameSize+i];
	      }
	      float Sff = innerProd(errBuf, frameSize);
	      // The offset keeps Sff away from zero in the divisions at alpha, Mey and rate.
	      Sff += 10000.f; 
	      float Seh = innerProd(echoBuf, frameSize);

	      fftTable.spxFFT(errBuf,errSpec,0);
	      // Zero-padded in the same way as errBuf so the two spectra line up.
	      for (int i=0;i<frameSize;i++) echoBuf[i] = 0;
	      fftTable.spxFFT(echoBuf,echoSpec,0);

	      /* Compute error and echo power spectra */
	      powerSpectrum(errSpec,0,errPow,N);
	      powerSpectrum(echoSpec,0,echoPow,N);
	      powerSpectrum(farSpec,N*(M-1),farPow,N);

	      for (int i=0;i<=frameSize;i++) 
	         regPow[i] = ss_1*regPow[i] + 1 + ss*farPow[i];

	      /* Correlation between the error and echo spectra, with their smoothed means removed */
	      float Pey=1;
	      float Pyy=1;
	      for (int i=frameSize;i>=0;i--) {
	         float Pff, Phh;
	         Pff=errPow[i]-errSmooth[i];
	         Phh=echoPow[i]-echoSmooth[i];
	         Pey += Pff*Phh;
	         Pyy += Phh*Phh;
	            
	         errSmooth[i] = (1-specAverage)*errSmooth[i] + specAverage*errPow[i];
	         echoSmooth[i] = (1-specAverage)*echoSmooth[i] + specAverage*echoPow[i];
	      }

	      // alpha = min(beta0*Seh, betaMax*Sff)/Sff, so it never exceeds betaMax.
	      alpha = ((beta0*Seh > betaMax*Sff) ? (betaMax*Sff) : (beta0*Seh)) / Sff;
	      alpha_1 = 1 - alpha;

	      pey = alpha_1*pey + alpha*Pey;
	      pyy = alpha_1*pyy + alpha*Pyy;
	      // These bounds keep leak between MIN_LEAK and 1.
	      if (pyy<1)
	         pyy=1;
	      if (pey < pyy*MIN_LEAK)
	         pey = pyy*MIN_LEAK;
	      if (pey > pyy)
	         pey = pyy;

	      /* Estimated leakage of the echo into the error */
	      leak = pey/pyy;
	      if (leak > 16383)
	         leak = 32767;

	      float Mey = 3.f*leak*Seh/Sff;
	      if (Mey > .5f)
	         Mey = .5f;

	      // Once the accumulated initial rate passes 1, normal learning is used for good.
	      if (adapted==0 && sumAdapt > 1.f)
	         adapted = 1;
	            
	      if (adapted != 0) {
	         /* Normal learning */
	         for (int i=0;i<=frameSize;i++)
	         {
	            float tmp = echoPow[i]*leak;
	            float err = errPow[i]+1;
	            // Caps the leakage-based term at half the error power.
	            if (tmp > .5f*err)
	               tmp = .5f*err;
	            stepSize[i]=(.8f*tmp + .2f*Mey*err)*invM/(err*(regPow[i]+10));
	         }
	      } else {
	         /* Initial learning, limited by the far-end energy */
	         float Sxx = innerProd(farBuf, frameSize);
	         float limit = .25f*Sff;
	         // The rate never exceeds 0.25/M.
	         float rate = invM*(Sxx > limit ? limit : Sxx)/Sff;
	         for (int i=0;i<=frameSize;i++) {
	            stepSize[i]=rate/(regPow[i]+10);
	         }
	         sumAdapt += rate;
	      }
	         
	      for (int i=0;i<M;i++) {
	         // phiSpec now holds the weight gradient of each block.
	         weightedSpectralMulConj(stepSize,farSpec,i*N,errSpec,phiSpec,i*N,N);
	      }

	      /* Update W (filter weights) */
	      for (int i=0;i<M*N;i++) {
	         // Afterwards wSpec holds the old weights plus the gradient, and phiSpec holds the old
	         // weights again.
	         wSpec[i] = wSpec[i] + phiSpec[i];
	         phiSpec[i] = wSpec[i] - phiSpec[i];
	      }

	      /* Constrain one block per frame (and always the last one) to a causal filter */
	      for (int j=0;j<M;j++) {
	         // Rotates one block per call, and M-1 must be nonzero, so the tail must be longer
	         // than one frame.
	         if (j==M-1 || cancelCount % (M-1) == j) {
	            fftTable.spxIFFT(wSpec, j*N, wTemp);
	            for(int i=frameSize;i<N;i++) {
	         	   // Zeroing the second half of the impulse response keeps it at one frame's
	         	   // length.
	         	   wTemp[i]=0;
	            }
	            fftTable.spxFFT(wTemp, wSpec, j*N);
	         }
	      }

	      /* If the user wants the residue, compute its power spectrum */
	      if(preSpx!=null){
	         // Once adapted, the residue is what was removed from the input; before that, the
	         // far-end signal is used.
	         if (adapted!=0) {
	        	for (int i=0;i<frameSize;i++) 
	                 lastEcho[i] = lastEcho[frameSize+i];

	            for (int i=0;i<frameSize;i++) 
	                 lastEcho[frameSize+i] = input[i] - output[i];
	         } else {
	        	 for (int i=0;i<N;i++) 
	                 lastEcho[i] = farBuf[i];
	         }


	         for (int i=0;i<N;i++)
	            echoBuf[i] = window[i] * lastEcho[i];

	         fftTable.spxFFT(echoBuf, echoSpec, 0);
	         
	         powerSpectrum(echoSpec, 0, outSpec, N);
	         
	         // Scales the residue by 2*leak up to leak 0.5, and by 1 above that.
	         if (!(leak > .5f)) {
	            leakScale = leak * 2;
	         }

	        for (int i=0;i<=frameSize;i++) {
	        	// preSpx must hold frameSize+1 entries.
	        	preSpx[i]=(int) (outSpec[i]*leakScale);
	        }
	      }	      
	}

}
