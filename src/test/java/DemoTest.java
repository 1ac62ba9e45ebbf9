/*
 * Runs the sketch once before every test and records measurements from each drawn frame, then lets
 * each test check those recordings after the run. The subclass wraps setup() and draw() and stores
 * values in lists and fields. The tests read those values on their own thread. A single latch
 * connects the two threads: it is released on exit, on any failure, or when exitActual runs, and
 * runDemo waits up to ten minutes for it. System.err is copied into a buffer so the first test can
 * search it for error text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * One run of the real sketch, started as demo.main starts it, serves every test: a run takes
 * about two minutes under software OpenGL. Watched only records what demo's own setup() and
 * draw() leave on the screen and in the scenes. The music is src/test/resources/music.mp3, a
 * 460 Hz tone that stands in for the silent placeholder on the test classpath.
 * Frames are read at the size of the screen itself (g), which under .ci/run is not 1920x1080.
 */
public class DemoTest {
	/**
	 * Frequency in Hz that must fall inside the FFT band with the largest analysis value.
	 */
	static final float TONE = 460;
	/**
	 * Holds every byte written to System.err during the run, alongside the real stream.
	 */
	static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
	static Watched sketch;

	static class Watched extends demo {
		/**
		 * Count of one, so the first countDown from exit, failure or exitActual releases it and
		 * later calls do nothing.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		/**
		 * Volatile because it is written on the sketch thread and read by the test thread.
		 */
		volatile Throwable failure;
		final List<Scene> order = new ArrayList<>();
		/**
		 * Taken from the slot before sceneIndex when exit() runs.
		 */
		Scene exitScene;
		/** {elapsed ms, 1 if white text pixels show} per Intro frame. */
		final List<long[]> introFrames = new ArrayList<>();
		/**
		 * Each end time has its own origin: intro counts from musicStart, opening from musicStart
		 * shifted back 8000 ms, and the rest from their scene's own start field.
		 */
		long introEnd, openingEnd, shadersEnd, pipesEnd, creditsEnd;
		/**
		 * Indexed by opening.camPathIndex; the opening test requires all eight to be true.
		 */
		final boolean[] paths = new boolean[8];
		/** {path, ms into path, 1 if the phone shows the bubble, dark laptop pixels}. */
		final List<long[]> openingFrames = new ArrayList<>();
		int[] shadersScreen;
		/**
		 * Stays -1 until the shaders capture; ties keep the lower index because the comparison is
		 * strict.
		 */
		int leadingBand = -1;
		/** {ms since the credits started, bright pixels in the band the cards are drawn in}. */
		final List<long[]> creditsFrames = new ArrayList<>();

		public void setup() {
			try {
				super.setup();
			} catch (Throwable t) {
				// Sends the failure to fail so the latch is released, rather than runDemo waiting
				// the full ten minutes.
				fail(t);
			}
		}

		public void draw() {
			try {
				// The scene, path and time are read before super.draw(), so a frame is filed under
				// the scene that was current when it started, even if draw switches scenes.
				Scene scene = scenes[sceneIndex];
				if (order.isEmpty() || order.get(order.size() - 1) != scene) order.add(scene);
				long now = millis();
				int path = opening.camPathIndex;
				long intoPath = now - opening.lastCamPathChange;
				super.draw();
				long elapsed = now - musicStart;
				if (scene == intro) {
					// Records 1 if any pixel in x 100 to 900 and the band from height-240 to
					// height-150 is brighter than mid grey.
					introFrames.add(new long[] { elapsed, bright(g, 100, 900, g.height - 240, g.height - 150) > 0 ? 1 : 0 });
					if (intro.done) introEnd = elapsed;
				}
				else if (scene == opening) {
					paths[path] = true;
					boolean blue = false;
					if (path >= 2 && path <= 4) {
						opening.phone.loadPixels();
						// Index 50 * 200 + 5 reads column 5 of row 50 when the phone buffer is 200
						// pixels wide.
						int bubble = opening.phone.pixels[50 * 200 + 5];
						blue = blue(bubble) > 200 && red(bubble) < 60;
					}
					// Counts pixels that are not bright in the laptop's 300x200 area. For example,
					// 1000 bright pixels give 60000 - 1000 = 59000. Paths other than 5 and 6
					// record 0.
					long dark = path == 5 || path == 6 ? 300 * 200 - bright(opening.laptop, 0, 300, 0, 200) : 0;
					openingFrames.add(new long[] { path, intoPath, blue ? 1 : 0, dark });
					if (opening.done) openingEnd = elapsed - 8000;
				}
				else if (scene == shaders) {
					// Only the first frame with bg 0 is captured, and the leading band is taken
					// from musicAnalysis on that same frame.
					if (shaders.bg == 0 && shadersScreen == null) {
						loadPixels();
						shadersScreen = pixels.clone();
						for (int i = 0; i < musicAnalysis.length; i++) {
							if (leadingBand < 0 || musicAnalysis[i] > musicAnalysis[leadingBand]) leadingBand = i;
						}
					}
					if (shaders.done) shadersEnd = millis() - shaders.spinStartTime;
				}
				else if (scene == pipes) {
					if (pipes.done) pipesEnd = millis() - pipes.start;
				}
				else {
					creditsFrames.add(new long[] { now - credits.startTime, bright(g, 0, g.width, g.height / 2 - 60, g.height / 2 + 110) });
					if (credits.done) creditsEnd = millis() - credits.startTime;
				}
				// Runs on every draw after exit() has been called; repeated countDowns are
				// harmless.
				if (exitScene != null) ended.countDown();
			} catch (Throwable t) {
				fail(t);
			}
		}

