/*
 * Talks to a song service over HTTP. requestDownload sends a song locator marked as downloading
 * and reads the whole reply into responseText. When that reply holds a URL, it splits the reply
 * into one name, URL and size and builds a single-entry selection list with an icon.
 * confirmDownload sends the same locator marked as downloaded and hands back the reply text. Both
 * calls share the connection, input and responseText fields, so each call overwrites what the one
 * before left.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SongDownloader
{

  private InputStream			input;
	private static String		serviceUrl = new String("http://www.songservice.example/servlet/downloadSong?");
  private String					responseText = new String("");
  public  String          songNames[]=new String[0],
                          songUrls[]=new String[0],
                          songSizes[]=new String[0];
  public  List            songListView;
	public	Connection    connection;
  private Image           icons[];
  private static SkinReader imageLoader = new SkinReader();


	public final String requestDownload(String locator)
  {
    String HTTPURL = new StringBuffer()
                          .append(serviceUrl)
                          .append("songID=")
                          .append(locator)
                          .append("&downloadStatus=downloading")
                          .toString();
    HttpConnection	httpConnection = null;

    try
    {
			try
      {
        // The third argument asks for timeout exceptions; a SecurityException from opening is also
        // reported as "1".
        connection = Connector.open( HTTPURL, Connector.READ, true);
        httpConnection = (HttpConnection)connection;
      }
      catch (IOException x)
      {
				return "1";
      }
      catch (SecurityException x)
      {
        return "1";
			}

      int httpRC;

      if ((httpRC=httpConnection.getResponseCode()) != HttpConnection.HTTP_OK)
			{
        // Request failed
        connection.close();
        return "1";
      }

      input = httpConnection.openInputStream();

      int ch=0;
      if (input == null)
        return "1";
      responseText="";
      // Each byte becomes one char with no charset decoding, so only single-byte text comes
      // through unchanged.
      while((ch=input.read()) != -1)
        responseText += (char)ch;
      input.close();
  	  // Close the connection once its stream is read: on some hosts closing it closes the stream.
      try
      {
        connection.close();
      }
      catch (java.io.IOException e)
      {
      }
		}
    catch (IOException e)
    {
      return "1";
    }

    if (responseText.indexOf("http://") == -1)
      return responseText;

    parseSongList(responseText);
    // parseSongList leaves one entry, so icons gets one slot holding the note image.
    icons = new Image[songNames.length];
    icons[0] = imageLoader.loadImage("/imgs/note.png");
    for (int a=1; a<songNames.length; a++)
      icons[a] = icons[0];
    // EXCLUSIVE lets the user pick exactly one song.
    songListView = new List(".::Songs list::.",Choice.EXCLUSIVE,songNames,icons);

    return "0";
  }



	public final  String confirmDownload(String locator)
  {
    String HTTPURL = new StringBuffer()
                          .append(serviceUrl)
                          .append("songID=")
                          .append(locator)
                          .append("&downloadStatus=downloadedOK")
                          .toString();
    HttpConnection	httpConnection = null;

    try
    {
      connection = Connector.open( HTTPURL, Connector.READ, true);
      httpConnection =(HttpConnection)connection;

      int httpRC;
      if ((httpRC=httpConnection.getResponseCode()) != HttpConnection.HTTP_OK)
      {
        connection.close();
        // A non-200 status comes back as a message naming the code, not as "1".
        return "HTTP connection response code is" + httpRC;
      }

      input = httpConnection.openInputStream();
      if (input == null)
      {
        connection.close();
        return "Input data is null !";
      }
      int ch=0;
      responseText="";
      while((ch=input.read()) != -1)
        responseText += (char)ch;
      input.close();
    }
    catch (IOException e) {}
		catch (Exception e) {}

    // Runs after success and after a caught exception alike; any error while closing is ignored,
    // and responseText is returned as it stands.
    try
    {
      httpConnection.close( );
      connection.close( );
    }
    catch (Exception f) {}

    return responseText;
  }




  /**
   * Splits a reply of the form name;url;size into the first entry of the three arrays. Text after
   * a third ';' is ignored, and missing fields stay null. "Song;http://host/song.mid;260" gives
   * name "Song", url "http://host/song.mid" and size "260".
   */
  private void parseSongList(String response )
  {
    try
    {
      // c counts the fields started so far, and field c lives in list[c-1]; a third ';' makes c 4
      // and ends the scan.
      int c = 1;

      String[] list = new String[3];
      songNames = new String[c];
      songNames[0] = "";
      songUrls = new String[c];
      songUrls[0] = "";
      list[0] = "";
      songSizes = new String[c];
      songSizes[0] = "";

      // Split the response on ';' delimiters (at most three fields)..
      for (int i = 0; i < response.length(); i++)
      {
        if (response.charAt(i) == ';')
        {
          if (++c > 3)
            break;
          list[c-1] = "";
        }
        else
          list[c-1] += response.charAt(i);
      }

      songNames[0] = list[0];
      songUrls[0] = list[1];
      songSizes[0] = list[2];

    } // Try...
    catch(Exception e){}

  } // Parse song list..

} // Class SongDownloader..
