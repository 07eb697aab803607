/*
 * Simulates and draws the launched player character: update advances a fixed-point position under
 * drag and gravity, bounces it off the world's ground line and stops it when a bounce is too weak,
 * while the draw methods render the sprite, status bursts or an off-screen arrow. Speed is held
 * twice, as velX and velY in fixed units and as powerX and powerY in the 0-to-maximum power range;
 * pickups and boosts change power and then rebuild velocity through applyPowerToVelocity, and
 * update feeds velocity back into power. The chasing and message modes replace physics with
 * scripted rightward movement timed by animTimer. That one timer also times the bonus and the
 * boost animation, and setBonus, setChasing, setReversed, showMessage and reset all zero it.
 * loadSprites must run before anything draws, updates or measures an active player.
 */
import javax.microedition.lcdui.Graphics;

public class Player2 {
   /**
    * Accumulates powerX, at least 30, on each physics step; the run frame advances when it reaches
    * 500 / scaleX.
    */
   public int frameCounter;
   public int tickSpeed;
   public int posX;
   public int posY;
   /**
    * Horizontal power, clamped to maxPowerX; after syncing from velocity it is always a multiple
    * of 10.
    */
   public int powerX;
   // position and velocity are kept in fixed point, see fixedShift
   public int fixedX;
   public int velX;
   public int powerY;
   public int fixedY;
   public int velY;
   private GameScreen2 context;
   /**
    * 16 fractional bits: one pixel is 65536 fixed units, so a step of 1000000 moves about 15
    * pixels.
    */
   private int fixedShift = 16;
   /**
    * Pixel position before the last move; checkHit sweeps from here to the current position to
    * catch fast passes.
    */
   public int prevX;
   public int prevY;
   /**
    * Added to velY on every normal physics step; 57000 units is just under 0.87 pixels per step
    * per step.
    */
   private int gravity = 57000;
   /**
    * Taken off velX each step, about 0.03 pixels.
    */
   private int drag = 2000;
   public boolean active;
   private Main game;
   private GameScreen world;
   public SpriteSheet currentSprite;
   public SpriteSheet normalSprite;
   public SpriteSheet jumpSprite;
   /**
    * Defaults only; the constructor replaces them with the game object's values.
    */
   public int maxPowerX = 600;
   public int maxPowerY = 600;
   public int scaleX = 1;
   public int scaleY = 1;
   public boolean diving;
   public boolean chasing;
   public int chasePhase;
   public boolean showingMessage;
   public boolean hasBonus;
   public int frame;
   public int frameRow;
   /**
    * Shared timer: bonus expiry, the boost frame flip, the chase phases and the ending script all
    * read it, so changing modes restarts it.
    */
   private int animTimer;
   public int messageX;
   public int messageY;
   public boolean boosting = false;
   public boolean carriedByStewie = false;
   public boolean hasStatus;
   public boolean reversed;
   public String message;
   public boolean centered;
   private boolean handled;
   public boolean forceFinish;
   private SpriteSheet arrowSprite;

   /**
    * Enters the boost pose: jump sheet frame 2, and with boosting set, drawWithOffset then
    * alternates frames 2 and 3.
    */
   public void reset() {
      this.centered = false;
      this.currentSprite = this.jumpSprite;
      this.frame = 2;
      this.frameRow = 0;
      this.boosting = true;
      this.animTimer = 0;
   }

   public Player2(Main main, GameScreen level) {
      this.game = main;
      this.context = main.gameScreen;
      this.world = level;
      this.maxPowerX = main.maxPowerX;
      this.maxPowerY = main.maxPowerY;
      // With maxPowerX 600, scaleX = 600 / 60 = 10 and boost(10) adds 100 power; with 1200, scaleX
      // is 5 and the same boost adds 200, keeping amounts proportional to the maximum. maxPowerX /
      // 10 must lie between 1 and 600 or a division by the scale fails.
      this.scaleX = 600 / (this.maxPowerX / 10);
      this.scaleY = 600 / (this.maxPowerY / 10);
      this.active = false;
      this.frame = 0;
      this.frameRow = 0;
      this.frameCounter = 0;
      this.handled = false;
      this.diving = false;
      this.centered = false;
   }

