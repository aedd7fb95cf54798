import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads a standard MIDI file's header and its first two track chunks. It collects a title, lyric
 * lines, and each lyric's time in microseconds from the start of the second track.
 */
public final class MidiReader
{

  /**
   * Status bytes of channel messages. Each kind covers 16 values, one per channel, so 0x93 is Note
   * On on channel 3, and events are classed by range.
   */
  public static int noteOffStatus        = 0x80,
                    noteOnStatus         = 0x90,
                    polyPressureStatus   = 0xA0,
                    controlChangeStatus  = 0xB0,
                    programChangeStatus  = 0xC0,
                    channelPressureStatus= 0xD0,
                    pitchBendStatus      = 0xE0,
                    systemStatus         = 0xF0;
  /**
   * parseState 0 means delta-time bytes are being read, and 1 means the next byte starts an event.
   * runningStatus keeps the last status byte so events that omit it can still be decoded.
   */
  public  int parseState  = 0,
              runningStatus = 0,
              dataByte = -1;
  public  short  mappedChars[],
                 sourceChars[];
  public  boolean   endOfTrack = false;
  /**
   * deltaTicks collects the current variable-length delta. elapsedTime holds the microseconds
   * converted by accumulateTime. segmentTicks counts the first track's ticks since its last tempo
   * event.
   */
  public  long      deltaTicks = 0,
                    elapsedTime = 0,
                    segmentTicks = 0;
  public  int       ticksPerQuarter = 0,
                    microsecondsPerQuarter = 500000,
                    lastByte,
                    tempoCount=0;
  public  boolean   sectionDone = false;
  public  long[]    eventTimes;
  public  String[]  lyricLines;
  public  int       lyricCount = 0,
                    lyricIndex = 0;
  /**
   * Tempo map: tempoValues holds microseconds per quarter note, and tempoRemainingTicks
   * holds how many ticks that tempo lasts, with -1 meaning it lasts to the end. tempoScanStart is
   * the first entry accumulateTime still has to consume.
   */
  private int       tempoScanStart = 0,
                    tempoValues[];
  private long      tempoRemainingTicks[];
  public  String    title = new String("Untitled");
  public  InputStream input = null;
  private static char	lineSeparator = 13;		// Carriage return
  private static	char	lineFeed = 10;		// Line feed
  public  byte    recordData[];


  public MidiReader(Display display)
  {
    // mappedChars and sourceChars are parallel: a byte equal to sourceChars[i] is replaced by
    // mappedChars[i]. Both must keep exactly 68 entries, since mapChar loops to 68.
    mappedChars = new short[]{229, 240,  68, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144,
                              145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
                              164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 224, 225, 226, 227, 228, 126, 230,
                              231, 232, 233, 234, 235, 236, 237, 238, 239, 127, 128};

    sourceChars = new short[]{173, 174, 167, 183, 185, 169, 202, 199, 200, 201, 203, 168, 190, 187, 188, 189, 198, 208, 204, 206,
                            207, 209, 170, 213, 210, 211, 212, 214, 221, 215, 216, 220, 222, 227, 223, 225, 226, 228, 171, 232,
                            229, 230, 231, 233, 172, 237, 234, 235, 236, 238, 243, 239, 241, 242, 244, 184, 248, 245, 246, 247,
                            249, 253, 250, 251, 252, 254, 181, 182};

  }


