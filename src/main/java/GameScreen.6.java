import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Carries the script interpreter's side of the game screen; most fields are static, so values set
 * by one command stay visible to every other command and across map reloads.
 */
public class GameScreen implements Runnable {
    public static String upgradeCostText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    public static MIDlet midlet;
    public static MapView map;
    private Scene scene;
    public int spawnedActor;
    public Party party;
    public int promptTarget = 0;
    public static Host smsHost;
    public static boolean lockpickLearned = false;
    public static boolean autoClearEnabled = true;
    public static short recordValue = 0;
    public static boolean gameSaved = false;
    boolean busy;
    boolean reloadActors;
    private static int textScroll = 0;
    int currentMap;
    public static boolean statsChanged = false;
    public boolean specialWalk;
    public boolean waiting;
    public boolean active;
    public static int selectedMember = 0;
    public static boolean autoMode = false;
    public int viewX;
    private int textY;
    public int viewY;
    private static Hero[] heroes;
    int scrollLine;
    private boolean textDone;
    private int textMode;
    /**
     * Grid defaults for the screen-wipe effects; commands 62, 63, 84 and 87 overwrite all three
     * before using them.
     */
    private static int gridCols = 11;
    private static int gridRows = 2;
    private static int gridStep = 3;
    /**
     * Screen mode code; each command that starts a blocking effect or dialog sets it, and later
     * frames decide what to run from it.
     */
    public static int state = 0;
    public static boolean facingReversed = true;
    public static int targetX = 0;
    public static int targetY = 0;
    public int cellSize;
    public static int nextScript = 0;
    public boolean reverse;
    public boolean textVisible;
    public int fadeStep;
    public int textLine;
    public String[] textLines;
    public int textTimer;
    public int textNextScript;
    public static int flashColor;
    public static boolean battleLocked = false;
    public static int loadCounter;
    public static short[] pendingArgs;
    public static boolean smsPending = false;
    public Actor effectActor;
    public static SpriteSheet effectSheet;
    public static int panScript = 0;
    public static int panTarget = 0;
    public static int panSpeed = 0;
    public static String titleText = null;
    public static boolean specialMap = false;
    public int dialogPortrait;
    public int dialogPage;
    public String[] dialogLines;
    public String speakerName;
    public int questionScript;
    public int promptVar;
    private int dialogNextScript;
    private String[] questionLines;
    private boolean messageActive;
    public static int emoteType = 0;
    public static int emoteActor = 0;
    public static int movingActor = 0;
    public static int lastCommand = 0;
    public static boolean hideRequested = false;
    public Image cgImage;
    public static int cgScript;
    private int choiceCursor;
    /**
     * Kept within 0..99 by command 24, so the byte cast in command 23 keeps the value unchanged.
     */
    public static short jadeCount = 0;
    public static boolean smsEnabled = true;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public static int hideSteps = 0;
    public static boolean optionEnabled = false;
    public static boolean hideShown = false;
    public static boolean hideActive = false;
    public static int smsMode = 1;
    public static int smsItem = 0;

