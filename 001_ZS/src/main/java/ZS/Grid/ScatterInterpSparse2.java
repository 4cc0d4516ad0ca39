package ZS.Grid;

public interface ScatterInterpSparse2 {
  public float interp (float theta, float phi);
}
