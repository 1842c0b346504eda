/*
 * Loads a numbered sequence of JPEG frames, subtracts each from the previous one, and binarizes
 * the difference with a gain set by the mouse. It then closes gaps with a dilation followed by an
 * erosion, labels the blobs by recursive flood fill, and follows one blob with a Kalman filter.
 * Each draw() call runs that chain through dimg, b1img, b2img and b3img and shows the four stages
 * in a 2×2 grid. FindCoCo and CoCo share the fields ind, rec, cosize and the bounding-box fields
 * during a fill. The filter is created at the first blob that passes the size test, and after that
 * it predicts and corrects once per frame.
 */
import jama.Matrix;

import java.util.Random;

import jkalman.JKalman;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class testk extends PApplet {
	/**
	 * Current depth of CoCo's recursion. Once it passes 1500 the fill stops going deeper, so a
	 * large region can be left only partly labeled.
	 */
	int rec = 0; //rekurzió mélység jelentosség nélküli változó
	int index;
	//változók a képekhez
	PImage img, pimg, b1img, b2img, b3img, dimg;
	//változók a hisztogrammhoz
	int histMax;
	int[] hist;
	//változók a címkézéshez
	int cosize, minx, maxx, miny, maxy, ind;
	PGraphics drawing;
	Kalmanszuro kalmanszuro;
	/**
	 * Stays true until the first blob passes the area test in FindCoCo. That blob then seeds
	 * kalmanszuro.
	 */
	boolean firstobject = true;

	//konstruktor kalmanfiltteres mozgás követéshez
	class Kalmanszuro {
		public JKalman kalman; //kalman objektum
		public Random rand;
		// x(k)=x(k-1)+dx*t(+ kovariancia zaj) -> x(k)=x(k-1)+dx
		// x(k)=x(k-1)+dx illetve
		// y(k)=y(k-1)+dy
		//                          x y dx  dy
		public double x, y, dx, dy;
		public Matrix s, c, m; //előrejelzés, korrekció, méres
		public double[][] tr;
		/**
		 * Sets up a constant-velocity model with four state values and two measured values, an
		 * identity error covariance and the given start state, then runs one Predict. With this
		 * transition, a start of (100, 50, -15, 1) predicts x=85 and y=51.
		 */
		public Kalmanszuro(float startx, float starty, float startdx, float startdy) {
			//2 db méres, 4 db jellemzőt vizsgálok (x, y, dx,dy)
			try {
				kalman = new JKalman(4, 2);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

			//mozgó objektum kezdőértékei
			x = startx;
			y = starty;
			dx = startdx;
			dy = startdy;

			//predikciós, korrekciós, mérési mátrixok létrehozása
			s = new Matrix(4, 1);
			c = new Matrix(4, 1);
			m = new Matrix(2, 1);
			m.set(0, 0, x);
			m.set(1, 0, y);
			// állapotátmeneti mátrix, pl. x=x+dx
			double[][] tr = { { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, { 0, 0, 1, 0 },
					{ 0, 0, 0, 1 } };
			kalman.setTransition_matrix(new Matrix(tr));
			//example
			// [[1,0,1,0],
			//  [0,1,0,1],
			//  [0,0,1,0],
			//  [0,0,0,1]]
			// vagyis ha az állapot (x,y,dx,dy) akkor az
			//új állapot x,y,dx,dy lesz, ahol
			// x=x+dx, dx=dx, illetve
			// y=y+dy, dy=dy

			// a Post mátrix négyzetes, I identity (átlóban 1-es a többin 0)
			kalman.setError_cov_post(kalman.getError_cov_post().identity()); //Pk

			// valószínűségi változónk állapota
			kalman.setState_post(new Matrix(new double[][] { { x }, { y }, { dx }, { dy } }));

			System.out.println("first x:" + x + ", y:" + y + ", dx:" + dx
					+ ", dy:" + dy);
			s = kalman.Predict();
			System.out.println("first x:" + s.get(0, 0) + ", y:" + s.get(1, 0));
			System.out
					.println("no; x; y; dx; dy; predictionX; predictionY; predictionDx; predictionDy; correctionX; correctionY; correctionDx; correctionDy;");
		}
	}

	class TObject {
		public float centerx;
		public float centery;
		public int maxx;
		public int maxy;
		public int minx;
		public int miny;

		public TObject(float centerx, float centery, int maxx, int minx, int maxy, int miny) {
			this.centerx = centerx;
			this.centery = centery;
			this.maxx = maxx;
			this.maxy = maxy;
			this.minx = minx;
			this.miny = miny;
		}
	}

	/**
	 * Blob boxes for the current frame. Only entries below FindCoCo's local objindex are read, so
	 * slots left over from an earlier frame are ignored.
	 */
	TObject[] tobjects = new TObject[100];
	TObject[] ptobjects = new TObject[100];

	public void setup() {
		index = 0;
		dimg = loadImage("komakutC000.jpg");
		// The window holds four frame-sized panels: input, difference, closed mask and labels.
		size(2 * dimg.width, 2 * dimg.height);
		b1img = createImage(dimg.width, dimg.height, RGB);
		b2img = createImage(dimg.width, dimg.height, RGB);
		b3img = createImage(dimg.width, dimg.height, RGB);
		if (index < 10)
			pimg = loadImage("komakutC00" + index + ".jpg");
		if (index > 9)
			pimg = loadImage("komakutgC0" + index + ".jpg");
		// The sequence steps by four frames, so draw() begins at frame 4 against frame 0.
		index = index + 4;

	}

	public void draw() {
		// After frame 220 the index wraps to 1 and the reference frame goes back to frame 0. The
		// file name pads the index to three digits, so index 48 loads komakutC048.jpg.
		if (index > 220) {
			index = 1;
			pimg = loadImage("komakutC000.jpg");
		}
		if (index < 10)
			img = loadImage("komakutC00" + index + ".jpg");
		if (index > 9 && index < 100)
			img = loadImage("komakutC0" + index + ".jpg");
		if (index > 99)
			img = loadImage("komakutC" + index + ".jpg");
		// A fresh black image is needed because FindCoCo treats red 0 in the output as "not yet
		// labeled".
		b3img = createImage(dimg.width, dimg.height, RGB);
		index = index + 4;
		image(img, 0, 0);
		img.loadPixels();
		pimg.loadPixels();
		CalDif();
		dimg.updatePixels();
		image(dimg, img.width, 0);
		Dilation(dimg, b1img);
		b1img.updatePixels();
		Erosion(b1img, b2img);
		b2img.updatePixels();
		image(b2img, 0, img.height);
		b2img.loadPixels();
		b3img.loadPixels();
		FindCoCo(b2img, b3img);
		b3img.updatePixels();
		image(b3img, img.width, img.height);
		hist = new int[256];
		CalHist();
		DrawHist(100, 0);
		// The current frame becomes the reference, so the next difference compares frames four
		// apart.
		pimg = img;
		text("input a detektált objektumokkal", 10, 20);
		text("binarizált különbségkép", dimg.width + 10, 20);
		text("morfológiai zárás után", 10, dimg.height + 20);
		text("megjelölt objektumok", dimg.width + 10, dimg.height + 20);
	}

	/**
	 * Scans row by row, and each foreground pixel not yet labeled seeds a fill in gray level ind.
	 * A blob is kept only if its box area, (maxx-minx)*(maxy-miny), lies strictly between 50 and
	 * 2500. For example, a 10×20 box (200) is kept and a 60×50 box (3000) is not.
	 */
	public void FindCoCo(PImage input, PImage output) {
		ind = 50; //az objektumokhoz rendelt szín 50tol indul
		rec = 0;
		int objindex = 0;
		for (int y = 0; y < input.height; y++) {
			for (int x = 0; x < input.width; x++)
				if ((red(input.pixels[x + y * input.width]) != 0)
						&& (red(output.pixels[x + y * input.width]) == 0)) {
					//FloodFill kiindulópixele bináris kód szerint
					cosize = 0; //objektum mérete pixelek számaszerint
					maxx = x; //méréshez
					minx = x; //méréshez
					maxy = y; //méréshez
					miny = y; //méréshez
					output.pixels[x + y * input.width] = color(ind); //megjelölés
					CoCo(input, output, x, y); //FloodFill
					if (((maxx - minx) * (maxy - miny)) > 50
							&& ((maxx - minx) * (maxy - miny)) < 2500) {
						tobjects[objindex] = new TObject((maxx + minx) / 2f,
								(maxy + miny) / 2f, maxx, minx, maxy, miny);
						if (firstobject) {
							firstobject = false;
							// The starting velocity of -15 in x and 1 in y per frame is given to
							// the filter's state.
							kalmanszuro = new Kalmanszuro(tobjects[0].centerx,
									tobjects[0].centery, -15, 1);
						}
						// Capping at 98 keeps writes inside the 100-slot array. Any further kept
						// blobs overwrite slot 98.
						if (objindex < 98)
							objindex++;
						//keret határoló
						drawing = createGraphics(dimg.width, dimg.height,
								JAVA2D);
						drawing.beginDraw();
						drawing.stroke(ind);
						drawing.stroke(color(255, 255, 0));
						drawing.line(minx, miny, maxx, miny);
						drawing.line(maxx, miny, maxx, maxy);
						drawing.line(maxx, maxy, minx, maxy);
						drawing.line(minx, maxy, minx, miny);
						drawing.endDraw();
						image(drawing, 0, 0);
					}
					ind++;
					// Labels start at 50 and stop at 255, so after 205 fills every later blob
					// shares gray 255.
					if (ind > 255)
						ind = 255;
				}
		}

		//kalmanfiltteres mozgás követéshez
		if (!firstobject) {
			// Prediction runs once per frame whether or not a blob is matched. Without a match the
			// filter is only predicted and never corrected.
			kalmanszuro.s = kalmanszuro.kalman.Predict();
			//minimalizáláshoz
			int besti = -1;
			// The object whose x-offset times y-offset from the prediction, taken without sign, is
			// smallest and below 9000 is chosen. For example, offsets 100 and -80 give 8000 and pass.
			double mindistance = 9000;
			for (int i = 0; i < objindex; i++) {
				// A blob lined up exactly with the prediction in x or y gives a product of zero,
				// so it wins however far off it is on the other axis.
				double distance = Math.abs((tobjects[i].centerx - kalmanszuro.s.get(0, 0))
						* (tobjects[i].centery - kalmanszuro.s.get(1, 0)));
				if (distance < mindistance) {
					mindistance = distance;
					besti = i;
				}
			}
			if (besti > -1) {
				kalmanszuro.x = tobjects[besti].centerx;
				kalmanszuro.y = tobjects[besti].centery;
				// The measurement passed to Correct is the matched center.
				kalmanszuro.m
						.set(0, 0, kalmanszuro.x);
				kalmanszuro.m
						.set(1, 0, kalmanszuro.y);
				kalmanszuro.c = kalmanszuro.kalman.Correct(kalmanszuro.m);

				//keret határoló korrigált
				drawing = createGraphics(dimg.width, dimg.height, JAVA2D);
				drawing.beginDraw();
				drawing.stroke(color(255, 255, 0));
				drawing.line(tobjects[besti].minx, tobjects[besti].miny,
						tobjects[besti].maxx, tobjects[besti].miny);
				drawing.line(tobjects[besti].maxx, tobjects[besti].miny,
						tobjects[besti].maxx, tobjects[besti].maxy);
				drawing.line(tobjects[besti].maxx, tobjects[besti].maxy,
						tobjects[besti].minx, tobjects[besti].maxy);
				drawing.line(tobjects[besti].minx, tobjects[besti].maxy,
						tobjects[besti].minx, tobjects[besti].miny);
				drawing.endDraw();
				image(drawing, 0, 0);
			}
		}
	}

	//floodfill algoritmus
	public void CoCo(PImage input, PImage output, int x, int y) {
		// The depth guard returns before counting the pixel. Its caller has already marked it, so
		// it keeps its label but its neighbours are not explored from it.
		rec++;
		if (rec > 1500) {
			rec--;
			return;
		}
		// Pixels on the image border are neither expanded nor counted into the box.
		if (x > 0 && x < input.width - 1 && y > 0 && y < input.height - 1) {
			if ((red(input.pixels[(x + 1) + y * input.width]) != 0)
					&& (red(output.pixels[(x + 1) + y * input.width]) == 0)) {
				output.pixels[(x + 1) + y * input.width] = color(ind);
				CoCo(input, output, x + 1, y);
			}
			if ((red(input.pixels[x + (y + 1) * input.width]) != 0)
					&& (red(output.pixels[x + (y + 1) * input.width]) == 0)) {
				output.pixels[x + (y + 1) * input.width] = color(ind);
				CoCo(input, output, x, y + 1);
			}
			if ((red(input.pixels[(x - 1) + y * input.width]) != 0)
					&& (red(output.pixels[(x - 1) + y * input.width]) == 0)) {
				output.pixels[(x - 1) + y * input.width] = color(ind);
				CoCo(input, output, x - 1, y);
			}
			if ((red(input.pixels[x + (y - 1) * input.width]) != 0)
					&& (red(output.pixels[x + (y - 1) * input.width]) == 0)) {
				output.pixels[x + (y - 1) * input.width] = color(ind);
				CoCo(input, output, x, y - 1);
			}
			// pixelek számaloz
			cosize++;
			if (x < minx)
				minx = x;
			if (x > maxx)
				maxx = x;
			if (y < miny)
				miny = y;
			if (y > maxy)
				maxy = y;
		}
		rec--;
	}

	// thresholding
	public void CalDif() {
		// Gain is mouseX/10. At mouseX 100 the gain is 10, so a red-channel difference above 12.8
		// turns white, and at mouseX 0 every pixel stays black.
		for (int y = 0; y < img.height; y++) {
			for (int x = 0; x < img.width; x++) {
				dimg.pixels[x + y * img.width] = color(0);
				//kamera szenzitivitása a mouseX helyzettol fug
				if ((mouseX / 10f)
						* (abs(red(img.pixels[x + y * img.width])
								- red(pimg.pixels[x + y * img.width]))) > 128)
					dimg.pixels[x + y * img.width] = color(255);
			}
		}

	}

	// hisztogramm
	public void CalHist() {
		int bin;
		for (int x = 0; x < img.width; x++) {
			for (int y = 0; y < img.height; y++) {
				// dimg holds only 0 or 255, so only those two bins get counts.
				bin = PApplet.parseInt(brightness(dimg.get(x, y)));
				hist[bin]++;
			}
		}
		histMax = max(hist);
	}

	//hisztogramm rajzolása
	public void DrawHist(int posx, int posy) {
		int bright;
		int val;
		stroke(0);
		for (int x = 0; x < img.width; x += 2) {
			// x is mapped to a bin from 0 to 255 and the count is scaled so that a higher count
			// draws a taller line. Lines are drawn every second pixel.
			bright = PApplet.parseInt(map(x, 0, img.width, 0, 255));
			val = PApplet.parseInt(map(hist[bright], 0, histMax, img.height, 0));
			line(posx + x, posy + img.height, posx + x, posy + val);
		}
	}
	
	// Dilation
	public void Dilation(PImage input, PImage output) {
		// A pixel turns white if any pixel in its 3×3 neighbourhood is 255. The outer row and
		// column are skipped and keep whatever they held before.
		for (int y = 1; y < input.height - 1; y++) {
			for (int x = 1; x < input.width - 1; x++) {
				output.pixels[x + y * input.width] = color(0);
				for (int i = -1; i < 2; i++) {
					for (int j = -1; j < 2; j++) {
						if (red(input.pixels[x + j + (y + i) * input.width]) == 255) {
							output.pixels[x + y * input.width] = color(255);
						}
					}
				}
			}
		}
	}

	// Erosion
	public void Erosion(PImage input, PImage output) {
		// The mirror of Dilation: any black pixel in the 3×3 neighbourhood makes the pixel black.
		// Running Dilation then Erosion closes small holes in the mask.
		for (int y = 1; y < input.height - 1; y++) {
			for (int x = 1; x < input.width - 1; x++) {
				output.pixels[x + y * input.width] = color(255);
				for (int i = -1; i < 2; i++) {
					for (int j = -1; j < 2; j++) {
						if (red(input.pixels[x + j + (y + i) * input.width]) == 0) {
							output.pixels[x + y * input.width] = color(0);
						}
					}
				}
			}
		}
	}

	//kalmanfiltter példa sima java projektként
	public void KalmankaOri() {
		// A standalone demo that draw() does not call. It runs seven predict and correct steps on
		// a measurement that moves by dx and dy plus Gaussian noise, and prints each step as
		// semicolon-separated values.
		JKalman kalman;
		try {
			kalman = new JKalman(4, 2);
			Random rand = new Random(System.currentTimeMillis() % 2011);
			double x = 0;
			double y = 0;
			double dx = rand.nextDouble();
			double dy = rand.nextDouble();
			Matrix s = new Matrix(4, 1);
			Matrix c = new Matrix(4, 1);
			Matrix m = new Matrix(2, 1);

			m.set(0, 0, x);
			m.set(1, 0, y);

			double[][] tr = { { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, { 0, 0, 1, 0 },
					{ 0, 0, 0, 1 } };
			kalman.setTransition_matrix(new Matrix(tr));

			kalman.setError_cov_post(kalman.getError_cov_post().identity()) ; //Pk

			System.out.println("first x:" + x + ", y:" + y + ", dx:" + dx
					+ ", dy:" + dy);
			System.out
					.println("no; x; y; dx; dy; predictionX; predictionY; predictionDx; predictionDy; correctionX; correctionY; correctionDx; correctionDy;");
			for (int i = 0; i < 7; i++) {
				s = kalman.Predict();
				// This value is printed only. The noise added to the measurement comes from
				// separate nextGaussian calls.
				double noise = rand.nextGaussian();
				// mérés: előző érték + sebesség + zaj
				m.set(0, 0, m.get(0, 0) + dx + rand.nextGaussian());
				m.set(1, 0, m.get(1, 0) + dy + rand.nextGaussian());
				System.out.println(i + ";;;;;" + s.get(0, 0) + ";"
						+ s.get(1, 0) + ";" + s.get(2, 0) + ";" + s.get(3, 0)
						+ ";");
				c = kalman.Correct(m);
				System.out
						.println(i + ";" + m.get(0, 0) + ";" + m.get(1, 0)
								+ ";" + noise + ";" + y + ";" + s.get(0, 0) + ";"
								+ s.get(1, 0) + ";" + s.get(2, 0) + ";"
								+ s.get(3, 0) + ";");
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	static public void main(String args[]) {

		// Starts the sketch by class name with a fixed background color.
		PApplet.main(new String[] { "--bgcolor=#ECE9D8", "testk" });
	}

}
