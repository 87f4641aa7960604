/*
 * Runs one match on the court. It loads the court images and places the eight actors, moves play
 * forward each tick, paints the court, and turns keys and game commands into queued unit actions
 * or message popups. Everything hangs on two modes: mode 0 is live play, where tick drains the
 * human and computer input queues into carrier actions, and mode 1 is a popup, where select and
 * back keys scroll or close the message. onCommand receives game events, sets stage, freezes play
 * and shows a message; closing that message calls advanceStage, which usually returns to play
 * through setMode, swapping the attacking side and rebuilding the play. startMatch must run before
 * tick, paint or the key handlers, because it fills actors, players, ball, referee, court and
 * statusPanel.
 */
import javax.microedition.lcdui.Graphics;

public final class MatchController {
   private CityHoops hoops;
   private GameScene game;
   private InputHandler inputHandler;
   private StatusPanel statusPanel;
   private Horizon court;
   /**
    * Eight drawable entities: the six units, the ball and the referee. paint reorders this array
    * in place by y on every frame, so after the first paint the slot order set in startMatch no
    * longer holds.
    */
   private Entity[] actors = new Entity[8];
   /**
    * Sized eight, but only the first playerCount (six) slots are filled and passed to the unit and
    * ball updates.
    */
   private Unit[] players = new Unit[8];
   private Navigator ball;
   private Referee referee;
   private int playerCount;
   /**
    * 0 while the play runs and 1 while a message popup is up; tick, paint and both key handlers
    * branch on it.
    */
   private int mode;
   /**
    * barWidth, barTop, iconOffset and barRowHeight are measured in startMatch and lay out the stat
    * bars that drawTeamStats paints.
    */
   public int barWidth;
   private int barTop;
   public int iconOffset;
   public int barRowHeight;
   /**
    * Each events queue is paired with a keys queue at the same positions: the event is 0 for a
    * press and 1 for a release, and the key is the key code. They are always added, removed and
    * reset together, so the pairs stay aligned.
    */
   private InputBuffer humanEvents;
   private InputBuffer humanKeys;
   private InputBuffer cpuEvents;
   private InputBuffer cpuKeys;
   /**
    * Set when the last page of a popup is closed. advanceStage consumes it, so only a closed popup
    * can resume play or move from the intro hint to the matchups.
    */
   private boolean resumePending;
   private boolean humanAttacking;
   /**
    * The step the match is in. onCommand and startMatch set it, showMessage reads it to choose
    * what to add to the text, and advanceStage reads it to choose what follows the popup.
    */
   private int stage;
   /**
    * These are cleared after an action that commits the ball, such as a pass set in motion, a
    * drive or a released shot, and the queue is ignored until resetPlay sets them again.
    */
   private boolean humanInputEnabled;
   private boolean cpuInputEnabled;
   private boolean shaking;
   private int shakeTime;
   private boolean needsRedraw;
   /**
    * Set once, in stage 9 of advanceStage, so the next-screen request happens only once.
    * reloadAssets also frees the team sprite images when it is set.
    */
   private boolean matchOver;
   /**
    * lastKey and inputLocked let only one key count at a time. A press is ignored until the
    * release of lastKey unlocks input.
    */
   private int lastKey;
   private boolean inputLocked;
   /**
    * Camera position in fixed point, eased toward the ball in tick and clamped in paint before it
    * is turned into a pixel offset.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Last text given to showMessage, before any stage-specific lines are added. A resumed match
    * shows it again, and the additions are rebuilt then.
    */
   private String message;
   /**
    * Set by onKeyPressed while a popup is up and consumed on the next tick, so popup paging and
    * advanceStage run from tick.
    */
   private boolean pendingSelect = false;
   private boolean pendingBack   = false;

   public MatchController(GameScene game, CityHoops hoops) {
      this.game = game;
      this.hoops = hoops;
      this.inputHandler = this.game.inputHandler;
      this.humanEvents = new InputBuffer();
      this.humanKeys = new InputBuffer();
      this.cpuEvents = new InputBuffer();
      this.cpuKeys = new InputBuffer();
      // The value returned by nextRandom(3) is not used.
      this.shakeTime = 0;
      this.game.nextRandom(3);
   }

   /**
    * Releases all four input queues. reloadAssets, showMessage, resetPlay and tick all use them,
    * so this must not be followed by any of those calls.
    */
   public final void clearQueues() {
      this.cpuKeys = null;
      this.cpuEvents = null;
      this.humanKeys = null;
      this.humanEvents = null;
   }

