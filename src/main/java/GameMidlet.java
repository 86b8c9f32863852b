import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It reads config.txt and texts.txt, keeps the score table in a RecordStore and runs
 * every screen on its one PuzzleCanvas: 0 splash, 1 menu, 2 game, 3 score table, 4 help.
 */
public class GameMidlet extends MIDlet implements CommandListener {
  public int state;
  // sound gate: PuzzleCanvas plays nothing until the canvas is shown
  public boolean ready;
  public String appTitle;
  public int pendingMode;
  // the score table, best first: levelCount entries of levelNames and levelScores
  public int levelCount;
  public String[] levelNames = new String[8];
  public int[] levelScores = new int[8];
  static Random rand = new Random();
  Hashtable config = new Hashtable();
  Hashtable texts = new Hashtable();
  PuzzleCanvas canvas;
  Command[] commands;
  Command okCommand;
  TextBox nameBox;

  public void startApp() {
    if(canvas != null)
      return;
    readTable("/config.txt",config);
    readTable("/texts.txt",texts);
    loadScores();
    appTitle = getAppProperty("MIDlet-Name");
    canvas = new PuzzleCanvas(this);
    // A command's priority plus 6 is its menu image; plus 1 it is the state it starts.
    commands = new Command[] {new Command(getText(10),Command.SCREEN,1),new Command(getText(11),Command.SCREEN,2),new Command(getText(12),Command.SCREEN,3),new Command(getText(13),Command.EXIT,4)};
    okCommand = new Command(getText(15),Command.OK,1);
    Display.getDisplay(this).setCurrent(canvas);
    ready = true;
    canvas.startSplashThread();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    canvas.stopThreads();
  }

  /**
   * Stops the canvas threads and starts the screen of state s. The game loads while the state is
   * still 1, so its bar draws over the menu.
   */
  public void setState(int s) {
    canvas.stopThreads();
    if(s == 2) {
      canvas.loadLevelConfig();
      canvas.resetGame();
    }
    state = s;
    if(s == 1) {
      if(canvas.menuItems == null)
        canvas.setupMenu(commands);
      canvas.startMenuThread();
    } else if(s == 2)
      canvas.startGame();
    else if(s == 3)
      canvas.startCreditsThread();
    else if(s == 4)
      canvas.initHelp();
  }

  public void commandAction(Command c,Displayable d) {
    if(c == okCommand) {
      addScore(nameBox.getString(),canvas.getScore());
      Display.getDisplay(this).setCurrent(canvas);
      setState(3);
    } else if(c == commands[3]) {
      destroyApp(true);
      notifyDestroyed();
    } else
      setState(c.getPriority() + 1);
  }

  /**
   * Called from the game loop. A score that enters the table asks for a name first.
   */
  public void gameOver() {
    canvas.stopGame();
    if(levelCount < 8 || canvas.getScore() > levelScores[7]) {
      nameBox = new TextBox(getText(14),"",20,TextField.ANY);
      nameBox.addCommand(okCommand);
      nameBox.setCommandListener(this);
      Display.getDisplay(this).setCurrent(nameBox);
    } else
      setState(3);
  }

  /**
   * Inserts the entry below those with the same or a higher score and saves the table; a full
   * table drops its last entry.
   */
  void addScore(String name,int score) {
    int i = levelCount < 8 ? levelCount++ : 7;
    for(; i > 0 && levelScores[i - 1] < score; --i) {
      levelNames[i] = levelNames[i - 1];
      levelScores[i] = levelScores[i - 1];
    }
    levelNames[i] = name;
    levelScores[i] = score;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(levelCount);
      for(i = 0; i < levelCount; ++i) {
        out.writeUTF(levelNames[i]);
        out.writeInt(levelScores[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("scores",true);
      if(store.getNumRecords() == 0)
        store.addRecord(data,0,data.length);
      else
        store.setRecord(1,data,0,data.length);
      store.closeRecordStore();
    }
    catch(Exception ex) {}
  }

  void loadScores() {
    try {
      RecordStore store = RecordStore.openRecordStore("scores",false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      levelCount = in.readInt();
      for(int i = 0; i < levelCount; ++i) {
        levelNames[i] = in.readUTF();
        levelScores[i] = in.readInt();
      }
      store.closeRecordStore();
    }
    catch(Exception ex) {}
  }

  /**
   * Reads lines of an id, a space and a value into table, keyed by the id.
   */
  void readTable(String name,Hashtable table) {
    try {
      InputStream in = getClass().getResourceAsStream(name);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for(int b; (b = in.read()) != -1;)
        bytes.write(b);
      in.close();
      String text = new String(bytes.toByteArray(),"UTF-8");
      for(int start = 0, end; start < text.length(); start = end + 1) {
        if((end = text.indexOf('\n',start)) == -1)
          end = text.length();
        String line = text.substring(start,end).trim();
        int space = line.indexOf(' ');
        if(space > 0)
          table.put(new Integer(Integer.parseInt(line.substring(0,space))),line.substring(space + 1));
      }
    }
    catch(Exception ex) {}
  }

  // Values are unsigned 16-bit decimals; PuzzleCanvas decodes the signed ones itself.
  public int getConfig(int id) {
    return Integer.parseInt((String)config.get(new Integer(id)));
  }

  public String getText(int id) {
    return (String)texts.get(new Integer(id));
  }

  // Image id is the resource /<id>.png; null when there is none.
  public Image loadImage(int id) {
    try {
      return Image.createImage("/" + id + ".png");
    }
    catch(Exception ex) {
      return null;
    }
  }

  /**
   * One full turn of a sine in 256 steps, from -127 to 127. The size argument is not read.
   */
  public static byte[] createWaveTable(int size) {
    byte[] table = new byte[256];
    for(int i = 0; i < 256; ++i)
      table[i] = (byte)(Math.sin(i * Math.PI / 128) * 127);
    return table;
  }

  // 0 to n-1
  public static int random(int n) {
    return rand.nextInt(n);
  }
}
