package com.ellanix.ImageTransform;

/**
 * Defines a generic type of data that can be transformed with two
 * quadratic transformations.
 */
public interface QuadTransformable {
	/**
	 * Retrieves transformed version of 'this'.
	 * Transformation to apply to source is given as arguments.
	 * @param leftTransform  first transformation to apply.
	 * @param rightTransform second transformation to apply.
	 * @return               the resultant Object from the transform operation.
	 */
	public Object getQuadTransformed(QuadTransform leftTransform, QuadTransform rightTransform);
}
