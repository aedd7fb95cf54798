/*
 * Builds the song-selection lists. loadSongList merges songs named in the midlet's application
 * properties with record stores into parallel arrays of display names and locators. It sorts them
 * by lowercase name and wraps them in a multi-select list with a shared icon. loadStoreList lists
 * only record store names, sorted, with no icons. nameList and locatorList stay index-aligned
 * after sorting, so a selected index maps to its locator.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class SongList
{

  public  int     songCount,
                  storeCount,
                  totalCount;
  public  String  names[],
                  nameList[],
                  locators[],
                  locatorList[];
  private String  storeNames[];
  private String  currentName = new String("");
	private int     titleEnd = 0;
	public  List    songListView,
                  storeListView;
	private OMAI_Karaoke  midlet;
  public  Image   noteIcons[];
  private SkinReader	imageLoader = new SkinReader();


	public	SongList(){}

  public	SongList(OMAI_Karaoke midlet)
  {
    this.midlet = midlet;
  }


  public final void loadSongList()
  {
    int loop = 0;

    // Identify how many stored songs and how information is going to be displayed..
    songCount = Integer.valueOf( midlet.getAppProperty( "SongCount" ));
    // Stores are counted before filtering, so totalCount bounds the store loop below, while loop
    // counts only the entries kept.
    if (RecordStore.listRecordStores() != null)
      storeCount = RecordStore.listRecordStores().length;
    else
      storeCount = 0;
    totalCount = storeCount + songCount;

    // With nothing to list, the method returns before touching the arrays, so lists from an
    // earlier call remain.
    if (totalCount == 0)
      return;

    names = new String[500];
    locators = new String[500];

    // Parse locators into list for song selection
    for (int a=0; a<songCount; a++)
    {
      currentName = midlet.getAppProperty( "Song-" + (a+1));
      locators[loop]=currentName;
      if (currentName.indexOf(".")!=-1)
        titleEnd = currentName.indexOf(".");
      else
        titleEnd = currentName.length();
      currentName = currentName.substring(currentName.indexOf("//")+2,titleEnd);
      names[loop]=currentName;
      loop++;
    }

    storeNames = RecordStore.listRecordStores();

    // Add stored songs to song list
    for(int x=songCount; x<totalCount; x++)
    {
      // Stores whose name contains this prefix are left out.
      if (storeNames[x-songCount].indexOf("OMAI_") == -1)
      {
        names[loop] = storeNames[x-songCount];
        locators[loop] = "rms://" + names[loop];
        loop++;
      }
    }

    // Build sorting array
    nameList = new String[loop];
    locatorList = new String[loop];
    for (int cx=0; cx<loop; cx++)
    {
      // Names are shown lowercased; their original case is not kept.
      nameList[cx] = names[cx].toLowerCase();
      locatorList[cx] = locators[cx];
    }
    // Sort by name
    for(int x=0; x<loop; x++)
    {
      for(int y=x; y<loop; y++)
      {
        // Each pass leaves the smallest remaining name at x, and the locator is swapped in the
        // same step so the indices stay paired.
        if (nameList[x].compareTo(nameList[y]) > 0)
        {
          String temp = nameList[x];
          nameList[x] = nameList[y];
          nameList[y] = temp;

          temp = locatorList[x];
          locatorList[x] = locatorList[y];
          locatorList[y] = temp;
        }
      }
    }
    // The 500-slot work arrays are dropped once copied.
    names = null;
    locators = null;

    noteIcons = new Image[loop];
    // One image is loaded and shared by every entry, if there is one.
    if (loop > 0)
      noteIcons[0] = imageLoader.loadImage("/imgs/note.png");
    for (int cx=1; cx< loop; cx++)
      noteIcons[cx] = noteIcons[0];
    songListView = new List(".::Songs list::.",Choice.MULTIPLE,nameList,noteIcons);
  }


  public final void loadStoreList()
  {
    int     listItems=0;
    String  temp="";

    try {storeNames = RecordStore.listRecordStores();
         if (storeNames != null)
           for (int gx=0; gx<storeNames.length; gx++)
             if (!storeNames[gx].startsWith("OMAI_"))
               listItems++;
        }
    catch (NullPointerException e) {}

    // A list is built when a store exists; with none storeListView is null.
    if ((storeNames != null) && (storeNames.length > 0))
    {
      String[] nameList= new String[listItems];
      for (int a=0, b=0; a<storeNames.length; a++)
        if (!storeNames[a].startsWith("OMAI_"))
          nameList[b++] = storeNames[a];

      // When every store carries the prefix, the array is empty and no list is built.
      if (nameList.length > 0)
      {
        // Case-sensitive, unlike loadSongList, so uppercase names sort before lowercase ones.
        for (int i=0; i<nameList.length; i++)
          for (int j=i; j<nameList.length; j++)
            if ((nameList[i] != null) && (nameList[j] != null))
              if (nameList[i].compareTo(nameList[j])>0)
              {
                temp = nameList[i];
                nameList[i] = nameList[j];
                nameList[j] = temp;
              }
        try{
          storeListView = new List(".::Songs list::.",Choice.MULTIPLE,nameList,null);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      else
        storeListView=null;
    }
    else
      storeListView=null;
  }


} // Class SongList..
