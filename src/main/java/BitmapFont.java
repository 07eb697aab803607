/*
 * Renders text in a proportional bitmap font whose glyphs sit side by side in one image strip, and
 * wraps text to fit a fixed 176×204 screen. init must run first: it stores the strip and the
 * per-glyph widths and builds each glyph's x offset, which drawGlyph uses to clip the strip down
 * to one glyph. A character maps to a glyph index by subtracting firstChar, and lowercase letters
 * fold onto uppercase glyphs when upperCaseOnly is set; charWidth measures with the same mapping
 * that drawChar draws with. splitLines and wrap break text at spaces, newlines and the separator
 * into an array that drawLines positions, while drawWrapped measures, breaks and draws in one
 * pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	/**
	 * Character code of glyph 0 in the strip.
	 */
	public int firstChar;
	public boolean upperCaseOnly = false;	
	/**
	 * Forces a line break in splitLines and drawWrapped, and is never drawn as part of a line.
	 */
	public static char separator = '|';
	public static String replaceAll(String src, String find, String replace)
	{
	    int start = 0;
	    int	index;
	    String result = src;
	    if(find.length() == 0) return src; //an empty search text has nothing to replace
	    
	    for(;-1!=(index=result.indexOf(find,start));)
	    {
	        result = result.substring(0,index)+replace+result.substring(index+find.length());
	        // Scanning resumes after the inserted text so it is not matched again:
	        // replaceAll("aa","a","ab") gives "abab".
	        start = index+replace.length();
	    }
	    
	    return result;
	}
	public static String[] wrap(BitmapFont font, String text)
	{
		// Leaves a 4-pixel margin and uses 1 pixel between glyphs.
		return splitLines(font, text, screenWidth - 4, 1);
	}
	public int drawLines(Graphics g, String[] lines, int x, int y, int align)
	{
		return drawLines(g, lines, x, y, 2, align);
	}
	public int drawLines(Graphics g, String[] lines, int x, int y, int gap, int align)
	{
		if(lines == null) return 0;

		int _align = align;
		switch(align)
		{
			case 3: //block centred vertically, lines left aligned
				// Example: 3 lines, gap 2, glyph height 10 give y = (204-36)>>1 = 84.
				y = (screenHeight - lines.length * (gap + getGlyphHeight()))>>1;
				_align = 0;
				break;
			case 4: //block centred on screen
				y = (screenHeight+8 - lines.length * (gap + getGlyphHeight()))>>1;
				_align = 1;
				x = screenWidth >>1 ;
				break;
			case 5: //lines centred horizontally
				_align = 1;
				x = screenWidth >>1 ;
				break;
		}
		
		for(int i = 0; i < lines.length; i++)
		{
			if(y + i*gap >= screenHeight && y <= 0) break;
			//align 10 centres only the first line
			drawString(g, lines[i], (align == 10 && i==0)?screenWidth>>1:x, y + i*(gap + getGlyphHeight()), 1, 0, (align == 10 && i==0)?1:_align);
		}
		// Total block height, counting lines skipped by the loop's break as well.
		return lines.length * (gap + getGlyphHeight());
	}
	public static String[] splitLines(BitmapFont whiteFont, String string, int maxWidth, int glyphSpacing)
	{
		if(string == null) return null;

		// Scratch buffer of 300 lines, copied at the end into an exact-size array.
		String resultLines[] = new String[300];
		int cur = 0;
		int start = 0;
		int lastPipe = 0;
		int extraSpace = 0;

		int count = 0;
		while(string.length() > 0 && string.charAt(string.length()-1) == ' ')
			string= string.substring(0,string.length()-1);	
		for(cur = 0; cur < string.length(); cur++)
		{
			char curChar = string.charAt(cur);
			if(curChar >= ' ')  //control characters take no width
			{
				if(curChar == ' ') lastPipe = cur;
				int curCharWidth = whiteFont.charWidth(curChar) + glyphSpacing;
				extraSpace += curCharWidth;
			}
			
			if(extraSpace >= maxWidth || curChar == '\n' || curChar == separator)
			{
				// On overflow with a space after start, the line ends just before that space;
				// otherwise it ends before the current character, which starts the next segment.
				if(extraSpace >= maxWidth && lastPipe > start)
				{
					cur = lastPipe;
					if(string.charAt(cur) == ' ') cur--;
				}
				else
				{
					lastPipe = cur;
					if(lastPipe > start || cur == start) 
						cur--;
				}

				resultLines[count++] = string.substring(start, cur+1);
				start = lastPipe;
				cur = start;
				// A leading space, newline or separator at the break point is dropped from the
				// next line.
				if(string.charAt(start) == ' ') start++;
				if(string.charAt(start) == '\n') start++;
				if(string.charAt(start) == separator) start ++;
				extraSpace = 0;		
			}

		}
		// At this point cur equals the string length, so this flushes the remaining text.
		if(cur != start) resultLines[count++] = string.substring(start, cur);

		String[] ret = new String[count];
		System.arraycopy(resultLines, 0, ret, 0, count);
		return ret;
	}
	public Image glyphImage;
	public short[] glyphOffsets; //where the glyphs are in the image
	public byte[] glyphWidths;
	public int glyphHeight;	
	public void init(Image glyphImage, byte[] glyphWidths, char firstChar, boolean upperCaseOnly)
	{
		this.upperCaseOnly = upperCaseOnly;
		this.firstChar = firstChar;
		this.glyphImage = glyphImage;
		this.glyphWidths = glyphWidths;
		this.glyphHeight = glyphImage.getHeight();
		this.glyphOffsets = new short[glyphWidths.length];
		// Offsets are running sums of the widths: widths {3,5,4} give offsets {0,3,8}.
		for(int i = 0; i < glyphWidths.length-1; i++)
		{
			glyphOffsets[i+1] = (short)(glyphOffsets[i] + glyphWidths[i]);
		}
	}
	public int drawChar(Graphics g, char curChar, int x, int y)
    {
    	return drawChar(g, curChar, x,y,-1);
    }
    public int drawChar(Graphics g, char curChar,int x, int y, int outlineCol)
    {
    	if((curChar == '\u201c' || curChar == '\u201d')) curChar = '\"'; //curly quotes
    	if(curChar > ' ' && curChar < 127)  // spaces and control characters are not drawn
    	{
     		int charOff = curChar - firstChar;
     		
     		if(upperCaseOnly && 
     			curChar > '`' && curChar < '{') charOff-=32;
     		int width = glyphWidth(charOff);
     		// -1 means no outline; otherwise a filled rectangle one pixel larger on each side is
     		// drawn behind the glyph.
     		if(outlineCol != -1)
     		{
     			// The previous glyph left the clip at its own rectangle, so it is widened before
     			// the outline is filled.
     			g.setClip(0,0,screenWidth<<1,screenHeight<<1);
				g.setColor(outlineCol);
				g.fillRect(x-1,y-1-1,width+2,getGlyphHeight()+2);
     		}
			drawGlyph(g,x, y -2, charOff);
    		return width;
    	}
    	// Spaces, control and non-ASCII characters advance by 2 pixels.
    	return 2;
    }
    public int drawString(Graphics g,String string, int x, int y, int glyphSpacing)
    {
    	return drawString(g,string,x,y,glyphSpacing, 0,0);
    }
    public int drawString(Graphics g,String string, int x, int y, int glyphSpacing, int maxWidth, int align)
    {
    	return drawString(g,string,x,y,glyphSpacing, maxWidth,align,-1);
    }
    public int drawString(Graphics g,String string, int x, int y, int glyphSpacing, int maxWidth, int align, int outlineCol)
    {
    	g.setClip(0,0,screenWidth,screenHeight);
    	if(string == null) return x;
        
        // maxWidth counts characters, not pixels; zero or a value beyond the length means the
        // whole string.
        if(maxWidth <= 0 || maxWidth > string.length()) maxWidth = string.length();
        switch(align)
        {
        // Example: "AB" with widths 5 and 6 and spacing 1 measures 13, so x moves left by 6.
        case 1: x -= stringWidth(string, glyphSpacing, maxWidth) >>1; break; //centred
        case 2: x-= stringWidth(string, glyphSpacing, maxWidth); break; //right aligned
        }

    	for(int i = 0; i < maxWidth; i++)
    	{
    		char curChar = string.charAt(i);
    		
			x+= drawChar(g,curChar,x,y,outlineCol)+glyphSpacing;   		
    	}
    	// drawGlyph narrowed the clip to the last glyph, so it is restored for later drawing.
    	g.setClip(0,0,screenWidth,screenHeight);
    	return x;
    }
    public int charWidth(char curChar)
    {
    	if(curChar > ' ' && curChar < 127) 
    	{
    		int charOff = curChar - firstChar;
     		if(upperCaseOnly && 
     			curChar > '`' && curChar < '{') charOff-=32;
     		return glyphWidth(charOff);
    	}
    	return 2;
    }
    public int stringWidth(String string, int glyphSpacing, int length)
    {
    	int x = 0;
    	// A length of 0 measures the whole string.
    	if(length == 0) length = string.length();
    	char[] chars = string.toCharArray();
    	if(string == null) return 0;
    	for(int i = 0; i < length; i++)
    	{
    		x += charWidth(chars[i]) + glyphSpacing;
    	}
    	return x;
    }
	static private int screenWidth = 176;
	static private int screenHeight = 204;

	//word-wraps text into the given box; either draws glyph by glyph or, with drawLines, each line centred on screen
    public int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int yOffset, int glyphSpacing, int gap, boolean drawLines)
    {
    	if(text == null) return 0;
    	int lineHeight = getGlyphHeight();
    	int length = 0;
    	int curWidth = 0;
    	int lastStart = 0;
    	// The width of 'W' is reserved at the right edge.
    	int paddingRight = charWidth('W');
    	int length2 = text.length();
    	int curY = y + yOffset;
    	for(int stringPos = 0; stringPos < length2; stringPos++)
    	{
    		if(curY > y + maxHeight) 
    		{
    			break;
    		}
    		int x2 = x + curWidth;
    		 
    		char curChar = text.charAt(stringPos);
    		if(curChar != separator) 
    		{
    			// Characters outside the vertical window, or all characters in drawLines mode, are
    			// only measured here.
    			if(drawLines || curY <= y-lineHeight  || curY >= y+maxHeight) 
    				curWidth += charWidth(curChar);
    			else 
    				curWidth += drawChar(g,curChar,x2,curY);
    		}
    		// A line ends on overflow, on a separator, or at the last character.
    		if(curWidth>maxWidth - paddingRight|| curChar == separator
    			|| stringPos==length2-1)
    		{
    			int stringPos2 = stringPos+1;
    			length = lastStart; 
    			lastStart = stringPos2;
    			if(drawLines && curY > y-lineHeight  )
    				if(curY < y+maxHeight)
    					drawString(g,text.substring(length,curChar == separator?stringPos:stringPos2),screenWidth>>1,curY,1,0,1);
    			
    			curWidth = 0;
    			curY += lineHeight + gap;
    		}
    		curWidth += glyphSpacing;
    		
			if(curChar == ' ')
    		{
    			//break early if the next word would not fit
    			int end = text.indexOf(' ',stringPos+1);
    			if(end == -1) end = text.length();
    			int end2 = text.indexOf(separator,stringPos+1);
    			if(end2 == -1) end2 = text.length();
    			// Measures the next word up to a space or separator, and breaks now if it would
    			// not fit.
    			if(curWidth + stringWidth(text.substring(stringPos, (end<end2?end:end2)-1),1,0) > maxWidth - paddingRight)
    			{
        			int stringPos2 = stringPos+1;
        			length = lastStart; 
        			lastStart = stringPos2;
        			if(drawLines && curY > y-lineHeight  )
        				if(curY < y+maxHeight)
        					drawString(g,text.substring(length,stringPos2),screenWidth>>1,curY,1,0,1);
        			
        			curWidth = 0;
        			curY += lineHeight + gap;
    			}
    		}
    	}
    	g.setClip(0,0,screenWidth,screenHeight);

    	// Height used. Example: y 10, yOffset 0, two lines of height 10 with gap 2 move curY to
    	// 34, giving 34-10-0-2 = 22.
    	return curY - y - yOffset - gap;
    }
	public void clear()
	{
		// init must run again before drawing or measuring, since those read glyphWidths.
		this.glyphImage = null;
		this.glyphOffsets = null;
		this.glyphWidths = null;
	} 
	public void drawGlyph(Graphics g, int x, int y, int index)
	{
		if (index >= glyphWidths.length || index < 0){ return;}
		g.setClip(x,y,glyphWidths[index],glyphHeight);
		// The whole strip is shifted left by the glyph's offset so only that glyph shows through
		// the clip; anchor 0 is treated as top-left.
		g.drawImage(glyphImage, x-glyphOffsets[index], y, 0);
	}
	public int glyphWidth(int c)
	{
		// Indices outside the strip have width 0, and drawGlyph draws nothing for them.
		if(c >= glyphWidths.length || c<0) return 0;
		return glyphWidths[c];
	}
	public int getGlyphHeight() {return glyphHeight;}
}
