/*
 * Runs a karaoke MIDlet. At launch it writes record-store data through create_RMS, then reads the
 * state byte of a SplashScreen. State 0 builds the menu, lyric and song-list screens; other states
 * show an error, trial-end, version or clock form. Commands from the song list build a playlist
 * for LyricCanvas. The sign-in command starts a worker thread running authenticate, which makes
 * two HTTP requests, resets OMAI_config and calls create_RMS again. The display, form items and
 * text fields are shared by the event thread and that worker.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class OMAI_Karaoke extends MIDlet implements CommandListener, Runnable {
    public Display display;
    public SongList songList;
    public SplashScreen background;
    public MenuCanvas mainMenu;
    public LyricCanvas musicDisplay;
    public List listSong;       
    /**
     * Shown on loadingForm both during startup and while authenticate works; authenticate rewrites
     * its label for each phase.
     */
    public Gauge loadingGauge = new Gauge("\nChuong trinh dang khoi dong...",false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);

    public Thread loginThread;
    /**
     * Shared by signInForm and versionSignInForm; authenticate reads both fields when it builds
     * the first request.
     */
    private TextField usernameField = new TextField("Username","",32,TextField.ANY);
    private TextField passwordField = new TextField("Password","",32,TextField.PASSWORD);
    private StringItem trialEndItem = new StringItem(null,"Trial End ! Please login and update information ");
    private StringItem versionExpiredItem = new StringItem(null,"Sorry ! You could'n reuse this version.Get a newer version now !");
    private Form signInForm = new Form("Sign in");
    private Form versionSignInForm = new Form("Sign in");
   
    private Command signInCommand = new Command("Sign in",Command.BACK,1);
    public Form loadingForm = new Form("Loading...");
    public Command CMD_DESELECT_SONG = new Command("Uncheck all",Command.ITEM,1);
    public Command CMD_SELECT_SONG = new Command("Check all",Command.OK,1);
    public Command CMD_PLAY_SONG = new Command("Play",Command.BACK,1);
    public Command CMD_BACK = new Command("Back",Command.ITEM,3);
    public Command CMD_EXIT = new Command("Exit",Command.ITEM,1);


    /**
     * Read from application properties during construction. If phoneName or phoneProducer is
     * missing, new String(null) throws and construction fails.
     */
    public final String mobileName = new String(this.getAppProperty("phoneName"));
    public final String mobileProducer = new String(this.getAppProperty("phoneProducer"));
    public final String mobileVer = new String(this.getAppProperty ("MIDlet-Version"));

    public OMAI_Karaoke() {
    }

    public void startApp() {
        // Resumed after a pause: the screens stand and the display keeps the current one.
        if(display != null) return;
        // The loading form is made current before create_RMS, so something is on screen while the
        // stores are written. create_RMS also runs before the SplashScreen is built.
        System.gc();
        loadingForm.append(loadingGauge);
        display = Display.getDisplay(this);
        display.setCurrent(loadingForm);
        create_RMS();
        background = new SplashScreen(176,208,mobileName);
        // For states 1 to 4, showStatusForm puts up a form and startup ends here, so mainMenu,
        // musicDisplay and songList stay null.
        showStatusForm(background.state);
        if(background.state != 0) return;

        mainMenu = new MenuCanvas(this);
        musicDisplay = new LyricCanvas(this);
        songList = new SongList(this);

        // commandAction pairs each selected index of listSong with the same index of
        // songList.locatorList, so the two must stay in step.
        listSong = songList.songListView;
        display.setCurrent(mainMenu);
    }

    public void pauseApp() {
    }

    /**
     * musicDisplay is null when startup stopped at a status form; this guard is what lets Exit
     * work from those forms.
     */
    public void destroyApp(boolean unconditional) {
        if(musicDisplay!=null) {
            musicDisplay.finished = true;
            musicDisplay.menu.stopped = true;
            if(musicDisplay.player!=null) musicDisplay.closePlayer();
        }
    }

    public void commandAction(Command c, Displayable s) {
        int count=0;

        if(c == CMD_PLAY_SONG) {
            // The first pass sizes the playlist and the second fills it in list order. With five
            // rows and rows 1 and 3 checked, count is 2 and the playlist is locatorList[1],
            // locatorList[3].
            for(int j=0 ; j<listSong.size() ; j++) {
                if(listSong.isSelected(j)) count++;
            }
            musicDisplay.playlist = new String[count];
            int k=0;
            for(int i=0 ; i<listSong.size() ; i++) {
                if(listSong.isSelected(i)) {
                    musicDisplay.playlist[k] = songList.locatorList[i];
                    k++;
                }
            }
            // With nothing checked the playlist is empty and the list stays on screen.
            if(musicDisplay.playlist.length != 0) {
                display.setCurrent(musicDisplay);
                musicDisplay.resetToFirst();
            }
       }
       else if(c == CMD_BACK) {
            display.setCurrent(mainMenu);
        }
        else if(c == CMD_DESELECT_SONG) {
            for(int k=0 ; k<listSong.size() ; k++) {
                listSong.setSelectedIndex(k,false);
            }
        }
        else if(c == CMD_SELECT_SONG) {
            for(int m=0 ; m<listSong.size() ; m++) {
                listSong.setSelectedIndex(m,true);
            }
        }
        else if(c == CMD_EXIT) {
            // notifyDestroyed does not call destroyApp, so it is called here first.
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        else if(c == signInCommand) {
            // authenticate blocks on network I/O, so it runs on its own thread and not on the
            // thread that delivers commands.
            loginThread = new Thread(this);
            loginThread.start();
        }
    }
    /**
     * Maps the startup state to a screen. 1 and 4 show a form that offers only Exit; 2 and 3 show
     * sign-in forms that differ only in their message. Other values leave the loading form up.
     */
    private void showStatusForm(byte _state) {
        switch(_state) {
            case 0:
                break;

            case 1:
                Form form0 = new Form("Error");
                form0.addCommand(CMD_EXIT);
                form0.append("Unknown file !");
                form0.setCommandListener(this);
                display.setCurrent(form0);
                break;

            case 2:
                // This case runs at most once per launch, because startApp returns early once
                // display is set, so these appends do not repeat.
                signInForm.append(trialEndItem);
                signInForm.append(usernameField);
                signInForm.append(passwordField);
                signInForm.append("\nFor more infomation please visit our official website http://www.vendor.example");
                signInForm.addCommand(signInCommand);
                signInForm.setCommandListener(this);
                display.setCurrent(signInForm);
                break;
                
            case 3:
                versionSignInForm.append(versionExpiredItem);
                versionSignInForm.append(usernameField);
                versionSignInForm.append(passwordField);
                versionSignInForm.append("\nFor more infomation please visit our official website http://www.vendor.example");
                versionSignInForm.addCommand(signInCommand);
                versionSignInForm.setCommandListener(this);
                display.setCurrent(versionSignInForm);
                break;

            case 4:
                Form timeForm = new Form("Time");
                timeForm.addCommand(CMD_EXIT);
                timeForm.append("Don't turn back your Time !! Please turn it back !!");
                timeForm.setCommandListener(this);
                display.setCurrent(timeForm);
                break;

            default:
        }
   }

    /**
     * Body of loginThread. Failures of the first request put a message in trialEndItem and return
     * to signInForm. Failures of the second request show a new Result form. Only after the second
     * request succeeds does it reset OMAI_config and offer the success form with Exit.
     */
    private void authenticate() {
        InputStream input = null;
        InputConnection ic = null;
        String newInfo = new String("");
        HttpConnection httpCon = null;
        InputStream in = null;
        InputStream stream = null;
        int ch=0;
        int regResult=0;
        long now=0;
        int i=0;


        Form showForm = null;
        String page = new String("http://www.vendor.example/updatebg.php?m=" + mobileName + "&p=" + mobileProducer + "&u=" + usernameField.getString() + "&pa=" + passwordField.getString());
        loadingForm.setTitle("Athenticating");
        loadingGauge.setLabel("Connecting to server");
        display.setCurrent(loadingForm);
        try {
            // The third argument asks for timeouts, so a stalled server ends in an IOException
            // handled below.
            httpCon = (HttpConnection)Connector.open(page, Connector.READ, true);
		
            int code;
            try {
                // Any status other than 200 gets a message; codes not listed fall through to the
                // generic one.
                if ((code = httpCon.getResponseCode()) != 200) {
                    switch(code) {
                    case HttpConnection.HTTP_FORBIDDEN:
                        trialEndItem.setText("Forbidden to connect, please try again");
			break;
		      
                    case HttpConnection.HTTP_NOT_FOUND:
                        trialEndItem.setText("Can't create an connection to server");
			break;

                    case HttpConnection.HTTP_CLIENT_TIMEOUT:
                        trialEndItem.setText("Server time out, please try again");
			break;

                    case HttpConnection.HTTP_ACCEPTED:		
                        trialEndItem.setText("Server is busy");
			break;
                    case HttpConnection.HTTP_CONFLICT:
                        trialEndItem.setText("Some resource conflicts in server");
			break;

                    case HttpConnection.HTTP_INTERNAL_ERROR:
                        trialEndItem.setText("Server internal error");
			break;

                    case HttpConnection.HTTP_BAD_GATEWAY:
                        trialEndItem.setText("Bad gateway detected");
			break;

                    case HttpConnection.HTTP_GATEWAY_TIMEOUT:
                        trialEndItem.setText("Gateway time out");
                                
			break;
                    default:
                        trialEndItem.setText("Connection to server has an error");
		    }
                    // Always returns to signInForm, even when sign-in started from
                    // versionSignInForm.
                    display.setCurrent(signInForm);
                    return;
                }
            }
            catch (IOException ioe1) {
                trialEndItem.setText("We lost the connection, please try again");
                display.setCurrent(signInForm);
                return;
            }
            in = ((InputConnection) httpCon).openInputStream();

            // the server answers with the address of the update data
            while(((ch = in.read()) != -1)) {;
                // Each byte becomes one char, so the body is read as single-byte text. The whole
                // body is then opened as the address for the second request.
                newInfo += (char)ch;
            }

        } catch (SecurityException se2) {
            trialEndItem.setText("Your mobile phone security denied your request");
            display.setCurrent(signInForm);
            return;


        }
        catch (IOException ioe2) {
            trialEndItem.setText("Something wrongs while connecting to server. Please try again");
            display.setCurrent(signInForm);
            return;

        }

        // Both conditions must hold. A body of fail (length 4) or failed (length 6) stops here,
        // while a longer body that contains fail still goes on as an address.
        if(newInfo.indexOf("fail")!=-1 && newInfo.length()<=6) {
            trialEndItem.setText("User/password invalid");
            display.setCurrent(signInForm);
            return;
        }
        
        loadingForm.setTitle("Authenticated");
        loadingGauge.setLabel("Updating");
        try {
            httpCon = (HttpConnection) Connector.open(newInfo, Connector.READ, true);
            try {
            if (httpCon.getResponseCode() != HttpConnection.HTTP_OK) {
                showForm = new Form("Result");
                showForm.append("Updating failed !");
                display.setCurrent(showForm);
                return;
            }
	    }catch (IOException ioe4) {
                showForm = new Form("Result");
                showForm.append("Updating failed !");
                display.setCurrent(showForm);
                return;
	    }
	    ic = (InputConnection)httpCon;
            stream = ic.openInputStream();

	  } catch (SecurityException se) {
                showForm = new Form("Result");
                showForm.append("Your mobile phone security denied your request to update");
                display.setCurrent(showForm);


	  } catch (IOException ioe3) {
                showForm = new Form("Result");
                showForm.append("Your mobile phone security denied your request to update");
                display.setCurrent(showForm);

	  }
          try {
              // Deleting first discards the stored day record. If the delete throws, for example
              // because the store is absent, the fallback still creates the store. Since the store
              // exists afterwards, the create_RMS call below takes its existing-store branch and
              // writes no new day record.
              RecordStore.deleteRecordStore("OMAI_config");
              RecordStore.openRecordStore("OMAI_config", true);
              
          } catch (RecordStoreException rse) {
              try {
              RecordStore.openRecordStore("OMAI_config", true);
              } catch (RecordStoreException rse1) {                  
              }
          }
   
          byte[] buffer2 = new byte[80000];
          try {
              while((ch = stream.read()) != -1) {
                  buffer2[i] = (byte)ch;
                  i++;
              }
          }catch(IOException ioe) {
          }

          // The user is asked to restart because the startApp checks run only at launch.
          create_RMS();
          showForm = new Form("Updating result");
          showForm.append("Update okie, please exit and open OMAI_Karaoke again.");
          showForm.addCommand(CMD_EXIT);
          showForm.setCommandListener(this);
          display.setCurrent(showForm);
  }

    public void run() {
        authenticate();
    }

   /**
    * Runs at every launch and after an update. OMAI_ver gets a five-byte record of ones when it is
    * missing or its first record cannot be read. OMAI_config gets the current day number only when
    * no store with that name exists yet, so the first recorded day survives later launches.
    */
   public void create_RMS() {

        RecordStore rs0 = null;
        RecordStore rs1 = null;
        // days since the epoch
        long tempDate = new Date().getTime()/86400000;
        boolean db0xist = false;
        boolean db1xist = true;
        String[] recordstores = RecordStore.listRecordStores();
        byte[] buf = null;
        if(recordstores != null)
        {
            for(short i = 0; i < recordstores.length; i++)
            {
              // Matched by substring, so any store whose name contains OMAI_config counts as
              // present.
              if(recordstores[i].indexOf("OMAI_config") != -1)
              {
                    db0xist = true;
                    break;
              }
            }
        }
        try {
            // Opening with create set to false throws when the store is absent. A store that
            // exists but has no record 1 also lands in the RecordStoreException branch. Either way
            // db1xist becomes false.
            rs0 = RecordStore.openRecordStore("OMAI_ver",false);
            buf = rs0.getRecord(1);
            if(buf!=null) {
                db1xist=true;
            }
            rs0.closeRecordStore();
        }catch(RecordStoreNotFoundException q) {
            db1xist=false;
        }catch(RecordStoreException ex1) {
            db1xist=false;
        }
        if(!db1xist) {
            try {
                rs0 = RecordStore.openRecordStore("OMAI_ver",true);
                byte[] save = new byte[5] ;
                save[0] = 1;
                save[1] = 1;
                save[2] = 1;
                save[3] = 1;
                save[4] = 1;
                rs0.addRecord(save, 0, save.length);
                rs0.closeRecordStore();
                String temp = String.valueOf(save);
            }catch(RecordStoreException qb) {

            }
        }


        if(db0xist) {
            try
            {
                rs0 = RecordStore.openRecordStore("OMAI_config",true);
                buf = rs0.getRecord(1);
            }
            catch(RecordStoreException ex)
            {
            }
        }
        else
        {
            try
            {
                // store the current day number as 8 big-endian bytes
                rs0 = RecordStore.openRecordStore("OMAI_config",true);
                // Example: a clock reading of 172,800,000 ms gives day 2, stored as seven zero
                // bytes followed by 2.
                byte[] save = new byte[8];
                save[0] = (byte) (0xFF & (tempDate >> 56));
                save[1] = (byte) (0xFF & (tempDate >> 48));
                save[2] = (byte) (0xFF & (tempDate >> 40));
                save[3] = (byte) (0xFF & (tempDate >> 32));
                save[4] = (byte) (0xFF & (tempDate >> 24));
                save[5] = (byte) (0xFF & (tempDate >> 16));
                save[6] = (byte) (0xFF & (tempDate >> 8));
                save[7] = (byte) (0xFF & tempDate);
                rs0.addRecord(save, 0, save.length);
                rs0.closeRecordStore();
            }
            catch(RecordStoreException qw)
            {
            }
        }
    }
}
