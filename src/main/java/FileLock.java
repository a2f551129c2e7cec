/*
 * A password-protected file browser that adds or strips the ".mp3" extension on files. startApp
 * creates the splash screen, which later calls startMe through SabinUI. startMe shows either the
 * set-password or the enter-password form, depending on whether a password is stored, and a
 * correct OK leads to showCurrDir. showCurrDir lists the folder in currDirName as a List whose
 * commands come back to commandAction. currDirName is the shared state: it is restored from Mem at
 * construction, changed by traverseDirectory, used by f_hide to build paths, and saved again on
 * Exit.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
* 
* Lock your files and folders using this 
* midlet and use your mobile securely...
*
*/
public class FileLock extends MIDlet implements CommandListener , SabinUI{

	
	public static SabinSplash splash;
	private String currDirName;
	private Command view = new Command("View", Command.ITEM, 1);
	/**
	 * Labelled "Mp3", it calls f_hide with mode 1 (add the extension); unhide, labelled "Mp4",
	 * uses mode 2 (remove it).
	 */
	private Command hide = new Command("Mp3", Command.ITEM, 2);
	private Command unhide = new Command("Mp4", Command.ITEM, 3);
	private Command ch_pass = new Command("Change Password", Command.ITEM, 4);
	private Command ch_passok = new Command("OK", Command.OK, 1);
	private Command ch_passca = new Command("Cancel", Command.CANCEL, 2);
	private Command about = new Command("About", Command.ITEM, 5);
	private Command exit = new Command("Exit", Command.EXIT, 3);
	private TextField t_pass, t_npass, t_cpass;
	private Image dirIcon;
	private Image fileIcon;
	private Image iconList[];

	private static final String UP_DIRECTORY = "..";
	private static final String MEGA_ROOT = "/";
	private static final String SEP_STR = "/";
	private static final char SEP = '/';

	private static String copyright= "By Sample Author  & Sample Team\n"+
	"author@example.com\n"+
"Uploader --> uploads.example";
	
	
	
	/**
	 * True while the enter-password form is shown and false for the set-password form; getPass and
	 * setPass set it before showing their form.
	 */
	private boolean p_login;

	public FileLock() {
		// Reopens the folder that was current at the last Exit.
		currDirName = Mem.getLastURL();
		try {
			// A missing icon stays null; List.append accepts a null image, so listing still works
			// without icons.
			dirIcon = Image.createImage("/icons/dir.png");
		} catch (IOException ioe) {
			dirIcon = null;			
		}
		try {
			fileIcon = Image.createImage("/icons/file.png");
		} catch (IOException ioe) {
			fileIcon = null;			
		}
		iconList = new Image[] { fileIcon, dirIcon };
	}
	public void startMe(){
		Form main = new Form("Mp3 to Mp4");
		
		try {
			main.append("Please Wait...");
			Display.getDisplay(this).setCurrent(main);
			// An empty stored password means none has been set yet.
			if (Mem.getPassword().equals("")) {
				setPass(); // First time coming set password
			} else {
				getPass();
			}
		} catch (SecurityException se) {
			
			Alert err = new Alert(
					"Error",
					"You are not authorized to access the restricted API", null,
					AlertType.ERROR);
			err.setTimeout(Alert.FOREVER);
			Form frm = new Form("Cannot access FileConnection");
			frm.append(new StringItem(null,
					"You cannot run this MIDlet with the current permissions. "
							+ "Sign the MIDlet suite, or run it in a different security domain"));
			frm.addCommand(exit);
			frm.setCommandListener(this);
			// The alert is shown first, then frm replaces it once the alert is dismissed.
			Display.getDisplay(this).setCurrent(err, frm);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * File-system work runs on a new Thread so that blocking Connector calls and permission
	 * prompts do not hold the UI event thread.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == view) {
			List currDir = (List) d;
			final String currFile = currDir.getString(currDir.getSelectedIndex());
			Thread t = new Thread(new Runnable() {public void run() {
				// Folders and ".." navigate; a plain file has its extension toggled, because mode
				// 3 both adds and removes.
				if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY))
					traverseDirectory(currFile);
				else
					f_hide(currFile, 3);// toggle the .mp3 extension.
			}});
			
