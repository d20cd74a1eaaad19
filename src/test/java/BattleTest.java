import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 8 and 9: encounters and battles. Methods run in order on one game. */
@RunWith(Phone.class)
public class BattleTest {
    /** Every GameData.randomInt answers max when pick is -1, else min + pick (capped at max). */
    static int pick = -1;
    static BattleScreen b;

    /** One key press, seen by exactly one battle frame (80 ms each). */
    static void key(int code) {
        GameScreen.renderer.keyPressed(code);
        GameScreen.renderer.keyReleased(code);
        Play.sleep(250);
    }

    static void phase(final int p) {
        Play.waitFor("phase " + p + " (now " + BattleScreen.phase + ")", new Play.Check() { public boolean ok() { return BattleScreen.phase == p; } }, 20000);
        Play.sleep(100); // the entry action of the phase has run
    }

    /** Walks right, the rolls at their lowest, until the random encounter starts. */
    static void encounter() {
        pick = 0;
        GameScreen.randomEncountersOn = true;
        Play.frames(3);
        GameScreen.renderer.keyPressed(Play.RIGHT);
        Play.waitFor("the encounter", new Play.Check() { public boolean ok() { return GameScreen.gameState != 3; } }, 5000);
        GameScreen.renderer.keyReleased(Play.RIGHT);
    }

    /** Waits for the battle of state 5 to reach its first hero turn. */
    static void battle() {
        Play.waitFor("the battle", new Play.Check() { public boolean ok() { return Play.get(GameScreen.instance, "battleScreen") != null; } }, 20000);
        b = (BattleScreen) Play.get(GameScreen.instance, "battleScreen");
        heroTurn();
    }

    static void heroTurn() {
        Play.waitFor("a hero turn (phase " + BattleScreen.phase + ")", new Play.Check() { public boolean ok() {
            return BattleScreen.phase == 0 && ((Integer) Play.get(b, "turnMode")).intValue() == 0 && ((Integer) Play.get(BattleScreen.class, "subPhase")).intValue() == 0;
        } }, 30000);
        Play.sleep(200);
    }

    static Hero hero(int i) { return (Hero) b.playerSide.members[i]; }
    static Animator enemy(int i) { return b.enemySide.members[i]; }

    /**
     * Hero turn: picks hero i (down moves the cursor), turns the command wheel to mode (0 attack, 1
     * skills, 2 items, 3 guard, 4 shop, 5 rage: up runs 0, 5, 4, 1; left and right from 0 give 2
     * and 3) and confirms.
     */
    static void command(int i, int mode) {
        heroTurn();
        while (b.focusedFighter != hero(i)) key(Play.DOWN);
        key(Play.FIRE);
        for (int m; (m = ((Integer) Play.get(b, "menuMode")).intValue()) != mode; ) {
            key(m == 0 && mode == 2 ? Play.LEFT : m == 0 && mode == 3 ? Play.RIGHT : Play.UP);
        }
        key(Play.FIRE);
    }
    static final int ATTACK = 0, SKILL = 1, ITEM = 2, GUARD = 3, SHOP = 4, RAGE = 5;

    /** Shop: hero 0 opens the in-battle shop and asks for one 伤药. */
    static void buyPotion() {
        command(0, SHOP);
        phase(5);
        key(Play.FIRE);
        phase(81);
        key(Play.DOWN);
        key(Play.FIRE);
    }

    /** The escape goods that shop 2 sells (NPC1's store and the portable store's goods category). */
    static short fleeItem() {
        for (short id : GameData.shopLists[4]) if (GoodsDef.list[id].escape) return id;
        fail("shop 2 sells no escape goods");
        return -1;
    }

    static int stock(Group party, short id) {
        for (int k = 0; k < party.itemIds.length; k++) if (party.itemIds[k] == id) return party.itemCounts[k];
        return 0;
    }

    /** Hero i picks goods id from the battle item list and uses it on the first target. */
    static void useItem(int i, short id) {
        command(i, ITEM);
        phase(3);
        while (!GoodsDef.list[id].name.equals(((String[]) Play.get(b, "menuNames"))[((Integer) Play.get(b, "skillCursor")).intValue()])) key(Play.DOWN);
        key(Play.FIRE);
        phase(49);
        key(Play.FIRE);
    }

