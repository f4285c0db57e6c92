/*
 * Lays out a string around an anchor point. layout measures it with the font and sets bounds for
 * the alignment, so right-aligned text ends at the anchor and centred text straddles it. Once a
 * wrap width is set, wrap splits the text into child TextLabels, one per line, stacked so the
 * block is vertically centred on the anchor. paintAt then paints those children instead of its own
 * string. Setters that change font, alignment or padding re-run layout, which wraps again at the
 * stored width.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel implements Renderable {

	
	private String text;
	private int maxWidth;
	
	private int textWidth = 0;
	private int textX = 0;
	private int baseY = 0;
	private int extraHeight = 0;
	
	private int[] offset = {0,0};
	private int baseline = 0;
	private int descent = 0;
	
	private int[] bounds = new int[4];
	
	private Font font;
	
	private int[] color;
	private int alignment;
	private int lineSpacing = 0;
	
	private int[] padding;
	
	private int[] background;
	
	private static Graphics currentGraphics;
	private int initialWidth;
	
	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int[] defaultColor = Util.defaultColors;
	public static int[] defaultPadding = {0,0,0,0};
	// 1 = right, 2 = centre, anything else = left
	public static int defaultAlignment = 2;
	public static int defaultSpacing = 0;
	
	public TextLabel(String text) {
		// Integer.MAX_VALUE means no wrapping, because wrap returns at once for it and lines stays
		// null.
		maxWidth = Integer.MAX_VALUE;
		initialWidth = Integer.MAX_VALUE;
		font = defaultFont;
		color = defaultColor;
		alignment = defaultAlignment;
		lineSpacing = defaultSpacing;
		padding = defaultPadding;
		this.text = text;
		layout();
	}
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		layout();
	}
	public void setFont(Font font) {
		this.font = font;
		layout();
	}
	public void setColor(int[] color) {
		this.color = color;
		// Each wrapped line paints with its own colour, so the new colour has to be passed down to
		// every line.
		if(lines != null) {
			Enumeration e = lines.elements();
			while(e.hasMoreElements()) {
				TextLabel t = (TextLabel)e.nextElement();
				t.setColor(color);
			}
		}
	}
	public void setBackground(int[] background) {
		this.background = background;
	}
	public boolean paintAt(Graphics g, int x, int y)
	{
		currentGraphics = g;
		if(background != null) {
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(x + bounds[0] + offset[0], y + bounds[1] + offset[1], bounds[2], bounds[3]);
		}
		if(lines == null) {
			
			g.setFont(font);
			g.setColor(color[0],color[1],color[2]);
			// The y passed to drawString is baseY minus baseline, so baseY marks where the text
			// baseline falls.
			g.drawString(text, x + textX + offset[0], y + baseY+ offset[1] - baseline, Graphics.TOP | Graphics.LEFT);
			
			return true;
		} 
		Enumeration e = lines.elements();
		while(e.hasMoreElements()){
			TextLabel t = (TextLabel)e.nextElement();
			t.paintAt(g, x, y);
		}
		return true;
		
	}
	
	public int[] getBounds() {
		return bounds;
	}
	
	private void layout() {
		textWidth = font.stringWidth(text);
		int fontHeight = font.getHeight();
		baseline = font.getBaselinePosition();
		descent = fontHeight - baseline;
		switch(alignment) {
			case 1:
				textX = 0 - textWidth;
				break;
			case 2:
				// For centring, textWidth 31 gives textX -15, and textWidth is then reset to 30 so
				// the bounds are symmetric about the anchor.
				textX = 0 - textWidth/2;
				textWidth = 0 - textX*2;
				break;
			default:
				textX = 0;
				break;
				
		}
		bounds[0] = (textX - padding[1]);
		// The box starts baseline pixels above the anchor y, because the anchor is the text
		// baseline.
		bounds[1] = (0 - baseline - padding[0]);
		bounds[2] = (textWidth + padding[1] + padding[3]);
		bounds[3] = (baseline + descent + padding[0] + padding[2]);
		wrap(maxWidth);
	}
	
	public void setPadding(int[] pad) {
		this.padding = pad;
		layout();
	}
	private Vector lines;
	public void wrap(int width) {
		if(width <= 0 || width == Integer.MAX_VALUE || text.equals(""))return;
		maxWidth = width;
		lines = new Vector();
		StringBuffer line = new StringBuffer(); Vector words = new Vector();
		// This splits the text on single spaces. The for loop's i++ skips each space, so two
		// spaces in a row give an empty word.
		for(int i=0;i<text.length();i++) {
			StringBuffer sb = new StringBuffer();
			while(i < text.length() && text.charAt(i) != ' ') {
				sb.append(text.charAt(i));
				i++;
			}
			words.addElement(sb.toString());
		}
		Enumeration e = words.elements();
		String str = e.nextElement().toString();
		while(true) {
			// An empty line always takes the next word, so a word wider than maxWidth still gets a
			// line of its own. Each appended word is preceded by a space, so lines begin with one.
			if(font.stringWidth(line + " " + str) < maxWidth || line.length() == 0) {
				line.append(' ');
				line.append(str);
				if(e.hasMoreElements()) {
					// a "\n" word starts a new line
					for(str = e.nextElement().toString(); str.equals("\n"); str = e.nextElement().toString()) {
						lines.addElement(new TextLabel(line.toString()));
						line = new StringBuffer(" ");
						if(!e.hasMoreElements())break;
					}
					if(str != null)continue;
				} else {
					str = null;
				}
			}
			lines.addElement(new TextLabel(line.toString()));
			if(str == null)break;
			line = new StringBuffer();
		}
		
		int h = (baseline + descent + lineSpacing);
		// With h = 10 and 3 lines, the baselines fall at -15, -5 and 5, which centres the block on
		// the anchor.
		int offsetY = (0 - h*lines.size()/2);
		Enumeration lineEnum = lines.elements();
		while(lineEnum.hasMoreElements()){
			TextLabel lineLabel = (TextLabel)lineEnum.nextElement();
			// Each line was built with default settings, so it copies this label's font, alignment
			// and colour. A line keeps maxWidth at MAX_VALUE and so is never wrapped itself.
			lineLabel.setBaseline(offsetY);
			lineLabel.setFont(font);
			lineLabel.setAlignment(alignment);
			lineLabel.setColor(color);
			offsetY+=h;
		}
		// A wrapped block's bounds use the full maxWidth, not the width of its widest line.
		switch(alignment) {
			case 1:
				bounds[0] = (0 - maxWidth);
				break;
			case 2:
				bounds[0] = (0 - maxWidth/2);
				break;
			default:
				bounds[0] = (0);
				break;
				
		}
		bounds[0] = (bounds[0] - padding[1]);
		bounds[1] = (0 - h*lines.size()/2 - baseline - padding[0]);
		bounds[2] = (maxWidth + padding[1] + padding[3]);
		bounds[3] = (h*lines.size() + padding[0] + padding[2]);
		
		
		propagateOffset();
	}
		
	private void setOffset(int x, int y) {
		offset[0] = x;
		offset[1] = y;
	}
	public void setBaseline(int y) {
		baseY = y;
	}
	private void propagateOffset() {
		if(lines == null)return;
		Enumeration e = lines.elements();
		while(e.hasMoreElements()) {
			TextLabel t = (TextLabel)e.nextElement();
			t.setOffset(offset[0], offset[1]);
		}
	}
	
	
	
}
