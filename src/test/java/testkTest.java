/*
 * Runs the testk sketch under JUnit. It launches the sketch with runSketch, holds its draw loop
 * still and advances one frame at a time, so each test can set fields such as mouseX, index, pimg
 * or img and then read what the sketch computed. The helper image builder feeds black-and-white
 * shapes to the difference, dilation, erosion and labelling methods. Results are checked against
 * the sketch's own loaded frames, its histogram fields, its Kalman filter state and its console
 * output. Each test starts a fresh sketch instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class testkTest {
	// The sketch as main() runs it, but draw() runs only when a test steps it.
	static class Sketch extends testk {
		/**
		 * draw() runs on the sketch's animation thread while step() polls from the test thread, so
		 * volatile lets the poll see the reset.
		 */
		volatile boolean stepping;

		public void setup() {
			super.setup();
			// Called after super.setup(), so frames come only from the redraw() in step().
			noLoop();
		}

		public void draw() {
			if (stepping)
				super.draw();
			// The flag is cleared after every draw, so a draw that step did not request does
			// nothing and step still returns.
			stepping = false;
		}

		/**
		 * Blocks until the requested frame has finished, polling every 5 ms with no time limit.
		 */
		void step() throws InterruptedException {
			stepping = true;
			redraw();
			while (stepping)
				Thread.sleep(5);
		}
	}

	static Sketch start() {
		Sketch sketch = new Sketch();
		PApplet.runSketch(new String[] { "--bgcolor=#ECE9D8", "testk" }, sketch);
		return sketch;
	}

	// A black image with white rectangles, each given as minx, maxx, miny, maxy.
	static PImage blocks(testk sketch, int width, int height, int[]... rects) {
		// Bounds are inclusive, so {3, 8, 3, 8} whitens 6 by 6 = 36 pixels; a rectangle must lie
		// inside the image or the index overflows.
		PImage image = sketch.createImage(width, height, PApplet.RGB);
		for (int[] r : rects)
			for (int y = r[2]; y <= r[3]; y++)
				for (int x = r[0]; x <= r[1]; x++)
					image.pixels[x + y * width] = sketch.color(255);
		return image;
	}

	@Test
	public void sequenceAdvancesByFourAndRestartsAtOne() throws Exception {
		Sketch sketch = start();
		sketch.mouseX = 20;
		// From 216 the index moves by 4. The frame loaded is the one named by the old index: 216
		// gives 220 with frame 216. After 220 the expected sequence wraps to 1 and then 5.
		sketch.index = 216;
		sketch.step();
		assertEquals(220, sketch.index);
		assertArrayEquals(sketch.loadImage("komakutC216.jpg").pixels, sketch.img.pixels);
		sketch.step();
		sketch.step();
		assertEquals(5, sketch.index);
		assertArrayEquals(sketch.loadImage("komakutC001.jpg").pixels, sketch.img.pixels);
		// The difference was taken against frame 000.
		int[] difference = sketch.dimg.pixels.clone();
		// Recomputing with frame 000 as the previous image must reproduce the saved difference.
		sketch.pimg = sketch.loadImage("komakutC000.jpg");
		sketch.CalDif();
		assertArrayEquals(sketch.dimg.pixels, difference);
	}

	@Test
	public void differenceTurnsWhiteAboveTheSensitivity() throws Exception {
		Sketch sketch = start();
		sketch.pimg = sketch.createImage(2, 1, PApplet.RGB);
		sketch.img = sketch.createImage(2, 1, PApplet.RGB);
		sketch.dimg = sketch.createImage(2, 1, PApplet.RGB);
		sketch.img.pixels[0] = sketch.color(65, 0, 0);
		sketch.img.pixels[1] = sketch.color(64, 0, 0);
		// At mouseX 20 the expected cut lies between a red difference of 64 (black) and 65
		// (white). At mouseX 0, 65 is expected to be black.
		sketch.mouseX = 20;
		sketch.CalDif();
		assertEquals(255, sketch.red(sketch.dimg.pixels[0]), 0);
		assertEquals(0, sketch.red(sketch.dimg.pixels[1]), 0);
		sketch.mouseX = 0;
		sketch.CalDif();
		assertEquals(0, sketch.red(sketch.dimg.pixels[0]), 0);
	}

	@Test
	public void closingFillsAGapAndLeavesTheFrameBlack() throws Exception {
		Sketch sketch = start();
		// Two 6 by 6 squares leave a one-pixel gap at column 9. Dilation then erosion should fill
		// (9,5) and keep the outer border black.
		PImage input = blocks(sketch, 20, 12, new int[] { 3, 8, 3, 8 }, new int[] { 10, 15, 3, 8 });
		PImage dilated = sketch.createImage(20, 12, PApplet.RGB);
		PImage closed = sketch.createImage(20, 12, PApplet.RGB);
		sketch.Dilation(input, dilated);
		sketch.Erosion(dilated, closed);
		assertEquals(255, sketch.red(closed.pixels[9 + 5 * 20]), 0);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 20; x++)
				if (x == 0 || y == 0 || x == 19 || y == 11)
					assertEquals("pixel " + x + "," + y, 0, sketch.red(closed.pixels[x + y * 20]), 0);
	}

	@Test
	public void labellingNumbersRegionsAndDropsLines() throws Exception {
		Sketch sketch = start();
		PImage input = blocks(sketch, 120, 80, new int[] { 10, 30, 10, 30 }, new int[] { 60, 80, 40, 60 },
				new int[] { 10, 100, 70, 70 });
		PImage labels = sketch.createImage(120, 80, PApplet.RGB);
		sketch.FindCoCo(input, labels);
		// Labels go in the red channel, numbered from 50 in scan order. The line at row 70 gets 52
		// but is expected to have no tobjects entry.
		assertEquals(50, sketch.red(labels.pixels[20 + 20 * 120]), 0);
		assertEquals(51, sketch.red(labels.pixels[70 + 50 * 120]), 0);
		assertEquals(52, sketch.red(labels.pixels[50 + 70 * 120]), 0);
		testk.TObject first = sketch.tobjects[0], second = sketch.tobjects[1];
		assertArrayEquals(new int[] { 10, 30, 10, 30 }, new int[] { first.minx, first.maxx, first.miny, first.maxy });
		assertArrayEquals(new int[] { 60, 80, 40, 60 }, new int[] { second.minx, second.maxx, second.miny, second.maxy });
		assertNull(sketch.tobjects[2]);
		// A region deeper than the fill's limit leaves later regions whole.
		input = blocks(sketch, 140, 160, new int[] { 5, 124, 5, 124 }, new int[] { 10, 20, 135, 145 });
		sketch.FindCoCo(input, sketch.createImage(140, 160, PApplet.RGB));
		boolean found = false;
		for (testk.TObject o : sketch.tobjects)
			found |= o != null && o.minx == 10 && o.maxx == 20 && o.miny == 135 && o.maxy == 145;
		assertTrue(found);
	}

	@Test
	public void kalmanPredictionFollowsTheSquare() throws Exception {
		Sketch sketch = start();
		sketch.mouseX = 20;
		for (int i = 0; i < 16; i++)
			sketch.step();
		// The square's centre is the mean of the frame's dark pixels.
		double x = 0, y = 0, n = 0;
		for (int i = 0; i < sketch.img.pixels.length; i++)
			if (sketch.red(sketch.img.pixels[i]) < 128) {
				x += i % sketch.img.width;
				y += i / sketch.img.width;
				n++;
			}
		assertEquals(x / n, sketch.kalmanszuro.s.get(0, 0), 30);
		assertEquals(y / n, sketch.kalmanszuro.s.get(1, 0), 30);
		// The filter starts from the given position and velocity.
		sketch.kalmanszuro = sketch.new Kalmanszuro(120, 40, -15, 1);
		assertEquals(105, sketch.kalmanszuro.s.get(0, 0), 1e-9);
		assertEquals(41, sketch.kalmanszuro.s.get(1, 0), 1e-9);
		// The nearest object by unsigned offset product is chosen, here the first of three.
		sketch.kalmanszuro = sketch.new Kalmanszuro(120, 40, 0, 0);
		// From (120,40), the box centres (125,45), (150,70) and (20,140) give products 25, 900 and
		// 10000, so x becomes 125.
		sketch.FindCoCo(blocks(sketch, 200, 160, new int[] { 120, 130, 40, 50 }, new int[] { 145, 155, 65, 75 },
				new int[] { 15, 25, 135, 145 }), sketch.createImage(200, 160, PApplet.RGB));
		assertEquals(125, sketch.kalmanszuro.x, 0);
	}

	@Test
	public void histogramCountsBlackAndWhite() throws Exception {
		Sketch sketch = start();
		sketch.mouseX = 20;
		sketch.step();
		int[] hist = sketch.hist;
		// One stepped frame should be binary, so only bins 0 and 255 count pixels.
		assertTrue(hist[255] > 0);
		assertEquals(sketch.img.width * sketch.img.height, hist[0] + hist[255]);
		assertEquals(Math.max(hist[0], hist[255]), sketch.histMax);
	}

	@Test
	public void consoleExamplePrintsSevenPredictCorrectPairs() throws Exception {
		Sketch sketch = start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The print stream flushes on every println, and the finally block restores the console
		// even if KalmankaOri throws.
		System.setOut(new PrintStream(printed, true));
		try {
			sketch.KalmankaOri();
		} finally {
			System.setOut(out);
		}
		// 16 lines are expected: a header, column names, then seven predict/correct pairs, with
		// each correct line carrying a number that may be negative.
		String[] lines = printed.toString().split("\n");
		assertEquals(16, lines.length);
		assertTrue(lines[0].startsWith("first x:"));
		assertTrue(lines[1].startsWith("no; x; y; dx; dy;"));
		for (int i = 0; i < 7; i++) {
			assertTrue(lines[2 + 2 * i].startsWith(i + ";;;;;"));
			assertTrue(lines[3 + 2 * i].matches(i + ";-?\\d.*"));
		}
	}
}