    /** Attack: hero i strikes the first standing enemy. */
    static void attack(int i) {
        command(i, ATTACK);
        phase(1);
        key(Play.FIRE);
        Play.waitFor("the attack", new Play.Check() { public boolean ok() { return BattleScreen.phase != 1 && BattleScreen.phase != 112; } }, 5000);
        Play.sleep(100); // the damage is applied
    }

    /**
     * Job 8 (random encounter) and job 9 (choose hero, attack, enemy turn, victory): a step on the
     * map draws the encounter (state 15, then 5); damage follows Animator.calcDamage; the victory
     * pays money, a drop and experience; the killer levels up (Hero.addLevels) and learns the skill
     * of GameData.levelSkills; play returns to the map.
     */
    @Test
    public void a_randomEncounterToVictory() {
        Play.newGame();
        Play.set(GameData.class, "rng", new java.util.Random() { public int nextInt(int n) { return pick < 0 ? n - 1 : Math.min(pick, n - 1); } });
        Group party = Group.current;
        int money = party.money, potions = party.itemCounts[0];
        encounter();
        assertEquals(15, GameScreen.gameState);
        pick = -1; // highest rolls: no dodge, no critical hit, no drop
        battle();
        assertEquals(1, b.enemySide.memberCount); // troop 0 of GameData.encounterTable
        // rage before any rage skill is learnt: the list is empty and confirm goes back
        command(0, RAGE);
        phase(2);
        assertEquals(0, ((short[]) Play.get(b, "candidateSkillIds")).length);
        key(Play.FIRE);
        phase(0);
        Animator bandit = enemy(0);
        // hero 1 first: 10 - 2 = 8; hero 0: 15 - 2 = 13; the bandit hits hero 0: 12 - 8 = 4
        attack(1);
        assertEquals(8, bandit.amount);
        assertEquals(32, bandit.curStats[5]);
        attack(0);
        assertEquals(19, bandit.curStats[5]);
        heroTurn();
        assertEquals(96, hero(0).curStats[5]);
        attack(1);
        attack(0);
        pick = 49; // the 50 % drop of goods 0 falls
        assertFalse(bandit.alive);
        phase(144);
        pick = -1;
        assertEquals("获取30两", ((String[]) Play.get(b, "messageLines"))[0]);
        assertEquals("拾取伤药", ((String[]) Play.get(b, "messageLines"))[1]);
        assertEquals(money + 30, party.money);
        assertEquals(potions + 1, party.itemCounts[0]);
        while (BattleScreen.phase != 146) key(Play.FIRE);
        Play.sleep(100);
        // 180 exp: share 36 to the killer, 36 * 4 split over two
        String[] lines = (String[]) Play.get(b, "statusLines");
        assertEquals("少侠：经验+108", lines[0]);
        assertEquals("小蝶：经验+72", lines[1]);
        key(Play.FIRE);
        phase(147);
        lines = (String[]) Play.get(b, "messageLines");
        assertEquals(2, lines.length);
        assertEquals("少侠升到2级", lines[0]);
        assertEquals("少侠学会怒斩", lines[1]);
        assertEquals(2, hero(0).level);
        assertEquals(8, hero(0).exp);
        assertEquals(115, hero(0).stats[5]); // + growth 15
        assertEquals(115, hero(0).curStats[5]);
        assertEquals(2, hero(0).skills[1]);
        assertEquals(1, hero(1).level);
        while (GameScreen.gameState == 5) key(Play.FIRE);
        Play.waitState(3);
    }

    static int sends;
    static String lastCode;
    /** A billing stand-in that answers as the shipped one (unpaid) unless paid is set, and counts the sends. */
    static boolean paid;
    static void countSends() {
        sends = 0;
        GameScreen.dataStore = new MessageTarget() { public boolean send(String code, int index) { sends++; lastCode = code; return paid; } };
    }

