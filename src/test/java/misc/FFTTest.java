/*
 * Transforms a cosine forward and back with FFT, and checks CycleArray's ring order, maximum and
 * spread test. FFT construction must end within 5 seconds.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import org.junit.jupiter.api.Test;

/** Forward and inverse transform of 512 points. */
class FFTTest {

  @Test
  void forwardThenInverseOfACosine() {
    FFT fft = assertTimeoutPreemptively(Duration.ofSeconds(5), FFT::new);
    double[] signal = new double[FFT.SAMPLING_NUM];
    for (int i = 0; i < signal.length; i++)
      signal[i] = Math.cos(2 * Math.PI * 8 * i / FFT.SAMPLING_NUM);

    fft.setData(signal, FFT.CMP_X);
    fft.doFFT();
    double[] re = fft.getData(FFT.CMP_X);
    double[] im = fft.getData(FFT.CMP_Y);
    for (int k = 0; k < FFT.SAMPLING_NUM; k++) {
      // Each bin holds 0.5, half of the unit amplitude, so the forward transform is divided by the
      // point count.
      assertEquals(k == 8 || k == 504 ? 0.5 : 0.0, re[k], 1e-9, "re " + k);
      assertEquals(0.0, im[k], 1e-9, "im " + k);
    }

    // The inverse must restore the cosine in the real part and leave the imaginary part zero.
    fft.doFFT(true);
    assertArrayEquals(signal, fft.getData(FFT.CMP_X), 1e-9);
    assertArrayEquals(new double[FFT.SAMPLING_NUM], fft.getData(FFT.CMP_Y), 1e-9);
  }

  @Test
  void cycleArrayKeepsTheNewestValuesOldestFirst() {
    CycleArray arr = new CycleArray(3);
    arr.inTern(5);
    assertArrayEquals(new double[] {5, 0, 0}, arr.returnArray());
    assertEquals(false, arr.isSameValue(true, 100), "not full yet");
    arr.inTern(1);
    arr.inTern(2);
    // The fourth value into a ring of three pushes out the 5, leaving 1, 2, 3 oldest first.
    arr.inTern(3);
    assertArrayEquals(new double[] {1, 2, 3}, arr.returnArray());
    assertEquals(3, arr.returnMaxData());
    // The spread is 3 - 1 = 2, so a range of 2 holds and 1.9 does not.
    assertEquals(true, arr.isSameValue(true, 2));
    assertEquals(false, arr.isSameValue(true, 1.9));
  }
}
