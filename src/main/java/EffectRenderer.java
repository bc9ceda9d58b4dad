/*
 * Keeps a shared list of effect records and, on each renderEffects call, draws one animation step
 * of every record, then advances it or removes it. addEffect appends an int[] record.
 * renderEffects maps the record's effect id to a stage index in RecipeTable, reads that stage's
 * sequence row for the current step, resolves an image through the static game reference and
 * passes the draw to Painter. Stage indexes 39, 40 and 45 switch in other frame, module and
 * sequence tables through static fields, and the flag that selects them is cleared after each
 * record. The constructor must run first, because renderEffects reads the static game field that
 * it sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectRenderer {

    /**
     * Set by the constructor. renderEffects calls findEffectIndex and randomInt on it, so
     * rendering before construction throws a NullPointerException.
     */
    static GameWorld game;
    public static final byte TARGET_0 = 0, TARGET_1 = 1, TARGET_2 = 2, TARGET_3 = 3, TARGET_4 = 4, TARGET_5 = 5;
    public static final byte EFFECT_0 = 0,
            EFFECT_1 = 1,
            EFFECT_2 = 2,
            EFFECT_3 = 3,
            EFFECT_4 = 4,
            EFFECT_5 = 5,
            EFFECT_6 = 6,
            EFFECT_7 = 7,
            EFFECT_8 = 8,
            EFFECT_9 = 9,
            EFFECT_10 = 10,
            EFFECT_11 = 11,
            EFFECT_12 = 12,
            EFFECT_13 = 13,
            EFFECT_14 = 14,
            EFFECT_15 = 15,
            EFFECT_16 = 16,
            EFFECT_17 = 17,
            EFFECT_18 = 18,
            EFFECT_20 = 20,
            EFFECT_21 = 21,
            EFFECT_22 = 22,
            EFFECT_23 = 23,
            EFFECT_24 = 24,
            EFFECT_25 = 25,
            EFFECT_26 = 26,
            EFFECT_27 = 27,
            EFFECT_28 = 28,
            EFFECT_29 = 29,
            EFFECT_30 = 30,
            EFFECT_31 = 31,
            EFFECT_32 = 32,
            EFFECT_33 = 33,
            EFFECT_34 = 34,
            EFFECT_35 = 35,
            EFFECT_36 = 36,
            EFFECT_37 = 37,
            EFFECT_38 = 38,
            EFFECT_39 = 39,
            EFFECT_40 = 40,
            EFFECT_41 = 41,
            EFFECT_42 = 42,
            EFFECT_43 = 43,
            EFFECT_44 = 44,
            EFFECT_45 = 45,
            EFFECT_46 = 46,
            EFFECT_47 = 47,
            EFFECT_48 = 48;
    /**
     * Holds int[6] records in the layout noted above renderEffects. Records are removed in place
     * during rendering when they finish or when their id or image can't be resolved.
     */
    public static Vector effects = new Vector();
    /**
     * Alternate tables used only by stages 39, 40 and 45. They keep their last values between
     * records, and only useCustomTables decides whether they are read.
     */
    static short[][] frameTable;
    static short[][] moduleTable;
    static short[][] sequenceTable;
    /**
     * Set for each record by the stage switch and cleared before the next record, so one record's
     * choice doesn't carry over to the next.
     */
    static boolean useCustomTables;

    public EffectRenderer(GameWorld game) {
        EffectRenderer.game = game;
    }

    // Each entry: {x, y, frame step, effect id, direction, depth}
    public static void renderEffects(Graphics g) {



        // The size is read again on each pass, and i is decremented after every removal, so the
        // element that shifts into slot i is still visited.
        for (int i = 0; i < effects.size(); i++) {
            int x3 = 0;
            int y3 = 0;
            int x4 = 0;
            int y4 = 0;
            int x5 = 0;
            int y5 = -1;
            int z5 = 0;
            int[] var = (int[]) effects.elementAt(i);
            // Finds the effect id's position in RecipeTable.effectIds. An id that isn't in that
            // table drops the record without drawing it.
            byte stage_index = GameWorld.indexOfByte((byte) var[3], RecipeTable.effectIds);
            if (stage_index == -1) {
                effects.removeElementAt(i);
                i--;
                continue;
            } else {
                switch (stage_index) {
                    // Stage 45 reuses the stage-40 tables. Every other stage skips the switch and
                    // leaves useCustomTables false.
                    case 39: {
                        frameTable = RecipeTable.effect39Frames;
                        moduleTable = RecipeTable.effect39Modules;
                        sequenceTable = RecipeTable.effect39Sequence;
                        useCustomTables = true;
                        break;
                    }
                    case 40: {
                        frameTable = RecipeTable.effect40Frames;
                        moduleTable = RecipeTable.effect40Modules;
                        sequenceTable = RecipeTable.effect40Sequence;
                        useCustomTables = true;
                        break;
                    }
                    case 45: {
                        frameTable = RecipeTable.effect40Frames;
                        moduleTable = RecipeTable.effect40Modules;
                        sequenceTable = RecipeTable.effect40Sequence;
                        useCustomTables = true;
                        break;
                    }
                }
                // Looks up the image by the name "eft" followed by the effect id, so id 23 gives
                // "eft23". If no image is found, the record is dropped and the flag the switch may
                // have just set is cleared.
                short ii = game.findEffectIndex(("eft") + var[3]);

                if (ii == -1) {
                    effects.removeElementAt(i);
                    i--;
                    useCustomTables = false;
                    continue;
                } else {
                    int i6 = var[5];
                    byte pic_index = 0;
                    byte same = 0;
                    short dx0 = 0;
                    short dpic3 = 0;
                    short dy = 0;
                    if (useCustomTables) {
                        // Reads the row for the current step. Column 0 is the frame, column 1 is
                        // the mirror flag, columns 3 and 4 are the x offsets for direction 0 and
                        // for other directions, and column 5 is the y offset. Every offset is
                        // negated.
                        pic_index = (byte) sequenceTable[var[2]][0];
                        // For effect id 23, the first four steps (0 to 3) show a random frame, 0
                        // or 1.
                        if (var[3] == 23 && var[2] <= 3) {
                            pic_index = (byte) game.randomInt(2);
                        }
                        // Direction 1 toggles the row's mirror bit with XOR, so a flag of 0
                        // becomes 1 and a flag of 1 becomes 0.
                        same = (byte) (var[4] == 1 ? sequenceTable[var[2]][1] ^ 1 : sequenceTable[var[2]][1]);
                        dx0 = (short) (sequenceTable[var[2]][3] * -1);
                        dpic3 = (short) (sequenceTable[var[2]][4] * -1);
                        dy = (short) (sequenceTable[var[2]][5] * -1);
                    } else {
                        pic_index = RecipeTable.sequences[stage_index][0][var[2]][0];
                        if (var[3] == 23 && var[2] <= 3) {
                            pic_index = (byte) game.randomInt(2);
                        }
                        same = (byte) (var[4] == 1 ? RecipeTable.sequences[stage_index][0][var[2]][1] ^ 1 : RecipeTable.sequences[stage_index][0][var[2]][1]);
                        // The negated value is cast back to byte, so a stored -128 stays -128
                        // instead of becoming 128.
                        dx0 = (short) (byte) (RecipeTable.sequences[stage_index][0][var[2]][3] * -1);
                        dpic3 = (short) (byte) (RecipeTable.sequences[stage_index][0][var[2]][4] * -1);
                        dy = (short) (byte) (RecipeTable.sequences[stage_index][0][var[2]][5] * -1);
                    }

                    // When the stage has no frame table, the draw uses the custom tables or the
                    // whole image.
                    if (RecipeTable.frames[stage_index] == null) {
                        if (useCustomTables) {
                            // Stage 39 draws a 240 by 320 rectangle at the camera position, at the
                            // record's depth plus 9000. Steps 2 and 5 pass 16777215 (0xFFFFFF) and
                            // step 6 passes 0x000000 with no frame. Every other step passes
                            // 0x000000 and also draws the frame at the camera position plus 120,
                            // 160 and the step's offsets.
                            if (stage_index == 39) {
                                if (var[2] == 2 || var[2] == 5) {
                                    Painter.drawRect((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16777215, i6 + 9000);

                                } else {
                                    if (var[2] == 6) {
                                        Painter.drawRect((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0x000000, i6 + 9000);
                                    } else {
                                        Painter.drawRect((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0x000000, i6 + 9000);
                                        Painter.drawFrame(ii, moduleTable, frameTable,
                                                StageMap.cameraX + 240 / 2 + (var[4] == 0 ? dx0 : dpic3), StageMap.cameraY + 320 / 2 + dy, pic_index,
                                                same == 0 ? false : true, i6 + 9000);
                                    }
                                }
                            } else {
                                Painter.drawFrame(ii, moduleTable, frameTable, var[0] + (var[4] == 0 ? dx0 : dpic3), var[1] + dy, pic_index,
                                        same == 0 ? false : true, i6);
                            }
                        } else {
                            // Stages without frames or custom tables draw the image whole, using
                            // the row's offset and mirror flag.
                            Painter.drawImage(ii, var[0] + (var[4] == 0 ? dx0 : dpic3), var[1] + dy, 36, same, i6);
                        }
                    } else {
                        // If the stage has frames but no modules, the step's frame entry is passed
                        // as a region of the image. If it has both, the frame is drawn from its
                        // modules.
                        if (RecipeTable.modules[stage_index] == null) {
                            Painter.drawImageRegion(ii, var[0] + (var[4] == 0 ? dx0 : dpic3), var[1] + dy,
                                    RecipeTable.frames[stage_index][pic_index], 36, same, i6);
                        } else {
                            Painter.drawFrame(ii, RecipeTable.modules[stage_index], RecipeTable.frames[stage_index],
                                    var[0] + (var[4] == 0 ? dx0 : dpic3), var[1] + dy, pic_index,
                                    same == 0 ? false : true, i6);
                        }
                    }
                    // The step advances after drawing, so the last step is still shown once before
                    // the record is removed.
                    var[2]++;

                    // The step count always comes from RecipeTable.sequences for the stage. For
                    // example, a sequence of 5 rows draws steps 0 to 4 and removes the record
                    // after step 4.
                    if (var[2] >= RecipeTable.sequences[stage_index][0].length) {

                        effects.removeElementAt(i);
                        i--;
                    }
                    useCustomTables = false;
                }
            }
        }
    }


    /**
     * Appends a record that starts at step 0. index is the effect id that renderEffects looks up
     * in RecipeTable.effectIds, and direction 1 toggles the mirror flag and uses the column-4 x
     * offset.
     */
    public static void addEffect(int x, int y, int index, int direction, int depth) {
        effects.addElement(new int[]{x, y, 0, index, direction, depth});

    }
}
