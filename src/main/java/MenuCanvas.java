/*
 * Runs the karaoke main menu and the song download flow. A full-screen GameCanvas paints a
 * background with one highlighted icon. The worker thread moves the selection by polling the up
 * and down keys, and the pointer handlers move it by touch bands; FIRE or a pointer release opens
 * the matching screen. commandAction runs on the event thread and mostly switches screens and sets
 * the flags waitingForResponse, requestPending and downloadPending. The worker thread started by
 * the constructor checks those flags on every pass, asks songServer to look up the entered code,
 * and calls downloadSongs to fetch the selected songs over HTTP into record stores, reporting on
 * alertForm.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Canvas to display main menu items, to process input tasks...
public final class MenuCanvas extends GameCanvas implements CommandListener, Runnable {
	/**
	 * commandAction tells commands apart only by object identity, so each of these fields must
	 * stay a distinct instance even where labels repeat, as with the several back commands.
	 */
	private Command cmdExit = new Command("Thoat", Command.ITEM, 1);
	private Command cmdStart = new Command("Bat dau", Command.BACK, 1);
	private Command cmdLoadSong = new Command("Tai bai hat", Command.ITEM, 1);
	private Command cmdQuit = new Command("Ket thuc", Command.BACK, 1);
	private Command cmdDownload = new Command("Tai ve", Command.BACK, 1);
	private Command cmdMainMenu = new Command("Tro lai menu chinh", Command.ITEM, 1);
	private Command cmdBackHome = new Command("Tro ve", Command.ITEM, 1);
	private Command cmdDeleteSong = new Command("Xoa bai hat", Command.ITEM, 1);
	private Command cmdDelete = new Command("Xoa", Command.BACK, 1);
	/**
	 * This field is replaced by a new instance in the cmdBack branch and after the last stored
	 * song is deleted, so commandAction compares against whichever object the field holds at that
	 * moment.
	 */
	private Command cmdBack = new Command("Tro lai", Command.ITEM, 2);
	private Command cmdRetry = new Command("Lam lai", Command.BACK, 1);
	private Command cmdSkip = new Command("Bo qua", Command.OK, 1);
	private Command cmdHelp = new Command("Tro giup", Command.OK, 1);
	private Command cmdBackHelp = new Command("Tro lai", Command.BACK, 1);
	private Command cmdBackSearch = new Command("Tro lai", Command.ITEM, 2);
	private Command cmdSubmitCode = new Command("Tai ve", Command.BACK, 1);
	private Command cmdNext = new Command("Ke tiep", Command.ITEM, 1);
	private Command cmdBackAlert = new Command("Tro lai", Command.ITEM, 1);
	private Command cmdSelectAll = new Command("Chon tat ca", Command.OK, 1);
	private Command cmdDeselectAll = new Command("Bo chon tat ca", Command.ITEM, 1);
	private Command cmdCancelDownload = new Command("Huy bo", Command.BACK, 1);
	private Command cmdOk = new Command("OK", Command.BACK, 1);
	

	/**
	 * Holds at most 10 DECIMAL characters. cmdSubmitCode goes ahead only when at least 4 are
	 * entered, and the same text is later passed to requestDownload and to confirmDownload.
	 */
	private TextField songCodeField = new TextField("Nhap ma so bai hat :", "",
			10, TextField.DECIMAL);
	/**
	 * Holds the open connection and the results of the last lookup: songListView, songUrls and
	 * songSizes. cmdQuit throws it away and builds a fresh one.
	 */
	private SongDownloader songServer = new SongDownloader();
	/**
	 * Shared between screens. It holds either the stored-songs view from songListLoader or the
	 * server result list from songServer, and delete, select-all and downloadSongs act on
	 * whichever was assigned last.
	 */
	public List songList;
	/**
	 * Loaded during field initialisation; loadImage yields null if the resource cannot be read.
	 */
	private Image mainImage = loadImage("/imgs/main.png");

	private OMAI_Karaoke midlet;

	/**
	 * Indefinite gauge shown on commForm while the worker thread waits for a lookup.
	 */
	private Gauge connectGauge = new Gauge("Ket noi ......", false,
			Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	/**
	 * Its maximum is reset for each song in downloadSongs, and it is set back to zero when a pass
	 * ends.
	 */
	public Gauge downloadGauge = new Gauge("\n Dang tai bai hat....", false,100,
			0);
	private Form commForm = new Form("Truyen thong");
	private Form downloadForm = new Form("Tai bai hat");
	private Form songCodeForm = new Form("Tai bai hat");
	private Form helpForm = new Form("Tro giup");
	/**
	 * Ends the worker loop in run. When it is set, hideNotify destroys the midlet instead of only
	 * pausing key polling.
	 */
	private boolean stopped = false;
	/**
	 * The event thread sets these three flags and the worker thread reads them. waitingForResponse
	 * gates the whole network section of run, requestPending asks for one lookup of the entered
	 * code, and downloadPending asks for one download pass.
	 */
	private boolean waitingForResponse = false;
	private boolean requestPending = false;
	private boolean downloadPending = false;
	private Thread workerThread;
	/**
	 * Pause after each worker pass, so keys and flags are checked about ten times a second at 100.
	 */
	private int sleepMillis = 100;
	private SongList songListLoader = new SongList();
	/**
	 * Loop counter shared by the delete loop in commandAction and the byte loop in downloadSongs.
	 */
	private int index;
	/**
	 * Text returned by requestDownload. A numeric value selects a case in run, and cmdQuit sets it
	 * to "-1".
	 */
	private String serverResponse = "";
	/**
	 * Result of the last downloadSongs call. Empty means every selected song was stored; otherwise
	 * it holds error lines or "Cancel All".
	 */
	private String downloadResult = new String("");
	private Form alertForm = new Form("Alert");
	private StringItem alertText = new StringItem("", "");
	/**
	 * Connection of the song currently downloading. It is kept in a field so cmdCancelDownload, on
	 * the event thread, can close it.
	 */
	private Connection connection = null;
	

	private StringItem helpText = new StringItem("Hat : ",
			"\nChon nut \"Hat\" tren man hinh chinh ,"
					+ "chon mot hoac nhieu bai hat muon hat."
					+ "\n\nNhan nut \"Len\" hoac \"Xuong\" cua dien thoai "
					+ "de chon cac bai hat ban muon hat"
					+ "\n\n Hoac chon \"Chon tat ca\" hoac "
					+ "\"Bo chon tat ca\" trong menu option se "
					+ "cho phep ban chon tat ca hay bo chon tat ca cac bai hat "
					+ "da chon trong danh sach bai hat"
					+ "\n\nChon \"Tro lai\" de tro lai man hinh chinh."
					+ "\n\nChon \"Ket thuc\" de thoat khoi chuong trinh."
					+ "\n\nSau khi da chon bai hat trong danh sach,chon \"Hat\" "
					+ "de bat dau hat."
					+ "\n\nTrong khi hat,ban luon co the kiem soat bang cach nhan"
					+ " vao nut FIRE de hien thi \"menu chuc nang\" "
					+ "phia tren man hinh.Voi menu nay,"
					+ "ban co the hat bai hien tai,toi mot bai hat,"
					+ "lui mot bai hat,hoac dung bai hat hien tai voi cac nut"
					+ " thich hop."
					+ "\n\nMeo : ban co the tat am thanh bang cach nhan nut "
					+ "\u2018#\u2019 ,hoac co am thanh tro lai bang cach nhan"
					+ " nut nay them lan nua.\n\n");
	private StringItem songCodeHelp = new StringItem(
			"Tai bai hat :",
			"\nChon \"Tai bai hat\" tren man hinh chinh de tai them bai"
					+ " hat ve may,ban nhap ma so bai hat da nhan duoc qua"
					+ " tin nhan,"
					+ "chon \"Tai ve\",khi da hien ra dung ten bai hat ban"
					+ " yeu cau,chon \"Tai ve \" them mot lan nua de bat"
					+ " dau qua trinh tai bai hat.\n\n");
	private StringItem listHelp = new StringItem(
			"Cac bai hat :",
			"\nChon \"Cac bai hat\" tren man hinh chinh de quan ly"
					+ " cac bai hat da tai ve,bai co the tai ve bao nhieu"
					+ " bai hat ban muon,tuy thuoc vao tinh trang bo nho cua"
					+ " may dien thoai cho phep.Ban co the xoa bai hat ban khong"
					+ " muon giu lai.\n\nChu y : can than khi xoa vi bai "
					+ "hat da xoa se khong the phuc hoi lai duoc.\n\n");
		private StringItem exitHelp = new StringItem("Thoat :",
			"\nThoat khoi chuong trinh\n\n");

	
    /**
     * Key snapshot taken once per worker pass; the FIRE, DOWN and UP tests all read this same
     * value.
     */
    public int keyStates=0;
    /**
     * Highlighted menu entry, 0 to 4. It indexes menuIcons and menuIconPositions, and run and
     * pointerReleased both map it to start, download, manage, help and exit in that order.
     */
    public byte selectedItem=0;
    public Image menuIcons[];
    public int menuIconPositions[][];
    /**
     * Set by showNotify and by cmdQuit, cleared by hideNotify. run polls game keys only while it
     * is true.
     */
    public boolean repaintEnabled=true;
    /**
     * Cleared by cmdCancelDownload. downloadSongs checks it before and during each song's byte
     * loop and returns "Cancel All" once it is false.
     */
    public boolean downloadEnabled=true;

	/**
	 * Builds the five menu icons with their draw positions, attaches this listener to each form,
	 * and starts the worker thread.
	 */
	public MenuCanvas(OMAI_Karaoke midlet) {
		super(false);
    	menuIcons=new Image[5];
       	menuIconPositions=new int[5][2];

        // Each entry pairs an icon with its top-left draw point. All icons sit at x=10, and the y
        // values start each touch band, e.g. icon 1 at y=125 opens the band 125..164 used by the
        // pointer handlers.
        menuIcons[0]=loadImage("/imgs/start.png");
        menuIconPositions[0][0]=10;
        menuIconPositions[0][1]=89;
        menuIcons[1]=loadImage("/imgs/download.png");
        menuIconPositions[1][0]=10;
        menuIconPositions[1][1]=125;
        menuIcons[2]=loadImage("/imgs/manage.png");
        menuIconPositions[2][0]=10;
        menuIconPositions[2][1]=162;
        menuIcons[3]=loadImage("/imgs/help.png");
        menuIconPositions[3][0]=10;
        menuIconPositions[3][1]=201;
        menuIcons[4]=loadImage("/imgs/exit.png");
        menuIconPositions[4][0]=10;
        menuIconPositions[4][1]=240;

		// add commands to forms
		commForm.append(connectGauge);
		commForm.addCommand(cmdQuit);
		commForm.setCommandListener(this);
		downloadForm.append(downloadGauge);
		downloadForm.addCommand(cmdCancelDownload);
		downloadForm.setCommandListener(this);
		helpForm.append(helpText);
		helpForm.append(songCodeHelp);
		helpForm.append(listHelp);
		helpForm.append(exitHelp);
		helpForm
				.append("Vui long truy cap website http://karaoke.example thuong xuyen de cap nhat thong tin cac bai hat moi\n\n");

		helpForm.append("Ban quyen thuoc ve cong ty ExampleSoft\n"
				+ "1 Example Street \n" + "Tel : 000.000.000  " + "\n \u00A9 2004-2006");
		helpForm.addCommand(cmdBackHelp);
		helpForm.setCommandListener(this);
		songCodeForm.append(songCodeField);
		songCodeForm.addCommand(cmdSubmitCode);
		songCodeForm.addCommand(cmdBackSearch);
		songCodeForm.setCommandListener(this);
		// create worker thread
		this.midlet = midlet;
		// run starts polling keys at once but touches the network only after commandAction sets
		// waitingForResponse.
		workerThread = new Thread(this);
		workerThread.start();
		alertForm.append(alertText);
		alertForm.addCommand(cmdRetry);
		alertForm.addCommand(cmdSkip);
		alertForm.setCommandListener(this);
		// Full-screen mode lets the background image cover the whole display.
		setFullScreenMode(true);
	}
	
    // draws the background and the selected menu icon
    public final void paint(Graphics g) {
        // The background is drawn first, then only the selected item's icon on top of it, so that
        // icon alone marks the current choice.
        g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuIcons[selectedItem], menuIconPositions[selectedItem][0], menuIconPositions[selectedItem][1], Graphics.TOP | Graphics.LEFT);
        
    }
    
    /**
     * Spins on getKeyStates until no game key is held, so one press moves the selection one step
     * or fires one action. It blocks the worker thread until release.
     */
    private void waitForKeyRelease() {
    	boolean pressed=true;
    	while (pressed) {
    		if (getKeyStates()==0) pressed=false;
    	}
    }

    /**
     * Game keys are read by polling getKeyStates in run, so the key callbacks here do nothing.
     */
    public final void keyPressed(int keyCode) {
    }
    public final void keyReleased(int keyCode) {
    }
    public final void keyRepeated(int keyCode) {
    	return;
    }
    public final void pointerDragged(int x, int y) {
    	return;
    }
    // Press screen area to navigate
    public final void pointerPressed(int x, int y) {
		// Neighbouring bands share their edge rows. A press at x=50, y=125 first sets item 0, then
		// matches the next band and ends on item 1, because the later test wins.
		if (x >= 0 && x <= 177 && y >= 90 && y <= 125) {
			selectedItem = 0;
			repaint();
		}
		if (x >= 0 && x <= 208 && y >= 125 && y <= 164) {
			selectedItem = 1;
			repaint();
		}
		if (x >= 0 && x <= 194 && y >= 164 && y <= 203) {
			selectedItem = 2;
			repaint();
		}
		if (x >= 0 && x <= 97 && y >= 203 && y <= 240) {
			selectedItem = 3;
			repaint();
		}
		if (x >= 0 && x <= 88 && y >= 240 && y <= 279) {
			selectedItem = 4;
			repaint();
		}
    }
    /**
     * Uses the same bands as pointerPressed and opens the screen for the touched row; a release
     * outside every band does nothing. At a shared edge such as y=164, both the download and
     * manage branches run, and manage runs last.
     */
    public final void pointerReleased(int x, int y) {
		// start
		if (x >= 0 && x <= 177 && y >= 90 && y <= 125) {
			selectedItem = 0;
			// Reloads the midlet's song list, adds the play, select, deselect and back commands,
			// and makes the midlet their listener.
			midlet.songList.loadSongList();
			midlet.listSong = midlet.songList.songListView;
			midlet.listSong.addCommand(midlet.CMD_PLAY_SONG);
			midlet.listSong.addCommand(midlet.CMD_SELECT_SONG);
			midlet.listSong.addCommand(midlet.CMD_DESELECT_SONG);
			midlet.listSong.addCommand(midlet.CMD_BACK);
			midlet.listSong.setCommandListener(midlet);
			midlet.display.setCurrent(midlet.listSong);
			setFullScreenMode(true);
		}
		// download
		if (x >= 0 && x <= 208 && y >= 125 && y <= 164) {
			selectedItem = 1;
			// Clears the field so an earlier code is not submitted again.
			songCodeField.setString("");
			midlet.display.setCurrent(songCodeForm);
		}
		// manage
		if (x >= 0 && x <= 194 && y >= 164 && y <= 203) {
			selectedItem = 2;
			// A NullPointerException while loading is swallowed and songList keeps its previous
			// value. If songList is null, a form with a single message is shown instead.
			try {
				songListLoader.loadStoreList();
				songList = songListLoader.storeListView;
			} catch (NullPointerException e) {
			}
			if (songList != null) {
				songList.addCommand(cmdDelete);
				songList.addCommand(cmdBack);
				songList.addCommand(cmdSelectAll);
				songList.addCommand(cmdDeselectAll);
				songList.setCommandListener(this);
				midlet.display.setCurrent(songList);
			} else {
				Form songList = new Form(".::Cac bai hat::.");
				songList.append(new String(
						"Chua co bai hat nao duoc tai ve"));
				songList.addCommand(cmdBack);
				songList.setCommandListener(this);
				midlet.display.setCurrent(songList);
			}
		}
		// help
		if (x >= 0 && x <= 97 && y >= 203 && y <= 240) {
			selectedItem = 3;

			midlet.display.setCurrent(helpForm);
		}
		// exit
		if (x >= 0 && x <= 88 && y >= 240 && y <= 279) {
			selectedItem = 4;
			// destroyApp runs before notifyDestroyed so the midlet can release its resources
			// first.
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		}
    }

	/**
	 * Dispatches by comparing c with the command fields by reference. Branches that need the
	 * network only show commForm or downloadForm and set flags; the worker thread in run does the
	 * request or download itself.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == cmdExit) {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} else if (c == cmdStart) {
			midlet.songList.loadSongList();
			midlet.listSong = midlet.songList.songListView;
			midlet.listSong.addCommand(midlet.CMD_PLAY_SONG);
			midlet.listSong.addCommand(midlet.CMD_SELECT_SONG);
			midlet.listSong.addCommand(midlet.CMD_DESELECT_SONG);
			midlet.listSong.addCommand(midlet.CMD_BACK);
			// Unlike the menu and touch paths, this path also adds the midlet's exit command.
			midlet.listSong.addCommand(midlet.CMD_EXIT);
			midlet.listSong.setCommandListener(midlet);
			midlet.display.setCurrent(midlet.listSong);

		} else if (c == cmdLoadSong) {
			songCodeField.setString("");
			midlet.display.setCurrent(songCodeForm);

		} else if (c == cmdQuit) {
			// Abandons the lookup. It closes songServer's connection if one is open, ignoring
			// close errors, replaces songServer so old results are dropped, and turns key polling
			// back on.
			waitingForResponse = false;
			try {
				if (songServer.connection != null) {
					songServer.connection.close();
				}
			} catch (java.io.IOException ioe) {
			}
			songServer = null;
			songServer = new SongDownloader();
			repaintEnabled=true;
			serverResponse = "-1";
			// If the worker thread has ended, a new one is started so the menu keeps answering
			// keys.
			if (!workerThread.isAlive()) {// restart worker thread if stopped
				workerThread = null;
				workerThread = new Thread(this);
				workerThread.start();
			}
			midlet.display.setCurrent(this);
		} else if (c == cmdMainMenu) {
			waitingForResponse = false;
			midlet.display.setCurrent(this);
		} else if (c == cmdBackHome) {
			midlet.display.setCurrent(songCodeForm);
		} else if (c == cmdDownload) {
			// Reloads the stored names and compares each one, case-insensitively, with the entry
			// selected in the server's list; e.g. a stored "Abc" matches a selected "ABC". A match
			// shows alertForm without the retry command; otherwise the worker is asked for a
			// download pass.
			midlet.songList.loadSongList();
			boolean exist = false;
			for (int i = 0; i < midlet.songList.nameList.length; i++) {

				if (midlet.songList.nameList[i].toLowerCase().equals(
						songServer.songListView.getString(
								songServer.songListView.getSelectedIndex())
								.toLowerCase()) == true) {

					exist = true;
					alertText
							.setText("Bai hat nay da co trong chuong trinh.Vui long tai bai hat khac !");
					alertForm.removeCommand(cmdRetry);
					midlet.display.setCurrent(alertForm);
				}
			}
			if (exist == true) {
				// do nothing
			} else {
				downloadEnabled = true;
				downloadPending = true;
				downloadGauge.setLabel("\nTai bai hat");
			}
		} else if (c == cmdDeleteSong) {

			// Builds the stored-songs screen the same way as the manage menu entry; any exception
			// is swallowed and the current screen stays.
			try {
				try {
					songListLoader.loadStoreList();
					songList = songListLoader.storeListView;
				} catch (NullPointerException e) {
				}
				if (songList != null) {
					songList.addCommand(cmdDelete);
					songList.addCommand(cmdBack);
					songList.addCommand(cmdSelectAll);
					songList.addCommand(cmdDeselectAll);
					songList.setCommandListener(this);
					midlet.display.setCurrent(songList);
				} else {
					Form songList = new Form(".::Cac bai hat::.");
					songList.append(new String(
							"Chua co bai hat nao duoc tai ve"));
					songList.addCommand(cmdBack);
					songList.setCommandListener(this);
					midlet.display.setCurrent(songList);
				}
			} catch (Exception ee) {
			}
		} else if (c == cmdDelete) {
			// Deletes the record store named after each checked entry. A store that cannot be
			// deleted is skipped without a message.
			for (index = 0; index < songList.size(); index++) {
				if (songList.isSelected(index)) {
					try {
						RecordStore.deleteRecordStore(songList
								.getString(index));

					} catch (RecordStoreException e) {

					}
				}
			}
			// Rebuilds the view after deleting, so the list shows only the stores that remain.
			songListLoader.loadStoreList();
			try {
				songList = songListLoader.storeListView;
			} catch (NullPointerException ne) {

			}
			if (songList != null) {
				songList.addCommand(cmdDelete);
				songList.addCommand(cmdBack);
				songList.addCommand(cmdSelectAll);
				songList.addCommand(cmdDeselectAll);
				songList.setCommandListener(this);
				midlet.display.setCurrent(songList);
			} else {
				Form songList = new Form(".::Cac bai hat::.");
				songList.append(new String(
						"Chua co bai hat nao duoc tai ve !"));
				// When nothing is left, a fresh cmdBack instance is put on the message form, and
				// later screens add this new object.
				cmdBack = null;
				cmdBack = new Command("Back", Command.BACK, 1);
				songList.addCommand(cmdBack);
				songList.setCommandListener(this);
				midlet.display.setCurrent(songList);
			}
		} else if (c == cmdBack) {
			// Returns to the menu canvas and replaces cmdBack with a new instance, which later
			// lists pick up when they add cmdBack.
			midlet.display.setCurrent(this);
			cmdBack = null;
			cmdBack = new Command("Tro lai", Command.ITEM, 1);
		}

		else if (c == cmdRetry) {

			// Shows the connect gauge and asks the worker to repeat the lookup with the code still
			// in songCodeField.
			midlet.display.setCurrent(commForm);
			waitingForResponse = true;
			requestPending = true;

		}

		else if (c == cmdSkip) {
			// Drops the lookup and returns to an empty code form.
			waitingForResponse = false;
			songCodeField.setString("");
			midlet.display.setCurrent(songCodeForm);
		} else if (c == cmdHelp) {
			midlet.display.setCurrent(helpForm);
		} else if (c == cmdBackHelp) {
			midlet.display.setCurrent(this);
		} else if (c == cmdSubmitCode) {
			// Shorter codes are ignored without feedback: "123" leaves the form open, while "1234"
			// starts a lookup.
			if (songCodeField.getString().length() >= 4) {

				midlet.display.setCurrent(commForm);
				waitingForResponse = true;
				requestPending = true;
			}
		} else if (c == cmdBackSearch) {
			waitingForResponse = false;
			midlet.display.setCurrent(this);
		} else if (c == cmdNext) {
			// cmdNext and cmdBackAlert both rerun the lookup exactly as cmdRetry does.
			midlet.display.setCurrent(commForm);
			waitingForResponse = true;
			requestPending = true;
		} else if (c == cmdBackAlert) {
			midlet.display.setCurrent(commForm);
			waitingForResponse = true;
			requestPending = true;
		}

		else if (c == cmdDeselectAll) {
			// Unchecks every entry; the select-all branch below sets each entry the same way.
			for (short i = 0; i < songList.size(); i++) {
				songList.setSelectedIndex(i, false);
			}
		} else if (c == cmdSelectAll) {

			for (short i = 0; i < songList.size(); i++) {
				songList.setSelectedIndex(i, true);
			}
		} else if (c == cmdCancelDownload) {
			// Clearing both flags makes downloadSongs return "Cancel All" at its next check, and
			// the worker then shows the cancel alert. Closing connection is attempted too, and
			// close errors are ignored.
			downloadPending = false;
			downloadEnabled = false;
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException ioe) {
			}
			if (!workerThread.isAlive()) {// restart worker thread if stopped
				workerThread = null;
				workerThread = new Thread(this);
				workerThread.start();
			}
			// Goes back to the list the download was started from.
			midlet.display.setCurrent(songList);
		} else if (c == cmdOk) {
			// After an alert this reloads the stored-songs view, so the user lands in the manage
			// screen with its delete and select commands.
			try {
				songListLoader.loadStoreList();
				songList = songListLoader.storeListView;
			} catch (Exception e) {
			}
			if (songList != null) {
				songList.addCommand(cmdDelete);
				songList.addCommand(cmdBack);
				songList.addCommand(cmdSelectAll);
				songList.addCommand(cmdDeselectAll);
				songList.setCommandListener(this);
				midlet.display.setCurrent(songList);
			} else {
				Form songList = new Form(".::Cac bai hat::.");
				songList.append(new String(
						"Chua co bai hat nao duoc tai ve !"));
				songList.addCommand(cmdBack);
				songList.setCommandListener(this);
				midlet.display.setCurrent(songList);
			}
		}
	}

	/**
	 * Returns null instead of throwing when the resource cannot be read.
	 */
	public final Image loadImage(String pathName) {
		Image skinImage = null;
		try {
			skinImage = Image.createImage(pathName);
		} catch (IOException e) {

		}
		return skinImage;
	}

	// worker thread
	public final void run() {
		// Each pass polls keys while the canvas is visible, then runs at most one lookup and one
		// download pass, then sleeps. Lookups and downloads run on this thread, so key polling
		// pauses until they finish.
		while (!stopped) {
			if(repaintEnabled){
                keyStates=getKeyStates();
                if((keyStates&FIRE_PRESSED) !=0){
                        // Waiting for release before acting keeps a held FIRE from opening a
                        // screen twice.
                        waitForKeyRelease();
                       switch (selectedItem) {
                       case 0:
                                       //start play
                                    setFullScreenMode(false);
                                    midlet.display.setCurrent(this);
                                    midlet.songList.loadSongList();
                                    midlet.listSong = midlet.songList.songListView;
                                    midlet.listSong.addCommand(midlet.CMD_PLAY_SONG);
                                    midlet.listSong.addCommand(midlet.CMD_SELECT_SONG);
                                    midlet.listSong.addCommand(midlet.CMD_DESELECT_SONG);
                                       midlet.listSong.addCommand(midlet.CMD_BACK);
                                       midlet.listSong.setCommandListener(midlet);
                                       midlet.display.setCurrent(midlet.listSong);
                                       setFullScreenMode(true);
                                       break;
                        case 1:
                        		// download
                    			songCodeField.setString("");
                    			midlet.display.setCurrent(songCodeForm);
                                       break;
                        case 2:
                        		try {
                    				songListLoader.loadStoreList();
                    				songList = songListLoader.storeListView;
                    			} catch (Exception ee1) {
                    			}
                    			if (songList != null) {
                    				songList.addCommand(cmdDelete);
                    				songList.addCommand(cmdBack);
                    				songList.addCommand(cmdSelectAll);
                    				songList.addCommand(cmdDeselectAll);
                    				songList.setCommandListener(this);
                    				midlet.display.setCurrent(songList);
                    			} else {
                    				Form songList = new Form(".::Cac bai hat::.");
                    				songList.append(new String(
                    						"Chua co bai hat nao duoc tai ve !"));
                    				songList.addCommand(cmdBack);
                    				songList.setCommandListener(this);
                    				midlet.display.setCurrent(songList);
                    			}
                    			break;
                        case 3:
                   			//help
                			midlet.display.setCurrent(helpForm);
                            break;
                        case 4:
                               midlet.destroyApp(false);
                               midlet.notifyDestroyed();
                            break;
                       }
                }

               if((keyStates&DOWN_PRESSED)!=0) {
            	   		// The selection wraps: down from 4 goes to 0 and up from 0 goes to 4.
            	   		// selectedItem is a byte, so 0 minus 1 gives -1 and the < 0 test catches
            	   		// it.
            	   		selectedItem++;
            	   		if (selectedItem>4) selectedItem=0;
                         repaint();
                         waitForKeyRelease();
               }
               if((keyStates&UP_PRESSED)!=0) {
                         selectedItem--;
                         if (selectedItem<0) selectedItem=4;
                         repaint();
                         waitForKeyRelease();
               }
			}
			// Lookups and downloads happen only after commandAction sets waitingForResponse.
			if (waitingForResponse == false) {

			} else {
				if (requestPending) {
					// The flag is cleared before the call, so a retry from commandAction during
					// the call schedules one more lookup.
					requestPending = false;
					serverResponse = songServer.requestDownload(songCodeField
							.getString());
					// If the user left commForm while the request ran, the reply becomes "-1".
					// That matches no case below, so the screen is not changed.
					if (!this.commForm.isShown()) {// user canceled connection
						serverResponse = "-1";
					}
					int responseCode = 0;
					try {
						responseCode = Integer.parseInt(serverResponse);

						// 0 shows the server's song list with download and back commands; 1 and 2
						// show alert text. Any other number changes nothing.
						switch (responseCode) {
						case 0:
							songList = songServer.songListView;
							songList.addCommand(cmdDownload);
							songList.addCommand(cmdMainMenu);
							songList.addCommand(cmdBackHome);

							songList.setCommandListener(this);
							midlet.display.setCurrent(songList);
							break;
						case 1:

							alertText
									.setText("Mang dang bi nghen.Chua ket noi duoc.Vui long thu lai sau !");
							midlet.display.setCurrent(alertForm);
							requestPending = false;
							break;
						case 2:

							alertText.setText("Khong co bai hat da yeu cau !");
							midlet.display.setCurrent(alertForm);
							requestPending = false;
							break;
						}

					} catch (NumberFormatException nfe) {
						// A non-numeric reply is shown as the alert text, except the literal
						// "connect successful", which is swapped for a fixed message first.
						if (serverResponse.trim()
								.equals("connect successful") == true) {
							serverResponse = "Ma so bai hat khong hop le,hoac bai hat nay da tai ve thanh cong mot lan roi !\n\n Vui long kiem tra lai thong tin.";
						}
						alertText.setText(serverResponse);
						requestPending = false;
						downloadPending = false;
						midlet.display.setCurrent(alertForm);
					}
				}
				// downloadForm is shown before downloading because downloadSongs treats a hidden
				// downloadForm as a cancel.
				if (downloadPending) {

					downloadPending = false;
					midlet.display.setCurrent(downloadForm);
					downloadResult = downloadSongs(songServer.songUrls,
							songList, midlet, true, downloadGauge);

					// A cancel is seen either through the flag cleared by cmdCancelDownload or
					// through the marker that downloadSongs returns when it stops early.
					if ((downloadEnabled == false)
							|| (downloadResult.indexOf("Cancel All") != -1)) {
						alertText
								.setText("\nQua trinh tai ve da bi huy bo boi nguoi dung !");
						alertText
								.setLayout(javax.microedition.lcdui.Item.LAYOUT_CENTER);

						alertForm.removeCommand(cmdRetry);

						alertForm.addCommand(cmdOk);
						midlet.display.setCurrent(alertForm);
						requestPending = false;
					} else {
						// A non-empty result holds one error line for each failed song, and is
						// shown as is.
						if (downloadResult.length() != 0) {
							alertText.setText(downloadResult);// print error
							// message from
							// downloadSongs method
							alertForm.removeCommand(cmdRetry);
							alertForm.addCommand(cmdOk);
							midlet.display.setCurrent(alertForm);
							requestPending = false;
						} else {
							// An empty result means every selected song was stored, so the server
							// is told through confirmDownload and its reply is shown. If the reply
							// is "connect successful", only OK is removed; any other reply
							// replaces retry and skip with OK.
							String result = songServer
									.confirmDownload(songCodeField.getString());
							alertText.setText(result);
							if (result.equals("connect successful")) {
								alertForm.removeCommand(cmdOk);
								midlet.display.setCurrent(alertForm);

							} else {
								alertText
										.setLayout(javax.microedition.lcdui.Item.LAYOUT_CENTER);
								alertForm.removeCommand(cmdRetry);
								alertForm.removeCommand(cmdSkip);
								alertForm.addCommand(cmdOk);
								midlet.display.setCurrent(alertForm);
								requestPending = false;

							}
						}

					}
				}
			}

			try {
				// The sleep sets the polling rate and gives other threads time between passes.
				Thread.sleep(sleepMillis);
			} catch (InterruptedException ignored) {
			}
		}

	}

	/**
	 * Fetches each checked entry of songList and stores its bytes as the only record of a store
	 * named after that entry. Entry i pairs with paths[i], so the two must be in the same order.
	 * Returns the error lines joined, "" when all succeed, or "Cancel All" as soon as a cancel is
	 * seen. With onNet false, bytes are read from a store instead.
	 */
	public final String downloadSongs(String[] paths, List songList,
			OMAI_Karaoke midlet, boolean onNet, Gauge downloadGauge) {
		RecordStore store = null;
		byte[] buf = null;
		int byteRead = 0;
		InputStream inputStream = null;
		String errorString = new String("");
		// make copy of the paths
		String[] pathCopies = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			pathCopies[i] = paths[i];
		}
		// track selected items and store each one
		for (int i = 0; i < songList.size(); i++) {
			if (songList.isSelected(i)) {
				try {
					boolean noErrors = true;
					int size = 0;
					// If songSizes[0] is not a number, size stays 0; the byte loop then reads
					// nothing and an empty record is stored.
					if (onNet) {// on net ,download the song
						try {
							size = Integer.parseInt(songServer.songSizes[0]
									.trim());
						} catch (NumberFormatException nfe) {
						}

						try {
							// The third argument asks for timeout exceptions, which arrive as the
							// IOException handled below.
							connection = Connector.open(
									pathCopies[i], Connector.READ, true);

							if (((HttpConnection) connection)
									.getResponseCode() != HttpConnection.HTTP_OK) {
								noErrors = false;
								connection.close();
							} else {
								long length = ((HttpConnection) connection)
										.getLength();
								// Rejects a negative size or one larger than the server's declared
								// length; a length of -1 means unknown and skips that test. E.g.
								// size 5000 with length 4000 fails, while size 5000 with length -1
								// passes.
								if (size < 0 || (length >= 0 && size > length)) {
									noErrors = false;
								} else {
									inputStream = ((HttpConnection) connection)
											.openDataInputStream();
								}

								if (inputStream == null) {
									noErrors = false;
									connection.close();
								}
							}
						} catch (SecurityException se) {// user refused to
							// accept connection

							return "Cancel All";
						} catch (IOException ioe) {
							noErrors = false;
						}
					} else {// read the song from record store to memory
						try {
							// Offline path: the song's bytes come from record 1 of an existing
							// store.
							store = RecordStore.openRecordStore("rms://"
									+ songList.getString(i), false);
							buf = store.getRecord(1);
						} catch (RecordStoreException rse) {
						}
					}// end else onNet
					// Checked once the connection is open, so a cancel, or leaving downloadForm,
					// stops the pass before this song is written.
					if (downloadEnabled == false || downloadForm.isShown() == false) {
						return "Cancel All";
					}
					if (noErrors) {
						try {
							if (onNet) {
								// update download gauge
								downloadGauge.setLabel("\nDang tai bai hat "
										+ songList.getString(i));
								// A maximum of size + 1 keeps the gauge maximum positive even when
								// size is 0.
								downloadGauge.setMaxValue(size + 1);
								downloadGauge.setValue(0);
								downloadGauge
										.setLayout(Item.LAYOUT_VCENTER);
								// The buffer is sized from the declared size in advance and filled
								// one read() call per byte, moving the gauge after each byte.
								buf = new byte[size];
								index = 0;
								while (index < size) {
									if (downloadEnabled == false) {
										return "Cancel All";
									}
									byteRead = inputStream.read();
									// a stream that ends early leaves the song unsaved
									if (byteRead == -1) {
										noErrors = false;
										break;
									}
									buf[index] = (byte) byteRead;
									downloadGauge.setValue(index);
									index++;
								}

								try {
									inputStream.close();
									// closed after its stream is read: on some hosts closing it closes the stream
									connection.close();
								} catch (IOException ioe) {
								}
							}// end if onNet
							// A song is written only if it fully arrived and no cancel happened.
							// Any store with the same name is deleted first, so the new store
							// holds a single record.
							if (downloadEnabled && noErrors) {
								// store song to Record Store
								try {
									RecordStore.deleteRecordStore(songList
											.getString(i));
								} catch (RecordStoreNotFoundException rsnfe) {
								}
								store = RecordStore.openRecordStore(songList
										.getString(i), true);
								// In a newly created store, the first addRecord gets record ID 1,
								// which is the ID the offline path reads with getRecord(1).
								store.addRecord(buf, 0, buf.length);
								store.closeRecordStore();
							}
						} catch (RecordStoreException rse) {
							// On a storage error this appends a message, closes the store if it
							// was opened, and deletes the partial store so no half-written song
							// remains.
							errorString = errorString
									+ "\nQua trinh luu lai bai hat "
									+ songList.getString(i)
									+ " co loi voi bo nho cua may dien thoai"
									+ "\n";
							try {
								if (store != null) {
									store.closeRecordStore();
								}
							} catch (RecordStoreException rsee) {
							}
							try {
								// delete the song that could not be saved
								RecordStore
										.deleteRecordStore(songList.getString(i));
							} catch (RecordStoreException rsee) {
							}
						}
					}// end if no errors
					// Response, length and short-stream failures each add one line for this song,
					// and the loop goes on to the next checked entry.
					if (noErrors == false) {
						errorString = errorString
								+ "Loi phat sinh luc doc/ghi bai hat "
								+ songList.getString(i) + " !"
								+ "\n";
					}
				} catch (IOException iore) {// report error when reading
					// the song failed
					errorString = errorString
							+ "Loi phat sinh luc doc/ghi bai hat "
							+ songList.getString(i) + " !" + "\n";
				}
			}// end if songList.isSelected(i)
		}

		// return error string if exists
		// reset downloadGauge value
		downloadGauge.setValue(0);
		// The gauge is reset before returning, so the next pass starts it from zero.
		return errorString;
	}
    /**
     * Key polling starts again when the menu canvas becomes visible.
     */
    public final void showNotify() {
    	repaintEnabled=true;
    }
    /**
     * Pauses key polling while another screen is shown, so FIRE on a list or form is not read as a
     * menu choice. If stopped is set, hiding the canvas ends the midlet instead.
     */
    public final void hideNotify() {
		if (stopped) {
			midlet.notifyDestroyed();
			midlet.destroyApp(false);
		} else repaintEnabled=false;
    }

}
// end MenuCanvas
