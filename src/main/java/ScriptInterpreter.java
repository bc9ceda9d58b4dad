/*
 * Runs one map event script: parseLine reads header settings and command lines, compileScript
 * builds the command lines into a tree of nested Vectors, and update tests the trigger condition
 * each call and then runs the tree. executeBlock walks the tree: a sequential block runs the entry
 * at its current index, and a parallel block runs all of its inner entries. Each command marks its
 * entry 'go' and, when done, calls step with its path; advanceBlock follows that path and moves
 * the current-index slots forward. Commands that wait on a sprite, the camera or a cut scene pass
 * the path to setCallback instead of stepping at once. Conditions and numeric arguments go through
 * evalBoolExpr, evalArith and evalInt, which read shared game state from GameMain, SceneLoader,
 * GameCanvas and BattleController.
 */
import java.util.Vector;

/**
 * Each instance holds its own script tree and trigger settings. The triggering sprite's snapshot,
 * the pending scene change and the expression parsers' scratch flags are static, so every instance
 * shares them.
 */
public final class ScriptInterpreter {
    // 块结构: [0]类型(1顺序,0同步), [1]状态, [2]当前下标, 之后为子项
    private Vector root = new Vector();
    public String scriptType;
    /**
     * Index into SceneLoader.eventFlags. A negative id turns off both the flag check in update and
     * the write in complete. Without an id line it stays 0, so the script uses flag 0.
     */
    private int eventId;
    /**
     * Written by the wait command from its second argument, and by shake for any duration other
     * than -1.
     */
    static int waitTime;
    /**
     * npcs index of the sprite that fired a sprite condition, or -1 when no snapshot is held.
     * update restores that sprite and sets this back to -1 when the script ends.
     */
    static byte activeSpriteIndex = -1;
    /**
     * Snapshot of the triggering sprite, taken before it is turned toward the player. Despite
     * their names, savedSpriteDirState holds animFrame, savedSpriteStatus stepCounter,
     * savedSpriteIndex animState and savedSpriteLevel requestedState. savedSpriteX through
     * savedSpriteAnim hold direction, nextDirection, facing and pendingDirection. Being static,
     * only one snapshot exists for all instances.
     */
    private static boolean savedSpriteFlag = false;
    private static int savedSpriteDirState = 0;
    private static byte savedSpriteStatus = 0;
    private static byte savedSpriteIndex;
    private static byte savedSpriteLevel;
    private static int savedSpriteX;
    private static int savedSpriteY;
    private static int savedSpriteMotion;
    private static int savedSpriteAnim;
    /**
     * Trigger kind set by the condition line: 0 area, 3 nextArea, 1 sprite, 2 null, and -1 for any
     * other kind. No case in update matches -1, so it never fires. It stays 0 when no condition
     * line is parsed.
     */
    private int conditionType;
    /**
     * npcs indices listed by a sprite condition; any one of them can fire the script.
     */
    private int[] spriteIndices;
    /**
     * The four values passed to SceneRenderer.intersects for area and nextArea; the first is one
     * less than the number written in the script.
     */
    private int[] conditionArea;
    /**
     * Latched true when the trigger fires and kept across update calls. It is cleared when the
     * root ends or when complete records a positive result.
     */
    boolean conditionMet;
    /**
     * Edge latch for area triggers. It starts true, so a player already inside the area when
     * checks begin must leave it first. After a trigger without keyOK it is set true again, so the
     * script fires once per entry rather than every frame.
     */
    private boolean inArea = true;
    /**
     * Makes area triggers wait for the OK key and moves the probe in front of the player. A sprite
     * condition clears it, but a keyOK line parsed afterwards sets it again, so line order
     * matters.
     */
    private boolean keyOk;
    /**
     * Command lines collected by parseLine. compileScript empties the list and sets it to null, so
     * command lines must all be parsed before compiling.
     */
    private Vector pendingLines = null;
    /**
     * Pending scene change written by setLoadPos (from setScene or loadPos). complete applies it
     * while hasSavedPos is set.
     */
    private static int loadMap;
    private static int loadX;
    private static int loadY;
    private static int loadDir;
    static boolean hasSavedPos;
    private static boolean loadVisible;
    /**
     * Player map, position and direction recorded by savePos for a later loadPos.
     */
    private static int savedMap;
    private static int savedX;
    private static int savedY;
    private static int savedDir;
    /**
     * Set by breakBattle and cleared by the next complete.
     */
    private static boolean breakRequested;
    public ScriptInterpreter() {
        pendingLines = new Vector();
    }
    /**
     * Must run after every parseLine call. With no collected lines it prints an error and leaves
     * root as the empty Vector. Otherwise the top level is built as a type 1 block, so its lines
     * run one after another.
     */
    public final void compileScript() {
        if (pendingLines.size() == 0) {
            System.out.println("script error!!!");
            return;
        }
        String[] lines = new String[pendingLines.size()];
        pendingLines.copyInto(lines);
        pendingLines.removeAllElements();
        pendingLines = null;
        root = buildBlock(lines, 0, lines.length, "", 1);
    }
    /**
     * Called once per frame. It does nothing while this script's event flag is nonzero. Until the
     * condition is met, it tests the trigger only when SceneLoader.scriptReady is set and the
     * player sprite's posX equals its tileX and its posY equals tileY + 1. Once the condition is
     * met it runs the tree. When the root reaches 'end' it restores the triggering sprite, clears
     * conditionMet, and resets the tree unless the flag is now set, so a script completed with 0
     * can fire again.
     */
    public final void update() {
        if (eventId >= 0 && SceneLoader.eventFlags[eventId] != 0) {
            return;
        }
        if (!conditionMet) {
            if (SceneLoader.scriptReady) {
                // tileX and tileY start from the player's tile fields and become the probe point
                // tested against the area or sprite boxes.
                int tileX = GameMain.npcs[GameMain.spriteIndex].tileX;
                int tileY = GameMain.npcs[GameMain.spriteIndex].tileY;
                if (GameMain.npcs[GameMain.spriteIndex].posX == tileX
                        && GameMain.npcs[GameMain.spriteIndex].posY == tileY + 1) {
                    // A plain area condition without keyOK skips the shift and tests the unshifted
                    // point. Example: facing direction 1 from (100, 200), the probe becomes (124,
                    // 192).
                    if (conditionType == 1 || conditionType == 3 || keyOk) {
                        // 检测点移到角色面前
                        switch (GameMain.npcs[GameMain.spriteIndex].direction) {
                            case 0:
                                tileX += 8;
                                tileY -= 24;
                                break;
                            case 1:
                                tileX += 24;
                                tileY -= 8;
                                break;
                            case 2:
                                tileX += 8;
                                tileY += 8;
                                break;
                            case 3:
                                tileX -= 8;
                                tileY -= 8;
                                break;
                            default:
                                break;
                        }
                    }
                    // area and nextArea share the latch logic below. They differ only in that
                    // nextArea always shifts the probe.
                    switch (conditionType) {
                        case 0:
                        case 3:
                            // While the latch is set, only leaving the area counts, so the script
                            // cannot fire in the same frame the latch is cleared.
                            if (inArea) {
                                if (!SceneRenderer.intersects(tileX, tileY, 0, 0, conditionArea[0],
                                        conditionArea[1], conditionArea[2], conditionArea[3])) {
                                    inArea = false;
                                }
                                break;
                            }
                            if (SceneRenderer.intersects(tileX, tileY, 0, 0, conditionArea[0],
                                    conditionArea[1], conditionArea[2], conditionArea[3])) {
                                // Without keyOK, entering fires at once and sets the latch again.
                                // With keyOK the latch stays clear, so the player can stand inside
                                // and press OK at any time.
                                if (!keyOk) {
                                    inArea = true;
                                    conditionMet = true;
                                    break;
                                }
                                if (GameCanvas.okPressed) {
                                    conditionMet = true;
                                }
                            }
                            break;
                        case 1:
                            // Sprite conditions need the OK key. The probe must fall in a 16 by 16
                            // box at a visible listed sprite's position, and the first listed
                            // sprite that matches wins.
                            if (spriteIndices != null && GameCanvas.okPressed) {
                                for (int i = 0; i < spriteIndices.length; ++i) {
                                    if (GameMain.npcs[spriteIndices[i]].visible
                                            && SceneRenderer.intersects(tileX, tileY, 0, 0,
                                                    GameMain.npcs[spriteIndices[i]].posX, GameMain.npcs[spriteIndices[i]].posY,
                                                    16, 16)) {
                                        conditionMet = true;
                                        activeSpriteIndex = (byte) spriteIndices[i];
                                        Sprite sprite = GameMain.npcs[activeSpriteIndex];
                                        // The snapshot is taken before any change, so the end of
                                        // the script can put the sprite back as it was.
                                        savedSpriteFlag = sprite.isMotion;
                                        savedSpriteDirState = sprite.animFrame;
                                        savedSpriteStatus = sprite.stepCounter;
                                        savedSpriteIndex = sprite.animState;
                                        savedSpriteLevel = sprite.requestedState;
                                        savedSpriteX = sprite.direction;
                                        savedSpriteY = sprite.nextDirection;
                                        savedSpriteMotion = sprite.facing;
                                        savedSpriteAnim = sprite.pendingDirection;
                                        // Sprites of the listed types keep moving and keep their
                                        // facing; every other type is stopped.
                                        if (sprite.type != 7 && sprite.type != 9 && sprite.type != 20
                                                && sprite.type != 22 && sprite.type != 23 && sprite.type != 24
                                                && sprite.type != 26 && sprite.type != 41 && sprite.type != 43
                                                && sprite.type != 49 && sprite.type != 50 && sprite.type != 51) {
                                            sprite.isMotion = false;
                                            // 转向与主角相对的方向
                                            final int newDir = GameMain.npcs[GameMain.spriteIndex].direction ^ 2;
                                            // The turn is applied only while animState is -1 or
                                            // -2, and it forces -1. The restore at the end only
                                            // runs when animState is still -1.
                                            if (sprite.animState == -1 || sprite.animState == -2) {
                                                sprite.animState = -1;
                                                sprite.requestedState = -1;
                                                sprite.stepCounter = 0;
                                                sprite.animFrame = 0;
                                                sprite.facing = newDir;
                                                sprite.pendingDirection = newDir;
                                                sprite.nextDirection = newDir;
                                                sprite.direction = newDir;
                                            }
                                        }
                                        // Type 38 sprites get requested state 7 when triggered,
                                        // whether or not they were turned.
                                        if (GameMain.npcs[spriteIndices[i]].type == 38) {
                                            GameMain.npcs[spriteIndices[i]].setRequestedState(7);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // The null condition fires as soon as the player position check above
                            // passes.
                            conditionMet = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // This also runs in the same call that met the condition, so the first command starts
        // without waiting a frame.
        if (conditionMet) {
            executeBlock(root);
            // Commands can finish the root during executeBlock, through the step calls they make
            // inside it.
            if (((String) root.elementAt(1)).equals("end")) {
                if (activeSpriteIndex != -1) {
                    Sprite sprite = GameMain.npcs[activeSpriteIndex];
                    sprite.isMotion = savedSpriteFlag;
                    // The sprite is restored only if it is still in state -1; a script that set
                    // another state keeps it.
                    if (sprite.animState == -1) {
                        sprite.animState = savedSpriteIndex;
                        sprite.requestedState = savedSpriteLevel;
                        sprite.animFrame = savedSpriteDirState;
                        sprite.stepCounter = savedSpriteStatus;
                        sprite.direction = savedSpriteX;
                        sprite.nextDirection = savedSpriteY;
                        sprite.facing = savedSpriteMotion;
                        sprite.pendingDirection = savedSpriteAnim;
                    }
                    activeSpriteIndex = -1;
                }
                conditionMet = false;
                // A positive complete leaves the flag set, so the tree stays finished and the
                // early return above keeps the script idle. Otherwise every entry goes back to
                // 'ready' at index 3 and the trigger can fire again.
                if (eventId < 0 || SceneLoader.eventFlags[eventId] == 0) {
                    resetBlock(root);
                }
            }
        }
    }
    /**
     * Handles one raw script line. type, id, condition and keyOK are header settings. Any other
     * line is kept only when its first word contains a dot, and only the text after the first
     * space is stored. Example: '12. wait 0,30' is stored as 'wait 0,30', and a line with a blank
     * remainder is dropped.
     */
    public final void parseLine(String line) {
        String command;
        if ((command = firstWord(line)).equals("type")) {
            // Only the second space-separated token is read here and in most commands, so a value
            // ends at the next space.
            scriptType = split(line, " ")[1].trim();
            return;
        }
        if (command.equals("id")) {
            eventId = evalInt(split(line, " ")[1]);
            return;
        }
        if (command.equals("condition")) {
            String text = split(line, " ")[1];
            // After split the token holds no spaces, so indexOf returns -1 and the whole token is
            // kept.
            text = text.substring(text.indexOf(32) + 1, text.length());
            final String[] items = split(text, ",");
            final String kind;
            if ((kind = items[0]).equals("area")) {
                conditionType = 0;
                // Example: 'condition area,5,2,3,4' gives {4, 2, 3, 4}. Each value may also be a
                // name or array reference that evalInt resolves.
                conditionArea = new int[] { evalInt(items[1]) - 1, evalInt(items[2]),
                        evalInt(items[3]), evalInt(items[4]) };
            } else if (kind.equals("nextArea")) {
                conditionType = 3;
                conditionArea = new int[] { evalInt(items[1]) - 1, evalInt(items[2]),
                        evalInt(items[3]), evalInt(items[4]) };
            } else if (kind.equals("sprite")) {
                // 'condition sprite,3,7' gives {3, 7}. A bare 'condition sprite' gives an empty
                // array, which never matches.
                spriteIndices = new int[items.length - 1];
                for (int i = 0; i < spriteIndices.length; ++i) {
                    spriteIndices[i] = evalInt(items[i + 1]);
                }
                conditionType = 1;
                keyOk = false;
            } else {
                if (!kind.equals("null")) {
                    conditionType = -1;
                    return;
                }
                conditionType = 2;
            }
        } else {
            if (command.equals("keyOK")) {
                keyOk = split(line, " ")[1].equals("true");
                return;
            }
            final String commandContent;
            // The content is tested only when the first word has a dot. If the line has no space,
            // indexOf gives -1 and the whole line is stored.
            if (command.indexOf(".") != -1
                    && !(commandContent = line.substring(line.indexOf(" ") + 1, line.length()).trim()).equals("")) {
                pendingLines.addElement(commandContent);
            }
        }
    }
    /**
     * Removes every space character; tabs and other whitespace are kept. Conditions pass through
     * here before evaluation, so 'temp = 3' becomes 'temp=3'.
     */
    private static String stripSpaces(final String text) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            final char ch;
            if ((ch = text.charAt(i)) != ' ') {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }
    /**
     * Builds the block for lines begin to end - 1. For a nested block, begin is one past the
     * opening line, which is stored at element 3, and the range includes the closing line. Each
     * nested construct is located with findMatchingEnd and built recursively under its own path
     * prefix. Example: for 'set temp,1', 'if temp=1', 'wait 0,5', 'endIf', the root holds the set
     * entry at 3 with path '|3' and an if block at 4 whose elements 3, 4 and 5 carry paths '|4|3',
     * '|4|4' and '|4|5'.
     */
    private Vector buildBlock(final String[] text, final int begin,
                              final int end, final String prefix, final int blockType) {
        // The counter always equals the element index the next entry gets, because the three
        // header slots come first. This is what lets advanceBlock read a path back as indexes.
        int fmc = 3;
        final Vector block = new Vector();
        block.addElement(new StringBuffer().append(blockType).append("").toString());
        block.addElement("ready");
        block.addElement("3");
        // begin is 0 only for the root, which has no opening line.
        if (begin > 0) {
            block.addElement(new String[] { text[begin - 1], "ready",
                    new StringBuffer().append(prefix).append("|").append(fmc++).toString() });
        }
        int cursor = begin;
        // Only openers are matched here. Closers and else lines become plain entries in the block
        // that owns them, because each recursive range ends at its closer.
        while (cursor < end) {
            final String pid = new StringBuffer().append(prefix).append("|").append(fmc++).toString();
            final String word = firstWord(text[cursor]);
            int eid;
            if (compareWord(word, "{") == 0) {
                eid = findMatchingEnd(text, cursor, "{", "}");
                block.addElement(buildBlock(text, cursor + 1, eid + 1, pid, 1));
            } else if (compareWord(word, "if") == 0) {
                eid = findMatchingEnd(text, cursor, "if", "endIf");
                block.addElement(buildBlock(text, cursor + 1, eid + 1, pid, 1));
            } else if (compareWord(word, "loop") == 0) {
                eid = findMatchingEnd(text, cursor, "loop", "endLoop");
                block.addElement(buildBlock(text, cursor + 1, eid + 1, pid, 1));
            } else if (compareWord(word, "sync") == 0) {
                eid = findMatchingEnd(text, cursor, "sync", "endSync");
                // sync blocks get type 0, so their inner lines run side by side.
                block.addElement(buildBlock(text, cursor + 1, eid + 1, pid, 0));
            } else {
                block.addElement(new String[] { text[cursor], "ready", pid });
                eid = cursor;
            }
            cursor = eid + 1;
        }
        return block;
    }
    /**
     * Returns the index of the first else entry directly in this block, or -1 if there is none.
     * Nested blocks are skipped, so an else belonging to an inner if is never found here.
     */
    private int findElse(final Vector block) {
        for (int i = 3; i < block.size(); ++i) {
            Object obj;
            if (!((obj = block.elementAt(i)) instanceof Vector)
                    && compareWord(firstWord(((String[]) obj)[0]), "else") == 0) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Counts openers and closers of one tag pair, starting at the opener, and returns the closer
     * that brings the count back to 0. Other tag pairs are ignored, so an if inside a loop does
     * not affect the loop count. Example: if, if, endIf, endIf from index 0 returns 3. If the pair
     * never closes it returns -1.
     */
    private int findMatchingEnd(final String[] lines, final int start,
                                final String openTag, final String closeTag) {
        int beginCount = 0;
        int i = start;
        while (i < lines.length) {
            String command;
            if (compareWord(command = firstWord(lines[i]), openTag) == 0) {
                ++beginCount;
            } else if (compareWord(command, closeTag) == 0) {
                --beginCount;
                if (beginCount == 0) {
                    return i;
                }
            }
            ++i;
        }
        return -1;
    }
    /**
     * Marks the entry at a path finished and advances each block along the path. Commands that
     * return early pass this interpreter and their path to setCallback. Their entry stays 'go'
     * until step is called with that path or the tree is reset.
     */
    public final void step(final String index) {
        advanceBlock(root, index);
    }
    /**
     * Handles one level of the path per call: the first segment is an element index in this block,
     * and the rest is passed down. It returns 'end' when this block has finished and 'ready'
     * otherwise, and the caller uses that result to decide whether to advance its own index.
     */
    private String advanceBlock(final Vector block, final String index) {
        if (block.size() <= 0) {
            return "end";
        }
        int nextStart;
        // 124 is '|'. Searching from position 1 skips the leading bar, so for '|4|5' the segment
        // is '4' and '|5' is passed down.
        if ((nextStart = index.indexOf(124, 1)) == -1) {
            nextStart = index.length();
        }
        final int type = evalInt((String) block.elementAt(0));
        final int entryIndex = evalInt(index.substring(1, nextStart));
        switch (type) {
            case 0:
                String result = "end";
                // In a parallel block the opener at 3 and the closer at the end are skipped. The
                // block ends only when every inner entry is 'end'. Inner blocks that are not on
                // the path are only read, never advanced.
                for (int i = 4; i < block.size() - 1; ++i) {
                    Object entry;
                    if ((entry = block.elementAt(i)) instanceof Vector) {
                        Vector subBlock = (Vector) entry;
                        if (i == entryIndex) {
                            if (!advanceBlock(subBlock, index.substring(nextStart, index.length())).equals("end")) {
                                result = "ready";
                            }
                        } else if (!((String) subBlock.elementAt(1)).equals("end")) {
                            result = "ready";
                        }
                    } else {
                        String[] data = (String[]) entry;
                        if (i == entryIndex) {
                            data[1] = "end";
                        }
                        if (!data[1].equals("end")) {
                            result = "ready";
                        }
                    }
                }
                block.setElementAt(result, 1);
                return result;
            case 1:
                Object node;
                if ((node = block.elementAt(entryIndex)) instanceof Vector) {
                    if (advanceBlock((Vector) node, index.substring(nextStart, index.length())).equals("end")) {
                        // The stored index grows by one; it is not set from entryIndex. When the
                        // finished child is the last element, the block itself ends and reports
                        // 'end' upward.
                        block.setElementAt(new StringBuffer().append(
                                evalInt((String) block.elementAt(2)) + 1).append("").toString(), 2);
                        if (entryIndex == block.size() - 1) {
                            block.setElementAt("end", 1);
                            return "end";
                        }
                        return "ready";
                    }
                    return "ready";
                }
                // A finished command in a sequential block follows the same rule: the index grows
                // by one, and the block ends if the command was its last element.
                block.setElementAt(new StringBuffer().append(
                        evalInt((String) block.elementAt(2)) + 1).append("").toString(), 2);
                ((String[]) block.elementAt(entryIndex))[1] = "end";
                if (entryIndex == block.size() - 1) {
                    block.setElementAt("end", 1);
                    return "end";
                }
                return "ready";
            default:
                return "end";
        }
    }
    /**
     * Runs whatever is current. Empty or finished blocks do nothing. A parallel block runs every
     * inner entry. A sequential block runs or recurses into the entry at its index; for control
     * lines it moves the index and calls itself, so the next entry starts in the same call.
     * Running it every frame does not repeat a command, because executeCommand only acts on
     * 'ready' entries.
     */
    private void executeBlock(final Vector block) {
        if (block.size() <= 0) {
            return;
        }
        if (((String) block.elementAt(1)).equals("end")) {
            return;
        }
        switch (evalInt((String) block.elementAt(0))) {
            case 0:
                // Skips the opener at 3 and the closer at the end, so sync and endSync are never
                // run as commands.
                for (int i = 4; i < block.size() - 1; ++i) {
                    Object obj;
                    if ((obj = block.elementAt(i)) instanceof Vector) {
                        executeBlock((Vector) obj);
                    } else {
                        executeCommand((String[]) obj);
                    }
                }
                break;
            case 1:
                int entryIndex = evalInt((String) block.elementAt(2));
                Object entry;
                if ((entry = block.elementAt(entryIndex)) instanceof Vector) {
                    executeBlock((Vector) entry);
                    return;
                }
                String cmd;
                String keyword;
                if ((keyword = firstWord(cmd = ((String[]) entry)[0])).equals("loop")) {
                    // If true, resetBlock sets every entry back to 'ready' and the index to 3, and
                    // the index then moves to 4, the first body line. If false, the index jumps to
                    // endLoop, and stepping that entry ends the block.
                    if (evalBoolExpr(stripSpaces(extractArgs(cmd)))) {
                        resetBlock(block);
                        entryIndex++;
                        block.setElementAt(new StringBuffer().append(entryIndex).append("").toString(), 2);
                        executeBlock(block);
                        break;
                    }
                    final int endIdx = block.size() - 1;
                    block.setElementAt(new StringBuffer().append(endIdx).append("").toString(), 2);
                    step(((String[]) block.elementAt(endIdx))[2]);
                    return;
                }
                if (keyword.equals("if")) {
                    // Example: with if at 3, the true branch at 4 to 6, else at 7, the false
                    // branch at 8 and endIf at 9, a true test runs from 4 and a false one from 8.
                    // With no else, a false test ends the block through endIf.
                    if (evalBoolExpr(stripSpaces(extractArgs(cmd)))) {
                        entryIndex++;
                    } else {
                        final int elseIdx = findElse(block);
                        if (elseIdx == -1) {
                            final int endIdx = block.size() - 1;
                            block.setElementAt(new StringBuffer().append(endIdx).append("").toString(), 2);
                            step(((String[]) block.elementAt(endIdx))[2]);
                            return;
                        }
                        entryIndex = elseIdx + 1;
                    }
                    block.setElementAt(new StringBuffer().append(entryIndex).append("").toString(), 2);
                    executeBlock(block);
                    break;
                }
                // These openers do nothing themselves; the index just moves past them.
                if (keyword.equals("sync") || keyword.equals("{")) {
                    block.setElementAt(new StringBuffer().append(
                            evalInt((String) block.elementAt(2)) + 1).append("").toString(), 2);
                    executeBlock(block);
                } else if (keyword.equals("else")) {
                    final int endIdx = block.size() - 1;
                    block.setElementAt(new StringBuffer().append(endIdx).append("").toString(), 2);
                    step(((String[]) block.elementAt(endIdx))[2]);
                } else if (keyword.equals("endSync") || keyword.equals("}")
                        || keyword.equals("endIf")) {
                    // A closing line ends its block by stepping its own path.
                    block.setElementAt(new StringBuffer().append(
                            evalInt((String) block.elementAt(2)) + 1).append("").toString(), 2);
                    step(((String[]) entry)[2]);
                } else if (keyword.equals("endLoop")) {
                    // Sends the index back to the loop line at 3, so the condition is tested again
                    // in this same call.
                    block.setElementAt(new StringBuffer().append(3).append("").toString(), 2);
                    executeBlock(block);
                } else {
                    // An ordinary command returns instead of breaking; any index change comes from
                    // the step it makes.
                    executeCommand((String[]) entry);
                    return;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Sets the status to 'ready' and the index to '3' in this block and every nested block, and
     * every command entry back to 'ready', including those left at 'go'. The type slot is left
     * alone.
     */
    private void resetBlock(final Vector block) {
        for (int i = 0; i < block.size(); ++i) {
            final Object s = block.elementAt(i);
            switch (i) {
                case 0:
                    break;
                case 1:
                    block.setElementAt("ready", 1);
                    break;
                case 2:
                    block.setElementAt("3", 2);
                    break;
                default:
                    if (s instanceof Vector) {
                        resetBlock((Vector) s);
                    } else {
                        ((String[]) s)[1] = "ready";
                    }
                    break;
            }
        }
    }
    /**
     * Runs a command entry the first time it is seen as 'ready' and marks it 'go', so later frames
     * skip it. The first word picks the action, and arguments come from the second space-separated
     * token split on commas. Most branches finish at once and fall through to step. The branches
     * that return early leave the entry at 'go' after registering a callback. Unknown command
     * words also fall through and are treated as done.
     */
    private void executeCommand(final String[] data) {
        if (data[1].equals("ready")) {
            data[1] = "go";
            final String cmd = firstWord(data[0]);
            if (cmd.equals("ctrl")) {
                // ctrl sets the shared scriptReady flag, which every update needs before it tests
                // a trigger.
                SceneLoader.scriptReady = evalBoolValue(split(data[0], " ")[1]);
                resetSpriteState();
            } else if (cmd.equals("set")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // Example: 'set event[12],temp+1' stores tempValue + 1 into flag 12.
                setValue(args[0], args[1]);
            } else if (cmd.equals("setNpcInitPos")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                evalInt(args[0].substring(args[0].indexOf("[") + 1, args[0].indexOf("]")));
            } else if (cmd.equals("debug")) {
                final String text = data[0].substring(data[0].indexOf(" "), data[0].length()).trim();
                // debug shows the rest of the line as a message, with its <...> tags expanded.
                GameCanvas.openMessage(new String[] { expandText(text, true) });
            } else if (cmd.equals("complete")) {
                // complete stores the low byte of its argument in this script's flag. A pending
                // scene change is applied here, so setScene and loadPos only take effect at a
                // complete.
                final int eventResult = evalInt(split(data[0], " ")[1]);
                if (eventId >= 0) {
                    SceneLoader.eventFlags[eventId] = (byte) eventResult;
                    if (eventResult > 0) {
                        conditionMet = false;
                    }
                }
                if (hasSavedPos) {
                    GameMain.setSpawn(loadX, loadY, loadDir, loadVisible);
                    GameMain.enterLevel(loadMap);
                }
                if (breakRequested) {
                    breakRequested = false;
                }
            } else if (cmd.equals("move")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final int targetX = evalInt(args[1]);
                final int targetY = evalInt(args[2]);
                // move registers the callback and returns without stepping, so the entry waits on
                // the actor.
                GameMain.npcs[actorId].setCallback(this, data[2]);
                GameMain.npcs[actorId].moveTo(targetX, targetY);
                return;
            } else if (cmd.equals("wait")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // Only the second argument is read, and the entry completes at once.
                waitTime = evalInt(args[1]);
            } else if (cmd.equals("npcAppear")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                // The second argument is not read.
                final int x = evalInt(args[2]);
                final int y = evalInt(args[3]);
                final int direction = Sprite.parseDirection(args[4]);
                GameMain.npcs[actorId].setRequestedState(-1);
                GameMain.npcs[actorId].placeAt(x, y, direction);
            } else if (cmd.equals("npcDisappear")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                GameMain.npcs[actorId].hide();
            } else if (cmd.equals("setDir")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final int direction = Sprite.parseDirection(args[1]);
                GameMain.npcs[actorId].turn(direction);
            } else if (cmd.equals("setFace")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final int face = evalInt(args[1]);
                // Face values 0 to 6 wait for the effect through the callback; any other value
                // completes at once.
                if (face >= 0 && face <= 6) {
                    GameMain.npcs[actorId].startEffect(face);
                    GameMain.npcs[actorId].setCallback(this, data[2]);
                    return;
                }
            } else if (cmd.equals("step")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final boolean forward = evalBoolValue(args[1]);
                final int count = evalInt(args[2]);
                final boolean usePlayer = evalBoolValue(args[3]);
                // When the fourth argument is true, the player sprite walks instead of the listed
                // actor.
                final int walker = usePlayer ? GameMain.spriteIndex : actorId;
                GameMain.npcs[walker].setWaiting(forward, count);
                GameMain.npcs[walker].setCallback(this, data[2]);
                return;
            } else if (cmd.equals("showAction")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final byte action = (byte) evalInt(args[1]);
                GameMain.npcs[actorId].setPendingState(action);
                GameMain.npcs[actorId].setCallback(this, data[2]);
                return;
            } else if (cmd.equals("showText")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int head = evalInt(args[0]);
                final int side = evalInt(args[1]);
                final String name = args[2];
                final StringBuffer sb = new StringBuffer();
                // Arguments from the fourth onward are joined again with commas, so the dialog
                // text may contain commas. It still ends at the first space, because only the
                // second token was split.
                for (int i = 3; i < args.length; ++i) {
                    sb.append(args[i]);
                    if (i != args.length - 1) {
                        sb.append(",");
                    }
                }
                GameCanvas.openDialog((byte) head, (byte) side, name, expandText(
                        sb.toString(), true), false);
                resetSpriteState();
            } else if (cmd.equals("showBattleText")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int head = evalInt(args[0]);
                final int side = evalInt(args[1]);
                final String name = args[2];
                final StringBuffer sb = new StringBuffer();
                for (int j = 3; j < args.length; ++j) {
                    sb.append(args[j]);
                    if (j != args.length - 1) {
                        sb.append(",");
                    }
                }
                GameCanvas.openDialog(head, (byte) side, name, expandText(
                        sb.toString(), true), true);
            } else if (cmd.equals("showChoice")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final boolean flag = evalBoolValue(args[0]);
                // The title uses the non-icon form of expandText, where a whole tag is an evalInt
                // expression. Options are shown as written.
                final String title = expandText(args[1], false);
                final String[] options = new String[args.length - 2];
                for (int k = 0; k < options.length; ++k) {
                    options[k] = args[k + 2];
                }
                GameMain.showDialog(title, options, flag);
                resetSpriteState();
            } else if (cmd.equals("setScene")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // The destination is only stored here; complete performs the change.
                setLoadPos(evalInt(args[0]), evalInt(args[1]), evalInt(args[2]),
                        Sprite.parseDirection(args[3]), evalBoolValue(args[4]));
                resetSpriteState();
            } else if (cmd.equals("setCamera")) {
                GameMain.cameraLocked = false;
                final String[] args = split(split(data[0], " ")[1], ",");
                // One argument makes that sprite the player and leaves the camera unlocked. Two
                // arguments set a fixed camera point and lock it.
                if (args.length == 1) {
                    GameMain.spriteIndex = (byte) evalInt(args[0]);
                } else {
                    GameMain.cameraX = evalInt(args[0]);
                    GameMain.cameraY = evalInt(args[1]);
                    GameMain.cameraLocked = true;
                }
                GameMain.screen.setCallback(this, data[2]);
                MapScene.moveTargetActive = true;
                resetSpriteState();
                return;
            } else if (cmd.equals("gameOver")) {
                GameMain.gameOver();
            } else if (cmd.equals("showPoem")) {
            } else if (cmd.equals("setTeam")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // The first listed role becomes the player sprite, and the selection goes back to
                // 0.
                final byte[] team = new byte[args.length];
                for (int l = 0; l < team.length; ++l) {
                    team[l] = (byte) evalInt(args[l]);
                }
                GameMain.party = team;
                GameMain.selectedIndex = 0;
                GameMain.spriteIndex = team[0];
            } else if (cmd.equals("initEmy")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int enemyId = evalInt(args[0]);
                final int level = evalInt(args[1]);
                final String name = args[2];
                GameMain.addEnemy(enemyId, level);
                GameMain.addEnemyName(name);
                SoundPlayer.playTrack(5, -1);
            } else if (cmd.equals("setBattle")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final boolean first = evalBoolValue(args[0]);
                final boolean second = evalBoolValue(args[1]);
                if (!args[2].equals("null")) {
                    evalInt(args[2]);
                }
                GameMain.startBattle(first, second);
                resetSpriteState();
            } else if (cmd.equals("breakBattle")) {
                breakRequested = true;
                BattleController.result = 1;
            } else if (cmd.equals("addLog")) {
                GameCanvas.questLog = (short) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("delLog")) {
                split(data[0], " ");
            } else if (cmd.equals("changeSkill")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int roleIndex = evalInt(args[0]);
                final int status = evalInt(args[1]);
                GameMain.addStatus(GameMain.roles[roleIndex], status);
            } else if (cmd.equals("removeAllSkill")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int roleIndex = evalInt(args[0]);
                final int status = evalInt(args[1]);
                GameMain.removeStatus(GameMain.roles[roleIndex], status);
            } else if (cmd.equals("changeEquip")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                if (args[0].equals("add")) {
                    final int itemId = evalInt(args[1]);
                    evalInt(args[2]);
                    GameMain.addItem(itemId);
                }
            } else if (cmd.equals("changeItem")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final boolean add = args[0].equals("add");
                final int itemId = evalInt(args[1]);
                final int count = evalInt(args[2]);
                // Adding needs a free bag slot, otherwise only the full-bag message is shown.
                // Removing reduces the slot found for the item and shows a loss message with the
                // item name and count.
                if (add && !GameMain.hasFreeSlot(GameMain.bag)) {
                    GameCanvas.showMessage(new String[] { "包裹已经满了" });
                } else if (add) {
                    GameMain.giveItem(itemId, count);
                } else {
                    final byte itemIndex = GameMain.findBagSlot(itemId);
                    GameMain.reduceBagItem(itemIndex, count, (byte) 0, false);
                    GameCanvas.showMessage(new String[] { new StringBuffer()
                            .append("失去").append(GameMain.items[itemId].text).append("X")
                            .append(count).toString() });
                }
            } else if (cmd.equals("changeExp")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                if (args[0].equals("add")) {
                    final int roleIndex = evalInt(args[1]);
                    final int points = evalInt(args[2]);
                    GameMain.roles[roleIndex].points += points;
                }
            } else if (cmd.equals("changeMoney")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final boolean add = args[0].equals("add");
                final int amount = evalInt(args[1]);
                // Any first word other than add subtracts, so 'changeMoney sub,50' removes 50.
                GameMain.addGold(add ? amount : -amount);
            } else if (cmd.equals("showEffect")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int effectId = evalInt(args[0]);
                // Both coordinates move by half a tile width. With a tileWidth of 16, the point
                // (32, 48) becomes (40, 40).
                final int x = evalInt(args[1]) + MapScene.tileWidth / 2;
                final int y = evalInt(args[2]) - MapScene.tileWidth / 2;
                EffectQueue.addEffect(x, y, effectId, evalInt(args[3]) == 0 ? 0 : 1, y + 40);
            } else if (cmd.equals("random")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // Example: 'random temp,5,2' swaps the bounds to 2 and 5 and stores a value from 2
                // to 4 in tempValue. Equal bounds store that value. The >>> 1 clears the sign bit,
                // so the remainder is never negative.
                int min = evalInt(args[1]);
                int max = evalInt(args[2]);
                int random;
                if (min == max) {
                    random = min;
                } else {
                    if (min > max) {
                        final int swap = min;
                        min = max;
                        max = swap;
                    }
                    // 在[min, max)内取随机数
                    random = (GameMain.random.nextInt() >>> 1) % (max - min) + min;
                }
                setValue(args[0], new StringBuffer().append(random).append("").toString());
            } else if (cmd.equals("showCG")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int state = evalInt(args[0]);
                final String text = args[1];
                // showCG releases the loaded images, shows the wrapped text through MapScene and
                // waits on npcs[0]'s callback.
                SceneRenderer.releaseImagesExcept(new int[0]);
                MapScene.messageState = (byte) state;
                MapScene.messageActive = true;
                MapScene.messageLines = GameCanvas.wrapText(text, 9);
                GameMain.npcs[0].setCallback(this, data[2]);
                return;
            } else if (cmd.equals("CGEnd")) {
            } else if (cmd.equals("aside")) {
                final String text = data[0].substring(data[0].indexOf(" "), data[0].length()).trim();
                GameCanvas.openMessage(GameCanvas.wrapText(expandText(text, true), 8));
                System.out.println(new StringBuffer().append("text===========")
                        .append(text).toString());
            } else if (cmd.equals("aside1")) {
                // aside1 appends GameMain.healCost of event flag 235 and a fixed suffix to the
                // text before showing it.
                final String text = new StringBuffer().append(
                        data[0].substring(data[0].indexOf(" "), data[0].length()).trim())
                        .append(GameMain.healCost(SceneLoader.eventFlags[235]))
                        .append("两").toString();
                GameCanvas.openMessage(GameCanvas.wrapText(expandText(text, true), 8));
                GameMain.resetStatSums();
            } else if (cmd.equals("changeSpeed")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final int speed = evalInt(args[1]);
                GameMain.npcs[actorId].setSpeed(speed);
            } else if (cmd.equals("changeFrequency")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final int frequency = evalInt(args[1]);
                // The second argument indexes Sprite.FREQUENCY_TABLE; the delay is the table
                // value, not the argument.
                GameMain.npcs[actorId].frameDelay = Sprite.FREQUENCY_TABLE[frequency];
            } else if (cmd.equals("buyItem")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final byte[] shopItems = new byte[args.length];
                // Each argument is a shop item id stored as a byte; the list then opens in game
                // state 34.
                for (int i = 0; i < args.length; ++i) {
                    shopItems[i] = (byte) evalInt(args[i]);
                }
                GameCanvas.instance.setShopItems(shopItems);
                GameCanvas.changeState((byte) 34);
                GameCanvas.instance.cursor2 = 0;
                resetSpriteState();
            } else if (cmd.equals("sellItem")) {
                GameCanvas.changeState((byte) 32);
                GameCanvas.instance.cursor2 = 0;
                resetSpriteState();
            } else if (cmd.equals("rest")) {
                GameMain.healRoles();
            } else if (cmd.equals("save")) {
                GameCanvas.changeState((byte) 11);
            } else if (cmd.equals("action")) {
            } else if (cmd.equals("changeLevel")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int roleIndex = evalInt(args[0]);
                final int levels = evalInt(args[1]);
                GameMain.roles[roleIndex].level += (byte) levels;
            } else if (cmd.equals("changeBGM")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int trackId = evalInt(args[0]);
                final int mode = evalInt(args[1]);
                if (mode == 0) {
                    SoundPlayer.stopTrack();
                } else {
                    SoundPlayer.playTrack(trackId, mode);
                }
            } else if (cmd.equals("randomEquip") || cmd.equals("randomItem")) {
            } else if (cmd.equals("chargePoint")) {
                final int pointId = evalInt(split(data[0], " ")[1]);
                if (PayPointSender.smsCounts[pointId] != 0) {
                    GameCanvas.showItem(10);
                }
            } else if (cmd.equals("showGame")) {
                GameMain.showMap = evalBoolValue(split(data[0], " ")[1]);
            } else if (cmd.equals("isBlack")) {
                GameMain.showMask = evalBoolValue(split(data[0], " ")[1]);
            } else if (cmd.equals("screenFlash")) {
                GameMain.showTransition = evalBoolValue(split(data[0], " ")[1]);
            } else if (cmd.equals("setStatus")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int actorId = evalInt(args[0]);
                final byte status = (byte) evalInt(args[1]);
                GameMain.npcs[actorId].setRequestedState(status);
            } else if (cmd.equals("changeBomb")) {
                GameMain.monstersHidden = !evalBoolValue(split(data[0], " ")[1]);
            } else if (cmd.equals("screenWhite")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // The second argument picks the value passed to setEffect: 0 gives the first
                // constant, anything else the second.
                GameMain.setEffect(evalInt(args[0]), evalInt(args[1]) == 0 ? 16777215 : 16711680);
            } else if (cmd.equals("setPricePro")) { // 设置金额比率
                GameCanvas.priceRate = evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("shake")) {
                final int duration = evalInt(split(data[0], " ")[1]);
                // With -1 the shake timer is set to 99999999 and waitTime is left alone. Any other
                // duration sets both.
                if (duration != -1) {
                    GameMain.shakeTimer = duration;
                    waitTime = duration;
                } else {
                    GameMain.shakeTimer = 99999999;
                }
            } else if (cmd.equals("stopBattle")) {
                BattleController.paused = evalBoolValue(split(data[0], " ")[1]);
            } else if (cmd.equals("fullHp")) {
                GameMain.healRoles();
            } else if (cmd.equals("hp")) {
                GameMain.healRoleStat(evalInt(split(data[0], " ")[1]));
            } else if (cmd.equals("payM")) {
                SceneLoader.tempValue = GameMain.healCost(evalInt(split(data[0], " ")[1]));
                GameMain.resetStatSums();
            } else if (cmd.equals("shopMax")) { // 商品最大数
                GameCanvas.itemCount = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("setSpriteIndex")) {
                GameMain.spriteIndex = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("setFunctionMax")) {
                GameCanvas.unlockStage = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("getMix")) {
                final int mixId = evalInt(split(data[0], " ")[1]);
                GameMain.knownRecipes[mixId] = 1;
                GameCanvas.openMessage(new String[] { new StringBuffer()
                        .append("获得配方：")
                        .append(GameMain.items[LookupTables.mixRecipes[mixId][0]].text)
                        .toString() });
            } else if (cmd.equals("equipUp")) {
                split(data[0], " ");
                // equipUp and equipDown change column 1 of the first three grid rows of role 0 by
                // one, then rebuild its stats.
                GameMain.roles[0].grid[0][1]++;
                GameMain.roles[0].grid[1][1]++;
                GameMain.roles[0].grid[2][1]++;
                GameMain.roles[0].initStats();
            } else if (cmd.equals("equipDown")) {
                split(data[0], " ");
                GameMain.roles[0].grid[0][1]--;
                GameMain.roles[0].grid[1][1]--;
                GameMain.roles[0].grid[2][1]--;
                GameMain.roles[0].initStats();
            } else if (cmd.equals("setGameState")) {
                GameCanvas.changeState((byte) evalInt(split(data[0], " ")[1]));
            } else if (cmd.equals("isSuperBomb")) {
                GameMain.specialMonster = evalBoolValue(split(data[0], " ")[1]);
            } else if (cmd.equals("checkOwn")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                // checkOwn and checkMoney put their answer in tempValue, which a later condition
                // reads as temp. checkMoney gives 40 per average level, so an average of 5 gives
                // 200.
                SceneLoader.tempValue = GameMain.hasBagItem(evalInt(args[0]), evalInt(args[1]));
            } else if (cmd.equals("checkMoney")) {
                SceneLoader.tempValue = GameMain.averageLevel() * 40;
            } else if (cmd.equals("drawStone")) {
                final boolean particlesOn = evalBoolValue(split(data[0], " ")[1]);
                // drawStone builds the particles when turned on and drops them when turned off.
                if (particlesOn) {
                    MapScene.initParticles();
                } else {
                    MapScene.particles = null;
                }
                MapScene.particlesOn = particlesOn;
            } else if (cmd.equals("drawLight")) {
                MapScene.selectedActor = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("drawFengYing")) {
                MapScene.lastActor = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("setInfo")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                MapScene.lastIndex = evalInt(args[0]);
                MapScene.lastX = evalInt(args[1]);
                MapScene.lastY = evalInt(args[2]);
            } else if (cmd.equals("changeMapBGM")) { // 地图背景音乐
                MapScene.bgmId = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("initNumber")) {
                GameMain.pickDistinctA();
            } else if (cmd.equals("initNum")) {
                GameMain.pickDistinctB();
            } else if (cmd.equals("changeModle")) { // 替换动画编号
                final String[] args = split(split(data[0], " ")[1], ",");
                final int sprite = evalInt(args[0]);
                final int index = evalInt(args[1]);
                GameMain.npcs[sprite].type = (byte) index;
                // The sprite image is looked up by the name 's' plus the new type, so type 12
                // looks up 's12'.
                GameMain.npcs[sprite].spriteIndex = GameMain
                        .findItemIndex(new StringBuffer().append("s").append(index).toString());
            } else if (cmd.equals("savePos")) { // 保存当前人物地图数据
                // savePos always records the current player sprite, taken from
                // GameMain.spriteIndex.
                savedMap = GameMain.sceneId;
                savedX = GameMain.npcs[GameMain.spriteIndex].posX;
                savedY = GameMain.npcs[GameMain.spriteIndex].posY;
                savedDir = GameMain.npcs[GameMain.spriteIndex].direction;
            } else if (cmd.equals("loadPos")) { // 恢复原人物地图数据
                // Copies the saved values into the pending destination with loadVisible set.
                // The move happens at the next complete.
                loadMap = savedMap;
                loadX = savedX;
                loadY = savedY;
                loadDir = savedDir;
                loadVisible = true;
                setLoadPos(loadMap, loadX, loadY, loadDir, loadVisible);
                resetSpriteState();
            } else if (cmd.equals("crow")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final short missile = (short) evalInt(args[0]);
                evalBoolValue(args[1]);
                GameMain.startFlyer(missile, true);
                GameMain.flyActive = true;
                GameMain.npcs[0].setCallback(this, data[2]);
                return;
            } else if (cmd.equals("goYuJian")) {
                GameMain.setFlightSprite();
                GameMain.flightMode = true;
            } else if (cmd.equals("stopYuJian")) {
                GameMain.resetPlayer();
                GameMain.flightMode = false;
            } else if (cmd.equals("changePoint")) {
                PayPointSender.smsCounts[4] = (byte) evalInt(split(data[0], " ")[1]);
            } else if (cmd.equals("setRunXY")) {
                final String[] args = split(split(data[0], " ")[1], ",");
                final int id = evalInt(args[0]);
                // Pairs after the id become rows: '3,10,20,30,40' gives {10, 20} and {30, 40}. An
                // odd trailing value is dropped by the integer division.
                GameMain.npcs[id].imageCache = new short[(args.length - 1) / 2][2];
                for (int index2 = 0; index2 < GameMain.npcs[id].imageCache.length; ++index2) {
                    GameMain.npcs[id].imageCache[index2][0] = (short) evalInt(args[1 + (index2 << 1)]);
                    GameMain.npcs[id].imageCache[index2][1] = (short) evalInt(args[2 + (index2 << 1)]);
                }
            } else if (cmd.equals("updateValue")) {
                GameMain.roles[0].initStats();
            }
            // Reached by every branch that did not return, including unknown words and branches
            // that do nothing.
            step(data[2]);
        }
    }
    /**
     * If the player sprite is in state -2, sets it back to -1 with frame 0. Dialogs, menus, scene
     * changes and camera moves call this.
     */
    private static void resetSpriteState() {
        if (GameMain.npcs[GameMain.spriteIndex].animState == -2) {
            GameMain.npcs[GameMain.spriteIndex].setRequestedState(-1);
            GameMain.npcs[GameMain.spriteIndex].animFrame = 0;
        }
    }
    /**
     * Stores a pending destination and sets hasSavedPos, which complete checks.
     */
    private static void setLoadPos(final int mapId, final int x, final int y,
                                   final int dir, final boolean visible) {
        loadMap = mapId;
        loadX = x;
        loadY = y;
        loadDir = dir;
        hasSavedPos = true;
        loadVisible = visible;
    }
    /**
     * Splits on the separator, trims each piece, and drops empty pieces and a carriage return
     * before each separator or at the end. Example: split('a, b,,c' plus a carriage return, ',')
     * gives {a, b, c}. The search resumes one character past the separator, so a longer separator
     * would leave its tail in the next piece.
     */
    public static String[] split(final String text, final String sep) {
        final Vector segments = new Vector();
        int startIdx = 0;
        boolean done = false;
        while (!done) {
            int endIdx;
            if ((endIdx = text.indexOf(sep, startIdx)) == -1) {
                endIdx = text.length();
                done = true;
            }
            int segmentEnd = endIdx;
            if (endIdx > 0 && text.charAt(endIdx - 1) == '\r') {
                segmentEnd = endIdx - 1;
            }
            String segment;
            if (!(segment = text.substring(startIdx, segmentEnd).trim()).equals("")) {
                segments.addElement(segment);
            }
            startIdx = endIdx + 1;
        }
        final String[] result = new String[segments.size()];
        segments.copyInto(result);
        return result;
    }
    /**
     * Returns the text up to the first space, or the whole string; a leading space gives an empty
     * word.
     */
    private static String firstWord(final String s) {
        String substring;
        if (s.indexOf(32) != -1) {
            substring = s.substring(0, s.indexOf(32));
        } else {
            substring = s.substring(0, s.length());
        }
        return substring;
    }
    /**
     * Same result as split.
     */
    public static String[] splitAll(final String s, final String s2) {
        return split(s, s2);
    }
    /**
     * Runs the tree once without testing any trigger and reports whether the root has ended. When
     * it has, it clears SceneLoader.initEvents.
     */
    public final boolean isFinished() {
        executeBlock(root);
        if (((String) root.elementAt(1)).equals("end")) {
            SceneLoader.initEvents = null;
            return true;
        }
        return false;
    }
    public static int parseValue(final String s) {
        return evalInt(s);
    }
    /**
     * Returns 0 for equal words and 1 otherwise; it gives no ordering.
     */
    private static int compareWord(final String a, final String b) {
        if (a.equals(b)) {
            return 0;
        }
        return 1;
    }
    /**
     * Returns the text from the first space, which is included, up to the first carriage return
     * (13) or the end. Callers strip the spaces afterwards.
     */
    private static String extractArgs(final String command) {
        final int start = command.indexOf(32);
        int end;
        if ((end = command.indexOf(13)) == -1) {
            end = command.length();
        }
        return command.substring(start, end);
    }
    /**
     * Splits at the last of >, <, = or ~ and compares both sides with evalInt; ~ means not equal.
     * Example: 'event[3]~0' is true when flag 3 is nonzero. Without an operator, a '!' anywhere
     * negates the boolean word that follows the first character, as in '!isWin'.
     */
    private static boolean evalComparison(final String condition) {
        int compareOp = -1;
        for (int i = 0; i < condition.length(); ++i) {
            char op;
            if ((op = condition.charAt(i)) == '>' || op == '<' || op == '='
                    || op == '~') {
                compareOp = i;
            }
        }
        if (compareOp == -1) {
            boolean negated = false;
            // 33 is '!'.
            if (condition.indexOf(33) != -1) {
                negated = true;
            }
            if (negated) {
                if (!evalBoolValue(condition.substring(1, condition.length()))) {
                    return true;
                }
                return false;
            }
            return evalBoolValue(condition);
        }
        String lhs = condition.substring(0, compareOp);
        String rhs = condition.substring(compareOp + 1, condition.length());
        boolean result = false;
        switch (condition.charAt(compareOp)) {
            case '>':
                result = evalInt(lhs) > evalInt(rhs);
                break;
            case '<':
                result = evalInt(lhs) < evalInt(rhs);
                break;
            case '=':
                result = evalInt(lhs) == evalInt(rhs);
                break;
            case '~':
                result = evalInt(lhs) != evalInt(rhs);
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Scratch flag for evalBoolExpr. Recursive calls overwrite it, so each call copies it to a
     * local before recursing.
     */
    private static boolean negated = false;
    /**
     * Evaluates conditions built from & (and), @ (or), parentheses and leading '!'. It splits at
     * the first top-level operator and evaluates both sides recursively, so there is no precedence
     * and the right side groups first: 'a&b@c' means a && (b || c). Both sides are always
     * evaluated. Parts without operators go to evalComparison.
     */
    public static synchronized boolean evalBoolExpr(final String expr) {
        boolean result = false;
        String expression = expr.substring(0, expr.length());
        int parenDepth = 0;
        negated = false;
        int innerStart = 0;
        int j = 0;
        // Counts the leading '!' marks; an odd count negates an expression that is wholly in
        // parentheses.
        while (j < expression.length() && expression.charAt(j) == '!' && j == innerStart) {
            ++innerStart;
            ++j;
        }
        if (expression.charAt(innerStart) == '(') {
            ++parenDepth;
            int k = innerStart + 1;
            while (k < expression.length()) {
                char paren;
                if ((paren = expression.charAt(k)) == '(') {
                    ++parenDepth;
                } else if (paren == ')') {
                    --parenDepth;
                }
                // Stops early when the first parenthesis closes before the last character, which
                // means the parentheses do not wrap the whole expression.
                if (parenDepth == 0 && k < expression.length() - 1) {
                    break;
                }
                ++k;
            }
            // 整个表达式被一对括号包住时才去掉括号
            if (k >= expression.length()) {
                negated = innerStart % 2 != 0;
                // When negated, the parentheses are kept and only the marks are removed. The
                // recursive call below then strips them without negation. Example: '!(a&b)'
                // becomes '(a&b)', and its result is flipped.
                expression = negated ? expression.substring(innerStart, expression.length())
                        : expression.substring(innerStart + 1, expression.length() - 1);
            }
        }
        // Recursion overwrites the static flag, so it is read once here.
        final boolean savedNegated = negated;
        parenDepth = 0;
        int splitPos = -1;
        int m = 0;
        while (m < expression.length()) {
            char c;
            if ((c = expression.charAt(m)) == '(') {
                ++parenDepth;
            } else if (c == ')') {
                --parenDepth;
            }
            // The m > 0 test stops a leading '&' or '@' from splitting off an empty left side.
            if (m > 0 && parenDepth == 0 && (c == '&' || c == '@')) {
                splitPos = m;
                break;
            } else {
                ++m;
            }
        }
        if (splitPos == -1) {
            boolean hasLogicalOp = false;
            int n = 0;
            while (n < expression.length()) {
                char c;
                if ((c = expression.charAt(n)) == '&' || c == '@'
                        || c == '(') {
                    hasLogicalOp = true;
                    break;
                }
                ++n;
            }
            // A remaining parenthesis or operator means the text is still compound, so it is
            // evaluated again.
            if (hasLogicalOp) {
                if (savedNegated) {
                    if (!evalBoolExpr(expression)) {
                        return true;
                    }
                    return false;
                }
                return evalBoolExpr(expression);
            }
            if (savedNegated) {
                if (!evalComparison(expression)) {
                    return true;
                }
                return false;
            }
            return evalComparison(expression);
        } else {
            boolean left = evalBoolExpr(expression.substring(0, splitPos));
            char op = expression.charAt(splitPos);
            boolean right = evalBoolExpr(expression.substring(splitPos + 1, expression.length()));
            switch (op) {
                case '&':
                    result = left && right;
                    break;
                case '@':
                    result = left || right;
                    break;
                default:
                    break;
            }
            return result;
        }
    }
    /**
     * Scratch flag for evalArith, copied to a local before recursion for the same reason as
     * negated.
     */
    private static boolean negatedArith = false;
    /**
     * Integer version of evalBoolExpr with +, -, *, / and %, parentheses, and '^' as the negation
     * prefix, because '-' is always read as a binary operator. It splits at the first top-level
     * operator, so evaluation groups from the right with no precedence: '2*3+4' gives 2*(3+4) =
     * 14, and '10-2-3' gives 10-(2-3) = 11. Leaves go to evalInt. A zero right side with / or %
     * throws ArithmeticException.
     */
    private static synchronized int evalArith(final String s) {
        int n = 0;
        String substring = s.substring(0, s.length());
        int depth = 0;
        negatedArith = false;
        int n2 = 0;
        int i = 0;
        // Any number of leading '^' marks sets the flag, so unlike '!', two of them do not cancel:
        // '^^5' gives -5.
        while (i < substring.length()) {
            if (substring.charAt(i) != '^' || i != n2) {
                break;
            }
            ++n2;
            ++i;
            negatedArith = true;
        }
        String substring2;
        if (substring.charAt(n2) == '(') {
            ++depth;
            int j = n2 + 1;
            while (j < substring.length()) {
                char paren;
                if ((paren = substring.charAt(j)) == '(') {
                    ++depth;
                } else if (paren == ')') {
                    --depth;
                }
                if (depth == 0 && j < substring.length() - 1) {
                    break;
                }
                ++j;
            }
            // Parentheses around everything are removed unless the expression is negated. When it
            // is, they are kept, the recursive call removes them, and the result is negated here.
            if (j >= substring.length()) {
                substring2 = negatedArith ? substring.substring(n2, substring.length())
                        : substring.substring(n2 + 1, substring.length() - 1);
            } else {
                substring2 = substring;
            }
        } else {
            // Example: '^temp' becomes 'temp' and returns minus tempValue.
            substring2 = negatedArith ? substring.substring(n2, substring.length()) : substring;
        }
        final String str = substring2;
        final boolean savedFlag = negatedArith;
        depth = 0;
        int splitPos = -1;
        int m = 0;
        while (m < str.length()) {
            char c;
            if ((c = str.charAt(m)) == '(') {
                ++depth;
            } else if (c == ')') {
                --depth;
            }
            // There is no m > 0 test here, so a leading '-' splits off an empty left side.
            if (depth == 0
                    && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
                splitPos = m;
                break;
            } else {
                ++m;
            }
        }
        if (splitPos == -1) {
            boolean hasOp = false;
            int n3 = 0;
            while (n3 < str.length()) {
                char c2;
                if ((c2 = str.charAt(n3)) == '+' || c2 == '-' || c2 == '*'
                        || c2 == '/' || c2 == '%' || c2 == '^' || c2 == '(') {
                    hasOp = true;
                    break;
                }
                ++n3;
            }
            if (hasOp) {
                if (savedFlag) {
                    return -evalArith(str);
                }
                return evalArith(str);
            }
            if (savedFlag) {
                return -evalInt(str);
            }
            return evalInt(str);
        } else {
            final int a = evalArith(str.substring(0, splitPos));
            char op = str.charAt(splitPos);
            final int b = evalArith(str.substring(splitPos + 1, str.length()));
            switch (op) {
                case '+':
                    n = a + b;
                    break;
                case '-':
                    n = a - b;
                    break;
                case '/':
                    n = a / b;
                    break;
                case '*':
                    n = a * b;
                    break;
                case '%':
                    n = a % b;
                    break;
                default:
                    break;
            }
            return n;
        }
    }
    /**
     * Maps boolean words to values: true, false, KEY_OK (the OK key state), isWin (battle result
     * 1) and fullExp (role 0's points at least maxQi). shitou and any other word give false.
     */
    private static boolean evalBoolValue(String s) {
        if ((s = s.trim()).equals("true")) {
            return true;
        }
        if (s.equals("false")) {
            return false;
        }
        if (s.equals("KEY_OK")) {
            return GameCanvas.okPressed;
        }
        if (s.equals("isWin")) {
            if (BattleController.result == 1) {
                return true;
            }
            return false;
        }
        if (s.equals("shitou")) {
            return false;
        }
        if (s.equals("fullExp")) {
            if (GameMain.roles[0].points >= GameMain.roles[0].maxQi) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Only the key 'ac' has a string. Any other key returns an error marker, which then shows up
     * in the expanded text.
     */
    public static String lookupString(String key) {
        if ((key = key.trim()).equals("ac")) {
            return "str1";
        }
        return "!!!error string!!!";
    }
    /**
     * Splits 'name[index]' into the name and the index text up to the first ']'. Returns null when
     * there is no '['. Example: 'event[temp]' gives {event, temp}.
     */
    private static String[] splitArrayRef(String expr) {
        int start;
        if ((start = expr.indexOf("[")) == -1) {
            return null;
        }
        String[] result;
        (result = new String[2])[0] = expr.substring(0, start);
        result[1] = expr.substring(start + 1, expr.indexOf("]"));
        return result;
    }
    /**
     * Resolves one value: an integer literal, an array reference such as event[5] or roleLevel[0],
     * or a name such as temp, money or choice. No arithmetic happens here. An unknown name prints
     * a message and returns Integer.MAX_VALUE, which callers then use as an ordinary number.
     */
    public static int evalInt(String s) {
        s = s.trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            String[] array;
            if ((array = splitArrayRef(s)) != null) {
                final String key = array[0];
                // The index is resolved by evalInt too, so event[temp] reads the flag numbered by
                // tempValue. The index ends at the first ']', so it cannot hold another array
                // reference.
                final int idx = evalInt(array[1]);
                if (key.equals("event")) {
                    return SceneLoader.eventFlags[idx];
                }
                if (key.equals("roleLevel")) {
                    return GameMain.roles[idx].level;
                }
                if (key.equals("roleExp")) {
                    return GameMain.roles[idx].points;
                }
                if (key.equals("emyHp")) {
                    return BattleController.enemies[idx].health;
                }
                // item[id] returns column 0 of the first bag row whose column 2 equals id, or 0
                // when no row matches.
                if (key.equals("item")) {
                    int i = 0;
                    while (i < GameMain.bag.length) {
                        if (GameMain.bag[i][2] == idx) {
                            return GameMain.bag[i][0];
                        }
                        ++i;
                    }
                    return 0;
                }
                if (key.equals("pp")) {
                    return PayPointSender.smsCounts[idx];
                }
                System.out.println(new StringBuffer()
                        .append("get array value error !!!   ").append(key)
                        .toString());
                return Integer.MAX_VALUE;
            } else {
                if (s.equals("temp")) {
                    return SceneLoader.tempValue;
                }
                // Only choice is matched without regard to case.
                if (s.toLowerCase().equals("choice")) {
                    return GameCanvas.listIndex;
                }
                if (s.equals("battleResult")) {
                    return BattleController.result;
                }
                if (s.equals("money")) {
                    return GameMain.gold;
                }
                if (s.equals("number1")) {
                    return GameMain.distinctA[0];
                }
                if (s.equals("number2")) {
                    return GameMain.distinctA[1];
                }
                if (s.equals("number3")) {
                    return GameMain.distinctA[2];
                }
                if (s.equals("num1")) {
                    return GameMain.slotXs[GameMain.slotSetB[0]];
                }
                if (s.equals("num2")) {
                    return GameMain.slotXs[GameMain.slotSetB[1]];
                }
                if (s.equals("num3")) {
                    return GameMain.slotXs[GameMain.slotSetB[2]];
                }
                System.out.println(new StringBuffer()
                        .append("get int value error !!!     ").append(s)
                        .toString());
                return Integer.MAX_VALUE;
            }
        }
    }
    /**
     * Stores an evalArith result. event[n] keeps only the low byte, so 300 is stored as 44. For
     * temp the expression is evaluated a second time. Other array names print an error, and cd or
     * any other plain name stores nothing.
     */
    private void setValue(final String key, final String expr) {
        final String[] array = splitArrayRef(key);
        final int value = evalArith(expr);
        if (array != null) {
            final int n = evalInt(array[1]);
            if (array[0].equals("event")) {
                SceneLoader.eventFlags[n] = (byte) value;
            } else {
                System.out.println(new StringBuffer()
                        .append("set array value error !!!    ")
                        .append(array[0]).toString());
            }
            return;
        }
        if (key.equals("temp")) {
            SceneLoader.tempValue = evalArith(expr);
        } else if (key.equals("cd")) {
        }
    }
    /**
     * Copies the text and replaces each <...> tag. With icon true the tag is split on spaces: 'int
     * x' inserts evalInt(x), 'str x' inserts lookupString(x), and any other tag disappears. With
     * icon false the whole tag is passed to evalInt, so 'Gold <money>' shows the gold amount. Text
     * after an unclosed '<' is dropped, and a second '<' inside a tag is not kept and does not
     * clear the tag so far.
     */
    static String expandText(final String text, final boolean icon) {
        StringBuffer sb = new StringBuffer();
        boolean normalMode = true;
        StringBuffer tagBuffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c;
            if ((c = text.charAt(i)) == '<') {
                normalMode = false;
            } else if (c == '>') {
                normalMode = true;
                if (icon) {
                    final String tag = tagBuffer.toString();
                    final String[] tokens;
                    final String name;
                    if ((name = (tokens = split(tag, " "))[0]).equals("int")) {
                        sb.append(evalInt(tokens[1]));
                    } else if (name.equals("str")) {
                        sb.append(lookupString(tokens[1]));
                    }
                    tagBuffer = new StringBuffer();
                } else {
                    sb.append(evalInt(tagBuffer.toString()));
                    tagBuffer = new StringBuffer();
                }
            } else if (normalMode) {
                sb.append(c);
            } else {
                tagBuffer.append(c);
            }
            ++i;
        }
        return sb.toString();
    }
}