   /**
    * Frees the menu images and collects before loading the court images, so both sets never need
    * to be in memory together. The court images are loaded only if slot 0 is empty. The full setup
    * runs only when isNewMatch is true. Otherwise a match left in message mode just shows its saved
    * message again.
    */
   public final synchronized void startMatch() {
      // The camera starts centred, so the first frame does not ease in from an old position.
      this.scrollX = 0;
      this.scrollY = 0;
      this.hoops.display.setSoftKey(this.hoops.menuCommand, this.game.softKeyIcon);
      this.inputLocked = false;
      this.matchOver = false;
      this.game.backgroundImages[0] = null;
      this.game.backgroundImages[1] = null;
      this.game.backgroundImages[2] = null;
      this.game.backgroundImages[3] = null;
      this.game.versusImage = null;
      this.game.championsImage = null;
      System.gc();
      if(this.game.courtTiles[0] == null) {
         // startingSide picks one of two four-tile court sets. The set stays loaded until
         // reloadAssets clears slot 0.
         if(this.game.gameSettings.startingSide == 0) {
            this.game.courtTiles[0] = GameScene.loadImage(-2147483587);
            this.game.courtTiles[1] = GameScene.loadImage(-2147483586);
            this.game.courtTiles[2] = GameScene.loadImage(-2147483585);
            this.game.courtTiles[3] = GameScene.loadImage(-2147483584);
         } else {
            this.game.courtTiles[0] = GameScene.loadImage(-2147483583);
            this.game.courtTiles[1] = GameScene.loadImage(-2147483582);
            this.game.courtTiles[2] = GameScene.loadImage(-2147483581);
            this.game.courtTiles[3] = GameScene.loadImage(-2147483580);
         }
      }

      if(GameScene.isNewMatch()) {
         this.statusPanel = this.game.statusPanel;
         this.court = this.game.court;
         this.referee = this.game.referee;
         // The ball and referee are tied to this match's court and sprites before the units. From
         // here on, each actor positions and draws itself against this court.
         this.referee.setCourt(this.court);
         this.referee.setSprite(this.game.refereeSprite);
         this.ball = this.game.ball;
         this.game.ballSprite.setFrame(0);
         this.ball.setCourt(this.court);
         this.ball.setSprite(this.game.ballSprite);
         this.ball.setShadow(this.game.ballShadowImage);
         // slot is the next free index in actors while the eight actors are stored below.
         int slot = 0;

         int i;
         // Both squads are reset before their units are prepared again, so no score or unit state
         // from an earlier match carries over.
         for(i = 0; i < 2; ++i) {
            this.game.squads[i].reset();
         }

         // Each home unit gets the home frame set from frame 0, plus the court, shadow, marker and
         // zeroed counters. The away loop below does the same with the away frames.
         for(i = 0; i < 3; ++i) {
            AnimationPlayer animation;
            (animation = this.game.homeSquad.units[i].getSprite()).setFrameSet(this.game.homeFrames);
            animation.setFrame(0);
            this.game.homeSquad.units[i].setCourt(this.court);
            this.game.homeSquad.units[i].setShadow(this.game.playerShadowImage);
            this.game.homeSquad.units[i].setMarker(this.game.markerImage);
            this.game.homeSquad.units[i].resetCounters();
         }

         for(i = 0; i < 3; ++i) {
            AnimationPlayer animation;
            (animation = this.game.awaySquad.units[i].getSprite()).setFrameSet(this.game.awayFrames);
            animation.setFrame(0);
            this.game.awaySquad.units[i].setCourt(this.court);
            this.game.awaySquad.units[i].setShadow(this.game.playerShadowImage);
            this.game.awaySquad.units[i].setMarker(this.game.markerImage);
            this.game.awaySquad.units[i].resetCounters();
         }

         // actors holds the six units, then the ball and the referee, and is drawn in y order.
         // players holds only the six units, and playerCount 6 bounds the update loops.
         this.actors[slot++] = this.game.homeSquad.units[0];
         this.actors[slot++] = this.game.homeSquad.units[1];
         this.actors[slot++] = this.game.homeSquad.units[2];
         this.actors[slot++] = this.game.awaySquad.units[0];
         this.actors[slot++] = this.game.awaySquad.units[1];
         this.actors[slot++] = this.game.awaySquad.units[2];
         this.actors[slot++] = this.ball;
         this.actors[slot++] = this.referee;
         this.players[0] = this.game.homeSquad.units[0];
         this.players[1] = this.game.homeSquad.units[1];
         this.players[2] = this.game.homeSquad.units[2];
         this.players[3] = this.game.awaySquad.units[0];
         this.players[4] = this.game.awaySquad.units[1];
         this.players[5] = this.game.awaySquad.units[2];
         this.playerCount = 6;
         // mode is set directly rather than through setMode, so onModeChange does not run and no
         // side is swapped here. showMessage below then goes through setMode(1).
         this.mode = 1;
         // Hints on the easiest difficulty first show an intro hint at stage 13. advanceStage then
         // goes on to the matchups at stage 12. In every other case the matchups are shown at
         // once.
         if(this.game.gameSettings.difficulty == 0 && this.game.gameSettings.hintsEnabled) {
            this.stage = 13;
            this.showMessage(ResourceLoader.getString(203), -1);
         } else {
            this.stage = 12;
            this.showMatchups();
         }

         // The clock starts at 240000, the same value tick restores. getHintText shows no hint
         // while the clock is at that value.
         this.game.gameClock = 240000;

         for(i = 0; i < 2; ++i) {
            this.game.squads[i].score = 0;
         }

         // Picks the side that attacks. The first move into play runs onModeChange, which swaps
         // the sides, so the side that actually takes the first play is 1 - first.
         int first = this.game.nextRandom(2);
         this.game.squads[first].attacking = true;
         this.game.squads[1 - first].attacking = false;
         // iconOffset is the stat icon width plus a 3 pixel gap between the icons and the bars.
         this.iconOffset = this.game.statIcons.getWidth() + 3;
         // The width left after the 63 pixel label area and the icons is multiplied by 5/16 (a
         // quarter plus a sixteenth). Example: screenWidth 176 and iconOffset 13 leave 100, and 25
         // + 6 gives a barWidth of 31. Three columns with a stride of barWidth + 4 then take 105
         // pixels.
         this.barWidth = (GameMIDlet.screenWidth - 63 - this.iconOffset >> 2) + (GameMIDlet.screenWidth - 63 - this.iconOffset >> 4);
         // The bars sit under the two stacked tile rows and the status panel image.
         this.barTop = this.game.courtTiles[0].getHeight() + this.game.courtTiles[2].getHeight() + this.statusPanel.getImageHeight();
         // The icon strip holds three rows. One pixel is taken off each row for the 1 pixel gap
         // that drawTeamStats leaves between bars.
         this.barRowHeight = this.game.statIcons.getHeight() / 3 - 1;
         this.statusPanel.reset();
         this.statusPanel.layoutTexts();
         // The opening play is built behind the popup. tick ignores the queues in mode 1, so
         // nothing moves under the message.
         this.resetPlay();
      } else if(this.mode == 1) {
         this.showMessage(this.message, -1);
      }

      this.resumePending = false;
      GameScene.resetOptions();
      this.needsRedraw = true;
   }

   private void showMatchups() {
      // leftIndex and rightIndex are the squad indexes on the left and right of the court. The
      // team whose squad is human is named first, with the home colour, and the other team follows
      // with the away colour.
      int leftIndex = this.game.homeSquad.leftSide?0:1;
      int rightIndex = this.game.homeSquad.leftSide?1:0;
      LevelData humanTeam;
      LevelData cpuTeam;
      if(this.game.squads[leftIndex].human) {
         humanTeam = this.game.getTeam(leftIndex);
         cpuTeam = this.game.getTeam(rightIndex);
      } else {
         humanTeam = this.game.getTeam(rightIndex);
         cpuTeam = this.game.getTeam(leftIndex);
      }

      this.showMessage(ResourceLoader.format(198, new String[]{humanTeam.shortName + ": " + GameScene.getColorName(this.game.homePrimaryColor), cpuTeam.shortName + ": " + GameScene.getColorName(this.game.awayPrimaryColor)}), -1);
   }

   /**
    * Does the reverse of startMatch. It frees the court images and loads the menu backgrounds and
    * the versus and champions images again.
    */
   public final synchronized void reloadAssets() {
      this.stopSounds();
      // The team sprite images are freed only once the match has ended. A match left unfinished
      // keeps them, so startMatch can resume it without rebuilding the units.
      if(this.matchOver) {
         int i;
         // Each team has 28 image and frame slots, and all of them are cleared.
         for(i = 0; i < 28; ++i) {
            this.game.homeImages[i] = null;
            this.game.awayImages[i] = null;
            this.game.homeFrames.frames[i] = null;
            this.game.awayFrames.frames[i] = null;
         }

         // The six sprites drop their frame sets, so none still holds the frames that were just
         // cleared.
         this.game.squads[0].units[0].getSprite().setFrameSet(null);
         this.game.squads[0].units[1].getSprite().setFrameSet(null);
         this.game.squads[0].units[2].getSprite().setFrameSet(null);
         this.game.squads[1].units[0].getSprite().setFrameSet(null);
         this.game.squads[1].units[1].getSprite().setFrameSet(null);
         this.game.squads[1].units[2].getSprite().setFrameSet(null);
      }

      // The court tiles are always cleared. Slot 0 being null is what makes startMatch load them
      // again.
      this.game.courtTiles[0] = null;
      this.game.courtTiles[1] = null;
      this.game.courtTiles[2] = null;
      this.game.courtTiles[3] = null;
      System.gc();
      this.game.backgroundImages[0] = GameScene.loadImage(-2147483578);
      this.game.backgroundImages[1] = GameScene.loadImage(-2147483577);
      this.game.backgroundImages[2] = GameScene.loadImage(-2147483576);
      this.game.backgroundImages[3] = GameScene.loadImage(-2147483575);
      this.game.versusImage = GameScene.loadImage(-2147483560);
      this.game.championsImage = GameScene.loadImage(-2147483552);
      // The queues are reset so that no input from the match is left for the next one.
      this.humanEvents.reset();
      this.humanKeys.reset();
      this.cpuEvents.reset();
      this.cpuKeys.reset();
   }

