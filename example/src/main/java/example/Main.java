package example;

/**
 * The deployed program: it keeps running until multiPack stops it.
 */
public class Main {
	public static void main(String[] args) throws InterruptedException {
		while (true) {
			Thread.sleep(60000);
		}
	}
}
