/*
 * Holds a background image loaded once at construction and drawn by paint at offset 4,26 from the
 * top left. start creates a thread only when none is held, and stop just drops the reference; run
 * is empty, so a started thread ends at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Runnable
{
  private Thread thread;
  private Image background;

  public  byte
        state = 0;
  public  String  label = new String("");
  private int     anchor = Graphics.TOP | Graphics.LEFT;


  public SplashScreen(int time,int background_type,String label)
  {
    try
    {
      background = Image.createImage("/imgs/bg.png");
    }
    catch(Exception e)
    {
    }

  }


  public final void stop( )
  {
    thread = null;
  }

  public final void start()
  {
    // A thread still held was not stopped and is started already.
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }


  public final void paint(Graphics g,int time)
  {
    g.drawImage(background,4,26,anchor);
  }


  public final void run()
  {
  }

}
