/*
 * Static menu widget with two modes that share one set of fields. setupSpin lays out sprite strips
 * around a rotating ring, and setupList lays out vertical text rows that each have several option
 * values. One setup call must run first. Then, each tick, handleInput moves the selection, cycles
 * a row's option or sets stopped on confirm, and draw renders the active mode. items holds, for
 * each row, indexes into Main.texts, and positions holds the chosen index into each row's array.
 * spinOffset and idleCounter drive the short animations that follow a move.
 */
package billiards;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

public class ReelWheel {
    static short baseX;
    static short baseY;
    static short cursorX;
    static short cursorY;
    static int spinTimer;
    /**
     * For each row, the index of the option shown, into that row's items array.
     */
    static byte[] positions;
    static byte count;
    static byte selected;
    /**
     * Set by the confirm key. handleInput ignores every key while it is set, until a setup call
     * clears it.
     */
    static boolean stopped;
    /**
     * True only for the tick in which a list row's option changed. Cleared at the start of each
     * handleInput.
     */
    static boolean moved;
    static boolean spinning;
    public static int frameCounter;
    public static int idleCounter;
    public static boolean dirty;

    static short captionX;
    static short captionY;
    static short captionWidth;
    static byte fontId;
    static byte normalColor;
    static byte selectedColor;
    static byte disabledColor;
    static boolean confirmCycles;
    static short[][] items;
    public static byte rowHeight;
    static byte visibleRows;
    /**
     * First list row drawn. When the list is longer than the window, it is kept in 0 to count -
     * visibleRows.
     */
    static int scrollTop;
    /**
     * Bit i lets row i be selected and drawn in the normal colours. The up and down keys skip rows
     * whose bit is clear.
     */
    static int enabledMask;
    static int totalHeight;
    static int halfHeight;
    static short[][] strips;
    /**
     * Angular offset in sine-table steps, 512 to a turn, added to every ring slot. A move sets it
     * and draw eases it back to zero.
     */
    static short spinOffset;
    /**
     * 512 divided by twice the item count. For example, 8 items give 512 / 16 = 32 steps.
     */
    static short shiftStep;
    static short radius;
    static short angle;

    static final short OFFSETS[][] = {
            { 0, -1, -2, -3, -4, -4, -4, -2, -1, 0, 1 },
            { -1, -2, -2, -1, 0, 1, 4, 4, 3, 2, 1 } };


    static {
        dirty = true;
    }

    private ReelWheel() { }

    public static void setupSpin(short[][] spinStrips, short[][] itemList, int startX, int startY, int orbitRadius, int startAngle, int startSelected, int captionXIn, int captionYIn, int captionWidthIn, int fontIndex, int normalColorIndex) {
        spinning = true;
        items = itemList;
        strips = spinStrips;
        baseX = (short)startX;
        baseY = (short)startY;
        radius = (short)orbitRadius;
        angle = (short)startAngle;
        selected = (byte)startSelected;
        captionX = (short)captionXIn;
        captionY = (short)captionYIn;
        captionWidth = (short)captionWidthIn;
        fontId = (byte)fontIndex;
        normalColor = (byte)normalColorIndex;
        count = (byte)strips.length;
        stopped = false;
        moved = false;
        spinOffset = 0;
        positions = new byte[count];
        // count must be nonzero, or this integer division throws.
        shiftStep = (short)(512 / (count * 2));

        for(int i = 0; i < count; ++i) {
            if (strips[i] != null) {
                positions[i] = 0;
            }
        }

    }

    public static void setupList(short[][] itemList, int startX, int startY, int rowSpacing, int selectedIn, int countIn, int visibleIn, int maskIn, int fontIn, int normalColorIn, int selectedColorIn, int disabledColorIn, boolean confirmCyclesIn) {
        spinning = false;
        strips = null;
        items = itemList;
        baseX = (short)startX;
        baseY = (short)startY;
        rowHeight = (byte)rowSpacing;
        count = (byte)countIn;
        selected = (byte)selectedIn;
        visibleRows = (byte)visibleIn;
        enabledMask = maskIn;
        scrollTop = 0;
        stopped = false;
        moved = false;
        fontId = (byte)fontIn;
        normalColor = (byte)normalColorIn;
        selectedColor = (byte)selectedColorIn;
        disabledColor = (byte)disabledColorIn;
        confirmCycles = confirmCyclesIn;
        // Computed for count + 1 rows. For example, 5 rows of 12 pixels give 72 and a half of 36.
        totalHeight = rowHeight * (count + 1);
        halfHeight = totalHeight / 2;
        positions = new byte[count];

        for(int i = 0; i < count; ++i) {
            if (itemList[i] != null) {
                positions[i] = 0;
            }
        }

        frameCounter = 0;
        dirty = true;
    }