    // Executes one script command with its arguments.
    public void runCommand(int command, short[] args) {
        // Recorded before the dispatch, so even an unknown command (which falls to the default and
        // does nothing) is remembered as the last one run.
        lastCommand = command;
        switch (command) {
            case 1:
                state = 6;
                nextScript = args[0];
                break;
            case 2:
                state = 4;
                dialogPortrait = args[2];
                dialogPage = 0;
                dialogNextScript = args[3];
                boxLeft = 0;
                boxRight = 0;
                boxTop = 0;
                boxBottom = 0;
                // Wrap widths differ by command (200, 205, 210, 220), so the same string can break
                // into different line counts depending on which command shows it.
                dialogLines = Util.wrap((String) Script.strings.elementAt(args[1]), 200);
                speakerName = (String) Script.strings.elementAt(args[0]);
                break;
            case 3:
                state = 3;
                messageActive = true;
                showMessage((String) Script.strings.elementAt(args[0]), args[1], args[2]);
                break;
            case 4:
                {
                    // Arguments: actor index, target tile x and y, x and y speeds, then two flags
                    // that negate the x and y speeds.
                    Actor actor = scene.actors[args[0]];
                    actor.visible = true;
                    actor.scripted = true;
                    targetX = args[1];
                    targetY = args[2];
                    actor.moving = true;
                    if (targetX != actor.tileX) {
                        // The x speed is assigned only when the target column differs; otherwise
                        // the actor keeps whatever speedX it already had.
                        actor.speedX = args[3];
                    }
                    if (args[5] == 1) {
                        // This negation applies to the current speedX whether or not it was just
                        // assigned.
                        actor.speedX = -actor.speedX;
                    }
                    if (targetY != actor.tileY) {
                        actor.speedY = args[4];
                        if (args[6] == 1) {
                            actor.speedY = -actor.speedY;
                        }
                    }
                    if (actor.speedX > 0) {
                        if (specialWalk) {
                            actor.setAction(8, false);
                            actor.flipped = false;
                        } else {
                            actor.setAction(7, false);
                            actor.flipped = false;
                        }
                    } else if (actor.speedX < 0) {
                        if (specialWalk) {
                            actor.setAction(8, false);
                            actor.flipped = true;
                        } else {
                            actor.setAction(6, false);
                            actor.flipped = true;
                        }
                    }
                    // The vertical check runs after the horizontal one, so diagonal movement ends
                    // up with the vertical action while keeping the flip chosen above.
                    if (actor.speedY > 0) {
                        if (specialWalk) {
                            actor.setAction(8, false);
                        } else {
                            actor.setAction(5, false);
                        }
                    } else if (actor.speedY < 0) {
                        if (specialWalk) {
                            actor.setAction(8, false);
                        } else {
                            actor.setAction(4, false);
                        }
                    }
                    // Mirrors the x-negation flag for code that reads facing after the move.
                    facingReversed = args[5] == 1;
                    break;
                }
            case 5:
                state = 2;
                scene.camera.scrolling = true;
                scene.camera.targetX = args[0];
                scene.camera.targetY = args[1];
                scene.camera.smooth = args[2] == 1;
                break;
            case 6:
                state = 11;
                cellSize = 0;
                break;
            case 7:
                textDone = false;
                state = 12;
                break;
            case 8:
                {
                    // Arguments: map id, entry point, and facing direction; the load below reads
                    // these fields back from the scene.
                    scene.mapId = args[0];
                    scene.entryPoint = args[1];
                    scene.direction = args[2];
                    loadCounter = 0;
                    // Old resources, map and actors are released before loading, so both maps are
                    // never held in memory together.
                    clearResources();
                    map.clear(true);
                    scene.release();
                    scene.reset();
                    currentMap = scene.mapId;
                    // Any load failure is swallowed; initialisation and player placement still run
                    // on whatever did load.
                    try {
                        Util.sleep(200);
                        map.load("/m", scene.mapId);
                        map.prepare(true);
                        scene.loadActors("/a", reloadActors);
                        scene.loadEvents("/s", scene.mapId);
                    } catch (Exception ex) {}
                    scene.initActors();
                    scene.initEvents();
                    int[] position = scene.entryPosition(scene.entryPoint);
                    Actor.player.tileX = position[0];
                    Actor.player.tileY = position[1];
                    // The modulo keeps the stored direction within the eight actions 0..7, e.g. 10
                    // becomes 2.
                    Actor.player.setAction(scene.direction % 8, false);
                    Actor.player.frame = 0;
                    Actor.stepCount = 0;
                    for (int i = 0; i < scene.actors.length; i++) {
                        Actor actor = scene.actors[i];
                        if (actor != null) {
                            actor.reset();
                        }
                    }
                    // The camera focuses only after the player's tile and every actor's reset are
                    // in place, so it centres on the new position.
                    Actor.player.focus();
                    refresh();
                    showMapName(Util.mapNames[currentMap]);
                    for (int i = 0; i < Util.specialMaps.length; i++) {
                        if (currentMap == Util.specialMaps[i]) {
                            specialMap = true;
                        }
                    }
                    // The && pair binds before ||, so maps 19 through 29, plus map 44, get music
                    // index 2 and all others get 0.
                    if (currentMap >= 19 && currentMap <= 29 || currentMap == 44) {
                        Util.musicIndex = 2;
                    } else {
                        Util.musicIndex = 0;
                    }
                    for (int i = 0; i < Util.specialMaps.length; i++) {
                        if (currentMap == Util.specialMaps[i]) {
                            specialMap = true;
                            break;
                        }
                    }
                    resetView();
                    break;
                }
            case 10:
                Script.vars[args[0]] = 0;
                break;
            case 13:
                {
                    state = 7;
                    questionScript = args[0];
                    dialogPage = 0;
                    String question = (String) Script.strings.elementAt(args[1]);
                    StringBuffer buffer = new StringBuffer();
                    // keep the text up to and including the full-width question mark
                    buffer.append(question.substring(0, question.indexOf("\uff1f") + 1));
                    buffer.append(Util.choiceSuffix);
                    questionLines = Util.wrap(buffer.toString(), 210);
                    break;
                }
            case 14:
                party.giveItem(args[0], args[1]);
                break;
            case 15:
                {
                    state = 3;
                    StringBuffer buffer = new StringBuffer();
                    switch (args[0]) {
                        // Target 4 means every party member; any other value is an index into
                        // Hero.roster.
                        case 4:
                            {
                                for (int i = 0; i < party.size; i++) {
                                    // experience is capped at 235200
                                    if (((HeroParty) party).members[i].exp + args[1] >= 235200) {
                                        ((HeroParty) party).members[i].exp = 235200;
                                    } else {
                                        ((HeroParty) party).members[i].exp += args[1];
                                    }
                                }
                                buffer.append("\u5168\u4f53");
                                break;
                            }
                        default:
                            {
                                if (Hero.roster[args[0]].exp + args[1] >= 235200) {
                                    Hero.roster[args[0]].exp = 235200;
                                } else {
                                    Hero.roster[args[0]].exp += args[1];
                                }
                                buffer.append(Hero.roster[args[0]].name);
                                break;
                            }
                    }
                    buffer.append("\u83b7\u53d6");
                    // The message reports the full amount given, even when the cap absorbed part
                    // of it.
                    buffer.append(args[1]);
                    buffer.append("\u7ecf\u9a8c");
                    showMessage(buffer.toString(), 5, 10);
                    break;
                }
            case 16:
                {
                    Fighter fighter = (Hero) ((HeroParty) party).members[args[0]];
                    short skill = args[1];
                    // The skill list grows by one: old entries are copied, and the new id goes
                    // last; duplicates are not checked.
                    short[] skills = new short[fighter.skills.length + 1];
                    Util.copy(fighter.skills, 0, skills, 0, fighter.skills.length);
                    skills[fighter.skills.length] = skill;
                    fighter.skills = skills;
                    break;
                }
            case 18:
                {
                    // Commands 18, 32 and 45 read the actor index from a script variable; 49, 50
                    // and 59 take it directly from the argument.
                    Actor actor = scene.actors[Script.vars[args[0]]];
                    actor.visible = true;
                    actor.setAction(args[1], false);
                    actor.tileX = actor.homeX = args[2];
                    actor.tileY = actor.homeY = args[3];
                    state = 0;
                    break;
                }
            case 19:
                dialogLines = Util.wrap((String) Script.strings.elementAt(args[0]), 220);
                textScroll = 0;
                state = 13;
                break;
            case 20:
                state = 7;
                questionScript = args[0];
                dialogPage = 0;
                questionLines = Util.wrap((String) Script.strings.elementAt(args[1]), 210);
                // The final mode is 25; the earlier assignment of 7 is overwritten before the
                // method returns.
                state = 25;
                break;
            case 23:
                Script.vars[args[0]] = (byte) jadeCount;
                break;
            case 24:
                // Mode 0 adds and caps at 99, showing a message only when the cap is hit; any
                // other mode subtracts.
                if (args[0] == 0) {
                    jadeCount += args[1];
                    if (jadeCount > 99) {
                        jadeCount = 99;
                        showMessage("\u901a\u7075\u7389\u6570\u91cf\u5df2\u6ee1", 2, 10);
                        state = 3;
                    }
                    break;
                }
                // Subtraction happens only while the count is positive, and the result is clamped
                // at 0; e.g. 3 minus 5 leaves 0.
                if (jadeCount > 0) {
                    jadeCount -= args[1];
                    if (jadeCount < 0) {
                        jadeCount = 0;
                    }
                }
                break;
            case 26:
                {
                    messageActive = true;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append((String) Script.strings.elementAt(args[0]));
                    // The variable is appended as a number between two script strings to build the
                    // message.
                    buffer.append(Script.vars[args[1]]);
                    buffer.append((String) Script.strings.elementAt(args[2]));
                    showMessage(buffer.toString(), args[3], 10);
                    state = 3;
                    break;
                }
            case 28:
                Script.status = 3;
                break;
            case 29:
                state = 9;
                break;
            case 30:
                state = 1;
                break;
            case 31:
                state = 18;
                choiceCursor = 0;
                // The target and variable are kept for the prompt that mode 18 shows; the cursor
                // restarts on the first choice.
                promptTarget = args[0];
                promptVar = args[1];
                break;
            case 32:
                scene.actors[Script.vars[args[0]]].visible = false;
                state = 0;
                break;
            case 33:
                {
                    // Arguments: actor index, a value passed through to showBubble, and the string
                    // wrapped to width 205.
                    short actorIndex = args[0];
                    String[] lines = Util.wrap((String) Script.strings.elementAt(args[2]), 205);
                    showBubble(actorIndex, args[1], lines);
                    state = 0;
                    break;
                }
            case 34:
                party.addMember(args[0]);
                party.removeMember(args[0]);
                refresh();
                break;
            case 35:
                party.removeMember(args[0]);
                party.addMember(args[0]);
                // The member is placed only after being added back, so it exists when placeMember
                // runs.
                placeMember(args[0], args[1]);
                refresh();
                break;
            case 36:
                party.removeMember((int) args[0]);
                break;
            case 37:
                {
                    // Reloads the map already recorded in the scene, reusing its entry point and
                    // direction; unlike command 8 it leaves the music index and specialMap
                    // untouched.
                    loadCounter = 0;
                    clearResources();
                    map.clear(true);
                    scene.release();
                    scene.reset();
                    currentMap = scene.mapId;
                    try {
                        Util.sleep(200);
                        map.load("/m", scene.mapId);
                        map.prepare(true);
                        scene.loadActors("/a", reloadActors);
                        scene.loadEvents("/s", scene.mapId);
                    } catch (Exception ex) {}
                    scene.initActors();
                    scene.initEvents();
                    int[] position = scene.entryPosition(scene.entryPoint);
                    Actor.player.tileX = position[0];
                    Actor.player.tileY = position[1];
                    Actor.player.setAction(scene.direction % 8, false);
                    Actor.player.frame = 0;
                    Actor.stepCount = 0;
                    for (int i = 0; i < scene.actors.length; i++) {
                        Actor actor = scene.actors[i];
                        if (actor != null) {
                            actor.reset();
                        }
                    }
                    Actor.player.focus();
                    refresh();
                    showMapName(Util.mapNames[currentMap]);
                    resetView();
                    break;
                }
            case 38:
                Script.vars[args[0]] = (byte) Actor.lastTouched;
                break;
            case 39:
                {
                    smsItem = 8;
                    int unlockStep = 0;
                    Util.smsTitle = "\u5b66\u4e60\u5f00\u9501\u672f";
                    Util.smsText = "\u4e60\u5f97\u5f00\u9501\u672f\u540e\u53ef\u5f00\u542f\u795e\u5947\u5b9d\u7bb1\uff0c\u793c\u54c1\u591a\u591a\u673a\u4f1a\u96be\u5f97\uff01\u9700\u53d1\u90011\u6761\u514d\u8d391\u6761\u4ed8\u8d39\u77ed\u4fe1\uff0c\u51712\u6761\uff0c";
                    Util.smsCount = 2;
                    // Nothing happens unless the script flag is 0 and SMS is enabled.
                    if (Script.vars[args[0]] == 0 && smsEnabled) {
                        // Mode 1 unlocks on a single successful send.
                        if (smsMode == 1) {
                            if (Util.sendSms("08", smsHost, 8)) {
                                lockpickLearned = true;
                                state = 3;
                                showMessage("\u606d\u559c\u4e60\u5f97\u5f00\u9501\u672f", 5, 20);
                                // Record 4 is saved right after the unlock, so it persists.
                                saveRecord(4);
                                smsPending = false;
                                break;
                            }
                            state = 3;
                            showMessage("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                            smsPending = false;
                            break;
                        }
                        // Mode 2 is a two-step purchase tracked in Util.smsProgress[8]: step 0
                        // only clears the pending flag, and step 1 grants the unlock and saves.
                        if (smsMode == 2) {
                            if (Util.smsProgress[8] == 0) {
                                if (Util.sendSms("08", smsHost, 8)) {
                                    smsPending = false;
                                    int nextStep = 1;
                                } else {
                                    state = 3;
                                    showMessage("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                                    smsPending = false;
                                }
                            }
                            if (Util.smsProgress[8] == 1) {
                                if (Util.sendSms("08", smsHost, 8)) {
                                    lockpickLearned = true;
                                    state = 3;
                                    showMessage("\u606d\u559c\u4e60\u5f97\u5f00\u9501\u672f", 5, 20);
                                    saveRecord(4);
                                    smsPending = false;
                                    int nextStep = 0;
                                    break;
                                }
                                state = 3;
                                showMessage("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                                smsPending = false;
                                int nextStep = 0;
                            }
                        }
                    }
                    break;
                }
            case 40:
                smsItem = 12;
                // Same flow as command 39, for item 12 and the progress slot 12.
                if (Script.vars[args[0]] == 0 && smsEnabled) {
                    if (smsMode == 1) {
                        if (Util.sendSms("17", smsHost, 12)) {
                            autoClearEnabled = true;
                            state = 3;
                            showMessage("\u901a\u7075\u6e05\u602a\u529f\u80fd\u5df2\u5f00\u542f", 5, 20);
                            saveRecord(4);
                            smsPending = false;
                            break;
                        }
                        state = 3;
                        showMessage("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                        smsPending = false;
                        break;
                    }
                    if (smsMode == 2) {
                        if (Util.smsProgress[12] == 0) {
                            if (Util.sendSms("17", smsHost, 12)) {
                                smsPending = false;
                                break;
                            }
                            state = 3;
                            showMessage("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                            smsPending = false;
                            break;
                        }
                        if (Util.smsProgress[12] == 1) {
                            if (Util.sendSms("17", smsHost, 12)) {
                                autoClearEnabled = true;
                                state = 3;
                                showMessage("\u901a\u7075\u6e05\u602a\u529f\u80fd\u5df2\u5f00\u542f", 5, 20);
                                saveRecord(4);
                                smsPending = false;
                                break;
                            }
                            state = 3;
                            showMessage("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                            smsPending = false;
                        }
                    }
                }
                break;
            case 41:
                scene.actors[args[1]].showEmote(args[0]);
                emoteActor = args[1];
                emoteType = args[0];
                state = 15;
                nextScript = args[2];
                break;
            case 42:
                {
                    int i = 0;
                    while (true) {
                        if (i >= scene.actors.length) {
                            break;
                        }
                        // Stores the index of the first actor whose kind matches; if none matches,
                        // the variable keeps its old value.
                        if (scene.actors[i].kind == args[1]) {
                            Script.vars[args[0]] = (byte) i;
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 43:
                {
                    // Slot 0 of the first member holds -1 when empty; the script then receives 88
                    // instead of an item id.
                    short equipped = ((Hero) ((HeroParty) party).members[0]).equipment[0];
                    if (equipped != -1) {
                        Script.vars[args[0]] = (byte) equipped;
                        break;
                    }
                    Script.vars[args[0]] = 88;
                    break;
                }
            case 44:
                {
                    Hero hero = (Hero) ((HeroParty) party).members[0];
                    // Unequips only when something is in slot 0.
                    if (hero.equipment[0] != -1) {
                        hero.equip(0, -1);
                    }
                    break;
                }
            case 45:
                {
                    byte actorIndex = Script.vars[args[0]];
                    scene.actors[actorIndex].setAction(args[1], false);
                    scene.actors[actorIndex].speedX = 0;
                    scene.actors[actorIndex].speedY = 0;
                    break;
                }
            case 46:
            case 60:
                {
                    // Command 60 takes the actor index directly; command 46 reads it from a script
                    // variable.
                    Object pending = null;
                    movingActor = args[0];
                    Actor actor;
                    if (command == 60) {
                        actor = scene.actors[args[0]];
                    } else {
                        actor = scene.actors[Script.vars[args[0]]];
                    }
                    actor.visible = true;
                    actor.scripted = true;
                    actor.moving = true;
                    facingReversed = false;
                    actor.speed = args[2];
                    // Direction 0 moves +x, 1 moves -x, 2 moves +y, 3 moves -y; the target is the
                    // current tile plus or minus args[1] steps.
                    switch (args[3]) {
                        case 0:
                            targetX = actor.tileX + args[1];
                            targetY = actor.tileY;
                            actor.speedX = args[2];
                            actor.speedY = 0;
                            break;
                        case 1:
                            targetX = actor.tileX - args[1];
                            targetY = actor.tileY;
                            actor.speedX = -args[2];
                            actor.speedY = 0;
                            break;
                        case 2:
                            targetY = actor.tileY + args[1];
                            targetX = actor.tileX;
                            actor.speedY = args[2];
                            actor.speedX = 0;
                            break;
                        case 3:
                            targetY = actor.tileY - args[1];
                            targetX = actor.tileX;
                            actor.speedY = -args[2];
                            actor.speedX = 0;
                            break;
                        default:
                            break;
                    }
                    // Maps a facing action 0..3 to walking action 4..7, e.g. 2 becomes 6; an
                    // action already in 4..7 stays the same.
                    actor.setAction(actor.action % 4 + 4, false);
                    break;
                }
            case 47:
                if (args[0] == 0) {
                    for (int i = 0; i < scene.actors.length; i++) {
                        if (scene.actors[i].kind == 0) {
                            scene.actors[i].visible = false;
                        }
                    }
                    break;
                }
                for (int i = 0; i < scene.actors.length; i++) {
                    // A nonzero argument selects kind-0 actors whose action equals the argument
                    // minus one, e.g. 3 hides those with action 2.
                    if (scene.actors[i].kind == 0 && scene.actors[i].action == args[0] - 1) {
                        scene.actors[i].visible = false;
                    }
                }
                break;
            case 48:
                // Only active members are healed; reserve members beyond activeCount are
                // untouched.
                for (int i = 0; i < ((HeroParty) party).activeCount; i++) {
                    ((HeroParty) party).members[i].healed = true;
                    ((Hero) ((HeroParty) party).members[i]).restore();
                }
                break;
            case 49:
                {
                    Actor actor = scene.actors[args[0]];
                    actor.visible = true;
                    actor.setAction(args[1], false);
                    actor.tileX = actor.homeX = args[2];
                    actor.tileY = actor.homeY = args[3];
                    state = 0;
                    break;
                }
            case 50:
                scene.actors[args[0]].visible = false;
                state = 0;
                break;
            case 51:
                if (args[0] == 1) {
                    battleLocked = false;
                    autoMode = false;
                    break;
                }
                battleLocked = true;
                battleLocked = false;
                break;
            case 52:
                {
                    short memberIndex = args[0];
                    ((HeroParty) party).members[memberIndex].setStats(args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                    break;
                }
            case 53:
                // Control switches to the given actor, and the camera pans to its tile; args[1]
                // sets both the flip and smooth scrolling.
                scene.camera.flipped = args[1] == 1;
                Actor.player = scene.actors[args[0]];
                scene.camera.scrolling = true;
                scene.camera.targetX = Actor.player.tileX;
                scene.camera.targetY = Actor.player.tileY;
                scene.camera.smooth = args[1] == 1;
                break;
            case 54:
                // Mode 0 gives money and clears the result flag; any other mode is a payment.
                if (args[0] == 0) {
                    party.money += args[1];
                    Script.vars[args[2]] = 0;
                    state = 3;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("\u606d\u559c\u83b7\u53d6");
                    buffer.append(args[1]);
                    buffer.append("\u4e24");
                    showMessage(buffer.toString(), 5, 10);
                    break;
                }
                // Payment succeeds only if the party has enough money: the flag is set to 0 and
                // money deducted, otherwise the flag is 1 and money is left unchanged.
                if (args[1] <= party.money) {
                    Script.vars[args[2]] = 0;
                    party.money -= args[1];
                    break;
                }
                Script.vars[args[2]] = 1;
                break;
            case 55:
                // The range 0..99 fits the byte variable without wrapping.
                Script.vars[args[0]] = (byte) Util.random(0, 99);
                break;
            case 56:
                {
                    // The stored byte is signed, so widening keeps its sign before the comparison.
                    short value = (short) Script.vars[args[0]];
                    // The range is half-open: with bounds 10 and 20, a value of 20 sets the flag
                    // to 1.
                    if (value >= args[1] && value < args[2]) {
                        Script.vars[args[3]] = 0;
                        break;
                    }
                    Script.vars[args[3]] = 1;
                    break;
                }
            case 57:
                {
                    short itemId = args[1];
                    // List type 0 selects items and 1 selects equipment; only these two assign a
                    // list.
                    short listType = args[0];
                    short[] ids = null;
                    switch (listType) {
                        case 0:
                            ids = party.itemIds;
                            break;
                        case 1:
                            ids = party.equipIds;
                            break;
                        default:
                            break;
                    }
                    // The result is inverted from a boolean: 0 means found, 1 means not found.
                    Script.vars[args[2]] = 1;
                    int i = 0;
                    while (true) {
                        if (i >= ids.length) {
                            break;
                        }
                        if (ids[i] == itemId) {
                            Script.vars[args[2]] = 0;
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 58:
                {
                    short listType = args[0];
                    short itemId = args[1];
                    short[] ids = null;
                    switch (listType) {
                        case 0:
                            ids = party.itemIds;
                            break;
                        case 1:
                            ids = party.equipIds;
                            break;
                        default:
                            break;
                    }
                    int i = 0;
                    while (true) {
                        if (i >= ids.length) {
                            break;
                        }
                        // Removal happens only if the id is present, so a missing item is a silent
                        // no-op.
                        if (ids[i] == itemId) {
                            if (listType == 0) {
                                party.removeItem(itemId);
                                break;
                            }
                            party.removeEquip(itemId);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 59:
                scene.actors[args[0]].setAction(args[1], false);
                scene.actors[args[0]].speedX = 0;
                scene.actors[args[0]].speedY = 0;
                break;
            case 61:
                fadeStep = args[0];
                // The argument is doubled; e.g. 5 becomes a fade step of 10.
                fadeStep <<= 1;
                // args[1] picks 0xFF0000 (red) for 0 or 0xFFFFFF (white) for 1; any other value
                // throws.
                flashColor = (new int[]{16711680, 16777215})[args[1]];
                state = 19;
                break;
            case 62:
                gridCols = args[0];
                gridRows = args[1];
                gridStep = args[2];
                // Integer division; 11 columns give 29-pixel cells with 1 pixel left over, and 0
                // columns would throw.
                cellSize = 320 / gridCols;
                fadeStep = 0;
                state = 21;
                break;
            case 63:
                gridCols = args[0];
                gridRows = args[1];
                gridStep = args[2];
                reverse = false;
                cellSize = 320 / gridCols;
                // Unlike command 62, this effect starts from a full cell, and reverse is cleared
                // first.
                fadeStep = cellSize;
                state = 22;
                break;
            case 64:
                textMode = 1;
                textLines = Util.wrap((String) Script.strings.elementAt(args[0]), 220);
                textNextScript = args[1];
                textVisible = true;
                textLine = 0;
                textTimer = 0;
                break;
            case 65:
                textDone = false;
                textLines = Util.wrap((String) Script.strings.elementAt(args[0]), 210);
                textNextScript = args[1];
                // Text starts at y 325 and moves from there in mode 26.
                textY = 325;
                state = 26;
                break;
            case 66:
                scene.actors[args[1]].showEmote(args[0]);
                state = 30;
                nextScript = args[2];
                break;
            case 67:
                {
                    Actor source = scene.actors[args[2]];
                    this.spawnedActor = args[0];
                    Actor spawned = scene.actors[args[0]];
                    spawned.visible = true;
                    spawned.setAction(args[1], true);
                    // The new actor appears on the source actor's tile, and that tile also becomes
                    // its home.
                    spawned.tileX = spawned.homeX = source.tileX;
                    spawned.tileY = spawned.homeY = source.tileY;
                    nextScript = args[3];
                    state = 23;
                    break;
                }
            case 69:
                try {
                    short linkIndex = args[0];
                    // The game pauses before handing the link to the platform; a failed request is
                    // ignored, leaving it paused.
                    pauseGame();
                    midlet.platformRequest(Util.links[linkIndex]);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 70:
                gameSaved = true;
                // Record 5 is the save slot written here; gameSaved is set first so it is part of
                // the save.
                saveRecord(5);
                state = 3;
                showMessage("\u5f53\u524d\u6e38\u620f\u5b58\u50a8\u5b8c\u6bd5", 4, 20);
                break;
            case 71:
                Script.vars[args[0]] = (byte) recordValue;
                break;
            case 72:
                // The argument array is kept by reference for mode 36 to read later.
                pendingArgs = args;
                state = 36;
                break;
            case 73:
                // Level, like the money and class reads, is stored through a byte cast, so only
                // values up to 127 read back unchanged.
                Script.vars[args[0]] = (byte) ((HeroParty) party).members[0].level;
                break;
            case 74:
                state = 27;
                questionScript = args[0];
                dialogPage = 0;
                questionLines = Util.wrap((String) Script.strings.elementAt(args[1]), 210);
                break;
            case 75:
                {
                    Fighter fighter = (Hero) ((HeroParty) party).members[args[0]];
                    short removed = args[1];
                    fighter.skills = new short[fighter.skills.length - removed];
                    break;
                }
            case 76:
                textDone = false;
                textLines = Util.wrap((String) Script.strings.elementAt(args[0]), 210);
                textNextScript = args[1];
                textY = 325;
                state = 29;
                break;
            case 77:
                MapView.shaking = true;
                MapView.shakePower = args[0];
                MapView.shakeMode = 1;
                break;
            case 78:
                ((HeroParty) party).members[selectedMember].classId = args[0];
                recalcStats();
                statsChanged = true;
                break;
            case 79:
                Script.vars[args[0]] = (byte) ((HeroParty) party).members[selectedMember].classId;
                break;
            case 80:
                if (args[0] == 0) {
                    for (int i = 0; i < scene.actors.length; i++) {
                        if (scene.actors[i].kind == 0) {
                            scene.actors[i].visible = true;
                        }
                    }
                    break;
                }
                for (int i = 0; i < scene.actors.length; i++) {
                    if (scene.actors[i].kind == 0 && scene.actors[i].action == args[0] - 1) {
                        scene.actors[i].visible = true;
                    }
                }
                break;
            case 82:
                // Only the low 8 bits survive the cast; e.g. 300 reads back as 44.
                Script.vars[args[0]] = (byte) party.money;
                break;
            case 83:
                specialMap = false;
                break;
            case 84:
                gridCols = args[0];
                gridRows = args[1];
                gridStep = args[2];
                cellSize = 320 / gridCols;
                fadeStep = 0;
                panSpeed = args[3];
                textLines = Util.wrap((String) Script.strings.elementAt(args[4]), 210);
                textNextScript = args[5];
                // Evaluated left to right, this is cell size times rows minus 5; e.g. 11 columns
                // and 2 rows give 29 * 2 - 5 = 53.
                textY = 320 / gridCols * gridRows - 5;
                titleText = (String) Script.strings.elementAt(args[6]);
                state = 31;
                break;
            case 85:
                {
                    Hero hero = heroes[args[0]];
                    // Loyalty above 100 is capped at 100; there is no lower bound.
                    if (args[1] <= 100) {
                        hero.loyalty = args[1];
                        break;
                    }
                    hero.loyalty = 100;
                    break;
                }
            case 86:
                {
                    if (args[0] == 0) {
                        MapView.shaking = true;
                        MapView.shakeMode = 0;
                        MapView.shakePower = 10;
                    } else {
                        MapView.shaking = false;
                        MapView.shakeMode = 1;
                        MapView.shakePower = 0;
                    }
                    // The final shake mode is always the raw argument, whichever branch ran.
                    MapView.shakeMode = args[0];
                    break;
                }
            case 87:
                {
                    MapView.locked = false;
                    state = 32;
                    scene.camera.scrolling = true;
                    scene.camera.panX = args[5];
                    scene.camera.panY = args[6];
                    // panTarget copies the vertical pan, and the follow-up script for the text is
                    // fixed at 1.
                    panTarget = args[6];
                    panScript = args[7];
                    scene.camera.smooth = false;
                    gridCols = args[0];
                    gridRows = args[1];
                    gridStep = args[2];
                    cellSize = 320 / gridCols;
                    fadeStep = 0;
                    panSpeed = args[3];
                    textLines = Util.wrap((String) Script.strings.elementAt(args[4]), 210);
                    textNextScript = 1;
                    textY = 320 / gridCols * gridRows - 5;
                    break;
                }
            case 88:
                hideSteps = args[0];
                hideRequested = args[1] == 1;
                // Hiding applies only when the second argument is 1; otherwise only hideSteps is
                // stored.
                if (hideRequested) {
                    Actor.hideSteps = hideSteps;
                    // hide actors of kinds 2 and 3 while steps remain, show them again otherwise
                    if (Actor.hideSteps > 0) {
                        for (int i = 0; i < scene.actors.length; i++) {
                            if (scene.actors[i].kind == 2) {
                                scene.actors[i].visible = false;
                            }
                            if (scene.actors[i].kind == 3) {
                                scene.actors[i].visible = false;
                            }
                        }
                        hideActive = true;
                        hideShown = true;
                        break;
                    }
                    // With no steps left, kinds 2 and 3 are shown again and all hide flags are
                    // cleared.
                    Actor.hideSteps = hideSteps;
                    for (int i = 0; i < scene.actors.length; i++) {
                        if (scene.actors[i].kind == 2) {
                            scene.actors[i].visible = true;
                        }
                        if (scene.actors[i].kind == 3) {
                            scene.actors[i].visible = true;
                        }
                    }
                    refresh();
                    hideActive = false;
                    hideRequested = false;
                    hideShown = false;
                }
                break;
            case 89:
                optionEnabled = args[0] == 1;
                break;
            case 90:
                state = 33;
                break;
            case 91:
                refresh();
                break;
            case 92:
                // The sheet and effect actor are built once and reused until command 93 drops
                // them; a failed load only prints a message and leaves the sheet null, so the next
                // call tries again.
                if (effectSheet == null) {
                    try {
                        effectSheet = new SpriteSheet("/cz01_b_tx", 0, true);
                    } catch (Exception ex) {
                        System.out.println("\u52a0\u8f7dLOAD\u9519\u8bef");
                    }
                    effectActor = new Actor();
                    effectActor.visible = false;
                    effectActor.sheet = effectSheet;
                    effectSheet = effectActor.sheet;
                }
                effectActor.setAction(args[0], true);
                effectActor.tileX = effectActor.homeX = args[1];
                effectActor.tileY = effectActor.homeY = args[2];
                nextScript = args[3];
                state = 34;
                break;
            case 93:
                // Clearing both references makes the next 92 or 94 rebuild them.
                effectActor = null;
                effectSheet = null;
                break;
            case 94:
                if (effectSheet == null) {
                    try {
                        effectSheet = new SpriteSheet("/cz01_b_tx", 0, true);
                    } catch (Exception ex) {
                        System.out.println("\u52a0\u8f7dLOAD\u9519\u8bef");
                    }
                    effectActor = new Actor();
                    effectActor.visible = false;
                    effectActor.sheet = effectSheet;
                    effectSheet = effectActor.sheet;
                }
                break;
            case 95:
                switch (args[0]) {
                    case 0:
                        // Only values 0 and 1 load an image; any other value keeps the previous
                        // cgImage.
                        cgImage = Util.loadImage("/us_cg0.bins");
                        break;
                    case 1:
                        cgImage = Util.loadImage("/us_cg1.bins");
                        break;
                    default:
                        break;
                }
                cgScript = args[1];
                nextScript = args[1];
                state = 35;
                break;
            case 96:
                // Indices 0..3 select music; anything higher shows a message instead.
                if (args[0] < 4) {
                    if (args[0] < 4) {
                        Util.musicIndex = args[0];
                        break;
                    }
                    if (Util.musicOn) {
                        Util.stopMusic();
                    }
                    break;
                }
                state = 3;
                messageActive = true;
                showMessage("\u767d\u75f4\uff0c\u54b1\u4eec\u597d\u50cf\u6ca1\u90a3\u4e48\u591a\u97f3\u4e50\u5427\uff01", 100, 0);
                break;
            case 97:
                {
                    short itemId = args[1];
                    short listType = args[0];
                    short[] ids = null;
                    switch (listType) {
                        case 0:
                            ids = party.itemIds;
                            break;
                        case 1:
                            ids = party.equipIds;
                            break;
                        default:
                            break;
                    }
                    // The count defaults to 0 when the id is absent; the id and count arrays are
                    // parallel, so index i holds both values.
                    Script.vars[args[2]] = 0;
                    int i = 0;
                    while (true) {
                        if (i >= ids.length) {
                            break;
                        }
                        if (ids[i] == itemId) {
                            switch (listType) {
                                case 0:
                                    Script.vars[args[2]] = (byte) party.itemCounts[i];
                                    break;
                                case 1:
                                    Script.vars[args[2]] = (byte) party.equipCounts[i];
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 98:
                {
                    Hero hero = (Hero) ((HeroParty) party).members[args[0]];
                    short equipped = hero.equipment[0];
                    int id = args[1];
                    while (true) {
                        // Range is half-open: slot 0 is cleared only when its id is at least
                        // args[1] and below args[2].
                        if (id >= args[2]) {
                            break;
                        }
                        if (equipped == id) {
                            hero.equip(0, -1);
                            break;
                        }
                        id++;
                    }
                    break;
                }
            default:
                break;
        }
    }
}
