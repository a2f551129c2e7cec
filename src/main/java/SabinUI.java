/**
 * Lets the splash screen start the main interface once its delay ends.
 */
public interface SabinUI {
	public void startMe();
}
