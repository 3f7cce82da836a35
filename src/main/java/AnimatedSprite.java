/*
 * Draws one cell of a sprite sheet at a world position, scrolled and shaken by the fight screen.
 * setImage derives the grid size from frameWidth and frameHeight, and setFrame turns a frame
 * number into that cell's pixel offset. The paint methods clip to one cell and shift the whole
 * sheet so the chosen cell lands on the sprite, mirroring the column when transform is non-zero.
 * frames holds per-frame box offsets read through the four static index fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{

    public Image image = null;

    /**
     * One row per frame number, read at LEFT_INDEX, TOP_INDEX, RIGHT_INDEX and BOTTOM_INDEX by the
     * edge getters.
     */
    short[][] frames = null;

    public int x = 0;

    public int y = 0;

    public int cellOffsetX = 0;

    public int cellOffsetY = 0;

    public int columns = 0;

    public int lastRow = 0;

    short frameWidth = 0, frameHeight = 0;

    protected int transform = 0;

    public String name = null;

    short animStep = 0;

    /**
     * Set by setFrame and used only to index frames, so it can outrun frames' length and trip the
     * getters' catch blocks.
     */
    int frameIndex = 0;

    int slot = 0;

    public static byte LEFT_INDEX = 0;

    public static byte TOP_INDEX = 1;

    public static byte RIGHT_INDEX = 2;

    public static byte BOTTOM_INDEX = 3;

    short[][] animations = null;

    boolean toggled = true;

    protected AnimatedSprite(String entityName)
    {
        name = entityName;
    }

    public final void setX(int inX)
    {
        x = inX;
    }

    public void setPosX(int inX)
    {
        x = inX;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public final void setY(int inY)
    {
        y = inY;
    }

    int getLeftX()
    {
        if (transform == 0)
        {
            return getScreenX() + frames[frameIndex][LEFT_INDEX];
        } else
        {
            // When mirrored, the box is measured from the other side. For example, with frameWidth
            // 40, left 5 and right 10, the left edge is screen x plus 25.
            return getScreenX() + frameWidth - frames[frameIndex][LEFT_INDEX] - frames[frameIndex][RIGHT_INDEX];
        }
    }

    int getTopY()
    {
        try
        { // frameIndex may be out of range for the current frames; fall back to 0
            return y + frames[frameIndex][TOP_INDEX];
        }
        catch (Throwable tEx)
        {
            return 0;
        }
    }

    final int getRightOffset()
    {
        try
        {
            return frames[frameIndex][RIGHT_INDEX];
        }
        catch (Throwable tEx)
        {
            return 0;
        }
    }

    final int getBottomOffset()
    {
        try
        {
            return frames[frameIndex][BOTTOM_INDEX];
        }
        catch (Throwable tEx)
        {
            return 0;
        }
    }

    public final void setTransform(int t)
    {
        transform = t;
    }

    public final int getTransform()
    {
        return transform;
    }

    public void setImage(Image im)
    {
        image = im;
        // frameWidth and frameHeight must be non-zero before this call, or the division throws. A
        // 120 by 80 sheet with 40 by 40 cells gives 3 columns and lastRow 1.
        columns = image.getWidth() / frameWidth;
        lastRow = image.getHeight() / frameHeight - 1;
    }

    public void setFrame(int seq)
    {
        frameIndex = seq;
        int row = 0;
        // With a single row, row stays 0 and col equals seq. With 3 columns, seq 4 gives row 1 and
        // col 1, so both offsets are one cell.
        if (lastRow > 0)
        {
            row = (seq / columns);
        }
        int col = 0;
        if (columns > 0)
        {
            col = (seq - row * columns);
        }
        cellOffsetY = row * frameHeight;
        cellOffsetX = col * frameWidth;
    }

    public final int getScreenX()
    {
        return (FightScreen.instance != null) ? (getX() - FightScreen.instance.scrollX) : getX();
    }

    public void paint(Graphics g)
    {
        // Mirrors the offset locally, so setFrame's value stays for the next paint. For example,
        // a 120-wide sheet with 40-wide cells turns 0 into 80.
        int offsetX = cellOffsetX;
        if (transform != 0)
        {
            offsetX = image.getWidth() - cellOffsetX - frameWidth;
        }
        // Clipping to one cell keeps the rest of the sheet hidden; shaking moves the clip and
        // the image together. FightScreen.instance must be non-null here.
        g.setClip(getScreenX(), y+FightScreen.instance.shaking, frameWidth, frameHeight);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, getX() - offsetX - FightScreen.instance.scrollX, y - cellOffsetY+FightScreen.instance.shaking, Graphics.TOP | Graphics.LEFT, transform);
        // Restores a full-screen clip so later drawing is not cut to this cell.
        g.setClip(0, 0, FightScreen.instance.getWidth(), FightScreen.instance.getHeight());
    }

    public final void paintToggled(Graphics g, int frame, int x, int y)
    {
        // toggled starts true, so the first call draws nothing and every second call draws.
        if (toggled)
        {
            toggled = false;
        } else
        {
            toggled = true;
        }
        if (toggled)
        {
            drawImage(g, frame, x, y);
        }
    }


    /**
     * Works out the cell from seq in local variables, leaving frameIndex and the cell offset
     * fields untouched. x and y are screen coordinates, not scrolled.
     */
    public final void drawImage(Graphics g, int seq, int x, int y)
    {
        int row = 0;
        int col = 0;
        if (lastRow > 0)
        {
            row = (seq / columns);
        }
        if (columns > 0)
        {
            col = (seq - row * columns);
        }
        int cellOffsetY = row * frameHeight;
        int cellOffsetX = col * frameWidth;
        if (transform != 0)
        {
            cellOffsetX = image.getWidth() - cellOffsetX - frameWidth;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Uses the fight screen's shake only when a fight screen exists. Either way, the clip is
        // reset afterwards to the full GameState screen size.
        if (FightScreen.instance != null)
        {
            g.setClip(x, y+FightScreen.instance.shaking, frameWidth, frameHeight);
            dg.drawImage(image, x - cellOffsetX, y - cellOffsetY+FightScreen.instance.shaking, Graphics.TOP | Graphics.LEFT, transform);
        } else
        {
            g.setClip(x, y, frameWidth, frameHeight);
            dg.drawImage(image, x - cellOffsetX, y - cellOffsetY, Graphics.TOP | Graphics.LEFT, transform);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Draws without scroll or shake and leaves the clip on the cell.
     */
    public void paintSimple(Graphics g)
    {
        int offsetX = cellOffsetX;
        if (transform != 0)
        {
            offsetX = image.getWidth() - cellOffsetX - frameWidth;
        }
        g.setClip(x, y, frameWidth, frameHeight);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, getX() - offsetX, y - cellOffsetY, Graphics.TOP | Graphics.LEFT, transform);
    }
}
