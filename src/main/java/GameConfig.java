import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Script engine: the strings, variables and event scripts of "/r.bin". A script is a list of
 * commands; GameScreen.runCommand runs the screen commands, the flow-control commands are run here.
 */
public class GameConfig {
    /** Script variables. */
    public static byte[] values = new byte[256];
    /** Script text, indexed by the string arguments of the commands. */
    public static Vector strings = new Vector();
    /**
     * State entered when the running script ends: 8 (set by Sprite before a shop talk) opens the
     * store prepared before the talk, anything else returns to the map. Reset to 3 at every end,
     * and command 28 sets 3, so a script that ends with 28 always goes back to the map.
     */
    public static int endState = 3;
    // per script: opcodes, and the argument array of each command
    private static int[][] ops = new int[0][];
    private static short[][][] args = new short[0][][];
    private static int script = -1;
    private static int next = 0;

    /**
     * Layout: s2 string count, that many UTF; s2 variable count; s2 script count, each an s2
     * command count and per command u1 opcode, u1 argument count, that many s2. A missing or
     * broken file leaves 256 variables, no strings and no scripts.
     */
    public static void load(String path) {
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            Vector texts = new Vector();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                texts.addElement(in.readUTF());
            }
            byte[] vars = new byte[in.readShort()];
            count = in.readShort();
            int[][] codes = new int[count][];
            short[][][] lists = new short[count][][];
            for (int i = 0; i < count; i++) {
                int commands = in.readShort();
                codes[i] = new int[commands];
                lists[i] = new short[commands][];
                for (int j = 0; j < commands; j++) {
                    codes[i][j] = in.readUnsignedByte();
                    lists[i][j] = new short[in.readUnsignedByte()];
                    for (int k = 0; k < lists[i][j].length; k++) {
                        lists[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
            strings = texts;
            values = vars;
            ops = codes;
            args = lists;
        } catch (Exception e) {
            System.out.println("load " + path + ": " + e);
        }
    }

    /**
     * Selects script id from its first command. An unknown id leaves no script, so the next
     * refresh ends at once.
     */
    public static void startScript(int id) {
        if (id >= 0 && id < ops.length) {
            script = id;
        } else {
            script = -1;
        }
        next = 0;
    }

    /**
     * Runs commands of the current script until one starts an overlay that waits
     * (GameScreen.cursor != 0), the screen leaves state 9, or the script ends. At the end the
     * game goes back to the map (or to the store, see endState).
     */
    public static void runScript() {
        while (script != -1 && next < ops[script].length) {
            int op = ops[script][next];
            short[] commandArgs = args[script][next];
            next++;
            switch (op) {
                case 0:
                    // no operation
                    break;
                case 9:
                    values[commandArgs[0]] = (byte) commandArgs[1];
                    break;
                case 11:
                    values[commandArgs[0]] += commandArgs[1];
                    break;
                case 12:
                    next = commandArgs[0];
                    break;
                case 17:
                    if (values[commandArgs[0]] == commandArgs[1]) {
                        next = commandArgs[2];
                    }
                    break;
                case 21:
                    if (values[commandArgs[0]] != commandArgs[1]) {
                        next = commandArgs[2];
                    }
                    break;
                case 22:
                    if (values[commandArgs[0]] < commandArgs[1]) {
                        next = commandArgs[2];
                    }
                    break;
                case 25:
                    if (values[commandArgs[0]] >= commandArgs[1]) {
                        next = commandArgs[2];
                    }
                    break;
                case 68:
                    if (values[commandArgs[0]] > commandArgs[1]) {
                        next = commandArgs[2];
                    }
                    break;
                case 81:
                    if (values[commandArgs[0]] <= commandArgs[1]) {
                        next = commandArgs[2];
                    }
                    break;
                case 27:
                    // goes on in another script
                    startScript(commandArgs[0]);
                    break;
                case 28:
                    GameScreen.instance.runCommand(op, commandArgs);
                    script = -1;
                    break;
                default:
                    GameScreen.instance.runCommand(op, commandArgs);
                    break;
            }
            if (GameScreen.cursor != 0 || GameScreen.gameState != 9) {
                return;
            }
        }
        int state = (endState == 8) ? 8 : 3;
        script = -1;
        endState = 3;
        if (GameScreen.gameState == 9) {
            GameScreen.instance.changeState(state);
        }
    }

    public static void writeConfig(DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        out.write(values);
    }

    public static void readConfig(DataInputStream in) throws IOException {
        values = new byte[in.readShort()];
        in.readFully(values);
    }

    /** New game: all variables 0, no script. */
    public static void reset() {
        values = new byte[values.length];
        script = -1;
        next = 0;
        endState = 3;
    }
}