   public final synchronized void tick(int delta, int time) {
      int event;
      // The game clock is kept at or above 60000 by resetting it to 240000. getHintText shows a
      // hint only while it is strictly between 0 and 240000.
      if(this.game.gameClock < 60000) {
         this.game.gameClock = 240000;
      }

      this.game.computerPlayer.tick(delta);
      // The shake lasts while accumulated delta is at most 750.
      if(this.shaking) {
         this.shakeTime += delta;
         if(this.shakeTime > 750) {
            this.shaking = false;
         }
      }

      // delta is converted to fixed point and divided by 1000, giving the camera step for this
      // tick.
      int step = MathUtil.toFixed(delta) / 1000;
      // The camera follows the ball's x. For y, the target is toFixed(10) minus the ball's height,
      // so the camera rises as the ball goes up.
      this.scrollX = GameScene.stepToward(this.scrollX, this.ball.getX(), GameScene.scrollSpeedX, step);
      this.scrollY = GameScene.stepToward(this.scrollY, MathUtil.toFixed(10) - this.ball.getHeight(), GameScene.scrollSpeedY, step);
      // Popup keys take effect here. A select on the last page clears the popup and sets
      // resumePending before advanceStage, which acts only when that flag is set.
      if(this.mode == 1) {
          if (pendingSelect) {
              pendingSelect = false;
              if (MessagePopup.isAtEnd()) {
                  MessagePopup.clear();
                  resumePending = true;
                  advanceStage();
              } else {
                  MessagePopup.scroll(1);
              }
          } else if (pendingBack) {
              pendingBack = false;
              MessagePopup.scroll(-1);
          } else {
              MessagePopup.scroll(0);
          }
      }

      int code;
      // Human queue: used only in play, with input enabled and the play not stopped. The carrier
      // actions run only while side 0 attacks (humanAttacking). Keys 2, 5 and 6 target units 1, 2
      // and 0. Pressing the carrier's own key passes to an option instead. Key 8 drives when the
      // lane is open, otherwise it jumps to shoot. A release of 8 (event 1) acts only in carrier
      // state 10.
      if(this.mode == 0 && this.humanEvents.count() > 0 && this.humanInputEnabled && !this.game.playStopped) {
         // The entry is read with get and removed only after it has been handled. If no unit holds
         // the ball, the entry stays queued and is tried again on the next tick.
         event = this.humanEvents.get();
         code = this.humanKeys.get();
         if(this.humanAttacking) {
            Unit carrier;
            if((carrier = this.ball.getCarrier()) != null) {
               switch(event) {
                  case 0:
                     switch(code) {
                        case 1:
                           // For an alley-oop, pickReceiver chooses the target and the receiver
                           // sets the jump speed. Input stays off until the next play.
                           Unit receiver = this.pickReceiver(carrier);
                           int jumpSpeed = receiver.jumpForAlleyOop();
                           carrier.throwAlleyOop(receiver, jumpSpeed);
                           this.humanInputEnabled = false;
                           break;
                        case 2:
                           if(carrier.getIndex() == 1) {
                              this.passToOption(carrier);
                           } else {
                              carrier.passTo(this.game.squads[carrier.getSide()].units[1]);
                           }
                           break;
                        case 5:
                           if(carrier.getIndex() == 2) {
                              this.passToOption(carrier);
                           } else {
                              carrier.passTo(this.game.squads[carrier.getSide()].units[2]);
                           }
                           break;
                        case 6:
                           if(carrier.getIndex() == 0) {
                              this.passToOption(carrier);
                           } else {
                              carrier.passTo(this.game.squads[carrier.getSide()].units[0]);
                           }
                           break;
                        case 8:
                           // A drive commits the play and turns input off. A jump shot leaves
                           // input on, because the release of key 8 must still reach releaseShot.
                           if(this.isOpenLane(carrier)) {
                              carrier.startDrive();
                              this.humanInputEnabled = false;
                           } else {
                              carrier.startJumpShot();
                           }
                     }
                     break;
                  default:
                     switch(code) {
                        case 8:
                           // A release is ignored unless the carrier is still in the state that a
                           // jump shot enters (10). An early or late release does nothing.
                           if(carrier.getState() == 10) {
                              carrier.releaseShot();
                              this.humanInputEnabled = false;
                           }
                           break;
                     }
               }

               this.humanEvents.remove(0);
               this.humanKeys.remove(0);
            }
         } else {
            // While side 0 defends, these keys only call the defence (commands 23-26), and key 8
            // marks defenders near the ball.
            if(event == 0) {
               switch(code) {
                  case 1:
                     this.inputHandler.cue(26);
                     break;
                  case 2:
                     this.inputHandler.cue(23);
                     break;
                  case 5:
                     this.inputHandler.cue(24);
                     break;
                  case 6:
                     this.inputHandler.cue(25);
                     break;
                  case 8:
                     this.blockWithNearestDefenders();
               }
            }

            this.humanEvents.remove(0);
            this.humanKeys.remove(0);
         }
      }

      // Mirror of the human queue handling for the computer's queue (side 0 not attacking). The one
      // difference: on difficulty 0 an open lane gives a shot only when nextRandom(8) is 0,
      // roughly one time in eight.
      if(this.mode == 0 && this.cpuEvents.count() > 0 && this.cpuInputEnabled && !this.game.playStopped) {
         // Takes the computer's queued actions in place of key presses, with the same press and
         // release meanings as the human block above.
         event = this.cpuEvents.get();
         code = this.cpuKeys.get();
         if(!this.humanAttacking) {
            Unit carrier;
            if((carrier = this.ball.getCarrier()) != null) {
               switch(event) {
                  case 0:
                     switch(code) {
                     case 1:
                        Unit receiver = this.pickReceiver(carrier);
                        int jumpSpeed = receiver.jumpForAlleyOop();
                        carrier.throwAlleyOop(receiver, jumpSpeed);
                        this.cpuInputEnabled = false;
                        break;
                     case 2:
                        if(carrier.getIndex() == 1) {
                           this.passToOption(carrier);
                        } else {
                           carrier.passTo(this.game.squads[carrier.getSide()].units[1]);
                        }
                        break;
                     case 5:
                        if(carrier.getIndex() == 2) {
                           this.passToOption(carrier);
                        } else {
                           carrier.passTo(this.game.squads[carrier.getSide()].units[2]);
                        }
                        break;
                     case 6:
                        if(carrier.getIndex() == 0) {
                           this.passToOption(carrier);
                        } else {
                           carrier.passTo(this.game.squads[carrier.getSide()].units[0]);
                        }
                        break;
                     case 8:
                        if(this.isOpenLane(carrier) && (this.game.gameSettings.difficulty != 0 || this.game.nextRandom(8) == 0)) {
                           carrier.startDrive();
                           this.cpuInputEnabled = false;
                        } else {
                           carrier.startJumpShot();
                        }
                     }
                     break;
                  default:
                     switch(code) {
                        case 8:
                           if(carrier.getState() == 10) {
                              carrier.releaseShot();
                              this.cpuInputEnabled = false;
                           }
                           break;
                     }
               }

               this.cpuEvents.remove(0);
               this.cpuKeys.remove(0);
            }
         } else {
            // When side 0 attacks, computer entries call the same defence commands as human keys
            // do on defence, and each entry is removed whether or not it did anything.
            if(event == 0) {
               switch(code) {
                  case 1:
                     this.inputHandler.cue(26);
                     break;
                  case 2:
                     this.inputHandler.cue(23);
                     break;
                  case 5:
                     this.inputHandler.cue(24);
                     break;
                  case 6:
                     this.inputHandler.cue(25);
                     break;
                  case 8:
                     this.blockWithNearestDefenders();
               }
            }

            this.cpuEvents.remove(0);
            this.cpuKeys.remove(0);
         }
      }

      // The status panel advances only during play, so it holds still behind a popup.
      if(this.mode == 0) {
         this.statusPanel.tick(delta);
      }

      // aiState and the referee are updated before any unit, so the units' updates see their state
      // for this tick.
      this.game.aiState.tick(delta);
      this.referee.tick(delta);

      // Units are updated before the ball, and all of them get the six-unit players array with
      // playerCount 6. The ball and referee are not part of that array.
      for(int side = 0; side < 2; ++side) {
         for(int index = 0; index < 3; ++index) {
            this.game.squads[side].units[index].update(delta, this.players, this.playerCount);
         }
      }

      this.ball.update(delta, this.players, this.playerCount);
   }

