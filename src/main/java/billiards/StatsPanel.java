/*
 * Modal panel that shows the player's money, best score and six PoolGame stats in a framed box.
 * arrange sizes the box to twelve dialog-font rows, centred vertically with a 10-pixel side
 * margin. render draws the frame, the title, two labelled values and the six stats, using the
 * bounds from arrange. The fire key calls stopGame on the owning VenueScreen.
 */
package billiards;

import javax.microedition.lcdui.Graphics;

class StatsPanel extends Screen {
    private final VenueScreen venue;
    private int[][] cells;

    StatsPanel(VenueScreen venue) {
        this.venue = venue;
        this.cells = new int[4][2];
    }

    public void arrange() {
        short rowHeight = Scene.dialogFont.getHeight();
        int rowCount = 12;
        int margin = 10;
        this.bounds.x = (short)margin;
        // For example, a 320-pixel-high screen with 14-pixel rows gives a 168-pixel box at y 76. A
        // 240-pixel width gives a box width of 220.
        this.bounds.y = (short)((BaseCanvas.screenHeight - rowCount * rowHeight) / 2);
        this.bounds.width = (short)(BaseCanvas.screenWidth - margin * 2);
        this.bounds.height = (short)(rowCount * rowHeight);
    }

    public void refresh() {
    }

    public void onExit() {
    }

    private void drawFrame(Graphics graphics) {
        // The clip is widened to twice the screen size only while SpriteSheet.clipDirty is set,
        // and the flag is then cleared.
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        graphics.setColor(3293555);
        // Filled in one colour, then outlined in white one pixel outside the box.
        graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        graphics.setColor(16777215);
        graphics.drawRect(this.bounds.x - 1, this.bounds.y - 1, this.bounds.width + 2, this.bounds.height + 2);
    }

    public void render(Graphics graphics) {
        short rowHeight = Scene.dialogFont.getHeight();
        drawFrame(graphics);
        // Draws the title.
        VenueScreen.drawCentered(graphics, PoolGame.font, new StringBuffer().append("").append(Localizer.getString(154)).append("").toString(), (BaseCanvas.screenWidth >> 1), this.bounds.y + (rowHeight / 2));

        String value;
        // Draws the row labels
        int textX = this.bounds.x + 4;
        int valueX = this.bounds.x + this.bounds.width / 2;
        // Rows start under the title, one title-font height plus 4 pixels below the box top.
        int textY = this.bounds.y + PoolGame.font.getHeight() + 4;
        for(int row = 0; row < 2; ++row) {
            Scene.textFont.drawString(graphics, VenueScreen.getRowLabel(row), textX, textY + rowHeight * row, this.bounds);

            switch(row) {
                case 0:
                    value = new StringBuffer().append("$").append(GameState.getMoney()).toString();
                    break;
                case 1:
                    value = VenueScreen.formatValue(GameState.bestScore);
                    break;
                default:
                    value = "?";
            }

            // Draws the values / amounts
            Scene.textFont.drawString(graphics, value, valueX, textY + rowHeight * row, this.bounds);
        }

        // Leaves one blank row after the two value rows, and moves the stat values to four fifths
        // of the box width.
        textY = textY + rowHeight * 3;
        valueX = this.bounds.x + (this.bounds.width / 5) * 4;
        for(int row = 0; row < 6; ++row) {
            int statValue = PoolGame.getStat(2, row);
            boolean isPercent = false;
            // Rows 1 and 3 show their value as a share of rows 0 and 2. For example, 7 of 20 gives
            // 7 * 100 / 20 = 35%, and a zero or negative total shows 0%.
            if (row == 3 || row == 1) {
                int total = PoolGame.getStat(2, row == 3 ? 2 : 0);
                if (total > 0) {
                    // share of the related total, in percent
                    statValue = statValue * 100 / total;
                } else {
                    statValue = 0;
                }

                isPercent = true;
            }
            // Draws the stat names
            Scene.textFont.drawString(graphics, PoolGame.getStatLabel(row), textX, textY + rowHeight * row, this.bounds);
            // Adds % if needed
            Scene.textFont.drawString(graphics, new StringBuffer().append("").append(statValue).append(isPercent ? "%" : "").toString(), valueX, textY + rowHeight * row, this.bounds);
        }

    }

    /**
     * Consumes only the fire bit and ignores digit. Returning false leaves every other key to the
     * caller.
     */
    public boolean handleKey(int keys, int digit) {
        if ((keys & BaseCanvas.KEY_FIRE) != 0) {
            this.venue.stopGame();
            return true;
        }

        return false;
    }
}
