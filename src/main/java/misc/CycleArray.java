package misc;

/**
 * Ring buffer of a fixed size. Once it is full, each new value pushes out the oldest one.
 */
public class CycleArray {

  double[] datas;
  int head = 0; //最も古い値の位置
  int num = 0; //保持している値の数

  public CycleArray(int size) {
    datas = new double[size];
  }

  /**
   * put a new value
   * @param value
   */
  public void inTern(double value) {
    datas[(head + num) % datas.length] = value;
    if (num < datas.length)
      num++;
    else
      head = (head + 1) % datas.length;
  }

  /**
   * return the held values, oldest first
   * @return double[] (length = size, the unfilled tail is 0)
   */
  public double[] returnArray() {
    double[] array = new double[datas.length];
    for (int i = 0; i < num; i++)
      array[i] = datas[(head + i) % datas.length];
    return array;
  }

  /**
   * return the largest held value
   * @return double
   */
  public double returnMaxData() {
    double max = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < num; i++)
      max = Math.max(max, datas[(head + i) % datas.length]);
    return max;
  }

  /**
   * whether all held values lie within range of each other
   * @param isFullOnly trueの場合は満杯になるまでfalseを返す
   * @param range
   * @return boolean
   */
  public boolean isSameValue(boolean isFullOnly, double range) {
    if (num == 0 || (isFullOnly && num < datas.length))
      return false;
    double min = Double.POSITIVE_INFINITY;
    for (int i = 0; i < num; i++)
      min = Math.min(min, datas[(head + i) % datas.length]);
    return returnMaxData() - min <= range;
  }

}