   /**
    * full asks the status panel for a full repaint. requestRedraw runs first, so needsRedraw is
    * already set when the panel is painted.
    */
   public final synchronized void paint(Graphics g, boolean full) {
      try {
         this.requestRedraw();
         this.statusPanel.paint(g, full | this.needsRedraw);
         // The clip keeps the court, actors and markers below the status panel image and above
         // screenBottom.
         g.setClip(0, this.statusPanel.getImageHeight(), GameMIDlet.screenWidth, GameScene.screenBottom - this.statusPanel.getImageHeight());
         int offsetX;
         int offsetY;
         // scrollX is kept within ±toFixed(10) and scrollY within -1536 to 0, so the offsets in
         // pixels stay small before the shake is added.
         if(this.scrollX < -MathUtil.toFixed(10)) {
            this.scrollX = -MathUtil.toFixed(10);
         } else if(this.scrollX > MathUtil.toFixed(10)) {
            this.scrollX = MathUtil.toFixed(10);
         }

         if(this.scrollY < -1536) {
            this.scrollY = -1536;
         } else if(this.scrollY > 0) {
            this.scrollY = 0;
         }

         // Converts the fixed-point camera position to pixel offsets, which every draw call below
         // takes.
         offsetX = MathUtil.toInt(this.scrollX);
         offsetY = MathUtil.toInt(this.scrollY);
         // Shake: x is jittered by -2 to +2 pixels, and y moves up by 0 to 4 pixels, clamped
         // to -6 to 0. The final x offset is always within -10 to 10 pixels.
         if(this.shaking) {
            offsetX += this.game.nextRandom(5) - 2;
            if((offsetY -= this.game.nextRandom(5)) < -6) {
               offsetY = -6;
            } else if(offsetY > 0) {
               offsetY = 0;
            }
         }

         if(offsetX < -10) {
            offsetX = -10;
         } else if(offsetX > 10) {
            offsetX = 10;
         }

         this.court.drawTiles(g, offsetX, offsetY);

         // order actors by y so that lower ones are drawn later
         int i;
         int j;
         // Each i is compared with every earlier slot and swapped when it lies higher on screen.
         // This leaves the array in ascending y order in place. The array stays stored, so the
         // next frame starts nearly sorted.
         for(i = 1; i < 8; ++i) {
            for(j = 0; j < i; ++j) {
               if(this.actors[i].getY() < this.actors[j].getY()) {
                  Entity swap = this.actors[i];
                  this.actors[i] = this.actors[j];
                  this.actors[j] = swap;
               }
            }
         }

         for(i = 0; i < 8; ++i) {
            this.actors[i].draw(g, offsetX, offsetY);
         }

         // The carrier's marker depends on the highlight setting. With it on, the open marker
         // shows when countPlayers returns 0 for the carrier, and the guarded marker shows
         // otherwise. The carrier is then drawn again, highlighted over the sorted actors.
         if(this.ball.getCarrier() != null) {
            if(!this.game.gameSettings.highlightCarrier) {
               this.ball.getCarrier().setMarker(this.game.markerImage);
            } else if(this.game.aiState.countPlayers(this.ball.getCarrier().getSide(), this.ball.getCarrier().getIndex(), false) == 0) {
               this.ball.getCarrier().setMarker(this.game.openMarkerImage);
            } else {
               this.ball.getCarrier().setMarker(this.game.guardedMarkerImage);
            }

            this.ball.getCarrier().drawHighlighted(g, offsetX, offsetY);
         }

         // A second pass draws each actor's top layer, so it lies over every body drawn in the
         // first pass.
         for(i = 0; i < 8; ++i) {
            this.actors[i].drawTop(g, offsetX, offsetY);
         }

         // The clip is widened to the whole area above screenBottom, so the shot meter can reach
         // over the status panel.
         g.setClip(0, 0, GameMIDlet.screenWidth, GameScene.screenBottom);
         // The shot meter is drawn only while side 0 attacks and the last holder is shooting.
         if(this.humanAttacking && this.ball.getLastHolder().isShooting()) {
            this.ball.getLastHolder().drawShotMeter(g, offsetX, offsetY);
         }

         // Each actor's bounds are reported to the status panel as dirty regions for its next
         // paint.
         for(i = 0; i < 8; ++i) {
            this.statusPanel.markDirtyRect(this.actors[i].getBoundsX(), this.actors[i].getBoundsY(), this.actors[i].getBoundsWidth(), this.actors[i].getBoundsHeight());
         }

         if(this.mode == 1) {
             MessagePopup.paint(g);
         }
      } catch (Throwable e) {}

      this.needsRedraw = false;
   }

   /**
    * Only one key is active at a time. inputLocked stays set until the same key is released, and
    * keys with no meaning here unlock at once. In play, keys are queued as event 0 only while
    * humanInputEnabled is set and the play is not stopped. In a message, 6 and 8 select and 1 goes
    * back.
    */
   public final synchronized void onKeyPressed(int key) {
      if(this.inputLocked) {
         return;
      }
      this.inputLocked = true;
      this.lastKey = key;
      switch(this.mode) {
         case 0:
            switch(key) {
               case 1:
               case 2:
               case 5:
               case 6:
               case 8:
                  // A press during a stopped play or after input is off is dropped, but the lock
                  // stays until the key is released.
                  if(this.humanInputEnabled && !this.game.playStopped) {
                     // A press is queued as event 0 with its key code. tick acts on it only while
                     // mode 0 still holds.
                     this.humanEvents.add(0);
                     this.humanKeys.add(key);
                  }
                  break;
               default:
                  this.inputLocked = false;
                  break;
            }
             break;
            case 1:
                switch (key) {
                    case 6:
                    case 8:
                        // Keys 6 and 8 page forward or close the popup, and key 1 pages back. tick
                        // consumes these flags.
                        pendingSelect = true;
                        break;
                    case 1:
                    pendingBack = true;
                    break;
                default:
                    this.inputLocked = false;
                    break;
            }
                break;
         default:
            break;
      }
   }

   /**
    * Releases of any key other than the locked one are ignored, so holding a second key changes
    * nothing.
    */
   public final synchronized void onKeyReleased(int key) {
      if(key != this.lastKey) {
         return;
      }

      this.inputLocked = false;
      switch(this.mode) {
      case 0:
         switch(key) {
         case 8:
            // A release of key 8 is queued as event 1 so a jump shot started by the press can be
            // released. Input and the play state are checked again, as on the press.
            if(this.humanInputEnabled && !this.game.playStopped) {
               this.humanEvents.add(1);
               this.humanKeys.add(8);
            }
         default:
            break;
         }
      default:
      }
   }