    /**
     * Handles at most one key per call, checked in the order 4, 0, 1, 2, 3.
     */
    public static void handleInput() {
        moved = false;
        if (!stopped) {
            // The key codes 0 to 4 are used as given by Main.keyPressed.
            if (Main.keyPressed(4, true)) {
                if (!spinning) {
                    // In the list, this key cycles the option of the selected row when
                    // confirmCycles is on and it has more than one value; otherwise it confirms
                    // and stops input.
                    if (confirmCycles && items[selected].length != 1) {
                        // Adding the length before the modulo keeps the value non-negative. For
                        // example, 3 options at position 2 wrap to (3 + 2 + 1) % 3 = 0.
                        positions[selected] = (byte)((items[selected].length + positions[selected] + 1) % items[selected].length);
                        moved = true;
                    } else {
                        stopped = true;
                    }
                } else {
                    stopped = true;
                }
            } else if (Main.keyPressed(0, true)) {
                idleCounter = 0;
                if (spinning) {
                    // On the ring, this key advances the selection and starts spinOffset at plus
                    // one half slot, which draw eases back to zero.
                    selected = (byte)((count + selected + 1) % count);
                    spinOffset = shiftStep;
                } else {
                    // The loop always moves at least once and keeps going until it lands on an
                    // enabled row, so enabledMask must have a bit set for at least one of the
                    // count rows.
                    do {
                        // The window scrolls up before the selection leaves its top row, and wraps
                        // to the last window past the start. For example, with 10 rows and 4
                        // visible, scrollTop 0 becomes 6.
                        if (visibleRows < count && selected == scrollTop) {
                            --scrollTop;
                            if (scrollTop < 0) {
                                scrollTop = count - visibleRows;
                            }
                        }
                        selected = (byte)((count + selected - 1) % count);
                    } while((enabledMask & 1 << selected) == 0);
                }
            } else if (Main.keyPressed(1, true)) {
                idleCounter = 0;
                if (spinning) {
                    selected = (byte)((count + selected - 1) % count);
                    spinOffset = (short)(-shiftStep);
                } else {
                    do {
                        // Mirrors the up key: at the window's bottom row the window moves down one
                        // row, and wraps back to 0 past count - visibleRows.
                        if (visibleRows < count && selected == scrollTop + (visibleRows - 1)) {
                            ++scrollTop;
                            if (scrollTop > count - visibleRows) {
                                scrollTop = 0;
                            }
                        }
                        selected = (byte)((count + selected + 1) % count);
                    } while((enabledMask & 1 << selected) == 0);
                }
            } else if (Main.keyPressed(2, true)) {
                idleCounter = 0;
                if (!spinning) {
                    // The assignment inside the comparison stores the new position and compares it
                    // with the old one, so moved is set only for rows with more than one option.
                    if (positions[selected] != (positions[selected] = (byte)((items[selected].length + (positions[selected]) - 1) % items[selected].length))) {
                        moved = true;
                    }
                } else {
                    // On the ring, keys 2 and 3 turn it like keys 0 and 1, but they also start
                    // spinTimer at 3, which draw counts down once per frame.
                    selected = (byte)((count + selected + 1) % count);
                    spinOffset = (short)(512 / (count * 2));
                    spinTimer = 3;
                }
            } else if (Main.keyPressed(3, true)) {
                idleCounter = 0;
                if (!spinning) {
                    if (positions[selected] != (positions[selected] = (byte)((items[selected].length + (positions[selected]) + 1) % items[selected].length))) {
                        moved = true;
                    }
                } else {
                    selected = (byte)((count + selected - 1) % count);
                    spinOffset = (short)(-(512 / (count * 2)));
                    spinTimer = 3;
                }
            }
        }

    }

