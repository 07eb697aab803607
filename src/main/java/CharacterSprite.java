/*
 * Animates one character from a one-row sprite strip standing on the owner's ground line, and
 * scripts its special moves. load builds the strip, and setIdle or setAttack choose the run length
 * and start frame. advanceFrame is then called each tick, either stepping a plain run or handing a
 * looping move to updateState. That script keeps its place in subState and counter, writes shared
 * fields on the owner, and returns true when the move is over.
 */
import javax.microedition.lcdui.Graphics;

public class CharacterSprite {
    private Main midlet;
    private GameScreen2 canvas;
    private GameScreen owner;
    public SpriteSheet spriteSet = null;
    private int baseFrame = 0;
    private int frameCount = 0;
    private int initialFrameCount = 0;
    private int frameIndex = 0;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int subState = 0;
    public int counter = 0;
    public String animName;
    public int animLength = 0;

    public CharacterSprite(Main mainMIDlet, GameScreen gameScreen) {
        this.midlet = mainMIDlet;
        this.canvas = mainMIDlet.gameScreen;
        this.owner = gameScreen;
    }

    /**
     * The strip holds startFrame + numFrames + extraFrames cells, so 0, 4 and 3 give 7 cells; the
     * cells after the regular run are the ones the moves jump to.
     */
    public void load(String animationName, int startFrame, int numFrames, int extraFrames) {
        this.animName = animationName;
        this.frameCount = numFrames;
        this.initialFrameCount = numFrames;
        this.baseFrame = startFrame;
        this.spriteSet = this.midlet.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/" + animationName + "_set.png", this.baseFrame + numFrames + extraFrames, 1, SpriteSheet.TRANSFORM_NONE);
        this.width = this.spriteSet.cellWidth;
        this.height = this.spriteSet.cellHeight;
        // Puts the sprite's bottom edge on the ground line.
        this.y = this.owner.groundLine - this.height;
    }

    public void unload() {
        this.spriteSet = null;
    }

    /**
     * cameraX turns world x into screen x; the vertical position comes from groundLine and the
     * cell height on each draw, not from y.
     */
    public void draw(Graphics g, int cameraX) {
        if (this.spriteSet != null) {
            this.width = this.spriteSet.cellWidth;
            this.spriteSet.drawFrame(g, this.x - cameraX, this.owner.groundLine - this.spriteSet.cellHeight, this.frameIndex, 0, 0);
        }
    }

    /**
     * currentIndex 3 starts at frame 2, 2 starts at frame 1, and every other value starts at frame
     * 0.
     */
    public void resetFrame() {
        this.frameIndex = 0;
        if (this.owner.currentIndex == 3) {
            this.frameIndex = 2;
        }
        if (this.owner.currentIndex == 2) {
            this.frameIndex = 1;
        }
    }

    public void setIdle() {
        this.animLength = this.frameCount;
        this.frameIndex = 1;
        if (this.owner.currentIndex == 3 || this.owner.currentIndex == 2) {
            this.frameIndex = 0;
        }
    }

    public void setAttack() {
        this.animLength = this.initialFrameCount;
        // For a currentIndex other than 0, 4 and 5, the frame jumps to the first cell after the
        // regular run.
        if (this.owner.currentIndex != 5 && this.owner.currentIndex != 0 && this.owner.currentIndex != 4) {
            this.frameIndex = this.baseFrame + this.frameCount;
        }
        // Clearing both restarts the updateState script from its first step.
        this.counter = 0;
        this.subState = 0;
    }

    /**
     * Without loop, the frame steps up and holds on baseFrame + animLength - 1: with 0 and 4,
     * frames go 1, 2, 3, then 4 is clamped back to 3 and true is returned.
     */
    public boolean advanceFrame(boolean loop, int state) {
        if (loop) {
            return updateState(state);
        }
        this.frameIndex++;
        if (this.frameIndex >= this.baseFrame + this.animLength) {
            this.frameIndex = (this.baseFrame + this.animLength) - 1;
            return true;
        }
        return false;
    }

