/*
 * Draws one line of text as a form item. For kinds 10, 11 and 12 it offers a command that turns
 * the item's label into a web address, a tel: number or an email target. That target goes, with
 * the kind, to MidletBase.instance.requestUrl.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends FormItem2 {
  public String text;
  public int color;
  public int indent;
  public boolean underlined;
  public Font font;

  public TextItem(String aText, boolean aSelectable, boolean aLineBreak) {
    this.indent = 0;
    this.font = Menu.defaultFont;
    this.underlined = false;
    this.text = aText;
    this.lineBreak = aLineBreak;
    this.selectable = aSelectable;
    this.enabled = true;
    this.fullWidth = false;
    this.kind = 0;
    this.selected = false;
    this.color = Menu.backColor;
  }

  public final void paint(Graphics aGraphics, boolean aFocused, boolean aActive) {
    if (this.text.length() > 0) {
      int i = 0;

      // indent is added to the menu spacing only when alignment is 1.
      if (this.alignment == 1) {
        i = Menu.spacing + this.indent;
      }

      if ((this.selectable) && (aFocused)) {
        aGraphics.setColor(Menu.scrollColor);
        // The highlight starts one pixel left of the text and is two pixels wider and one taller;
        // the text is drawn at y=2 with anchor 20, TOP|LEFT.
        aGraphics.fillRect(i - 1, 2, getPreferredWidth() + 2, this.font.getHeight() + 1);
        aGraphics.setColor(Menu.highlightColor);
      }
      else {
        aGraphics.setColor(this.color);
      }

      aGraphics.setFont(this.font);
      aGraphics.drawString(this.text, i, 2, 20);

      if (this.underlined) {
        int j = i;
        int k = getPreferredWidth();
        // The underline sits at y = 2 + font height, the same extent that getPreferredHeight
        // reports.
        int l = 2 + this.font.getHeight();
        aGraphics.drawLine(j, l, j + k, l);
      }
    }
  }

  public final Command[] getCommands()
  {
    Command[] commands = null;

    if (this.kind == 10)
      commands = new Command[] { Menu.cmdEdit };
    else if (this.kind == 11)
      commands = new Command[] { Menu.cmdCall };
    else if (this.kind == 12) {
      commands = new Command[] { Menu.cmdWriteEmail };
    }

    return commands;
  }

  public final boolean handleCommand(Command aCommand)
  {
    // Any of the three commands is accepted for any of the three kinds, and the label rather than
    // the displayed text becomes the target.
    if (((this.kind != 11) && (this.kind != 10) && (this.kind != 12)) || ((aCommand != Menu.cmdEdit) && (aCommand != Menu.cmdCall) && (aCommand != Menu.cmdWriteEmail))) {
      return false;
    }

    String target = this.label;

    if (this.kind == 10) {
      if (target.startsWith("HTTP")) {
        int schemeEnd = target.indexOf(':') + 1;
        target = target.substring(0, schemeEnd).toLowerCase() + target.substring(schemeEnd);
      }
      if (!target.toLowerCase().startsWith("http")) {
        target = "http://" + target;
      }
    }
    else if (this.kind == 11) {
      // Removes one occurrence at a time until no removable one is left, so "+1 (555) 123-4567"
      // becomes "+15551234567".
      String separators = ".-()+ ";
      byte[] separatorBytes = separators.getBytes();
      int k = 0;

      // Strip separator characters, except a leading '+' and the last character
      while (k < separatorBytes.length)
      {
        int j;
        if (((j = target.indexOf((char)separatorBytes[k])) != -1)
            && (((char)separatorBytes[k] != '+') || (j != 0))
            && (j < target.length() - 1)) {
          target = target.substring(0, j) + target.substring(j + 1);
          continue;
        }
        k++;
      }
      target = "tel:" + target;
    }

    MidletBase.instance.requestUrl(target, this.kind);
    return true;
  }

  public final void setFocused(boolean aFocused)
  {
  }

  public final int getPreferredWidth() {
    return this.font.stringWidth(this.text);
  }

  public final int getPreferredHeight() {
    return this.font.getHeight() + 2;
  }

  public final int getContentHeight() {
    return this.font.getHeight() + 2;
  }
}
