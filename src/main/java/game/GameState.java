/*
 * Holds title and text strings, start and done flags, and goal and partner bytes.
 */
package game;

public final class GameState {
	public static int STATE_TITLE = 0;
	public static int STATE_PLAYING = 1;

	String title;
	String text;
	boolean started = false;
	boolean done = false;
	byte goalType;
	byte goal;
	byte goalMet = 0;
	byte partner;
}