  public final byte open(String fileName)
  {
    // Lyrics are capped by the smaller of the two tables, so at most 1000 lines are kept.
    eventTimes = new long[1000];
    lyricLines = new String[10000];
    tempoValues = new int[100];
    tempoRemainingTicks = new long[100];

    lyricCount = 0;
    elapsedTime = 0;
    tempoScanStart = 0;
    lyricIndex = 0;
    tempoCount=0;
    endOfTrack = false;
    parseState = 0;
    sectionDone = false;
    title = "Untitled";

    // Close check ***************************************************************************/
    try
    {
      if (input != null)
        input.close();
    }
    catch (IOException e)
    {
    }

    // Open midi file    *********************************************************************/
    try
    {
      if (fileName.startsWith("jar://"))
      {
        input = getClass().getResourceAsStream(fileName.substring(5));
        if (input == null)
          return 2;
      }
      else
      {
			  RecordStore  store = null;
				try
        {
          store         = RecordStore.openRecordStore(fileName.substring(6),false);
          recordData    = store.getRecord(1);
          store.closeRecordStore();
        }
				catch (RecordStoreException e)
        {
          try {if (store != null) store.closeRecordStore();} catch (RecordStoreException e1) {}
          return 2;
        }
        input = new ByteArrayInputStream(recordData,0,recordData.length);
      }

      // A stream with mark support is marked at its start, for the reset below.
      if (input.markSupported())
        input.mark(Integer.MAX_VALUE);

      // -- Parsing events... read midi header..
      parseEvents();

      // After parsing, the stream is rewound for later reads. A stream without mark support is
      // reopened, while one with it resets to the mark at its start.
      if (!input.markSupported())
      {
        try
        {
          input.close();
        }
        catch (IOException e)
        {
          return 2;
        }

        if (fileName.startsWith("jar://"))
          input = getClass().getResourceAsStream(fileName.substring(5));
        else
          input = new ByteArrayInputStream(recordData,0,recordData.length);
      }
      else
      {
        try
        {
          input.reset();
        }
        catch (IOException e)
        {
        }
      }
    }

    // Error: song too large !
    // **********************************************************************************/
    catch (OutOfMemoryError e)
    {
      // Releasing the tables lets the collector reclaim them; the reader stays unusable until open
      // succeeds again.
      eventTimes = null;
      lyricLines = null;
      tempoValues = null;
      tempoRemainingTicks = null;
      recordData = null;
      try {input.close();} catch (IOException e1) {}
      return 1;
    }

    // Parsing left this set for the second track; clearing it restores first-track behaviour.
    sectionDone = false;
    return 0;
  }


  /**
   * Only the header and the first two track chunks are read. Parsing stops after the second
   * track's end-of-track event or at end of stream, and read errors end it silently.
   */
  private void parseEvents( )
  {
    int value;

    try
    {
    	// Read file header
      for (int ux=0; ux<12; ux++)
        lastByte = input.read();
      // The 12 bytes skipped above are the header's chunk id, length, format and track count; the
      // next two bytes are the division.
      ticksPerQuarter = input.read() << 8;
      lastByte = input.read();
      ticksPerQuarter |= lastByte;
      // Clears the top bit of the division word, which flags frame-based timing rather than ticks
      // per quarter note.
      ticksPerQuarter &= 0x7fff;

      for (int ux=0; ux<8; ux++)
        lastByte = input.read();


    	// Read track chunks
      while ((value = input.read()) != -1 )
      {

        // Switch to next track..
      	if ( endOfTrack )
        {
          if (sectionDone == true)    // The second track is done, stop parsing..
            break;
          // value already holds the first byte of the next chunk header. Seven more complete its 8
          // bytes, and the read after them is the first delta-time byte.
          for (int ux=0; ux<7; ux++)  // Continue parsing the next track chunk.. starting next segment...
            lastByte = input.read();
          value=input.read();
        	endOfTrack = false;
          sectionDone=true;
          elapsedTime=0;
          segmentTicks=0;
        }

        // Read value and parse accordingly
        dataByte = -1;
        switch (parseState)
        {
          // Deltas are variable-length: 7 bits per byte, with the high bit set on all but the
          // last. Bytes 0x81 0x00 give 128.
          case 0:
            // Parse event delta time.
            deltaTicks <<= 7;
            deltaTicks |= (((byte)value) & 0x7f);
            if (value <= 0x7f) // Last one...
            {
              segmentTicks+=deltaTicks;
              // Time is converted only in the second track, so lyrics of the first track keep
              // elapsedTime 0 and are never counted. The first track only feeds the tempo map.
              // Second-track ticks are converted at once, so a tempo event there closes a span
              // with none left: segmentTicks starts again at 0.
              if (sectionDone == true)
              {
                segmentTicks = 0;
                accumulateTime(deltaTicks);
              }
              parseState = 1;
            }
            break;
          case 1:
            // Check if the byte is a command or data..
            dataByte = value;
            // A byte of 0x80 or more is a new status. A smaller one is the first data byte of an
            // event reusing runningStatus, and it is passed on so it is not read again.
            if (value >= noteOffStatus && value <= 0xFF)
            {
              runningStatus = value;
              handleEvent( value, -1);
            }
            else
              handleEvent( runningStatus, dataByte );
            parseState = 0;
            // The delta must restart at 0 before the next event's bytes are shifted in.
            deltaTicks = 0;
            break;
        } // Switch read value..
      } // Parse track chunk
    } // Read midi chunk


	  // I/O exception error parsing midi file
    catch (IOException e)
    {
    }
  }