    /**
     * limit caps the number of list rows drawn. -1, or any value above count, leaves only the
     * visibleRows cap.
     */
    public static void draw(Graphics graphics, int limit) {
        ++frameCounter;
        ++idleCounter;

        // The spin offset decays toward zero by a quarter of itself plus one each frame, e.g. 64
        // goes to 47, then 35, never overshooting past zero.
        if (spinOffset != 0) {
            if (spinOffset > 0) {
                spinOffset = (short)(spinOffset - (1 + Math.abs(spinOffset / 4)));
            } else {
                spinOffset = (short)(spinOffset + (1 + Math.abs(spinOffset / 4)));
            }
        }
        if (spinning) {
            // The ring has one slot for each FlowController.menuItemSets entry, which may differ
            // from count. Slot idx sits 512 * idx / (2 * wheelSlots) steps around the ring, and
            // second-half slots get a further 256 steps.
            int wheelSlots = FlowController.menuItemSets.length;
            int slotsPerTurn = wheelSlots * 2;
            int halfSlots = wheelSlots / 2;

            int idx;
            int sinA;
            int cosA;
            int sinB;
            int cosB;
            int itemIdx;
            int stripFrame;
            for(idx = 0; idx < wheelSlots; ++idx) {
                if (halfSlots > idx) {
                    // Lookup into sinTable as a 512-entry sine table in 16.16 fixed point, where
                    // +128 is a quarter turn giving cosine; the result is shifted back to pixels.
                    cosA = radius * SpriteCache.sinTable[128 + (128 + spinOffset + 512 * idx / slotsPerTurn) % 512] >> 16;
                    sinA = radius * SpriteCache.sinTable[(128 + spinOffset + 512 * idx / slotsPerTurn) % 512] >> 16;
                } else {
                    cosA = radius * SpriteCache.sinTable[128 + (128 + spinOffset + 512 * (idx + wheelSlots * 1) / slotsPerTurn) % 512] >> 16;
                    sinA = radius * SpriteCache.sinTable[(128 + spinOffset + 512 * (idx + wheelSlots * 1) / slotsPerTurn) % 512] >> 16;
                }

                // Rotates each ring point by angle with the same table, reading sine at angle and
                // cosine at 128 + angle, and scales back by 16 bits.
                cosB = (cosA * SpriteCache.sinTable[128 + angle] + sinA * SpriteCache.sinTable[angle]) >> 16;
                sinB = (-cosA * SpriteCache.sinTable[angle] + sinA * SpriteCache.sinTable[128 + angle]) >> 16;
                // When there are more slots than items, slots past the middle show the item one
                // before (idx + selected) mod count.
                if (halfSlots < idx && wheelSlots > count) {
                    itemIdx = (idx + selected + count - 1) % count;
                } else {
                    itemIdx = (idx + selected + count) % count;
                }

                // Slot 0 always shows the selected item, and its screen point becomes the cursor
                // position.
                if (idx == 0) {
                    ReelWheel.cursorX = (short)(baseX + cosB);
                    ReelWheel.cursorY = (short)(baseY + sinB);
                }

                // The middle slot and its neighbours are not drawn, plus one more slot on low
                // resolution. For example, 8 slots skip 3, 4 and 5, and also 6 when Main.lowRes is
                // set.
                if (idx != halfSlots && idx != halfSlots + 1 && idx != halfSlots - 1 && (!Main.lowRes || idx != halfSlots + 2)) {
                    // Frame 0 of a strip marks the selected item, and frame 1 is used for the
                    // others.
                    stripFrame = selected == itemIdx ? 0 : 1;
                    SpriteCache.drawSprite(strips[itemIdx][stripFrame], baseX + cosB, baseY + sinB, 0, 0);
                }
            }

            // The upper sprite shows unless the offset is positive and the lower one unless it is
            // negative, so both show at rest.
            if (spinOffset <= 0) {
                SpriteCache.drawSprite(141, 80, baseY - 20, 0, 0);
            }

            if (spinOffset >= 0) {
                SpriteCache.drawSprite(142, 80, baseY + 20, 0, 0);
            }

            if (spinTimer > 0) {
                --spinTimer;
            }

            if (items != null) {
                SpriteCache.drawText(graphics, fontId, Main.texts[items[selected][positions[selected]]], captionX, captionY, 3);
            }
        } else {
            int rowLimit = limit;
            if (limit > count) {
                rowLimit = count;
            }

            int shownRows = Math.min(visibleRows, rowLimit == -1 ? count : rowLimit);
            // Centred on the selected row's screen y. For example, selected 5 with scrollTop 3 and
            // rowHeight 12 gives baseY + 24. The width is measured in font 1.
            drawBackdrop(graphics, baseY + (selected - scrollTop) * rowHeight, SpriteCache.measureText(1, Main.texts[items[selected][positions[selected]]]));

            for (int row = 0; row < shownRows; ++row) {
                int itemIdx = scrollTop + row;
                if (items[itemIdx] != null) {
                    int rowY = baseY + row * rowHeight;
                    // Disabled rows take disabledColor and the selected row blinks between
                    // selectedColor and normalColor every two ticks; fgColor picks the font
                    // image's palette frame.
                    byte fgColor = (enabledMask & 1 << itemIdx) == 0 ? disabledColor
                            : itemIdx == selected && (Main.frameCounter & 3) < 2 ? selectedColor : normalColor;
                    // The colour index is packed above the low byte of the flags passed to
                    // drawText.
                    SpriteCache.drawText(graphics, fontId, Main.texts[items[itemIdx][positions[itemIdx]]], baseX, rowY, 3 | fgColor << 8);
                }
            }

        }
        // Clearing dirty records that the current state has been drawn. Class loading and
        // setupList set it.
        dirty = false;
    }

