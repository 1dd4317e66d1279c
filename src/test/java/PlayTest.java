/*
 * Plays a new game: each test starts from newGame, then presses keys or sets the canvas's ball,
 * paddle, brick and capsule fields inside onPhone, so that each change lands between two frames,
 * and then waits for the game thread to react. The helpers place a ball or capsule where the
 * coming ticks will hit a brick, lose the ball or catch the capsule. Tests that swap game.random
 * or set system properties put them back in finally, so the tests after them see the normal game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// play, from a new game started in the main menu
public class PlayTest extends GameHarness {

	@Before
	public void startGame() {
		newGame();
	}

	// sends the ball up into a static brick from just below it, with no invaders in its way
	static void hitBrick(final int cell) {
		// Taken before the setup, so that until can wait for this cell's count to drop, whatever
		// it started at.
		final int alive = game.brickAlive[cell];
		onPhone(new Runnable() {
			public void run() {
				// Zeroing brickHits and movingBricksLeft clears the invaders, so none stands in
				// the ball's way.
				for (int i = 0; i < 42; i++) {
					game.brickHits[i] = 0;
				}
				game.movingBricksLeft = 0;
				game.ballsInPlay = 1;
				game.ballActive[0] = game.ballUp[0] = game.ballLeft[0] = true;
				// The grid has 7 columns of 32 by 16 cells; for cell 37, column 2 and row 5, the
				// ball starts at boardX + 72 and boardY + 100, moving up and left.
				game.ballX[0] = game.boardX + (cell % 7) * 32 + 8;
				game.ballY[0] = game.boardY + (cell / 7) * 16 + 20;
			}
		});
		until(new Until() {
			boolean done() {
				return game.brickAlive[cell] < alive;
			}
		});
	}

	// drops the ball below the paddle
	static void loseBall(final int lives, final int score) {
		onPhone(new Runnable() {
			public void run() {
				// The caller chooses the lives and the score that losing one ball leads to; with
				// lives 1 the loss ends the game.
				game.lives = lives;
				game.score = score;
				game.paddleX = 100;
				game.ballsInPlay = 1;
				game.ballActive[0] = true;
				game.ballUp[0] = false;
				// Placed at y 340 of the 360-pixel screen and heading down.
				game.ballY[0] = 340;
			}
		});
		until(new Until() {
			boolean done() {
				return game.lives == lives - 1;
			}
		});
	}

	static void catchCapsule(final byte type) {
		onPhone(new Runnable() {
			public void run() {
				// The capsule is placed 12 pixels above the paddle and 10 pixels in from its left
				// end; powerType returning to 0 shows it was caught.
				game.powerType = type;
				game.powerX = game.paddleX + 10;
				game.powerY = game.paddleY - 12;
			}
		});
		until(new Until() {
			boolean done() {
				return game.powerType == 0;
			}
		});
	}

	static void clearBoard(final int level) {
		onPhone(new Runnable() {
			public void run() {
				// Both the bricks and the invaders are emptied, together with their counts, and
				// the level is set so that the next FIRE advances from it.
				game.level = level;
				for (int i = 0; i < 42; i++) {
					game.brickAlive[i] = game.brickHits[i] = 0;
				}
				game.bricksLeft = game.movingBricksLeft = 0;
			}
		});
	}

	@Test
	public void keysMoveThePaddleAndLaunchTheBallIntoTheBricks() {
		// A new game is level 0 with three ships, no score, and the first layout in levelCells.
		assertEquals(0, game.level);
		assertEquals(3, game.lives);
		assertEquals(0, game.score);
		assertArrayEquals(game.levelLayouts[0], game.levelCells);
		int x = game.paddleX;
		press(LEFT);
		assertTrue(game.paddleX < x);
		x = game.paddleX;
		press(RIGHT);
		assertTrue(game.paddleX > x);
		press(FIRE);
		assertEquals(1, game.ballsInPlay);
		until(new Until() {
			boolean done() {
				// 9 is the score for one broken brick, as greyBrickTakesTwoHits also shows.
				return game.score == 9;
			}
		});
	}

	@Test
	public void heldFireSendsMissilesThatDestroyInvaders() {
		final int invaders = game.movingBricksLeft;
		onPhone(new Runnable() {
			public void run() {
				// the missiles fly right of the board; an invader comes over them
				game.paddleX = 360;
				game.brickX[33] = 385;
			}
		});
		phone.keyPressed(FIRE);
		until(new Until() {
			boolean done() {
				// FIRE is held down, not pressed, so missiles keep coming until the invader at
				// cell 33 has no hits left.
				return game.brickHits[33] == 0;
			}
		});
		phone.keyReleased(FIRE);
		assertEquals(invaders - 1, game.movingBricksLeft);
	}

	@Test
	public void greyBrickTakesTwoHits() {
		hitBrick(2);
		// Cell 2 needs two hits: the first leaves 1 and scores nothing, the second clears it for 9
		// points.
		assertEquals(1, game.brickAlive[2]);
		assertEquals(0, game.score);
		hitBrick(2);
		assertEquals(0, game.brickAlive[2]);
		assertEquals(9, game.score);
	}

	@Test
	public void extraShipEvery5000Points() {
		// 4995 + 9 = 5004 passes 5000, which gives a fourth ship and moves nextLifeScore on to
		// 10000.
		game.score = 4995;
		hitBrick(37);
		assertEquals(5004, game.score);
		assertEquals(4, game.lives);
		assertEquals(10000, game.nextLifeScore);
	}

	@Test
	public void touchDragsThePaddleLaunchesAndFires() {
		final int x = game.paddleX;
		// One touch both launches the ball and fires a missile; dragging 60 pixels right must then
		// pull the paddle more than 40 pixels right.
		phone.pointerPressed(300, 200);
		until(new Until() {
			boolean done() {
				return game.ballsInPlay == 1 && game.bulletActive[0];
			}
		});
		phone.pointerDragged(360, 200);
		until(new Until() {
			boolean done() {
				return game.paddleX > x + 40;
			}
		});
		phone.pointerReleased(360, 200);
	}

	@Test
	public void tiltMovesThePaddleUpToTheWalls() throws InterruptedException {
		try {
			// The accelerometer is read from this property: y at -3 m/s2 tilts the paddle left
			// until it stops at 15, and y at +3 tilts it right until 399. The sleep checks that it
			// stays at the wall.
			System.setProperty("accelerometer", "0,-3,9.8");
			until(new Until() {
				boolean done() {
					return game.paddleX == 15;
				}
			});
			sleep(100);
			assertEquals(15, game.paddleX);
			System.setProperty("accelerometer", "0,3,9.8");
			until(new Until() {
				boolean done() {
					return game.paddleX == 399;
				}
			});
		} finally {
			// Put back level, 0,0,9.8, even if a wait fails, so the paddle does not drift in later
			// tests.
			System.setProperty("accelerometer", "0,0,9.8");
		}
		// a phone with no accelerometer to read starts the game all the same
		System.clearProperty("microedition.sensor.version");
		try {
			GameCanvas next = new GameCanvas(midlet);
			next.gameThread.join(500);
			assertTrue(next.gameThread.isAlive());
		} finally {
			System.setProperty("microedition.sensor.version", "1.0");
		}
	}

	@Test
	public void caughtCapsulesChangeThePlay() {
		press(FIRE);
		// Type 2 makes three balls, type 1 widens the paddle to 58, type 3 narrows it to 49, and
		// type 4 sets every ball speed to 4, even the one set to 9.
		catchCapsule((byte) 2);
		assertEquals(3, game.ballsInPlay);
		assertTrue(game.ballActive[2]);
		catchCapsule((byte) 1);
		assertEquals(58, game.paddleWidth);
		assertEquals(1, game.paddleFrame);
		catchCapsule((byte) 3);
		assertEquals(49, game.paddleWidth);
		assertEquals(2, game.paddleFrame);
		game.ballSpeed[1] = 9;
		catchCapsule((byte) 4);
		assertArrayEquals(new int[] { 4, 4, 4 }, game.ballSpeed);
	}

	@Test
	public void brokenBricksDropCapsulesFromTheSecondLevelWhereTheyStood() {
		Random random = game.random;
		// nextInt() always returns 99, so the drop comes out the same on every run: no capsule on
		// level 0, and on level 1 a type-4 capsule at cell 38's column, boardX + 3 * 32.
		game.random = new Random() {
			public int nextInt() {
				return 99;
			}
		};
		try {
			hitBrick(37);
			assertEquals(0, game.powerType);
			game.level = 1;
			hitBrick(38);
			assertEquals(4, game.powerType);
			assertEquals(game.boardX + 3 * 32, game.powerX);
		} finally {
			game.random = random;
		}
	}

	@Test
	public void clearedLevelLeadsToTheNextLayout() {
		// FIRE on an empty board moves on to level 1 and loads its layout.
		clearBoard(0);
		press(FIRE);
		assertEquals(1, game.level);
		assertArrayEquals(game.levelLayouts[1], game.levelCells);
	}

	@Test
	public void levelEndsOnlyWithoutBricksAndInvadersAndBallsSpeedUpEveryTenLevels() {
		// Only the bricks are cleared and the invaders stay, so FIRE launches a ball and level 0
		// goes on.
		onPhone(new Runnable() {
			public void run() {
				for (int i = 0; i < 42; i++) {
					game.brickAlive[i] = 0;
				}
				game.bricksLeft = 0;
			}
		});
		press(FIRE);
		assertEquals(0, game.level);
		assertEquals(1, game.ballsInPlay);
		// Clearing level 9 leads to level 10, where speedBase becomes 6 and no ball starts slower.
		clearBoard(9);
		press(FIRE);
		assertEquals(10, game.level);
		assertEquals(6, game.speedBase);
		assertTrue(game.ballSpeed[0] >= 6);
	}

	@Test
	public void lostBallCostsAShipVibratesAndResetsTheBoard() {
		int vibrated = vibrations;
		loseBall(3, 0);
		assertEquals(0, game.ballsInPlay);
		// (640 - 49) / 2 = 295 puts the 49-pixel paddle back in the middle of the 640-pixel
		// screen.
		assertEquals((640 - 49) / 2, game.paddleX);
		assertEquals(vibrated + 1, vibrations);
	}

	@Test
	public void lostBallAmongSeveralShiftsTheOthers() {
		onPhone(new Runnable() {
			public void run() {
				// Ball 0 falls out while balls 1 and 2 climb. The two left move down a slot, so
				// ball 1's speed 11 ends up in slot 0, slot 2 empties, and no ship is lost.
				game.ballsInPlay = 3;
				for (int i = 1; i < 3; i++) {
					game.ballActive[i] = game.ballUp[i] = true;
					game.ballX[i] = 60;
					game.ballY[i] = 250;
				}
				game.ballSpeed[1] = 11;
				game.ballActive[0] = true;
				game.ballUp[0] = false;
				game.ballY[0] = 340;
			}
		});
		until(new Until() {
			boolean done() {
				return game.ballsInPlay == 2;
			}
		});
		assertEquals(11, game.ballSpeed[0]);
		assertTrue(game.ballActive[1]);
		assertFalse(game.ballActive[2]);
		assertEquals(3, game.lives);
	}

	@Test
	public void gameOverLeadsToTheInitialsOnlyForAScoreThatBeatsTheTable() {
		// With 0 points the game ends without asking for a name. Then 500 beats the table's 300
		// but not 600, so nameBox opens and ACE goes in third, with 300 moving down to fourth.
		loseBall(1, 0);
		press(FIRE);
		waitScreen(2);
		game.highScores[0] = 900;
		game.highScores[1] = 600;
		game.highScores[2] = 300;
		openMenuItem(0, 3);
		loseBall(1, 500);
		press(FIRE);
		until(new Until() {
			boolean done() {
				return phone.getCurrent() == game.nameBox;
			}
		});
		game.nameBox.setString("ACE");
		// Sends OK as the phone does when the player confirms the text box.
		phone.commandAction(new Command("Ok", Command.OK, 1), game.nameBox);
		waitScreen(10);
		assertArrayEquals(new int[] { 900, 600, 500, 300, 0 }, game.highScores);
		assertEquals("ACE", game.highScoreNames[2]);
		assertEquals("3. 00500 - ACE", game.lines[2]);
	}

	@Test
	public void pauseMenuDoesNotCountItsTime() {
		// startTime must move on by at least the 300 ms spent in the pause menu, so paused time is
		// not counted.
		long start = game.startTime;
		press(game.actionCodes[1]);
		waitScreen(9);
		sleep(300);
		press(FIRE);
		waitScreen(3);
		assertTrue(game.startTime >= start + 300);
		// the phone hiding the game pauses it too
		onPhone(new Runnable() {
			public void run() {
				// Called on the event thread, as the phone calls it. The game goes to the pause
				// menu and drops its music player; DOWN and FIRE then switch the music off and on
				// from there.
				game.hideNotify();
			}
		});
		waitScreen(9);
		assertNull(game.music);
		press(DOWN);
		press(FIRE);
		assertFalse(game.musicOn);
		press(FIRE);
		assertEquals(Player.STARTED, game.music.getState());
		press(UP);
		press(UP);
		press(FIRE);
		waitScreen(2);
	}
}
