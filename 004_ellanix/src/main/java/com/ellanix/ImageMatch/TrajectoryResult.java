/*
 * Holds a candidate trajectory with its cost and worst cost, and orders results by cost from
 * lowest to highest, so a sort puts the cheapest first.
 */
package com.ellanix.ImageMatch;

import com.ellanix.ImageTransform.PointFloat;

public class TrajectoryResult implements Comparable
{
   public PointFloat[] trajectory;
   public float cost;
   public float worstCost;

   public int compareTo(Object o)
   {
      TrajectoryResult tr = ((TrajectoryResult) o);

      if (cost < tr.cost)
         return -1;
      else if (cost > tr.cost)
         return 1;
      else
         return 0;
   }

   public TrajectoryResult()
   {
      // Float.MAX_VALUE makes a result with no cost sort after any result that has been scored.
      cost = Float.MAX_VALUE;
      worstCost = Float.MAX_VALUE;
   }
}
