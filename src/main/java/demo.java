/*
 * Plays a full-screen, timed audiovisual sequence made of five scenes that share the Scene
 * interface. All scenes are initialised once in setup, then the main draw loop calls the current
 * scene's draw each frame. It moves to the next scene as soon as that scene's done flag is set,
 * and exits after the last. Timing mostly comes from millis() measured against musicStart, or
 * against a start stamp each scene keeps. The music is analysed every frame with an FFT whose
 * log-spaced averages drive a bar display in one scene, and most scenes draw into offscreen P3D or
 * P2D buffers and composite them onto the main surface with image().
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PShader;

public class demo extends PApplet {
	//Built using P3D mostly
	
	Minim minim;
	AudioPlayer music;
	FFT fft;
	/**
	 * Smoothed copy of the FFT band averages, one entry per band; the shader scene eases each
	 * entry toward the latest value.
	 */
	float[] musicAnalysis;
	/**
	 * Zero means the music has not yet been seen playing; the main draw sets it once, and the
	 * intro and opening time their steps from it.
	 */
	long musicStart = 0;
	
	/**
	 * Each scene gets init once during setup, then draw once per frame while it is current; done
	 * returning true hands control to the next scene after that frame.
	 */
	interface Scene {
	  void init();
	  void draw();
	  boolean done();
	}
	
	class Intro implements Scene {
		boolean done;
		PFont font;
		
		public void init() {
			// The font is set on the main surface, and later scenes draw text without choosing a
			// font, so they also use this one.
			font = loadFont("intro-font.vlw");
			textFont(font);
		}
		
		public void draw() {
			background(0);
			// The screen stays black for the first 1.4 s of music; the text then builds up in
			// three steps ending at 3.4 s, 5.2 s and 7.2 s, and from 7.2 s on the scene reports
			// done.
			if (millis() - musicStart < 1400) return;
			if (millis() - musicStart < 3400) {
				fill(255);
				textSize(64);
				textAlign(LEFT);
				text("On 12.10.2020", 100, height - 170);
			}
			else if (millis() - musicStart < 5200) {
				fill(255);
				textSize(64);
				textAlign(LEFT);
				text("On 12.10.2020, at 17:13", 100, height - 170);
			}
			else if (millis() - musicStart < 7200) {
				fill(255);
				textSize(64);
				textAlign(LEFT);
				text("On 12.10.2020, at 17:13", 100, height - 170);
				text("It was a peaceful afternoon, until...", 100, height - 100);
			}
			else done = true;
		}
		
		public boolean done() { return done; }
	}
	
	class Opening implements Scene {
		boolean done;
		ArrayList<PShape> objects;
		PGraphics canvas;
		
		/**
		 * Each row is one camera move: the eye position at its start and end, then the look-at
		 * target at its start and end; draw interpolates both linearly across the matching entry
		 * of camPathDurations.
		 */
		PVector[][] camPaths = {
			{
				new PVector(-100, 400, 400),
				new PVector(100, 400, 400),

				new PVector(-100, 400, 600),
				new PVector(100, 400, 600)
			},
			{
				new PVector(300, 400, 300),
				new PVector(-300, 400, 400),

				new PVector(-400, 450, -400),
				new PVector(10, 0, -10)
			},
			{
				new PVector(-300, 400, 400),
				new PVector(-300, 400, 200),

				new PVector(10, 0, -10),
				new PVector(10, 0, -10)
			},
			{
				new PVector(-300, 400, 200),
				new PVector(-10, 250, 10),

				new PVector(10, 0, -10),
				new PVector(10, 0, -10)
			},
			{
				new PVector(-10, 250, 10),
				new PVector(-10, 250, 10),

				new PVector(10, 0, -10),
				new PVector(10, 0, -10)
			},
			{
				new PVector(-10, 250, 10),
				new PVector(-100, 250, -150),

				new PVector(10, 0, -10),
				new PVector(0, 190, -150)
			},
			{
				new PVector(-100, 250, -150),
				new PVector(-100, 250, -150),

				new PVector(0, 190, -150),
				new PVector(0, 190, -150)
			},
			{
				new PVector(-100, 250, -150),
				new PVector(-100, 250, -150),

				new PVector(0, 190, -150),
				new PVector(0, 190, -150)
			}
		};
		
		/**
		 * Milliseconds per camera move, index-aligned with camPaths; they sum to 20000 ms, which
		 * is how long the scene runs once the camera starts moving.
		 */
		long[] camPathDurations = {
			4000,
			1500,
			500,
			3000,
			3000,
			3000,
			4000,
			1000
		};
		
		/**
		 * Current row of camPaths; it only grows, and it stays at the last row once the scene is
		 * done.
		 */
		int camPathIndex = 0;
		/**
		 * Stays zero until 8 s after the music starts, which holds the camera on the first move
		 * until then; afterwards it is the millis() value when the current move began.
		 */
		long lastCamPathChange = 0;
		
		PGraphics phone;
		PGraphics laptop;
		/**
		 * Set halfway through move 5 and never cleared; from then on laptopAngle eases toward 120
		 * degrees.
		 */
		boolean laptopOpen = false;
		float laptopAngle = 0;
		
		public void init() {
			// Builds the room once: every PShape added to objects is drawn each frame at the
			// origin, so each shape's position and size are baked in here with scale and
			// translate.
			canvas = createGraphics(width, height, P3D);
			objects = new ArrayList<PShape> ();
			PShape table = loadShape("assets/table.obj");
			table.setFill(color(133, 94, 66));
			table.scale(100);
			objects.add(table);
			PShape floor = createShape(BOX, 1200, 1, 1500);
			floor.setFill(color(127));
			floor.setStroke(false);
			floor.translate(0, 0, 0);
			objects.add(floor);
			PShape walls = createShape(BOX, 1200, 600, 1500);
			walls.setFill(0xFF5cd9ff);
			walls.setStroke(false);
			walls.translate(0, 300, 0);
			objects.add(walls);
			PShape sofa = loadShape("assets/sofa.obj");
			sofa.setFill(color(133, 94, 66));
			sofa.scale(100);
			sofa.translate(-500, 0, 0);
			objects.add(sofa);
			PShape tvTable = createShape(BOX, 200, 100, 400);
			tvTable.setFill(color(77));
			tvTable.setStroke(false);
			tvTable.translate(500, 50, 0);
			objects.add(tvTable);
			PShape tv = loadShape("assets/tv.obj");
			tv.setFill(color(10));
			tv.scale(100);
			tv.translate(550, 100, 0);
			objects.add(tv);
			PShape clockFace = createShape(BOX, 80, 80, 10);
			clockFace.setFill(color(255));
			clockFace.setStroke(false);
			clockFace.translate(0, 400, 600);
			objects.add(clockFace);
			PShape clockRing = createShape(BOX, 90, 90, 10);
			clockRing.setFill(color(0));
			clockRing.setStroke(false);
			clockRing.translate(0, 400, 605);
			objects.add(clockRing);
			PShape lamp = loadShape("assets/lamp.obj");
			lamp.setFill(0xff7f7f7f);
			lamp.scale(60);
			lamp.translate(500, 0, -600);
			objects.add(lamp);
			// The phone and laptop screens are offscreen images that draw repaints each frame and
			// maps as textures onto quads in the room.
			phone = createGraphics(200, 400, P2D);
			laptop = createGraphics(300, 200, P2D);
			// The very small near plane keeps objects close to the eye visible, which matters when
			// the camera moves right up to the phone and laptop.
			canvas.perspective(THIRD_PI, (float) width / height, 0.00001f, 10000);
		}
		
		public void draw() {
			phone.beginDraw();
			// The incoming message appears once move 3 passes its halfway point, 1500 of 3000 ms,
			// and stays for every later move; map gives the fraction of the current move that has
			// elapsed.
			if (camPathIndex > 3 || (camPathIndex == 3 && map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], 0, 1) > 0.5)) {
				phone.background(255);
				phone.fill(10, 150, 255);
				phone.noStroke();
				phone.rect(0, 45, 170, 70);
				phone.fill(0);
				phone.textSize(20);
				phone.textAlign(LEFT);
				phone.text("Yo, Assembly is", 15, 70);
				phone.text("in two days!", 15, 100);
				// The two replies follow at 1000 ms and 1600 ms into move 4, and they also stay
				// for later moves.
				if (camPathIndex > 4 || (camPathIndex == 4 && millis() - lastCamPathChange > 1000)) {
			        phone.fill(0, 255, 0);
			        phone.noStroke();
			        phone.rect(100, 140, 100, 50);
			        phone.fill(0);
			        phone.textSize(20);
			        phone.textAlign(RIGHT);
			        phone.text("Oh shit!", 185, 170);
				}
				if (camPathIndex > 4 || (camPathIndex == 4 && millis() - lastCamPathChange > 1600)) {
			        phone.fill(0, 255, 0);
			        phone.noStroke();
			        phone.rect(30, 200, 180, 50);
			        phone.fill(0);
			        phone.textSize(20);
			        phone.textAlign(RIGHT);
			        phone.text("Be right back!", 185, 230);
			    }
			}
			else phone.background(32);
			phone.endDraw();
			laptop.beginDraw();
			laptop.background(255);
			// During move 5 the screen shows one fixed line; in any other move the line is picked
			// by time within the current move, one per second, and after 4 s the screen is plain
			// white.
			if (camPathIndex == 5) {
				laptop.fill(0);
			    laptop.textSize(18);
			    laptop.textAlign(CENTER);
			    laptop.text("Coding...", 150, 100);
			}
			else if (millis() - lastCamPathChange <= 1000) {
				laptop.fill(0);
			    laptop.textSize(18);
			    laptop.textAlign(CENTER);
			    laptop.text("Coding some more...", 150, 100);
			}
			else if (millis() - lastCamPathChange <= 2000) {
				laptop.fill(0);
			    laptop.textSize(18);
			    laptop.textAlign(CENTER);
				laptop.text("Partying in advance...", 150, 100);
			}
			else if (millis() - lastCamPathChange <= 3000) {
				laptop.fill(0);
			    laptop.textSize(18);
			    laptop.textAlign(CENTER);
				laptop.text("Cleaning up...", 150, 100);
			}
			else if (millis() - lastCamPathChange <= 4000) {
				laptop.fill(0);
			    laptop.textSize(18);
			    laptop.textAlign(CENTER);
				laptop.text("Done!", 150, 100);
			}
			laptop.endDraw();
			if (camPathIndex == 5 && map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], 0, 1) > 0.5) laptopOpen = true;
			// Each frame closes 7% of the remaining gap to 120, e.g. 0 to 8.4 to 16.2, so the lid
			// opens quickly, then slows, approaching 120 without reaching it.
			if(laptopOpen) laptopAngle += (120 - laptopAngle) * 0.07;
			canvas.beginDraw();
			PVector[] currentPath = camPaths[camPathIndex];
			// map does not clamp, so a frame that lands past the move's duration overshoots
			// slightly; the index only advances at the end of this draw.
			float camX = map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], currentPath[0].x, currentPath[1].x);
			float camY = map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], currentPath[0].y, currentPath[1].y);
			float camZ = map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], currentPath[0].z, currentPath[1].z);
			float lookX = map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], currentPath[2].x, currentPath[3].x);
			float lookY = map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], currentPath[2].y, currentPath[3].y);
			float lookZ = map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], currentPath[2].z, currentPath[3].z);
			canvas.camera(camX, camY, camZ, lookX, lookY, lookZ, 0, -1, 0);
			canvas.pointLight(255, 255, 255, 0, 500, 0);
			canvas.ambientLight(32, 32, 32);
			canvas.background(0);
			// Each shape already carries its transform from init, so all of them are placed at
			// 0,0.
			for (int i = 0; i < objects.size(); i++) canvas.shape(objects.get(i), 0, 0);
			canvas.noStroke();
			canvas.fill(0);
			// Clock ticks: twelve dots on a circle of radius 35 around (0, 400), just in front of
			// the clock face at z 593, with the first dot at the 90-degree point; each translate
			// is undone straight after its dot.
			for (float i = 0; i < 12; i++) {
				canvas.translate(cos(radians(-(i / 12) * 360 + 90)) * 35, 400 + sin(radians(-(i / 12) * 360 + 90)) * 35, 593);
				canvas.ellipse(0, 0, 5, 5);
				canvas.translate(-cos(radians(-(i / 12) * 360 + 90)) * 35, -400 - sin(radians(-(i / 12) * 360 + 90)) * 35, -593);
			}
			canvas.stroke(0);
			canvas.strokeWeight(10);
			// m is the minute count the hands show: 12 for the first half of every move and 13 for
			// the second half.
			float m = 12;
			if (map(millis() - lastCamPathChange, 0, camPathDurations[camPathIndex], 0, 1) > 0.5) m++;
			// The hour hand sits at 5/12 of a turn plus m/720, e.g. 150 + 6 degrees for m = 12.
			// The minute hand sits at m/60 of a turn, 72 degrees for m = 12.
			canvas.line(0, 400, 593, cos(radians(-((5f/12f) + (m/720f)) * 360 + 90)) * 15, 400 + sin(radians(-((5f/12f) + (m/720f)) * 360 + 90)) * 15, 593);
			canvas.line(0, 400, 593, cos(radians(-(m/60f) * 360 + 90)) * 30, 400 + sin(radians(-(m/60f) * 360 + 90)) * 30, 593);
			// Phone: a thin black box turned 45 degrees about Y, 150 above the floor. Its screen
			// quad lies 1.1 above the box centre, just over the box's top face at 1, and both
			// transforms are undone afterwards.
			canvas.translate(0, 150, 0);
			canvas.rotateY(-QUARTER_PI);
			canvas.fill(0);
			canvas.noStroke();
			canvas.box(22, 2, 42);
			canvas.beginShape(QUAD);
			canvas.texture(phone);
			// u runs from 200 at x = -10 to 0 at x = 10, so the 200-by-400 phone image is laid
			// across the quad in that flipped order.
			canvas.vertex(-10, 1.1f, -20, 200, 0);
			canvas.vertex(10, 1.1f, -20, 0, 0);
			canvas.vertex(10, 1.1f, 20, 0, 400);
			canvas.vertex(-10, 1.1f, 20, 200, 400);
			canvas.endShape(CLOSE);
			canvas.rotateY(QUARTER_PI);
			canvas.translate(0, -150, 0);
			// The laptop base sits at (0, 150, -150); the lid box turns about the hinge line x =
			// 30 by translating there, rotating by laptopAngle and translating back.
			canvas.translate(0, 150, -150);
			canvas.box(60, 2, 90);
			canvas.translate(30, 0, 0);
			canvas.rotateZ(radians(-laptopAngle));
			canvas.translate(-30, 0, 0);
			canvas.box(60, 2, 90);
			// Lights are switched off before the screen quad, so the laptop texture is drawn
			// without shading.
			canvas.noLights();
			canvas.beginShape(QUAD);
			canvas.texture(laptop);
			canvas.vertex(29, -1.1f, 44, 0, 200);
			canvas.vertex(-29, -1.1f, 44, 0, 0);
			canvas.vertex(-29, -1.1f, -44, 300, 0);
			canvas.vertex(29, -1.1f, -44, 300, 200);
			canvas.endShape(CLOSE);
			canvas.endDraw();
			// A zero timestamp means the camera has not started, so no move can end before the
			// fade-in; past the final row the index is put back and the scene ends instead.
			if (lastCamPathChange != 0 && millis() - lastCamPathChange > camPathDurations[camPathIndex]) {
				camPathIndex++;
				if (camPathIndex == camPaths.length) {
					camPathIndex--;
					done = true;
				}
				else lastCamPathChange = millis();
			}
			
			// Rows 0 to 6 are drawn under a black overlay that fades out; row 7, the last 1000 ms
			// move, zooms and whitens the frame instead.
			if (camPathIndex < 7) {
				image(canvas, 0, 0);
				// The overlay stays opaque until 8 s into the music, then its alpha drops by one
				// per 4 ms, e.g. 255 - 400/4 = 155 at 8.4 s, clear after about 1.02 s; the first
				// frame past 8 s also starts the camera.
				if (millis() - musicStart >= 8000) {
					if (lastCamPathChange == 0) lastCamPathChange = millis();
					fill(0, 255 - min(255, (millis() - musicStart - 8000)/4));
				}
				else fill(0);
				noStroke();
				rect(0, 0, width, height);
			}
			else {
				// z runs from 0 to 1 over the last move; the image is scaled by 1 + z about the
				// screen centre, reaching twice the screen size at z = 1, while the white overlay
				// is fully opaque from z = 0.85.
				float z = (float) (millis() - lastCamPathChange) / camPathDurations[camPathIndex];
				image(canvas, z * -(width / 2), z * -(height / 2), width * (z + 1), height * (z + 1));
				fill(255, min(z * 300, 255));
				rect(0, 0, width, height);
			}
		}
		
		public boolean done() { return done; }
	}
	
	class Credits implements Scene {
		  boolean done;
		  /**
		   * Each entry is shown for one second in turn, so the scene lasts six seconds from its
		   * first frame.
		   */
		  String[] credits = new String[] {
			"Music:\nExit the Premises by Kevin MacLeod\nLink: https://incompetech.filmmusic.io/song/3728-exit-the-premises\nLicense: http://creativecommons.org/licenses/by/4.0/",
		    "Code:\nPixelwright",
		    "Models:\nPixelwright",
		    "Models created with:\nBlender",
		    "Demo created with:\nProcessing 3",
		    "Thanks for watching!"
		  };
		  long startTime;
		  
		  public void init() {}
		  
		  public void draw() {
		    // The start is stamped on the first frame drawn, not in init, because init runs during
		    // setup, long before this scene is reached.
		    if (startTime == 0) startTime = millis();
		    background(0);
		    fill(255);
		    textSize(32);
		    textAlign(CENTER);
		    // e.g. 2500 ms after the start gives index 2; an index past the last entry ends the
		    // scene.
		    int cIndex = PApplet.parseInt(millis() - startTime) / 1000;
		    if (cIndex < credits.length) text(credits[cIndex], width / 2, height / 2);
		    else done = true;
		  }
		  
		  public boolean done() { return done; }
		}
	
	class Shaders implements Scene {
		boolean done;
		/**
		 * Alpha of a white overlay that fades the scene in, dropping by 2 per frame from 255 to 0
		 * over 128 frames.
		 */
		int bg;
		PShader rc;
		PGraphics canvas;
		/**
		 * Z offset of the spinning cubes, moved by draw from 800 toward -150.
		 */
		float camDist;
		int spinStartFrame;
		long spinStartTime;
		
		public void init() {
			bg = 255;
			rc = loadShader("raycaster.glsl");
			canvas = createGraphics(width, height, P3D);
			// The raycaster shader is bound to the canvas once here; draw only updates its
			// uniforms each frame.
			canvas.shader(rc);
			rc.set("resolution", (float) width, (float) height);
			camDist = 800;
		}
		
		public void draw() {
			//Camera extent changes
			if (camDist >= 500) {
				// Both stamps are renewed every frame while camDist is at least 500, so the spin,
				// the second cube and the 20-second end timer all count from the first frame with
				// camDist under 500.
				spinStartFrame = frameCount;
				spinStartTime = millis();
			}
			//Real-time objects
			//Shader rendered background
			canvas.beginDraw();
			canvas.background(107, 156, 255);
			// The uniforms follow frameCount: the two spheres circle (0, -20) in x and z at radius
			// 7 on opposite sides and bounce up by as much as 2 through abs(sin), the cube bobs by
			// 2 and the light sways by 10 on x.
			rc.set("lightLocation", sin(frameCount / 240f) * 10, 9, -20);
			rc.set("sphereLocation1", sin(frameCount / 120f) * 7, -2 + abs(sin(frameCount / 10f)) * 2, -20 + cos(frameCount / 120f) * 7);
			rc.set("sphereLocation2", sin(frameCount / 120f) * -7, -2 + abs(sin(frameCount / 10f + QUARTER_PI)) * 2, -20 + cos(frameCount / 120f) * -7);
			rc.set("cubeLocation", 0, sin(frameCount / 10f) * 2 + 0.5f, -20);
			rc.set("sphereRadius1", 3f);
			rc.set("sphereRadius2", 3f);
			rc.set("cubeSize", 2f, 2f, 2f);
			//Spin things around
			rc.set("cubeOrientation", frameCount / 60f, frameCount / 52.7f, 0);
			//Where the real-time objects are
			canvas.translate(width / 2, height / 2, camDist);
			// After 18 s of spin the whole group slides along y by one unit per millisecond, and
			// at 20 s the scene ends.
			if (millis() - spinStartTime > 18000) {
				canvas.translate(0, millis() - spinStartTime - 18000, 0);
				if (millis() - spinStartTime > 20000) done = true;
			}
			//Spinning cube draw
			canvas.fill(255);
			// The outline appears together with the spin, since both depend on camDist falling
			// below 500.
			if (camDist < 500) {
				canvas.stroke(0);
				canvas.strokeWeight(3);
			}
			else canvas.noStroke();
			canvas.rotateX((frameCount - spinStartFrame) / 84.3f);
			canvas.rotateY((frameCount - spinStartFrame) / 54.8f);
			canvas.rotateZ((frameCount - spinStartFrame) / 75.7f);
			canvas.box(500);
			//Undo rotations
			canvas.rotateX((frameCount - spinStartFrame) / -84.3f);
			canvas.rotateY((frameCount - spinStartFrame) / -54.8f);
			canvas.rotateZ((frameCount - spinStartFrame) / -75.7f);
			//Double cube
			if (frameCount - spinStartFrame > 180) {
				canvas.translate(sin((frameCount - spinStartFrame - 180)/ 60f) * 600, 0, cos((frameCount - spinStartFrame - 180) / 60f) * -660);
				canvas.rotateX((frameCount - spinStartFrame) / -53.3f);
				canvas.rotateY((frameCount - spinStartFrame) / 54.8f);
				canvas.rotateZ((frameCount - spinStartFrame) / 75.7f);
				canvas.box(300);
				//Undo rotations
				canvas.rotateX((frameCount - spinStartFrame) / 53.3f);
				canvas.rotateY((frameCount - spinStartFrame) / -54.8f);
				canvas.rotateZ((frameCount - spinStartFrame) / -75.7f);
			}
			//Done composing, render it on the background
			canvas.endDraw();
			image(canvas, 0, 0);
			//Draw bars
			for (int i = 0; i < fft.avgSize(); i++) {
				// Each bar moves 30% of the way to the new band average per frame, e.g. 0 to 30 to
				// 51 for a steady 100, which damps flicker.
				musicAnalysis[i] += (fft.getAvg(i) - musicAnalysis[i]) * 0.3;
				float h = musicAnalysis[i] * 4;
				// width and avgSize are ints, so the bar width is rounded down; each bar is drawn
				// 10 pixels narrower than its slot, leaving a gap.
				float w = width / fft.avgSize();
				// The colour goes from green toward orange as the smoothed value rises from 0 to
				// 100, and the bar height is four times that value.
				fill(lerpColor(color(0, 255, 0), color(255, 128, 0), musicAnalysis[i] / 100));
				noStroke();
				rect(i * w, height - h, w - 10, h);
			}
			// The step is -2 per frame until camDist nears -150, then max shortens it so camDist
			// lands on -150 and stays; e.g. -148 steps by -2 to -150, where the step becomes 0.
			if (camDist > -200) camDist += max(-camDist - 150, -2);
			//Fade in effect
			if (bg > 0) {
				fill(255, bg);
				rect(0, 0, width, height);
			    // min keeps bg from going below 0; the final step, from 1, subtracts only 1.
			    bg -= min(bg, 2);
			}
		}
		
		public boolean done() { return done; }
	}
	
	class Pipes implements Scene {
		  boolean done;
		  PGraphics render;
		  PImage[] textures;
		  PGraphics spiralTexture;
		  /**
		   * parseInt truncates 1080 / 64 = 16.875 to 16; this is both the height of each ribbon
		   * band and the width of each stripe in spiralTexture.
		   */
		  int spiralSize = PApplet.parseInt(1080 / 64f);
		  float twist;
		  
		  long start;
		  
		  public void init() {
		    // Three 100x100 textures, solid red, green and blue, each with black rows along the
		    // top and bottom edges where y is below 5 or above 95.
		    textures = new PImage[3];
		    for (int i = 0; i < textures.length; i++) {
		      textures[i] = createImage(100, 100, RGB);
		      for (int y = 0; y < 100; y++) {
		        for (int x = 0; x < 100; x++) {
		          if (y < 5 || y > 95) textures[i].pixels[x + y * 100] = color(0);
		          else textures[i].pixels[x + y * 100] = color(PApplet.parseInt(i == 0) * 255, PApplet.parseInt(i == 1) * 255, PApplet.parseInt(i == 2) * 255);
		        }
		      }
		    }
		    render = createGraphics(width, height, P3D);
		    render.noSmooth();
		    render.beginDraw();
		    // 120-degree field of view; textureMode NORMAL makes texture coordinates run 0 to 1,
		    // which is why tunnel passes 0 and 1.
		    render.perspective(radians(120), (float) width / height, 1, 100000);
		    render.textureMode(NORMAL);
		    render.endDraw();
		    // A 400-wide strip of 16-pixel squares: even squares, starting at x = 0, are red and
		    // odd squares are white.
		    spiralTexture = createGraphics(400, spiralSize, P2D);
		    spiralTexture.beginDraw();
		    spiralTexture.background(255);
		    spiralTexture.noStroke();
		    for (int x = 0; x < 400; x += spiralSize) {
		      spiralTexture.fill(255, PApplet.parseInt((x / spiralSize) % 2 != 0) * 255, PApplet.parseInt((x / spiralSize) % 2 != 0) * 255);
		      spiralTexture.rect(x, 0, spiralSize, spiralSize);
		    }
		    spiralTexture.endDraw();
		  }
		  
		  /**
		   * Builds the tunnel as 61 rings of 12 quads: z steps by 50 from -1500 to 1500 and the
		   * angle by 30 degrees around a radius of 300. Each ring is turned by (z + 10000) / 10
		   * degrees, so the walls twist 5 degrees per ring step, and textures cycle red, green,
		   * blue around each ring.
		   */
		  public void tunnel(PGraphics c) {
		    float angleStep = 30;
		    float distStep = 50;
		    for (int z = -1500; z <= 1500; z += distStep) {
		      for (float t = 0; t < 360; t += angleStep) {
		        c.beginShape(QUAD);
		        int texture = (int) ((t / angleStep) % textures.length);
		        c.texture(textures[texture]);
		        // z + 10000 is a multiple of 10 for every z the loop reaches, so the integer
		        // division here gives the same angle as the float division in the other vertices.
		        c.vertex(sin(radians(t + ((z + 10000)) / 10)) * 300, cos(radians(t + ((z + 10000)) / 10)) * 300, z, 0, 0);
		        c.vertex(sin(radians(t + ((z + 10000 + distStep)) / 10f)) * 300, cos(radians(t + ((z + 10000 + distStep)) / 10f)) * 300, z + distStep, 1, 0);
		        c.vertex(sin(radians(t + angleStep + ((z + 10000 + distStep) / 10f))) * 300, cos(radians(t + angleStep + ((z + 10000 + distStep) / 10f))) * 300, z + distStep, 1, 1);
		        c.vertex(sin(radians(t + angleStep + ((z + 10000) / 10))) * 300, cos(radians(t + angleStep + ((z + 10000) / 10))) * 300, z, 0, 1);
		        c.endShape(CLOSE);
		      }
		    }
		  }
		  
		  public void draw() {
			if (start == 0) start = millis();  
		    render.beginDraw();
		    // The camera sits 100 units out on x looking at the origin, inside the radius-300
		    // tunnel.
		    render.camera(100, 0, 0, 0, 0, 0, 0, 1, 0);
		    render.background(255);
		    render.noStroke();
		    // The tunnel spins with frameCount, and the rotations are undone in reverse order
		    // afterwards.
		    render.rotateX(frameCount / 90f);
		    render.rotateZ(frameCount / 30f);
		    tunnel(render);
		    render.rotateZ(frameCount / -30f);
		    render.rotateX(frameCount / -90f);
		    render.endDraw();
		    //Draw tunnel 3D
		    tint(sin(frameCount / 20f) * 100 + 155, sin(2 * PI / 3 + frameCount / 20f) * 100 + 155, sin(4 * PI / 3 + frameCount / 20f) * 100 + 155, 100);
		    image(render, 0, 0, width, height);
		    //Draw twisting rectangle texture
		    for (int i = 0; i < height; i += spiralSize) {
		      for (int j = 0; j < 360; j += 90) {
		        // rot swings between -50 and 50 degrees down the screen, and twist decreasing each
		        // frame makes the wave travel.
		        float rot = sin(twist + PI * ((float) i / height)) * 50;
		        int x1 = (int) (sin(radians(0 + j + rot)) * 200);
		        int x2 = (int) (sin(radians(90 + j + rot)) * 200);
		        if (x2 > x1) {
		          // The face angle, folded into 0..180, darkens the face; e.g. rot 0 and j 0 give
		          // c 45 and tint 165.
		          float c = (rot + j + 45) % 360;
		          if (c > 180) c = 360 - c;
		          noStroke();
		          beginShape(QUAD);
		          tint(255 - c * 2);
		          texture(spiralTexture);
		          // h places this ribbon 500 pixels left of the centre; the second copy uses +500.
		          float h = -500;
		          if ((i / spiralSize) % 2 == 0) {
		            vertex(width / 2 + x1 + h, i, 0, 0);
		            vertex(width / 2 + x2 + h, i, 400, 0);
		            vertex(width / 2 + x2 + h, i + spiralSize, 400, spiralSize);
		            vertex(width / 2 + x1 + h, i + spiralSize, 0, spiralSize);
		          }
		          else {
		            vertex(width / 2 + x1 + h, i, 0, 0);
		            vertex(width / 2 + x2 + h, i, 400, 0);
		            vertex(width / 2 + x2 + h, i + spiralSize, 400, spiralSize);
		            vertex(width / 2 + x1 + h, i + spiralSize, 0, spiralSize);
		          }
		          endShape();
		          // Resetting the tint keeps the darkening from applying to images drawn later.
		          tint(255);
		        }
		      }
		    }
		    //Draw greetings scroller
		    fill(255);
		    textSize(128);
		    textAlign(CENTER);
		    String t = "Greetings, hope you enjoyed! Cheers to friends and family in Finland and Luxembourg!";
		    for (int i = 0; i < t.length(); i++) {
		      // Each character sits 80 pixels after the previous one, and the line scrolls left at
		      // one pixel per 3 ms from 100 pixels past the right edge. Each letter bobs by up to
		      // 100 pixels on a sine offset by its index.
		      text(t.charAt(i), width + 100 - (millis() - start) / 3f + i * 80, height / 2 + sin(frameCount / 10f - i / 2f) * 100);
		    }
		    //Draw twisting rectangle texture
		    for (int i = 0; i < height; i += spiralSize) {
		      for (int j = 0; j < 360; j += 90) {
		        float rot = sin(twist + PI * ((float) i / height)) * 50;
		        int x1 = (int) (sin(radians(0 + j + rot)) * 200);
		        int x2 = (int) (sin(radians(90 + j + rot)) * 200);
		        if (x2 > x1) {
		          float c = (rot + j + 45) % 360;
		          if (c > 180) c = 360 - c;
		          noStroke();
		          beginShape(QUAD);
		          tint(255 - c * 2);
		          texture(spiralTexture);
		          float h = 500;
		          if ((i / spiralSize) % 2 == 0) {
		            vertex(width / 2 + x1 + h, i, 0, 0);
		            vertex(width / 2 + x2 + h, i, 400, 0);
		            vertex(width / 2 + x2 + h, i + spiralSize, 400, spiralSize);
		            vertex(width / 2 + x1 + h, i + spiralSize, 0, spiralSize);
		          }
		          else {
		            vertex(width / 2 + x1 + h, i, 0, 0);
		            vertex(width / 2 + x2 + h, i, 400, 0);
		            vertex(width / 2 + x2 + h, i + spiralSize, 400, spiralSize);
		            vertex(width / 2 + x1 + h, i + spiralSize, 0, spiralSize);
		          }
		          endShape();
		          tint(255);
		        }
		      }
		    }
		    twist -= 0.05;
		    // From 26 s the screen fades to black over 1000 ms, and the scene ends at 27 s.
		    if (millis() - start >= 26000) {
		      fill(0, min(map(millis() - start - 26000, 0, 1000, 0, 255), 255));
		      rect(0, 0, width, height);
		      if (millis() - start >= 27000) done = true;
		    }
		  }
		  
		  public boolean done() { return done; }
		}
	
	Intro intro = new Intro();
	Opening opening = new Opening();
	Shaders shaders = new Shaders();
	Pipes pipes = new Pipes();
	Credits credits = new Credits();
	/**
	 * The array order is the play order; sceneIndex walks through it.
	 */
	Scene[] scenes = new Scene[] {
		intro,
		opening,
		shaders,
		pipes,
		credits
	};
	
	int sceneIndex = 0;
	
	//Set up demo stuff
	public void setup() {
		noCursor();
		// Every scene is initialised before the music is loaded and started, so asset loading does
		// not eat into the music timeline.
		for (int i = 0; i < scenes.length; i++) {
			scenes[i].init();
		}
		minim = new Minim(this);
		music = minim.loadFile("music.mp3");
		music.play();
		// The FFT uses the player's buffer size and sample rate; logAverages(22, 3) groups the
		// spectrum into log-spaced bands with a minimum bandwidth of 22 Hz and three bands per
		// octave, and musicAnalysis gets one slot per band.
		fft = new FFT(music.bufferSize(), music.sampleRate());
		fft.logAverages(22, 3);
		musicAnalysis = new float[fft.avgSize()];
		for (int i = 0; i < musicAnalysis.length; i++) musicAnalysis[i] = 0;
	}
	
	//Run the scenes :D
	public void draw() {
		//Get music data
		if (musicStart == 0 && music.isPlaying()) musicStart = millis();
		// The spectrum of the current mixed buffer is computed every frame, whichever scene is
		// active.
		fft.forward(music.mix);
		//Draw scene
		scenes[sceneIndex].draw();
		// Advancing happens after the draw, so a scene's final frame is still shown and the next
		// scene's first draw comes on the following frame.
		if (scenes[sceneIndex].done()) {
			sceneIndex++;
			if (sceneIndex == scenes.length) {
				//Exit after last scene is done
				exit();
			}
		}
	}
	
	//Needed because in Processing 3, a 5 line main method needs to be made
	public void settings() { fullScreen(P3D); }
	/**
	 * Launches the sketch by passing the class name "demo" to PApplet.main, followed by any
	 * command-line arguments.
	 */
	static public void main(String[] passedArgs) {
	  String[] appletArgs = new String[] { "demo" };
	  if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
	  else PApplet.main(appletArgs);
	}
}
