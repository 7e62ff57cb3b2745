/*
 * Plays a horizontal strip image as a looping animation. paint clips the drawing to one frame and
 * shifts the strip left by the current offset. A thread started by start moves the offset on by
 * one frame every 150 ms, wraps it after frameCount steps and requests a repaint. stop clears the
 * flag and joins that thread.
 */
package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The AnimatedImage provides the tools to display a strip image as
 * an animation.
 */
public class AnimatedImage extends Widget implements Runnable {
    private int scrollOffset = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameCount = 0;
    private Image image;
    private boolean running = false;
    private Thread thread = null;

    private int frameIndex = 0;
    private int clipX = 0;
    private int clipY = 0;
    private Graphics cachedGraphics;

    public AnimatedImage(Image image, int frameWidth, int frameHeight,
			 int frameCount) {
	super(-1);
	this.frameHeight = frameHeight;
	this.frameWidth = frameWidth;
	this.frameCount = frameCount;
	this.image = image;
	this.setWidth(this.frameWidth);
	this.setHeight(this.frameHeight);
    }

    public void paint(Form form, Graphics g, int left, int top,
            boolean isFocused) {
	super.paint(form, g, left, top, isFocused);
	cachedGraphics = g;
	clipX = left;
	clipY = top;

	if (image == null) {
	    return;
	}

	g.setClip(left, top, frameWidth, frameHeight);
	g.drawImage(image, left - scrollOffset, top, 0);
    }

    public void run() {
	frameIndex = 0;
	while (running) {
	    scrollOffset += frameWidth;
	    frameIndex++;
	    // With frameWidth 32 and frameCount 4, once the offset has wrapped it cycles 32, 64, 96,
	    // 0.
	    if (frameIndex >= frameCount) {
	        frameIndex = 0;
		scrollOffset = 0;
	    }
	    this.refresh();
	    try {
		if (thread != null) {
		    Thread.sleep(150);
		}
	    } catch (Throwable ex) {}
	}
    }

    public void start() {
	// Stopping first keeps a restart from leaving two threads advancing the same offset.
	stop();
	running = true;
	thread = new Thread(this);
	thread.start();
    }

    public void stop() {
	running = false;
	if (thread != null) {
	    try {
		thread.join();
	    } catch (Throwable ex) {}
	}
	thread = null;
    }
}
