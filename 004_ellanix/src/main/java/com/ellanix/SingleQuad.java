package com.ellanix;

/**
 * Class to model the quadratic form associated with a 2D Gaussian,
 * namely:  f(x,y) = a*x^2 + b*x*y + c*y^2 + d*x + e*y + g = 0.
 * provides a method for finding the critical point (either a maximum or
 * a minimum in this case) by setting the equations for df/dx
 * and df/dy to 0 and solving the two linear equations for x and y.
 */
class SingleQuad
{
    private double qXX;
    private double qXY;
    private double qYY;
    private double qX;
    private double qY;
    private double qConst;
    private double discriminant;

    /**
     * b^2-4ac of the quadratic part: negative means a maximum or minimum, positive a saddle, zero
     * no single critical point.
     */
    public float getD()
    {
        return (float)discriminant;
    }

    /**
     * Solves 2a*x + b*y + d = 0 and b*x + 2c*y + e = 0 by Cramer's rule. A zero discriminant
     * yields infinite or NaN results, not an exception.
     */
    public float getCriticalX()
    {
        return (float)((2*qYY*qX-qXY*qY)/discriminant);
    }

    public float getCriticalY()
    {
        return (float)((2*qXX*qY-qXY*qX)/discriminant);
    }

    /**
     * x where df/dx = 0 for a fixed y; a qXX of zero divides by zero.
     */
    public float getCriticalX(float y)
    {
        return (float)(-(qXY*y+qX)/(2*qXX));
    }

    public float getCriticalY(float x)
    {
        return (float)(-(qXY*x+qY)/(2*qYY));
    }

    public float getValue(float x, float y)
    {
        return (float)(qXX*x*x+qXY*x*y+qYY*y*y+qX*x+qY*y+qConst);
    }

    /**
     * Constructor for specifying the quadratic form coefficients.
     *
     * @param qXX coefficient of x^2
     * @param qXY coefficient of x*y
     * @param qYY coefficient of y^2
     * @param qX coefficient of x
     * @param qY coefficient of y
     * @param qConst the constant term
     */
    public SingleQuad(double qXX, double qXY, double qYY, double qX, double qY, double qConst)
    {
        this.qXX = qXX;
        this.qXY = qXY;
        this.qYY = qYY;
        this.qX = qX;
        this.qY = qY;
        this.qConst = qConst;

        discriminant = qXY*qXY - 4*qXX*qYY;
    }
}