  /**
   * Consumes the bytes of one event after its status byte. dataByte1 is -1 when the status byte
   * was explicit, so the first data byte must still be read; otherwise it was already read under
   * running status.
   */
  private void handleEvent( int statusByte, int dataByte1 )
  {
    int   value = 0,
          metaType;

    try
    {
      // Note Off
      if (statusByte >= noteOffStatus && statusByte <= noteOnStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // Note number..
        lastByte = input.read(); // Velocity..
      }

      // Note On
      if (statusByte >= noteOnStatus && statusByte <= polyPressureStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // Note number..
        lastByte = input.read(); // Velocity..
      }

      // Note Pressure
      if (statusByte >= polyPressureStatus && statusByte <= controlChangeStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // Note number..
        lastByte = input.read(); // Pressure value..
      }

      // Control Change
      if (statusByte >= controlChangeStatus && statusByte <= programChangeStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // controller number..
        lastByte = input.read(); // controller value..
      }

      // Program Change
      if (statusByte >= programChangeStatus && statusByte <= channelPressureStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // program number..
      }

      // Channel Pressure
      if (statusByte >= channelPressureStatus && statusByte <= pitchBendStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // pressure value..
      }

      // Pitch Bend
      if (statusByte >= pitchBendStatus && statusByte <= systemStatus-1)
      {
        if (dataByte1 == -1)
          lastByte = input.read(); // least significant...
        value = input.read(); // most significant...
        lastByte += value;
      }

      // System...
      if (statusByte >= systemStatus && statusByte <= 0xFF)
      {

        switch (statusByte)
        {

          // System exclusive...
          case 0xF0:
          {
            long sysExLength = readVarLength( -1 );
            for (int a = 0; a < sysExLength; a++)
              lastByte = input.read();
            break;
          }

          case 0xF7:
          {
            long sysExLength = readVarLength( -1 );
            for( int a = 0; a < sysExLength; a++ )
              lastByte = input.read();
            break;
          }

          /**
          * Handle a Meta event
          */
          case 0xFF:
          {
            // Meta events are a type byte, then a length, then data. The fixed-size cases below
            // count the length byte among the bytes they read.
            metaType = input.read();
            switch (metaType)
            {

              // Sequence number..
              case 0x00:
                { lastByte = input.read(); // should be 0x02
                  lastByte = input.read(); // and next is sequence number...
                  lastByte = input.read(); // consume value of sequence number..
                  break;
                }

              // -- Text event
              case 0x01:
                {
                  long    textLength = readVarLength( -1 );

                  // With either table full, the text is consumed and dropped so the stream stays
                  // aligned.
                  if (!lyricSlotAvailable())
                  {
                    for (int a = 0; a < textLength; a++)
                      lastByte = input.read();
                    break;
                  }
                  eventTimes[lyricCount] = elapsedTime;
                  lyricLines[lyricCount] = "";
                  for (int a = 0; a < textLength; a++)
                  {
                    lastByte = input.read();
                    char c = (char)mapChar(lastByte);
                    if (c != lineFeed)
                      lyricLines[lyricCount] += c;
                  }
                  lyricLines[lyricCount] = cleanLyric(lyricLines[lyricCount]);
                  // The line is kept only if it is neither empty nor a lone carriage return and
                  // was not at time 0. Otherwise the slot is overwritten by the next text.
                  if (!lyricLines[lyricCount].equals(String.valueOf(lineSeparator)) && !lyricLines[lyricCount].equals("") && (elapsedTime != 0))
                    lyricCount ++;
                  break;
                }

              // -- Copyright
              case 0x02:
                {
                  long copyLength = readVarLength( -1 );
                  for (int a = 0; a < copyLength; a++)
                    lastByte = input.read();
                  break;
                }

              // -- Track name...
              case 0x03:
                {
                  long nameLength = readVarLength( -1 );
                  // Only the first track's name becomes the title; a zero-length name leaves it
                  // empty.
                  if (!sectionDone)
                    title = "";

                  for (int a = 0; a < nameLength; a++)
                    if (!sectionDone)
                    {
                      lastByte = input.read();
                      title += (char)mapChar(lastByte);
                    }
                    else
                      lastByte = input.read();
                  break;
                }

              case 0x04:
                {
                  long	inamLength = readVarLength(-1);
                  for ( int a = 0; a < inamLength; a++)
                    lastByte = input.read();
                  break;
                }

              // -- Lyric text
              case 0x05:
                {
                  long	textLength = readVarLength(-1);
                    if (!lyricSlotAvailable())
                    {
                      for (int a = 0; a < textLength; a++)
                        lastByte = input.read();
                      break;
                    }
                    eventTimes[lyricCount] = elapsedTime;
                    lyricLines[lyricCount] = "";
                    for ( int a = 0; a < textLength; a++)
                    {
                      lastByte = input.read();
                    char c = (char)mapChar(lastByte);
                    if (c != lineFeed)
                      lyricLines[lyricCount] += c;
                    }
                  lyricLines[lyricCount] = cleanLyric(lyricLines[lyricCount]);
                  if (!lyricLines[lyricCount].equals(String.valueOf(lineSeparator)) && !lyricLines[lyricCount].equals("") && (elapsedTime !=0))
                    lyricCount++;
                  break;
                }

              // ++ Ignore all of the following meta messages...
              case 0x06: // Marker text..
                {
                  long  markerLength = readVarLength( -1 );
                  for( int a = 0; a < markerLength; a++ )
                    lastByte = input.read();
                  break;
                }
              case 0x07:
                {
                  long  cueLength = readVarLength( -1 );
                  for( int a = 0; a < cueLength; a++ )
                    lastByte = input.read();
                  break;
                }


              // MIDI Channel prefix..
              case 0x20:
                {
                  lastByte = input.read();
                  lastByte = input.read();
                  break;
                }

              // End of track..
              case 0x2F:
                {
                  // The single length byte, which is 0.
                  lastByte = input.read();
                  endOfTrack = true;
                  break;
                }

              // Tempo
              case 0x51:
                {
                  // Skips the length byte, then builds the 24-bit big-endian tempo: 07 A1 20 gives
                  // 500000 microseconds per quarter note.
                  lastByte = input.read();
                  microsecondsPerQuarter = 0;
                  for (int a = 0; a < 3; a++)
                  {
                    microsecondsPerQuarter <<= 8;
                    lastByte = input.read();
                    microsecondsPerQuarter |= lastByte;
                  }
                  // Each new tempo closes the previous entry with the ticks counted since it and
                  // opens a new entry at -1. Past 100 entries the tempo is not recorded.
                  if (tempoCount < tempoValues.length && tempoCount < tempoRemainingTicks.length)
                  {
                    tempoValues[tempoCount] = microsecondsPerQuarter;
                    if (tempoCount == 0)
                      tempoRemainingTicks[tempoCount] = -1;
                    else
                    {
                      tempoRemainingTicks[tempoCount-1] = segmentTicks;
                      tempoRemainingTicks[tempoCount] = -1;
                    }
                    segmentTicks=0;
                    tempoCount++;
                  }
                  break;
                }

              // Time Sig
              case 0x58:
                {
                  for( int a = 0; a < 5; a++ )
                    lastByte = input.read();
                  break;
                }

              // Key Sig
              case 0x59:
                {
                  for( int a = 0; a < 3; a++ )
                    lastByte = input.read();
                  break;
                }

              // SMPTE
              case 0x54:
                for( int a = 0; a < 6; a++ )
                  lastByte = input.read();
                break;

              // Sequencer Specific...
              case 0x7F:
                {
                  long  seqLength = readVarLength( -1 );
                  for( int a = 0; a < seqLength; a++ )
                    lastByte = input.read();
                  break;
                }

              // Any other meta event, such as the port prefix: its length, then its data..
              default:
                {
                  long  otherLength = readVarLength( -1 );
                  for( int a = 0; a < otherLength; a++ )
                    lastByte = input.read();
                  break;
                }
            } // switch metatype
          break;
          } // Meta type...
        } // switch status
      } // System...
    }

    //error while reading event, return
    catch (IOException e)
    {
    }
  } //handle event