    /**
     * Job 8 (a monster's touch) and job 9 (items, skills, guard, shop, rage, escape): the patrolling
     * monster that touches the player starts the battle; after it the monster idles instead of
     * starting the next battle at once.
     */
    @Test
    public void b_monsterTouchItemsSkillsShopRageEscape() {
        Profile world = (Profile) Play.get(GameScreen.instance, "canvasHost");
        Sprite monster = world.sprites[9];
        Sprite.player.x = monster.x;
        Sprite.player.y = monster.y;
        Play.waitFor("the touch", new Play.Check() { public boolean ok() { return GameScreen.gameState != 3; } }, 5000);
        assertEquals(15, GameScreen.gameState);
        assertEquals(9, Sprite.encounterSpriteIndex);
        battle();
        countSends();
        Group party = Group.current;
        int potions = party.itemCounts[0];
        Animator bandit = enemy(0);
        // item: 伤药 heals 50 of hero 1 (the second ally in the target window)
        hero(1).curStats[5] = 20;
        command(1, ITEM);
        phase(3);
        key(Play.FIRE);
        phase(49);
        key(Play.DOWN);
        key(Play.FIRE);
        phase(785);
        assertEquals(50, hero(1).amount);
        assertEquals(70, hero(1).curStats[5]);
        assertEquals(potions - 1, party.itemCounts[0]);
        // skill: 拳击 costs 5 MP, (18 + 10) - 2 = 26 damage
        command(0, SKILL);
        phase(2);
        key(Play.FIRE);
        phase(33);
        key(Play.FIRE);
        phase(529);
        assertEquals(26, bandit.amount);
        assertEquals(14, bandit.curStats[5]);
        assertEquals(hero(0).maxMp - 5, hero(0).mp);
        // the bandit strikes hero 0: 12 - 9 = 3
        heroTurn();
        assertEquals(hero(0).stats[5] - 3, hero(0).curStats[5]);
        // guard
        command(1, GUARD);
        phase(6);
        assertTrue(hero(1).guarding);
        assertEquals(40, hero(1).bonusStats[1]);
        // shop: one 伤药 for 10
        int money = party.money;
        buyPotion();
        phase(152);
        assertEquals(money - 10, party.money);
        assertEquals(potions, party.itemCounts[0]);
        key(Play.FIRE);
        phase(5);
        key(Play.RIGHT_SOFT);
        // rage: the command is reachable and lists 怒斩; a cast is an SMS purchase (19), unpaid: nothing happens
        int anger = hero(0).anger;
        command(0, RAGE);
        phase(2);
        assertEquals(1, ((String[]) Play.get(b, "menuNames")).length);
        assertEquals("怒斩", ((String[]) Play.get(b, "menuNames"))[0]);
        key(Play.FIRE);
        phase(273);
        key(Play.FIRE);
        phase(152);
        assertEquals(1, sends);
        assertEquals("19", lastCode);
        key(Play.FIRE);
        phase(273);
        key(Play.RIGHT_SOFT);
        heroTurn();
        assertEquals(14, bandit.curStats[5]);
        assertEquals(anger, hero(0).anger);
        // escape: the shipped escape goods ends the battle (mode 0) and is used up
        short flee = fleeItem();
        party.addItems(flee, 1);
        useItem(0, flee);
        phase(148);
        assertEquals(2, b.battleResult);
        key(Play.FIRE);
        Play.waitState(3);
        assertEquals(0, stock(party, flee));
        assertFalse(monster.moving);
        Play.frames(20);
        assertEquals(3, GameScreen.gameState);
    }

