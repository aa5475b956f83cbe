package com.zenretor.android.agilialib;

/**
 * Width and height of an image's container, in pixels.
 */
public class Size {

	private int					width=0;
	private int					height=0;
	
	/**
	 * No check is made: zero or negative sizes are stored as given.
	 */
	public Size (int width, int height){
		this.width=width;
		this.height=height;
	}
	
	public int					getWidth (){
		return width;
	}
	
	public int					getHeight (){
		return height;
	}
}
