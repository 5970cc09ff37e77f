import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Various display methods to view the (possibly quite long) content of a Dict entry.
 */
public class ArticleCanvas extends Canvas
{
  public final int pageLimit = 120;
  
  // 25 wide characters, used to measure how many of them fit in the canvas width.
  private final String sampleText = "AAWWWWWWWWWWWWWWWWWWWWWWW";
  private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private Font currentFont;

  private char[] text;
  private int textLength;
  private int dataOffset;
  // Maximum number of bytes read for one page.
  private int chunkSize;

  private boolean needsRepaint = true;

  public MenuScreen mainScreen = Slovarik.wordList;
  public DictionaryController store = Slovarik.reader;
  
  /**
   * Entry i holds the start offset of page i; entry 0 is only written here, so page 0 starts at 0.
   */
  private short[] pageOffsets;
  private int pageIndex;

  private int canvasWidth;
  private int canvasHeight;

  // Font properties
  private int lineHeight;
  private int linesPerScreen;

  // Number of characters that surely fit on a line; widths are measured only beyond it.
  private int fastWrapThreshold;
  
  private int lineIndex;
  
  // Siemens OS versions below 54: measure the width of every character.
  private boolean legacyFontMetrics;

  public ArticleCanvas()
  {
    // The property must hold a decimal number, or parseInt throws and the canvas is not built.
    legacyFontMetrics = Integer.parseInt(System.getProperty("com.siemens.OSVersion")) < 54;
    lineHeight = boldFont.getHeight();
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    // The +2 lets a line count when only two pixels are missing; a height of 160 and lines of 14
    // give 162/14 = 11 lines.
    linesPerScreen = (canvasHeight + 2)/lineHeight;
    // Same example: 160/4 = 40 bytes per line times 11 lines gives 440 bytes per page.
    chunkSize = (canvasHeight / 4) * linesPerScreen;
    
    // Count how many sample characters fit in the canvas width.
    int i = 10;
    // The threshold ends up between 10 and 25, the sample length.
    while (i < 25 && plainFont.substringWidth(sampleText, 0, i) < canvasWidth)
    {
      i++;
    }
    fastWrapThreshold = i;

    pageOffsets = new short[pageLimit];
    for (int j = 0; j < pageLimit; j++)
    {
      pageOffsets[j] = 0;
    }
  }

  public void open(char[] text, int textOffset)
  {
    byte[] header = new byte[4];
    pageIndex = 0;
    textLength = 0;
    // Zero marks the next page offset as not yet computed.
    pageOffsets[1] = 0;
    this.text = text;

    try
    {
      store.readDict(textOffset, header, 0, 4);
      int dataLength = (header[0] & 0xFF) + (header[1] << 8);
      // The text follows the 4-byte header and the part of length header[2].
      textLength = dataLength - header[2] - 4;
      dataOffset = textOffset + 4 + header[2];
    }
    catch (Exception e)
    {
      // On failure textLength stays 0, so every chunk is a single blank.
      Slovarik.reportError();
    }
    needsRepaint = true;
    Slovarik.display.setCurrent(this);
  }

  private char[] readChunk(int readOffset)
  {
    char[] blank = {' '};
    if (readOffset >= textLength)
    {
      return blank;
    }
    int bytesToRead;
    if ((bytesToRead = textLength - readOffset) > chunkSize)
    {
      bytesToRead = chunkSize;
    }
    
    int arrayLength = bytesToRead;
    byte[] buf = new byte[arrayLength];
    try
    {
      // Only the bytes actually read are decoded.
      arrayLength = store.readDict(dataOffset + readOffset, buf, 0, bytesToRead);
    }
    // A read error yields an empty chunk.
    catch (Exception e)
    {
      arrayLength = 0;
    }
    
    return store.decodeChars(buf, 0, arrayLength);
  }
  
