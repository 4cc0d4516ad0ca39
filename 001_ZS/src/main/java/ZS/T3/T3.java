package ZS.T3;

/** a 3-D texture: a value at each point of space. */
public interface T3 {
  public float noise (float x, float y, float z);
}