    /**
     * Job 8 (script battle, command 31 through overlay 18) and job 9: escape is refused in a script
     * battle; an enemy skill hits the hero its threat roll picked, through guard; a paid
     * rage skill (test stand-in) strikes every foe; the result reaches the script's variable.
     */
    @Test
    public void c_scriptBattle() {
        Sprite.player.x = 256; Sprite.player.y = 440; // the door to map 1
        Play.hold(Play.DOWN, 600);
        Play.frames(20);
        Sprite.player.x = 96; Sprite.player.y = 240; // before NPC2
        Play.frames(3);
        for (int i = 0; i < 40 && !(GameScreen.gameState == 9 && GameScreen.cursor == 27); i++) Play.tap(Play.FIRE);
        Play.tap(Play.DOWN); // 打一仗
        Play.tap(Play.FIRE);
        battle();
        assertEquals(18, GameScreen.cursor);
        assertEquals(2, b.enemySide.memberCount); // troop 1
        countSends();
        Group party = Group.current;
        // escape refused, the goods kept
        short flee = fleeItem();
        party.addItems(flee, 1);
        useItem(1, flee);
        phase(114);
        Play.sleep(1200);
        assertEquals(114, BattleScreen.phase);
        key(Play.FIRE);
        phase(3);
        key(Play.RIGHT_SOFT);
        assertEquals(1, stock(party, flee));
        // both guard; then every roll is lowest: each bandit casts 拳击 ((8 + 10) * 3 / 2 = 27 critical)
        // at hero 1, the only hero with threat: (27 - 3) * 60 / 100 = 14 through the guard
        int threat = hero(0).threat, hp0 = hero(0).curStats[5], hp1 = hero(1).curStats[5];
        hero(0).threat = 0;
        command(0, GUARD);
        command(1, GUARD);
        pick = 0;
        heroTurn();
        pick = -1;
        hero(0).threat = threat;
        assertEquals(hp1 - 28, hero(1).curStats[5]);
        assertEquals(hp0, hero(0).curStats[5]);
        // rage skill 怒斩, paid: 18 + 25 = 43 to every foe, through defence; 60 anger spent
        int anger = hero(0).anger;
        paid = true;
        try {
            command(0, RAGE);
            phase(2);
            key(Play.FIRE);
            phase(273);
            key(Play.FIRE);
            phase(152);
            key(Play.FIRE);
            phase(529);
        } finally {
            paid = false;
        }
        assertEquals(1, sends);
        assertEquals(anger - 60, hero(0).anger);
        assertEquals(43, enemy(0).amount);
        assertEquals(43, enemy(1).amount);
        assertFalse(enemy(0).alive || enemy(1).alive);
        phase(144);
        while (Play.get(GameScreen.instance, "battleScreen") != null) key(Play.FIRE);
        assertEquals(0, GameConfig.values[11]);
        for (int i = 0; i < 40 && GameScreen.gameState != 3; i++) Play.tap(Play.FIRE);
        assertEquals(3, GameScreen.gameState);
    }

    /**
     * Job 9, defeat: every hero falls; the revive offer is an SMS purchase (05) that answers unpaid,
     * so nobody is revived and no money is added; the defeat path leads back to the title.
     */
    @Test
    public void d_defeatAndReviveOffer() {
        encounter();
        pick = -1;
        battle();
        countSends();
        Group party = Group.current;
        int money = party.money;
        hero(0).curStats[5] = 1;
        hero(1).curStats[5] = 1;
        command(0, GUARD);
        command(1, GUARD);
        heroTurn();
        assertFalse(hero(0).alive);
        command(1, GUARD);
        phase(145);
        assertFalse(hero(1).alive);
        key(Play.FIRE);
        phase(153);
        key(Play.FIRE);
        Play.waitState(13);
        assertEquals(1, sends);
        assertEquals("05", lastCode);
        assertEquals(money, party.money);
        assertFalse(hero(0).alive || hero(1).alive);
    }

    /**
     * Job 9, the battle's other SMS offers, unpaid: short of gold, the shop opens the gold offer
     * (01), which fails and adds nothing; a hero at the level cap opens the level cap offer (06)
     * after a victory, which sends once, ends the battle and keeps the cap.
     */
    @Test
    public void e_goldAndLevelCapOffers() {
        Play.newGame();
        encounter();
        pick = -1;
        battle();
        countSends();
        Group party = Group.current;
        int potions = party.itemCounts[0];
        party.money = 5;
        buyPotion();
        phase(151);
        assertTrue(((String) Play.get(b, "popupBody")).startsWith("您的银两不足"));
        key(Play.FIRE);
        phase(152);
        assertEquals("购买失败", Play.get(b, "popupText"));
        assertEquals(1, sends);
        assertEquals("01", lastCode);
        assertEquals(5, party.money);
        assertEquals(potions, party.itemCounts[0]);
        key(Play.FIRE); // back to the offer
        phase(151);
        key(Play.RIGHT_SOFT);
        phase(81);
        key(Play.RIGHT_SOFT);
        phase(5);
        key(Play.RIGHT_SOFT);
        // level cap 30: the victory's experience stops hero 0 at 30 and opens the offer
        hero(0).level = 30;
        hero(0).exp = 3000;
        enemy(0).curStats[5] = 1;
        attack(0);
        phase(144);
        while (BattleScreen.phase != 149) key(Play.FIRE);
        assertTrue(((String) Play.get(b, "popupBody")).startsWith("等级已到上限"));
        assertEquals(1, sends);
        key(Play.FIRE);
        Play.waitState(3);
        assertEquals(2, sends);
        assertEquals("06", lastCode);
        assertEquals(30, GameScreen.defaultCost);
        assertEquals(30, hero(0).level);
    }
}
