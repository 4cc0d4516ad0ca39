/*
 * Lets a type return the result of applying a given Transform.
 */
package com.ellanix.ImageTransform;

public interface Transformable
{
    public Object getTransformed(Transform t);
}
