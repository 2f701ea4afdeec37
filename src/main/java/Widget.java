/**
 * Touchable on-screen element drawn from a sprite sheet frame or a bitmap, with an optional text
 * label. Drawing uses x, y, width and height, while touches are tested against a separate bounds
 * rectangle that the margin constructor can enlarge and moveTo keeps aligned. A touch goes press,
 * then hover while dragging, then release, which turns a press that ends inside the bounds into a
 * pending click; game code polls consumeClick to take it once. In centered mode the image holds
 * its states stacked vertically, and paint clips to one state and shifts the image up to pick it.
 */
final class Widget {

    public int x;

    public int y;

    public int width;

    /**
     * For bitmaps, one state's height: the image height divided by numStates.
     */
    private int   height;

    /**
     * Hit rectangle used by press, release and hover; it starts equal to the drawn rectangle.
     */
    private int   boundsX;

    private int   boundsY;

    private int   boundsW;

    private int   boundsH;

    private Bitmap image             = null;

    private boolean     centered          = false;

    private Font  labelFont         = null;

    private int   alignment          = Painter.ANCHOR_VCENTER | Painter.ANCHOR_HCENTER;

    private String text                = "";

    private int   textOffsetX        = 0;

    private int   textOffsetY        = 0;

    private int   paddingX           = 5;

    private int   paddingY           = 5;

    private SpriteSheet    spriteSheet       = null;

    private int   frame             = 0;

    /**
     * Frame drawn while pressed for non-centered sprites; -1 draws frame in every state.
     */
    private int   alternateFrame     = -1;

    /**
     * While not -1, centered sprite painting plays the sheet's animation instead of the still
     * frame.
     */
    private int   framePlaying       = -1;

    private boolean     enabled           = true;

    private boolean     visible           = true;

    private boolean     pressed           = false;
    private boolean     clicked           = false;
    private boolean     highlighted       = false;

    private Widget() {
    }

