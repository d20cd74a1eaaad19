import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen implements Runnable {
    public void setTitle(String str, int i2, int i4) {
        this.message4 = str;
        // i2 indexes borderColors, so it must be 0..5.
        messageDuration = borderColors[i2];
        this.delayCounter = i4;
    }

    private void runPhases(int i2, int i4, String[] strArr) {
        Object str = null;
        Image image = GameData.loadImage(new StringBuffer().append("/dh").append(i2).append(".bins").toString());
        phase = 1;
        editMode = 0;
        long currentTimeMillis = 0;
        while (true) {
            // Each frame lasts at least 70 ms; the loop yields until that deadline.
            long currentTimeMillis2 = System.currentTimeMillis() + 70;
            switch (phase) {
                case 1:
                    advanceWait();
                    clearScreen();
                    break;
                case 2:
                    advancePhase(i4);
                    drawSplash(image);
                    break;
                case 3:
                    KeyInput.beginFrame();
                    updateExit(strArr);
                    KeyInput.endFrame();
                    drawExitList(image, strArr);
                    break;
                case 4:
                    KeyInput.beginFrame();
                    updateOutro();
                    KeyInput.endFrame();
                    drawOutro(image, strArr);
                    break;
                // The loop only ends once a confirm handler sets phase to -1.
                default:
                    return;
            }
            renderer.flush();
            while (currentTimeMillis2 > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }

    private void advanceWait() {
        // Because of the post-increment, phase 2 starts on the seventh call (editMode 0 to 6).
        if (editMode++ > 5) {
            editMode = 0;
            phase = 2;
        }
    }

    private void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private void advancePhase(int i2) {
        // Grows by 2 per frame, so the reveal ends after 36 frames (72 > 70).
        editMode += 2;
        if (editMode > 70) {
            editMode = 0;
            // i2 = 0 leads to the scrolling list, and i2 = 1 to the slow outro.
            switch (i2) {
                case 0:
                    phase = 3;
                    exitShown = true;
                    listY = 320;
                    return;
                case 1:
                    phase = 4;
                    exitY = 285;
                    return;
                default:
                    return;
            }
        }
    }

    private void drawSplash(Image image) {
        Graphics screen = graphics;
        Image splash = image;
        int height = splash.getHeight();
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        if (this.phase != 3) {
            if (this.phase != 4) {
                // The clip is a band centred on y = 25 + height/2 and 2 * editMode tall, so the
                // image is revealed from its middle outward. At editMode 70 the band is 140 px
                // tall.
                pushClip(screen, 0, (25 + (height >> 1)) - this.editMode, 240, this.editMode << 1);
                drawImageAligned(graphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
                if (this.phase != 3 && this.phase != 4) {
                    popClip(screen);
                    return;
                } else {
                    return;
                }
            }
        }
        drawImageAligned(graphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
        if (this.phase != 3) {
            if (this.phase != 4) {
                popClip(screen);
            }
        }
    }

    private void updateExit(String[] strArr) {
        // The list starts at y 320 and rises 1 px per frame. It counts as finished once listY
        // drops below 276 - 18 * (n + 1), for example 204 for three lines; only then does confirm
        // end the phase.
        if (listY-- < 276 - (18 * (strArr.length + 1))) {
            exitShown = false;
        }
        if (KeyInput.confirmPressed()) {
            if (!exitShown) {
                phase = -1;
            }
        }
    }

    private void drawExitList(Image image, String[] strArr) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImageAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
        if (exitShown) {
            graphics.setColor(16777215);
            // List text is clipped to the band from y 236 to 280.
            pushClip(graphics, 0, 236, 240, 44);
            for (int i2 = 0; i2 < strArr.length; i2++) {
                drawText(graphics, strArr[i2], 17, this.listY + (i2 * 18), 20);
            }
            popClip(graphics);
            return;
        }
        graphics.setColor(16777215);
        drawText(graphics, "退出", 235, 315, 40);
    }

    private void updateOutro() {
        this.editMode++;
        // The text rises 1 px every second frame. Over the 240 frames before confirm is accepted,
        // exitY falls from 285 to 165.
        if (this.editMode % 2 == 0) {
            this.exitY--;
        }
        if (this.editMode > 240) {
            if (KeyInput.confirmPressed()) {
                this.phase = -1;
            }
        }
    }

    private void drawOutro(Image image, String[] strArr) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImageAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
        // The text disappears at the same frame count that starts accepting confirm.
        if (this.editMode <= 240) {
            graphics.setColor(16777215);
            for (int i2 = 0; i2 < strArr.length; i2++) {
                pushClip(graphics, 0, 236, 240, 44);
                drawText(graphics, strArr[i2], 120, this.exitY + (i2 * 18), 18);
                popClip(graphics);
            }
            return;
        }
        graphics.setColor(16777215);
        drawText(graphics, "退出", 235, 315, 40);
    }

    public void saveSlot(int i2) {
        writeRecord(i2, true);
    }

    private byte[] buildSaveBytes(int i2) {
        byte[] saveCompositeRecord = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(out);
            switch (i2) {
                case 0:
                    outputStream.close();
                    out.close();
                    // A one-byte record marks an empty slot and carries no checksum. hasAnySave
                    // treats length 1 as empty, and readRecord resets the game on it.
                    return new byte[1];
                case 1:
                    writeMainState(outputStream);
                    Group.serializer.write(outputStream);
                    GameConfig.writeConfig(outputStream);
                    Profile.writeProfile(outputStream);
                    break;
                case 2:
                    writeSettings(outputStream);
                    break;
            }
            // append a checksum of the serialized data
            saveCompositeRecord = out.toByteArray();
            // The checksum covers only the payload written so far and is then appended as a 4-byte
            // int, so an n-byte payload is stored as n + 4 bytes. readRecord recomputes it over
            // length - 4 bytes and compares it with the last four, so nothing may be written after
            // this int.
            long checksum = GameData.checksum(saveCompositeRecord, 0, saveCompositeRecord.length);
            saveCompositeRecord = null;
            // Only the low 32 bits are stored. readRecord masks the stored value with 0xffffffffL,
            // so a checksum matches on reload only if it fits in 32 unsigned bits.
            outputStream.writeInt((int) checksum);
            outputStream.flush();
            saveCompositeRecord = out.toByteArray();
            outputStream.close();
            out.close();
        } catch (Exception e2) {
        }
        // Null if any write above throws.
        return saveCompositeRecord;
    }

    // Records 1-3 hold the save slots, 4 the settings, 6-8 the month, day and level of each slot.
    private void writeRecord(int i2, boolean z2) {
        try {
            RecordStore store = RecordStore.openRecordStore("cz2s", true);
            // Slot 4 means the settings record alone.
            if (i2 != 4) {
                // With an existing store, every slot save also rewrites the settings record and
                // all three date/level buffers.
                if (store.getNumRecords() > 0) {
                    byte[] saveCompositeRecord = buildSaveBytes(1);
                    store.setRecord(i2, saveCompositeRecord, 0, saveCompositeRecord.length);
                    byte[] saveCompositeRecord2 = buildSaveBytes(2);
                    store.setRecord(4, saveCompositeRecord2, 0, saveCompositeRecord2.length);
                    store.setRecord(6, dataBufA, 0, dataBufA.length);
                    store.setRecord(7, dataBufB, 0, dataBufB.length);
                    store.setRecord(8, dataBufC, 0, dataBufC.length);
                } else {
                    // The store is empty, so all eight records are created here. In a new store
                    // addRecord hands out IDs 1, 2, 3... in call order, so the order of these
                    // calls fixes the layout. Record 5 gets the one-byte empty marker.
                    byte[] saveCompositeRecord = buildSaveBytes(0);
                    byte[] saveCompositeRecord2 = buildSaveBytes(1);
                    for (int i3 = 1; i3 <= 3; i3++) {
                        if (i3 == i2) {
                            store.addRecord(saveCompositeRecord2, 0, saveCompositeRecord2.length);
                        } else {
                            store.addRecord(saveCompositeRecord, 0, saveCompositeRecord.length);
                        }
                    }
                    byte[] saveCompositeRecord3 = buildSaveBytes(2);
                    store.addRecord(saveCompositeRecord3, 0, saveCompositeRecord3.length);
                    store.addRecord(saveCompositeRecord, 0, saveCompositeRecord.length);
                    // Record 5 exists only after the addRecord above, so this overwrite has to
                    // follow it.
                    if (i2 == 5) {
                        store.setRecord(5, saveCompositeRecord2, 0, saveCompositeRecord2.length);
                    }
                    store.addRecord(dataBufA, 0, dataBufA.length);
                    store.addRecord(dataBufB, 0, dataBufB.length);
                    store.addRecord(dataBufC, 0, dataBufC.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] saveCompositeRecord4 = buildSaveBytes(2);
                store.setRecord(4, saveCompositeRecord4, 0, saveCompositeRecord4.length);
            } else {
                byte[] saveCompositeRecord5 = buildSaveBytes(0);
                store.addRecord(saveCompositeRecord5, 0, saveCompositeRecord5.length);
                store.addRecord(saveCompositeRecord5, 0, saveCompositeRecord5.length);
                store.addRecord(saveCompositeRecord5, 0, saveCompositeRecord5.length);
                byte[] saveCompositeRecord6 = buildSaveBytes(2);
                store.addRecord(saveCompositeRecord6, 0, saveCompositeRecord6.length);
                store.addRecord(saveCompositeRecord5, 0, saveCompositeRecord5.length);
                store.addRecord(dataBufA, 0, dataBufA.length);
                store.addRecord(dataBufB, 0, dataBufB.length);
                store.addRecord(dataBufC, 0, dataBufC.length);
            }
            store.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    public static void saveGameMeta() {
        try {
            RecordStore openRecordStore2 = RecordStore.openRecordStore("cz3s", true);
            // This store keeps a single record, ID 1.
            if (openRecordStore2.getNumRecords() > 0) {
                openRecordStore2.setRecord(1, GameData.saveRecord, 0, GameData.saveRecord.length);
            } else {
                openRecordStore2.addRecord(GameData.saveRecord, 0, GameData.saveRecord.length);
            }
            openRecordStore2.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    private void loadSlot(int i2) {
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("cz2s", true);
            RecordStore openRecordStore2 = RecordStore.openRecordStore("cz3s", true);
            if (openRecordStore.getNumRecords() > 0) {
                readRecord(i2, openRecordStore);
                // Reading a slot record also loads settings from record 4. Settings and the buffer
                // records are read on their own.
                if (!(i2 == 4 || i2 == 8 || i2 == 7 || i2 == 6 || i2 == 9)) {
                    readRecord(4, openRecordStore);
                }
            } else {
                // An empty store sets up a fresh game instead.
                resetGame();
            }
            openRecordStore.closeRecordStore();
            if (openRecordStore2.getNumRecords() > 0) {
                GameData.saveRecord = openRecordStore2.getRecord(1);
            }
            openRecordStore2.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    private void updateSlots() {
        if (KeyInput.isPressed(16)) {
            pendingState++;
            // Slots are numbered 1-3, and the per-slot arrays are indexed with pendingState - 1.
            pendingState = clamp(pendingState, 1, 3);
        }
        if (KeyInput.isPressed(1)) {
            pendingState--;
            pendingState = clamp(pendingState, 1, 3);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.get(1);
        // Calendar.MONTH is zero-based, hence the +1; January gives 1.
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        // backPressed commits the choice on this screen; confirmPressed below leaves it.
        if (KeyInput.backPressed()) {
            if (savingMode) {
                // Each buffer write is followed by saveSlot, which rewrites the slot together with
                // records 4 and 6-8. The last call stores month, day and level together.
                dataBufA[pendingState - 1] = (byte) month;
                saveSlot(pendingState);
                dataBufB[pendingState - 1] = (byte) day;
                saveSlot(pendingState);
                // level is kept as a byte and later used as an index into GameData.itemNames. It
                // must therefore be 0..127 and a valid index there.
                dataBufC[pendingState - 1] = (byte) level;
                saveSlot(pendingState);
                flagArrayB[pendingState - 1] = true;
                if (endFlag) {
                    endFlag = false;
                    changeState(1);
                } else {
                    changeState(3);
                    changeState(17);
                    setTitle("当前游戏存储完毕", 4, 20);
                }
            } else if (flagArrayB[pendingState - 1]) {
                enterBattle();
            }
            GameData.activeColor = GameData.defaultColor;
        }
        if (KeyInput.confirmPressed()) {
            if (endFlag) {
                endFlag = false;
                changeState(1);
            } else {
                GameData.activeColor = GameData.defaultColor;
                if (savingMode) {
                    changeState(3);
                } else {
                    changeState(13);
                }
            }
        }
    }

    private void drawSlots(Graphics graphics) {
        GameData.activeColor = GameData.defaultColor;
        if (savingMode) {
            render(false);
            if (endFlag) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawMessagePanel(graphics, this.continueText);
        } else {
            drawGameScreen(graphics);
            if (endFlag) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawMessagePanel(graphics, this.descText);
        }
        for (int i2 = 1; i2 <= 3; i2++) {
            if (i2 == pendingState) {
                graphics.setColor(16777215);
                GameData.activeColor = 16777215;
            } else {
                graphics.setColor(0);
                GameData.activeColor = GameData.defaultColor;
            }
            if (flagArrayB[i2 - 1]) {
                // Rows are 24 px apart starting at y 147, so slots 1, 2 and 3 sit at 147, 171 and
                // 195. extraLabels[0] is the empty-slot label, and [1..3] are the filled ones.
                drawText(graphics, this.extraLabels[i2], 120, 136 + ((i2 - 1) * 24) + 11, 3);
            } else {
                drawText(graphics, this.extraLabels[0], 120, 136 + ((i2 - 1) * 24) + 11, 3);
            }
        }
    }

    private void loadSlotLabels() {
        boolean hasAnySave = hasAnySave();
        if (hasAnySave) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i4 = 0; i4 < flagArrayB.length; i4++) {
                if (flagArrayB[i4]) {
                    // Example: a slot saved on 3 May at level 2 gives "5月3日：" followed by
                    // GameData.itemNames[2].
                    stringBuffer.append(dataBufA[i4]).append("月").append(dataBufB[i4]).append("日：").append(GameData.itemNames[dataBufC[i4]]);
                    this.extraLabels[i4 + 1] = stringBuffer.toString();
                    // The buffer is cleared so each label holds only its own slot.
                    stringBuffer.delete(0, stringBuffer.length());
                }
            }
        }
        // Opening the load list with no save shows errorText2 instead.
        if (!savingMode && !hasAnySave) {
            changeState(17);
            difficulty = 13;
            setTitle(this.errorText2, 4, 20);
        }
    }

    private boolean hasAnySave() {
        boolean found = false;
        // Rebuilt on every call, so all flags stay false when the store is empty or cannot be
        // opened.
        this.flagArrayB = new boolean[3];
        Object obj = null;
        try {
            RecordStore openRecordStore2 = RecordStore.openRecordStore("cz2s", true);
            if (openRecordStore2.getNumRecords() > 0) {
                for (int i2 = 1; i2 <= this.flagArrayB.length; i2++) {
                    // Length 1 is the empty-slot marker written by buildSaveBytes(0).
                    if (openRecordStore2.getRecord(i2).length != 1) {
                        this.flagArrayB[i2 - 1] = true;
                        found = true;
                    }
                }
            }
            openRecordStore2.closeRecordStore();
        } catch (RecordStoreException e2) {
        }
        return found;
    }

    private void drawMessagePanel(Graphics graphics, String text) {
        drawImageBox(graphics, panelImage, 30, 102, 180, 115);
        graphics.setColor(16777215);
        drawText(graphics, text, 120, 119, 3);
    }

    private void writeMainState(DataOutputStream stream) throws IOException {
        stream.writeByte(level);
        stream.writeByte(offsetY);
        for (int i2 = 0; i2 < selectedFlags.length; i2++) {
            stream.writeBoolean(selectedFlags[i2]);
        }
        stream.writeShort(jadeCount);
        stream.writeInt(Sprite.player.x);
        stream.writeInt(Sprite.player.y);
        stream.writeInt(bonusF);
        stream.writeBoolean(flagT2);
        stream.writeBoolean(flagM3);
        stream.writeInt(coinCount2);
    }

    private void writeSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundOn);
        stream.writeBoolean(flagD);
        stream.writeBoolean(flagF);
        stream.writeBoolean(flagG);
        stream.writeShort(defaultCost);
        stream.writeByte(GameData.dataA);
        stream.writeByte(GameData.dataB);
        // Writes one value per roster entry, and readSettings reads the same count. A roster size
        // that differs between save and load shifts gemCount2 and flagH. Field order must match
        // readSettings.
        for (int i4 = 0; i4 < Hero.roster.length; i4++) {
            stream.writeBoolean(true);
        }
        stream.writeShort(gemCount2);
        stream.writeBoolean(flagH);
    }

    private void readRecord(int i2, RecordStore store) {
        try {
            byte[] record = store.getRecord(i2);
            if (i2 == 6) {
                GameData.copyArray(record, 0, dataBufA, 0, record.length);
            } else if (i2 == 7) {
                GameData.copyArray(record, 0, dataBufB, 0, record.length);
            } else if (i2 == 8) {
                GameData.copyArray(record, 0, dataBufC, 0, record.length);
            } else if (record.length == 1) {
                resetGame();
            } else if (GameData.checksum(record, 0, record.length - 4) == (GameData.readCrc(record[record.length - 4], record[record.length - 3], record[record.length - 2], record[record.length - 1]) & 0xffffffffL)) {
                ByteArrayInputStream input = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(input);
                // Field order must match buildSaveBytes case 1 exactly: main state, Group,
                // GameConfig, then Profile.
                if (i2 != 4) {
                    readMainState(stream);
                    Group.serializer.read(stream);
                    GameConfig.readConfig(stream);
                    Profile.readProfile(stream);
                } else {
                    readSettings(stream);
                }
                stream.close();
                input.close();
            } else {
                // On checksum mismatch nothing is loaded. dataOk and archiveValid are cleared, and
                // an error title is shown.
                changeState(17);
                setTitle("存档数据异常", 2, 10);
                this.dataOk = false;
                archiveValid = false;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private void readMainState(DataInputStream stream) throws IOException {
        level = stream.readByte();
        offsetY = stream.readByte();
        for (int i2 = 0; i2 < selectedFlags.length; i2++) {
            selectedFlags[i2] = stream.readBoolean();
        }
        jadeCount = stream.readShort();
        // The saved player position is restored into savedX/savedY rather than into Sprite.player.
        savedX = stream.readInt();
        savedY = stream.readInt();
        bonusF = stream.readInt();
        flagT2 = stream.readBoolean();
        flagM3 = stream.readBoolean();
        coinCount2 = stream.readInt();
    }

    private void readSettings(DataInputStream stream) throws IOException {
        soundOn = stream.readBoolean();
        flagD = stream.readBoolean();
        flagF = stream.readBoolean();
        flagG = stream.readBoolean();
        // When flagG is set, every hero's hp and maxHp are forced to 300 at load time.
        if (flagG) {
            for (int i2 = 0; i2 < Hero.roster.length; i2++) {
                Hero.roster[i2].hp = 300;
                Hero.roster[i2].maxHp = 300;
            }
        }
        // Values below costTable[0] (30) are raised to 30.
        defaultCost = stream.readShort();
        if (defaultCost < costTable[0]) {
            defaultCost = costTable[0];
        }
        GameData.dataA = stream.readByte();
        GameData.dataB = stream.readByte();
        // Each stored flag is read and discarded, and every hero is marked recruited regardless.
        for (int i4 = 0; i4 < Hero.roster.length; i4++) {
            stream.readBoolean();
            Hero.roster[i4].recruited = true;
        }
        gemCount2 = stream.readShort();
        flagH = stream.readBoolean();
    }

    private void resetGame() {
        level = GameData.startLevel;
        offsetY = 0;
        player.reset();
        GameConfig.reset();
        Profile.reset();
        for (int i2 = 0; i2 < ((Cursor) player).members.length; i2++) {
            heroes[i2].dirty = true;
            heroes[i2].reset();
            heroes[i2].state = 0;
        }
        for (int i4 = 0; i4 < selectedFlags.length; i4++) {
            selectedFlags[i4] = false;
        }
        for (int i6 = 0; i6 < Hero.roster.length; i6++) {
            Hero hero = Hero.roster[i6];
            hero.skills = null;
            // New arrays are allocated, so a hero's skills and items are separate arrays from
            // baseSkills and baseItems.
            hero.skills = new short[hero.baseSkills.length];
            GameData.copyArray(hero.baseSkills, 0, hero.skills, 0, hero.baseSkills.length);
            hero.items = null;
            hero.items = new short[hero.baseItems.length];
            GameData.copyArray(hero.baseItems, 0, hero.items, 0, hero.baseItems.length);
            hero.setOffset(hero.x - hero.originX);
            hero.refresh();
            hero.dirty = true;
        }
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("cz2s", true);
            if (openRecordStore.getNumRecords() > 0) {
                // Settings survive a reset because record 4 is re-read after the game state is
                // cleared.
                readRecord(4, openRecordStore);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception e2) {
        }
        Sprite.weaponType = 0;
        flipped = false;
        bonusF = 0;
        coinCount2 = 0;
        flagT2 = false;
    }

    private void updateScreen() {
        switch (screen) {
            case 1:
                updateMainMenu();
                return;
            case 2:
                updateSubState();
                return;
            case 3:
                updateSubMenu();
                return;
            default:
                return;
        }
    }

    private void drawScreen() {
        Graphics currentButton = renderer.buffer;
        currentButton.setColor(0);
        currentButton.fillRect(0, 0, 240, 320);
        switch (screen) {
            case 1:
                renderPage(currentButton);
                return;
            case 2:
                drawSubScreen(currentButton);
                return;
            case 3:
                drawSubMenu(currentButton);
                return;
            default:
                return;
        }
    }

    public void switchScreen(int i2, boolean z2) {
        setPage(0);
        changeState(8);
        // previousScreen is recorded before screen is overwritten.
        this.previousScreen = this.screen;
        this.screen = i2;
        // With z2 false, the target screen keeps its previous selection state.
        if (z2) {
            enterScreen(i2);
        }
    }

    private void enterScreen(int i2) {
        switch (i2) {
            case 1:
                menuSel = 0;
                menuState = 0;
                return;
            case 2:
                this.frameWidth = 0;
                return;
            case 3:
                setSubState(0, true);
                return;
            default:
                return;
        }
    }

    private void updateSubState() {
        switch (stateH) {
            case 0:
                updateHeroList();
                return;
            case 1:
                updateTab();
                return;
            default:
                return;
        }
    }

    private void drawSubScreen(Graphics graphics) {
        switch (stateH) {
            case 0:
                drawHeroList(graphics);
                return;
            case 1:
                render(false);
                drawTab(graphics);
                return;
            default:
                return;
        }
    }

    private void setSubScreen(int i2, boolean z2) {
        this.stateH = i2;
        switch (i2) {
            case 0:
                if (!z2) {
                    return;
                }
                this.frameWidth = 0;
                return;
            case 1:
                reloadPage(z2);
                return;
            default:
                return;
        }
    }

    private void updateHeroList() {
        if (KeyInput.isPressed(64)) {
            this.frameWidth--;
        }
        if (KeyInput.isPressed(4)) {
            this.frameWidth++;
        }
        // Tab indices run 0..4.
        this.frameWidth = clamp(this.frameWidth, 0, 4);
        if (KeyInput.confirmPressed()) {
            partyMembers = new Hero[player.count];
            for (int i2 = 0; i2 < player.count; i2++) {
                partyMembers[i2] = (Hero) ((Cursor) player).members[i2];
            }
            GameScreen.coverImage = null;
            changeState(3);
        }
        if (KeyInput.backPressed()) {
            // Tabs 3 and 4 keep the current optionIndex.
            switch (frameWidth) {
                case 0:
                    this.optionIndex = 0;
                    break;
                case 1:
                    this.optionIndex = 2;
                    setOptionState(2, true);
                    break;
                case 2:
                    this.optionIndex = 4;
                    setOptionState(4, true);
                    break;
            }
            setSubScreen(1, true);
        }
    }

    private void drawHeroList(Graphics graphics) {
        render(false);
        drawTabs(graphics, frameWidth);
    }

    private void updateTab() {
        switch (frameWidth) {
            case 0:
                openOptions();
                return;
            case 1:
                openLoad();
                return;
            case 2:
                openAbout();
                return;
            case 3:
                updateTab2();
                return;
            case 4:
                update();
                return;
            case 22:
                updateScroll2();
                return;
            default:
                return;
        }
    }

    private void drawTab(Graphics graphics) {
        switch (frameWidth) {
            case 0:
                drawIntroPage(graphics);
                return;
            case 1:
                drawHowToPage(graphics);
                return;
            case 2:
                drawRecordsPage(graphics);
                return;
            case 3:
                renderTab(graphics);
                return;
            case 4:
                if (GameData.soundEnabled) {
                    menuLabels[4] = this.highlightLabel;
                } else {
                    menuLabels[4] = this.lastMessage;
                }
                drawMenu(graphics);
                return;
            default:
                return;
        }
    }

    public static String upgradeCostText = "升级需花费1000元";
    public static KeyInput renderer;
    public static Graphics graphics;
    public static boolean[] flags;
    private Profile profile;
    public int currentMode;
    public static GameScreen instance;
    private Hero[] heroes;
    public Group player;
    public int tickCount = 0;
    public static final short[] costTable = {30, 50, 80};
    public static boolean flagD = false;
    public static boolean soundOn = true;
    public static boolean flagF = false;
    public static short defaultCost = costTable[0];
    public static boolean flagG = false;
    public static short gemCount2 = 0;
    public static boolean flagH = false;
    boolean initialized;
    public static boolean archiveValid = true;
    public static int difficulty = 1;
    int level;
    public static boolean exitRequested = false;
    public boolean flipped;
    public int coinCount2;
    public boolean paused;
    boolean dataOk;
    public int viewIndex;
    private final int frameDelay;
    private Image backgroundImage;
    public int waitCounter;
    private static Hero[] partyMembers;
    int offsetY;
    private boolean[] selectedFlags;
    public int targetX;
    public int targetY;
    public int targetIndex;
    public static int scrollX;
    public static int scrollY;
    public static int curLevel = 0;
    public static int fillColor = 0;
    public static int colorIndexA = 3;
    public static int colorIndexB = 3;
    public static int maxEntries = 5;
    public boolean endFlag;
    public int resultCode;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static int focusIndex = 0;
    public int scrollOffset;
    public int scrollLimit;
    private static final int[] borderColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    private int delayCounter;
    private String message4;
    private int messageDuration;
    private int phase;
    private int editMode;
    private boolean exitShown;
    private int listY;
    private int exitY;
    public static boolean savingMode = false;
    private int pendingState;
    private boolean[] flagArrayB;
    private String[] extraLabels;
    private String continueText;
    private String descText;
    private String errorText2;
    private byte[] dataBufA;
    private byte[] dataBufB;
    private byte[] dataBufC;
    public static short jadeCount = 0;
    public int savedX;
    public int savedY;
    private int screen;
    private int previousScreen;
    private int stateH;
    private int frameWidth;
    public String[] menuLabels;
    public final int areaLeft;
    public final int areaTop;
    public final int areaHeight;
    private int optionIndex;
    private String lastMessage;
    private String highlightLabel;
    private int menuSel;
    public static int menuState;
    public static boolean flagM3 = true;
    int animFrame;
    public int animTimer;
    public static int bonusF = 0;
    public static boolean flagT2 = false;
    public static Image coverImage;
    public static Image panelImage;
}
