/*
 * Holds the parameters of a released substance and evaluates its concentration at a distance with
 * a two-dimensional Gaussian diffusion kernel.
 */
package cclo.hanitu.tool.concentration;

public class Distribution {
	double diffusion = 1.860e-5;
	double depth = 0.264;
	double delayTime;
	double concentration = 100;
	int count = 1;
	
	public double getDiffusion() {
		return diffusion;
	}
	public void setDiffusion(double diffusion) {
		this.diffusion = diffusion;
	}
	public double getDepth() {
		return depth;
	}
	public void setDepth(double depth) {
		this.depth = depth;
	}
	public double getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(double delayTime) {
		this.delayTime = delayTime;
	}
	public double getConcentration() {
		return concentration;
	}
	/**
	 * Computes N/(4π·diffusion·depth·t)·exp(−r²/(4·diffusion·t)) with N =
	 * 0.001·count·concentration, r² = distance²·1e-4 and t = delayTime + 1e-5, so t is never zero;
	 * a zero count or concentration returns 0 before any arithmetic.
	 */
	public double getConcentration(double distance) {
		if (count == 0) {
			return 0;
		}
		if (concentration == 0) {
			return 0;
		}
		double N = 0.001 * count * concentration;
		double r2 = distance * distance * (1e-4);
		return (N / (4 * Math.PI * diffusion * depth))
				* Math.exp(-r2 / (4 * diffusion * (delayTime + 1e-5))) 
				/ (delayTime + 1e-5);
	}
	public void setConcentration(double concentration) {
		this.concentration = concentration;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
