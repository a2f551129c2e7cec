import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet passed in must implement SabinUI, because run casts it.
 */
public class SabinSplash extends Canvas implements Runnable {

	private Image img = null;
	private MIDlet midlet;
	private Thread thread;

	
	public SabinSplash(MIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set before the splash is shown: set inside paint, it stays on the
		// screens that follow, which then lose their command labels.
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		thread = new Thread(this);
		thread.start();
	}

	protected void paint(Graphics g) {

		//File's not present in image get a white screen.

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		try {

			img = Image.createImage("/mysplash.jpg");


		} catch (IOException ex) {
			ex.printStackTrace();

		}
		g.drawImage(img, getWidth() / 2, getHeight() / 2, Graphics.HCENTER
				| Graphics.VCENTER);

	}

	public void run() {
		try {

			// The splash stays for two seconds before control passes to the MIDlet.
			Thread.sleep(2000);

		} catch (Exception ex) {
		}
		((SabinUI) midlet).startMe();
		
	}

}
