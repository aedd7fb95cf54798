/*
 * Plays a playlist of MIDI songs as karaoke on a fixed 240x320 full-screen canvas. It draws two
 * lyric rows that turn green in step with the player's media time, plus a countdown to the first
 * words, the remaining time, volume bars, a scrolling title strip and a slide-in menu. A thread
 * running run() polls keys, loads the song flagged by loadPending, updates the remaining time and
 * calls drawFrame on each pass, while keyPressed and playerUpdate change the same fields from
 * other threads. nextLyricLine splits songData.lyricLines into display rows and marks each row end
 * by appending lineBreak to an entry, and drawFrame swaps topLine and bottomLine when it reaches
 * such an entry. A song change always goes closePlayer, then loadPending, then loadSong on the
 * next pass, which resets the lyric state and calls startPlayer.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable supplies the frame loop, CommandListener handles the OK button of sorryForm, and
 * PlayerListener moves to the next song when a song ends or fails.
 */
public final class LyricCanvas extends GameCanvas implements Runnable, CommandListener, PlayerListener
{

    /**
     * The screen size is fixed at 240x320 rather than taken from getWidth and getHeight, and
     * scrollOffset is set again after height so the credits start at 320 - 42 = 278.
     */
    public LyricCanvas(OMAI_Karaoke omaikaraoke)
    {
        // Passing false keeps key events flowing to keyPressed as well as to getKeyStates, so the
        // secret code and the mute key still work.
        super(false);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        skinReader = new SkinReader();
        finished = false;
        loadPending = false;
        muted = false;
        loadingLogo = skinReader.loadImage("/imgs/loading_logo.png");
        speakerIcon = skinReader.loadImage("/imgs/speaker.png");
        msgOK = new Command("OK", Command.BACK, 1);
        songIndex = 0;
        activeRow = 0;
        statusAnchor = Graphics.TOP | Graphics.LEFT;
        sungText = new String("");
        lineCount = 0;
        wordIndex = 0;
        currentY = 150;
        topLine = new String("");
        bottomLine = new String("");
        setFullScreenMode(true);
        // The GameCanvas off-screen buffer is fetched once and shared with menu, so nothing drawn
        // appears until flushGraphics.
        graphics = getGraphics();
        menu = new SkinAnimator(graphics);
        token = new String("");
        creditLines = new Vector();
        scrollOffset = 0;
        menuSelection = -1;
        playing = false;
        redrawAll = false;
        loadResult = 0;
        remainingSeconds = 0L;
        secondsPart = 0L;
        minutesPart = 0L;
        sorryForm = new Form("Thong bao");
        sorryItem = new StringItem("", "");
        creditX = 45;
        lyricRenderer = new FontRenderer();
        needsRedraw = true;
        secretCode = new String("*11993377");
        enteredCode = new String("");
        lastScrollTime = 0L;
        height = 320;
        width = 240;
        scrollOffset = height - 42;
        midlet = omaikaraoke;
        songData = new MidiReader(midlet.display);
        sorryForm.addCommand(msgOK);
        sorryForm.append(sorryItem);
        sorryForm.setCommandListener(this);
        lyricFont = smallBoldFont;
        lyricRenderer.setStyle(1, 1, 0, 0);
        token = "";
        // Splits the background label on commas into creditLines for scrollCredits. An empty piece
        // between two commas is kept as "".
        for(int i = 0; i < omaikaraoke.background.label.length(); i++)
            if(omaikaraoke.background.label.charAt(i) != ',')
                token += omaikaraoke.background.label.charAt(i);
            else
            {
                creditLines.addElement(token);
                token = "";
            }

        // token is either the empty literal assigned at each comma or a newly built string, so
        // this reference test adds the last piece only when it has text; a label ending in a comma
        // adds nothing more.
        if(token != "")
            creditLines.addElement(token);
        // After the split the credit text lives only in creditLines.
        omaikaraoke.background.label = null;
    }

    public final void paint(Graphics g1)
    {
        super.paint(g1);
    }