   /**
    * normalSprite is a 6-by-2 grid whose six columns match the run cycle in update, jumpSprite a
    * 4-by-2 grid; row 1 is drawn as the bonus overlay and as the chase and reversed pose.
    */
   public void loadSprites() {
      this.normalSprite = this.game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/peter_set1.png", 6, 2, SpriteSheet.TRANSFORM_NONE);
      this.jumpSprite = this.game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/peter_set2.png", 4, 2, SpriteSheet.TRANSFORM_NONE);
      this.currentSprite = this.normalSprite;
      this.arrowSprite = this.game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_arrow.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
   }

   /**
    * Drops the sheets so their images can be collected; an active player must not be drawn,
    * updated or measured until loadSprites runs again.
    */
   public void releaseSprites() {
      this.normalSprite = null;
      this.jumpSprite = null;
      this.currentSprite = null;
      this.arrowSprite = null;
   }

   /**
    * Draws in world space shifted by scrollX, choosing one look in priority order: the ending
    * message cloud, the centred landing burst, the sprite itself, or the bonus status burst. The
    * boost frame flip happens here, so that animation runs at draw rate rather than update rate.
    */
   public void drawWithOffset(Graphics graphics, int scrollX) {
      if(this.active) {
         // Drawn while any part of the sprite is below the top edge; a 40-pixel sprite at posY -39
         // still counts.
         if(this.posY + this.currentSprite.cellHeight > 0) {
            if(this.showingMessage) {
               // Six cloud cells placed around the starburst form the message cloud, with 10 extra
               // pixels on the right-hand cells.
               this.world.cloudSprite.drawFrame(graphics, this.messageX - this.world.cloudSprite.cellWidth / 2, this.messageY, 0, 0, 0);
               this.world.cloudSprite.drawFrame(graphics, this.messageX, this.messageY - this.world.cloudSprite.cellHeight / 2, 0, 0, 0);
               this.world.cloudSprite.drawFrame(graphics, this.messageX + this.world.cloudSprite.cellWidth / 2 + 10, this.messageY - this.world.cloudSprite.cellHeight / 2, 0, 0, 0);
               this.world.cloudSprite.drawFrame(graphics, this.messageX + this.world.cloudSprite.cellWidth + 10, this.messageY, 0, 0, 0);
               this.world.cloudSprite.drawFrame(graphics, this.messageX, this.messageY + this.world.cloudSprite.cellHeight / 2, 0, 0, 0);
               this.world.cloudSprite.drawFrame(graphics, this.messageX + this.world.cloudSprite.cellWidth / 2 + 10, this.messageY + this.world.cloudSprite.cellHeight / 2, 0, 0, 0);
               this.world.starburstLarge.drawFrame(graphics, this.messageX, this.messageY, 0, 0, 0);
               // Centres the text in the burst: left edge plus half the burst width minus half the
               // text width.
               int textX = this.messageX + this.world.starburstLarge.cellWidth / 2 - this.game.textWidth(this.message, 0) / 2;
               int textY = this.messageY + this.world.starburstLarge.cellHeight / 2 - this.game.fontHeight(0) / 2;
               this.game.drawText(this.message, textX, textY, 0, false);
            } else if(this.centered) {
               // Centred on screen whatever posX is; the text x reduces to half the screen width
               // minus half the text width.
               this.world.starburstLarge.drawFrame(graphics, this.game.screenWidth / 2 - this.world.starburstLarge.cellWidth / 2, this.posY, 0, 0, 0);
               int textX = this.game.screenWidth / 2 - this.world.starburstLarge.cellWidth / 2 + this.world.starburstLarge.cellWidth / 2 - this.game.textWidth(this.message, 0) / 2;
               int textY = this.posY + this.world.starburstLarge.cellHeight / 2 - this.game.fontHeight(0) / 2;
               this.game.drawText(this.message, textX, textY, 0, false);
            } else if(!this.hasStatus) {
               this.currentSprite.drawFrame(graphics, this.posX - scrollX, this.posY, this.frame, this.frameRow, 0);
               // The bonus overlay is row 1 at the same frame, or frame 1 of row 0 while diving.
               if(this.hasBonus) {
                  if(this.diving) {
                     this.currentSprite.drawFrame(graphics, this.posX - scrollX, this.posY, 1, 0, 0);
                  } else {
                     this.currentSprite.drawFrame(graphics, this.posX - scrollX, this.posY, this.frame, 1, 0);
                  }
               }

               if(this.boosting || this.reversed) {
                  this.animTimer += this.world.frameDelta;
                  // Flips between frames 2 and 3 each time the accumulated frame deltas pass 256,
                  // then counts again from zero.
                  if(this.animTimer > 256) {
                     this.animTimer = 0;
                     if(this.frame == 2) {
                        this.frame = 3;
                     } else {
                        this.frame = 2;
                     }
                  }
               }
            } else {
               // Uses the world's scrollOffset rather than scrollX and sits 4 pixels above posY,
               // centred over the sprite's width.
               this.world.starburstLarge.drawFrame(graphics, this.posX - this.world.scrollOffset + this.getWidth() / 2 - this.world.starburstLarge.cellWidth / 2, this.posY - 4, 0, 0, 0);
               int textX = this.posX - this.world.scrollOffset + this.getWidth() / 2 - this.world.starburstLarge.cellWidth / 2 + this.world.starburstLarge.cellWidth / 2 - this.game.textWidth(this.game.msgBonusStatus, 0) / 2;
               int textY = this.posY + this.world.starburstLarge.cellHeight / 2 - this.game.fontHeight(0) / 2 - 4;
               this.game.drawText(this.game.msgBonusStatus, textX, textY, 0, false);
            }

            this.handled = false;
         } else {
            // player is above the top of the screen: show the arrow instead
            this.arrowSprite.drawFrame(graphics, this.game.screenWidth / 2 - this.arrowSprite.cellWidth / 2, this.game.screenHeight / 2 - this.arrowSprite.cellHeight / 2 - 20, 0, 0, 0);
         }
      }

   }

