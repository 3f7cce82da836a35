/*
 * Draws a sprite tied to a Fighter owner, such as a held or dropped weapon. When owner.avatar is
 * set, its x and y are offsets from the owner, and its image is mirrored across the owner's width
 * by the owner's transform. setPlacement is the only way to choose a frame, and frame -1 hides the
 * sprite. startJump followed by repeated update calls moves it on a parabola, then holds it at its
 * start height in state 2, where paint blinks it. paintArrows and paintStripes draw effects driven
 * by the owner's hitCount and groundY.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerSprite
        extends AnimatedSprite
{

    boolean visible = true;

    Fighter owner = null;

    /**
     * 0 means idle, 1 means in a jump, driven by update, and 2 means landed, which makes paint
     * blink the sprite.
     */
    byte state = 0;

    int jumpVelocity = 30;

    int moveStep = 0;

    int stepSize = 10;

    int startY = 0;

    int barX = 0, barY = 0;

    boolean blinkOn = false;

    public static final PlayerSprite create(String entityName, Fighter player)
    {
        // setImage divides by frameWidth and frameHeight, so both must already be non-zero when
        // loadWeapon returns.
        PlayerSprite s = GameState.loadWeapon(new PlayerSprite(entityName, player));
        Image image = GameState.loadGraphic("/" + entityName + ".png");
        s.setImage(image);
        return s;
    }

    public PlayerSprite(String entityName, Fighter player)
    {
        super(entityName);
        owner = player;
    }

    final int getLeftX()
    {
        try
        { // frameIndex may be out of range for the current frames; fall back to 0
            if (owner.transform == 0)
            {
                return getScreenX() + frames[frameIndex][LEFT_INDEX];
            } else
            {
                // Mirrored by the owner's transform rather than the sprite's own, and only the
                // left offset is subtracted.
                return getScreenX() - frames[frameIndex][LEFT_INDEX];
            }
        }
        catch (Throwable tEx)
        {
            return 0;
        }
    }

    final int getTopY()
    {
        try
        { // frameIndex may be out of range for the current frames; fall back to 0
            return getY() + frames[frameIndex][TOP_INDEX];
        }
        catch (Throwable tEx)
        {
            return 0;
        }
    }

    public final int getBarColor()
    {
        // Each call picks one of two colors at random, so every line below may flicker on its own.
        int color = 0xFFD015;
        if (GameState.randomPercent() < 50)
        {
            color = 0xFF0000;
        }
        return color;
    }

    public final void paintArrows(Graphics g)
    {
        // The marker position is worked out once and cached while barX is non-zero, so it stays
        // put even if the sprite later moves.
        if (barX == 0)
        {
            if (owner.transform == 0)
            {
                barX = getScreenX() + frameWidth + 5;
                barY = getY();
            } else
            {
                barX = getScreenX() - frameWidth - 5;
                barY = getY();
            }
        }

        // Each hitCount level adds one side of a triangle. Level 1 runs from the bottom-left up to
        // two frame widths right, level 2 comes back down to one frame width right, and level 3
        // closes it. Each side is five lines nudged a pixel or two apart to look thick.
        if (owner.hitCount > 0)
        {
            g.setColor(getBarColor());
            g.drawLine(barX, barY + frameHeight, barX + frameWidth * 2, barY + frameHeight - 10);
            g.setColor(getBarColor());
            g.drawLine(barX + 1, barY + frameHeight, barX + frameWidth * 2, barY + frameHeight - 10);
            g.setColor(getBarColor());
            g.drawLine(barX + 2, barY + frameHeight + 2, barX + frameWidth * 2, barY + frameHeight - 11);
            g.setColor(getBarColor());
            g.drawLine(barX + 3, barY + frameHeight + 2, barX + frameWidth * 2, barY + frameHeight - 11);
            g.setColor(getBarColor());
            g.drawLine(barX + 4, barY + frameHeight + 4, barX + frameWidth * 2, barY + frameHeight - 12);
        }

        if (owner.hitCount > 1)
        {
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth * 2, barY + frameHeight - 10, barX + frameWidth, barY + frameHeight + 10);

            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth * 2 + 1, barY + frameHeight - 10, barX + frameWidth, barY + frameHeight + 10);
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth * 2 + 2, barY + frameHeight - 11, barX + frameWidth, barY + frameHeight + 11);
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth * 2 + 3, barY + frameHeight - 11, barX + frameWidth, barY + frameHeight + 11);
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth * 2 + 4, barY + frameHeight - 12, barX + frameWidth, barY + frameHeight + 12);
        }

        if (owner.hitCount > 2)
        {
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth, barY + frameHeight + 10, barX, barY + frameHeight);

            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth + 1, barY + frameHeight + 10, barX, barY + frameHeight);
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth + 2, barY + frameHeight + 11, barX + 2, barY + frameHeight + 2);
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth + 3, barY + frameHeight + 11, barX + 2, barY + frameHeight + 2);
            g.setColor(getBarColor());
            g.drawLine(barX + frameWidth + 4, barY + frameHeight + 12, barX + 4, barY + frameHeight + 4);
        }
    }

    public final void paintStripes(Graphics g)
    {
        // draw only while the sprite is above the fighter's ground line
        if (owner.groundY + owner.frameIds[owner.state][owner.animStep] > getY())
        {
            // Clamping to 0 keeps the stripes from starting above the screen. Each stripe reaches
            // groundY plus frameHeight.
            int startY = getY() + frameHeight;
            if (startY < 0)
            {
                startY = 0;
            }
            g.setColor(0xFFA21D);
            g.fillRect(getScreenX(), startY - 6, 1, owner.groundY - startY + frameHeight);

            g.setColor(0x42FF55);
            g.fillRect(getScreenX() + 3, startY - 2, 3, owner.groundY - startY + frameHeight);
            g.setColor(0xFFDD69);
            g.fillRect(getScreenX() + 8, startY + 4, 4, owner.groundY - startY + frameHeight);
            g.setColor(0x42FF55);
            g.fillRect(getScreenX() + 14, startY - 2, 3, owner.groundY - startY + frameHeight);
            g.setColor(0xFFA21D);
            g.fillRect(getScreenX() + 19, startY - 6, 1, owner.groundY - startY + frameHeight);
        }
    }

    public final void startJump()
    {
        state = 1;
        owner.jumpStartTick = 0;
        owner.airFrames = 0;
        // Stores the current result of getX and getY into x and y. When owner.avatar is set, this
        // turns owner-relative values into totals.
        x = getX();
        y = getY();
        jumpVelocity = 20;
        startY = y;
        // The sideways step follows the owner's facing: stepSize to the right when not mirrored,
        // otherwise to the left.
        if (owner.transform == 0)
        {
            moveStep = stepSize;
        } else
        {
            moveStep = -stepSize;
        }
    }

    public final void update()
    {
        switch (state)
        {
            case 1:
                long ticksInAir = owner.airFrames - owner.jumpStartTick;
                // Height is velocity times ticks minus ticks squared times frameRate over two. For
                // example, with velocity 20 and frameRate 4, tick 5 gives 100 - 50 = 50, and tick
                // 11 gives 220 - 242 = -22, which lands the sprite.
                int jumpHeight = (int) ((jumpVelocity * ticksInAir) - (ticksInAir * ticksInAir * FightScreen.frameRate / 2));
                if (jumpHeight < 0)
                {
                    y = startY;
                    state = 2;
                } else
                {
                    y = startY - jumpHeight;

                    //check screen bounds
                    if ((getScreenX() + moveStep < GameState.screenWidth) && (getScreenX() + moveStep > 0))
                    {
                        x += moveStep;
                    }

                }
                break;

            case 2:
                // Pins the sprite at the jump's start height for as long as it stays landed.
                y = startY;
                break;

            default:
                break;
        }
    }

    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }

        //clip to screen size
        g.setClip(0, 0, FightScreen.instance.getWidth(), FightScreen.instance.getHeight());

        int offsetX = cellOffsetX;
        if (owner.getTransform() != 0)
        {
            offsetX = image.getWidth() - cellOffsetX - frameWidth;
        }

        //clip to player size to not allow drawing outside of player size
        g.setClip(getScreenX(), getY(), frameWidth, frameHeight);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // In state 2, blinkOn flips on every paint, so the sprite shows on alternate frames.
        if (state == 2)
        {
            blinkOn = !blinkOn;
            if (blinkOn)
            {
                dg.drawImage(image, getX() - offsetX - FightScreen.instance.scrollX, getY()+FightScreen.instance.shaking, Graphics.TOP | Graphics.LEFT, owner.getTransform());
            }
            //clip back to screen size
            g.setClip(0, 0, FightScreen.instance.getWidth(), FightScreen.instance.getHeight());
        } else
        {
            dg.drawImage(image, getX() - offsetX - FightScreen.instance.scrollX, getY()+FightScreen.instance.shaking, Graphics.TOP | Graphics.LEFT, owner.getTransform());
            //clip back to screen size
            g.setClip(0, 0, FightScreen.instance.getWidth(), FightScreen.instance.getHeight());
        }
    }

    public final void paintSimple(Graphics g)
    {
        if (!visible)
        {
            return;
        }

        int offsetX = cellOffsetX;
        if (owner.getTransform() != 0)
        {
            offsetX = image.getWidth() - cellOffsetX - frameWidth;
        }

        //clip to player size to not allow drawing outside of player size
        g.setClip(getX(), getY(), frameWidth, frameHeight);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, getX() - offsetX, getY() - cellOffsetY, Graphics.TOP | Graphics.LEFT, owner.getTransform());
    }

    public final int getX()
    {
        int offset = 0;
        // Without an avatar, x is absolute. Otherwise x is an offset from the owner, reflected
        // across the owner's width when mirrored. With owner width 60, x 10 and frameWidth 20, the
        // result is the owner's x plus 30 rather than plus 10.
        if (owner.avatar == null)
        {
            offset = x;
        } else
        {
            if (owner.getTransform() == 0)
            {
                offset = owner.getX() + x;
            } else
            {
                offset = x - owner.frameWidth / 2;
                offset = owner.getX() + (x - offset * 2 - frameWidth);
            }
        }
        return offset;
    }

    /**
     * The middle of the sprite on screen, where the owner's tag is drawn over a dropped weapon.
     */
    public final int getCenterX()
    {
        return getScreenX() + frameWidth / 2;
    }

    public final int getY()
    {
        if (owner.avatar != null)
        {
            return owner.y + y;
        }
        return y;
    }

    public final void setFrame(int seq)
    {
        // Blocks the inherited one-argument call, so frames are chosen only through setPlacement,
        // which also sets the position and visibility.
        throw new RuntimeException("setFrame on object with one parameter not supported");
    }

    public final void setPlacement(int frame, int x, int y)
    {
        // Hiding leaves the position and frame as they were.
        if (frame == -1)
        {
            visible = false;
            return;
        } else
        {
            visible = true;
        }
        setPosX(x);
        setY(y);
        super.setFrame(frame);
    }

    public final void release()
    {
        // After this, paint and getX throw a NullPointerException because owner is null.
        owner = null;
        image = null;
        frames = null;
        name = null;
    }
}