    // runs one step of the special move for the given character; true when it has finished
    public boolean updateState(int state) {
        // In state 0, steps 0, 2 and 3 wait on counter grown by frameDelta, while step 1 counts
        // calls.
        if (state == 0) {
            if (this.subState == 0) {
                this.counter += this.owner.frameDelta;
                if (this.counter >= 512) {
                    this.frameIndex = this.baseFrame + this.animLength;
                    this.subState++;
                    this.owner.chocVisible = true;
                    this.owner.chocX = this.x - 5;
                    this.owner.chocY = this.y + 5;
                    this.counter = 0;
                }
            } else if (this.subState == 1) {
                // The overlay drifts 2 pixels up and left per call for 9 calls, then hides as the
                // thrower's hasStatus is set.
                this.owner.chocX -= 2;
                this.owner.chocY -= 2;
                this.counter++;
                if (this.counter == 9) {
                    this.subState++;
                    this.owner.thrower.hasStatus = true;
                    this.owner.chocVisible = false;
                    this.counter = 0;
                }
            } else if (this.subState == 2) {
                this.counter += this.owner.frameDelta;
                if (this.counter >= 1280) {
                    this.owner.thrower.hasStatus = false;
                    this.owner.thrower.setReversed(true);
                    this.subState++;
                    this.counter = 0;
                }
            } else if (this.subState == 3) {
                this.counter += this.owner.frameDelta;
                if (this.counter >= 1280) {
                    this.owner.thrower.setReversed(false);
                    return true;
                }
            }
            return false;
        }
        // State 5 first slides monkeyX right 4 pixels a call and snaps it to scrollOffset: from 90
        // toward 100 it goes 94, 98, then 102, which is clamped to 100.
        if (state == 5) {
            if (this.owner.monkeyX < this.owner.scrollOffset) {
                this.owner.monkeyX += 4;
                if (this.owner.monkeyX >= this.owner.scrollOffset) {
                    this.owner.monkeyX = this.owner.scrollOffset;
                    this.frameIndex = this.baseFrame + this.animLength;
                    this.midlet.playSound(16);
                }
                return false;
            }
            if (this.subState == 0) {
                this.frameIndex++;
                if (this.frameIndex > this.baseFrame + this.animLength + this.initialFrameCount) {
                    this.frameIndex = this.baseFrame + this.animLength;
                }
                this.x += 8;
                // Leaves this step once the sprite's screen x, x minus scrollOffset, passes the
                // screen width.
                if (this.x - this.owner.scrollOffset > this.midlet.screenWidth) {
                    this.subState = 1;
                }
                return false;
            }
            if (this.subState == 1) {
                this.x = this.owner.scrollOffset + this.midlet.screenWidth + 100;
                this.owner.showBubble = true;
                this.owner.statusText = this.midlet.flyOverlay;
                this.counter += this.owner.frameDelta;
                if (this.counter >= 1280) {
                    return true;
                }
                return false;
            }
        } else {
            if (state == 2) {
                // State 2 acts only on frame 3: each time counter reaches 512, it shows the hit
                // bubble unless one is already shown, and otherwise steps to frame 4, which the
                // next call reports as the end.
                if (this.frameIndex == 3) {
                    this.counter += this.owner.frameDelta;
                    if (this.counter >= 512) {
                        if (!this.owner.showBubble) {
                            this.owner.showBubble = true;
                            this.owner.statusText = this.midlet.hitOverlay;
                        } else {
                            this.frameIndex++;
                        }
                        this.counter = 0;
                        return false;
                    }
                } else if (this.frameIndex == 4) {
                    return true;
                }
                return false;
            }
            if (state != 3) {
                if (state == 4) {
                    this.frameIndex = this.baseFrame + this.frameCount;
                    this.owner.wavesVisible = true;
                    this.owner.wavesX = this.x + 16;
                    this.owner.wavesY = this.y - 16;
                    return true;
                }
                // Other states step the frame up to baseFrame + animLength + initialFrameCount and
                // return true once held there.
                this.frameIndex++;
                if (this.frameIndex > this.baseFrame + this.animLength + this.initialFrameCount) {
                    this.frameIndex = this.baseFrame + this.animLength + this.initialFrameCount;
                    return true;
                }
                return false;
            }
            this.counter += this.owner.frameDelta;
            if (this.subState == 0) {
                // When the time is up, the thrower is released with a last 8-pixel push, and the
                // bubble and label overlays are placed from the starburst sizes.
                if (this.counter >= 9472) {
                    this.counter = 0;
                    this.frameIndex = 0;
                    this.subState = 1;
                    this.owner.bubbleX = this.owner.thrower.posX - this.owner.starburstLarge.cellWidth / 4;
                    this.owner.bubbleY = this.owner.thrower.posY + this.owner.thrower.getHeight() - this.owner.starburstLarge.cellHeight / 2 - 5;
                    this.owner.labelX = this.x - this.owner.scrollOffset + this.width / 2 - this.owner.starburstSmall.cellWidth / 2;
                    this.owner.labelY = this.owner.thrower.posY - 2;
                    this.owner.thrower.carriedByStewie = false;
                    this.owner.thrower.posX += 8;
                    this.owner.thrower.fixedX = this.owner.thrower.toFixed(this.owner.thrower.posX);
                    this.owner.score += this.owner.thrower.posX - this.owner.thrower.prevX;
                    this.owner.thrower.prevX = this.owner.thrower.posX;
                    this.owner.updateCamera();
                    return false;
                }
                // Before 9472 units, frames alternate between 2 and 3 while the sprite and the
                // thrower move right 8 pixels together.
                this.frameIndex++;
                if (this.frameIndex > 3) {
                    this.frameIndex = 2;
                }
                this.x += 8;
                this.owner.thrower.posX += 8;
                this.owner.thrower.fixedX = this.owner.thrower.toFixed(this.owner.thrower.posX);
                // score gains the thrower's move since prevX, and prevX then catches up so that
                // move is not counted again.
                this.owner.score += this.owner.thrower.posX - this.owner.thrower.prevX;
                this.owner.thrower.prevX = this.owner.thrower.posX;
                this.owner.travelled += 8;
                this.owner.updateCamera();
                return false;
            }
            if (this.subState == 1) {
                // From frame 0, the first call shows frame 1; the second reaches 2, is clamped
                // back to 1, and ends the move.
                this.frameIndex++;
                if (this.frameIndex > 1) {
                    this.frameIndex = 1;
                    return true;
                }
                return false;
            }
        }
        return false;
    }
}