   /**
    * Draws the sprite and any bonus overlay mid-screen whatever posX and posY are; subtraction
    * binds tighter than >>, so drawX is (screenWidth - width) / 2.
    */
   public void drawCentered(Graphics graphics) {
      if(this.active) {
         int drawX = this.game.screenWidth - this.getWidth() >> 1;
         int drawY = this.game.screenHeight - this.getHeight() >> 1;
         this.currentSprite.drawFrame(graphics, drawX, drawY, this.frame, this.frameRow, 0);
         if(this.hasBonus) {
            if(this.diving) {
               this.currentSprite.drawFrame(graphics, drawX, drawY, 1, 0, 0);
            } else {
               this.currentSprite.drawFrame(graphics, drawX, drawY, this.frame, 1, 0);
            }
         }
      }

   }

   /**
    * One step. Chasing and message modes take over entirely; otherwise drag, movement, ground
    * bounce, run animation, power sync and bonus timeout run in that order.
    */
   public void update() {
      if(this.active) {
         if(this.chasing) {
            this.updateChase();
         } else if(this.showingMessage) {
            this.updateEnding();
         } else {
            // Drag only slows rightward motion and stops at zero, so velX never turns negative
            // here.
            this.velX -= this.drag;
            if(this.velX < 0) {
               this.velX = 0;
            }

            if(this.diving) {
               // A dive moves on a fixed slant of about 30.5 pixels right and 15.3 down per step
               // and ignores gravity; velX is pinned so powerX reads the dive speed.
               this.fixedX += 2000000;
               this.fixedY += 1000000;
               this.velX = 2000000;
               this.syncPowerFromVelocity();
            } else {
               // Position moves by the old velocity before gravity is added, so the first step
               // after a launch uses the launch speed unchanged.
               this.fixedX += this.velX;
               this.fixedY += this.velY;
               this.velY += this.gravity;
            }

            // Saved before the new pixel values are computed so checkHit can sweep the step just
            // taken.
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX = this.toPixels(this.fixedX);
            this.posY = this.toPixels(this.fixedY);
            // Contact counts only while falling or diving, so a bounce that starts with the sprite
            // still on the line is not caught again.
            if(this.currentSprite.cellHeight + this.posY >= this.world.groundLine && (this.velY > 0 || this.diving)) {
               this.posY = this.world.groundLine - this.currentSprite.cellHeight;
               if(this.diving) {
                  // Ending a dive rebuilds velocity from stored power and keeps 60% of the upward
                  // speed: powerY 300 gives velY -2780160, negated, cut by 40% to 1668096 and
                  // negated back, which syncs to powerY 180.
                  this.setDiving(false);
                  this.applyPowerToVelocity();
                  this.velY = -this.velY;
                  this.velY -= 10 * this.velY / 25;
                  this.velY = -this.velY;
                  this.syncVerticalPower();
               } else if(this.hasBonus) {
                  // Both speeds grow by 20%, dividing by 100 first so values under 100 add
                  // nothing, and the bounce leaves faster than it landed.
                  this.velX += this.velX / 100 * 20;
                  this.velY += this.velY / 100 * 20;
                  this.velY = -this.velY;
                  this.syncVerticalPower();
               } else {
                  // A plain bounce keeps 60% of the fall speed and reverses it: velY 1000000
                  // becomes -600000.
                  this.velY -= 10 * this.velY / 25;
                  this.velY = -this.velY;
                  this.syncVerticalPower();
               }

               // The bounce goes on while velX exceeds 100000 (about 1.5 pixels per step) or the
               // upward speed exceeds 500000 (about 7.6 pixels), unless forceFinish demands a
               // stop.
               if((this.velX > 100000 || this.velY < -500000) && !this.forceFinish) {
                  this.game.playSound(1);
               } else {
                  // Otherwise the run ends: the world stops the player and the landing message is
                  // drawn centred.
                  this.world.stopPlayer();
                  this.centered = true;
                  this.message = this.game.msgLanded;
                  if(this.currentSprite.cellHeight + this.posY >= this.world.groundLine) {
                     // Level state 12 is entered and the method returns before the run animation
                     // and power sync below.
                     this.game.level.setState(12);
                     this.velX = 0;
                     return;
                  }

                  this.game.playSound(8);
               }
            }

            if(!this.diving) {
               // Run frames speed up with power: powerX 600 with threshold 50 advances every step,
               // while below 30 the minimum of 30 still advances every second step.
               if(this.powerX < 30) {
                  this.frameCounter += 30;
               } else {
                  this.frameCounter += this.powerX;
               }

               if(this.frameCounter >= 500 / this.scaleX) {
                  this.frameCounter = 0;
                  ++this.frame;
                  // Six frames per row, matching normalSprite's six columns.
                  if(this.frame >= 6) {
                     this.frame = 0;
                  }
               }
            }

            // Brings powerX back in line with velX after drag and bounce; powerY is only resynced
            // at bounces.
            this.syncPowerFromVelocity();
            if(this.hasBonus) {
               this.animTimer += this.world.frameDelta;
               // The bonus ends once its accumulated frame deltas pass 86016.
               if(this.animTimer > 86016) {
                  this.setBonus(false);
               }
            }
         }
      }

   }