  // Map unicode-ASCII characters supported by the font renderer
	public final short mapChar(int c)
  {
		// A value not found in sourceChars, including -1 at end of stream, is returned unchanged.
		short   result = (short)c;

    // Look for the character in the list and return the renderer index when found..
		for(byte byx=0; byx<68; byx++)
    {
    	if (c==sourceChars[byx])
      {
        result=mappedChars[byx];
        break;
      }
    }
		return(result);
	}


  // Check that another lyric line fits in the lyric tables..
  private boolean lyricSlotAvailable()
  {
    return lyricCount < eventTimes.length && lyricCount < lyricLines.length;
  }


  // Read Variable Length values..
  private long readVarLength( int byteRead )
  {
    // Reads a variable-length quantity. byteRead seeds it with a first byte already read, and -1
    // means none. End of stream returns what was gathered so far. Bytes 0x83 0x60 give 3*128+96 =
    // 480.
    long varLength = 0;
    int b;

    if( byteRead != -1 )
      varLength = byteRead & 0x7f;

    try
    {
      while ((b = input.read()) != -1)
      {
        varLength <<= 7;
        varLength |= (((byte)b) & 0x7f);
        if (b <= 0x7f)
          break;
      }
    }
    catch (java.io.IOException e)
    {
    }

    return varLength;
  }


