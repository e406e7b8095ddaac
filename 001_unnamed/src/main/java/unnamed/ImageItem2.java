/*
 * Draws a selectable form row in one of two modes chosen by state. In state 1 it draws a framed
 * box with a fixed icon followed by a cycling icon; in state 3 it paints a white area with three
 * trailing dots as a spinner. create builds the item in state 1, sizes it from the cycle icon's
 * height and registers a secondary command on the menu; that command steps cycleIndex through
 * cycleCount values and repaints. setFocused drives the spinner: each call in state 3 advances
 * spinPhase by one of eight steps and asks the parent screen to refocus and repaint. Colors are
 * static, so setColors affects every instance.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class ImageItem2 extends FormItem2
{

  /**
   * Number of icons in one set, and also the distance from the first icon set to the second,
   * because paint adds it to the icon id.
   */
  public static short cycleCount;

  private short state;
  private Command actionCommand;
  private Image icon;
  public int height;
  private short cycleIndex;
  private int spinPhase;
  public static int backColor;
  public static int borderColor;
  private static final int[] dotColors = {
    18085, 8364754, 15068406
   };
  /**
   * Eight x,y pairs, read at indices 2*position and 2*position+1 and taken relative to the
   * spinner's top-left corner.
   */
  private static final short[] dotOffsets = {
    22, 0, 38, 6, 44, 22, 38, 38, 22, 44, 6, 38, 0, 22, 6, 6
   };

  private ImageItem2(Menu menu)
  {
    cycleIndex = 0;
    spinPhase = 0;
    parentScreen = menu;
  }

  public static ImageItem2 create(Menu menu)
  {
    ImageItem2 item;
    (item = new ImageItem2(menu)).state = 1;
    item.icon = MailTextHelper.getIcon(1117968);
    // The row is the cycle icon's height plus 10, which leaves room for the frame drawn 2 pixels
    // in and the fill drawn 4 pixels in; a 20-pixel icon gives a 30-pixel row.
    item.height = MailTextHelper.getIcon(EmailAccounts.cycleIconBase).getHeight() + 10;
    item.selectable = true;
    item.enabled = true;
    item.actionCommand = menu.addSecondaryCommand(Lang.getString(205));
    
    return item;
  }

  public static void setColors(int bg, int border)
  {
    backColor = bg;
    borderColor = border;
    
  }

  public final void paint(Graphics g, boolean focused, boolean showSelection)
  {
    if(state == 1)
    {
      Graphics g2 = g;
      int iconId = 0;

      int fillColor = backColor;
      int frameColor = borderColor;
      int providerId = EmailAccounts.getSelectedProviderIdValue();
      byte useSecondSet = 0;
      if(focused)
        frameColor = fillColor = Menu.scrollColor;
      g2.setColor(frameColor);
      g2.drawRect(2, 2, g.getClipWidth() - 4 - 1, height - 4 - 1);
      g2.setColor(fillColor);
      g2.fillRect(4, 4, g.getClipWidth() - 8, height - 8);
      g2.drawImage(icon, 8, 4, 20);
      iconId = EmailAccounts.cycleIconBase + cycleIndex;
      if(providerId != -1)
      {
        if((short)providerId == 7)
          useSecondSet = 0;
        if((short)providerId == 2)
          useSecondSet = 1;
        else
        if((short)providerId == 1)
          useSecondSet = 1;
        else
        if((short)providerId == 3)
          useSecondSet = 1;
      }
      // The second icon set (id plus cycleCount) is used whenever the row is unfocused, but when
      // it is focused only for providers 1, 2 and 3.
      if(focused && useSecondSet != 0 || !focused)
        iconId += cycleCount;
      Image toImg = MailTextHelper.getIcon(iconId);
      g2.drawImage(toImg, 8 + (icon.getWidth() + 2), (height - toImg.getHeight()) / 2, 20);
    }
    State_VALIDATING: {
		if(state == 3)
		{
			Graphics g3 = g;
	
			int height = g3.getClipHeight();
			int width = g3.getClipWidth();
			int inset = 4;
			// Centers a 44-pixel square in the clip, then shifts it up and left by the inset.
			int xStart = (width - 44) / 2 - inset;
			int yStart = (height - 44) / 2 - inset;
	
			g3.setColor(0xffffff); // white
			g3.fillRect(0, 0, width, height);// fill background with white
			int sp = spinPhase;
			// three dots trailing each other around eight positions
			for(int i = 0; i < 3; i++)
			{
				g3.setColor(dotColors[i]);
				// Dot i sits i positions behind the current phase and wraps below zero; phase 1
				// puts the dots at positions 1, 0 and 7.
				int ic = sp - i;
				if(ic < 0)
					ic += 8;
				int idx = ic * 2;
				g3.fillArc(xStart + dotOffsets[idx], yStart + dotOffsets[idx + 1], 4, 4, 0, 360);
			}
	
			break State_VALIDATING;
		}
    }
   
    
    return;
  }

 final  public Command getDefaultCommand()
  {
    return null;
  }

  public final Command[] getCommands()
  {
    // The action command is offered only in states 1 and 4, the same states in which handleCommand
    // reacts to it.
    if(state != 1 && state != 4)
    {
      return null;
    } else
    {
      return (new Command[] {
        actionCommand
       });
    }
  }

  public final int getContentHeight()
  {
    return height;
  }

  public final int getPreferredHeight()
  {
    return height;
  }

  public final int getPreferredWidth()
  {
    return -1;
  }

  public final boolean handleCommand(Command command)
  {
    boolean handled = false;
  
    if((state == 1 || state == 4) && command == actionCommand)
    {
      cycleIndex++;
      // Wraps after the last icon, so with cycleCount 3 the index runs 0, 1, 2, 0.
      if(cycleIndex >= cycleCount)
        cycleIndex = 0;
      parentScreen.repaintIfCurrent();
      handled = true;
    }
    
    return handled;
  }

  public final void setFocused(boolean focused)
  {
    if(state == 3)
    {
      spinPhase++;
      if(spinPhase >= 8)
      {
        spinPhase = 0;
      }
      parentScreen.focusAndRepaint(this, false);
    }
  }

  
  public final boolean handleKeyPress(int keyCode)
  {
    return super.handleKeyPress(keyCode);
  }

  static 
  {
     cycleCount = 3;
     backColor = 16244653;
     borderColor = 15819813;
  }
}