   /**
    * Sets pixel, previous and fixed position together, so a jump leaves no swept path for checkHit
    * and the next update continues from the new spot.
    */
   public void setX(int x) {
      this.posX = x;
      this.prevX = x;
      this.fixedX = this.toFixed(this.posX);
   }

   public void setY(int y) {
      this.posY = y;
      this.prevY = y;
      this.fixedY = this.toFixed(this.posY);
   }

   public int toFixed(int value) {
      return value << this.fixedShift;
   }

   /**
    * The arithmetic shift floors: fixed -1 gives pixel -1, and 98304 (1.5 pixels) gives 1.
    */
   public int toPixels(int value) {
      return value >> this.fixedShift;
   }

   /**
    * Zero while inactive; while active currentSprite must be loaded.
    */
   public int getWidth() {
      return !this.active?0:this.currentSprite.cellWidth;
   }

   public int getHeight() {
      return !this.active?0:this.currentSprite.cellHeight;
   }

   /**
    * Adds scaled power on both axes, doubling only the horizontal part under the bonus, clamps
    * both, and replaces both velocities from the new power, so a falling player's velY is reset
    * from powerY.
    */
   public void boost(int amount) {
      int addX = amount * 100 / this.scaleX;
      int addY = amount * 100 / this.scaleY;
      if(this.hasBonus) {
         addX *= 2;
      }

      // Spawns a character only when this boost crosses half of maxPowerX upward, e.g. from 250 to
      // 350 with a maximum of 600.
      if(this.powerX < this.maxPowerX / 2 && this.powerX + addX >= this.maxPowerX / 2) {
         this.world.spawnGuy();
      }

      this.powerX += addX;
      this.powerY += addY;
      if(this.powerX > this.maxPowerX) {
         this.powerX = this.maxPowerX;
      }

      if(this.powerY > this.maxPowerY) {
         this.powerY = this.maxPowerY;
      }

      this.applyPowerToVelocity();
   }

