package com.bratelix.android.gtmlib.graphtablemeter;

import java.util.ArrayList;

public class AxisTickCalculator 
{
    
    public ArrayList majorTicks;
    public ArrayList minorTicks;
    
    final AxisView axisView; 
	
    public AxisTickCalculator(AxisView axisView) {
    	this.axisView=axisView;
    	majorTicks = new ArrayList();
    	minorTicks = new ArrayList();
    }
    
    /**
     * Rebuilds both tick lists; start and end may come in either order, and a zero range leaves
     * both lists empty.
     */
    public void computeTicks() {
		majorTicks.clear();
		minorTicks.clear();
		
		// min and max of range
		double originalMin = (axisView.model.min<axisView.model.max ? axisView.model.min : axisView.model.max);
		double originalMax = (axisView.model.min<axisView.model.max ? axisView.model.max : axisView.model.min);
		double range = originalMax - originalMin;		
		if (range > 0) {
			// exponent is rounded down log of range
			int exponent = (int)Math.floor( Math.log10(range) );
			
			// div = major tick spacing, minDiv = minor tick spacing
			int numMinorDivs = 1; // number of minor divisions
			double div, minDiv, dmin, dmax;
			
			// preliminary major division interval: a power of ten
			div = Math.pow(10,exponent); 
			// dmin and dmax snap to the preliminary power of ten, not to the final div, so the
			// first major tick sits on a multiple of that power.
			dmin = Math.floor( originalMin / div) * div;
			dmax = Math.ceil( originalMax / div) * div;
			
			// range / 10^floor(log10 range) lies in [1, 10), so only an exact power of ten takes
			// the first branch. Example: range 0.37 gives div 0.1, tenorOver 3.7, 4 minor ticks
			// every 0.02.
			double tenorOver = range / div;
			
			// scale the major division interval to the range
			if( tenorOver <= 1.0 ) {
				div = 2.0 * div / 10.0;
				numMinorDivs = 1;
			} else {
				if( tenorOver <= 2.5 ) {
					div = 5.0 * div / 10.0;
					numMinorDivs = 4;
				} else {
					if( tenorOver <= 5.0 ) {
						// use pre-default values
						numMinorDivs = 4;
					} else {
						div *= 2.0;
						numMinorDivs = 1;
					}
				}
			}
			
			// minor division spacing
			minDiv = div / (double)(numMinorDivs + 1); 

			// calculate major and minor tick positions
			for (double majorTick = dmin; majorTick <= dmax + GraphUtils.EPSILON; majorTick += div) {

				// major divisions
				majorTicks.add(majorTick);

				// minor divisions following this major tick
				for (int i = 1; i <= numMinorDivs; i++) {
					// Minor ticks follow the last major tick too, so they can extend past dmax.
					minorTicks.add( majorTick + (i * minDiv) );
				}
			}
		}
    }
}