    public Widget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        this.updateBounds();
    }

    public Widget(SpriteSheet spriteSheet, int frame, int alternateFrame,
            int x, int y) {
        // setSprite fixes width and height first, so the later updateBounds gives bounds the
        // frame's size at the new position.
        this.setSprite(spriteSheet, frame);
        this.moveTo(x, y);
        this.updateBounds();

        this.alternateFrame = alternateFrame;
    }

    public Widget(SpriteSheet spriteSheet, int frame, int alternateFrame,
            int x, int y, int margin) {
        this.setSprite(spriteSheet, frame);
        this.moveTo(x, y);
        this.updateBounds();
        // Example: bounds (10, 20, 30, 30) with margin 4 become (6, 16, 38, 38), widening the
        // touch area on every side.
        this.setBounds(this.boundsX - margin, this.boundsY - margin,
                this.boundsW + (2 * margin), this.boundsH + (margin * 2));

        this.alternateFrame = alternateFrame;
    }

    public final void click() {
        clicked = true;
    }

    public final void setFrame(int frame, int alternateFrame) {
        this.frame = frame;
        this.alternateFrame = alternateFrame;
    }

    private void moveTo(int x, int y) {
        // Bounds sitting at the position jump to the new one; otherwise they shift by the same
        // delta, keeping a margin: x 10 with boundsX 6, moved to 50, gives boundsX 46.
        if (this.x == boundsX && this.y == boundsY) {
            boundsX = x;
            boundsY = y;
        } else {
            boundsX += x - this.x;
            boundsY += y - this.y;
        }

        this.x = x;
        this.y = y;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void setImage(Bitmap img, int numStates, boolean centered) {
        if (image != img) {
            image = img;
            width = img.getWidth();

            // numStates must be at least 1, as 0 throws ArithmeticException; setting the same
            // image again keeps the earlier sizes.
            height = (img.getHeight() / numStates);
            this.centered = centered;
        }
    }

    private void setSprite(SpriteSheet spriteSheet, int frame) {
        this.spriteSheet = spriteSheet;
        this.frame = frame;

        Point size = this.spriteSheet.getFrameSize(frame);
        width = size.x;
        height = size.y;
        centered = false;
    }

    private void updateBounds() {
        setBounds(x, y, width, height);
    }

    private void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsW = width;
        boundsH = height;
    }

    public final boolean consumeClick() {
        // A disabled widget leaves clicked set, so the click is reported once it is enabled again.
        if (!enabled) {
            return false;
        }

        if (clicked) {
            clicked = false;
            if (!enabled) {
                return false;
            }
            return true;
        }

        return false;
    }

    public final boolean isPressed() {
        if (pressed) {
            return true;
        }

        return false;
    }

    public final void paint(Painter painter) {
        if (!visible) {
            return;
        }

        if (spriteSheet != null) {
            if (centered) {
                int clipX = painter.getClipX();
                int clipY = painter.getClipY();
                int clipWidth = painter.getClipWidth();
                int clipHeight = painter.getClipHeight();
                // With the clip on one state's rectangle, drawing height pixels higher shows the
                // part of the frame below the first state.
                painter.setClip(x, y, width, height);
                
                if (pressed || highlighted) {
                    spriteSheet.drawFrame(painter, frame, x, y - height);
                } else {
                    if (framePlaying != -1) {
                        spriteSheet.drawAnimation(painter, x, y, 0);
                        spriteSheet.updateAnimation(0);
                        if (spriteSheet.isAnimationFinished()) {
                            framePlaying = -1;
                        }
                    } else {
                        spriteSheet.drawFrame(painter, frame, x, y);
                    }
                }
                // Restores the caller's clip so later drawing is not cut to this widget.
                painter.setClip(clipX, clipY, clipWidth, clipHeight);
            } else if (alternateFrame > -1) {
                spriteSheet.drawFrame(painter,pressed ? alternateFrame : frame, x, y);
            } else {
                spriteSheet.drawFrame(painter, frame, x, y);
            }
        } else if (image != null){
            if (centered) {
                int clipX = painter.getClipX();
                int clipY = painter.getClipY();
                int clipWidth = painter.getClipWidth();
                int clipHeight = painter.getClipHeight();
                painter.setClip(x, y, width, height);
                
                // Rows run normal, pressed, then disabled, at offsets 0, height and 2 × height.
                if (enabled) {
                    painter.drawImage(image, x, (pressed ? y - height : y), 0);
                } else {
                    painter.drawImage(image, x, y - (height * 2), 0);
                }
                painter.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                painter.drawImage(image, x, y, 0);
            }
        }

        if (text != "") 
        {
            int textX = 0;
            int textY = 0;
            if ((alignment & Painter.ANCHOR_HCENTER) != 0) 
            {
                // Example: x 20 and width 100 anchor centered text at 70; the label drops one
                // pixel while pressed and enabled.
                textX = x + (width >> 1);
            } 
            else if ((alignment & Painter.ANCHOR_LEFT) != 0) 
            {
                textX = x + paddingX;
            } 
            else if ((alignment & Painter.ANCHOR_RIGHT) != 0) 
            {
                textX = x + width - paddingX;
            }
            if ((alignment & Painter.ANCHOR_VCENTER) != 0) 
            {
                textY = y + (height >> 1);
            } 
            else if ((alignment & Painter.ANCHOR_TOP) != 0) 
            {
                textY = y + paddingY;
            } 
            else if ((alignment & Painter.ANCHOR_BOTTOM) != 0) 
            {
                textY = x + width - paddingY;
            }
            labelFont.drawText(painter, text, textX, textY + (pressed && enabled ? 1 : 0),
                alignment);
        }
    }

    public final void press(int touchX, int touchY) {
        if (!enabled)
            return;

        if (!visible)
            return;

        // Strict comparisons exclude the edges: bounds from 6 with width 38 accept x from 7 to 43.
        if (touchX > boundsX && touchX < boundsX + boundsW
                && touchY > boundsY && touchY < boundsY + boundsH) {
            pressed = true;
        }
    }

    public final void release(int touchX, int touchY) {
        if (!enabled)
            return;

        if (!visible)
            return;

        // Released inside widget
        if (touchX > boundsX && touchX < boundsX + boundsW
                && touchY > boundsY && touchY < boundsY + boundsH) {
            // A click needs a press that began on this widget and a release inside it; pressed is
            // cleared either way.
            if (pressed) {
                pressed = false;
                clicked = true;
            }
        }
        pressed = false;
    }

    public final void hover(int touchX, int touchY) {
        if (!enabled)
            return;

        if (touchX > boundsX && touchX < boundsX + boundsW
                && touchY > boundsY && touchY < boundsY + boundsH) {
            // Dragging out clears pressed so a later release gives no click; dragging back in sets
            // it again.
            pressed = true;
        } else {
            pressed = false;
        }
    }

    public final void clearClick() {
        clicked = false;
    }
}
