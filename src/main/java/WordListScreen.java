/*
 * Lists the dictionary names in an implicit list, and any command returns the display to the word
 * list screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/*
 * Lets the user pick one of the available dictionaries.
 */
public class WordListScreen extends List implements CommandListener
{
  public WordListScreen()
  {
    super("Словари", List.IMPLICIT);
    for (int i = 0; i < Slovarik.dictionaryCount; i++)
    {
      append(Slovarik.dictionaryNames[i], null);
    }
    
    this.addCommand(new Command("Cancel", Command.CANCEL, 1));
    this.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable s)
  { 
    Slovarik.display.setCurrent(Slovarik.wordList);
    // Choosing an item in an implicit list fires List.SELECT_COMMAND rather than CANCEL, so the
    // highlighted index is passed on as the dictionary to use.
    if (c.getCommandType() != Command.CANCEL)
    {
      Slovarik.reader.selectDictionary(getSelectedIndex());
    }
  }
}
