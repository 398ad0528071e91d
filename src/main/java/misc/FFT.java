/*
 * Computes an in-place radix-2 Fourier transform of 512 complex samples, with the real parts in
 * cmpX and the imaginary parts in cmpY. The constructor builds a bit-reversal table and a sine
 * table. setData loads the samples into the two arrays. doFFT reorders them by bit reversal and
 * then runs butterfly stages that read twiddle factors from the sine table. getData returns copies
 * of the arrays.
 */
package misc;

import java.util.Arrays;

public class FFT {

  //定数
  public final static int SAMPLING_NUM = 512;

  public final static int CMP_X = 0;
  public final static int CMP_Y = 1;

  int[] revBitTable;
  /**
   * Holds sin(2πk/512) for k from 0 to 639; the extra 128 entries let index+128 be read as a
   * cosine for any index below 512.
   */
  double[] sinTable;

  double[] cmpX = new double[SAMPLING_NUM];
  double[] cmpY = new double[SAMPLING_NUM];

  public FFT() {
    if (revBitTable != null)
      revBitTable = new int[SAMPLING_NUM];

    if (sinTable != null)
      sinTable = new double[640];

    makeReverseBitTable();

    makeSinTable();
  }

  /**
   * make SinTable
   */
  void makeSinTable() {
    sinTable = new double[640];
    // d is the step 2π/512; n = 1 − cos d and cc = sqrt(n(2−n)) = sin d seed a rotation recurrence
    // that advances c and s by one step of d per pass.
    double d = 2 * Math.PI / SAMPLING_NUM;
    double n = 2.0 * Math.pow(Math.sin(0.5 * d), 2.0);
    double cc = Math.sqrt(n * (2.0 - n));
    double nn = 2.0 * n;
    double c = 1;
    double s = 0;
    sinTable[128] = 1;
    sinTable[0] = 0;
    int j = 0;
    for (int i = 1; i < SAMPLING_NUM / 8; i++) {
      c -= n;
      n += nn * c;
      s += cc;
      cc -= nn * s;
      sinTable[i] = s;
      j = SAMPLING_NUM / 4 - i;
      sinTable[j] = c;
    }
    sinTable[SAMPLING_NUM / 8] = Math.sqrt(0.5);

    for (int i = 0; i < SAMPLING_NUM / 4; i++) {
      sinTable[SAMPLING_NUM / 2 - i] = sinTable[i];
    }

    // Uses sin(x+π) = −sin x; when i is 256 or more, the loop reads entries it wrote itself
    // earlier, which extends the table to index 639.
    for (int i = 0; i < SAMPLING_NUM * 3 / 4; i++) {
      sinTable[SAMPLING_NUM / 2 + i] = -sinTable[i];
    }

  }

  /**
   * make Reverse Bit Table
   */
  void makeReverseBitTable() {
    revBitTable = new int[SAMPLING_NUM];
    // j counts in reversed 9-bit order: entry 1 becomes 256 and entry 2 becomes 128.
    int n = SAMPLING_NUM / 2;
    int j = 0;
    for (int i = 0; i < SAMPLING_NUM; i++) {
      revBitTable[i] = j;
      int k = n;
      while (k > 0 && k <= j) {
        j = j - k;
        k /= 2;
      }
      j = j + k;
    }

  }

  /**
   * set Data for DFT
   * @param newCmpX
   * @param newCmpY
   */
  public void setData(double[] newCmpX, double[] newCmpY) {
    // Copies newCmpX.length values from both inputs, so newCmpY must be at least that long. Input
    // longer than 512 throws, and shorter input leaves the older samples in place.
    for (int i = 0; i < newCmpX.length; i++) {
      this.cmpX[i] = newCmpX[i];
      this.cmpY[i] = newCmpY[i];
    }
  }

  /**
   * set Data for DFT
   * @param cmpData (length = SAMPLING_NUM)
   * @param cmpNo
   */
  public void setData(double[] cmpData, int cmpNo) {
    if (cmpNo == CMP_X) {
      for (int i = 0; i < cmpData.length; i++) {
        this.cmpX[i] = cmpData[i];
      }
      Arrays.fill(this.cmpY, 0);
    }
    else {
      for (int i = 0; i < cmpData.length; i++) {
        this.cmpY[i] = cmpData[i];
      }
      Arrays.fill(this.cmpX, 0);
    }
  }

  /**
   * get Data
   * @param cmpNo
   * @return double[]
   */
  public double[] getData(int cmpNo) {
    //参考渡し(安全性をたかめるため)
    double[] datas = new double[SAMPLING_NUM];
    if (cmpNo == CMP_X) {
      for (int i = 0; i < SAMPLING_NUM; i++)
        datas[i] = cmpX[i];
    }
    else {
      for (int i = 0; i < SAMPLING_NUM; i++)
        datas[i] = cmpY[i];
    }

    return datas;
  }

  /**
   * do Fast Fourier Transform
   */
  public void doFFT() {
    doFFT(false);
  }

  /**
   * do Fast Fourier Transform
   * @param isInverse 反転する場合はtrue
   */
  public void doFFT(boolean isInverse) {

    //ビットリバース
    for (int i = 0; i < SAMPLING_NUM; i++) {
      // Swapping only when i is below its partner exchanges each pair once; a second swap would
      // undo the first.
      if (i < revBitTable[i]) {
        double tmpX = cmpX[i];
        cmpX[i] = cmpX[revBitTable[i]];
        cmpX[revBitTable[i]] = tmpX;

        double tmpY = cmpY[i];
        cmpY[i] = cmpY[revBitTable[i]];
        cmpY[revBitTable[i]] = tmpY;

      }
    }

    int n1 = 1;

    while (n1 < SAMPLING_NUM) {

      int loop = 0;
      int index = 0;
      // Stride of the twiddle index: n1=1 gives step 256 and uses only index 0, while n1=256 gives
      // step 1 and indices 0 to 255.
      int step = SAMPLING_NUM / (n1 * 2);
      while (loop < n1) {

        double Ur = sinTable[index + SAMPLING_NUM / 4];
        double Ui;
        if (isInverse)
          Ui = -sinTable[index];
        else
          Ui = sinTable[index];

        index += step;

        int i = loop;
        while (i < SAMPLING_NUM) {
          int j = i + n1;

          // Multiplies element j by cos θ − i·sin θ for the forward transform, or by its conjugate
          // for the inverse, then adds the product to element i and subtracts it for element j.
          double tmpJ = (cmpY[j] * Ui) + (cmpX[j] * Ur);
          double tmpK = (cmpY[j] * Ur) - (cmpX[j] * Ui);

          cmpX[j] = cmpX[i] - tmpJ;
          cmpX[i] = cmpX[i] + tmpJ;

          cmpY[j] = cmpY[i] - tmpK;
          cmpY[i] = cmpY[i] + tmpK;

          i = i + n1 * 2;
        }

        loop = loop + 1;
      }
      n1 = n1 * 2;
    }

    // Only the forward transform divides by 512, so an inverse of its result gives back the input.
    if (!isInverse) {
      for (int i = 0; i < SAMPLING_NUM; i++) {
        cmpX[i] /= SAMPLING_NUM;
        cmpY[i] /= SAMPLING_NUM;
      }
    }

  }

}
