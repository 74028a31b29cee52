package usi.instrumentation.perturbation;

public class NanoTimeChecker {

	/* Prints the average cost of a single System.nanoTime() call in nanoseconds,
	 * measured over the given number of repetitions.
	 */
	public static void assess(int rep) {
		// Integer division truncates the average, and rep of zero throws ArithmeticException; the
		// loop overhead is counted in the result.
		long startTime = System.nanoTime();
		for(int i=0; i<rep; i++) {
			System.nanoTime();
			
		}
		long stopTime = System.nanoTime();
		System.out.println( (stopTime-startTime)/rep );
	}
	
	public static void main(String[] args) {
		// One million calls make the fixed cost of the two bracketing calls negligible.
		assess(1000000);
	}
}
