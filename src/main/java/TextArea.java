/*
 * Holds a zero-terminated byte string, wraps it into lines against the object's width and draws it
 * glyph by glyph from a bitmap font, with optional multi-tap keypad editing. Most text changes,
 * from the setters through insertByte, setByte and deleteByte, end in layoutLines, which fills
 * lineStarts, lineWidths and lineCount. draw reads those to find where each line begins and how
 * far to shift it for alignment. handleEvent turns key bits into inserted or cycled characters at
 * cursorIndex, and update counts repeatTimer down to commit the pending character. Inherited
 * positions and sizes are fixed point with 12 fractional bits; line widths and offsets are whole
 * pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class TextArea extends GameObject {

    public AnimatedSprite font;
    /**
     * Zero-terminated; the array may be longer than textLength, and the byte after the last
     * character is kept at 0 by deleteByte.
     */
    public byte[] text;
    public int textLength;
    /**
     * Entry k is where line k + 1 begins, and the entry after the last break holds the text end,
     * so draw matches entry 0 to start the second line.
     */
    public short[] lineStarts;      // character index at which each line starts
    public short[] lineWidths;      // pixel widths of each line
    public short lineWidth;         // width of the last measured line when lineWidths is absent
    public int lineCount;
    /**
     * Scroll offsets in pixels, added to the text origin in draw but not to the background or
     * border.
     */
    public int offsetX;
    public int offsetY;
    public int letterSpacing;       // extra pixel spacing between characters
    public int cursorColor;
    /**
     * Ranges from 0 to textLength; while a multi-tap character is pending it points at that
     * character rather than past it.
     */
    public int cursorIndex;
    public int repeatTimer;
    /**
     * Key bit of the pending multi-tap character, or -1 when nothing is pending.
     */
    public int lastKey;
    /**
     * Position within the current key's charTable row of the character now shown.
     */
    public int repeatIndex;
    /**
     * Zero or less means no limit.
     */
    public int maxLength;
    public int alignment;           // 0=left, 1=center, 2=right
    public int verticalAlign;       // 0=top, 1=center, 2=bottom
    public int borderWidth;
    public int borderColor;
    /**
     * 0 disables the fill, so pure black cannot be used as a background colour.
     */
    public int backgroundColor;
    /**
     * Index of the loaded resource entry, or -1 when the text was set any other way.
     */
    public int resourceId = -1;

    /**
     * Sets white as the cursor colour and -1 as lastKey so no key counts as pending. Without
     * createLineArrays lineStarts stays null, so layout never records breaks and draw keeps all
     * text on one line.
     */
    public final void init(AnimatedSprite font, boolean createLineArrays) {
        this.font = font;
        this.cursorColor = 0xFFFFFF;
        this.lastKey = -1;
        this.flags |= 0x02;
        if (createLineArrays) {
            // 256 entries each, which bounds how many lines a layout can record.
            lineStarts = new short[0x100];
            lineWidths = new short[0x100];
        }
    }

    public TextArea() {
        // Uses the arena sprite of the application's shared instance as the font.
        init(AppNHL2007.instance.arena, false);
    }

    public TextArea(AnimatedSprite font) {
        init(font, false);
    }

    public TextArea(AnimatedSprite font, boolean createLineArrays) {
        init(font, createLineArrays);
    }

    public final void setTextResource(int resourceIndex) {
        if (resourceIndex == -1) {
            setText((byte[]) null, true);
        } else {
            // Reloading the same index is skipped, but the lines are still laid out again, for
            // example after a width change.
            if (resourceId != resourceIndex) {
                setText(AppNHL2007.loadResourceEntry(resourceIndex), true);
            }
            layoutLines();
        }
        // Recorded after setText, which resets resourceId to -1, so only this path remembers the
        // resource index.
        resourceId = resourceIndex;
    }

    public final void setText(byte[] cString, boolean formatText) {
        // A null string clears any current text; if there was no text, only resourceId changes.
        if (cString != null) {
            // Copy so the text can be edited in place
            text = AppNHL2007.cloneCString(cString);
            textLength = AppNHL2007.cStringLength(text);
            layoutLines();
        } else if (text != null) {
            text = null;
            textLength = 0;
        }
        resourceId = -1;
    }

    public final void setText(String str, boolean formatText) {
        setText(AppNHL2007.stringToBytes(str), true);
        resourceId = -1;
    }

    /**
     * With flag 0x40 set, digits 0 to 9 come from resource entries instead of formatted bytes: 7
     * loads entry 10. resourceId is still reset afterwards, so the same digit is reloaded next
     * time.
     */
    public final void setNumber(int num) {
        if ((flags & 0x40) != 0 && num < 10 && num >= 0) {
            setTextResource(num + 3);
        } else {
            setText(AppNHL2007.intToBytes(num), true);
        }
        resourceId = -1;
    }

    public final void setFixedPoint(int fixedVal, int decimalDigits) {
        if (decimalDigits <= 0) {
            // The arithmetic shift floors, so -1.5 (-6144) shows as -2, not -1.
            setNumber(fixedVal >> 12);
        } else {
            // Three digits keep fraction * 1000 below 4096000, well within int range.
            if (decimalDigits > 3) {
                decimalDigits = 3;
            }
            // The digits come from the magnitude, so a negative value keeps its fraction; the
            // sign goes before the integer part.
            int intPart = AppNHL2007.absValue(fixedVal) >> 12;
            byte[] sign = fixedVal < 0 ? AppNHL2007.stringToBytes("-") : null;
            // Extract fractional part and convert to e.g. 3 decimals
            fixedVal = AppNHL2007.absValue(fixedVal) - (intPart << 12);
            int decMult = AppNHL2007.powerInt(10, decimalDigits);
            // Truncates rather than rounds. For -1.5 with two digits: magnitude 6144, intPart 1,
            // fraction 2048, 2048 * 100 / 4096 = 50, giving "-1.50". For 205 with two digits the
            // fraction gives 5.
            fixedVal = (fixedVal * decMult) / 4096;
            byte[] decArray = AppNHL2007.newByteArray(decimalDigits);
            int len = AppNHL2007.cStringLength(decArray);
            while (len < decimalDigits) {
                decArray[len++] = '0';
            }
            decArray[len] = 0;
            byte[] decStr = AppNHL2007.intToBytes(fixedVal);
            len = 0;
            while (decStr[len] != 0) len++;
            // Right-align the digits so leading zeros are kept
            int pad = decimalDigits - len;
            for (int i = 0; i < len; i++) {
                decArray[pad + i] = decStr[i];
            }
            // For the 5 above, pad is 1 and the digits become "05", so the text reads "0.05".
            for (int i = 0; i < pad; i++) {
                decArray[i] = '0';
            }
            byte[] dot = AppNHL2007.newByteArray(2);
            dot[0] = '.';
            dot[1] = 0;
            // Because the sign is kept apart from intPart, a value between -1 and 0 still shows as
            // "-0.xx".
            decStr = AppNHL2007.concatCStrings(sign, AppNHL2007.intToBytes(intPart), true);
            decStr = AppNHL2007.concatCStrings(decStr, dot, true);
            decStr = AppNHL2007.concatCStrings(decStr, decArray, true);
            setText(decStr, true);
        }
        resourceId = -1;
    }

    public final boolean hasLineWidths() {
        return lineWidths != null;
    }

    public final void insertByte(int index, byte b) {
        if (text != null) {
            // Out-of-range indexes are clamped to 0..textLength, so an index past the end appends.
            if (index < 0) index = 0;
            if (index > textLength) index = textLength;
            // Grows to exactly textLength + 1 bytes when full; otherwise the tail shifts right in
            // place, starting from the end so no byte is overwritten before it moves.
            if (textLength + 1 > text.length) {
                byte[] newArray = AppNHL2007.newByteArray(textLength + 1);
                if (index > 0) {
                    System.arraycopy(text, 0, newArray, 0, index);
                }
                newArray[index] = b;
                if (index < textLength) {
                    System.arraycopy(text, index, newArray, index + 1, textLength - index);
                }
                text = newArray;
            } else {
                for (int i = textLength - 1; i >= index; i--) {
                    text[i + 1] = text[i];
                }
                text[index] = b;
            }
            textLength++;
        } else {
            // Inserting into absent text creates a one-byte text whatever the index.
            text = AppNHL2007.newByteArray(1);
            textLength = 1;
            text[0] = b;
        }
        layoutLines();
        resourceId = -1;
    }

    public final void setByte(int index, byte b) {
        if (text != null) {
            if (index < 0) index = 0;
            // Clamps to the last character; with empty text the index becomes -1 and nothing is
            // written.
            if (index >= textLength) index = textLength - 1;
            if (index >= 0) {
                text[index] = b;
                layoutLines();
            }
        }
    }

    public final void deleteByte(int index) {
        if (text != null) {
            // One character or fewer clears the whole text whatever the index.
            if (textLength <= 1) {
                textLength = 0;
                text[0] = 0;
            } else {
                if (index < 0) index = 0;
                if (index >= textLength) index = textLength - 1;
                int i;
                for (i = index + 1; i < textLength; i++) {
                    text[i - 1] = text[i];
                }
                // Zeroes the byte freed at the end so the string stays terminated.
                text[i - 1] = 0;
                textLength--;
            }
            layoutLines();
        }
        resourceId = -1;
    }

    public final void setFont(AnimatedSprite font) {
        this.font = font;
        layoutLines();
    }

    public final void setPosition(int x, int y) {
        offsetX = x;
        // Flag 0x200 snaps y to whole lines of font height + 1 pixels. Java's % keeps the sign of
        // y, so both branches round toward zero: with a line of 10, 23 becomes 20 and -23 becomes
        // -20.
        if ((flags & 0x200) != 0) {
            int lineHeight = (font.height >> 12) + 1;
            int offset = y % lineHeight;
            if (y < 0) {
                y -= offset;
            } else {
                y -= offset;
            }
        }
        offsetY = y;
    }

    public final void setBorder(int width, int color) {
        borderWidth = width;
        borderColor = color;
        // Flag 0x100 makes draw paint the border.
        flags |= 0x100;
    }

    /**
     * Lets an area built without line arrays turn on multi-line wrapping later; arrays that
     * already exist are kept.
     */
    public final void allocateArrays() {
        if (lineStarts == null) {
            lineStarts = new short[0x100];
        }
        if (lineWidths == null) {
            lineWidths = new short[0x100];
        }
        layoutLines();
    }

    public final void layoutLines() {
        int lastSpaceIdx = -1;
        short x = 0;
        // Reset first, so an early return leaves lineCount at 0 and draw shows no line breaks.
        lineCount = 0;

        if (font != null && text != null) {
            // Too narrow to lay out
            if (width < (4 << 12)) return;
            int len = textLength;
            if (len == 0) return;

            short spacing = (short) (font.originX + letterSpacing);
            // The boundary includes one spacing because the last glyph's trailing gap does not
            // count toward the width.
            short wrapBoundary = (short) ((width >> 12) + spacing);
            short spaceCharWidth = (short) font.originY;
            int lineIdx = 0;

            if (lineWidths != null) {
                lineWidths[0] = 0;
            } else {
                lineWidth = 0;
            }

            int charIdx;
            for (charIdx = 0; charIdx < len; charIdx++) {
                short col = (short) (text[charIdx] & 0xFF);
                // Maps 0xA9 to glyph slot 0x5E, matching the same mapping in draw.
                if (col == 0xA9) col = 0x5E;  // Copyright sign to '^'

                if (col == 32) {  // Space
                    // The width up to just before this space is stored now, so it becomes the
                    // line's width if a later character overflows.
                    lastSpaceIdx = charIdx;
                    if (lineWidths != null) {
                        lineWidths[lineIdx] = (short) (x - spacing);
                        if (lineWidths[lineIdx] < 0) lineWidths[lineIdx] = 0;
                    } else {
                        lineWidth = (short) (x - spacing);
                        if (lineWidth < 0) lineWidth = 0;
                    }
                    x += spaceCharWidth + spacing;
                } else if (col == 124) {  // Pipe - force line break
                    lastSpaceIdx = charIdx;
                    if (lineWidths != null) {
                        lineWidths[lineIdx] = (short) (x - spacing);
                        if (lineWidths[lineIdx] < 0) lineWidths[lineIdx] = 0;
                    } else {
                        lineWidth = (short) (x - spacing);
                        if (lineWidth < 0) lineWidth = 0;
                    }
                    // Setting x to the boundary forces the overflow step below to break right
                    // after the pipe.
                    x = wrapBoundary;
                } else {
                    x += font.getXOffset(col, 0) + spacing;
                }

                if (x >= wrapBoundary) {
                    // Line overflow - find break point
                    if (lastSpaceIdx == -1) {
                        // No break point yet - skip to the end of this word
                        for (lastSpaceIdx = charIdx; lastSpaceIdx < len && text[lastSpaceIdx] != 32 && text[lastSpaceIdx] != 124; lastSpaceIdx++) {
                        }
                        lastSpaceIdx--;
                    } else {
                        if (lineStarts != null) {
                            // Without lineStarts, lineIdx stays 0, so every width overwrites entry
                            // 0 and lineCount ends at 1.
                            lineStarts[lineIdx++] = (short) (lastSpaceIdx + 1);
                        }
                        x = 0;
                    }
                    // Resumes right after the break point, so characters already counted past it
                    // are measured again on the new line.
                    charIdx = lastSpaceIdx;
                    lastSpaceIdx = -1;
                }
            }

            // Store final line
            if (lineWidths != null) {
                lineWidths[lineIdx] = (short) (x - spacing);
                if (lineWidths[lineIdx] < 0) lineWidths[lineIdx] = 0;
            } else {
                lineWidth = (short) (x - spacing);
                if (lineWidth < 0) lineWidth = 0;
            }
            if (lineStarts != null) {
                // After the loop charIdx equals textLength, so the last entry marks the end of the
                // text.
                lineStarts[lineIdx] = (short) charIdx;
            }
            lineCount = lineIdx + 1;
        }
    }

    /**
     * Unlike layoutLines, this breaks only at pipes, with no word wrap. It then resizes the object
     * to fit: the widest line, and lineCount lines plus a 1-pixel gap between each pair.
     */
    public final void measureLines() {
        int maxWidth = 0;
        int lineIdx = 0;

        if (font != null && text != null) {
            int len = textLength;
            // Empty text returns before lineCount or the size are touched.
            if (len == 0) return;

            int spacing = font.originX + letterSpacing;
            byte spaceWidth = font.originY;
            int x = 0;
            int charIdx;

            for (charIdx = 0; charIdx < len; charIdx++) {
                if (text[charIdx] == 32) {
                    x += spaceWidth + spacing;
                } else if (text[charIdx] == 124) {
                    if (maxWidth < x - spacing) {
                        maxWidth = x - spacing;
                    }
                    if (lineWidths != null) {
                        // Indexed by line number; lineIdx counts lines here, not characters.
                        lineWidths[lineIdx] = (short) (x - spacing);
                        if (lineWidths[lineIdx] < 0) lineWidths[lineIdx] = 0;
                    } else {
                        lineWidth = (short) (x - spacing);
                        if (lineWidth < 0) lineWidth = 0;
                    }
                    if (lineStarts != null) {
                        lineStarts[lineIdx++] = (short) (charIdx + 1);
                    }
                    x = 0;
                } else {
                    x += font.getXOffset(text[charIdx] & 0xFF, 0) + spacing;
                }
            }

            int finalMax = AppNHL2007.maxInt(maxWidth, x - spacing);

            if (lineWidths != null) {
                lineWidths[lineIdx] = (short) (x - spacing);
                if (lineWidths[lineIdx] < 0) lineWidths[lineIdx] = 0;
            } else {
                lineWidth = (short) (x - spacing);
                if (lineWidth < 0) lineWidth = 0;
            }
            if (lineStarts != null) {
                lineStarts[lineIdx] = (short) charIdx;
            }
            lineCount = lineIdx + 1;

            int lineHeight = font.getYOffset('J', 0);  // 'J' char height
            // Shift binds more loosely than +, so the whole pixel height is shifted: 3 lines of 10
            // pixels give (30 + 2) << 12.
            setSize(finalMax << 12, lineCount * lineHeight + lineCount - 1 << 12, 0);
        }
    }

    public final boolean handleEvent(GameObject sender, int eventId, Object data, int param) {
        if (eventId != 98765432 && eventId == 4) {
            // Key event - handle text input
            if ((flags & 0x80) != 0) {
                AppNHL2007 app = AppNHL2007.instance;
                byte[] key = null;
                int keyLen = 0;

                // param is a key bit; each digit-key bit picks one row of charTable, holding the
                // characters that key cycles through.
                switch (param) {
                    case 0x008:
                        key = app.charTable[3];
                        break;
                    case 0x010:
                        key = app.charTable[4];
                        break;
                    case 0x020:
                        key = app.charTable[5];
                        break;
                    case 0x040:
                        key = app.charTable[6];
                        break;
                    case 0x080:
                        key = app.charTable[7];
                        break;
                    case 0x100:
                        key = app.charTable[8];
                        break;
                    case 0x200:
                        key = app.charTable[9];
                        break;
                    case 0x002:
                        key = app.charTable[1];
                        break;
                    case 0x001:
                        key = app.charTable[0];
                        break;
                    case 0x004:
                        key = app.charTable[2];
                        break;
                    case 0x2000:  // Cursor left
                        // Moving the cursor drops the multi-tap state without advancing, so a
                        // pending character is kept where it is.
                        setCursorIndex(cursorIndex - 1);
                        lastKey = -1;
                        repeatIndex = 0;
                        repeatTimer = 0;
                        break;
                    case 0x4000:  // Cursor right
                        setCursorIndex(cursorIndex + 1);
                        lastKey = -1;
                        repeatIndex = 0;
                        repeatTimer = 0;
                        break;
                    case 0x20000:  // Delete before cursor
                    case 0x40000:
                        // A pending character is committed first, so the delete below removes it.
                        // With "ab" and a pending 'b' at 1, the cursor goes to 2, then back to 1,
                        // deleting 'b'.
                        if (repeatTimer > 0) {
                            cursorIndex++;
                            lastKey = -1;
                            repeatIndex = 0;
                            repeatTimer = 0;
                        }
                        if (cursorIndex > 0) {
                            cursorIndex--;
                            deleteByte(cursorIndex);
                        }
                        break;
                }

                // Calculate available characters for this key; a full text still cycles its pending
                // character.
                if (key != null && (maxLength <= 0 || textLength < maxLength || lastKey == param)) {
                    keyLen = key.length;
                }

                if (keyLen > 0) {
                    // A character key was pressed
                    if (lastKey != param) {
                        // New key - insert first character
                        if (maxLength <= 0 || textLength < maxLength) {
                            // A pending character from another key is committed by moving past it
                            // before the new one is inserted.
                            if (lastKey != -1) {
                                setCursorIndex(cursorIndex + 1);
                            }
                            lastKey = param;
                            repeatIndex = 0;
                            // The cursor stays on the inserted character so further presses of the
                            // same key can replace it.
                            insertByte(cursorIndex, key[repeatIndex]);
                        }
                    } else {
                        // Same key again - cycle through characters
                        repeatIndex++;
                        // Wraps around the row: on a row "abc", presses show a, b, c, then a
                        // again.
                        if (repeatIndex >= keyLen) {
                            repeatIndex = 0;
                        }
                        setByte(cursorIndex, key[repeatIndex]);
                    }
                    // update counts this down by dt and commits the character when it runs out.
                    repeatTimer = 2000;  // multi-tap timeout
                } else {
                    // No character key - commit the pending character
                    if (lastKey != -1) {
                        cursorIndex++;
                    }
                    lastKey = -1;
                    repeatIndex = 0;
                    repeatTimer = 0;
                }
            }
        }
        // Every event is still passed on to the base class, whether or not it was handled.
        return super.handleEvent(sender, eventId, data, param);
    }

    public final void update(int dt) {
        // Update repeat timer for multi-tap
        if (repeatTimer > 0) {
            repeatTimer -= dt;
            if (repeatTimer <= 0) {
                // On timeout the pending character is committed by moving the cursor past it.
                cursorIndex++;
                lastKey = -1;
                repeatIndex = 0;
                repeatTimer = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        if (font == null) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int spacing = font.originX + letterSpacing;

        byte[] fontData = font.data;
        byte[] pieceXArr = font.pieceX[0];
        byte[] pieceYArr = font.pieceY[0];

        if (fontData != null && pieceXArr != null && pieceYArr != null) {
            // Fixed-point position and size become pixels; a layer's position is added so the box
            // is drawn in screen coordinates.
            int x = posX >> 12;
            int y = posY >> 12;
            int w = width >> 12;
            int h = height >> 12;

            if (layer != null) {
                x += layer.posX >> 12;
                y += layer.posY >> 12;
            }

            // Set clip with padding for cursor
            g.clipRect(x - 5, y, w + 20, h);

            // Draw background
            if (backgroundColor != 0) {
                g.setColor(backgroundColor);
                g.fillRect(x, y, w, h);
            }

            // Draw border
            if ((flags & 0x100) != 0) {
                g.setColor(borderColor);
                g.fillRect(x, y, w, borderWidth);  // Top
                // All four strips lie inside the box, so the border covers the edge of the
                // background instead of enlarging it.
                g.fillRect(x + w - borderWidth, y, borderWidth, h);  // Right
                g.fillRect(x, y + h - borderWidth, w, borderWidth);  // Bottom
                g.fillRect(x, y, borderWidth, h);  // Left
            }

            int lineHeight = font.getYOffset('J', 0);
            int cursorX = x;
            // Text rows are drawn from a baseline one lineHeight below their top, so the cursor
            // runs from the baseline up.
            int cursorY = y + lineHeight;

            if (textLength == 0) {
                // Empty - just draw cursor
                if ((flags & 0x80) != 0) {
                    g.setColor(cursorColor);
                    g.drawLine(cursorX, cursorY, cursorX, cursorY - lineHeight);
                    // Empty text forces the cursor back to 0.
                    cursorIndex = 0;
                }
                // The caller's clip is restored on both exits from the drawing branch.
                g.setClip(clipX, clipY, clipW, clipH);
                return;
            }

            int totalHeight = lineCount * lineHeight + lineCount - 1;

            // Vertical alignment
            if (verticalAlign == 1) {
                // Centre example: a 40-pixel box and 21 pixels of text move y down by 9.
                y += (h - totalHeight) >> 1;
            } else if (verticalAlign == 2) {
                y += h - totalHeight;
            }

            int pos = x + offsetX;  // X with offset for text rendering
            int renderY = y + offsetY;
            int lineOffset = 0;
            int lineIdx = 0;
            byte spaceWidth = font.originY;

            // Calculate initial x alignment offset
            if (alignment == 1) {
                // Center
                if (lineWidths != null) {
                    // lineWidths[0] holds the first line's width; without lineWidths the single
                    // lineWidth is used for every line.
                    lineOffset = (w >> 1) - (lineWidths[0] >> 1);
                } else {
                    lineOffset = (w >> 1) - (lineWidth >> 1);
                }
            } else if (alignment == 2) {
                // Right
                if (lineWidths != null) {
                    lineOffset = w - lineWidths[0];
                } else {
                    lineOffset = w - lineWidth;
                }
            }

            y = renderY + lineHeight;  // Move to baseline

            int i;
            for (i = 0; i < textLength; i++) {
                // Check for line break
                if (lineStarts != null && i == lineStarts[lineIdx]) {
                    lineOffset = 0;
                    lineIdx++;
                    y += lineHeight + 1;

                    // Recalculate alignment for new line
                    if (alignment == 1) {
                        if (lineWidths != null) {
                            lineOffset = (w >> 1) - (lineWidths[lineIdx] >> 1);
                        } else {
                            lineOffset = (w >> 1) - (lineWidth >> 1);
                        }
                    } else if (alignment == 2) {
                        if (lineWidths != null) {
                            lineOffset = w - lineWidths[lineIdx];
                        } else {
                            lineOffset = w - lineWidth;
                        }
                    }
                }

                int col = text[i] & 0xFF;
                if (col == 0xA9) col = 0x5E;  // Copyright to '^'

                int glyphX = pos + lineOffset;

                if (col == 32) {
                    // Space
                    lineOffset += spaceWidth + spacing;
                } else if (col == 124) {
                    // Pipe - skip but don't advance (line break handled above)
                } else {
                    // Regular character
                    int drawX = glyphX - pieceXArr[col];
                    // Per-character piece offsets are subtracted from the pen position and
                    // baseline to place the glyph's top-left corner.
                    int drawY = y - pieceYArr[col];
                    lineOffset += font.getXOffset(col, 0) + spacing;

                    // Get glyph reference and draw
                    int glyphIdx = (fontData[font.imageIndexOffset + (col * 2)] & 0xFF) << 8 |
                                  (fontData[font.imageIndexOffset + (col * 2) + 1] & 0xFF);

                    javax.microedition.lcdui.Image glyph = font.frames[glyphIdx];
                    // In MIDP an anchor of 0 is treated as TOP | LEFT.
                    g.drawImage(glyph, drawX, drawY, 0);
                }

                // Remember cursor position if at this character
                if ((flags & 0x80) != 0 && cursorIndex == i) {
                    cursorX = glyphX;
                    if (cursorIndex > 0) {
                        // Moves the bar into the gap before the glyph, except on the first
                        // character where the gap would fall outside the box.
                        cursorX--;
                    }
                    cursorY = y;
                }
            }

            // Draw cursor, at end if past the last character
            if ((flags & 0x80) != 0) {
                // After the loop i equals textLength, so a cursor at the end sits just after the
                // last glyph on the last line.
                if (cursorIndex >= i) {
                    cursorX = pos + lineOffset - 1;
                    cursorY = y;
                }
                g.setColor(cursorColor);
                g.drawLine(cursorX, cursorY, cursorX, cursorY - lineHeight);
            }

            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Clamps to 0..textLength, where textLength means after the last character; with no text it is
     * always 0.
     */
    public final void setCursorIndex(int index) {
        cursorIndex = index;
        if (cursorIndex < 0) {
            cursorIndex = 0;
        } else {
            int maxIndex = (text != null) ? textLength : 0;
            if (cursorIndex > maxIndex) {
                cursorIndex = maxIndex;
            }
        }
    }
}