   /**
    * Chooses what follows a popup, from stage. Stages 8 and 9 do not check resumePending. Stage 13
    * and every other stage need it, so they act only when the popup was closed.
    */
   public final synchronized void advanceStage() {
      switch(this.stage) {
      // Closing the result advances the career round when in career mode, updates the high score
      // and opens the stats page. The text is empty because showMessage builds that page itself at
      // stage 9.
      case 8:
         this.stage = 9;
         if(this.hoops.careerMode) {
            this.hoops.advanceRound();
         }

         this.game.updateHighScore();
         this.showMessage("", -1);
         break;
      case 9:
         // matchOver makes the screen request happen only once. Career rounds up to 15 go to
         // screen 22, a loss goes to 28, rounds 16 to 18 go to 23, and a non-career match goes to
         // 21.
         if(!this.matchOver) {
            this.matchOver = true;
            if(this.hoops.careerMode) {
               if(this.game.gameSettings.round <= 15) {
                  this.hoops.requestScreen(22);
                  return;
               }

               if(this.game.homeSquad.score < this.game.awaySquad.score) {
                  this.hoops.requestScreen(28);
                  return;
               }

               // When the season is over, screen 27 is requested and the round switch below still
               // runs.
               if(this.game.gameSettings.seasonOver) {
                  this.hoops.requestScreen(27);
               }

               switch(this.game.gameSettings.round) {
               case 15:
               case 16:
               case 17:
               case 18:
                  this.hoops.requestScreen(23);
                  return;
               default:
                  return;
               }
            }

            this.hoops.requestScreen(21);
            return;
         }
         break;
      // After the intro hint, the matchups are shown at stage 12. The next close reaches the
      // default branch and starts play.
      case 13:
         if(this.resumePending) {
            this.resumePending = false;
            this.stage = 12;
            this.showMatchups();
            return;
         }
         break;
      default:
         // Returning to play through setMode(0) swaps the attacking side and rebuilds the play.
         // Example: after the message for command 3 (stage 4) closes, the other side attacks from
         // a fresh start.
         if(this.resumePending) {
            this.resumePending = false;
            this.setMode(0);
         }
      }
   }