   public void addHorizontalPower(int amount) {
      int addX = amount * 100 / this.scaleX;
      // Here the spawn threshold is a fixed power of 20 instead of half the maximum.
      if(this.powerX < 20 && this.powerX + addX >= 20) {
         this.world.spawnGuy();
      }

      this.powerX += addX;
      if(this.powerX > this.maxPowerX) {
         this.powerX = this.maxPowerX;
      }

      this.applyPowerToVelocity();
   }

   public void addVerticalPower(int amount) {
      int addY = amount * 100 / this.scaleY;
      this.powerY += addY;
      if(this.powerY > this.maxPowerY) {
         this.powerY = this.maxPowerY;
      }

      // velY is reset from powerY rather than from the current fall speed, and velX from powerX.
      this.applyPowerToVelocity();
   }

   // converts power values into fixed-point velocities (upward for Y)
   public void applyPowerToVelocity() {
      // powerX 600 gives 724 * (60 << 7) = 5560320, about 85 pixels per step; any power below 10
      // gives zero velocity.
      this.velX = 724 * (this.powerX / 10 << 7);
      this.velY = -724 * (this.powerY / 10 << 7);
   }

   public void syncPowerFromVelocity() {
      // Inverse of applyPowerToVelocity, rounded to a multiple of 10: velX 5560320 gives 7680,
      // then 60, then powerX 600.
      this.powerX = (this.velX / 724 >> 7) * 10;
   }

   public void syncVerticalPower() {
      // Negated so upward (negative) velY yields positive power: velY -1668096 gives -2304, then
      // -18, then powerY 180.
      this.powerY = -((this.velY / 724 >> 7) * 10);
   }

   /**
    * Reports a hit by pixel collision of the two sprites or, unless pixelOnly, by sweeping a fast
    * rightward move against the target's rectangle. The Sprites hold the positions they were last
    * drawn at, so the pixel test reflects the last drawFrame calls, not the current posX.
    */
   public boolean checkHit(CharacterSprite target, int scrollX, boolean pixelOnly) {
      if(!this.active) {
         return false;
      } else if(this.centered) {
         return false;
      } else if(target.spriteSet == null) {
         return false;
      } else {
         boolean hit = false;
         // Bounding boxes first; the pixel-level test runs only when they overlap.
         if(this.currentSprite.sprite.collidesWith(target.spriteSet.sprite, false)) {
            hit = this.currentSprite.sprite.collidesWith(target.spriteSet.sprite, true);
            if(hit) {
               return true;
            }
         }

         if(pixelOnly) {
            return false;
         } else {
            // fast movement: test the travelled path against both diagonals of the target
            if(!hit && this.posX - this.prevX > 8) {
               hit = this.segmentsIntersect(this.prevX - scrollX + 4, this.prevY + 4, this.posX + this.currentSprite.cellWidth - scrollX - 4, this.posY + this.currentSprite.cellHeight - 4, target.x - scrollX, target.y, target.x - scrollX + target.width, target.y + target.height);
               if(hit) {
                  return hit;
               }

               // Then the other diagonal, top-right to bottom-left.
               hit = this.segmentsIntersect(this.prevX - scrollX + 4, this.prevY + 4, this.posX + this.currentSprite.cellWidth - scrollX - 4, this.posY + this.currentSprite.cellHeight - 4, target.x - scrollX + target.width, target.y, target.x - scrollX, target.y + target.height);
            }

            return hit;
         }
      }
   }

