/*
 * Runs a one-way analysis of variance on the fixed table in data and prints a table of sums of
 * squares, degrees of freedom and mean squares, then the F ratio. Each row is one group and each
 * column is one observation. A single pass collects the per-group sums, the grand sum and the
 * grand sum of squares. The sums of squares then come from a correction term, not from deviations
 * around the means.
 */
package ZS;

import java.text.NumberFormat;

class anovascore
{
	static double [][] data = {
		{63.0, 53.0, 53.0, 38.0, 9.0, 47.0, 28.0, 19.0},
		{61.0, 59.0, 55.0, 75.0, 75.0, 63.0, 53.0, 44.0},
		{38.0, 44.0, 47.0, 38.0, 59.0, 41.0, 75.0, 34.0},
	};

	static NumberFormat _nf;

	static {
		_nf = NumberFormat.getInstance();
		_nf.setMaximumFractionDigits(2);
	}

	public static void run()
	{
		final int ngroups = data.length;
		// Every row is taken to have the same length as row 0, so groups must be equal in size.
		final int pergroup = data[0].length;
		System.out.println("ngroups = "+ngroups+", pergroup = "+pergroup);

		double [] meansquare = new double [ngroups];
		double totalsum = 0, totalsquare = 0;
		int i,g;

		for (g=0;g<ngroups;g++)
			meansquare[g]=0.0;
		for (i=0;i<pergroup;i++)
		{
			for (g=0;g<ngroups;g++)
			{
				// At this point meansquare holds each group's plain sum; it only becomes the
				// squared sum over pergroup later in the loop below.
				meansquare[g] += data[g][i];
				totalsum += data[g][i];
				totalsquare += data[g][i]*data[g][i];
			}
		}
		// Correction term T²/N, where N = 3·8 = 24 for this table.
		double total = totalsum * totalsum / (ngroups*pergroup);
		double SSbetween = -total;
		double SStotal = totalsquare-total;
		System.out.print("squared sum for groups: ");
		for (g=0;g<ngroups;g++)
		{
			meansquare[g] = meansquare[g]*meansquare[g] / pergroup;
			System.out.print(meansquare[g]+" ");
			SSbetween += meansquare[g];
		}
		System.out.println("");
		double SSwithin = SStotal - SSbetween;
		final int SStotal_df = ngroups*pergroup-1;
		final int SSbetween_df = ngroups-1;
		// For 3 groups of 8: the between df is 2, the within df is 3·7 = 21, and the total df is
		// 23.
		final int SSwithin_df = ngroups*(pergroup-1);

		final double MSbetween = SSbetween/SSbetween_df, MSwithin = SSwithin/SSwithin_df;
		double F = MSbetween / MSwithin;

		System.out.println("------------------------------------------");
		System.out.println("source of variation\tSS\tdf\tMS");
		System.out.println("------------------------------------------");
		System.out.println("between-groups\t\t"+_nf.format(SSbetween)+"\t"+_nf.format(SSbetween_df)+"\t"+_nf.format(MSbetween));
		System.out.println("within-groups\t\t"+_nf.format(SSwithin)+"\t"+_nf.format(SSwithin_df)+"\t"+_nf.format(MSwithin));
		System.out.println("total-groups\t\t"+_nf.format(SStotal)+"\t"+_nf.format(SStotal_df)+"\t");
		System.out.println("F = "+F);
	}

	public static void main(String [] args)
	{
		run();
	}


}
