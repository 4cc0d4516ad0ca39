/*
 * Samples T3perlin noise along a slanted straight line and prints each x with its value.
 */
import ZS.T3.T3;
import ZS.T3.T3perlin;

public class T3test {
    public static void main(String[] args){
	T3 t = new T3perlin();
	float lim = 5.0f;
	int npts = 500;
	float dx = 2*lim/npts;
	for(float x=-lim,y=0,z=0;x < lim;x+=dx,y+=dx*0.2f,z+=dx*0.1f){
	    float n = t.noise(x,y,z);
	    System.out.println(x+" "+n);
	}
    }
}