    public final void keyPressed(int keyCode)
    {
        // Keys typed in the order of secretCode unlock the scrolling credits
        switch(keyCode)
        {
        case KEY_NUM1:
            enteredCode += "1";
            // enteredCode is kept only while it is a prefix of secretCode. For example "*11"
            // survives, but a 3 typed next gives "*113" and clears it, and that key is lost, so a
            // new attempt must begin with another star.
            if(secretCode.indexOf(enteredCode) == -1 || secretCode.indexOf(enteredCode) != 0)
                enteredCode = "";
            break;

        case KEY_NUM3:
            enteredCode += "3";
            if(secretCode.indexOf(enteredCode) == -1 || secretCode.indexOf(enteredCode) != 0)
                enteredCode = "";
            break;

        case KEY_NUM7:
            enteredCode += "7";
            if(secretCode.indexOf(enteredCode) == -1 || secretCode.indexOf(enteredCode) != 0)
                enteredCode = "";
            break;

        case KEY_NUM9:
            enteredCode += "9";
            if(secretCode.indexOf(enteredCode) == -1 || secretCode.indexOf(enteredCode) != 0)
                enteredCode = "";
            break;

        case KEY_STAR:
            enteredCode += "*";
            if(secretCode.indexOf(enteredCode) == -1 || secretCode.indexOf(enteredCode) != 0)
                enteredCode = "";
            break;

        case KEY_POUND:
            // Muting works through the volume level, and unmuting always restores level 100
            // whatever the level was before. Before the first song starts there is no control.
            if(volumeControl == null)
                break;
            if(muted)
            {
                muted = false;
                volumeControl.setLevel(100);
            } else
            {
                muted = true;
                volumeControl.setLevel(0);
            }
            break;
        }
        // On a full match secretCode becomes empty, which makes drawFrame call scrollCredits every
        // 50 ms or more.
        if(secretCode.equals(enteredCode))
        {
            secretCode = "";
            lastScrollTime = System.currentTimeMillis();
        }
    }

    public final void keyReleased(int keyCode)
    {
    }

    public final void keyRepeated(int keyCode)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    /**
     * Starting at 1 forces at least one getKeyStates call. The loop spins until every key is up,
     * so one press acts once, and the frame loop does not draw while a key is held.
     */
    private void waitKeysReleased()
    {
        for(int keys = 1; keys != 0; keys = getKeyStates());
    }