    /**
     * Draws the highlight behind the selected list row. When baseX is 120, two gradient wedges and
     * two red lines slide in from the sides and a glint runs along the lines. For any other baseX
     * it draws one flat bar of row height across 240 pixels.
     */
    private static void drawBackdrop(Graphics graphics, int centerY, int width) {
        int barSpan = (240 - width) / 3;
        int inset = 40;
        byte barHeight = rowHeight;
        int halfRow = rowHeight / 2;
        int step = 8;
        // Chosen so the innermost band always reaches 255 - 8 - 1 = 246 red, whatever the row
        // height.
        int baseColor = 255 - (halfRow + 1) * step - 1;
        int shift = 0;
        // The slide-in distance follows idleCounter, which a key press resets. It is 240, 180, 120
        // and 60 pixels for idleCounter 0 to 3, -30 at 4, and 0 after that.
        if (idleCounter < 4) {
            shift = (4 - idleCounter) * 60;
        }
        if (idleCounter == 4) {
            shift = -30;
        }
        if (baseX == 120) {
            for (int band = 0; band < halfRow + 1; band++) {
                graphics.setColor(baseColor + band * step, band * 4, band * 4);
                graphics.fillRect(24 - band + halfRow - shift, centerY - halfRow + band - 1, inset - 24, 1);
                graphics.setColor(baseColor + band * step, band * 4, band * 4);
                graphics.fillRect(240 - inset + band - halfRow + shift, centerY + halfRow - band - 1, inset - 24, 1);
            }

            int lineLen = (240 - inset * 2);
            graphics.setColor(180, 0, 0);
            graphics.fillRect(24 - shift + barHeight, centerY - halfRow - 1, lineLen - barHeight, 1);
            graphics.fillRect(240 - lineLen - 24 + shift, centerY + halfRow - 1, lineLen - barHeight, 1);
            int seg = (lineLen - barHeight) / 4 - 1;
            // Repeats every 100 ticks. For idleCounter % 100 from 20 to 24 the glint moves
            // leftward along the lower line, and from 25 to 29 rightward along the upper one, seg
            // pixels at a time.
            int phase = (idleCounter % 100) - 20;
            if (phase >= 0 && phase < 5) {
                graphics.setColor(255, 100, 100);
                graphics.fillRect(216 + shift - halfRow - seg * phase - seg, centerY + halfRow - 1, seg, 1);
                graphics.setColor(16777215);
                graphics.fillRect(216 + shift - halfRow - seg * phase - seg + 1, centerY + halfRow - 1, seg / 2, 1);
            }
            if (phase >= 5 && phase < 10) {
                graphics.setColor(255, 100, 100);
                graphics.fillRect(24 - shift + halfRow + seg * (phase - 5), centerY - halfRow - 1, seg, 1);
                graphics.setColor(16777215);
                graphics.fillRect(24 - shift + halfRow + seg * (phase - 5) + seg / 2, centerY - halfRow - 1, seg / 2, 1);
            }
        } else {
            graphics.setColor(7434609);
            graphics.fillRect(0, centerY - halfRow - 1, 240, barHeight);
        }
    }

    /**
     * Sets a row's option directly, without the wrap or the moved flag that the keys apply.
     */
    public static void setPosition(int index, int position) {
        positions[index] = (byte)position;
    }

}