		/** Counts the pixels of the area brighter than mid grey. */
		int bright(PGraphics graphics, int x0, int x1, int y0, int y1) {
			// Uses graphics.width as the row stride, so the ranges must lie inside the buffer. A
			// pixel at exactly 128 is not counted.
			graphics.loadPixels();
			int count = 0;
			for (int y = y0; y < y1; y++) {
				for (int x = x0; x < x1; x++) if (brightness(graphics.pixels[x + y * graphics.width]) > 128) count++;
			}
			return count;
		}

		void fail(Throwable t) {
			// Stores the failure and releases the latch before rethrowing, so the first test
			// reports it. Checked throwables are wrapped in a RuntimeException.
			failure = t;
			ended.countDown();
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}

		public void exit() {
			// Saved before super.exit() so the value is set whatever the superclass does.
			exitScene = scenes[sceneIndex - 1];
			super.exit();
		}

		/** Stays in the JVM, which the test runner ends. */
		public void exitActual() {
			ended.countDown();
		}
	}

	@BeforeClass
	public static void runDemo() throws InterruptedException {
		PrintStream err = System.err;
		// Keeps writing to the original stream so the output still reaches the console.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				errors.write(b);
			}
		}, true));
		sketch = new Watched();
		PApplet.runSketch(new String[] { "demo" }, sketch);
		// If this wait times out, the assertion fails in @BeforeClass and no test runs.
		assertTrue("the demo ended", sketch.ended.await(10, TimeUnit.MINUTES));
	}

	@Test
	public void startLoadsEverythingPlaysTheScenesInOrderAndExits() {
		assertNull(sketch.failure);
		assertNotNull(sketch.intro.font);
		assertNotNull(sketch.shaders.rc);
		assertNotNull(sketch.music);
		// The order must be exactly these five, with no repeated or revisited scene.
		assertEquals(Arrays.asList(sketch.intro, sketch.opening, sketch.shaders, sketch.pipes, sketch.credits), sketch.order);
		assertEquals(sketch.credits, sketch.exitScene);
		assertFalse(errors.toString(), errors.toString().contains("OpenGL error"));
		assertFalse(errors.toString(), errors.toString().contains("Exception"));
	}

	@Test
	public void introShowsItsLinesFrom1400msAndEndsAfter7200ms() {
		int before = 0, during = 0;
		for (long[] frame : sketch.introFrames) {
			// Frames from 1300 to 1500 ms and from 7100 ms on are not checked, which allows for
			// timing around the text appearing.
			if (frame[0] < 1300) {
				assertEquals("no text at " + frame[0] + " ms", 0, frame[1]);
				before++;
			}
			else if (frame[0] > 1500 && frame[0] < 7100) {
				assertEquals("text at " + frame[0] + " ms", 1, frame[1]);
				during++;
			}
		}
		assertTrue(before > 0 && during > 0);
		// introEnd comes from the last frame where done was true, because each such frame
		// overwrites it.
		assertTrue(sketch.introEnd + " ms", sketch.introEnd >= 7200 && sketch.introEnd < 8500);
	}

	@Test
	public void openingWalksItsPathsWithThePhoneAndLaptopScreens() {
		assertEquals(9, sketch.opening.objects.size());
		for (boolean seen : sketch.paths) assertTrue(seen);
		int dark = 0, lit = 0;
		long coding = -1, done = -1;
		for (long[] frame : sketch.openingFrames) {
			// Treats each path as 3000 ms long; && binds tighter than ||, so path 2 is always
			// checked and path 3 only before 45 %. For example, 1500 ms gives 0.5, which is not
			// checked.
			float part = frame[1] / 3000f;
			if (frame[0] == 2 || frame[0] == 3 && part < 0.45f) {
				assertEquals("phone dark on path " + frame[0], 0, frame[2]);
				dark++;
			}
			else if (frame[0] == 4 || frame[0] == 3 && part > 0.55f) {
				assertEquals("phone lit on path " + frame[0], 1, frame[2]);
				lit++;
			}
			if (frame[0] == 5 || frame[0] == 6 && frame[1] < 3900) assertTrue("laptop text on path " + frame[0], frame[3] > 0);
			// coding keeps the last value from 100 to 900 ms into path 6 and done the last from
			// 3100 to 3900 ms; they must differ, so the laptop image has changed.
			if (frame[0] == 6 && frame[1] > 100 && frame[1] < 900) coding = frame[3];
			if (frame[0] == 6 && frame[1] > 3100 && frame[1] < 3900) done = frame[3];
		}
		assertTrue(dark > 0 && lit > 0);
		assertTrue(coding > 0 && done > 0);
		assertNotEquals(coding, done);
		assertTrue(sketch.openingEnd + " ms", sketch.openingEnd >= 20000 && sketch.openingEnd < 23000);
	}

	@Test
	public void shadersColourTheCubesAndTheBarsFollowTheMusic() {
		int[] screen = sketch.shadersScreen;
		assertNotNull(screen);
		int width = sketch.g.width, height = sketch.g.height;
		int centre = screen[height / 2 * width + width / 2];
		assertNotEquals(sketch.color(255), centre);
		assertNotEquals(sketch.color(107, 156, 255), centre);
		int band = sketch.leadingBand;
		// For example, a centre of 450 and a width of 40 accept tones from 430 to 470 Hz.
		float middle = sketch.fft.getAverageCenterFrequency(band), half = sketch.fft.getAverageBandWidth(band) / 2;
		assertTrue(middle + " Hz band", TONE >= middle - half && TONE <= middle + half);
		// Reads two pixels into the band's slot on row height-2, with slots of width / avgSize
		// pixels, rounded down.
		int bar = screen[(height - 2) * width + band * (width / sketch.fft.avgSize()) + 2];
		// Green to orange, under the last step of the white fade.
		assertTrue(PApplet.hex(bar), sketch.blue(bar) < 10 && sketch.green(bar) >= 128);
		assertTrue(sketch.shadersEnd + " ms", sketch.shadersEnd >= 20000 && sketch.shadersEnd < 22000);
	}

	@Test
	public void pipesTilesAreBandedRedGreenBlueAndTheSceneEndsAfter27s() {
		for (int i = 0; i < 3; i++) {
			int[] tile = sketch.pipes.textures[i].pixels;
			assertEquals(100 * 100, tile.length);
			// Rows 0 to 4 and 96 to 99 of column 50 must be black, and rows 5 to 95 pure red,
			// green or blue for tiles 0, 1 and 2.
			for (int y : new int[] { 0, 4, 96, 99 }) assertEquals(sketch.color(0), tile[y * 100 + 50]);
			for (int y : new int[] { 5, 50, 95 }) assertEquals(sketch.color(i == 0 ? 255 : 0, i == 1 ? 255 : 0, i == 2 ? 255 : 0), tile[y * 100 + 50]);
		}
		assertTrue(sketch.pipesEnd + " ms", sketch.pipesEnd >= 27000 && sketch.pipesEnd < 28500);
	}

	@Test
	public void creditsShowSixCardsOneASecondThenTheDemoExits() {
		long[] cards = new long[6];
		for (long[] frame : sketch.creditsFrames) {
			// Whole seconds select the card. For example, 2350 ms is card 2, 350 ms into it, so it
			// is checked. The first and last 100 ms of each second and anything after six seconds
			// are skipped.
			int card = (int) (frame[0] / 1000);
			long into = frame[0] % 1000;
			if (card >= 6 || into < 100 || into > 900) continue;
			// The first checked frame fixes the card's bright count, and every later frame in that
			// second must match it exactly.
			if (cards[card] == 0) cards[card] = frame[1];
			assertEquals("card " + card, cards[card], frame[1]);
		}
		for (int i = 0; i < 6; i++) {
			assertTrue("card " + i + " shown", cards[i] > 0);
			if (i > 0) assertNotEquals(cards[i - 1], cards[i]);
		}
		assertTrue(sketch.creditsEnd + " ms", sketch.creditsEnd >= 6000 && sketch.creditsEnd < 7000);
		assertEquals(sketch.credits, sketch.exitScene);
	}
}