			t.start();
		} else if (c == hide) {
			List currDir = (List) d;
			final String selected = currDir.getString(currDir.getSelectedIndex());
			Thread t = new Thread(new Runnable() {public void run() {
				f_hide(selected,1);// hide one dir or file.
			}});
			t.start();
		} else if (c == unhide) {
			List currDir = (List) d;
			final String selected = currDir.getString(currDir.getSelectedIndex());
			Thread t = new Thread(new Runnable() {public void run() {
				f_hide(selected,2);
			}});
			t.start();
		} else if (c == exit) {
			Mem.setLastURL(currDirName); // Last Visited URL
			destroyApp(false);
		} else if (c == ch_pass) {
			
			setPass();
		} else if (c == ch_passok) {
			// Both password forms share the OK and Cancel commands, so p_login picks which text
			// fields to read.
			if (p_login) {
				// The typed text is compared with the stored password.
				if(t_pass.getString().equals(Mem.getPassword()))
				{
					Thread t= new Thread(new Runnable()  {public void run(){
						showCurrDir();
					}});
					t.start();
				} else {
					Alert al = new Alert("Error", "Password is wrong!",
							null, AlertType.ERROR);
					al.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent(al);
				}
			} else {
				
				// The new password is stored only when both fields match; two empty fields also
				// match, which leaves the stored password empty, so startMe asks to set one again.
				if(t_npass.getString().equals(t_cpass.getString())){
					Thread t= new Thread(new Runnable()  {public void run(){
						Mem.setPassword(t_npass.getString());
						showCurrDir();
					}});
					t.start();
				} else { // Confirmation doesn't match.
					Alert al = new Alert("Error",
							"Password confirmation isn't same as entered password.", null,
							AlertType.ERROR);
					al.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent(al);
				}
			}
		} else if (c == ch_passca) {
			if (p_login) {
				// Cancelling at login exits; cancelling the set form goes straight to the browser.
				destroyApp(false);
			} else {
				
				Thread t= new Thread(new Runnable()  {public void run(){
					showCurrDir();
				}});
				t.start();
				}
		} else if (c == about) {
			Alert p=new Alert("About mp4 to mp3:");
			p.setString(copyright);
			p.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(p);	
						
		}
	}

	/**
	 * A method to open currents directory.
	 */
	void showCurrDir() {
		Enumeration e;
		FileConnection currDir = null;
		List browser;
		try {
			// At the root the entries are file-system roots and no ".." entry is added.
			if (MEGA_ROOT.equals(currDirName)) {
				e = FileSystemRegistry.listRoots();
				browser = new List(currDirName, List.IMPLICIT);
			} else {
				currDir = (FileConnection) Connector.open("file://localhost/"
						+ currDirName);
				e = currDir.list();
				browser = new List(currDirName, List.IMPLICIT);
				// ".." is listed first so that the user can go up one level.
				browser.append(UP_DIRECTORY, dirIcon);
			}
			while (e.hasMoreElements()) {
				String fileName = (String) e.nextElement();
				// FileConnection.list marks folders with a trailing '/', and that mark is what
				// chooses the icon here and the action in commandAction.
				if (fileName.charAt(fileName.length() - 1) == SEP) {
					browser.append(fileName, dirIcon);
				} else {
					// add files icon
					browser.append(fileName, fileIcon);
				}
			}
			browser.setSelectCommand(view);
			browser.addCommand(hide);
			browser.addCommand(unhide);
			browser.addCommand(ch_pass);
			browser.addCommand(about);
			browser.addCommand(exit);
			browser.setCommandListener(this);
			// The connection is only needed for list(), so it is closed before the List is shown.
			if (currDir != null) {
				currDir.close();
			}
			Display.getDisplay(this).setCurrent(browser);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			try {
				if (currDir != null)
					currDir.close();
			} catch (IOException ioe2) {
			}
			// A folder that can't be listed gives an error over the roots, which can always be listed.
			Alert al = new Alert("Error!", "Can not access directory " + currDirName + "\nException: " + ioe.getMessage(), null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			// After a failure the view falls back to the root listing, and the alert is set last
			// so it appears above it.
			currDirName = MEGA_ROOT;
			showCurrDir();
			Display.getDisplay(this).setCurrent(al);
		}
	}

	/**
	 * A method to traverse directory.
	 * 
	 * @param fileName
	 *            String
	 */
	void traverseDirectory(String fileName) {
		// At the root the selected name is a root such as "E:/", which becomes the whole path;
		// ".." is ignored there.
		if (currDirName.equals(MEGA_ROOT)) {
			if (fileName.equals(UP_DIRECTORY))
				return;
			currDirName = fileName;
		} else if (fileName.equals(UP_DIRECTORY)) {
			// go up one directory
			// check for go to root
			int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
			if (i != -1) {
				currDirName = currDirName.substring(0, i + 1);
			} else {
				currDirName = MEGA_ROOT;
			}
		} else {
			// construct a new currentDir with the file selected by the user
			// if it's a directory
			currDirName = currDirName + fileName;
		}
		showCurrDir();
	}

	/**
	 * Adds or removes the .mp3 extension of a file, or of every file
	 * directly inside a folder.
	 *
	 * @param fName
	 *            String file or folder name
	 * @param mode
	 *            1 only adds, 2 only removes, other values do both
	 */
	void f_hide(String fName, int mode) {
		FileConnection fc = null, fc2 = null;
		try {
			// ".." is a navigation entry, not a real file, so it is never renamed.
			if (fName.equals(UP_DIRECTORY))
				return;
			fc = (FileConnection) Connector.open("file://localhost/"
					+ currDirName + fName);

			// For a folder only its direct files change: entries ending in '/' are skipped, so
			// subfolders are not visited.
			if (fName.endsWith(SEP_STR)) {
				Enumeration e = fc.list();
				while (e.hasMoreElements()) {
					String fName2 = (String) e.nextElement();
					if (fName2.charAt(fName2.length() - 1) != SEP) {
						if (!(fName2.endsWith(".mp3"))) {
							// Modes 1 and 3 add: "song" becomes "song.mp3". FileConnection.rename
							// takes a bare new name, and the file stays in the same folder.
							if (mode != 2) {
							fc2 = (FileConnection) Connector
									.open("file://localhost/" + currDirName + fName
											+ fName2);
							fc2.rename(fName2.concat(".mp3"));
							}
						}
						else{
							// Modes 2 and 3 remove: "song.mp3" is cut at its last '.' to give
							// "song".
							if (mode != 1) {
								fc2 = (FileConnection) Connector
										.open("file://localhost/" + currDirName + fName
												+ fName2);
								fc2.rename(fName2.substring(0, fName2.lastIndexOf('.')));
							}
						}
					}
					if (fc2 != null)
						fc2.close();
				}
			}

		else {
		// add or remove the extension of a file

		if (!(fName.endsWith(".mp3"))) {
			if (mode != 2) {
		fc.rename(fName.concat(".mp3"));
		}
		}else{
		if (mode != 1) {
		fc.rename(fName.substring(0, fName.lastIndexOf('.')));
	}}
}
fc.close();
// The listing is rebuilt so that the renamed entries appear.
showCurrDir();
} catch (Exception e) {
	try {
		if (fc != null)
			fc.close();
		if (fc2 != null)
			fc2.close();
	} catch (IOException ioe) {
	}
	Alert al = new Alert("Error!", "Can not access file " + fName + " in directory " + currDirName + "\nException: " + e.getMessage(), null, AlertType.ERROR);
	al.setTimeout(Alert.FOREVER);
	// An alert with no next screen returns to the screen that was current before it.
	Display.getDisplay(this).setCurrent(al);
}
}

	void setPass() {
		Form pass = new Form("Set Password:");
		// The fields hold at most 10 characters and mask what is typed.
		t_npass = new TextField("New Password:", null, 10, TextField.PASSWORD);
		t_cpass = new TextField("Confirm Password:", null, 10,
				TextField.PASSWORD);
		pass.append(t_npass);
		pass.append(t_cpass);
		pass.addCommand(ch_passok);
		pass.addCommand(ch_passca);
		pass.setCommandListener(this);
		p_login = false;
		Display.getDisplay(this).setCurrent(pass);
	}

	void getPass() {
		Form pass = new Form("Password:");
		t_pass = new TextField("Enter Password:", null, 10,
				TextField.PASSWORD);
		pass.append(t_pass);
		pass.addCommand(ch_passok);
		pass.addCommand(ch_passca);
		pass.setCommandListener(this);
		p_login = true;
		Display.getDisplay(this).setCurrent(pass);
	}
	
	
	public void startApp() {
		// The splash shows itself and, after its delay, calls startMe on this MIDlet.
		splash = new SabinSplash(this);
	}
	
}
