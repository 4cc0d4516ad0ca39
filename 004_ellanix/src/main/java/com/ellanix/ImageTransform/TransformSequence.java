/*
 * Turns per-step transforms between consecutive images into cumulative maps, from the first image
 * to each image and from the last image to each image. The constructor composes the steps in order
 * and inverts the total once. getScaled rebuilds the sequence from the same steps with the
 * translations scaled. The whole object can be written and read back with Java serialization.
 */
package com.ellanix.ImageTransform;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A list of transforms for a single run, with
 * access methods to get and save individual
 * transforms.
 */
public class TransformSequence
  implements Serializable
{
    private Transform[] deltaTransforms;
    private Transform[] transformsFromInitial;
    private Transform[] transformsFromFinal;
    private int nTransforms;


    public Transform getTransformFromInitial(final int i)
    {
	return transformsFromInitial[i];
    }


    public Transform getTransformFromFinal(final int i)
    {
	return transformsFromFinal[i];
    }


    public int getNTransforms()
    {
	return nTransforms;
    }


    public TransformSequence getScaled(final double s)
    {
	// The step array is a shallow copy that shares Transform objects with this sequence, but each
	// entry is replaced by a scaled clone, so this sequence is left unchanged.
	TransformSequence s2 = new TransformSequence(deltaTransforms);

	// Only translations change: scaling coordinates by s turns x' = M*x + t into s*x' = M*(s*x) +
	// s*t.
	for ( int i = 0;  i < nTransforms;  i++ )
	{
	    s2.transformsFromFinal[i] = s2.transformsFromFinal[i].getScaled(s);
            s2.transformsFromInitial[i] = s2.transformsFromInitial[i].getScaled(s);
	    
	    // deltaTransforms has one entry fewer than the cumulative arrays.
	    if ( i != nTransforms - 1 )
		s2.deltaTransforms[i] = s2.deltaTransforms[i].getScaled(s);
	}

	return s2;
    }


    public void saveToFile(final String filename)
      throws IOException
    {
	try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename))) {
	    oos.writeObject(this);
	    oos.close();
	}

	return;
    }


    public static TransformSequence loadFromFile(final String filename)
      throws IOException, ClassNotFoundException
    {
	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filename));
	// A file holding some other type fails this cast with ClassCastException.
	TransformSequence ts = (TransformSequence) ois.readObject();
	ois.close();
	
	return ts;
    }


    /* Transform[i - 1] transforms from
     * image i - 1 to image i.  i ranges from
     * 1...length.
     */
    TransformSequence(Transform[] t)
    {
	int i;

	deltaTransforms = (Transform[]) t.clone();
	// nTransforms counts images, one more than the steps, so indices run from 0 to nTransforms -
	// 1.
	nTransforms = deltaTransforms.length + 1;

	transformsFromInitial = new Transform[nTransforms];
	transformsFromFinal = new Transform[nTransforms];

	transformsFromInitial[0] = new Transform();
	transformsFromFinal[nTransforms - 1] = new Transform();

	for ( i = 1;  i < nTransforms;  i++ )
	{
	    // concatenate applies the receiver first, so entry i carries image 0 through every step up
	    // to image i.
	    transformsFromInitial[i] = transformsFromInitial[i - 1].
	      concatenate(deltaTransforms[i - 1]);
	}

	// This is cloned because invert changes its object in place; without the clone the last
	// from-initial entry would be altered.
	Transform t0 = (Transform) transformsFromInitial[nTransforms - 1].clone();
        t0.invert();
	transformsFromFinal[0] = t0;

	for ( i = 1;  i < nTransforms - 1;  i++ )
	{
	    // t0 maps the last image to image 0, and fromInitial[i] then carries that to image i; the
	    // last slot keeps the identity set above.
	    transformsFromFinal[i] = t0.concatenate(transformsFromInitial[i]);
	}
    }
}