   /**
    * Uses line equations: a*x + b*y + c is zero on a line and changes sign across it. The segments
    * meet when neither has both ends strictly on one side of the other's line and the lines are
    * not parallel; touching ends count. For (0,0)-(10,10) against (0,10)-(10,0) the sides are -100
    * and 100, then 100 and -100, and the determinant -200 is nonzero, so true.
    */
   public boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      int firstRise = y2 - y1;
      int firstRun = x1 - x2;
      int firstConst = x2 * y1 - x1 * y2;
      int side3 = firstRise * x3 + firstRun * y3 + firstConst;
      int side4 = firstRise * x4 + firstRun * y4 + firstConst;
      if(side3 != 0 && side4 != 0 && this.signsMatch(side3, side4)) {
         return false;
      } else {
         int secondRise = y4 - y3;
         int secondRun = x3 - x4;
         int secondConst = x4 * y3 - x3 * y4;
         int side1 = secondRise * x1 + secondRun * y1 + secondConst;
         int side2 = secondRise * x2 + secondRun * y2 + secondConst;
         // A zero determinant, for parallel or collinear segments, returns false even when they
         // overlap.
         return side1 != 0 && side2 != 0 && this.signsMatch(side1, side2)?false:firstRise * secondRun - secondRise * firstRun != 0;
      }
   }

   /**
    * Zero is its own sign, but the caller rules zeros out first.
    */
   public boolean signsMatch(int first, int second) {
      return this.sign(first) == this.sign(second);
   }

   public int sign(int value) {
      if(value < 0) {
         return -1;
      } else {
         return value > 0?1:0;
      }
   }

   /**
    * Applies a pickup by item code; plain and bonus pickups read the codes differently, unlisted
    * codes do nothing, and most cases set the world's status text.
    */
   public void applyItem(int item, boolean bonus) {
      if(!bonus) {
         if(item == 0) {
            this.boost(10);
            this.world.statusText = this.game.msgItemBoost;
         } else {
            if(item == 2) {
               this.addVerticalPower(10);
               this.world.statusText = this.game.msgItemLift;
            } else {
               if(item == 3) {
                  this.boost(10);
                  this.world.statusText = this.game.msgItemBoostAlt;
               } else {
                  if(item == 1) {
                     // An inactive player is skipped by update, both draw methods and checkHit.
                     this.active = false;
                  } else {
                     if(item == 5) {
                        this.addHorizontalPower(10);
                        this.world.statusText = this.game.msgItemPush;
                     } else {
                        if(item == 4) {
                           // Brake removes 33% of each power, truncated: powerX 600 loses 198 and
                           // keeps 402.
                           int lossX = this.powerX * 33 / 100;
                           int lossY = this.powerY * 33 / 100;
                           this.powerX -= lossX;
                           this.powerY -= lossY;
                           if(this.powerX < 0) {
                              this.powerX = 0;
                           }

                           if(this.powerY < 0) {
                              this.powerY = 0;
                           }

                           this.applyPowerToVelocity();
                           this.world.statusText = this.game.msgItemBrake;
                        } else {
                           if(item == 6) {
                              // Starts the ending message sequence that updateEnding then runs.
                              this.showMessage(true);
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         if(item == 1) {
            int amount = 30;
            // Bonus amounts grow with world difficulty 1 or 2; any other value keeps the base
            // amount.
            if(this.world.difficulty == 1) {
               amount = 40;
            }

            if(this.world.difficulty == 2) {
               amount = 60;
            }

            this.boost(amount);
            this.world.statusText = this.game.msgItemBoost;
         } else {
            if(item == 4) {
               // Adds 50%, 100% or 150% of current power by difficulty: powerX 300 at difficulty 2
               // adds 450 and clamps to 600.
               int addX = this.powerX / 2;
               int addY = this.powerY / 2;
               if(this.world.difficulty == 1) {
                  addX *= 2;
                  addY *= 2;
               }

               if(this.world.difficulty == 2) {
                  addX *= 3;
                  addY *= 3;
               }

               this.powerX += addX;
               this.powerY += addY;
               if(this.powerX > this.maxPowerX) {
                  this.powerX = this.maxPowerX;
               }

               if(this.powerY > this.maxPowerY) {
                  this.powerY = this.maxPowerY;
               }

               this.applyPowerToVelocity();
               this.world.statusText = this.game.msgBonusPower;
            } else {
               if(item == 2) {
                  int amount = 15;
                  if(this.world.difficulty == 1) {
                     amount = 30;
                  }

                  if(this.world.difficulty == 2) {
                     amount = 45;
                  }

                  this.addVerticalPower(amount);
                  this.world.statusText = this.game.msgBonusLift;
               } else {
                  if(item == 5) {
                     int amount = 10;
                     if(this.world.difficulty == 1) {
                        amount = 20;
                     }

                     if(this.world.difficulty == 2) {
                        amount = 30;
                     }

                     this.addHorizontalPower(amount);
                     // The chase starts after the push, with the status text and bubble hidden.
                     this.setChasing(true);
                     this.world.statusText = null;
                     this.world.showBubble = false;
                  } else {
                     if(item == 3) {
                        int amount = 15;
                        if(this.world.difficulty == 1) {
                           amount = 30;
                        }

                        if(this.world.difficulty == 2) {
                           amount = 45;
                        }

                        this.boost(amount);
                        this.world.statusText = this.game.msgItemBoostAlt;
                     } else {
                        if(item == 0) {
                           int amount = 15;
                           if(this.world.difficulty == 1) {
                              amount = 30;
                           }

                           if(this.world.difficulty == 2) {
                              amount = 45;
                           }

                           this.boost(amount);
                           // The bonus is set after the boost, so this boost is not doubled; later
                           // boosts are, until it expires.
                           this.setBonus(true);
                           this.world.statusText = this.game.msgBonusStatus;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Difficulty 1 gets boost 20; any other value gets 10.
    */
   public void boostByDifficulty() {
      if(this.world.difficulty == 1) {
         this.boost(20);
      } else {
         this.boost(10);
      }

   }

   /**
    * The jump sheet is chosen only when a dive starts from not diving; any other call selects the
    * normal sheet, and both restart the run animation.
    */
   public void setDiving(boolean diving) {
      if(!this.diving && diving) {
         this.currentSprite = this.jumpSprite;
      } else {
         this.currentSprite = this.normalSprite;
      }

      this.frame = 0;
      this.frameCounter = 0;
      this.diving = diving;
   }

   /**
    * Entering shows row 1 of the jump sheet with the player's bottom 20 pixels below the top of
    * characters[5]; leaving restores the normal sheet and run animation.
    */
   public void setChasing(boolean chasing) {
      this.chasing = chasing;
      if(this.chasing) {
         this.currentSprite = this.jumpSprite;
         this.frame = 0;
         this.frameRow = 1;
         this.setY(this.world.characters[5].y - this.currentSprite.cellHeight + 20);
         this.chasePhase = 0;
      } else {
         this.currentSprite = this.normalSprite;
         this.frameCounter = 0;
         this.frame = 0;
         this.frameRow = 0;
      }

      this.animTimer = 0;
   }

   /**
    * Replaces physics while chasing: alternates frames 0 and 1, moves right about 15 pixels per
    * step with no vertical motion, and keeps world scrolling off.
    */
   public void updateChase() {
      ++this.frame;
      if(this.frame > 1) {
         this.frame = 0;
      }

      this.fixedX += 1000000;
      this.prevX = this.posX;
      this.posX = this.toPixels(this.fixedX);
      this.world.scrollEnabled = false;
      this.animTimer += this.world.frameDelta;
      // Phase 0 parks character 5 100 pixels past the right screen edge until the timer passes
      // 10496; phase 1 waits until the player's front, 48 pixels into the sprite, reaches 16
      // pixels into that character, then ends the chase with boost 15.
      if(this.chasePhase == 0) {
         this.world.characters[5].x = this.world.scrollOffset + this.game.screenWidth + 100;
         if(this.animTimer > 10496) {
            this.chasePhase = 1;
         }
      } else if(this.chasePhase == 1) {
         int frontX = this.posX - this.world.scrollOffset + 48;
         if(frontX >= this.world.characters[5].x - this.world.scrollOffset + 16) {
            this.setChasing(false);
            this.boost(15);
         }
      }

   }

   /**
    * Shifts only posX and posY by 16 pixels; fixedX and fixedY are untouched, so the next physics
    * step recomputes the pixel position from them.
    */
   public void setReversed(boolean reversed) {
      this.reversed = reversed;
      if(this.reversed) {
         this.currentSprite = this.jumpSprite;
         this.frame = 2;
         this.frameRow = 1;
         this.posX -= 16;
         this.posY -= 16;
      } else {
         this.currentSprite = this.normalSprite;
         this.frame = 0;
         this.frameCounter = 0;
         this.frameRow = 0;
         this.posX += 16;
         this.posY += 16;
      }

      this.animTimer = 0;
   }

   public void setBonus(boolean hasBonus) {
      this.hasBonus = hasBonus;
      this.animTimer = 0;
   }

   /**
    * Even when turning the message off it resets the position to bottom centre and the intro text;
    * restarting the timer restarts updateEnding's script.
    */
   public void showMessage(boolean showing) {
      this.showingMessage = showing;
      this.animTimer = 0;
      this.messageX = this.game.screenWidth / 2 - this.world.starburstLarge.cellWidth / 2;
      this.messageY = this.game.screenHeight - this.world.starburstLarge.cellHeight - 10;
      this.message = this.game.msgIntro;
   }

   /**
    * The player keeps moving right about 15 pixels per step while the text and its place change at
    * timer thresholds. The checks are not exclusive, so later assignments override earlier ones
    * and the last threshold passed wins.
    */
   public void updateEnding() {
      this.fixedX += 1000000;
      this.prevX = this.posX;
      this.posX = this.toPixels(this.fixedX);
      this.animTimer += this.world.frameDelta;
      if(this.animTimer > 5632) {
         this.messageX = 20;
         this.messageY = this.game.screenHeight - this.world.starburstLarge.cellHeight - 50;
         this.message = this.game.msgEndingLeft;
      }

      if(this.animTimer > 12800) {
         this.messageX = this.game.screenWidth - this.world.starburstLarge.cellWidth - 10;
         this.messageY = this.game.screenHeight - this.world.starburstLarge.cellHeight - 30;
         this.message = this.game.msgEndingRight;
      }

      if(this.animTimer > 18432) {
         this.messageX = this.game.screenWidth - this.world.starburstLarge.cellWidth - 40;
         this.messageY = this.game.screenHeight - this.world.starburstLarge.cellHeight - 60;
         this.message = this.game.msgEndingHigh;
      }

      if(this.animTimer > 25600) {
         this.messageX = this.game.screenWidth - this.world.starburstLarge.cellWidth + 20;
         this.messageY = this.game.screenHeight - this.world.starburstLarge.cellHeight - 30;
         this.message = this.game.msgItemBoost;
      }

      if(this.animTimer > 32768) {
         this.messageX = this.game.screenWidth - this.world.starburstLarge.cellWidth - 10;
         this.messageY = this.game.screenHeight - this.world.starburstLarge.cellHeight - 60;
         this.message = this.game.msgEndingRight;
      }

      // Leaving message mode, the player gets boost 30 and the world is told the ending is over,
      // so the next update runs normal physics.
      if(this.animTimer > 39168) {
         this.showMessage(false);
         this.boost(30);
         this.applyPowerToVelocity();
         this.world.finishEnding();
      }

   }
}
