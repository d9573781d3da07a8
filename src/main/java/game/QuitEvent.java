/*
 * Ends the current run: shows a TradeScreen built from the stored items, gold, experience and six
 * text lines, then empties the inventory caches and restarts the engine's frame cycle.
 * processEvents calls returnToTitle for entries of mode 3.
 */
package game;

import current.RPGMIDlet;

import java.util.Vector;

public class QuitEvent extends ScreenUtil {
	Vector items;
	int gold;
	int experience;
	String titleText;
	String subtitleText;
	String detailText;
	String footerText;
	String hintText;
	String noteText;

	QuitEvent(Vector items, String premierText, String highlightText,
			String detailText, String disclaimerText, String footerLinkText,
			String iconText, int sp, int hp) {
		super.mode = 3;
		this.items = items;
		// sp is stored as gold and hp as experience; the text arguments go into the text fields in
		// the same order.
		this.gold = sp;
		this.experience = hp;
		this.titleText = premierText;
		this.subtitleText = highlightText;
		this.detailText = detailText;
		this.footerText = disclaimerText;
		this.hintText = footerLinkText;
		this.noteText = iconText;
	}

	void returnToTitle() {
		Vector items = this.items;
		int gold = this.gold;
		int experience = this.experience;
		String titleText = this.titleText;
		String subtitleText = this.subtitleText;
		String detailText = this.detailText;
		String footerText = this.footerText;
		String hintText = this.hintText;
		String noteText = this.noteText;
		
		// The caches are cleared only after runLoop returns.
		new TradeScreen(
				GameEngine.instance.canvas,
				GameEngine.instance.graphics,
				items, gold, experience,
				titleText, subtitleText, detailText, footerText, hintText,
				noteText).runLoop();
		
		// reset game
		RPGMIDlet.instance.inventory.itemCache.clear();
		RPGMIDlet.instance.inventory.infoCache.clear();
		// Runs after the caches are emptied so their entries can be reclaimed before the next
		// frame starts.
		System.gc();
		GameEngine.instance.beginFrame();
		
	}

}
