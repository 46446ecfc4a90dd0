/*
 * Collects a name and then a nickname in two four-character text fields and stores them in
 * GameCanvas.playerName and GameCanvas.nickname. Confirming the nickname returns to the canvas and
 * enters a scene with startingNewGame set.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A two-page form on one Form: the name page, then the nickname page, each rebuilt with deleteAll
 * and its own command pair. canvas.formShown is true while it is current and cleared when it hands the
 * display back.
 */
final class NameInputForm extends Form implements CommandListener {
    private TextField nameField;
    private TextField nickField;
    private Command confirmCommand;
    private Command prevCommand;
    private Command nextCommand;
    private Command backCommand;
    private GameCanvas canvas;

    /**
     * Building the form also shows it at once, so constructing one is enough to open it. In MIDP,
     * command type 4 is Command.OK and 7 is Command.EXIT.
     */
    public NameInputForm(GameCanvas canvas, String title) {
        super(title);
        this.canvas = canvas;
        this.nameField = null;
        this.nickField = null;
        this.confirmCommand = new Command("确定", 4, 0);
        this.prevCommand = new Command("上一步", 7, 0);
        this.nextCommand = new Command("下一步", 4, 0);
        this.backCommand = new Command("返回", 7, 0);
        this.nameField = new TextField("输入主角名字：(不超4个字)", "秦奋", 4, 0);
        this.nickField = new TextField("输入主角昵称：(不超4个字)", "小奋奋", 4, 0);
        this.setTitle("");
        this.append(this.nameField);
        this.append("\n名字不能为空！");
        this.addCommand(this.nextCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        canvas.formShown = true;
        Main.display.setCurrent(this);
    }

    /**
     * An empty field makes next or confirm do nothing. The note line after each field is shown on
     * every visit, not only after an empty entry. Back leaves without storing anything, while prev
     * keeps the name that next already stored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String input;
        if (command.equals(this.backCommand)) {
            Main.display.setCurrent(Main.canvas);
            this.canvas.formShown = false;
        } else if (command.equals(this.nextCommand)) {
            if (!(input = this.nameField.getString()).equals("")) {
                GameCanvas.playerName = input;
                // Removing the old pair before deleteAll and then adding the new pair keeps
                // exactly two commands on screen.
                this.removeCommand(this.nextCommand);
                this.removeCommand(this.backCommand);
                this.deleteAll();
                this.setTitle("");
                this.append(this.nickField);
                this.append("\n昵称不能为空！");
                this.addCommand(this.prevCommand);
                this.addCommand(this.confirmCommand);
            }
        } else if (command.equals(this.prevCommand)) {
            this.removeCommand(this.prevCommand);
            this.removeCommand(this.confirmCommand);
            this.deleteAll();
            this.setTitle("");
            this.append(this.nameField);
            this.append("\n名字不能为空！");
            this.addCommand(this.nextCommand);
            this.addCommand(this.backCommand);
        } else if (command.equals(this.confirmCommand)) {
            if (!(input = this.nickField.getString()).equals("")) {
                GameCanvas.nickname = input;
                Main.display.setCurrent(Main.canvas);
                this.canvas.formShown = false;
                // startingNewGame is set before enterScene, so that call already sees it.
                this.canvas.startingNewGame = true;
                this.canvas.enterScene((byte)18, 7, null);
            }
        }

    }
}
