/*
 * Form that shows which letters each keypad key carries under the current layout and lets the user
 * switch between layout 0 and 1. OK returns to the word list and reloads the current dictionary,
 * which picks the layout-specific index file when no .idx exists.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class LayoutHelpForm extends Form implements CommandListener{
    public LayoutHelpForm(){
        super("Ваша раскладка");
        addCommand(new Command("OK",Command.OK,0));
        addCommand(new Command("Change",Command.SCREEN,1));
        setCommandListener(this); 
        refreshLayout();
    }
    private void refreshLayout(){
        // Removing the previous text first keeps the form to a single item.
        if(size()>0) delete(0);
        
        if (Slovarik.layout==0) {
            
            append("\n         абвг   дежз\n"
                  +"ийкл  мноп  рсту\n"
                  +"фхцч  шщъы ьэюя");
        }else{
            
            append("\n        абц   дефэ\n"
                  +"гхич йклж мно\n"
                  +"пярс тувю шщызь");
        }    
    }
    public void commandAction(Command c, Displayable d){
        switch (c.getCommandType()) {
            case Command.OK:
                Slovarik.display.setCurrent(Slovarik.wordList);
                Slovarik.reader.selectDictionary(Slovarik.dictionaryIndex);
            break;
            case Command.SCREEN:
                // Switches only between 0 and 1; destroyApp saves the value if it changed.
                Slovarik.layout = Slovarik.layout == 0 ? (byte)1 : (byte)0;
                refreshLayout();
            break;
        }
    }
}