  // Clean up the lyric string removing unwanted characters
  private String cleanLyric(String line)
  {
    // Drops '\', ';', ':' and '/'. After each '.' or ',' it appends a carriage return as a line
    // break, unless the result is empty or already ends in one. "Hi, you." becomes "Hi," CR "
    // you." CR.
    String	result = new String("");
    String  noParse = new String("\\;:/");

    for (int cx = 0; cx < line.length(); cx++)
    {
      if (noParse.indexOf(line.charAt(cx)) == -1)
        result += line.charAt(cx);
      if (((line.charAt(cx) == '.') || (line.charAt(cx) == ',')) && (result.length() > 0) && (result.charAt(result.length()-1) != lineSeparator))
        result += lineSeparator;
    }

    return result;
  }


  // Calculate the time base and when it is set at tempo events scan it.
  private void accumulateTime(long ticks)
  {
    // Converts ticks to microseconds across the tempo map, starting at tempoScanStart. Integer
    // division comes first: at 500000 and 480 ticks per quarter, a tick counts as 1041, so 96
    // ticks add 99936.
    // A division of 0 would divide by zero, so no time is added then.
    if (ticksPerQuarter == 0)
      return;

    // With no tempo events the loop does not run and elapsedTime stays 0, so no lyric is counted.
    for (int cx=tempoScanStart; cx<tempoCount; cx++)
    {
      if (tempoRemainingTicks[cx] == -1)
      {
        elapsedTime += (ticks) * (tempoValues[cx] / ticksPerQuarter);
        tempoScanStart = cx;
        return;
      }
      if (tempoRemainingTicks[cx]<ticks)
      {
        elapsedTime += tempoRemainingTicks[cx] * (tempoValues[cx] / ticksPerQuarter);
        ticks = ticks - tempoRemainingTicks[cx];
        continue;
      }
      if (tempoRemainingTicks[cx] == ticks)
      {

        elapsedTime += tempoRemainingTicks[cx] * (tempoValues[cx] / ticksPerQuarter);
        tempoScanStart = cx + 1;
        return;
      }
      if (tempoRemainingTicks[cx] > ticks)
      {
        elapsedTime += (ticks) * (tempoValues[cx] / ticksPerQuarter);
        // Only part of this tempo's span is used; the rest is left for the next delta.
        tempoRemainingTicks[cx] = tempoRemainingTicks[cx]-ticks;
        tempoScanStart=cx;
        return;
      }

    }
  }


} // Class MidiReader..
