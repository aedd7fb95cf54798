/*
 * Draws text with a bitmap font copied from a resource into data, where each character code owns
 * 16 consecutive bytes, one per row. drawString expands each row through bits and plots each set
 * bit as a block sized by setStyle.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{
  public 	int			pixelWidth = 1,
                pixelHeight = 1,
                spacing = 0,
                data[] = new int[0x1001];
  public  int   readByte;
  public  int   dataLength = 0;


        public FontRenderer()
        {
          InputStream inputStream = null;
          inputStream = getClass().getResourceAsStream("/data/FONT.DAT");
				  try
          {
            // The resource is copied byte by byte; data's 4097 slots fit 256 glyphs of 16 rows.
            while ((readByte = inputStream.read()) != -1)
            {
              data[dataLength] = readByte;
              dataLength++;
            }
					  inputStream.close();
          }
          catch (IOException e)
          {
          }
        }


  // The fourth argument is not used
  public final void setStyle(int h, int w, int s, int style)
  {
    pixelWidth = w;
    pixelHeight = h;
    spacing=s;
  }


  /**
   * Most significant bit first, so 0xA0 gives 1,0,1,0,0,0,0,0.
   */
  private char[] bits(int n)
  {
  	int			bit[] = {128, 64, 32, 16, 8, 4, 2, 1};
    char		pixel[] = null;

    pixel = new char[8];
		for (byte byx=0; byx < 8; byx++)
      if ((n & bit[byx]) == bit[byx])
        pixel[byx] = '1';
      else
        pixel[byx] = '0';


    return(pixel);
  }


  private void plot(Graphics g, int x, int y)
  {
    g.drawLine( x, y, x, y);
  }

  public final void drawString(Graphics g, int x, int y, String s)
  {
    int locX=0,
        locY=0;

  	for(int byx=0; byx<s.length(); byx++)
    {
       // The font holds codes 0 to 255; a character above them leaves its cell blank.
       if (s.charAt(byx) > 0xff)
         continue;
       // Starts at minus spacing so row 0 is unshifted; each later row moves spacing further
       // right, slanting the glyph.
       int lineOffset = -1 * spacing;
       for(byte char_line=0; char_line<16; char_line++)
	     {
        char pixel[] = bits(data[(s.charAt(byx) * 16) + char_line]);
        lineOffset+=spacing;
        for (byte column=0; column<8; column++)
        {
          if (pixel[column]=='1')
          {
            for (byte short_width=0; short_width<pixelWidth; short_width++)
           	{
              // A skipped character still keeps its cell, since byx counts string positions; with
              // pixelWidth 2, column 3 of the second character lands at x+16+6, plus 0 or 1.
              locX = x+(byx*8*pixelWidth)+(column*pixelWidth)+short_width+lineOffset;
              locY = y-1+char_line*pixelHeight;
              plot( g,locX,locY);
              for ( byte short_height = 0; short_height < pixelHeight; short_height++)
              {
                plot( g,locX,locY+short_height);
              }
            }
          }
        } // Sweep 8 bits..
  	  } // Sweep 16 lines..
    } // Sweep string
  } //draw

} // Class