  /*
   * Draws the text line by line, starting at the current line index, and returns
   * the offset in the text reached at the last-but-one screen line (0 if not reached).
   */
  protected int drawLines(Graphics g, char[] clist)
  {
    int nextPageOffset = 0;
    int p0;
    int p1 = 0;
    int length;
    length = clist.length;
    g.setFont(currentFont);
    while (lineIndex < linesPerScreen && p1 < length)
    {
      // Width of the current line in pixels, reset for every line.
      int lineWidth = 0;
      while (p1 < length && clist[p1] == ' ')
      { 
        p1++; 
      }

      p0 = p1;
      single_line:
      // Partition: find where the text fits within the canvas width.
      while (p1 < length)
      {
        if (clist[p1++] == '\n')
          break single_line;

        if (legacyFontMetrics)
        {
          lineWidth += currentFont.charWidth(clist[p1 - 1]);
        }
        // Short lines are assumed to fit; measure only from the threshold on.
        else if (p1 - p0 >= fastWrapThreshold)
        {
          // Measure the whole prefix once at the threshold, then add one character at a time.
          if (p1 - p0 == fastWrapThreshold)
          {
            lineWidth = currentFont.charsWidth(clist, p0, p1 - p0);
          }
          else
          {
            lineWidth += currentFont.charWidth(clist[p1 - 1]);
          }
        }
        
        if (lineWidth >= canvasWidth)
        {
          int sp1 = p1 - 1;
          char ch;
          // Scan backwards to the nearest space or hyphen.
          while (sp1 > p0 && ((ch = clist[sp1]) != ' ' && ch != '-'))
          {
            sp1--;
          }
          
          // Keep the hyphen at the end of this line.
          if (clist[sp1] == '-')
          { 
            sp1++;
          }
          
          // For example, with sp1 at p1 - 5 the line wraps at the space; the leading spaces of the
          // next line are skipped above.
          if (p1 - sp1 < 8)
          {
            // Wrap before the last short word.
            p1 = sp1;
          }
          else
          {
            // Break a long word where it no longer fits.
            p1--;
          }
          break;
        }
      }

      g.drawString(new String(clist, p0, p1 - p0), 0, 
          lineIndex * lineHeight, Graphics.TOP|Graphics.LEFT);

      lineIndex++;
      // Returning the end of the last-but-one line makes the last line of this page reappear at
      // the top of the next.
      if (lineIndex == linesPerScreen - 1) 
      {
        // Return the offset in text of the last-but-one screen line.
        nextPageOffset = p1;
      }
    }
    // Zero tells keyPressed that no further page exists.
    return nextPageOffset;
  }

  protected void paint(Graphics g)
  {
    if (needsRepaint)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      // Text colour.
      g.setColor(0x000000);
      lineIndex = 0;
      if (pageIndex == 0)
      {     
        // Keyword is printed in a bold font.
        currentFont = boldFont;
        // lineIndex is not reset, so the body continues below the keyword.
        drawLines(g, text);
      }
      currentFont = plainFont;
      // Remember where the next page starts.
      pageOffsets[pageIndex + 1] = (short)(pageOffsets[pageIndex] + drawLines(g, readChunk(pageOffsets[pageIndex])));
      needsRepaint = false;
    }
  }

  protected void keyPressed(int keyCode)
  {
    // Keys 2 through 9.
    if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9)
    {  
      store.addDigit(keyCode);
      Slovarik.display.setCurrent(mainScreen);
    }
    else
    {
      switch (keyCode)
      {
        case -61:
        case -12:
          Slovarik.display.setCurrent(mainScreen);
          break;  
        // Next page.
        case -60:
        case -14:
        case -11:
        case -4:
          // With 120 entries pageIndex stops at 118, so index pageIndex + 1 never exceeds 119.
          if (pageIndex < pageLimit - 2)
          {
            // Let a pending paint compute the next page offset first.
            if (pageOffsets[pageIndex + 1] == 0)
              serviceRepaints();
            if (pageOffsets[pageIndex + 1] != 0
                // Do not advance when the next page would start at the same offset.
                && pageOffsets[pageIndex + 1] != pageOffsets[pageIndex])
            { 
              pageIndex++;	 
              // Cleared so the next forward step waits for this page's paint.
              pageOffsets[pageIndex + 1] = 0;
              needsRepaint = true;
              repaint();
            }
          }
          break;
        // Previous page.
        case -59:
        case -13:
          if (pageIndex > 0 )
          {
            pageIndex--;
            // The next page offset is reset when moving forward.
            needsRepaint = true;
            repaint();
          }
          break;
      }
    }
  }
}
