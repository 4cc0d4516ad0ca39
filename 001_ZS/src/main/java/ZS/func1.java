/*
 * Declares a single-method callback mapping one float to one float.
 */
package ZS;

public interface func1 {
    public float call(float x);
}
