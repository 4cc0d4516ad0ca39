/*
 * Declares a single-method callback mapping two floats to one float.
 */
package ZS;

public interface func2 {
    public float call(float x, float y);
}