    /**
     * Each pass sleeps frameDelay ms. The loop ends once finished is set or once another thread
     * has replaced this one in thread.
     */
    public final void run()
    {
        do
        {
            if(finished || thread != Thread.currentThread())
                break;
            // The loading screen is flushed before loadSong because opening a song can take a
            // while. The flag is cleared first, so a failed load is not retried on every pass.
            if(loadPending)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(0xffffff);
                graphics.setFont(smallBoldFont);
                graphics.drawString("Loading....", (getWidth() - smallBoldFont.stringWidth("Loading....")) / 2, 96, messageAnchor);
                graphics.drawImage(loadingLogo, (getWidth() - loadingLogo.getWidth()) / 2, 40, messageAnchor);
                flushGraphics();
                loadPending = false;
                // playlist must be set and songIndex in range before a load is flagged.
                loadSong(playlist[songIndex]);
            }
            if(playing)
            {
                keyState = getKeyStates();
                // Right and left step the menu when it is visible, and otherwise change the volume
                // by 10, but not while muted.
                if((keyState & RIGHT_PRESSED) != 0)
                {
                    waitKeysReleased();
                    if(menu.visible)
                        menuSelection = menu.nextFrame();
                    else
                    if(!muted)
                        volumeControl.setLevel(volumeControl.getLevel() + 10);
                }
                if((keyState & LEFT_PRESSED) != 0)
                {
                    waitKeysReleased();
                    if(menu.visible)
                        menuSelection = menu.previousFrame();
                    else
                    if(!muted)
                        volumeControl.setLevel(volumeControl.getLevel() - 10);
                }
                // When the menu is open and direction is 1, FIRE acts on the selected entry.
                // Otherwise it only sets direction to 1, so the first press shows the menu and
                // later presses choose.
                if((keyState & FIRE_PRESSED) != 0)
                {
                    waitKeysReleased();
                    if(menu.direction == 1)
                    {
                        if(menu.visible)
                        {
                            switch(menuSelection)
                            {
                            // Choice 0 closes the menu without touching playback. The value -1 is
                            // the same one loadSong sets when it hides the menu.
                            case 0:
                                menu.direction = -1;
                                menuSelection = 0;
                                break;

                            // Only a PREFETCHED player is resumed, which is the state rewind
                            // leaves it in after stopping.
                            case 3:
                                if(player != null && player.getState() == Player.PREFETCHED)
                                    try
                                    {
                                        player.start();
                                    }
                                    catch(MediaException _ex)
                                    {
                                        sorryItem.setText("Khong the doc media file header!");
                                        midlet.display.setCurrent(sorryForm);
                                    }
                                needsRedraw = true;
                                menu.direction = -1;
                                break;

                            // Stops and rewinds the song. The player stays stopped until choice 3.
                            case 5:
                                if(player != null && player.getState() == Player.STARTED)
                                    rewind();
                                break;

                            case 4:
                                if(player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED))
                                    nextSong();
                                break;

                            case 2:
                                if(player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED))
                                    previousSong();
                                break;

                            // playing becomes false, so run stops polling keys and drawing, but
                            // the thread keeps looping until stopThread.
                            case 1:
                                closePlayer();
                                needsRedraw = true;
                                midlet.display.setCurrent(midlet.listSong);
                                playing = false;
                                menu.visible = false;
                                break;
                            }
                        }
                    } else
                    {
                        menu.direction = 1;
                    }
                }
                // Media time and duration are in microseconds, and 0xf4240 is 1,000,000. With a
                // 200,000,000 duration and a time of 65,000,000, 135 s remain, so secondsPart is
                // 15 and minutesPart is 2.
                if(player != null && player.getState() == Player.STARTED)
                {
                    mediaTime = player.getMediaTime();
                    remainingSeconds = (player.getDuration() - mediaTime) / 0xf4240L;
                    secondsPart = remainingSeconds % 60L;
                    minutesPart = (remainingSeconds - secondsPart) / 60L;
                    // A media time of 0 means playback is at the start again, so the lyric cursor
                    // is reset and both rows are rebuilt from the first event.
                    if(mediaTime == 0L)
                    {
                        wordIndex = 0;
                        songData.lyricIndex = 0;
                        lineCount = 0;
                        topLine = nextLyricLine();
                        bottomLine = nextLyricLine();
                    }
                }
                if(songData.sectionDone)
                    repaint();
                drawFrame();
            }
            try
            {
                Thread.sleep(frameDelay);
            }
            catch(InterruptedException _ex) { }
        } while(true);
    }

    /**
     * MidiReader.open reports 1 for full memory, 2 for an unusable song and 3 for an I/O error;
     * any other value goes on to play. On an error, playing is not set, and the OK button on
     * sorryForm moves to the next song.
     */
    public final void loadSong(String locator)
    {
        redrawAll = true;
        loadResult = songData.open(locator);
        switch(loadResult)
        {
        case 1:
            sorryItem.setText("Bo nho cua dien thoai da day!");
            midlet.display.setCurrent(sorryForm);
            return;

        case 2:
            // substring(6) needs a locator of at least six characters.
            sorryItem.setText("Bai hat " + locator.substring(6) + " khong su dung duoc, vui long tai lai bai hat nay !");
            midlet.display.setCurrent(sorryForm);
            return;

        case 3:
            sorryItem.setText("Input / output error");
            midlet.display.setCurrent(sorryForm);
            return;
        }
        remainingSeconds = 0L;
        secondsPart = 0L;
        minutesPart = 0L;
        menu.visible = false;
        menuSelection = 0;
        songData.lyricIndex = 0;
        wordIndex = 0;
        lineCount = 0;
        activeRow = 0;
        sungText = "";
        // Each nextLyricLine call advances wordIndex, so these two calls give the first and second
        // display rows in order.
        topLine = nextLyricLine();
        bottomLine = nextLyricLine();
        muted = false;
        startPlayer(locator);
        needsRedraw = true;
        playing = true;
        redrawAll = true;
        menu.direction = -1;
    }

    /**
     * The lyric box is the bottom 41 px, and the rows are drawn at 283 and 299 when height is 320.
     * Centering uses textWidth, and if either row is null both rows fall back to x 0.
     */
    public final void drawFrame()
    {
        int boxTop = height - 41;
        int topRowY = height - 37;
        int bottomRowY = height - 21;
        String status = new String("");
        int topX;
        int bottomX;
        try
        {
            topX = (width - textWidth(topLine)) / 2;
            bottomX = (width - textWidth(bottomLine)) / 2;
        }
        catch(NullPointerException _ex)
        {
            topX = 0;
            bottomX = 0;
        }
        // redrawAll is set by loadSong and after the menu has been drawn, so the border and
        // speaker icon are repainted only then.
        if(redrawAll)
        {
            drawBorder();
            graphics.drawImage(speakerIcon, width - (34 + speakerIcon.getWidth() + 5), 6, messageAnchor);
            redrawAll = false;
        }
        graphics.setColor(0xffff00);
        graphics.setFont(lyricFont);
        midlet.background.paint(graphics, messageAnchor);
        // The strip starts at x 28 and is 20 px high. With a 16 px icon it is 240 - 85 = 155 px
        // wide. Clipping to it keeps the scrolling credit text inside the black strip.
        graphics.setClip(28, 5, width - (34 + speakerIcon.getWidth() + 35), 20);
        graphics.setColor(0);
        graphics.fillRect(28, 5, width - (34 + speakerIcon.getWidth() + 35), 20);
        drawCredits();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(5, 5, 28, 20);
        graphics.setColor(0xffff00);
        // Seconds below 10 get a leading zero, so 2 min 5 s shows as "2:05".
        if(secondsPart >= 10L)
            graphics.drawString(minutesPart + ":" + secondsPart, 7, 7, messageAnchor);
        else
            graphics.drawString(minutesPart + ":0" + secondsPart, 7, 7, messageAnchor);
        if(player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED))
            drawVolume(volumeControl.getLevel());
        // Before the first event, both rows are shown with the title. In the last 2.5 s a
        // countdown digit is put before the top row. At 1.2 s left the j3 = 1 test (under 500,000)
        // fails and the j3 = 2 test (under 1,500,000) passes, giving "1 ".
        if(mediaTime < songData.eventTimes[songData.lyricIndex] && songData.lyricIndex == 0)
        {
            if(activeRow != 0)
                swapLines();
            graphics.setColor(0);
            graphics.fillRect(4, boxTop, width - 8, 37);
            graphics.setColor(0xffffff);
            lyricRenderer.drawString(graphics, topX, topRowY, topLine);
            lyricRenderer.drawString(graphics, bottomX, bottomRowY, bottomLine);
            for(int j3 = 1; j3 < 4; j3++)
            {
                if(songData.eventTimes[0] - mediaTime < j3 * 1000000 - 500000)
                {
                    graphics.setColor(0);
                    graphics.fillRect(4, boxTop, width - 8, 37);
                    graphics.setColor(0xffffff);
                    lyricRenderer.drawString(graphics, topX, topRowY, (j3 - 1) + " " + topLine);
                    lyricRenderer.drawString(graphics, bottomX, bottomRowY, bottomLine);
                    break;
                }
            }

            drawTitle(45);
        } else
        if(songData.lyricIndex > 1 && (songData.lyricIndex < songData.lyricCount - 1 & songData.eventTimes[songData.lyricIndex] - songData.eventTimes[songData.lyricIndex - 1] >= 0x7a1200L))
        {
            if(mediaTime > songData.eventTimes[songData.lyricIndex - 1])
                status = "Playing music";
            if(activeRow != 0)
                swapLines();
            for(int k3 = 1; k3 < 4; k3++)
            {
                if(songData.eventTimes[songData.lyricIndex] - mediaTime < k3 * 1000000 - 500000)
                {
                    graphics.setColor(0);
                    graphics.fillRect(4, boxTop, width - 8, 37);
                    graphics.setColor(0xffffff);
                    lyricRenderer.drawString(graphics, topX, topRowY, (k3 - 1) + " " + topLine);
                    lyricRenderer.drawString(graphics, bottomX, bottomRowY, bottomLine);
                    status = "";
                    break;
                }
            }

            if(status != "")
            {
                graphics.setColor(0);
                graphics.fillRect(4, boxTop, width - 8, 37);
                graphics.setColor(0xffffff);
                graphics.drawString(status, (width - lyricFont.stringWidth(status)) / 2, bottomRowY, statusAnchor);
            }
        }
        // One due event is consumed per frame. Its text is overdrawn in green where the
        // already-sung part of the row ends, and then lyricIndex advances.
        if(songData.lyricIndex < songData.lyricCount && mediaTime >= songData.eventTimes[songData.lyricIndex])
        {
            // needsRedraw is set after a row changes, so both rows are repainted in white once
            // before the green overlay starts.
            if(needsRedraw)
            {
                graphics.setColor(0);
                graphics.fillRect(4, boxTop, width - 8, 37);
                graphics.setColor(0xffffff);
                lyricRenderer.drawString(graphics, topX, topRowY, topLine);
                lyricRenderer.drawString(graphics, bottomX, bottomRowY, bottomLine);
                needsRedraw = false;
            }
            graphics.setColor(65280);
            if(activeRow == 0)
            {
                currentY = topRowY;
                // The overlay starts at the row's x plus the width of sungText under the same 8 px
                // per character estimate. For example, a sungText of "Hello " moves it 48 px
                // right.
                lyricRenderer.drawString(graphics, topX + textWidth(sungText), currentY, skinReader.stripCarriageReturns(songData.lyricLines[songData.lyricIndex]));
            } else
            {
                currentY = bottomRowY;
                lyricRenderer.drawString(graphics, bottomX + textWidth(sungText), currentY, skinReader.stripCarriageReturns(songData.lyricLines[songData.lyricIndex]));
            }
            songData.lyricIndex++;
            sungText += songData.lyricLines[songData.lyricIndex - 1];
            // An event holding lineBreak ends the active row. That row is refilled with the next
            // display row while singing moves to the other row, so the two rows take turns.
            if(songData.lyricLines[songData.lyricIndex - 1].indexOf(lineBreak) != -1)
            {
                sungText = "";
                lineCount++;
                switch(activeRow)
                {
                case 0:
                    topLine = nextLyricLine();
                    activeRow = 1;
                    break;

                case 1:
                    bottomLine = nextLyricLine();
                    activeRow = 0;
                    break;
                }
                needsRedraw = true;
            }
        }
        if(muted)
        {
            graphics.setColor(0xffff00);
            graphics.drawString("Muting", width - lyricFont.stringWidth("Muting") - 6, height - 63, messageAnchor);
        }
        // The credit scroll advances at most once every 50 ms, whatever the frame rate.
        if(secretCode.equals("") && System.currentTimeMillis() - lastScrollTime >= 50L)
        {
            scrollCredits();
            lastScrollTime = System.currentTimeMillis();
        }
        // While menu.offsetY is above -40 the skin is drawn over the frame, and redrawAll makes
        // the next frame repaint the border it covered.
        if(menu.offsetY > -40)
        {
            menu.drawSkin();
            redrawAll = true;
        }
        flushGraphics();
    }

    /**
     * swapLines moves the bottom row to the top and empties the bottom, so after an intro or a gap
     * the next phrase starts on the top row.
     */
    private void swapLines()
    {
        if(activeRow == 0)
            return;
        topLine = bottomLine;
        bottomLine = "";
        activeRow = 0;
    }

    /**
     * Every character counts as 8 px whatever the font, so "Hello" is 40.
     */
    private int textWidth(String text)
    {
        return text.length() * 8;
    }

    /**
     * The player reads songData.input, which songData.open prepared, and it is realized,
     * prefetched and started in that order before the volume control is fetched. On a media or I/O
     * error, or when memory runs out, the message is set, any player is closed and sorryForm is
     * shown.
     */
    public final void startPlayer(String locator)
    {
        try
        {
            player = null;
            player = Manager.createPlayer(songData.input, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(100);
            return;
        }
        catch(MediaException _ex)
        {
            sorryItem.setText("Khong the doc media file header!");
        }
        catch(IOException _ex)
        {
            sorryItem.setText("Input / output error!");
        }
        catch(OutOfMemoryError _ex)
        {
            sorryItem.setText("Bo nho trong may dien thoai da day !");
        }
        if(player != null)
            player.close();
        midlet.display.setCurrent(sorryForm);
    }

    /**
     * The next run pass loads playlist[0].
     */
    public final void resetToFirst()
    {
        songIndex = 0;
        loadPending = true;
    }

    /**
     * Only a started or prefetched player is stopped, deallocated and closed; a player in any
     * other state is left as it is.
     */
    public final void closePlayer()
    {
        if(player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED))
        {
            try
            {
                player.stop();
            }
            catch(MediaException _ex) { }
            player.deallocate();
            player.close();
        }
    }

    /**
     * Past the last song the index steps back and the song list is shown. With three songs at
     * index 2, it rises to 3, fails the test against 2, and goes back to 2.
     */
    public final void nextSong()
    {
        songIndex++;
        if(songIndex <= playlist.length - 1)
        {
            closePlayer();
            loadPending = true;
        } else
        {
            songIndex--;
            closePlayer();
            midlet.display.setCurrent(midlet.listSong);
            playing = false;
            menu.visible = false;
        }
    }

    /**
     * At the first song nothing happens and the current song keeps playing.
     */
    public final void previousSong()
    {
        songIndex--;
        if(songIndex >= 0)
        {
            closePlayer();
            loadPending = true;
        } else
        {
            songIndex++;
        }
    }

    // Collects lyric words into one display line that fits the screen width
    private String nextLyricLine()
    {
        // At 8 px per character, 240 - 12 = 228 allows 28 characters, since 28 * 8 = 224 fits and
        // 29 * 8 = 232 does not.
        int maxWidth = width - 12;
        String nextLine = new String("");
        // wordIndex is the first event not yet placed in a row. Each return leaves it after the
        // last event used, so the next call continues from there.
        int loopIndex = wordIndex;
        do
        {
            if(loopIndex >= songData.lyricCount)
                break;
            // An entry that already ends a line closes the row if it fits.
            if(songData.lyricLines[loopIndex].indexOf(lineBreak) != -1 && textWidth(nextLine + songData.lyricLines[loopIndex]) <= maxWidth)
            {
                wordIndex = loopIndex + 1;
                return nextLine + skinReader.stripCarriageReturns(songData.lyricLines[loopIndex]);
            }
            if(textWidth(nextLine + songData.lyricLines[loopIndex]) <= maxWidth)
            {
                // An entry containing a space counts as a whole word. It is appended and the loop
                // goes on to the next entry.
                if(songData.lyricLines[loopIndex].indexOf(" ") != -1)
                {
                    nextLine += songData.lyricLines[loopIndex];
                    loopIndex++;
                } else
                {
                    // Entries without a space are syllables. They are joined with the following
                    // entries up to one holding a space, comma, period or lineBreak, so a word is
                    // never split across rows. A null entry, past the last lyric, stops the
                    // lookahead and ends the word at the entry before it.
                    String tempStr = nextLine + songData.lyricLines[loopIndex];
                    int idx;
                    for(idx = loopIndex + 1; idx < songData.lyricLines.length; idx++)
                    {
                        if(songData.lyricLines[idx] == null)
                        {
                            idx--;
                            break;
                        }
                        tempStr += songData.lyricLines[idx];
                        if(songData.lyricLines[idx].indexOf(" ") != -1 || songData.lyricLines[idx].indexOf(",") != -1 || songData.lyricLines[idx].indexOf(".") != -1 || songData.lyricLines[idx].indexOf(lineBreak) != -1)
                            break;
                    }

                    // If the joined word does not fit, the line ends before it. lineBreak is
                    // appended to the preceding event inside songData.lyricLines itself, so
                    // drawFrame also flips rows at that event. On an empty line the word is kept.
                    if(textWidth(tempStr) >= maxWidth && nextLine.length() != 0)
                    {
                        wordIndex = loopIndex;
                        songData.lyricLines[loopIndex - 1] += lineBreak;
                        return skinReader.stripCarriageReturns(nextLine);
                    }
                    nextLine = tempStr;
                    // After a joined word the row always ends. lineBreak is added to its last
                    // entry unless that entry already holds a period, comma or lineBreak.
                    wordIndex = idx + 1;
                    if(songData.lyricLines[idx] != null && songData.lyricLines[idx].indexOf(".") == -1 && songData.lyricLines[idx].indexOf(",") == -1 && songData.lyricLines[idx].indexOf(lineBreak) == -1)
                        songData.lyricLines[idx] += lineBreak;
                    return skinReader.stripCarriageReturns(nextLine);
                }
            } else
            {
                // A whole word that does not fit ends the line the same way, by marking the
                // previous event. An event too wide even for an empty line is its line alone.
                if(nextLine.length() == 0)
                    nextLine = skinReader.stripCarriageReturns(songData.lyricLines[loopIndex++]);
                songData.lyricLines[loopIndex - 1] += lineBreak;
                wordIndex = loopIndex;
                return nextLine;
            }
        } while(true);
        // Reached only when the events run out. The row keeps what was gathered, which may be "".
        wordIndex = loopIndex;
        return nextLine;
    }

    /**
     * The title is split on spaces into wordCount = spaces + 1 words, so two spaces in a row make
     * an empty word. The words are wrapped in wrapFont to width - 10, which is 230 px, and each
     * line is centered.
     */
    public final void drawTitle(int top)
    {
        byte currentWord = 0;
        byte linesDrawn = 0;
        byte wordCount = 1;
        int y = top;
        graphics.setColor(0xffff00);
        for(short i = 0; i < songData.title.length(); i++)
            if(songData.title.charAt(i) == ' ')
                wordCount++;

        String wordList[] = new String[wordCount];
        wordList[currentWord] = new String("");
        for(short i = 0; i < songData.title.length(); i++)
            if(songData.title.charAt(i) == ' ')
            {
                currentWord++;
                if(currentWord < wordList.length)
                    wordList[currentWord] = new String("");
            } else
            {
                wordList[currentWord] += songData.title.charAt(i);
            }

        String outStr = new String("");
        graphics.setFont(wrapFont);
        for(short word = 0; word < wordList.length; word++)
        {
            outStr += wordList[word] + " ";
            // Words keep collecting while the next word still fits. The last word never triggers a
            // draw inside the loop and is left for the final draw.
            if(word >= wordList.length - 1 || wrapFont.stringWidth(outStr + wordList[word + 1]) <= width - 10)
                continue;
            // Each wrapped line moves down by linesDrawn line heights plus 3, so the step grows.
            // Starting at 45 with a 20 px font, lines land at 48, 71 and 114.
            y += linesDrawn * wrapFont.getHeight() + 3;
            graphics.drawString(outStr, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            outStr = "";
            linesDrawn++;
        }

        if(outStr != "")
        {
            // The leftover words go below, using the same step rule as the wrapped lines.
            int y1 = y + (linesDrawn * wrapFont.getHeight() + 3);
            graphics.drawString(outStr, width / 2, y1, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setFont(lyricFont);
    }

    /**
     * The only command is OK on sorryForm. It returns to this canvas and moves to the next song,
     * so after a failed song the playlist continues.
     */
    public final void commandAction(Command command, Displayable displayable1)
    {
        if(command == msgOK)
        {
            midlet.display.setCurrent(this);
            nextSong();
        }
    }

    /**
     * A bar lights when its index is at most level / 20. At level 50 that is 2, so bars 0 to 2 are
     * lit, and even at level 0 bar 0 stays lit. Bar i is 4 + 2i px tall and all bars end at y 18,
     * so they rise left to right.
     */
    private void drawVolume(int level)
    {
        for(byte bar = 0; bar < 5; bar++)
        {
            if(bar <= level / 20)
                graphics.setColor(51774);
            else
                graphics.setColor(0xffffff);
            graphics.fillRect(width - 34 + bar * 6, 14 - bar * 2, 3, 4 + bar * 2);
        }

    }

    /**
     * The text moves 1 px left per frame. Once its right end passes x 33, it restarts just left of
     * the speaker icon.
     */
    private void drawCredits()
    {
        graphics.setColor(8370682);
        graphics.drawString(songData.title + " Songbird Co.,Ltd. http://songbird.example", creditX, 7, messageAnchor);
        creditX--;
        if(creditX <= 33 - smallBoldFont.stringWidth(songData.title + " Songbird Co.,Ltd. http://songbird.example"))
            creditX = width - (34 + speakerIcon.getWidth() + 7);
    }

    /**
     * Clears everything above the lyric box and draws the frames around the box and the whole
     * screen.
     */
    private void drawBorder()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height - 42);
        graphics.drawRect(2, height - 43, width - 5, 40);
        graphics.drawRect(1, height - 44, width - 3, 42);
        graphics.setColor(752341);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setColor(0xffffff);
        graphics.drawRect(3, height - 42, width - 7, 38);
        graphics.drawRect(3, 3, width - 7, height - 51);
        graphics.drawLine(3, 30, width - 5, 27);
        graphics.setColor(752341);
        graphics.drawLine(0, height - 45, width, height - 45);
    }

    public final void stopThread()
    {
        // run() checks finished, and that it is still the thread held, at the top of each pass
        // and then exits.
        finished = true;
        thread = null;
    }

    public final void startThread()
    {
        finished = false;
        // A thread still held was not stopped and is running already.
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Runs when the canvas becomes visible. It restarts the frame loop and the background.
     */
    public final void showNotify()
    {
        startThread();
        midlet.background.start();
    }

    // Stops a started or paused song and rewinds it, the lyrics and the volume to the start.
    private void rewind()
    {
        // mediaTime is zeroed here as well, because run reads the time only from a started player,
        // so drawFrame shows the intro until playback resumes. The volume goes back to 100 only if
        // the song was muted; otherwise the level is kept.
        if(player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED))
            try
            {
                player.stop();
                player.setMediaTime(0L);
                mediaTime = 0L;
                wordIndex = 0;
                songData.lyricIndex = 0;
                lineCount = 0;
                sungText = "";
                topLine = nextLyricLine();
                bottomLine = nextLyricLine();
                activeRow = 0;
                if(muted)
                    volumeControl.setLevel(100);
                muted = false;
                volumeControl.setMute(false);
                needsRedraw = true;
            }
            catch(MediaException _ex) { }
    }

    /**
     * Hiding the canvas rewinds the song, so when it is shown again the song waits at the start
     * for menu choice 3. If finished was already set, the midlet is destroyed; the loop is stopped
     * in either case.
     */
    public final void hideNotify()
    {
        rewind();
        midlet.background.stop();
        if(finished)
        {
            midlet.notifyDestroyed();
            midlet.destroyApp(false);
        }
        stopThread();
    }

    // Scrolls the credit lines upwards; restores the secret code when done
    public final void scrollCredits()
    {
        Font yellowFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        Font grayFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        byte colorIndex = 0;
        // Rows start at scrollOffset 278 and rise 1 px per call. The reset comes below -124, which
        // takes 403 calls, so with 50 ms between calls one scroll lasts at least about 20 s.
        graphics.setClip(4, 21, 168, 139);
        for(int row = 0; row < 9; row++)
        {
            switch(colorIndex)
            {
            case 1:
            case 0:
                graphics.setColor(0xcccccc);
                graphics.setFont(grayFont);
                break;

            case 2:
                graphics.setColor(0xffff00);
                graphics.setFont(yellowFont);
                break;
            }
            colorIndex++;
            if(colorIndex > 2)
                colorIndex = 0;
            // Needs at least nine entries in creditLines. Rows are 16 px apart and are coloured
            // gray, gray, yellow in turn.
            graphics.drawString(creditLines.elementAt(row).toString(), 88, 16 * row + scrollOffset, Graphics.HCENTER | Graphics.TOP);
        }

        scrollOffset--;
        if(scrollOffset < -124)
        {
            scrollOffset = height - 42;
            // Restoring secretCode stops the scroll in drawFrame and makes the key sequence work
            // again.
            secretCode = "*11993377";
            enteredCode = "";
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Called on the player's thread while run is also working. The end of a song or a player error
     * moves to the next song, which at the last song returns to the list.
     */
    public final void playerUpdate(Player source, String event, Object eventData)
    {
        if(event == END_OF_MEDIA || event == ERROR)
            nextSong();
    }

    private Font lyricFont;
    private Font wrapFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font smallBoldFont;
    private int width;
    private int height;
    /**
     * The sleep between frame-loop passes, in ms.
     */
    private int frameDelay = 1;
    private int keyState = 0;
    private int messageAnchor = Graphics.TOP | Graphics.LEFT;
    private OMAI_Karaoke midlet;
    private SkinReader skinReader;
    public boolean finished;
    public boolean loadPending;
    private boolean muted;
    public Player player;
    private VolumeControl volumeControl;
    /**
     * Player time in microseconds, updated only while the player is started.
     */
    private long mediaTime;
    public String playlist[];
    private Image loadingLogo;
    private Image speakerIcon;
    private Command msgOK;
    public int songIndex;
    /**
     * Carriage return (char 13) marks the end of a display row within a lyric entry.
     */
    private static char lineBreak = 13;
    /**
     * 0 while the top row is being sung, 1 while the bottom row is.
     */
    public byte activeRow;
    public int statusAnchor;
    public int lineCount;
    public int wordIndex;
    public int currentY;
    /**
     * The entry chosen in the menu, as returned by nextFrame and previousFrame.
     */
    private int menuSelection;
    private boolean playing;
    private boolean redrawAll;
    private byte loadResult;
    private long remainingSeconds;
    private long secondsPart;
    private long minutesPart;
    /**
     * The current x of the credit strip text, which drops by 1 each frame.
     */
    private int creditX;
    private FontRenderer lyricRenderer;
    public boolean needsRedraw;
    /**
     * Empty while the credits scroll, which is the condition drawFrame tests.
     */
    public String secretCode;
    private String enteredCode;
    private long lastScrollTime;
    public String token;
    public Vector creditLines;
    /**
     * The y of the first credit row, moving from 278 down to -125.
     */
    public int scrollOffset;
    public Thread thread;
    public MidiReader songData;
    private Form sorryForm;
    private StringItem sorryItem;
    public Graphics graphics;
    public SkinAnimator menu;
    /**
     * The events already sung on the active row since the last row change; its width places the
     * green overlay.
     */
    public String sungText;
    public String topLine;
    public String bottomLine;
}