   /**
    * Commands 1, 2, 36 and 37 end the game instead (become 7) once hasClearLead holds. Every
    * message-showing command turns both input queues off and sets playStopped, which freezes play
    * until resetPlay turns them back on after the popup.
    */
   public final void onCommand(int command, int value) {
       switch (command) {
           case 1:
           case 2:
           case 36:
           case 37:
               // Example: at 11 to 9, hasClearLead holds, so a command 1 is handled as command 7
               // and the game ends.
               if (this.hasClearLead()) {
                   command = 7;
               }
               break;
       }
       
       switch(command) {
       case 0:
           stage = 1;
           // Hint codes 2, 3, 4 and 7 are cleared here, so they are not shown with this message.
           // Any other code is kept.
           if (this.game.hintCode == 2 || this.game.hintCode == 3 || this.game.hintCode == 4 || this.game.hintCode == 7) {
               this.game.hintCode = 0;
           }
           showMessage(ResourceLoader.getString(pickMessageId(0)), -1);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 1:
       case 36:
       case 37:
           // The check for command 37 happens only while the computer attacks, so hint 6 appears
           // only when the human side is defending.
           if (!this.game.isHumanAttacking()) {
               // hintCode 6 is set only when no opponent unit is within scale(5) lane distance
               // and no player has finished.
               if (command == 37) {
                   boolean basketUnguarded = true;
                   for (int i = 0; i < 3; i++) {
                       int dist = this.game.aiState.laneDistance(this.game.getDefendingSquad().units[i].getX(), this.game.getDefendingSquad().units[i].getY());
                       if (dist < MathUtil.toFixed(5)) {
                           basketUnguarded = false;
                           break;
                       }
                   }
                   if (basketUnguarded) {
                       this.game.hintCode = 6;
                   }
               }
           }
           this.stage = 2;
           // Sound event 3 plays cue 105 when the human side attacks and 103 otherwise.
           this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), 3);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 2:
           this.stage = 3;
           this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), 3);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 3:
           this.stage = 4;
           this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), -1);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 4:
           this.stage = 5;
           this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), -1);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 5:
           this.stage = 6;
           // Sound event 4 plays cue 102. Command 31 below uses event 5, which plays cue 104.
           this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), 4);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 7:
           this.stage = 8;
           // A human win plays sound event 1 (cue 101). Any other result plays event 2 (cue 100).
           if(this.game.humanSquad().score > this.game.cpuSquad().score) {
               this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), 1);
           } else {
               this.showMessage(ResourceLoader.getString(this.pickMessageId(command)), 2);
           }
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       // Commands 27 and 28 feed the computer's queues, which tick only acts on for the ball carrier
       // when side 0 is not attacking.
       case 27:
           // Computer input is queued only under the same conditions as human keys in
           // onKeyPressed. Otherwise it is dropped.
           if (this.cpuInputEnabled && !this.game.playStopped) {
               this.cpuEvents.add(0);
               this.cpuKeys.add(value);
           }
           break;
       case 28:
           if (this.cpuInputEnabled && !this.game.playStopped) {
               this.cpuEvents.add(1);
               this.cpuKeys.add(value);
           }
           break;
       case 29:
           // Points go to whichever side is attacking now. There is no message and play does not
           // stop.
           this.game.getAttackingSquad().score += value;
           return;
       case 31:
           stage = 10;
           if (game.hintCode == 2 || game.hintCode == 3 || game.hintCode == 4 || game.hintCode == 7) {
               game.hintCode = 0;
           }
           showMessage(ResourceLoader.getString(pickMessageId(31)), 5);
           humanInputEnabled = false;
           cpuInputEnabled = false;
           game.playStopped = true;
           return;
       case 38:
           // Hint 8 is set only while the human side attacks, before the message that may show it.
           if(this.game.isHumanAttacking()) {
               this.game.hintCode = 8;
           }

           this.stage = 19;
           this.showMessage(ResourceLoader.getString(this.pickMessageId(38)), -1);
           this.humanInputEnabled = false;
           this.cpuInputEnabled = false;
           this.game.playStopped = true;
           return;
       case 39:
           // Restarts the shake from zero even if one is already running, so it lasts 750 more
           // from now.
           this.shaking = true;
           this.shakeTime = 0;
           return;
       // Queues a full press and release of key 8 without checking humanInputEnabled or playStopped,
       // unlike the key handlers. It then falls through to default and does nothing more.
       case 50:
           this.humanEvents.add(0);
           this.humanKeys.add(8);
           this.humanEvents.add(1);
           this.humanKeys.add(8);
       default:
       }

   }

   /**
    * Receives the old mode before setMode stores the new one. Entering play swaps the attacking
    * side and rebuilds the play. Entering a message stops the shake.
    */
   private final void onModeChange(int oldMode, int newMode) {
      switch(newMode) {
      case 0:
         this.swapActiveTeam();
         this.resetPlay();
         break;
      case 1:
         this.shaking = false;
         break;
      default:
      }
   }

   /**
    * The hook runs before mode changes, so onModeChange also sees the old value in this.mode.
    * setMode(1) while already in mode 1 still runs the hook and stops the shake.
    */
   private final void setMode(int newMode) {
      this.onModeChange(this.mode, newMode);
      this.mode = newMode;
      this.requestRedraw();
   }

   /**
    * Pending input is dropped so keys pressed during a popup are not replayed afterwards.
    * soundEvent selects the cue through getCueId, and -1 plays nothing. The \n and \p
    * sequences are literal backslash pairs passed as text to MessagePopup, not Java escapes.
    */
   private final synchronized void showMessage(String text, int soundEvent) {
      // message is saved before the stage lines are added, so showing it again later does not add
      // them twice.
      this.message = text;
      this.humanEvents.reset();
      this.humanKeys.reset();
      this.cpuEvents.reset();
      this.cpuKeys.reset();
      this.playEvent(soundEvent);
      // Entering message mode before the text is built stops the shake and pauses the status panel
      // before the popup appears.
      this.setMode(1);
      int leftIndex = this.game.homeSquad.leftSide?0:1;
      int rightIndex = this.game.homeSquad.leftSide?1:0;
      // nextAttackIndex names the side that is not attacking now. Returning to play swaps the
      // sides, so that side attacks next and is announced here.
      int nextAttackIndex = this.game.homeSquad.attacking?1:0;
      Squad leftSquad = this.game.squads[leftIndex];
      Squad rightSquad = this.game.squads[rightIndex];
      LevelData leftTeam = this.game.getTeam(leftIndex);
      LevelData rightTeam = this.game.getTeam(rightIndex);
      LevelData nextAttackTeam = this.game.getTeam(nextAttackIndex);
      switch(this.stage) {
      case 1:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 19:
      case 20:
         // One of two announcement strings is chosen by whether the team name starts with a
         // capital A. The name is filled into the chosen string.
         if(nextAttackTeam.name.startsWith("A")) {
            text = text + "\\n\\n" + ResourceLoader.format(192, new String[]{nextAttackTeam.name});
         } else {
            text = text + "\\n\\n" + ResourceLoader.format(193, new String[]{nextAttackTeam.name});
         }
         break;
      case 2:
      case 3:
         // Scores are listed with the right-hand team first, then the left, each on its own line.
         text = text + "\\n" + rightTeam.name + ": " + rightSquad.score + "\\n" + leftTeam.name + ": " + leftSquad.score;
         if(nextAttackTeam.name.startsWith("A")) {
            text = text + "\\n\\n" + ResourceLoader.format(192, new String[]{nextAttackTeam.name});
         } else {
            text = text + "\\n\\n" + ResourceLoader.format(193, new String[]{nextAttackTeam.name});
         }
         break;
      // Only a decided game swaps the menu command for done and appends the final score and winner.
      case 8:
         if(rightSquad.score != leftSquad.score) {
            this.hoops.display.removeSoftKey(this.hoops.menuCommand);
            this.hoops.display.setSoftKey(this.hoops.doneCommand, this.game.softKeyIcon);
            text = text + "\\n" + ResourceLoader.getString(194);
            text = text + "\\n" + rightTeam.name + ": " + rightSquad.score + "\\n" + leftTeam.name + ": " + leftSquad.score;
            if(rightSquad.score > leftSquad.score) {
               text = text + "\\n" + ResourceLoader.format(196, new String[]{rightTeam.name});
            } else {
               text = text + "\\n" + ResourceLoader.format(196, new String[]{leftTeam.name});
            }
         }
         break;
      case 9:
         // The stats page lists the right team's score, assists, steals and turnovers. A \p
         // sequence then separates the same four lines for the left team.
         text = text + rightTeam.name.toUpperCase();
         text = text + "\\n" + ResourceLoader.getString(74) + ": " + rightSquad.score;
         text = text + "\\n" + ResourceLoader.getString(76) + ": " + rightSquad.assists;
         text = text + "\\n" + ResourceLoader.getString(75) + ": " + rightSquad.steals;
         text = text + "\\n" + ResourceLoader.getString(77) + ": " + rightSquad.turnovers;
         text = text + "\\p" + leftTeam.name.toUpperCase();
         text = text + "\\n" + ResourceLoader.getString(74) + ": " + leftSquad.score;
         text = text + "\\n" + ResourceLoader.getString(76) + ": " + leftSquad.assists;
         text = text + "\\n" + ResourceLoader.getString(75) + ": " + leftSquad.steals;
         text = text + "\\n" + ResourceLoader.getString(77) + ": " + leftSquad.turnovers;
      }
      // When the defending side leads or is level past 9 points, its message replaces any hint.
      if (isTrailingBadly()) {
          text = text + "\\n\\n" + ResourceLoader.getString(229);
      } else {
          String hint;
          if (this.game.gameSettings.hintsEnabled
                  && (hint = getHintText()) != null) {
              text = text + "\\n\\n" + hint;
          }
      }


      // Calculate popup parameters
      int popupX = 10 * GameMIDlet.screenWidth / 100;
      int marginY = 10 * (GameScene.screenBottom - this.statusPanel.getBackgroundHeight()) / 100;
      int popupTop = marginY + this.statusPanel.getBackgroundHeight();
      int popupWidth  = GameMIDlet.screenWidth - (popupX << 1);
      int popupHeight = GameScene.screenBottom - this.statusPanel.getBackgroundHeight() - (marginY << 1);
      int[] colors = new int[]{16777215, 4740192, 2435889};

      // Start popup display
      MessagePopup.showPanel(popupX, popupTop, popupWidth, popupHeight, 255, 1, colors);
      MessagePopup.showMessage(text);

      this.requestRedraw();
   }

   private String getHintText() {
      // Returns null for hintCode 0 or codes above 8, and whenever the game clock is at its reset
      // value 240000 or at 0 or below.
      if(this.game.hintCode != 0 && this.game.gameClock < 240000 && this.game.gameClock > 0) {
         switch(this.game.hintCode) {
         case 1:
            return ResourceLoader.getString(204);
         case 2:
            return ResourceLoader.getString(205);
         case 3:
            return ResourceLoader.getString(206);
         case 4:
            return ResourceLoader.getString(207);
         case 5:
            return ResourceLoader.getString(208);
         case 6:
            return ResourceLoader.getString(209);
         case 7:
            return ResourceLoader.getString(210);
         case 8:
            return ResourceLoader.getString(211);
         }
      }

      return null;
   }

   /**
    * Rebuilds a play: empties the queues, re-enables both input paths and attaches the ball at the
    * origin to unit 0 of the attacking side. humanAttacking follows side 0. The shot clock is
    * larger on easier difficulty only when the attacking side is human.
    */
   private final void resetPlay() {
      this.humanEvents.reset();
      this.humanKeys.reset();
      this.cpuEvents.reset();
      this.cpuKeys.reset();
      // Commands the input handler has already started are stopped before units and ball are
      // reset, so none acts on the new play.
      this.inputHandler.stopAll();
      this.humanInputEnabled = true;
      this.cpuInputEnabled = true;

      int side;
      int index;
      for(side = 0; side < 2; ++side) {
         for(index = 0; index < 3; ++index) {
            this.game.squads[side].units[index].reset();
         }
      }

      this.ball.reset();
      // The ball starts at the origin and is given to unit 0 of the attacking side.
      this.ball.setPosition(0, 0, 0);
      this.humanAttacking = this.game.squads[0].attacking;
      this.ball.setCarrier(this.game.getAttackingSquad().units[0]);
      // Shot clock values: a human attack gets 20000, 15000 or 10000 for difficulty 0, 1 or
      // higher. A computer attack always gets 10000.
      if(this.game.getAttackingSquad().human) {
         if(this.game.gameSettings.difficulty == 0) {
            this.game.shotClock = 20000;
         } else if(this.game.gameSettings.difficulty == 1) {
            this.game.shotClock = 15000;
         } else {
            this.game.shotClock = 10000;
         }
      } else {
         this.game.shotClock = 10000;
      }

      this.game.playStopped = false;

      // aiState starts its play only after positions, carrier and shot clock are set, so it begins
      // from this play's setup.
      this.game.aiState.startPlay();

      this.shaking = false;
      this.hoops.resetSpeed();
      this.inputHandler.cue(48);
      // The hint is cleared after each play is rebuilt, so a hint set by one event shows only in
      // the message that follows it.
      this.game.hintCode = 0;
      this.ball.setVisible(false);
   }

   /**
    * Flips both attacking flags, so exactly one side attacks afterwards.
    */
   private final void swapActiveTeam() {
      if(this.game.squads[0].attacking) {
         this.game.squads[0].attacking = false;
         this.game.squads[1].attacking = true;
      } else {
         this.game.squads[0].attacking = true;
         this.game.squads[1].attacking = false;
      }

   }

   /**
    * Every defender within scale(5) of the ball jumps to block. If none is that close, the single
    * nearest one jumps instead. nearest is never null because the loop always sees three
    * defenders, with -1 as the "no best yet" mark.
    */
   private final void blockWithNearestDefenders() {
      int found = 0;
      Unit nearest = null;
      int bestDistance = -1;
      int counter = 0;

      for(int i = 0; i < 3; ++i) {
         // Distances are measured to the last holder of the ball, not to the ball itself. Example:
         // distances of 3, 7 and 9 in toFixed units against toFixed(5) make only the first
         // defender block.
         Unit lastHolder = this.ball.getLastHolder();
         Unit defender;
         int distance = GameScene.manhattanDistance((defender = this.game.getDefendingSquad().units[i]).getX(), defender.getY(), lastHolder.getX(), lastHolder.getY());
         if(distance < bestDistance || bestDistance == -1) {
            bestDistance = distance;
            nearest = defender;
         }

         if(distance <= MathUtil.toFixed(5)) {
            found = 1;
            defender.startBlock();
         }
      }

      if(found == 0) {
         nearest.startBlock();
      }

   }

   /**
    * The lane runs from the unit to (0, 1280). The unit must be within driveRange. Beyond
    * shortDriveRange it also needs aiState.hasTimeToDrive(). Any defender overlapping the lane,
    * widened by both getRadius values, blocks it.
    */
   private final boolean isOpenLane(Unit unit) {
      int distance;
      // (0, 1280) is the target point that isOpenLane and pickReceiver both measure from.
      if((distance = GameScene.manhattanDistance(unit.getX(), unit.getY(), 0, 1280)) > GameScene.driveRange) {
         return false;
      } else if(distance <= GameScene.shortDriveRange || this.game.aiState.hasTimeToDrive()) {
         // Only the squad opposite the unit's side is checked for defenders.
         Squad defenders = this.game.squads[1 - unit.getSide()];

         for(int i = 0; i < 3; ++i) {
            Unit defender;
            if(GameScene.segmentHitsCircle(unit.getX(), unit.getY(), 0, 1280, (defender = defenders.units[i]).getX(), defender.getY(), defender.getRadius() + unit.getRadius())) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Units 1 and 2 always throw to each other. Unit 0 chooses, in this order: a receiver within
    * toFixed(10) of the target point, then the one guarded by fewer players, then the one with a
    * clear lane, and finally the nearer one. Ties go to unit 2.
    */
   private final Unit pickReceiver(Unit carrier) {
      int limit = MathUtil.toFixed(10);
      Squad squad = this.game.squads[carrier.getSide()];
      switch(carrier.getIndex()) {
      case 1:
         return squad.units[2];
      case 2:
         return squad.units[1];
      default:
         Unit left = squad.units[1];
         Unit right = squad.units[2];
         int leftDistance = GameScene.manhattanDistance(left.getX(), left.getY(), 0, 1280);
         int rightDistance = GameScene.manhattanDistance(right.getX(), right.getY(), 0, 1280);
         // Example: distances of 12 and 8 in toFixed units against the limit of 10 leave only unit
         // 2 in range, so unit 2 is chosen. When both are out of range, the nearer one is chosen.
         if(leftDistance > limit && rightDistance > limit) {
            return leftDistance < rightDistance?left:right;
         } else if(leftDistance > limit) {
            return right;
         } else if(rightDistance > limit) {
            return left;
         } else {
            int leftCount = this.game.aiState.countPlayers(left.getSide(), left.getIndex(), false);
            int rightCount = this.game.aiState.countPlayers(right.getSide(), right.getIndex(), false);
            if(leftCount != rightCount) {
               return leftCount < rightCount?left:right;
            } else {
               Squad defenders = this.game.squads[1 - carrier.getSide()];
               boolean leftOpen = true;
               boolean rightOpen = true;

               for(int i = 0; i < 3; ++i) {
                  Unit defender;
                  if(GameScene.segmentHitsCircle(left.getX(), left.getY(), 0, 1280, (defender = defenders.units[i]).getX(), defender.getY(), defender.getRadius() + left.getRadius())) {
                     leftOpen = false;
                  }

                  if(GameScene.segmentHitsCircle(right.getX(), right.getY(), 0, 1280, defender.getX(), defender.getY(), defender.getRadius() + right.getRadius())) {
                     rightOpen = false;
                  }
               }

               if(leftOpen != rightOpen) {
                  return leftOpen?left:right;
               } else {
                  return leftDistance < rightDistance?left:right;
               }
            }
         }
      }
   }

   /**
    * Swaps 0 and 1 and maps anything else to 2. The mapping is its own inverse for 0 to 2, so the
    * highlight box placed with remapSlot(selected) lands on the column drawing slot selected.
    */
   private final int remapSlot(int slot) {
      return slot == 0?1:(slot == 1?0:2);
   }

   /**
    * Draws the team's name and its per-slot stat bars at the bottom of the screen. clearOnly just
    * fills the band, and graphicStyle 2 draws the alternate icon strip with a single handling bar
    * per slot.
    */
   public final void drawTeamStats(Graphics g, int selected, boolean clearOnly, int team, int graphicStyle) {
      int unused = 0;
      LevelData teamData = this.game.teams[team];
      // A barTop of 0 means startMatch has not measured it yet, so the band is placed 21 pixels
      // above screenBottom.
      if(this.barTop == 0) {
         this.barTop = GameScene.screenBottom - 21;
      }

      if(clearOnly) {
         g.setColor(15);
         g.fillRect(0, this.barTop, GameMIDlet.screenWidth, GameScene.screenBottom - this.barTop);
      } else {

         // Styles 1 and 2 always place the band 21 pixels above screenBottom, even when startMatch
         // has measured barTop.
         if(graphicStyle == 1 || graphicStyle == 2) {
            this.barTop =  GameScene.screenBottom - 21 - 0;
            g.setColor(15);

            g.fillRect(0, this.barTop, GameMIDlet.screenWidth, GameScene.screenBottom - this.barTop - 0);
         } else {
            g.setColor(15);
            g.fillRect(0, this.barTop, GameMIDlet.screenWidth, GameScene.screenBottom - this.barTop);
         }


         TextRenderer textRenderer = this.game.textRenderer;
         String suffix = null;
         // The name suffix depends on the selected slot, 0 to 2.
         switch(selected) {
            case 0:
               suffix = ResourceLoader.getString(133);
               break;
            case 1:
               suffix = ResourceLoader.getString(134);
               break;
            case 2:
               suffix = ResourceLoader.getString(135);
         }

         textRenderer.drawPlain(g, teamData.shortName + suffix, 2, this.barTop + (this.game.textRenderer.getFontHeight() >> 1) - 6);
         int top = 0;
         int barX = 0;
         int rowY = (top = this.barTop) + 1;
         int frameY;
         // Style 2 centres the alternate icon strip in the band. Other styles draw the normal
         // strip one pixel below the band top.
         if(graphicStyle == 2) {
            frameY = (rowY - 1) + (GameScene.screenBottom - this.barTop - 0 - this.game.statIconsAlt.getHeight() >> 1);
            g.drawImage(this.game.statIconsAlt, 63, frameY, 20);
            barX = 63 + this.iconOffset;
         } else {
            g.drawImage(this.game.statIcons, 63, top + 1, 20);
            barX = 63 + this.iconOffset;
         }

         for(int column = 0; column < 3; ++column) {
            boolean dimmed = true;
            int statIndex = 0;
            statIndex = this.remapSlot(column) * 4;
            // Each team has four stat bytes per slot: toughness, pace, jump and handling. A bar is
            // stat * barWidth / 9 wide, so 9 fills it. Example: barWidth 28 and stat 6 give 18
            // pixels.
            byte toughness = teamData.stats[statIndex + 0];
            byte pace = teamData.stats[statIndex + 1];
            byte jump = teamData.stats[statIndex + 2];
            byte handling = teamData.stats[statIndex + 3];
            // statIndex / 4 equals remapSlot(column), so the selected slot's column is drawn in
            // the brighter colours and the other columns are dimmed.
            if(statIndex / 4 == selected) {
               hoops.glowBlue = 255;
               hoops.glowGreen = 255;
               hoops.pulseGlow();
               g.setColor(255, 255, hoops.glowBlue);
               dimmed = false;
            }

            int barY = top + 1;
            if(graphicStyle == 2) {
               // In style 2 the single bar is moved down by half the space left around the
               // alternate icon strip, so it sits level with the centred icons.
               barY += GameScene.screenBottom - this.barTop - 0 - this.game.statIconsAlt.getHeight() >> 1;
               if(dimmed) {
                  g.setColor(158, 0, 0);
               } else {
                  g.setColor(255, 0, 0);
               }

               g.fillRect(barX + 1, barY, handling * this.barWidth / 9, this.barRowHeight);
            } else {
               if(dimmed) {
                  g.setColor(158, 0, 0);
               } else {
                  g.setColor(255, 0, 0);
               }

               g.fillRect(barX + 1, barY, toughness * this.barWidth / 9, this.barRowHeight);
               int rowHeight;
               // The three bars for a slot are stacked with a 1 pixel gap, each barRowHeight tall,
               // one row per icon in the strip.
               barY += (rowHeight = this.barRowHeight) + 1;
               if(dimmed) {
                  g.setColor(0, 158, 0);
               } else {
                  g.setColor(0, 255, 0);
               }

               g.fillRect(barX + 1, barY, pace * this.barWidth / 9, this.barRowHeight);
               barY += rowHeight + 1;
               if(dimmed) {
                  g.setColor(0, 0, 158);
               } else {
                  g.setColor(0, 0, 255);
               }

               g.fillRect(barX + 1, barY, jump * this.barWidth / 9, this.barRowHeight);
            }

            // Each column is barWidth wide plus 4 pixels of spacing, the same stride the selection
            // box uses below.
            barX += this.barWidth + 1 + 3;
         }

         // Example: iconOffset 13, barWidth 31 and selected 0 remap to column 1, so the box starts
         // at 63 + 13 + 35 = 111.
         int selectedX = 63 + this.iconOffset + this.remapSlot(selected) * (this.barWidth + 1 + 3);
         g.setColor(16777215);
         top = this.barTop;
         if(graphicStyle != 1 && graphicStyle != 2) {
            g.drawRect(selectedX - 1, top, this.barWidth + 2, GameScene.screenBottom - 1 - top - 0);
            g.fillRect(selectedX, top, 1, GameScene.screenBottom - top - 0);
            g.fillRect(selectedX + this.barWidth, top, 1, GameScene.screenBottom - top - 0);
         } else {
            g.drawRect(selectedX - 1, top, this.barWidth + 2, GameScene.screenBottom - 1 - top - 0);
            g.fillRect(selectedX, top, 1, GameScene.screenBottom - top - 0);
            g.fillRect(selectedX + this.barWidth, top, 1, GameScene.screenBottom - top - 0);
         }

      }
   }

   /**
    * While aiState reports both teammates guarded the carrier waits. Otherwise it passes to the
    * least guarded teammate.
    */
   private final void passToOption(Unit carrier) {
      if(this.game.aiState.teammatesGuarded()) {
         carrier.startWait();
      } else {
         int slot = this.game.aiState.leastGuardedTeammate();
         carrier.passTo(this.game.squads[carrier.getSide()].units[slot]);
      }

   }

   private final void requestRedraw() {
      this.needsRedraw = true;
   }

   /**
    * Example: 12 to 10 gives true. 11 to 10 and 10 to 8 both give false.
    */
   private final boolean hasClearLead() {
      int first = this.game.squads[0].score;
      int second = this.game.squads[1].score;
      // a game ends at 11 points with a lead of at least two
      if (first < 11 && second < 11 || first - second < 2 && second - first < 2) {
         return false;
      }
      return true;
   }

   /**
    * True when the defending side has more than 9 points and is at least level. Example: attacking
    * 8 and defending 10 gives true, and 10 to 10 also gives true.
    */
   private final boolean isTrailingBadly() {
      int attackingScore = 0;
      int defendingScore = 0;
      if(this.game.squads[0].attacking) {
         attackingScore = this.game.squads[0].score;
         defendingScore = this.game.squads[1].score;
      } else {
         attackingScore = this.game.squads[1].score;
         defendingScore = this.game.squads[0].score;
      }

      if(defendingScore > 9 && defendingScore >= attackingScore) {
          return true;
       } else {
           return false;
       }
   }


   /**
    * Each event has a group of message string ids, and nextRandom picks one at random. Event 7 has
    * a single id, and any event without a group returns -1.
    */
   private final int pickMessageId(int event) {
      switch(event) {
      case 0:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 154;
         case 1:
            return 155;
         case 2:
            return 156;
         default:
            return 157;
         }
      case 1:
         switch(this.game.nextRandom(2)) {
         case 0:
            return 158;
         default:
            return 159;
         }
      case 2:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 168;
         case 1:
            return 169;
         case 2:
            return 170;
         default:
            return 171;
         }
      case 3:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 172;
         case 1:
            return 173;
         case 2:
            return 174;
         default:
            return 175;
         }
      case 4:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 176;
         case 1:
            return 177;
         case 2:
            return 178;
         default:
            return 179;
         }
      case 5:
         switch(this.game.nextRandom(2)) {
         case 0:
            return 180;
         default:
            return 181;
         }
      case 7:
         return 191;
      case 31:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 182;
         case 1:
            return 183;
         case 2:
            return 184;
         default:
            return 185;
         }
      case 36:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 160;
         case 1:
            return 161;
         case 2:
            return 162;
         default:
            return 163;
         }
      case 37:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 164;
         case 1:
            return 165;
         case 2:
            return 166;
         default:
            return 167;
         }
      case 38:
         switch(this.game.nextRandom(4)) {
         case 0:
            return 187;
         case 1:
            return 188;
         case 2:
            return 189;
         default:
            return 190;
         }
      default:
         return -1;
      }
   }

   /**
    * Nothing plays unless sound is on. A voice takes precedence over a cue, and if a voice is
    * chosen while one is already playing, neither sound plays.
    */
   private final synchronized void playEvent(int event) {
      if(this.hoops.soundOn) {
         int voiceId = this.getVoiceId(event);
         int cueId = this.getCueId(event);
         if(voiceId != -1) {
            if(!this.game.voicePlayer.isPlaying()) {
               this.game.voicePlayer.play(voiceId, 1);
               return;
            }
         } else if(cueId != -1) {
            this.game.audioPlayer.play(cueId, 1);
         }

      }
   }

   /**
    * Stops both players. reloadAssets calls this before it frees the match images.
    */
   private final void stopSounds() {
      this.game.audioPlayer.stop();
      this.game.voicePlayer.stop();
   }

   private final int getVoiceId(int event) {
      switch(event) {
      case 3:
         switch(this.game.nextRandom(4)) {
         case 0:
            return -1;
         case 1:
            return -1;
         case 2:
            return -1;
         default:
            return -1;
         }
      case 4:
         switch(this.game.nextRandom(2)) {
         case 0:
            return -1;
         default:
            return -1;
         }
      case 5:
         switch(this.game.nextRandom(3)) {
         case 0:
            return -1;
         case 1:
            return -1;
         default:
            return -1;
         }
      default:
         return -1;
      }
   }

   /**
    * Maps a sound event to an audio cue. Event 3 depends on which side attacks, and any event it
    * does not map, including -1, plays no cue.
    */
   private final int getCueId(int event) {
      switch(event) {
      case 0:
         return 99;
      case 1:
         return 101;
      case 2:
         return 100;
      case 3:
         return this.game.isHumanAttacking()?105:103;
      case 4:
         return 102;
      case 5:
         return 104;
      default:
         return -1;
      }
   }
}
